/*
 * Gates entry to the app behind a PIN typed into four single-character boxes, then refreshes the
 * user's profile from the server and opens Home. The intent extras choose the path. With PAGE_FROM
 * "home" and a reason other than Reset, the PIN is checked against the local database row for the
 * given unique id and school code; otherwise it is checked against the PIN held in
 * Constants.appData. A match opens NewPassword, opens SetPin for a reset, or calls
 * postGetUserInfo, whose success handler fills Constants.appData and passes control to
 * checkMultiUser and updateIfExists to sync the local user table. The forgot-PIN button requests a
 * reset-password OTP and moves to the Otp screen.
 */
package com.obnomex.schoolediary.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.schoolediary.Database.Database;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the click listener for both buttons, so the button actions are chosen by
 * view id in onClick.
 */
public class Pin extends AppCompatActivity implements View.OnClickListener {

    private EditText et1, et2, et3, et4;
    private Button btLogin;
    private TextView tvName, btForgotPin;
    /**
     * These start as empty strings, so the equalsIgnoreCase checks work when the intent carries no
     * extras at all. pin holds the four boxes joined once the last box fills. savedPin holds the
     * PIN read from the stored row and is later passed to checkMultiUser.
     */
    private String reason = "", pin = "", pageFrom = "", uniqueId = "", savedPin = "", schoolCode = "";
    /**
     * Created in initViews. Every database use in this class runs after that call.
     */
    private Database mydb;
    /**
     * Each call is kept so that a repeated request can cancel the one still running before a new
     * one starts.
     */
    private AsyncCall postGetUserInfoCall,getOtpCall;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);
        Bundle bundle = getIntent().getExtras();
        // PAGE_FROM "home" makes the PIN check and the OTP request use uniqueId and SCHOOL_CODE
        // from these extras. Reason selects a normal login, Reset or changePassword.
        if (bundle != null) {
            reason = bundle.getString("Reason");
            pageFrom = bundle.getString("PAGE_FROM");
            uniqueId = bundle.getString("uniqueId");
            schoolCode = bundle.getString("SCHOOL_CODE");
            Log.e("uniqueId", uniqueId);
        }
        // The extras must be read before initViews, because initViews reads pageFrom and uniqueId
        // to choose the displayed name. setupET relies on the views and mydb that initViews
        // assigns.
        Constants.hideTopbar(this);
        initViews();
        initClicks();
        initUI();
        setupET();


    }


    /**
     * Besides binding views, this creates the Database and sets the name shown above the PIN
     * boxes.
     */
    private void initViews() {
        et1 = findViewById(R.id.et1);
        et2 = findViewById(R.id.et2);
        et3 = findViewById(R.id.et3);
        et4 = findViewById(R.id.et4);
        btLogin = findViewById(R.id.btLogin);
        tvName = findViewById(R.id.tvName);
        btForgotPin = findViewById(R.id.btForgotPin);
        mydb = new Database(this);

        // On the home path the name comes from the stored row through getUserName, which falls
        // back to the appData name when no row matches the codes.
        if (pageFrom.equalsIgnoreCase("home")) {
            String name = getUserName(uniqueId, schoolCode);
            tvName.setText(name);
        } else {
            tvName.setText(Constants.appData.getName());
        }
    }


    private void initClicks() {
        btLogin.setOnClickListener(this);
        btForgotPin.setOnClickListener(this);
    }


    private void initUI() {

    }


    /**
     * Chains the four boxes so that entering a character moves focus forward and deleting one
     * moves it back. Filling the fourth box runs the whole PIN check.
     */
    private void setupET() {
        et1.requestFocus();
        Constants.showKeyBoard(this, et1);

        et1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Focus advances only when the box holds exactly one character after the change.
                if (charSequence.toString().length() == 1) {
                    et2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        et2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().length() == 1) {
                    et3.requestFocus();
                } else if (i2 == 0) {
                    et1.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().length() == 1) {
                    et4.requestFocus();
                } else if (i2 == 0) {
                    et2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Verification runs only when the last box receives a character. The PIN is the
                // four boxes concatenated in order, so boxes holding 1, 2, 3 and 4 give "1234".
                if (charSequence.toString().length() == 1) {

                    pin = et1.getText().toString() + et2.getText().toString() + et3.getText().toString() + et4.getText().toString();


                    // A Reset from home fails this test and takes the else branch, so resets are
                    // always compared with the PIN in appData rather than the stored row.
                    if (pageFrom.equalsIgnoreCase("home") && !reason.equalsIgnoreCase("Reset")) {


                        // Columns are read by position: 1 is the PIN, 2 the db token and 3 the
                        // auth token. These are the same indices checkMultiUser reads.
                        Cursor c = mydb.getDataByOneField(uniqueId, "UNIQUE_ID", schoolCode, "SCHOOL_CODE");


                        String dbToken = "", authToken = "";

                        // With no matching row, both tokens stay empty and savedPin keeps the
                        // value it already had.
                        if (c.moveToNext()) {
                            savedPin = c.getString(1);
                            dbToken = c.getString(2);
                            authToken = c.getString(3);


                        }

                        // On a match with reason changePassword, NewPassword opens with Reason
                        // "Change" and this screen stays in the back stack. Any other reason
                        // refreshes the profile using the tokens from the stored row.
                        if (pin.equals(savedPin)) {

                            if (reason.equalsIgnoreCase("changePassword")) {
                                Intent intent = new Intent(Pin.this, NewPassword.class);
                                intent.putExtra("Reason", "Change");
                                startActivity(intent);
                            } else {
                                Constants.hideKeyBoard(Pin.this, getCurrentFocus());
                                postGetUserInfo(authToken, dbToken);
                            }

                        } else {
                            Toast.makeText(Pin.this, "Wrong pin", Toast.LENGTH_SHORT).show();
                        }
                        // The cursor is closed on both the match and the mismatch branch.
                        c.close();


                    } else {

                        // Non-home entries, and Reset from home, compare the entered PIN with the
                        // one cached in appData.
                        if (pin.equals(Constants.appData.getPin())) {

                            // From home, a reset targets the codes passed in the extras. Otherwise
                            // SetPin receives the codes of the user currently in appData.
                            if (reason.equals("Reset")) {
                                if (pageFrom.equalsIgnoreCase("home")) {
                                    startActivity(new Intent(Pin.this, SetPin.class).putExtra("Reason", reason).putExtra("UNIQUE_CODE", uniqueId).putExtra("SCHOOL_CODE", schoolCode));
                                } else {
                                    startActivity(new Intent(Pin.this, SetPin.class).putExtra("Reason", reason).putExtra("UNIQUE_CODE", Constants.appData.getUniqueCode()).putExtra("SCHOOL_CODE", Constants.appData.getSchoolCode()));
                                }

                            } else {
                                // The keyboard is hidden before postGetUserInfo shows its progress
                                // dialog.
                                Constants.hideKeyBoard(Pin.this, getCurrentFocus());
                                postGetUserInfo(Constants.appData.getAuthToken(), Constants.appData.getDbToken());
                            }
                        } else {
                            Toast.makeText(Pin.this, "Wrong Pin", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (i2 == 0) {
                    et3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });


        // A delete press on an already empty box changes no text, so the TextWatcher never fires;
        // this key listener moves focus back instead. Returning false leaves the key event to the
        // default handling.
        et2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(et2.getText().toString().length()<1){
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                        et1.requestFocus();
                    }
                }
                return false;
            }
        });

        // Same backspace handling for the third box, moving focus to the second.
        et3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(et3.getText().toString().length()<1) {


                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                        et2.requestFocus();
                    }
                }
                return false;
            }
        });

        // Same backspace handling for the last box, moving focus to the third.
        et4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if(et4.getText().toString().length()<1) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                        et3.requestFocus();
                    }
                }
                return false;
            }
        });

    }


    /**
     * Does nothing when offline. Otherwise it posts to the user-info URL with both tokens and an
     * empty body. The success handler copies the profile, school details, permissions and role
     * into appData, then syncs the local user table and opens Home.
     */
    private void postGetUserInfo(final String authToken, final String dbToken) {
        if (Constants.isOnline(Pin.this)) {
            // A request still in flight is cancelled, so only the latest response updates appData.
            if (postGetUserInfoCall != null && !postGetUserInfoCall.isCancelled()) {
                postGetUserInfoCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(Pin.this, "");
            // Showing a dialog on an activity that is finishing can throw, so the dialog is shown
            // only while the activity is still live.
            if (!isFinishing())
                dialog.show();
            postGetUserInfoCall = new AsyncCall(true, authToken, true, dbToken, "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String responseData = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(responseData);
                            // An error value of 0 means success. Any other value shows errmsg when
                            // present, otherwise the generic something_went_wrong text.
                            if (jsonObject.getInt("error") == 0) {
                                JSONObject response1 = jsonObject.getJSONObject("response");
                                // Each getString and getJSONObject throws JSONException when its
                                // key is missing. The catch below then stops the update after the
                                // fields set so far.
                                Constants.appData.setUserImage(response1.getString("image_url"));
                                Constants.appData.setName(response1.getString("name"));
                                Constants.appData.setUserRefId(response1.getString("reference_id"));
                                Constants.appData.setUserEncryptedId(response1.getString("id"));
                                Constants.appData.setUserPhoneNo(response1.getString("mobile"));
                                Constants.appData.setFeedbackEnable(response1.getString("feedback"));
                                String feedback = response1.getString("feedback");
                                Constants.appData.setSchoolName(response1.getJSONObject("school_information").getString("sch_name"));
                                Constants.appData.setSchoolImage(response1.getJSONObject("school_image").getString("school_logo"));
                                JSONArray menu = response1.getJSONObject("school_information").getJSONArray("school_menu");
                                int menuLen = menu.length();
                                // All permissions are cleared first, so a module dropped from the
                                // school's menu does not keep a grant from an earlier login. For
                                // example, a menu of ["hw","att"] leaves only homework and
                                // attendance at "1".
                                resetPermissions();
                                // Enable each module listed in the school's menu
                                for (int j = 0; j < menuLen; j++) {
                                    String permission = menu.getString(j);
                                    // Codes not listed here are ignored, and their permission
                                    // stays "0".
                                    switch (permission) {
                                        case "nb":
                                            Constants.appData.setNoticeBoardPermission("1");
                                            break;
                                        case "hw":
                                            Constants.appData.setHomeworkPermission("1");
                                            break;
                                        case "cd":
                                            Constants.appData.setClassDiaryPermission("1");
                                            break;
                                        case "df":
                                            Constants.appData.setFeedsPermission("1");
                                            break;
                                        case "lc":
                                            Constants.appData.setLiveClassPermission("1");
                                            break;
                                        case "sp":
                                            Constants.appData.setStudentProfilePermission("1");
                                            break;
                                        case "tp":
                                            Constants.appData.setTeacherProfilePermission("1");
                                            break;
                                        case "att":
                                            Constants.appData.setAttendancePermission("1");
                                            break;
                                        case "tt":
                                            Constants.appData.setTimeTablePermission("1");
                                            break;
                                        case "ar":
                                            Constants.appData.setAcademicReportPermission("1");
                                            break;
                                        case "fe":
                                            Constants.appData.setFeesPermission("1");
                                            break;
                                        case "bt":
                                            Constants.appData.setBusInfoPermission("1");
                                            break;
                                        case "fb":
                                            Constants.appData.setFeedbackPermission("1");
                                            break;
                                        case "ap":
                                            Constants.appData.setApprovalPermission("1");
                                            break;
                                        case "afl":
                                            Constants.appData.setApplyForLeavePermission("1");
                                            break;
                                        case "la":
                                            Constants.appData.setLeaveApplicationPermission("1");
                                            break;
                                        case "me":
                                            Constants.appData.setMarksEntryPermission("1");
                                            break;
                                    }
                                }


                                // activity_exam is optional. When it is absent, the grading flag
                                // in appData keeps its earlier value.
                                if (response1.has("activity_exam")) {
                                    String enableActivityGrading = response1.getString("activity_exam");
                                    Constants.appData.setActivityGradeEnable(enableActivityGrading);
                                }
                                // These four school fields are required; a missing key throws and
                                // skips the role, the table sync and the navigation.
                                String schoolLat = response1.getJSONObject("school_information").getString("latitude");
                                String schoolLng = response1.getJSONObject("school_information").getString("longitude");
                                String isBusTrackingEnabled = response1.getJSONObject("school_information").getString("bus_tracking");
                                String onlinePayment = response1.getJSONObject("school_information").getString("online_payment");
                                Constants.appData.setSchoolLat(schoolLat);
                                Constants.appData.setSchoolLng(schoolLng);
                                Constants.appData.setIsBusTrackingEnable(isBusTrackingEnabled);
                                Constants.appData.setOnlinePaymentEnable(onlinePayment);
                                // Maps the server's type code to the role string stored in
                                // appData. Any other type leaves the previous role unchanged.
                                if (response1.getString("type").equals("student")) {
                                    Constants.appData.setLoggedInAs("STUDENT_PARENT");
                                } else if (response1.getString("type").equals("ct")) {
                                    Constants.appData.setLoggedInAs("CLASS_TEACHER");
                                } else if (response1.getString("type").equals("st")) {
                                    Constants.appData.setLoggedInAs("SUBJECT_TEACHER");
                                }


                                // For a stored user, checkMultiUser reloads app data from the
                                // stored row, so the name, image and other fields read from this
                                // response are set again below. It also starts Home and calls
                                // finishAffinity, but neither stops this callback, so the session
                                // dates and updateIfExists below still run afterwards.
                                if (pageFrom.equalsIgnoreCase("home")) {
                                    // From home, feedback is saved under the uniqueId from the
                                    // extras, and checkMultiUser receives the PIN read from the
                                    // stored row.
                                    mydb.updateFeedback(feedback, uniqueId);
                                    checkMultiUser(uniqueId, savedPin, schoolCode);
                                    Log.e("uniqueCode", uniqueId);
                                } else {
                                    // Otherwise the feedback and the table sync use appData's own
                                    // codes and PIN.
                                    Log.e("uniqueCode", Constants.appData.getUniqueCode());
                                    mydb.updateFeedback(feedback, Constants.appData.getUniqueCode());
                                    checkMultiUser(Constants.appData.getUniqueCode(), Constants.appData.getPin(), Constants.appData.getSchoolCode());

                                }

                                Constants.appData.setUserImage(response1.getString("image_url"));
                                Constants.appData.setName(response1.getString("name"));
                                Constants.appData.setUserRefId(response1.getString("reference_id"));
                                Constants.appData.setUserEncryptedId(response1.getString("id"));
                                Constants.appData.setFeedbackEnable(feedback);
                                Constants.appData.setSchoolName(response1.getJSONObject("school_information").getString("sch_name"));
                                Constants.appData.setSchoolImage(response1.getJSONObject("school_image").getString("school_logo"));
                                if (response1.getString("type").equals("student")) {
                                    Constants.appData.setLoggedInAs("STUDENT_PARENT");
                                } else if (response1.getString("type").equals("ct")) {
                                    Constants.appData.setLoggedInAs("CLASS_TEACHER");
                                } else if (response1.getString("type").equals("st")) {
                                    Constants.appData.setLoggedInAs("SUBJECT_TEACHER");
                                }
                                // The session dates are set only here, after the table sync, and
                                // are not among the values updateIfExists passes to the database.
                                Constants.appData.setSessionStartDate(response1.getString("session_start"));
                                Constants.appData.setSessionEndDate(response1.getString("session_end"));
                                // Writes the refreshed appData values back to the user's row, so
                                // the table matches this response.
                                updateIfExists();
                            } else {
                                String message = getString(R.string.something_went_wrong);
                                if (jsonObject.has("errmsg")) {
                                    message = jsonObject.getString("errmsg");
                                }
                                Toast.makeText(Pin.this, message, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            Toast.makeText(Pin.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // The dialog is dismissed on failure too. A toast appears only when a response
                    // object is supplied.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Toast.makeText(Pin.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        Log.e("School eDiary", "onFailure: " + response.toString());
                    }
                }
            });
            postGetUserInfoCall.execute((BackEnd.postGetUserInfoUrl()));
        }
    }

    /**
     * Saves the whole appData profile through updateUserData. The arguments follow the same order
     * as insertDataInUserTable in checkMultiUser, and the user image fills two positions, matching
     * the two image columns 6 and 22 that checkMultiUser reads back.
     */
    private void updateIfExists() {
        mydb.updateUserData(Constants.appData.getPin(), Constants.appData.getDbToken(), Constants.appData.getAuthToken(), Constants.appData.getUniqueCode(), Constants.appData.getSchoolCode(), Constants.appData.getUserImage(), Constants.appData.getName(), Constants.appData.getUserRefId(), Constants.appData.getLoggedInAs(), Constants.appData.getUserEncryptedId(), Constants.appData.getPhoneNo(), Constants.appData.getFeedbackEnable(), Constants.appData.getSchoolName(), Constants.appData.getSchoolImage(), Constants.appData.getSpClass(), Constants.appData.getSpSection(), Constants.appData.getSpRoll(), Constants.appData.getClassId(), Constants.appData.getStaffId(), Constants.appData.getStaffSchoolId(), Constants.appData.getTeacherDesignation(), Constants.appData.getUserImage(), Constants.appData.getActiveSessionName(), Constants.appData.getActiveSessionCode());
    }


    /**
     * If a row exists for the codes, loads it into appData with the given pin. Otherwise it
     * inserts the current appData profile as a new row. Either way it then opens Home and closes
     * this task's activities.
     */
    public void checkMultiUser(String uniqueId, String pin, String schoolCode) {
        Cursor c = mydb.checkUserExist(uniqueId, schoolCode);
        // checkUserExist only tests for presence. The values are read from a second query that
        // getUserName and the PIN check also use.
        if (c.moveToFirst()) {
            Log.e("check", "exist");
            Cursor cc = mydb.getDataByOneField(uniqueId, "UNIQUE_ID", schoolCode, "SCHOOL_CODE");
            // Columns 2 to 24 map in order onto appData: the tokens, codes, profile, school,
            // class, staff and session fields.
            if (cc.moveToNext()) {
                Constants.appData.setPin(pin);
                Constants.appData.setDBToken(cc.getString(2));
                Constants.appData.setAuthToken(cc.getString(3));
                Constants.appData.setUniqueCode(cc.getString(4));
                Constants.appData.setSchoolCode(cc.getString(5));
                Constants.appData.setUserImage(cc.getString(6));
                Constants.appData.setName(cc.getString(7));
                Constants.appData.setUserRefId(cc.getString(8));
                Constants.appData.setLoggedInAs(cc.getString(9));
                Constants.appData.setUserEncryptedId(cc.getString(10));
                Constants.appData.setPhoneNo(cc.getString(11));
                Constants.appData.setFeedbackEnable(cc.getString(12));
                Constants.appData.setSchoolName(cc.getString(13));
                Constants.appData.setSchoolImage(cc.getString(14));
                Constants.appData.setClassName(cc.getString(15));
                Constants.appData.setSpSection(cc.getString(16));
                Constants.appData.setSpRoll(cc.getString(17));
                Constants.appData.setClassId(cc.getString(18));
                Constants.appData.setStaffId(cc.getString(19));
                Constants.appData.setStaffSchoolId(cc.getString(20));
                Constants.appData.setTeacherDesignation(cc.getString(21));
                Constants.appData.setUserImage(cc.getString(22));
                Constants.appData.setActiveSessionName(cc.getString(23));
                Constants.appData.setActiveSessionCode(cc.getString(24));

            }
            cc.close();

        } else {
            // With no stored row, the current appData values, including its PIN, become a new row
            // in the user table.
            mydb.insertDataInUserTable(Constants.appData.getPin(), Constants.appData.getDbToken(), Constants.appData.getAuthToken(), Constants.appData.getUniqueCode(), Constants.appData.getSchoolCode(), Constants.appData.getUserImage(), Constants.appData.getName(), Constants.appData.getUserRefId(), Constants.appData.getLoggedInAs(), Constants.appData.getUserEncryptedId(), Constants.appData.getPhoneNo(), Constants.appData.getFeedbackEnable(), Constants.appData.getSchoolName(), Constants.appData.getSchoolImage(), Constants.appData.getSpClass(), Constants.appData.getSpSection(), Constants.appData.getSpRoll(), Constants.appData.getClassId(), Constants.appData.getStaffId(), Constants.appData.getStaffSchoolId(), Constants.appData.getTeacherDesignation(), Constants.appData.getUserImage(), Constants.appData.getActiveSessionName(), Constants.appData.getActiveSessionCode());

        }
        c.close();

        // finishAffinity removes every activity in this task, so Back from Home does not return to
        // the PIN screen.
        startActivity(new Intent(Pin.this, Home.class));
        finishAffinity();
    }


    /**
     * Returns column 7 of the stored row for the codes. It returns an empty name when the row
     * exists but the second query finds nothing, and the appData name when no row exists.
     */
    public String getUserName(String uniqueId, String schoolCode) {
        String name = "";
        Cursor c = mydb.checkUserExist(uniqueId, schoolCode);
        if (c.moveToFirst()) {
            Log.e("check", "exist");
            Cursor cc = mydb.getDataByOneField(uniqueId, "UNIQUE_ID", schoolCode, "SCHOOL_CODE");
            if (cc.moveToNext()) {
                name = cc.getString(7);
            }
            cc.close();

        } else {
            name = Constants.appData.getName();
        }
        c.close();
        return name;
    }


    /**
     * Sets all seventeen module permissions to "0". postGetUserInfo calls this before granting
     * only the modules in the school's menu.
     */
    public void resetPermissions() {
        Constants.appData.setNoticeBoardPermission("0");
        Constants.appData.setHomeworkPermission("0");
        Constants.appData.setClassDiaryPermission("0");
        Constants.appData.setFeedsPermission("0");
        Constants.appData.setLiveClassPermission("0");
        Constants.appData.setStudentProfilePermission("0");
        Constants.appData.setTeacherProfilePermission("0");
        Constants.appData.setAttendancePermission("0");
        Constants.appData.setTimeTablePermission("0");
        Constants.appData.setAcademicReportPermission("0");
        Constants.appData.setFeesPermission("0");
        Constants.appData.setBusInfoPermission("0");
        Constants.appData.setFeedbackPermission("0");
        Constants.appData.setApprovalPermission("0");
        Constants.appData.setApplyForLeavePermission("0");
        Constants.appData.setLeaveApplicationPermission("0");
        Constants.appData.setMarksEntryPermission("0");
    }
    @Override
    public void onClick(View v) {
        // Only the forgot-PIN button is handled here. The codes come from the extras on the home
        // path and from appData otherwise.
        if (v.getId() == R.id.btForgotPin) {
                sendOtp(pageFrom.equalsIgnoreCase("home") ? uniqueId : Constants.appData.getUniqueCode(), pageFrom.equalsIgnoreCase("home") ? schoolCode : Constants.appData.getSchoolCode());
        }
    }

    /**
     * Posts a reset-password request with login_id and code, and no tokens. On success it opens
     * Otp with the codes and closes this task. When offline, nothing happens.
     */
    private void sendOtp(final String uniqueId, final String schoolCode) {
        if (Constants.isOnline(this)) {
           JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "reset-password");
                jsonObject.put("login_id", uniqueId);
                jsonObject.put("code", schoolCode);
                // An OTP request still pending is cancelled before the new one is sent.
                if (getOtpCall != null && !getOtpCall.isCancelled()) {
                    getOtpCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(this, "");
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setDimAmount(2.0f);
                }
                if (!isFinishing()) {
                    dialog.show();
                }
                getOtpCall = new AsyncCall(false, "", false, "", "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            String responseBody = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                // getString coerces a numeric error field to text, so both 0 and
                                // "0" count as success here.
                                if (jsonObject.getString("error").equals("0")) {
                                    Intent intent = new Intent(Pin.this, Otp.class);
                                    intent.putExtra("From", "Pin");
                                    if (pageFrom.equalsIgnoreCase("home")) {
                                        // Here uniqueId and schoolCode are the method parameters,
                                        // which hide the fields of the same name. From home,
                                        // onClick passes the codes of the user chosen there.
                                        intent.putExtra("UNIQUE_CODE", uniqueId);
                                        intent.putExtra("SCHOOL_CODE", schoolCode);
                                    } else {
                                        // Off the home path, Otp receives the codes of the user
                                        // currently in appData.
                                        intent.putExtra("UNIQUE_CODE", Constants.appData.getUniqueCode());
                                        intent.putExtra("SCHOOL_CODE", Constants.appData.getSchoolCode());

                                    }
                                    startActivity(intent);
                                    // Otp becomes the only activity left in the task once this
                                    // screen and any others are finished.
                                    finishAffinity();
                                } else {
                                    String errMsg = getString(R.string.something_went_wrong);
                                    if (jsonObject.has("errmsg")) {
                                        errMsg = jsonObject.getString("errmsg");
                                    }
                                    Toast.makeText(Pin.this, errMsg, Toast.LENGTH_SHORT).show();
                                }


                            } catch (JSONException e) {
                                e.printStackTrace();
                                // An unreadable reply shows only the generic message, unlike the
                                // user-info call, which shows the parser's text.
                                Toast.makeText(Pin.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Toast.makeText(Pin.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Runs the request against the OTP endpoint. The response arrives in the listener
                // above.
                getOtpCall.execute(BackEnd.GET_OTP_URL());
            }catch(JSONException e){
                e.printStackTrace();
                Log.e("School eDiary","getOTPJsonEx: "+e.getLocalizedMessage());
            }
        }
    }
}
