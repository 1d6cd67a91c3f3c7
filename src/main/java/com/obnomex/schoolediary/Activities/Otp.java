/*
 * Runs the six-box OTP entry screen. Once the sixth digit is typed, it verifies the code with the
 * backend and routes on by the "From" extra: to a PIN reset, to a new password, or, for
 * registration, through a chain of calls that loads the user's data. Text watchers move focus
 * forward between the boxes, key listeners move it back, and a two-minute CountDownTimer gates the
 * resend button. Each network step is an AsyncCall kept in a field so that a repeated request
 * cancels the earlier one. Results go into the shared Constants.appData store. For a registering
 * student, postGetUserInfo, getSpProfile, postGetSession and checkMultiUser run in that order,
 * each started from the previous one's success callback, because each reads tokens or values the
 * step before stored.
 */
package com.obnomex.schoolediary.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.CountDownTimer;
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

/*
Screen Details:
    User enters the OTP sent to the phone number and verifies it.
*/
public class Otp extends AppCompatActivity implements View.OnClickListener  {
    /**
     * Six boxes that each take one character. Their trimmed texts are joined in the order et1 to
     * et6 to form the OTP sent for verification.
     */
    private EditText et1, et2, et3, et4, et5, et6;
    /**
     * btResend starts disabled and grey and is enabled only when a countdown finishes. Both
     * buttons use this activity as click listener, and onClick dispatches on the view id.
     */
    private Button btNext, btResend;
    /**
     * Each request is kept in its own field. Starting the same request again first cancels the
     * stored one if it has not already been cancelled.
     */
    private AsyncCall verifyOtpCall, postGetUserInfoCall, getOtpCall,
            postGetSessionCall, teacherProfileCall, spProfileCall;

    /**
     * from selects both the request type and the screen reached after verification. "Register"
     * sends type register, and every other value sends reset-password. reason is only forwarded to
     * NewPassword.
     */
    private String from = "", reason = "";
    /**
     * Sent as login_id and code in both OTP requests. They are also passed on to SetPin and used
     * by checkMultiUser to look up a saved user.
     */
    private String uniqueCode = "";
    private String schoolCode = "";
    private String phone = "";
    private TextView tvEnterOtpLabel, tvSeconds;
    /**
     * Kept so a successful resend can cancel the running countdown before starting a new one, and
     * so onDestroy can stop it.
     */
    private CountDownTimer timer;

