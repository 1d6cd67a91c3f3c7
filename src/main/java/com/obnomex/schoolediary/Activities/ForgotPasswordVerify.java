/*
 * Starts a password reset. The user enters a school code and a unique code, which are sent as a
 * "reset-password" request, and a successful reply leads to the OTP screen. The "Reason" extra is
 * passed on unchanged to that screen. On success the codes and the returned mobile number are
 * saved in Constants.appData before Otp is started and this task's activities are finished.
 */
package com.obnomex.schoolediary.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputEditText;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPasswordVerify extends AppCompatActivity implements View.OnClickListener {

    private TextInputEditText etUniqueCode;
    private TextInputEditText etSchoolCode;
    private Button btNext;
    /**
     * Stays an empty string when the intent has no extras.
     */
    private String reason = "";
    private AsyncCall getOtpCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password_verify);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
            reason = extras.getString("Reason");

        initViews();
        initClicks();
        // Opens the keyboard on the school code field, the first field the click handler checks.
        Constants.showKeyBoard(this, etSchoolCode);
    }

    private void initViews() {
        etSchoolCode = findViewById(R.id.etSchoolCode);
        etUniqueCode = findViewById(R.id.etUniqueId);
        btNext = findViewById(R.id.btNext);
    }

    private void initClicks() {
        btNext.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btNext) {
            // Both fields are trimmed, so input of only spaces counts as blank; the school code is
            // checked first, so only one message shows at a time.
            String schoolCode = etSchoolCode.getText().toString().trim();
            String uniqueCode = etUniqueCode.getText().toString().trim();

            if (schoolCode.length() < 1) {
                Toast.makeText(this, "School Code can not be left blank!", Toast.LENGTH_SHORT).show();
            } else if (uniqueCode.length() < 1) {
                Toast.makeText(this, "Unique Code can not be left blank!", Toast.LENGTH_SHORT).show();
            } else {
                getOTP(uniqueCode, schoolCode);
            }
        }
    }

    private void getOTP(final String uniqueId, final String schoolCode) {
        try {
            JSONObject request = new JSONObject();
            request.put("type", "reset-password");
            request.put("login_id", uniqueId);
            request.put("code", schoolCode);

            // Cancels an earlier reset request still running so only the latest one can respond.
            if (getOtpCall != null && !getOtpCall.isCancelled())
                getOtpCall.cancel(true);

            final Dialog dialog = Constants.getProgressDialog(this, "");
            if (!isFinishing()) dialog.show();

            // Passes false and empty strings where the feed requests pass the stored auth and db
            // tokens.
            getOtpCall = new AsyncCall(false, "", false, "", "POST", request.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // isShowing covers the case where the dialog was never shown because the
                    // activity was finishing.
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());

                        String responseBody = response.getResponseBody();
                        try {
                            JSONObject jObj = new JSONObject(responseBody);
                            // Only an "error" of "0" with a "response" object proceeds; "0"
                            // without that object closes the dialog and does nothing else.
                            if (jObj.getString("error").equals("0")) {
                                if (jObj.has("response")) {
                                    Constants.appData.setUniqueCode(uniqueId);
                                    Constants.appData.setSchoolCode(schoolCode);
                                    Constants.appData.setUserPhoneNo(jObj.getJSONObject("response").getString("mobile"));

                                    Toast.makeText(ForgotPasswordVerify.this, getString(R.string.otpSendMessage), Toast.LENGTH_SHORT).show();
                                    Intent intent = new Intent(ForgotPasswordVerify.this, Otp.class);
                                    intent.putExtra("From", "ForgotPasswordVerify");
                                    intent.putExtra("Reason", reason);
                                    intent.putExtra("UNIQUE_CODE", uniqueId);
                                    intent.putExtra("SCHOOL_CODE", schoolCode);
                                    startActivity(intent);
                                    // finishAffinity closes this activity and those below it in
                                    // the task, so going back from Otp does not return here.
                                    finishAffinity();
                                }
                            } else {
                                // Uses the server's errmsg when present, otherwise the generic
                                // text.
                                Toast.makeText(ForgotPasswordVerify.this, jObj.has("errmsg") ? jObj.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            // A malformed body is printed, and the user sees the generic message.
                            e.printStackTrace();
                            Toast.makeText(ForgotPasswordVerify.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    // A null response on failure only closes the dialog, with no message.
                    if (response != null) {
                        Toast.makeText(ForgotPasswordVerify.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            getOtpCall.execute(BackEnd.GET_OTP_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "getOTPJsonEx: " + e.getLocalizedMessage());
        }
    }
}
