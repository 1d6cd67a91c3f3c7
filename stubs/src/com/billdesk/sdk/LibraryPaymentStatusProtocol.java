// Stand-in for the BillDesk SDK: the callback the app hands to PaymentOptions.
package com.billdesk.sdk;

import android.app.Activity;

public interface LibraryPaymentStatusProtocol {

    void paymentStatus(String status, Activity context);

    void tryAgain();

    void onError(Exception e);

    void cancelTransaction();
}