    /**
     * Local user table, read and written only by checkMultiUser to restore or save a user's
     * session data.
     */
    private Database mydb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);

        mydb = new Database(this);


        // Without extras, from, reason and the codes keep their empty-string defaults. A bundle
        // that lacks one of these keys sets that field to null, since Bundle.getString returns
        // null for a missing key.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            from = extras.getString("From");
            reason = extras.getString("Reason");
            uniqueCode = extras.getString("UNIQUE_CODE");
            schoolCode = extras.getString("SCHOOL_CODE");
            phone = extras.getString("mobile");
        }
        // initViews must run before initClicks and setupET, because both use the view fields it
        // fills.
        Constants.hideTopbar(Otp.this);
        initViews();
        initClicks();
        setupET();

        // Resend stays disabled and greyed until the first two-minute countdown ends in onFinish.
        btResend.setEnabled(false);
        btResend.setTextColor(getResources().getColor(R.color.hintCol));
        showTimer();
    }

    // Initialize the views
    private void initViews() {
        et1 = findViewById(R.id.et1);
        et2 = findViewById(R.id.et2);
        et3 = findViewById(R.id.et3);
        et4 = findViewById(R.id.et4);
        et5 = findViewById(R.id.et5);
        et6 = findViewById(R.id.et6);
        btNext = findViewById(R.id.btNext);
        btResend = findViewById(R.id.btResend);
        tvEnterOtpLabel = findViewById(R.id.tvEnterOtpLabel);
        tvSeconds = findViewById(R.id.tvSeconds);

        // The label gets four digits of the stored phone number: the characters at indices 6 to 9.
        // For "0123456789" the label text is followed by "6789". An empty stored number leaves the
        // layout's default label.
        if (!Constants.appData.getUserPhoneNo().equalsIgnoreCase("")) {
            String maskedNumber = Constants.appData.getUserPhoneNo().substring(6, 10);
            tvEnterOtpLabel.setText(getString(R.string.otpText) + maskedNumber);
            Log.e("School eDiary", "initViews: " + maskedNumber);
        }
    }

    // Initialize the views click listener
    private void initClicks() {

        // btNext and btResend both report to onClick.
        btNext.setOnClickListener(this);
        btResend.setOnClickListener(this);
    }

    private void setupET() {
        // The keyboard opens on the first box so typing can start at once.
        Constants.showKeyBoard(Otp.this, et1);
        // Back-step rule: a backspace or back key on an empty box moves focus to the previous box.
        // Only ACTION_DOWN is handled so one press moves once, and returning false leaves the
        // event unconsumed for normal handling.
        et2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText editText = (EditText) v;
                String text = editText.getText().toString();
                // The check only applies when the box is already empty, so a backspace inside a
                // filled box deletes its digit without moving focus.
                if (text.length() == 0 && event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
                        et1.requestFocus();
                    }
                }
                return false;
            }
        });

        // Same back-step rule: an empty et3 sends focus to et2.
        et3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText editText = (EditText) v;
                String text = editText.getText().toString();
                if (text.length() == 0 && event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
                        et2.requestFocus();
                    }
                }
                return false;
            }
        });

        // Same back-step rule: an empty et4 sends focus to et3.
        et4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText editText = (EditText) v;
                String text = editText.getText().toString();
                if (text.length() == 0 && event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
                        et3.requestFocus();
                    }
                }
                return false;
            }
        });

        // Same back-step rule: an empty et5 sends focus to et4.
        et5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText editText = (EditText) v;
                String text = editText.getText().toString();
                if (text.length() == 0 && event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
                        et4.requestFocus();
                    }
                }
                return false;
            }
        });

        // Same back-step rule: an empty et6 sends focus to et5. et1 has no such listener, since
        // there is no box before it.
        et6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                EditText editText = (EditText) v;
                String text = editText.getText().toString();
                if (text.length() == 0 && event != null) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN && (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_DEL)) {
                        et5.requestFocus();
                    }
                }
                return false;
            }
        });

        // Forward step: once a box holds one character, focus moves to the next box. A length of
        // 0, as after clearing, moves nothing.
        et1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1) {
                    et2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Forward step from et2 to et3 when it holds one character.
        et2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1) {
                    et3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Forward step from et3 to et4 when it holds one character.
        et3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1) {
                    et4.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Forward step from et4 to et5 when it holds one character.
        et4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1) {
                    et5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Forward step from et5 to et6 when it holds one character.
        et5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1) {
                    et6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The last box drives verification rather than focus. When it holds one character, the
        // keyboard is hidden and the joined digits of all six boxes are submitted.
        et6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1) {
                    // Hide keyboard
                    Constants.hideKeyBoard(Otp.this, getCurrentFocus());

                    // Join the entered digits into the OTP value
                    String otpValue = et1.getText().toString().trim()
                            + et2.getText().toString().trim()
                            + et3.getText().toString().trim()
                            + et4.getText().toString().trim()
                            + et5.getText().toString().trim()
                            + et6.getText().toString().trim();

                    // Check the action and verify the OTP before reaching the required screen
                    if(from.equals("Pin") || from.equals("ForgotPasswordVerify") || from.equals("Register")){
                        // verifyOtp is reached only for the three listed from values; for any
                        // other value, filling the last box only hides the keyboard. The joined
                        // string is sent as built, so its length equals the number of non-empty
                        // boxes.
                        verifyOtp(uniqueCode, schoolCode, otpValue);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }
    /**
     * Creates and starts a fresh 120000 ms countdown that ticks every 1000 ms, and stores it in
     * timer. The resend path cancels the old timer before calling this, so only one countdown
     * writes tvSeconds.
     */
    private void showTimer() {
        // Two minute countdown, ticking every second
        timer = new CountDownTimer(120000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division gives whole seconds left. For example, 119500 ms remaining
                // shows 119 and 999 ms shows 0.
                tvSeconds.setText(getString(R.string.secondRemaining) + (millisUntilFinished/1000));
            }

            @Override
            public void onFinish() {
                // When time runs out, the label switches to the expired text and resend becomes
                // enabled and purple.
                tvSeconds.setText(getString(R.string.otpExpiredText));
                btResend.setEnabled(true);
                btResend.setTextColor(getResources().getColor(R.color.purpleLight));
            }
        }.start();
    }
    @Override
    protected void onDestroy() {
        // Cancelling stops further ticks from updating views after destruction. The null check
        // covers a destroy before showTimer ran.
        if (timer != null) {
            timer.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // Check which view is clicked
        if (view.getId() == R.id.btResend) {
            // Resend uses the codes from the launching intent, not anything typed on this screen.
            resendOtp(uniqueCode, schoolCode);
        }
    }

    // Resend OTP
    private void resendOtp(String uniqueCode, String schoolCode) {
        // Check If This Device Is Online Or Not
        if (Constants.isOnline(Otp.this)) {

            // Prepare Json Request For The Otp Request
            try {
                // Builds the same body as verifyOtp without the otp field. The
                // ForgotPasswordVerify branch and the fallback both send reset-password, so the
                // Pin flow also requests that type. When the device is offline, the method does
                // nothing and shows no message.
                JSONObject jsonObject = new JSONObject();
                if(from.equalsIgnoreCase("Register")){
                    jsonObject.put("type", "register");
                }
                else if(from.equalsIgnoreCase("ForgotPasswordVerify")){
                    jsonObject.put("type", "reset-password");
                }
                else{
                    jsonObject.put("type", "reset-password");
                }
                jsonObject.put("login_id", uniqueCode);
                jsonObject.put("code", schoolCode);
                Log.e("School eDiary", "getOtp: " + jsonObject.toString() + "\n"  + BackEnd.GET_OTP_URL());
                // Cancel GetOtp Call If It Is Still Running
                if (getOtpCall != null && !getOtpCall.isCancelled()) {
                    // An earlier resend that is not already cancelled is cancelled, so only the
                    // newest request is kept in getOtpCall.
                    getOtpCall.cancel(true);
                }

                // Start Progress Dialog
                final Dialog dialog = Constants.getProgressDialog(Otp.this, "");
                // The window null check guards the dim call for a dialog without a window.
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setDimAmount(2);
                }
                // The dialog is not shown while the activity is finishing, because showing a
                // dialog for a finishing activity can fail on its window token.
                if(!isFinishing()){
                    dialog.show();
                }
                // Initialize And Execute Async Call
                getOtpCall = new AsyncCall(
                        // No Auth Token In Otp Call
                        false, "",
                        // No Db Token In Otp Call
                        false, "", "POST", jsonObject.toString(), new AsyncCallListener() {


                    // The dialog is dismissed first, whatever the outcome. A null response then
                    // leaves the screen unchanged.
                    @Override
                    public void onSuccess(Response response) {
                        // Dismiss Progress Dialog
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            // Prepare Json Object From Successful Response
                            String successResponse = response.getResponseBody();
                            try {
                                // The body must parse as JSON and contain an error key. Otherwise
                                // the catch only prints the trace and the user gets no message.
                                JSONObject jsonObject = new JSONObject(successResponse);
                                // Check If Error In Api Call Or Not
                                String error = jsonObject.getString("error");

                                // Check If Error In Api Call Or Not
                                if (error.equals("0")) {

                                    // Now Check If Api Response Parameter Exist Or Not
                                    if (jsonObject.has("response")) {
                                        // Clearing the boxes fires each watcher with length 0, so
                                        // focus does not jump and et6 does not start a verify. The
                                        // keyboard then returns to et1. A reply with error "0" but
                                        // no response key changes nothing.
                                        et1.setText("");
                                        et2.setText("");
                                        et3.setText("");
                                        et4.setText("");
                                        et5.setText("");
                                        et6.setText("");
                                        Constants.showKeyBoard(Otp.this, et1);
                                        // The old countdown is cancelled before showTimer replaces
                                        // it, so resend stays disabled for a full new two minutes.
                                        // Only one timer updates the label.
                                        timer.cancel();
                                        btResend.setEnabled(false);
                                        btResend.setTextColor(getResources().getColor(R.color.hintCol));
                                        showTimer();
                                        Toast.makeText(Otp.this, getString(R.string.otpSendMessage), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // Show Error Message From The Api If Parameter Has It
                                    Toast.makeText(
                                            Otp.this,
                                            (jsonObject.has("errmsg"))
                                                    ? jsonObject.getString("errmsg")
                                                    : getString(R.string.something_went_wrong),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // On transport failure, the message carried by Response is shown. A null
                    // response shows nothing.
                    @Override
                    public void onFailure(Response response) {
                        // Dismiss Progress Dialog
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Toast.makeText(
                                    Otp.this,
                                    response.getResponseMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Sends to the OTP-sending endpoint. The reply arrives in the listener above.
                getOtpCall.execute(BackEnd.GET_OTP_URL());
            } catch (JSONException e) {
                // A JSON exception can only come from the put calls, which all run before the
                // dialog is created, so no dialog is left open.
                e.printStackTrace();
                Log.e("School eDiary", "getOTPJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    // Verify OTP API Call
    private void verifyOtp(String uniqueCode, String schoolCode, String otpValue) {
        // Check If This Device Is Online Or Not
        if (Constants.isOnline(Otp.this)) {

            // Prepare Json Request For The Otp Verification
            try {
                // The body matches resendOtp's, plus the joined digits under otp. The type follows
                // from in the same way.
                JSONObject jsonObject = new JSONObject();
                if(from.equalsIgnoreCase("Register")){
                    jsonObject.put("type", "register");
                }
                else if(from.equalsIgnoreCase("ForgotPasswordVerify")){
                    jsonObject.put("type", "reset-password");
                }
                else{
                    jsonObject.put("type", "reset-password");
                }
                jsonObject.put("login_id", uniqueCode);
                jsonObject.put("code", schoolCode);
                jsonObject.put("otp", otpValue);

                // Cancel VerifyOtp Call If It Is Still Running
                if (verifyOtpCall != null && !verifyOtpCall.isCancelled()) {
                    // An earlier verify that is not already cancelled is cancelled before the new
                    // one starts.
                    verifyOtpCall.cancel(true);
                }

                // Start Progress Dialog
                final Dialog dialog = Constants.getProgressDialog(Otp.this, "");
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setDimAmount(2);
                }
                if(!isFinishing()){
                    dialog.show();
                }
                // Initialize And Execute Async Call
                verifyOtpCall = new AsyncCall(
                        // No Auth Token In Otp Call
                        false, "",
                        // No Db Token In Otp Call
                        false, "", "POST", jsonObject.toString(), new AsyncCallListener() {

                    // The dialog is closed before the body is examined, so it closes on every
                    // success path.
                    @Override
                    public void onSuccess(Response response) {
                        // Dismiss Progress Dialog
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (response != null) {

                            // Prepare Json Object From Successful Response
                            String successResponse = response.getResponseBody();
                            try {
                                // Any JSON error here, including a missing error key, shows the
                                // generic failure toast.
                                JSONObject jsonObject = new JSONObject(successResponse);
                                // Check If Error In Api Call Or Not
                                String error = jsonObject.getString("error");

                                // Check If Error In Api Call Or Not
                                if (error.equals("0")) {

                                    // Now Check If Api Response Parameter Exist Or Not
                                    if (jsonObject.has("response")) {
                                        // Routing follows from. Pin opens SetPin in Reset mode
                                        // with both codes, and ForgotPasswordVerify opens
                                        // NewPassword with the passed reason. The else branch can
                                        // only be Register, given the check in the et6 watcher,
                                        // and continues to postGetUserInfo.
                                        Toast.makeText(Otp.this, "Otp successfully verified.", Toast.LENGTH_SHORT).show();
                                        if(from.equals("Pin")){
                                            startActivity(new Intent(Otp.this, SetPin.class)
                                                    .putExtra("Reason", "Reset")
                                                    .putExtra("UNIQUE_CODE", uniqueCode)
                                                    .putExtra("SCHOOL_CODE", schoolCode));
                                            // finishAffinity finishes this activity and those
                                            // below it in the task, so back does not return to the
                                            // OTP flow.
                                            finishAffinity();
                                        }else if(from.equals("ForgotPasswordVerify")){
                                            startActivity(new Intent(Otp.this, NewPassword.class).putExtra("Reason", reason));
                                            finishAffinity();
                                        }else{
                                            // Registration does not navigate yet. It first fetches
                                            // the new user's account using the new-user tokens
                                            // already held in appData.
                                            postGetUserInfo();
                                        }
                                    }
                                } else {
                                    // Show Error Message From The Api If Parameter Has It
                                    Toast.makeText(
                                            Otp.this,
                                            (jsonObject.has("errmsg"))
                                                    ? jsonObject.getString("errmsg")
                                                    : getString(R.string.something_went_wrong),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Toast.makeText(Otp.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // Dismiss Progress Dialog
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Toast.makeText(
                                    Otp.this,
                                    response.getResponseMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Sends to the OTP verification endpoint. The reply arrives in the listener above.
                verifyOtpCall.execute(BackEnd.VERIFY_OTP_URL());
            } catch (JSONException e) {
                // Only logged, and thrown before the dialog exists, so none is left open.
                e.printStackTrace();
                Log.e("School eDiary", "verifyOTPJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Fetches the account behind the new-user tokens. A student is stored as the current user and
     * continues to getSpProfile, while any other type goes to SetPin in Register mode. Offline,
     * nothing happens.
     */
    private void postGetUserInfo() {
        // Check If This Device Is Online Or Not
        if (Constants.isOnline(Otp.this)) {

            // Cancel PostGetUserInfo Call If It Is Still Running
            if (postGetUserInfoCall != null && !postGetUserInfoCall.isCancelled()) {
                postGetUserInfoCall.cancel(true);
            }

            // Start Progress Dialog
            final Dialog dialog = Constants.getProgressDialog(Otp.this, "");
            if (dialog.getWindow() != null) {
                dialog.getWindow().setDimAmount(2);
            }
            if(!isFinishing()){
                dialog.show();
            }
            // Initialize And Execute Async Call
            postGetUserInfoCall = new AsyncCall(
                    // Auth Token Of The New User
                    true, Constants.appData.getNewUserAUthToken(),
                    // Db Token Of The New User
                    true, Constants.appData.getNewUserDbToken(),
                    "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // Dismiss Progress Dialog
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {

                        // Prepare Json Object From Successful Response
                        String successResponse = response.getResponseBody();
                        try {
                            // JSONObject.getInt accepts a number or a numeric string, so both 0
                            // and "0" count as success here.
                            JSONObject jsonObject = new JSONObject(successResponse);

                            // Check If Error In Api Call Or Not
                            if (jsonObject.getInt("error") == 0) {

                                // Response Object Available In Get User Info Api
                                JSONObject jsonObjectInfo = jsonObject.getJSONObject("response");
                                // The type is compared ignoring case, and only "student" gets the
                                // full setup below.
                                if (jsonObjectInfo.getString("type").equalsIgnoreCase("student")) {
                                    Constants.appData.setUniqueCode(uniqueCode);
                                    Constants.appData.setSchoolCode(schoolCode);
                                    // Promotes the new-user tokens to the active tokens.
                                    // getSpProfile and postGetSession read the active ones, so
                                    // this must happen before they run.
                                    Constants.appData.setAuthToken(Constants.appData.getNewUserAUthToken());
                                    Constants.appData.setDBToken(Constants.appData.getNewUserDbToken());
                                    Constants.appData.setPin("0000");
                                    Constants.appData.setUserImage(jsonObjectInfo.getString("image_url"));
                                    Constants.appData.setName(jsonObjectInfo.getString("name"));
                                    Constants.appData.setUserRefId(jsonObjectInfo.getString("reference_id"));
                                    Constants.appData.setUserEncryptedId(jsonObjectInfo.getString("id"));
                                    Constants.appData.setUserPhoneNo(jsonObjectInfo.getString("mobile"));
                                    // feedback is stored now and held in feedbackValue, which is
                                    // written again after the permission loop. Both writes hold
                                    // the same value.
                                    Constants.appData.setFeedbackEnable(jsonObjectInfo.getString("feedback"));
                                    String feedbackValue = jsonObjectInfo.getString("feedback");

                                    // school_information, school_image and every key read with
                                    // getString here are required. Any missing one throws to the
                                    // catch, which toasts the exception text and stops the chain
                                    // before getSpProfile.
                                    JSONObject jsonObjectSchoolInfo = jsonObjectInfo.getJSONObject("school_information");
                                    Constants.appData.setSchoolName(jsonObjectSchoolInfo.getString("sch_name"));
                                    Constants.appData.setSchoolImage(jsonObjectInfo.getJSONObject("school_image").getString("school_logo"));

                                    // Set is Activity/Grade Enable/Disable
                                    if (jsonObjectInfo.has("activity_exam")) {
                                        Constants.appData.setActivityGradeEnable(jsonObjectInfo.getString("activity_exam"));
                                    }


                                    // Get The Permissions JsonArray
                                    JSONArray jsonArraySchoolMenu = jsonObjectSchoolInfo
                                            .getJSONArray("school_menu");

                                    // The school_menu array is required. Its absence throws before
                                    // resetPermissions runs.
                                    int lengthSchoolMenuArray = jsonArraySchoolMenu.length();
                                    // All flags are cleared to "0" before the loop so that a code
                                    // absent from this response keeps no earlier value. Each
                                    // listed code then sets its flag to "1". For ["hw","att"],
                                    // only homework and attendance end up "1".
                                    resetPermissions();
                                    // Now Check Permissions
                                    for (int i = 0; i < lengthSchoolMenuArray; i++) {
                                        String permissionValue = jsonArraySchoolMenu.getString(i);
                                        // Codes without a case are ignored, and a repeated code
                                        // just sets the same flag again.
                                        switch (permissionValue) {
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
                                    // Session dates, school coordinates, bus tracking and online
                                    // payment are all required keys, read after the permissions
                                    // are already written.
                                    Constants.appData.setSessionStartDate(jsonObjectInfo.getString("session_start"));
                                    Constants.appData.setSessionEndDate(jsonObjectInfo.getString("session_end"));
                                    Constants.appData.setSchoolLat(jsonObjectSchoolInfo.getString("latitude"));
                                    Constants.appData.setSchoolLng(jsonObjectSchoolInfo.getString("longitude"));
                                    Constants.appData.setIsBusTrackingEnable(jsonObjectSchoolInfo.getString("bus_tracking"));
                                    Constants.appData.setOnlinePaymentEnable(jsonObjectSchoolInfo.getString("online_payment"));

                                    // Records the login role. checkMultiUser saves it with a new
                                    // user's row.
                                    Constants.appData.setLoggedInAs("STUDENT_PARENT");
                                    Constants.appData.setFeedbackEnable(feedbackValue);

                                    // Next step of the chain. It runs only if every field above
                                    // was stored without a parse error.
                                    getSpProfile();
                                } else {
                                    // Non-student accounts skip the profile chain and go to SetPin
                                    // to create a PIN, carrying the same codes.
                                    startActivity(new Intent(Otp.this, SetPin.class)
                                            .putExtra("Reason", "Register")
                                            .putExtra("UNIQUE_CODE", uniqueCode)
                                            .putExtra("SCHOOL_CODE", schoolCode));
                                    finishAffinity();
                                }
                            } else {
                                // A non-zero error shows the server's errmsg when present,
                                // otherwise the generic message.
                                Toast.makeText(
                                        Otp.this,
                                        (jsonObject.has("errmsg"))
                                                ? jsonObject.getString("errmsg")
                                                : getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // The raw exception message is shown to the user. The progress dialog
                            // was already dismissed above.
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            Toast.makeText(
                                    Otp.this,
                                    e.getLocalizedMessage() + "",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // Dismiss Progress Dialog
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // A null failure response shows nothing. Otherwise the transport message is
                    // shown and logged.
                    if (response != null) {
                        Toast.makeText(
                                Otp.this,
                                response.getResponseMessage(),
                                Toast.LENGTH_SHORT).show();
                        Log.e("School eDiary", "onFailure: " + response.toString());
                    }
                }
            });
            // Sends to the get-user-info endpoint. The reply arrives in the listener above.
            postGetUserInfoCall.execute(BackEnd.postGetUserInfoUrl());
        }
    }
    // Check whether this user has logged in before; load the stored data or store the current one
    public void checkMultiUser(String unique_id, String school_code) {
        // checkUserExist looks up a saved row for this login id and school code. moveToFirst is
        // true only when one exists.
        Cursor user = mydb.checkUserExist(unique_id, school_code);
        if (user.moveToFirst()) {
            Log.e("check", "exist");
            // For a returning user, the saved row overwrites the fields just fetched. Columns 2 to
            // 24 are read by position, so they must stay in the table's column order. Columns 0
            // and 1 are not read, and only the first matching row is used.
            Cursor data = mydb.getDataByOneField(unique_id, "UNIQUE_ID",
                    school_code, "SCHOOL_CODE");
            if (data.moveToNext()) {
                Constants.appData.setDBToken(data.getString(2));
                Constants.appData.setAuthToken(data.getString(3));
                Constants.appData.setUniqueCode(data.getString(4));
                Constants.appData.setSchoolCode(data.getString(5));
                Constants.appData.setUserImage(data.getString(6));
                Constants.appData.setName(data.getString(7));
                Constants.appData.setUserRefId(data.getString(8));
                Constants.appData.setLoggedInAs(data.getString(9));
                Constants.appData.setUserEncryptedId(data.getString(10));
                Constants.appData.setPhoneNo(data.getString(11));
                Constants.appData.setFeedbackEnable(data.getString(12));
                Constants.appData.setSchoolName(data.getString(13));
                Constants.appData.setSchoolImage(data.getString(14));
                Constants.appData.setClassName(data.getString(15));
                Constants.appData.setSpSection(data.getString(16));
                Constants.appData.setSpRoll(data.getString(17));
                Constants.appData.setClassId(data.getString(18));
                Constants.appData.setStaffId(data.getString(19));
                Constants.appData.setStaffSchoolId(data.getString(20));
                Constants.appData.setTeacherDesignation(data.getString(21));
                // The user image is set from column 6 and again from column 22. The later value is
                // the one kept.
                Constants.appData.setUserImage(data.getString(22));
                Constants.appData.setActiveSessionName(data.getString(23));
                Constants.appData.setActiveSessionCode(data.getString(24));
            }
            // The data cursor is closed here. The user cursor is closed after both branches.
            data.close();
        } else {// store the new user

            // A first-time user's current appData values are saved as a new row, in the parameter
            // order insertDataInUserTable expects. This includes the pin set in postGetUserInfo,
            // and the user image is passed in two positions.
            mydb.insertDataInUserTable (Constants.appData.getPin(),
                    Constants.appData.getDbToken(),Constants.appData.getAuthToken(),
                    Constants.appData.getUniqueCode(),Constants.appData.getSchoolCode(),
                    Constants.appData.getUserImage(), Constants.appData.getName(),Constants.appData.getUserRefId(),
                    Constants.appData.getLoggedInAs(),Constants.appData.getUserEncryptedId(),
                    Constants.appData.getPhoneNo(),Constants.appData.getFeedbackEnable(),
                    Constants.appData.getSchoolName(),Constants.appData.getSchoolImage(),
                    Constants.appData.getSpClass(),Constants.appData.getSpSection(),
                    Constants.appData.getSpRoll(), Constants.appData.getClassId(),Constants.appData.getStaffId(),
                    Constants.appData.getStaffSchoolId(), Constants.appData.getTeacherDesignation(),
                    Constants.appData.getUserImage(), Constants.appData.getActiveSessionName(),Constants.appData.getActiveSessionCode());
        }
        user.close();
        // Both branches end at Home with the task cleared. For the fields read above, an existing
        // user's saved values replace the ones fetched during this flow.
        startActivity(new Intent(Otp.this, Home.class));
        finishAffinity();
    }
    /**
     * Loads the student's class, section, roll, image and class id with the active tokens, then
     * starts postGetSession. It relies on postGetUserInfo having set the active tokens first.
     */
    private void getSpProfile() {

        // Cancel SP Profile Call If It Is Still Running
        if (spProfileCall != null && !spProfileCall.isCancelled()) {
            spProfileCall.cancel(true);
        }

        // Start Progress Dialog
        final Dialog dialog = Constants.getProgressDialog(Otp.this, "");
        // The progress dialog stays up until this call's success or failure callback.
        if(dialog != null){
            dialog.show();
        }
        // Authenticated with the active tokens and sent with an empty body.
        spProfileCall = new AsyncCall(
                // Auth Token Needed In Profile Call
                true, Constants.appData.getAuthToken(),
                // Db Token Needed In Profile Call
                true, Constants.appData.getDbToken(),
                "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                // Dismiss Progress Dialog
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (response != null) {
                    // Prepare Json Object From Successful Response
                    String successResponse = response.getResponseBody();
                    try {
                        // A missing student_class object or any key inside it throws and is only
                        // logged. The chain then stops with no message, and the dialog is already
                        // closed.
                        JSONObject jsonObject = new JSONObject(successResponse);

                        // Check If Error In Api Call Or Not
                        if (jsonObject.getInt("error") == 0) {
                            // Response Object Available In Get Sp Profile Api
                            JSONObject jsonObjectProfile = jsonObject.getJSONObject("response");
                            // Get Student Information

                            JSONObject jsonObjectStudentClass =
                                    jsonObjectProfile.getJSONObject("student_class");

                            Constants.appData.setSpClass(jsonObjectStudentClass
                                    .getString("std_class"));

                            Constants.appData.setSpSection(jsonObjectStudentClass
                                    .getString("std_section"));

                            Constants.appData.setSpRoll(jsonObjectStudentClass
                                    .getString("std_roll"));
                            // The profile image replaces the one stored from the user-info
                            // response.
                            String userImageOne = jsonObjectProfile.getString("image_url");
                            Constants.appData.setUserImage(userImageOne);
                            Constants.appData.setClassId(jsonObjectStudentClass.getString("id"));
                            // Session loading starts only after the class data is stored, because
                            // checkMultiUser may save those values for a new user.
                            postGetSession();
                        } else {
                            Toast.makeText(
                                    Otp.this,
                                    (jsonObject.has("errmsg"))
                                            ? jsonObject.getString("errmsg")
                                            : getString(R.string.something_went_wrong),
                                    Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            // Failure shows a generic message rather than the server's, and logs the response.
            @Override
            public void onFailure(Response response) {
                // Dismiss Progress Dialog
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(
                            Otp.this,
                            getString(R.string.something_went_wrong),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        spProfileCall.execute(BackEnd.PROFILE_URL());
    }
    /**
     * Loads the school's sessions with the active tokens, stores the first one marked active and
     * hands off to checkMultiUser. This step shows no progress dialog.
     */
    private void postGetSession() {

        // Cancel Get Session Call If It Is Still Running
        if (postGetSessionCall != null && !postGetSessionCall.isCancelled()) {
            postGetSessionCall.cancel(true);
        }


        // Initialize And Execute Async Call
        postGetSessionCall = new AsyncCall(
                // Auth Token Needed In Session Call
                true, Constants.appData.getAuthToken(),
                // Db Token Needed In Session Call
                true, Constants.appData.getDbToken(),
                "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (response != null) {
                    // Prepare Json Object From Successful Response
                    String successResponse = response.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(successResponse);

                        // Check If Error In Api Call Or Not
                        String error = jsonObject.getString("error");

                        // Check If Error In Api Call Or Not
                        if (error.equals("0")) {

                            // If error is "0" but response is absent, nothing happens and the user
                            // stays on this screen.
                            if (jsonObject.has("response")) {
                                // Now Get Api Response Array
                                JSONArray apiResponseArray = jsonObject.getJSONArray("response");

                                // Store the active session
                                int lengthSessionArray = apiResponseArray.length();
                                boolean sessionFound = false;
                                // Scans in array order and stops at the first active entry, so
                                // only the first of several active sessions counts. For
                                // [{"active_status":"0"}, {"active_status":"1"}], the second entry
                                // is used.
                                for (int i = 0; i < lengthSessionArray; i++) {
                                    JSONObject jsonObjectSession = apiResponseArray.getJSONObject(i);
                                    // active_status is compared as the string "1"; with no active
                                    // session an error message is shown.
                                    if (jsonObjectSession.getString("active_status")
                                            .equals("1")) {
                                        Constants.appData.setActiveSessionName(jsonObjectSession
                                                .getString("session_name"));
                                        Constants.appData.setActiveSessionCode(jsonObjectSession
                                                .getString("code"));
                                        // The session's rcode is stored in appData along with its
                                        // name and code.
                                        Constants.appData.setRcode(jsonObjectSession
                                                .getString("rcode"));
                                        sessionFound = true;
                                        // checkMultiUser navigates to Home and clears the task, so
                                        // it runs only once the session values above are stored.
                                        // The break then ends the loop.
                                        checkMultiUser(uniqueCode, schoolCode);
                                        break;
                                    }
                                }
                                // An empty array, or one with no active entry, ends the flow here
                                // with the generic message.
                                if (!sessionFound) {
                                    Toast.makeText(Otp.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        else {
                            // Show Error Message From The Api If Parameter Has It
                            Toast.makeText(
                                    Otp.this,
                                    (jsonObject.has("errmsg"))
                                            ? jsonObject.getString("errmsg")
                                            : getString(R.string.something_went_wrong),
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Parse errors, such as an entry missing active_status, session_name, code
                        // or rcode, are only logged, and the user gets no message.
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                // Failure shows the generic message and logs the response. A null response shows
                // nothing.
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(
                            Otp.this,
                            getString(R.string.something_went_wrong),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Sends to the session endpoint. The reply arrives in the listener above.
        postGetSessionCall.execute(BackEnd.postGetSessionUrl());
    }

    /**
     * Sets all seventeen permission flags to "0". It is called before the school_menu loop so that
     * only codes in the current response end up "1". A new flag needs both a reset here and a case
     * in that switch.
     */
    public void resetPermissions(){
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
