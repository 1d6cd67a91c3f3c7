/*
 * Shows the splash screen with a version label and applies the stored app language. After a
 * three-second delay it picks the next screen from the stored PIN: an empty PIN leads to Register,
 * "0000" goes straight to Home, and any other PIN opens Pin in login mode with the stored unique
 * code. Each branch calls finishAffinity, so Back cannot return to this screen or to any activity
 * below it in the task.
 */
package com.obnomex.schoolediary.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.Constants;

import java.util.Locale;

public class Splash extends AppCompatActivity {

    private static final String TAG = "Splash";
    private ImageView ivLogo;
    private TextView tvVersion;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Runs before initViews, which reads the localized version label.
        Constants.setLocale(Constants.appData.getAppLanguage(),getResources());
        Constants.hideTopbar(Splash.this);
        initViews();
        proceedToAppFlow();


    }

    private void initViews() {
        ivLogo = findViewById(R.id.logo);

        tvVersion = findViewById(R.id.tvVersion);
        tvVersion.setText(String.format(Locale.getDefault(), "%s %s", getString(R.string.version), "1.5.5"));
    }

    private void proceedToAppFlow() {

        // The Handler is created on the main thread in onCreate, so the runnable runs on the UI
        // thread 3000 ms later, and onCreate returns at once.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("pin","checking stored pin");
                if (Constants.appData.getPin()
                        .equals("")) {
                    startActivity(new Intent(Splash.this, Register.class));
                    finishAffinity();

                } else {
                    // A PIN of "0000" skips the PIN screen
                    if (Constants.appData.getPin().equalsIgnoreCase("0000")) {
                        startActivity(new Intent(Splash.this, Home.class));
                        finishAffinity();

                    } else {
                        // These extras tell Pin that it was opened for login from the splash
                        // screen and which unique code to check against.
                        startActivity(new Intent(Splash.this, Pin.class).
                                putExtra("Reason", "Login").
                                putExtra("PAGE_FROM", "splash").
                                putExtra("uniqueId", Constants.appData.getUniqueCode()));
                        finishAffinity();
                    }
                }
            }
        }, 3000);


        // Logged as soon as the delay is scheduled, without waiting for the runnable.
        Log.e("appUpdate", "update not available");


    }

}
