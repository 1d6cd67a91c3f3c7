/*
 * Stores signed-in user profiles in one SQLite table, user_table, where each row holds PIN,
 * tokens, school, class, staff and session details as TEXT under the COL_n names. Rows are
 * identified by UNIQUE_ID together with SCHOOL_CODE, a pair the schema does not make unique, and
 * checkUserExist gives the lookup to make before choosing insertDataInUserTable or updateUserData.
 * Query methods return open Cursors that the caller reads and closes, while most write methods
 * close the database themselves.
 */
package com.obnomex.schoolediary.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Database extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "SchoolEDiary.db";
    public static final String USER_TABLE = "user_table";
    /**
     * The COL_n numbers follow the column order used in CREATE TABLE and in the insert and update
     * mappings; COL_1 is the autoincrement key, and no method here writes it.
     */
    public static final String COL_1 = "ID";
    public static final String COL_2 = "PIN";
    public static final String COL_3 = "DB_TOKEN";
    public static final String COL_4 = "AUTH_TOKEN";
    public static final String COL_5 = "UNIQUE_ID";
    public static final String COL_6 = "SCHOOL_CODE";
    public static final String COL_7 = "USER_IMAGE";
    public static final String COL_8 = "NAME";
    public static final String COL_9 = "REF_ID";
    public static final String COL_10 = "TYPE";
    public static final String COL_11 = "ENCRYPTED_ID";
    public static final String COL_12 = "PHONE_NUMBER";
    public static final String COL_13 = "FEEDBACK_ENABLE";
    public static final String COL_14 = "SCHOOL_NAME";
    public static final String COL_15 = "SCHOOL_IMAGE";
    public static final String COL_16 = "CLASS";
    public static final String COL_17 = "SECTION";
    public static final String COL_18 = "ROLL";
    public static final String COL_19 = "CLASS_ID";
    public static final String COL_20 = "STAFF_ID";
    public static final String COL_21 = "STAFF_SCHOOL_ID";
    public static final String COL_22 = "DESIGNATION";
    public static final String COL_23 = "STAFF_IMAGE";
    public static final String COL_24 = "SESSION_NAME";
    public static final String COL_25 = "SESSION_CODE";

    public Database(Context context) {
        // Schema version 1; raising this number makes SQLiteOpenHelper call onUpgrade on devices
        // that already have the file.
        super(context, DATABASE_NAME, null ,1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets this run without failing when the table is already there.
        // AUTOINCREMENT keeps ids of deleted users from being handed out again.
        db.execSQL(" CREATE TABLE IF NOT EXISTS '"+USER_TABLE+"'("+
                COL_1+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                COL_2+" TEXT, "+
                COL_3+" TEXT, "+
                COL_4+" TEXT, "+
                COL_5+" TEXT, "+
                COL_6+" TEXT, "+
                COL_7+" TEXT, "+
                COL_8+" TEXT, "+
                COL_9+" TEXT, "+
                COL_10+" TEXT, "+
                COL_11+" TEXT, "+
                COL_12+" TEXT, "+
                COL_13+" TEXT, "+
                COL_14+" TEXT, "+
                COL_15+" TEXT, "+
                COL_16+" TEXT, "+
                COL_17+" TEXT, "+
                COL_18+" TEXT, "+
                COL_19+" TEXT, "+
                COL_20+" TEXT, "+
                COL_21+" TEXT, "+
                COL_22+" TEXT, "+
                COL_23+" TEXT, "+
                COL_24+" TEXT, "+
                COL_25+" TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
       // Called when the stored version is lower than the one given to the constructor; it drops
       // user_table and every saved user with it.
       db.execSQL("DROP TABLE IF EXISTS '"+USER_TABLE+"'");
    }

    /**
     * All 24 parameters are Strings and map in order to COL_2 through COL_25, so swapping two
     * arguments still compiles but stores values in the wrong columns. A null argument is stored
     * as SQL NULL.
     */
    public boolean insertDataInUserTable(String pin, String db_token, String auth_token, String unique_id,
                                         String school_code, String user_image, String name, String ref_id,
                                         String type,String encrypted_id,String phone_number,String feedback_enable,
                                         String schoolName,String schoolImage,String className, String section, String roll,String classId,
                                         String staff_id, String staff_school_id, String designation, String staff_image, String session_name, String session_code) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();

        contentValues.put(COL_2, pin);
        contentValues.put(COL_3, db_token);
        contentValues.put(COL_4, auth_token);
        contentValues.put(COL_5, unique_id);
        contentValues.put(COL_6, school_code);
        contentValues.put(COL_7, user_image);
        contentValues.put(COL_8, name);
        contentValues.put(COL_9, ref_id);
        contentValues.put(COL_10,type);
        contentValues.put(COL_11,encrypted_id);
        contentValues.put(COL_12,phone_number);
        contentValues.put(COL_13,feedback_enable);
        contentValues.put(COL_14,schoolName);
        contentValues.put(COL_15,schoolImage);
        contentValues.put(COL_16,className);
        contentValues.put(COL_17,section);
        contentValues.put(COL_18,roll);
        contentValues.put(COL_19,classId);

        contentValues.put(COL_20, staff_id);
        contentValues.put(COL_21, staff_school_id);
        contentValues.put(COL_22, designation);
        contentValues.put(COL_23, staff_image);
        contentValues.put(COL_24, session_name);
        contentValues.put(COL_25, session_code);

        // insert returns the new row id, or -1 when SQLite rejects the row, which becomes the
        // false result; the database is closed before the check.
        Long result = db.insert(USER_TABLE, null, contentValues);
        db.close();

        if (result == -1) {
            Log.e("result", "Insert Failed");
            return false;
        } else {
            Log.e("result", "Inserted");
            return true;
        }
    }

    /**
     * Sets one column to token on every row whose ColumnNameForUniqueID column equals UniqueID;
     * rows at other schools with the same id are changed too when that column is UNIQUE_ID.
     */
    public void UpdateTableForSingleValue(String token, String columnNameForData, String UniqueID, String ColumnNameForUniqueID) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(columnNameForData, token);
        contentValues.put(ColumnNameForUniqueID, UniqueID);
        // Column names go into the statement text and only the two values are bound, so both names
        // must be existing columns such as COL_4 or COL_5. String.valueOf turns a null token into
        // the text "null" rather than SQL NULL.
        db.execSQL("UPDATE " + USER_TABLE + " SET "+ columnNameForData +" =? WHERE "+
                ColumnNameForUniqueID + "=?", new Object[]{String.valueOf(token), String.valueOf(UniqueID)});
        db.close();
    }

    /**
     * Overwrites every data column of the rows matching unique_id and school_code, so those two
     * values serve as both new data and filter. If no row matches, nothing changes and no row is
     * added.
     */
    public void updateUserData(String pin, String db_token, String auth_token, String unique_id,
                               String school_code, String user_image, String name, String ref_id,
                               String type,String encrypted_id,String phone_number,String feedback_enable,
                               String schoolname,String schoolImage,String className,String section,String roll,
                               String classId, String staff_id, String staff_school_id, String designation, String staff_image, String session_name, String session_code) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put(COL_2, pin);
        cv.put(COL_3, db_token);
        cv.put(COL_4, auth_token);
        cv.put(COL_5, unique_id);
        cv.put(COL_6, school_code);
        cv.put(COL_7, user_image);
        cv.put(COL_8, name);
        cv.put(COL_9, ref_id);
        cv.put(COL_10,type);
        cv.put(COL_11,encrypted_id);
        cv.put(COL_12,phone_number);
        cv.put(COL_13,feedback_enable);
        cv.put(COL_14,schoolname);
        cv.put(COL_15,schoolImage);
        cv.put(COL_16,className);
        cv.put(COL_17,section);
        cv.put(COL_18,roll);
        cv.put(COL_19,classId);

        cv.put(COL_20, staff_id);
        cv.put(COL_21, staff_school_id);
        cv.put(COL_22, designation);
        cv.put(COL_23, staff_image);
        cv.put(COL_24, session_name);
        cv.put(COL_25, session_code);

        // The affected row count that update returns is discarded, so a caller cannot tell a match
        // from no match.
        db.update(USER_TABLE, cv,  COL_5+"= ? AND "+COL_6+" = ? ", new String[]{unique_id, school_code});
    }

    /**
     * Empties the named table but keeps its structure; table_name is placed in the SQL text
     * unbound, so it must be a real table name such as USER_TABLE.
     */
    public void deleteTable(String table_name) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("delete from " + table_name);
        db.close();
        Log.e("delete", table_name + " is deleted");
    }

    /**
     * The database stays open because the returned cursor still reads from it; callers test it
     * with isTableEmpty and close it when done.
     */
    public Cursor checkUserExist(String unique_id,String school_code){
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor userExist = db.rawQuery("SELECT * FROM " + USER_TABLE + " WHERE " + COL_5 + "=? AND " + COL_6 + "=?",
                new String[]{String.valueOf(unique_id), String.valueOf(school_code)});
        return userExist;
    }

    /**
     * Cursor over every stored user row in SQLite's default order; with no users its count is 0.
     */
    public Cursor getAllData() {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("Select * from " + USER_TABLE, null);
        return res;
    }

    /**
     * Filters on two columns: select_Values must equal selectValue and where_field_name must equal
     * Where_Values. For example, ("123", COL_5, "S1", COL_6) returns the rows with UNIQUE_ID 123
     * and SCHOOL_CODE S1.
     */
    public Cursor getDataByOneField(String selectValue, String select_Values, String Where_Values, String where_field_name) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor res = db.rawQuery("Select * from " + USER_TABLE + " where " + select_Values + "= ? and " + where_field_name + "=?",
                new String[]{String.valueOf(selectValue), String.valueOf(Where_Values)});
        return res;
    }

    /**
     * True when the cursor holds no rows; it works for any query result, not only whole-table
     * reads.
     */
    public static boolean isTableEmpty(Cursor res) {
        return res.getCount() <= 0;
    }

    /**
     * Changes PIN only on the row matching both unique_id and school_code, unlike updateFeedback.
     */
    public void updatePin(String pin, String unique_id,String school_code) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_2, pin);
        db.execSQL("UPDATE " + USER_TABLE + " SET " + COL_2 + " =? WHERE " + COL_5 + "=? AND " + COL_6 + "=?",
                new Object[]{String.valueOf(pin), String.valueOf(unique_id), String.valueOf(school_code)});
        db.close();
    }

    /**
     * Filters by UNIQUE_ID alone, so a user stored under several schools gets FEEDBACK_ENABLE
     * changed in every one of those rows.
     */
    public void updateFeedback(String feedback, String unique_id) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put(COL_13, feedback);
        db.execSQL("UPDATE " + USER_TABLE + " SET " + COL_13 + " =? WHERE " + COL_5 + "=?",
                new Object[]{String.valueOf(feedback), String.valueOf(unique_id)});
        db.close();
    }

    /**
     * Removes the rows for this user at this school. The log entry afterwards records the
     * parameters even when no row matched.
     */
    public void deleteRow(String unique_id, String schoolCode) {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DELETE "+" FROM " + USER_TABLE + " WHERE " + COL_5 + " = ? AND " + COL_6 + "=?",
                new Object[]{String.valueOf(unique_id), String.valueOf(schoolCode)});
        db.close();
        Log.e("deteleParams","uniqueId: "+unique_id+" "+"schoolCode: "+schoolCode);
    }
}
