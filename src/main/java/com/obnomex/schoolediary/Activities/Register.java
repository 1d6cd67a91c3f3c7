/*
 * Runs the account registration flow for the School eDiary app, from the credentials form to a
 * saved local user record. A tap on the Next button sends the school code, id and password to the
 * login endpoint, keeps the returned tokens as "new user" tokens, then asks for a registration OTP
 * and opens the Otp screen. After verifyOtp succeeds, postGetUserInfo reads the account details
 * with the new-user tokens. Student accounts have those tokens promoted to the active ones, their
 * profile and menu permissions stored, and then pass through getSpProfile, postGetSession and
 * checkMultiUser before Home opens; any other account type goes to SetPin. The steps share the
 * uniqueId and schoolCode fields and the global Constants.appData store, and each step starts the
 * next from its success callback, so the order is fixed.
 */
package com.obnomex.schoolediary.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.obnomex.schoolediary.Database.Database;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request here runs through AsyncCall with a listener, and each success handler checks the
 * JSON "error" field before reading "response"; a failed step shows a toast and stops the chain,
 * leaving the user on this screen.
 */
public class Register extends AppCompatActivity implements View.OnClickListener {

    /**
     * Only some log calls use this tag; the later request methods log under a literal tag instead.
     */
    private static final String TAG = "Register";
    /**
     * All three fields must be non-empty before onClick sends a login request.
     */
    private TextInputEditText etSchoolCode, etUniqueId, etPassword;
    private TextView btForgotPassword;
    private Button btNext;
    private Database mydb;
    /**
     * One handle per request kind, so each method can cancel its own earlier request before it
     * starts a new one of the same kind.
     */
    private AsyncCall postLoginCall, getOtpCall, verifyOtpCall, postGetUserInfoCall, spProfileCall, postGetSessionCall
            , teacherProfileCall, postGetUserRolesCall;
    /**
     * Both tokens are filled only by a successful login; authToken already carries the "Bearer "
     * prefix.
     */
    private String dbToken = "";
    private String authToken = "";
    /**
     * Set only after a successful login; postGetUserInfo and postGetSession read these fields, so
     * those steps depend on postLogin having succeeded in this same activity instance.
     */
    private String uniqueId = "";
    private String schoolCode = "";

    /**
     * Must run after setContentView in onCreate, or every lookup returns null.
     */
    private void initViews() {
        etSchoolCode = findViewById(R.id.etSchoolCode);
        etUniqueId = findViewById(R.id.etUniqueId);
        etPassword = findViewById(R.id.etPassword);
        btForgotPassword = findViewById(R.id.btForgotPassword);
        btNext = findViewById(R.id.btNext);
    }

