/*
 * Collects a four-character pin typed twice into eight one-character fields and acts once the
 * eighth field is filled and both halves match. For reason "Reset" it writes the pin to the local
 * database, copies the stored account row into the shared Constants.appData, and opens Home.
 * Otherwise, when online, it runs a chain of POST calls: user info, then a student or staff
 * profile chosen by the returned user type, then the session list. Each call starts only from the
 * previous call's success callback and relies on values the earlier call wrote into
 * Constants.appData. The chain ends by opening Pin once an active session is found.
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

public class SetPin extends AppCompatActivity implements View.OnClickListener {

    private EditText et1, et2, et3, et4, et5, et6, et7, et8;
    private Button btNext;
    /**
     * reason, uniqueCode and schoolCode come from the launching intent, and reason picks the reset
     * path or the first-login path. pin and confirmPin are rebuilt each time the eighth field gets
     * a character, and postGetSession later reads confirmPin when it stores the pin.
     */
    private String reason = "", pin = "", uniqueCode = "", schoolCode = "", confirmPin = "";
    /**
     * Each request is kept in a field so that a repeat of the same request cancels the one still
     * running before a new one starts, for example when the last digit is typed again.
     */
    private AsyncCall postGetUserInfoCall, teacherProfileCall, spProfileCall, postGetSessionCall;
    /**
     * Created in initViews, so it is ready before setupET's listeners can use it in the reset
     * path.
     */
    private Database mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pin);
        // The extras read are "Reason", "UNIQUE_CODE" and "SCHOOL_CODE"; without extras the three
        // fields keep their empty defaults.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            reason = bundle.getString("Reason");
            uniqueCode = bundle.getString("UNIQUE_CODE");
            schoolCode = bundle.getString("SCHOOL_CODE");
        }

        Constants.hideTopbar(this);
        // Order matters: initViews must find the views and create mydb before setupET attaches
        // listeners to those views, or setupET would dereference null fields.
        initViews();
        initClicks();
        setupET();
    }

    private void initViews() {
        et1 = (EditText) findViewById(R.id.et1);
        et2 = (EditText) findViewById(R.id.et2);
        et3 = (EditText) findViewById(R.id.et3);
        et4 = (EditText) findViewById(R.id.et4);
        et5 = (EditText) findViewById(R.id.et5);
        et6 = (EditText) findViewById(R.id.et6);
        et7 = (EditText) findViewById(R.id.et7);
        et8 = (EditText) findViewById(R.id.et8);
        btNext = (Button) findViewById(R.id.btNext);
        mydb = new Database(this);
    }

    private void initClicks() {
        btNext.setOnClickListener(this);
    }

    // Moves focus between the eight single-digit fields: first four are the pin, last four the confirmation
    private void setupET() {
        // Focus starts on the first field with the keyboard shown, so typing can begin without a
        // tap.
        et1.requestFocus();
        Constants.showKeyBoard(this, et1);
        et1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // onTextChanged's last argument is the number of characters just added. When the
                // field holds exactly one character, focus moves on. et1 has no step back because
                // it is the first field.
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
                if (charSequence.toString().length() == 1) {
                    et5.requestFocus();
                } else if (i2 == 0) {
                    et3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().length() == 1) {
                    et6.requestFocus();
                } else if (i2 == 0) {
                    et4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        et6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().length() == 1) {
                    et7.requestFocus();
                } else if (i2 == 0) {
                    et5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et7.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.toString().length() == 1) {
                    et8.requestFocus();
                } else if (i2 == 0) {
                    et6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        et8.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Filling the eighth field submits the entry. Example: fields hold 1,2,3,4 then
                // 1,2,3,4, so pin and confirmPin are both "1234" and the match branch runs;
                // 1,2,3,4 then 1,2,3,5 gives "1234" against "1235" and shows the mismatch toast
                // instead.
                if (charSequence.toString().length() == 1) {
                    // The keyboard is hidden from whichever view holds focus at this moment, which
                    // is et8 after its own input.
                    Constants.hideKeyBoard(SetPin.this, getCurrentFocus());
                    pin = et1.getText().toString() + et2.getText().toString() + et3.getText().toString() + et4.getText().toString();
                    confirmPin = et5.getText().toString() + et6.getText().toString() + et7.getText().toString() + et8.getText().toString();
                    if (pin.equals(confirmPin)) {
                        // Reset path: the new pin goes into the local database first, so the
                        // account row that checkMultiUser reads already has it. checkMultiUser
                        // starts Home, and the pin is then set in appData whether or not a stored
                        // row was found.
                        if (reason.equals("Reset")) {
                            mydb.updatePin(confirmPin, uniqueCode, schoolCode);
                            Log.e("uniqueCode", uniqueCode);
                            Log.e("from", "reset");
                            checkMultiUser(uniqueCode, confirmPin, schoolCode);
                            Constants.appData.setPin(pin);
                        } else {
                            // First-login path. When the device is offline nothing is sent and no
                            // message is shown. Typing the last digit again runs the check again.
                            if (Constants.isOnline(SetPin.this))
                                postGetUserInfo(uniqueCode);
                        }
                    } else {
                        // The fields are not cleared on a mismatch. Changing et8 so that it again
                        // holds one character repeats the comparison.
                        Toast.makeText(SetPin.this, "Pin and Confirm Pin should be same", Toast.LENGTH_SHORT).show();
                    }

                } else if (i2 == 0) {
                    et7.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Pressing delete in a field that is already empty changes no text, so the TextWatcher
        // does not fire. This key listener moves focus back instead. Returning false lets the key
        // event continue to normal handling.
        et2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (et2.getText().toString().length() < 1 && keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                    et1.requestFocus();
                }
                return false;
            }
        });
        et3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (et3.getText().toString().length() < 1 && keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                    et2.requestFocus();
                }
                return false;
            }
        });
        et4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (et4.getText().toString().length() < 1 && keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                    et3.requestFocus();
                }
                return false;
            }
        });
        et5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (et5.getText().toString().length() < 1 && keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                    et4.requestFocus();
                }
                return false;
            }
        });
        et6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (et6.getText().toString().length() < 1 && keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                    et5.requestFocus();
                }
                return false;
            }
        });
        et7.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (et7.getText().toString().length() < 1 && keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                    et6.requestFocus();
                }
                return false;
            }
        });
        et8.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if (et8.getText().toString().length() < 1 && keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
                    et7.requestFocus();
                }
                return false;
            }
        });
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }


    /**
     * Looks up the stored account by uniqueId and schoolCode. If the account exists, the first row
     * from getDataByOneField is copied into appData by fixed column positions 2 through 24, so the
     * table's column order must match these indexes. Home is opened in both outcomes, after a
     * toast when no account was found.
     */
    public void checkMultiUser(String uniqueId, String pin, String schoolCode) {
        Cursor cursor = mydb.checkUserExist(uniqueId, schoolCode);
        Log.e("userExist", "uniqueId: " + uniqueId + " schoolCode" + schoolCode);
        if (cursor.moveToFirst()) {
            Log.e("check", "exist");
            Cursor cursor1 = mydb.getDataByOneField(uniqueId, "UNIQUE_ID", schoolCode, "SCHOOL_CODE");
            // On a fresh cursor, moveToNext lands on the first row, so only the first matching row
            // is used. If there is none, appData is left unchanged.
            if (cursor1.moveToNext()) {
                Constants.appData.setPin(pin);
                Constants.appData.setDBToken(cursor1.getString(2));
                Constants.appData.setAuthToken(cursor1.getString(3));
                Constants.appData.setUniqueCode(cursor1.getString(4));
                Constants.appData.setSchoolCode(cursor1.getString(5));
                Constants.appData.setUserImage(cursor1.getString(6));
                Constants.appData.setName(cursor1.getString(7));
                Constants.appData.setUserRefId(cursor1.getString(8));
                Constants.appData.setLoggedInAs(cursor1.getString(9));
                Constants.appData.setUserEncryptedId(cursor1.getString(10));
                Constants.appData.setPhoneNo(cursor1.getString(11));
                Constants.appData.setFeedbackEnable(cursor1.getString(12));
                Constants.appData.setSchoolName(cursor1.getString(13));
                Constants.appData.setSchoolImage(cursor1.getString(14));
                Constants.appData.setClassName(cursor1.getString(15));
                Constants.appData.setSpSection(cursor1.getString(16));
                Constants.appData.setSpRoll(cursor1.getString(17));
                Constants.appData.setClassId(cursor1.getString(18));
                Constants.appData.setStaffId(cursor1.getString(19));
                Constants.appData.setStaffSchoolId(cursor1.getString(20));
                Constants.appData.setTeacherDesignation(cursor1.getString(21));
                // Column 22 overwrites the user image set earlier from column 6, so the later
                // column is the one kept.
                Constants.appData.setUserImage(cursor1.getString(22));
                Constants.appData.setActiveSessionName(cursor1.getString(23));
                Constants.appData.setActiveSessionCode(cursor1.getString(24));
            }
            cursor1.close();
        } else {
            Toast.makeText(this, "Sorry! Could not update pin, please try again later! ", Toast.LENGTH_SHORT).show();
        }
        // Both cursors are closed before leaving the activity, so the database resources are
        // released even though navigation follows.
        cursor.close();
        Intent intent = new Intent(SetPin.this, Home.class);
        startActivity(intent);
        // finishAffinity removes this activity and those below it in the task, so Back from Home
        // does not return to pin entry.
        finishAffinity();
    }

    /**
     * First step of the login chain. It authenticates with the "new user" auth and DB tokens held
     * in appData, then promotes them to the regular tokens that the profile and session calls
     * read.
     */
    private void postGetUserInfo(final String uniqueId) {
        if (postGetUserInfoCall != null && !postGetUserInfoCall.isCancelled()) {
            postGetUserInfoCall.cancel(true);
        }

        final Dialog dialog = Constants.getProgressDialog(this, "");
        // The progress dialog is shown only while the activity is not finishing, because showing a
        // dialog on a closing activity can fail.
        if (!isFinishing())
            dialog.show();
        postGetUserInfoCall = new AsyncCall(true, Constants.appData.getNewUserAUthToken(), true, Constants.appData.getNewUserDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    String responseStr = response.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        if (jsonObject.getInt("error") == 0) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("response");
                            // These token copies must happen before getSpProfile or
                            // getStaffProfile is called below, because those calls build their
                            // requests from getAuthToken and getDbToken.
                            Constants.appData.setDBToken(Constants.appData.getNewUserDbToken());
                            Constants.appData.setAuthToken(Constants.appData.getNewUserAUthToken());
                            Constants.appData.setSchoolCode(schoolCode);
                            Constants.appData.setUniqueCode(uniqueId);
                            Constants.appData.setUserImage(jsonObject1.getString("image_url"));
                            Constants.appData.setName(jsonObject1.getString("name"));
                            Constants.appData.setUserRefId(jsonObject1.getString("reference_id"));
                            Constants.appData.setUserEncryptedId(jsonObject1.getString("id"));
                            Constants.appData.setUserPhoneNo(jsonObject1.getString("mobile"));
                            Constants.appData.setFeedbackEnable(jsonObject1.getString("feedback"));
                            // The user type picks the role and the next call: "student" goes to
                            // the student profile, while "ct" and "st" both go to the staff
                            // profile with different roles. Any other type sets no role and starts
                            // no further call, so the flow stops here.
                            if (jsonObject1.getString("type").equals("student")) {
                                Constants.appData.setLoggedInAs("STUDENT_PARENT");
                                getSpProfile();

                            } else if (jsonObject1.getString("type").equals("ct")) {
                                Constants.appData.setLoggedInAs("CLASS_TEACHER");
                                getStaffProfile();

                            } else if (jsonObject1.getString("type").equals("st")) {
                                Constants.appData.setLoggedInAs("SUBJECT_TEACHER");
                                getStaffProfile();
                            }

                            // These run after the profile request has already been started. If
                            // school_information or school_image is missing, the JSONException is
                            // caught below with that request still in flight.
                            Constants.appData.setSchoolName(jsonObject1.getJSONObject("school_information").getString("sch_name"));
                            Constants.appData.setSchoolImage(jsonObject1.getJSONObject("school_image").getString("school_logo"));
                        } else {
                            // A non-zero "error" shows the server's errmsg when present, otherwise
                            // the generic string resource.
                            Toast.makeText(SetPin.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        // Parse failures are shown to the user with the exception message as well
                        // as being logged.
                        Toast.makeText(SetPin.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                // A failure with no response object only closes the dialog and shows nothing.
                if (response != null) {
                    Toast.makeText(SetPin.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    Log.e("School eDiary", "onFailure: " + response.toString());
                }
            }
        });
        postGetUserInfoCall.execute(BackEnd.postGetUserInfoUrl());
    }

    /**
     * Middle step for teachers. It uses the regular tokens set in postGetUserInfo, stores the
     * staff record id, school staff id, designation and image, and then hands off to
     * postGetSession.
     */
    private void getStaffProfile() {
        Log.e("School eDiary", "staffProfile: \n Url: " + BackEnd.CT_ST_PROFILE_URL());
        if (teacherProfileCall != null && !teacherProfileCall.isCancelled()) {
            teacherProfileCall.cancel(true);
        }
        final Dialog dialog = Constants.getProgressDialog(this, "");
        if (dialog != null) {
            dialog.show();
        }
        // Built from getAuthToken and getDbToken, so it depends on postGetUserInfo having copied
        // the new-user tokens first.
        teacherProfileCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    String responseStr = response.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        if (jsonObject.getInt("error") == 0) {
                            JSONObject respObject = jsonObject.getJSONObject("response");
                            Constants.appData.setStaffId(respObject.getString("id"));
                            Constants.appData.setStaffSchoolId(respObject.getString("staff_id"));
                            Constants.appData.setTeacherDesignation(respObject.getString("designation_text"));
                            String imageUrl = respObject.getString("image_url");
                            Constants.appData.setUserImage(imageUrl);
                            // The session call starts only after the staff fields are stored, so
                            // appData is complete for the Pin screen.
                            postGetSession();

                        } else {
                            Toast.makeText(SetPin.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    // Staff profile failures show the generic message, not the server's response
                    // message.
                    Toast.makeText(SetPin.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                }
            }
        });
        teacherProfileCall.execute(BackEnd.CT_ST_PROFILE_URL());
    }

    /**
     * Middle step for students. The class, section, roll and class id come from the nested
     * "student_class" object, while the image URL comes from the outer "response" object.
     */
    private void getSpProfile() {
        Log.e("School eDiary", "profile: \n Url: " + BackEnd.PROFILE_URL());
        if (spProfileCall != null && !spProfileCall.isCancelled()) {
            spProfileCall.cancel(true);
        }

        final Dialog dialog = Constants.getProgressDialog(this, "");
        if (dialog != null) {
            dialog.show();
        }

        spProfileCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (dialog.isShowing()) {

                    dialog.dismiss();
                }

                if (response != null) {
                    String responseStr = response.getResponseBody();

                    try {
                        JSONObject jsonObject = new JSONObject(responseStr);
                        if (jsonObject.getInt("error") == 0) {
                            JSONObject jsonObject1 = jsonObject.getJSONObject("response");
                            JSONObject respObject = jsonObject1.getJSONObject("student_class");
                            Constants.appData.setSpClass(respObject.getString("std_class"));
                            Constants.appData.setSpSection(respObject.getString("std_section"));
                            Constants.appData.setSpRoll(respObject.getString("std_roll"));
                            String imageUrl = jsonObject1.getString("image_url");
                            Constants.appData.setUserImage(imageUrl);
                            // The class id is the "id" inside student_class, not an id of the
                            // user.
                            Constants.appData.setClassId(respObject.getString("id"));
                            // Reached only after every student field parsed, so a missing key
                            // skips the session call and leaves only the log entry.
                            postGetSession();
                        } else {
                            Toast.makeText(SetPin.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (dialog.isShowing()) {

                    dialog.dismiss();
                }

                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(SetPin.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        spProfileCall.execute(BackEnd.PROFILE_URL());
    }

    /**
     * Last step of the chain. It shows no progress dialog, and when offline it does nothing. Once
     * an active session is found it stores the session values and the pin, then opens Pin with the
     * login extras.
     */
    private void postGetSession() {
        if (Constants.isOnline(SetPin.this)) {
            if (postGetSessionCall != null && !postGetSessionCall.isCancelled()) {
                postGetSessionCall.cancel(true);
            }
            Log.e("School eDiary", "postGetSession");
            // Uses the same regular tokens as the profile calls.
            postGetSessionCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        String responseStr = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(responseStr);
                            // "error" is compared as the string "0" here, unlike the getInt checks
                            // in the other calls. This accepts either a numeric 0 or a string "0".
                            // Any other value shows an error message.
                            if (jsonObject.getString("error").equals("0")) {
                                // When "error" is 0 but there is no "response" key, nothing is
                                // shown and the flow stops.
                                if (jsonObject.has("response")) {
                                    JSONArray respArray = jsonObject.getJSONArray("response");
                                    int intLenght = respArray.length();
                                    // The first entry with active_status "1" stores its session and
                                    // starts Pin. If none is active, an error message is shown.
                                    boolean sessionFound = false;
                                    for (int i = 0; i < intLenght; i++) {
                                        JSONObject jsonObject1 = respArray.getJSONObject(i);
                                        if (jsonObject1.getString("active_status").equals("1")) {
                                            Constants.appData.setActiveSessionName(jsonObject1.getString("session_name"));
                                            Constants.appData.setActiveSessionCode(jsonObject1.getString("code"));
                                            Constants.appData.setRcode(jsonObject1.getString("rcode"));
                                            Log.e("School eDiary", "session" + Constants.appData.getActiveSessionCode());
                                            // Pin is told this is a login reached from this
                                            // screen, and it is given the unique code that
                                            // postGetUserInfo stored.
                                            Intent intent = new Intent(SetPin.this, Pin.class);
                                            intent.putExtra("Reason", "Login");
                                            intent.putExtra("PAGE_FROM", "setPin");
                                            intent.putExtra("uniqueId", Constants.appData.getUniqueCode());
                                            // confirmPin equals pin here, since the chain only
                                            // starts after the two halves matched. The pin is
                                            // saved to appData only once a session is found.
                                            Constants.appData.setPin(confirmPin);
                                            sessionFound = true;
                                            startActivity(intent);
                                            // The loop is left right after navigation, so later
                                            // active entries are ignored and this activity and the
                                            // ones below it are closed.
                                            finishAffinity();
                                            break;
                                        }
                                    }
                                    if (!sessionFound) {
                                        Toast.makeText(SetPin.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } else {
                                Toast.makeText(SetPin.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {

                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        // Session failures show only the generic message, and since this step has
                        // no dialog there is nothing to dismiss.
                        Toast.makeText(SetPin.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postGetSessionCall.execute(BackEnd.postGetSessionUrl());
        }
    }
}
