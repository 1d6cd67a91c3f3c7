// Stand-in for the PayUmoney SDK's checkout flow. No gateway is reachable here, so the flow
// answers unpaid: CheckoutActivity returns RESULT_OK with a TransactionResponse whose status is
// nextStatus (PG_REJECTED unless a test set it; it is reset after each use) and whose raw
// response is {"result":{"status":"success"|"failure","txnid","amount","mode","paymentId"}}.
package com.payumoney.sdkui.ui.utils;

import android.app.Activity;
import android.content.Intent;

import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.core.response.TransactionResponse.TransactionStatus;

import org.json.JSONException;
import org.json.JSONObject;

public class PayUmoneyFlowManager {

    public static final String INTENT_EXTRA_TRANSACTION_RESPONSE = "INTENT_EXTRA_TRANSACTION_RESPONSE";
    public static final int REQUEST_CODE_PAYMENT = 10000;

    public static TransactionStatus nextStatus = TransactionStatus.PG_REJECTED;

    public static void startPayUMoneyFlow(PayUmoneySdkInitializer.PaymentParam paymentParam, Activity activity,
                                          int themeResId, boolean overrideResultScreen) throws JSONException {
        TransactionStatus status = nextStatus;
        nextStatus = TransactionStatus.PG_REJECTED;
        JSONObject result = new JSONObject();
        result.put("status", status == TransactionStatus.SUCCESSFUL ? "success" : "failure");
        result.put("txnid", paymentParam.getParams().get("txnid"));
        result.put("amount", paymentParam.getParams().get("amount"));
        result.put("mode", "NA");
        result.put("paymentId", String.valueOf(System.currentTimeMillis()));
        String payuResponse = new JSONObject().put("result", result).toString();

        Intent intent = new Intent(activity, CheckoutActivity.class);
        intent.putExtra(INTENT_EXTRA_TRANSACTION_RESPONSE, new TransactionResponse(status, payuResponse, null));
        activity.startActivityForResult(intent, REQUEST_CODE_PAYMENT);
    }
}
