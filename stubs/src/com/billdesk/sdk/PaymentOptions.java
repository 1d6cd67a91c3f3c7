// Stand-in for the BillDesk SDK's payment screen. No gateway is reachable here, so it answers
// unpaid at once: it passes a cancelled status to the "callback" extra and finishes. The status
// is "merchantId|customerId|amount|CANCELLED|Transaction cancelled" (fields 0, 1 and 3 of the
// "msg" extra); tests may set nextPaid to get "...|SUCCESS|Payment received" once.
package com.billdesk.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;

public class PaymentOptions extends Activity {

    public static boolean nextPaid = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Parcelable callback = getIntent().getParcelableExtra("callback");
        String msg = getIntent().getStringExtra("msg");
        String[] fields = (msg == null ? "" : msg).split("\\|");
        boolean paid = nextPaid;
        nextPaid = false;
        String status = field(fields, 0) + "|" + field(fields, 1) + "|" + field(fields, 3) + "|"
                + (paid ? "SUCCESS|Payment received" : "CANCELLED|Transaction cancelled");
        if (callback instanceof LibraryPaymentStatusProtocol) {
            ((LibraryPaymentStatusProtocol) callback).paymentStatus(status, this);
        }
        if (!isFinishing()) {
            finish();
        }
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index] : "NA";
    }
}
