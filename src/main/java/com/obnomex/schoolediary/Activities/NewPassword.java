/*
 * Sets a new password after the user types it twice, then sends the user back to registration.
 * onClick checks that both fields are filled and equal before calling changePassword.
 * changePassword posts the login id, school code and password as JSON to the reset-password
 * endpoint. When the reply's error is 0, the stored PIN is cleared, Register is started and the
 * whole task is closed; otherwise the server's message is shown.
 */
package com.obnomex.schoolediary.Activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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

import org.json.JSONException;
import org.json.JSONObject;

public class NewPassword extends AppCompatActivity implements View.OnClickListener {
    private final String userType="";
    private EditText etNewPassword, etConfirmPassword;
    private Button btSubmit;
    private Database mydb;
    private String reason = "";
    private AsyncCall changePassCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_password);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            reason = extras.getString("Reason");
        }

        mydb = new Database(this);

        initViews();
        initClicks();
        // Opens the keyboard on the first field so the user can type at once.
        Constants.showKeyBoard(this, etNewPassword);
    }

    private void initViews() {
        etNewPassword = findViewById(R.id.etNewPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        btSubmit = findViewById(R.id.btSubmit);
    }

    private void initClicks() {
        btSubmit.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btSubmit) {
            // Both values are trimmed, so a field of only spaces counts as blank and surrounding
            // spaces are never sent.
            String npwd = etNewPassword.getText().toString().trim();
            String cfpwd = etConfirmPassword.getText().toString().trim();
            if(npwd.length()<1){
                Toast.makeText(this, "Password can not be left blank!", Toast.LENGTH_SHORT).show();
                return;
            }
            if(cfpwd.length()<1){
                Toast.makeText(this, "Password can not be left blank!", Toast.LENGTH_SHORT).show();
                return;
            }
            // An exact, case-sensitive comparison of the trimmed values.
            if(!npwd.equals(cfpwd)){
                Toast.makeText(this, "Passwords are not matching, please check!", Toast.LENGTH_SHORT).show();
                return;
            }
            // The login id is the stored unique code and the code is the school code, both read
            // from shared app data; the confirmed value equals the new one by this point.
            changePassword(Constants.appData.getUniqueCode(), Constants.appData.getSchoolCode(), cfpwd);
        }

    }


    /**
     * Does nothing, and shows nothing, when offline. A JSONException while building the body is
     * only logged, and no request is sent.
     */
    private void changePassword(String login_id, String code, String password){
        if (Constants.isOnline(this)) {
            Log.e("School eDiary", "changePass: \n Url: " + BackEnd.RESET_PASS_URL());
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("login_id", login_id);
                jsonBody.put("code", code);
                jsonBody.put("password", password);

                // Cancels an earlier reset that is still running, so two requests do not overlap.
                if (changePassCall != null && !changePassCall.isCancelled()) {
                    changePassCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(this, "");
                if (dialog != null) {
                    dialog.show();
                }
                // Sends a POST with the auth and DB tokens from app data and the JSON body built
                // above.
                changePassCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonBody.toString(), new AsyncCallListener() {
                    /**
                     * on async success
                     * @param resp - Response object
                     */
                    @Override
                    public void onSuccess(Response resp) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A null response only dismisses the dialog; the user sees no message.
                        if(resp!=null){
                            String resps=resp.getResponseBody();
                            try {
                                JSONObject jsondata = new JSONObject(resps);
                                int err = jsondata.getInt("error");
                                if (err == 0) {
                                    // The saved PIN is reset to empty before the user leaves this
                                    // screen.
                                    Constants.appData.setPin("");
                                    Toast.makeText(NewPassword.this, "Password successfully changed!", Toast.LENGTH_SHORT).show();
                                    startActivity(new Intent(NewPassword.this,Register.class));
                                    // finishAffinity closes this activity and every activity below
                                    // it in the task, so pressing back from Register cannot return
                                    // here.
                                    finishAffinity();
                                } else {
                                    Toast.makeText(NewPassword.this, jsondata.has("errmsg") ? jsondata.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException je) {
                                je.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + je.getLocalizedMessage());
                                Toast.makeText(NewPassword.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    /**
                     * on async failure
                     * @param response - Response object
                     */
                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            // Shows the failure response's message text directly to the user.
                            Toast.makeText(NewPassword.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Runs on AsyncTask's default serial executor, unlike the category fetch in
                // NbFilter, which uses the thread pool.
                changePassCall.execute(BackEnd.RESET_PASS_URL());
            } catch (JSONException je) {
                Log.e("School eDiary", "changePasswordJsonEx: " + je.getLocalizedMessage());
            }
        }
    }
}