    /**
     * Both clickable views share this activity's onClick, which tells them apart by view id.
     */
    private void initClicks() {
        btForgotPassword.setOnClickListener(this);
        btNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

        // Switching on resource ids in a switch needs the R fields to be compile-time constants.
        switch (view.getId()) {
            case R.id.btForgotPassword:
                startActivity(new Intent(Register.this, ForgotPasswordVerify.class));
                // finishAffinity closes this activity and the ones below it in the task, so Back
                // from the password screen does not return here.
                finishAffinity();
                break;
            case R.id.btNext:
                // getText on an edit text can return null, so this check comes before any toString
                // call.
                if (etSchoolCode.getText() != null && etUniqueId.getText() != null && etPassword.getText() != null) {
                    // When a field is empty or the device is offline, the tap does nothing and
                    // shows no message.
                    if (etSchoolCode.getText().toString().length() > 0 &&
                            etUniqueId.getText().toString().length() > 0 &&
                            etPassword.getText().toString().length() > 0 &&
                            Constants.isOnline(this)) {
                        // The argument order matters: postLogin reads credentials[0] as the school
                        // code, [1] as the unique id and [2] as the password.
                        postLogin(etSchoolCode.getText().toString(), etUniqueId.getText().toString(), etPassword.getText().toString());
                    }
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        Constants.hideTopbar(this);
        mydb = new Database(this);
        initViews();
        initClicks();
        // Puts focus and the soft keyboard on the first field as soon as the form appears.
        Constants.showKeyBoard(this, etSchoolCode);
    }

    /**
     * Needs at least three values in the order school code, id, password; fewer would throw
     * ArrayIndexOutOfBoundsException, which the JSONException catch does not handle.
     */
    private void postLogin(final String... credentials) {

        try {
            final JSONObject data = new JSONObject();
            data.put("code", credentials[0]);
            data.put("username", credentials[1]);
            data.put("password", credentials[2]);
            Log.e(TAG, "postLogin: " + BackEnd.postLoginUrl());
            // Cancels an earlier login that has not already been cancelled, so two quick taps do
            // not leave two logins racing to set the tokens.
            if (postLoginCall != null && !postLoginCall.isCancelled()) {
                postLoginCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(this, "");
            // The progress dialog is not shown while the activity is finishing, so no window is
            // added to an activity that is going away.
            if (!isFinishing()) {
                dialog.show();
            }

            // Both header flags are false and both tokens empty here, unlike postGetUserInfo,
            // which passes true with the new-user tokens; the body is the JSON built above.
            postLoginCall = new AsyncCall(false, "", false, "", "POST", data.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String responseBody = response.getResponseBody();
                        try {
                            final JSONObject jsonObject = new JSONObject(responseBody);
                            // org.json getString coerces a numeric 0 to "0", so the check passes
                            // whether the server sends the error as a number or as a string.
                            if (jsonObject.getString("error").equals("0")) {
                                // If error is "0" but there is no "response" key, the dialog is
                                // already dismissed and the flow stops without any message.
                                if (jsonObject.has("response")) {

                                    final JSONObject loginResponse = jsonObject.getJSONObject("response");
                                    dbToken = loginResponse.getString("dbtoken");
                                    // The prefix is added only here; later calls pass the stored
                                    // token unchanged.
                                    authToken = "Bearer " + loginResponse.getString("restoken");
                                    schoolCode = credentials[0];
                                    uniqueId = credentials[1];
                                    // The tokens are stored only as new-user tokens, which leaves
                                    // the active tokens alone; postGetUserInfo copies them over
                                    // only for student accounts.
                                    Constants.appData.setNewUserDbToken(dbToken);
                                    Constants.appData.setNewUserAuthToken(authToken);
                                    // Uses the credentials from this call rather than the text
                                    // fields, so edits made to the form while the request ran do
                                    // not matter.
                                    getOTP(schoolCode, uniqueId, loginResponse.getString("userType"));
                                }
                            } else {
                                // Falls back to the generic string resource when the server sends
                                // no "errmsg".
                                Toast.makeText(Register.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // The empty-string concatenation keeps the toast text from being null
                            // when the exception has no message.
                            Toast.makeText(Register.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A null response only closes the dialog, with no toast.
                    if (response != null) {
                        Toast.makeText(Register.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Method and body were fixed in the constructor; execute supplies only the URL.
            postLoginCall.execute(BackEnd.postLoginUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the active tokens from appData, not the new-user ones, and collects each entry's "role"
     * string, for example [{"role":"a"},{"role":"b"}] gives ["a","b"].
     */
    private void postGetUserRoles() {
        if (postGetUserRolesCall != null && !postGetUserRolesCall.isCancelled()) {
            postGetUserRolesCall.cancel(true);
        }
        final Dialog dialog = Constants.getProgressDialog(this, "");
        if (isFinishing()) {
            dialog.dismiss();
        }
        postGetUserRolesCall = new AsyncCall(true, Constants.appData.getAuthToken()
                , true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    String responseBody = response.getResponseBody();
                    try {
                        final JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.getString("error").equals("0")) {
                            if (jsonObject.has("response")) {
                                final JSONArray jsonArray = jsonObject.getJSONArray("response");
                                int length = jsonArray.length();
                                List<String> roles = new ArrayList<>();
                                for (int i = 0; i < length; i++) {
                                    final JSONObject role = jsonArray.getJSONObject(i);
                                    roles.add(role.getString("role"));
                                }
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Response response) {

            }
        });
    }


    /**
     * Asks the server to send a registration OTP for the account that just logged in; the body
     * carries no tokens.
     */
    private void getOTP(final String schoolCode, final String uniqueId, final String type) {
        try {
            final JSONObject data = new JSONObject();
            // verifyOtp sends the same type, login_id and code, so both requests refer to the same
            // account.
            data.put("type", "register");
            data.put("login_id", uniqueId);
            data.put("code", schoolCode);
            Log.e(TAG, "getOtp: " + data.toString() + "\n" + BackEnd.GET_OTP_URL());
            // Cancels an earlier OTP request so a repeated login cannot open the Otp screen twice.
            if (getOtpCall != null && !getOtpCall.isCancelled()) {
                getOtpCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(this, "");
            if (!isFinishing()) {
                dialog.show();
            }
            getOtpCall = new AsyncCall(false, "", false, "", "POST", data.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String responseBody = response.getResponseBody();
                        try {
                            final JSONObject jsonObject = new JSONObject(responseBody);
                            if (jsonObject.getString("error").equals("0")) {
                                if (jsonObject.has("response")) {
                                    final JSONObject getOtpResponse = jsonObject.getJSONObject("response");
                                    // The phone number comes back in "mobile"; a missing key
                                    // throws and is reported through the toast in the catch below.
                                    String phone = getOtpResponse.getString("mobile");
                                    Constants.appData.setUserPhoneNo(phone);

                                    // every user enters the OTP sent to the account's phone
                                    startActivity(new Intent(Register.this, Otp.class)
                                            .putExtra("From", "Register")
                                            .putExtra("UNIQUE_CODE", uniqueId)
                                            .putExtra("SCHOOL_CODE", schoolCode));

                                }
                            } else {
                                // The activity stays open here, unlike the SetPin and Home paths,
                                // which call finishAffinity, so Register stays in the back stack
                                // behind the Otp screen.
                                Toast.makeText(Register.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") :
                                        getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("jsonEx", "" + e.getLocalizedMessage());
                            Toast.makeText(Register.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();

                    }
                    if (response != null) {

                        Toast.makeText(Register.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The JSON body is fixed by now; only the URL is passed to execute.
            getOtpCall.execute(BackEnd.GET_OTP_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getOTPJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Does nothing when offline; otherwise it repeats getOTP's body and adds the entered OTP.
     */
    private void verifyOtp(String uniqueId, String schoolCode, String OTP) {
        if (Constants.isOnline(this)) {
            try {
                final JSONObject data = new JSONObject();
                data.put("type", "register");
                data.put("login_id", uniqueId);
                data.put("code", schoolCode);
                data.put("otp", OTP);
                // Cancels an earlier verification so two OTP submissions cannot both start
                // postGetUserInfo.
                if (verifyOtpCall != null && !verifyOtpCall.isCancelled()) {
                    verifyOtpCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing()) {
                    dialog.show();
                }

                verifyOtpCall = new AsyncCall(false, "", false, "", "POST", data.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            String responseBody = response.getResponseBody();
                            try {
                                final JSONObject jsonObject = new JSONObject(responseBody);
                                if (jsonObject.getString("error").equals("0")) {
                                    // The contents of "response" are not read; its presence alone
                                    // moves the flow on to postGetUserInfo.
                                    if (jsonObject.has("response")) {
                                        postGetUserInfo();
                                    }
                                } else {
                                    Toast.makeText(Register.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Register.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }

                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Toast.makeText(Register.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                verifyOtpCall.execute(BackEnd.VERIFY_OTP_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "verifyOTPJsonEx: " + e.getLocalizedMessage());
            }
        }

    }


    /**
     * Reads the account details with the new-user tokens, since the active tokens are replaced
     * only further down, for students.
     */
    private void postGetUserInfo() {
        if (Constants.isOnline(this)) {
            if (postGetUserInfoCall != null && !postGetUserInfoCall.isCancelled()) {
                postGetUserInfoCall.cancel(true);
            }

            final Dialog dialog = Constants.getProgressDialog(this, "");
            if (!isFinishing()) {
                dialog.show();
            }
            Log.e("UserInfoUrl", BackEnd.postGetUserInfoUrl());
            // Both header flags are true, with the new-user auth token and db token saved by
            // postLogin.
            postGetUserInfoCall = new AsyncCall(true, Constants.appData.getNewUserAUthToken()
                    , true, Constants.appData.getNewUserDbToken()
                    , "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {

                        String responseBody = response.getResponseBody();
                        try {
                            final JSONObject jsonObject = new JSONObject(responseBody);
                            // Here error is read as an int; a value that is not numeric throws
                            // JSONException and is reported by the catch below.
                            if (jsonObject.getInt("error") == 0) {
                                final JSONObject userInfo = jsonObject.getJSONObject("response");
                                // The comparison ignores case, so "Student" and "STUDENT" both
                                // take this branch; every other type goes to SetPin.
                                if (userInfo.getString("type").equalsIgnoreCase("student")) {
                                    // These four setters promote the login result to the active
                                    // session; getSpProfile and postGetSession read the active
                                    // tokens, so they must come before those calls.
                                    Constants.appData.setUniqueCode(uniqueId);
                                    Constants.appData.setSchoolCode(schoolCode);
                                    Constants.appData.setAuthToken(Constants.appData.getNewUserAUthToken());
                                    Constants.appData.setDBToken(Constants.appData.getNewUserDbToken());
                                    // Student accounts get a fixed PIN here instead of choosing
                                    // one on the SetPin screen.
                                    Constants.appData.setPin("0000");


                                    Constants.appData.setUserImage(userInfo.getString("image_url"));
                                    Constants.appData.setName(userInfo.getString("name"));
                                    Constants.appData.setUserRefId(userInfo.getString("reference_id"));
                                    Constants.appData.setUserEncryptedId(userInfo.getString("id"));
                                    Constants.appData.setUserPhoneNo(userInfo.getString("mobile"));
                                    Constants.appData.setFeedbackEnable(userInfo.getString("feedback"));
                                    String feedbackEnable = userInfo.getString("feedback");


                                    // A missing "school_information" or "school_image" key throws
                                    // and stops here, after the earlier setters have already
                                    // written their values, so appData can be left partly updated.
                                    Constants.appData.setSchoolName(userInfo.getJSONObject("school_information").getString("sch_name"));
                                    Constants.appData.setSchoolImage(userInfo.getJSONObject("school_image").getString("school_logo"));


                                    // "activity_exam" is optional; when it is absent, the value
                                    // stored earlier is kept.
                                    if (userInfo.has("activity_exam")) {
                                        Constants.appData.setActivityGradeEnable(userInfo.getString("activity_exam"));
                                    }


                                    // "school_menu" is an array of short string codes, each of
                                    // which turns on one permission.
                                    final JSONArray jsonArray = userInfo.getJSONObject("school_information").getJSONArray("school_menu");
                                    int length = jsonArray.length();
                                    //condition to get permissions
                                    resetPermissions();
                                    for (int i = 0; i < length; i++) {
                                        // Unknown codes fall through the switch and are ignored; a
                                        // repeated code just sets the same "1" again.
                                        switch (jsonArray.getString(i)) {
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
                                    Constants.appData.setSessionStartDate(userInfo.getString("session_start"));
                                    Constants.appData.setSessionEndDate(userInfo.getString("session_end"));
                                    // Coordinates and the two feature switches all come from the
                                    // same "school_information" object.
                                    Constants.appData.setSchoolLat(userInfo.getJSONObject("school_information").getString("latitude"));
                                    Constants.appData.setSchoolLng(userInfo.getJSONObject("school_information").getString("longitude"));
                                    Constants.appData.setIsBusTrackingEnable(userInfo.getJSONObject("school_information").getString("bus_tracking"));
                                    Constants.appData.setOnlinePaymentEnable(userInfo.getJSONObject("school_information").getString("online_payment"));
                                    // This value goes into the local user table when
                                    // checkMultiUser inserts a row.
                                    Constants.appData.setLoggedInAs("STUDENT_PARENT");
                                    Constants.appData.setFeedbackEnable(feedbackEnable);

                                    // The next step in the chain; it must run after the token
                                    // promotion above because it reads the active tokens.
                                    getSpProfile();
                                } else {
                                    // Non-student accounts store none of the profile data above;
                                    // SetPin receives the reason "Register" plus the same code
                                    // extras that the Otp screen gets.
                                    startActivity(new Intent(Register.this, SetPin.class)
                                            .putExtra("Reason", "Register")
                                            .putExtra("UNIQUE_CODE", uniqueId)
                                            .putExtra("SCHOOL_CODE", schoolCode));
                                    finishAffinity();
                                }

                            } else {
                                Toast.makeText(Register.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") :
                                        getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            Toast.makeText(Register.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Toast.makeText(Register.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        Log.e("School eDiary", "onFailure: " + response.toString());
                    }
                }
            });
            postGetUserInfoCall.execute(BackEnd.postGetUserInfoUrl());
        }
    }

    /**
     * Last step of the student flow: looks up a saved user with this id and school code and either
     * restores it into appData or saves the current appData as a new row.
     */
    public void checkMultiUser(String uniqueId, String schoolCode) {

        Cursor cursor = mydb.checkUserExist(uniqueId, schoolCode);
        // The cursor holds at least one row when the user is already saved on this device.
        if (cursor.moveToFirst()) {
            Log.e("check", "exist");
            // For a saved user, the stored row replaces the values just fetched from the server.
            Cursor cursor1 = mydb.getDataByOneField(uniqueId, "UNIQUE_ID", schoolCode, "SCHOOL_CODE");
            // On a fresh cursor, moveToNext lands on the first row, so only the first matching row
            // is used.
            if (cursor1.moveToNext()) {

                // Columns 0 and 1 are not read; indexes 2 to 24 must stay in step with the value
                // order passed to insertDataInUserTable below.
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
                // Column 22 is applied after column 6, so its value is the image that remains.
                Constants.appData.setUserImage(cursor1.getString(22));
                Constants.appData.setActiveSessionName(cursor1.getString(23));
                Constants.appData.setActiveSessionCode(cursor1.getString(24));
            }
            cursor1.close();
        } else {
            // Values go in the same order that the branch above reads them from index 2 onward,
            // after the PIN, so adding or moving a column means changing both lists together.
            mydb.insertDataInUserTable(Constants.appData.getPin(), Constants.appData.getDbToken(),
                    Constants.appData.getAuthToken(), Constants.appData.getUniqueCode(), Constants.appData.getSchoolCode(),
                    Constants.appData.getUserImage(), Constants.appData.getName(), Constants.appData.getUserRefId(),
                    Constants.appData.getLoggedInAs(), Constants.appData.getUserEncryptedId(), Constants.appData.getPhoneNo(),
                    Constants.appData.getFeedbackEnable(), Constants.appData.getSchoolName(), Constants.appData.getSchoolImage(),
                    Constants.appData.getSpClass(), Constants.appData.getSpSection(), Constants.appData.getSpRoll(),
                    Constants.appData.getClassId(), Constants.appData.getStaffId(), Constants.appData.getStaffSchoolId(),
                    Constants.appData.getTeacherDesignation(), Constants.appData.getUserImage(),
                    Constants.appData.getActiveSessionName(), Constants.appData.getActiveSessionCode());

        }
        // The cursor is closed in both branches before leaving; cursor1 is closed above only in
        // the branch that opened it.
        cursor.close();
        // Both branches end here: Home opens and finishAffinity clears this task.
        startActivity(new Intent(Register.this, Home.class));
        finishAffinity();
    }

    /**
     * Loads class, section and roll for the student with the active tokens promoted in
     * postGetUserInfo.
     */
    private void getSpProfile() {
        Log.e("School eDiary", "profile: \n Url: " + BackEnd.PROFILE_URL());
        if (spProfileCall != null && !spProfileCall.isCancelled()) {
            spProfileCall.cancel(true);
        }

        final Dialog dialog = Constants.getProgressDialog(this, "");
        // Unlike the other steps, the dialog is shown without an isFinishing check.
        if (dialog != null) {
            dialog.show();
        }
        spProfileCall = new AsyncCall(true, Constants.appData.getAuthToken()
                , true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    String responseBody = response.getResponseBody();
                    try {
                        final JSONObject profile = new JSONObject(responseBody);
                        if (profile.getInt("error") == 0) {
                            final JSONObject jsonObject = profile.getJSONObject("response");
                            // Class details come from the nested "student_class" object, whose
                            // "id" is stored as the class id.
                            JSONObject studentDetail = jsonObject.getJSONObject("student_class");
                            Constants.appData.setSpClass(studentDetail.getString("std_class"));
                            Constants.appData.setSpSection(studentDetail.getString("std_section"));
                            Constants.appData.setSpRoll(studentDetail.getString("std_roll"));
                            String imageUrl = jsonObject.getString("image_url");
                            // This image URL replaces the one stored from the user-info response.
                            Constants.appData.setUserImage(imageUrl);
                            Constants.appData.setClassId(studentDetail.getString("id"));

                            // Runs only after the profile fields are stored, so the row that
                            // checkMultiUser inserts includes class, section and roll.
                            postGetSession();

                        } else {
                            Toast.makeText(Register.this, profile.has("errmsg") ? profile.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        Toast.makeText(Register.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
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
                    // On failure the toast shows the generic string, not the server's message.
                    Toast.makeText(Register.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        spProfileCall.execute(BackEnd.PROFILE_URL());
    }

    /**
     * Finds the active academic session; no progress dialog is shown for this step.
     */
    private void postGetSession() {
        if (postGetSessionCall != null && !postGetSessionCall.isCancelled()) {
            postGetSessionCall.cancel(true);
        }
        Log.e("School eDiary", "postGetSession: " + BackEnd.postGetSessionUrl());
        postGetSessionCall = new AsyncCall(true, Constants.appData.getAuthToken()
                , true, Constants.appData.getDbToken()
                , "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (response != null) {
                    String responseBody = response.getResponseBody();
                    try {
                        final JSONObject jsonObject = new JSONObject(responseBody);
                        if (jsonObject.getString("error").equals("0")) {
                            if (jsonObject.has("response")) {
                                final JSONArray jsonArray = jsonObject.getJSONArray("response");
                                int length = jsonArray.length();
                                boolean sessionFound = false;
                                // The first entry with active_status "1" wins; for
                                // [{"0"},{"1"},{"1"}], the second entry is used and the loop
                                // stops.
                                for (int i = 0; i < length; i++) {
                                    final JSONObject session = jsonArray.getJSONObject(i);
                                    if (session.getString("active_status").equals("1")) {
                                        Constants.appData.setActiveSessionName(session.getString("session_name"));
                                        Constants.appData.setActiveSessionCode(session.getString("code"));
                                        Constants.appData.setRcode(session.getString("rcode"));
                                        sessionFound = true;
                                        // Called only after all three session values are stored,
                                        // so the inserted row carries the session name and code.
                                        checkMultiUser(uniqueId, schoolCode);
                                        break;
                                    }
                                }
                                // If no session is active, the chain ends with a toast and Home is
                                // never opened.
                                if (!sessionFound) {
                                    Toast.makeText(Register.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }

                            }
                        } else {
                            // The flow stops here and the user stays on this screen.
                            Toast.makeText(Register.this, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") :
                                    getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        Toast.makeText(Register.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(Register.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            }
        });
        postGetSessionCall.execute(BackEnd.postGetSessionUrl());
    }

    /**
     * Sets each of the 17 permission flags to "0"; every code handled in postGetUserInfo's switch
     * has a matching line here, and a new code needs one in both places.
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

}
