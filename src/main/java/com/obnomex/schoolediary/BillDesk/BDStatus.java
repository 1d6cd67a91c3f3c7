/*
 * Shows the payment status string that BDCallBack passes in the "status" extra, then opens Payment
 * after three seconds. The string is displayed as it arrived and is also split into mStatus.
 */
package com.obnomex.schoolediary.BillDesk;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.schoolediary.Activities.Payment;
import com.obnomex.schoolediary.R;

public class BDStatus extends AppCompatActivity {

    TextView status;
    String[] mStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_bdstatus);

        status = (TextView) findViewById(R.id.status);
        Bundle extras = getIntent().getExtras();
        String str = extras.getString("status");
        // The pipe is escaped because split takes a regex; an unescaped "|" matches the empty
        // string and would split between every character.
        mStatus = str.split("\\|");
        status.setText(extras.getString("status"));

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(BDStatus.this, Payment.class);
                // CLEAR_TOP closes any activities above an existing Payment in the task, and
                // finish() also removes this screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
        }, 3000L);
    }
}
