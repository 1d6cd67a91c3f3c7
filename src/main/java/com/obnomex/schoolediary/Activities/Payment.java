/*
 * Runs the fee-payment screen. It takes a due-fees model, a gateway name and amounts from the
 * launching Intent, shows the amount due, and for month-wise fees lets the user tick months,
 * recomputing the total on each tick. On Next, it posts the selection to the server to get gateway
 * parameters, then opens either the PayUmoney checkout or the BillDesk PaymentOptions screen. A
 * successful PayUmoney result is posted back to the server along with the chosen months and the
 * model's sub-items, and the screen closes once the server accepts it. Shared state is the month
 * selection in `monthList`, the reused PayUmoney builder and `paymentParam`, and one in-flight
 * call reference per request kind.
 */
package com.obnomex.schoolediary.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.billdesk.sdk.PaymentOptions;
import com.obnomex.schoolediary.Adapters.DueMonthAdapter;
import com.obnomex.schoolediary.BillDesk.BDCallBack;
import com.obnomex.schoolediary.Models.DueFeesModel;
import com.obnomex.schoolediary.Models.DueFeesMonthModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.payumoney.core.PayUmoneySdkInitializer;
import com.payumoney.core.entity.TransactionResponse;
import com.payumoney.sdkui.ui.utils.PayUmoneyFlowManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for Next and Back, and as the adapter's check-change helper, so
 * taps on month rows come back through onCheckChange.
 */
public class Payment extends AppCompatActivity implements View.OnClickListener, DueMonthAdapter.OnCheckHelper {
    private Button btnNext;
    private LinearLayout llMonth, llDue;
    private RecyclerView rvMonth;
    private EditText etAmt;
    /**
     * Overwritten in onCreate from the "gateway" extra; onClick picks the PayUmoney flow when this
     * value contains "payumoney" in any case, and the BillDesk flow otherwise.
     */
    private String selectedGateway = "";
    /**
     * One builder is kept for the activity's lifetime and reused by both PayUmoney request
     * methods; every field they set is set again on each response, so an earlier payment's values
     * are replaced rather than carried over.
     */
    private final PayUmoneySdkInitializer.PaymentParam.Builder builder = new PayUmoneySdkInitializer.PaymentParam.Builder();
    /**
     * Filled only after a successful details response, just before openPayuUi reads it, so
     * openPayuUi must not run before build and the hash are applied.
     */
    private PayUmoneySdkInitializer.PaymentParam paymentParam = null;
    /**
     * Snapshot of the months ticked when Next was last pressed with a month-wise fee type; it
     * feeds the "selectedMonth" array in the details requests and "dueMonthArray" in the final
     * server update, and stays empty for fee type "1".
     */
    private final List<DueFeesMonthModel> monthList = new ArrayList<>();
    private DueFeesModel model;
    private AsyncCall updateToServerCall;
    private DueMonthAdapter adapter;
    private AsyncCall payUCall;
    private AsyncCall billDeskCall;
    private ImageView ivBack;
    private final String bdMsg = "";
    private final String bdUserPhone = "";
    private final String bdUserEmail = "";
    private final String bdTestMsg = "YOUR_MERCHANT_ID|ARP1553593909862|NA|2|NA|NA|NA|INR|NA|R|your_security_id|NA|NA|F|NA|NA|NA|NA|NA|NA|NA|https://uat.billdesk.com/pgidsk/pgmerc/pg_dump.jsp|YOUR_CHECKSUM";
    /**
     * Whole rupee amounts from the Intent, defaulting to 0 when the extra is absent; every total
     * on this screen is currentFeesPerMonth times a month count plus previousDue.
     */
    private int currentFeesPerMonth = 0, previousDue = 0;
    private TextView tvDue;
    private final String strTokenMsg = null;
    /**
     * Holds a JSON array as text; onCreate replaces the default with the "nameArrayData" extra,
     * and each details request parses it into "nameArray".
     */
    private String extraDueStr = "[]";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        // Extras are read before the views are set up because updateUi and the adapter both depend
        // on the model and the amounts.
        model = (DueFeesModel) getIntent().getSerializableExtra("model");
        selectedGateway = getIntent().getStringExtra("gateway");
        currentFeesPerMonth = getIntent().getIntExtra("currentFeesPerMonth", 0);
        previousDue = getIntent().getIntExtra("previousDue", 0);
        extraDueStr = getIntent().getStringExtra("nameArrayData");
        Log.e("gateway", selectedGateway);

        // Order matters: views must be found before click listeners are attached and before
        // updateUi writes into tvDue.
        initViews();
        initClicks();
        updateUi();

        // The adapter shows the model's due-month list and reports ticks back through this
        // activity's onCheckChange.
        adapter = new DueMonthAdapter(this, model.getDueMonths(), this);
        rvMonth.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        rvMonth.setLayoutManager(manager);
    }

    private void initViews() {
        rvMonth = findViewById(R.id.rvMonth);
        etAmt = findViewById(R.id.etAmt);
        btnNext = findViewById(R.id.btnNext);
        llMonth = findViewById(R.id.llMonth);
        ivBack = findViewById(R.id.ivBack);
        llDue = findViewById(R.id.llDue);
        tvDue = findViewById(R.id.tvDue);
    }

    private void initClicks() {
        btnNext.setOnClickListener(this);
        ivBack.setOnClickListener(this);
    }

    /**
     * Fee type "1" is a single lump payment: the month list is hidden and the full amount is shown
     * at once, e.g. 500 + 200 displays "Rs. 200"-style text as "Rs. 700". Any other type starts at
     * "Rs. 0", and the real total appears as months are ticked.
     */
    private void updateUi() {
        if (model.getFeesType().equalsIgnoreCase("1")) {
            llMonth.setVisibility(View.GONE);
            tvDue.setText(String.format(Locale.ENGLISH, "Rs. %d", currentFeesPerMonth + previousDue));
        } else {
            llMonth.setVisibility(View.VISIBLE);
            tvDue.setText(String.format(Locale.ENGLISH, "Rs. %d", 0));
        }
    }

    /**
     * Posts the payment selection to the PayUmoney details endpoint. A reply with error "0"
     * carries pgDetails, which fill the shared builder with the amount, transaction id, customer
     * fields, callback URLs, udf1–udf5, key and merchant id before the checkout opens. Debug mode
     * is off here.
     */
    private void getPayUDetails(final String amt) {
        try {

            JSONObject data = new JSONObject();
            JSONObject formData = new JSONObject();
            formData.put("paymentGateway", selectedGateway);
            formData.put("schoolCode", Constants.appData.getSchoolCode());
            formData.put("sessionCode", Constants.appData.getRcode());
            formData.put("sid", Constants.appData.getUserRefId());
            formData.put("categoryId", model.getCatId());
            // A malformed array string throws JSONException here, which the outer catch only logs,
            // so no request is sent.
            JSONArray array1 = new JSONArray(extraDueStr);
            formData.put("nameArray", array1);

            JSONArray array = new JSONArray();

            // Copies only the id and name of each selected month; month amounts are not sent, and
            // the total travels separately as "amount".
            for (int i = 0; i < monthList.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("monthId", monthList.get(i).getMonthId());
                obj.put("monthName", monthList.get(i).getMonthName());
                array.put(i, obj);
            }
            formData.put("amount", amt);
            formData.put("selectedMonth", array);

            data.put("form_data", formData);
            // Any earlier call of this kind is cancelled before the reference is replaced, so
            // repeated taps on Next do not leave an older request running alongside the new one.
            if (payUCall != null) {
                if (!payUCall.isCancelled())
                    payUCall.cancel(true);
            }
            // Both tokens come from Constants.appData and are passed with the POST body, the JSON
            // form_data built above.
            payUCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", data.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        String msg = response.getResponseBody();
                        JSONObject object = null;
                        try {
                            object = new JSONObject(msg);
                            // The server reports success as the string "0" in "error"; any other
                            // value shows "errmsg" if the reply has it, or the generic error
                            // string otherwise.
                            if (object.getString("error").equals("0")) {
                                JSONObject responseObj = object.getJSONObject("response");
                                JSONObject pg = responseObj.getJSONObject("data").getJSONObject("pgDetails");
                                // Each pg.getString throws if its key is missing, which lands in
                                // the JSONException catch below and only logs, so the checkout
                                // never opens.
                                builder.setAmount(amt)
                                        .setTxnId(pg.getString("txnid"))
                                        .setPhone(pg.getString("phone"))
                                        .setProductName(pg.getString("productinfo"))
                                        .setFirstName(pg.getString("firstname"))
                                        .setEmail(pg.getString("email"))
                                        .setsUrl(pg.getString("surl"))
                                        .setfUrl(pg.getString("furl"))
                                        .setUdf1(pg.getString("udf1"))
                                        .setUdf2(pg.getString("udf2"))
                                        .setUdf3(pg.getString("udf3"))
                                        .setUdf4(pg.getString("udf4"))
                                        .setUdf5(pg.getString("udf5"))
                                        .setIsDebug(false)
                                        .setKey(pg.getString("merchantKey"))
                                        .setMerchantId(pg.getString("merchantId"));

                                try {
                                    // build() and setting the hash share a catch-all with
                                    // openPayuUi, so a builder rejection is logged and nothing is
                                    // shown to the user.
                                    paymentParam = builder.build();

                                    // The hash comes from the server response, not from this app;
                                    // it is attached after build() because it is set on the built
                                    // parameters rather than on the builder.
                                    paymentParam.setMerchantHash(pg.getString("hash"));

                                    openPayuUi();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("exception", "" + e.getLocalizedMessage());
                                }
                            } else {
                                // The error path shows a short Toast and leaves the screen open,
                                // so the user can press Next again.
                                Toast.makeText(Payment.this, object.has("errmsg") ? object.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("JsonEx", e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (response != null) {
                        Toast.makeText(Payment.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The request runs asynchronously; onSuccess and onFailure are the only places its
            // outcome is handled.
            payUCall.execute(BackEnd.GET_PAYU_DETAILS_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("TAG", "paymentEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Same request and response handling as getPayUDetails, posted to the same endpoint; the only
     * difference is that the builder is set with setIsDebug(true). onClick sends three specific
     * school codes here instead.
     */
    private void getTestPayuInfo(final String amt) {
        try {

            JSONObject data = new JSONObject();
            JSONObject formData = new JSONObject();
            formData.put("paymentGateway", selectedGateway);
            formData.put("schoolCode", Constants.appData.getSchoolCode());
            formData.put("sessionCode", Constants.appData.getRcode());
            formData.put("sid", Constants.appData.getUserRefId());
            formData.put("categoryId", model.getCatId());
            JSONArray array1 = new JSONArray(extraDueStr);
            formData.put("nameArray", array1);

            JSONArray array = new JSONArray();

            for (int i = 0; i < monthList.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("monthId", monthList.get(i).getMonthId());
                obj.put("monthName", monthList.get(i).getMonthName());
                array.put(i, obj);
            }
            formData.put("amount", amt);
            formData.put("selectedMonth", array);

            data.put("form_data", formData);
            if (payUCall != null) {
                if (!payUCall.isCancelled())
                    payUCall.cancel(true);
            }
            payUCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", data.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        String msg = response.getResponseBody();
                        JSONObject object = null;
                        try {
                            object = new JSONObject(msg);
                            if (object.getString("error").equals("0")) {
                                JSONObject responseObj = object.getJSONObject("response");
                                JSONObject pg = responseObj.getJSONObject("data").getJSONObject("pgDetails");
                                // Apart from setIsDebug(true), the builder steps match
                                // getPayUDetails, so a change to the field mapping has to be made
                                // in both methods.
                                builder.setAmount(amt)
                                        .setTxnId(pg.getString("txnid"))
                                        .setPhone(pg.getString("phone"))
                                        .setProductName(pg.getString("productinfo"))
                                        .setFirstName(pg.getString("firstname"))
                                        .setEmail(pg.getString("email"))
                                        .setsUrl(pg.getString("surl"))
                                        .setfUrl(pg.getString("furl"))
                                        .setUdf1(pg.getString("udf1"))
                                        .setUdf2(pg.getString("udf2"))
                                        .setUdf3(pg.getString("udf3"))
                                        .setUdf4(pg.getString("udf4"))
                                        .setUdf5(pg.getString("udf5"))
                                        .setIsDebug(true)
                                        .setKey(pg.getString("merchantKey"))
                                        .setMerchantId(pg.getString("merchantId"));

                                try {
                                    paymentParam = builder.build();

                                    paymentParam.setMerchantHash(pg.getString("hash"));

                                    openPayuUi();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("exception", "" + e.getLocalizedMessage());
                                }
                            } else {
                                Toast.makeText(Payment.this, object.has("errmsg") ? object.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("JsonEx", e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (response != null) {
                        Toast.makeText(Payment.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            payUCall.execute(BackEnd.GET_PAYU_DETAILS_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("TAG", "paymentEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds the same form_data as the PayUmoney requests and posts it to the same details URL.
     * The success reply is expected to carry "msg", "email" and "phone" under
     * response.data.pgDetails, which are handed to the BillDesk SDK screen. There is no builder or
     * hash step on this path.
     */
    private void getBillDeskDetails(String amount) {
        try {
            JSONObject data = new JSONObject();
            JSONObject formData = new JSONObject();
            formData.put("paymentGateway", selectedGateway);
            formData.put("schoolCode", Constants.appData.getSchoolCode());
            formData.put("sessionCode", Constants.appData.getRcode());
            formData.put("sid", Constants.appData.getUserRefId());
            formData.put("categoryId", model.getCatId());

            JSONArray array1 = new JSONArray(extraDueStr);
            formData.put("nameArray", array1);

            JSONArray array = new JSONArray();

            for (int i = 0; i < monthList.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("monthId", monthList.get(i).getMonthId());
                obj.put("monthName", monthList.get(i).getMonthName());
                array.put(i, obj);
            }
            formData.put("amount", amount);
            formData.put("selectedMonth", array);

            data.put("form_data", formData);
            if (billDeskCall != null) {
                if (!billDeskCall.isCancelled())
                    billDeskCall.cancel(true);
            }
            billDeskCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", data.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        String msg = response.getResponseBody();
                        JSONObject object = null;
                        try {
                            object = new JSONObject(msg);
                            if (object.getString("error").equals("0")) {
                                JSONObject responseObj = object.getJSONObject("response");
                                JSONObject pg = responseObj.getJSONObject("data").getJSONObject("pgDetails");

                                // The three values are read in order, and a missing key throws
                                // before the SDK screen is opened, ending in the log-only catch.
                                String msg1 = pg.getString("msg");
                                String email1 = pg.getString("email");
                                String phone = pg.getString("phone");
                                openBillDeskSdk(msg1, email1, phone);
                            } else {
                                Toast.makeText(Payment.this, object.has("errmsg") ? object.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("jsonEx", e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (response != null) {
                        Toast.makeText(Payment.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Uses its own call reference, billDeskCall, so starting a BillDesk request does not
            // cancel a pending PayUmoney one.
            billDeskCall.execute(BackEnd.GET_PAYU_DETAILS_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("TAG", "paymentEx: " + e.getLocalizedMessage());
        }
    }


    /**
     * Needs paymentParam already built and hashed; the PayUmoney SDK starts its own activity, and
     * its result comes back to onActivityResult with REQUEST_CODE_PAYMENT.
     */
    public void openPayuUi() {
        try {
            // Invoke the following function to open the checkout page.
            PayUmoneyFlowManager.startPayUMoneyFlow(paymentParam, this, R.style.AppTheme_default, false);
        } catch (Exception e) {
            Log.e("openUiEx", "" + e.getLocalizedMessage());
        }
    }

    /**
     * Handles only the PayUmoney checkout result; BillDesk is started with startActivity and
     * reports through its callback instead. The TransactionStatus branches below only log, so what
     * decides the outcome is the "result.status" field inside the raw PayUmoney response JSON.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result Code is -1 send from Payumoney activity
        Log.d("MainActivity", "request code " + requestCode + " resultcode " + resultCode);
        // A cancelled checkout, another request code, or a missing data Intent falls through
        // silently, with no message and no server update.
        if (requestCode == PayUmoneyFlowManager.REQUEST_CODE_PAYMENT && resultCode == RESULT_OK && data != null) {
            TransactionResponse transactionResponse = data.getParcelableExtra(PayUmoneyFlowManager.INTENT_EXTRA_TRANSACTION_RESPONSE);
            if (transactionResponse != null && transactionResponse.getPayuResponse() != null) {
                // These status checks are diagnostic only; no branch changes control flow, so a
                // status logged as failed can still reach the server update if the JSON below says
                // "success".
                if (transactionResponse.getTransactionStatus().equals(com.payumoney.core.response.TransactionResponse.TransactionStatus.SUCCESSFUL)) {
                    // Payment Success
                    Log.e("TAG", "SUCCESSFUL");
                } else if (transactionResponse.getTransactionStatus().equals(com.payumoney.core.response.TransactionResponse.TransactionStatus.FORWARDED)) {
                    Log.e("TAG", "FORWARDED");
                } else if (transactionResponse.getTransactionStatus().equals(com.payumoney.core.response.TransactionResponse.TransactionStatus.PG_FORWARD_REQUESTED)) {
                    Log.e("TAG", "PG_FORWARD_REQUESTED");
                } else if (transactionResponse.getTransactionStatus().equals(com.payumoney.core.response.TransactionResponse.TransactionStatus.PG_REJECTED)) {
                    Log.e("TAG", "PG_REJECTED");
                } else if (transactionResponse.getTransactionStatus().equals(com.payumoney.core.response.TransactionResponse.TransactionStatus.UNKNOWN)) {
                    Log.e("TAG", "UNKNOWN");
                } else {
                    // Payment Failed
                    Log.e("TAG", "Failure");
                }
                // Response from Payumoney
                String payuResponse = transactionResponse.getPayuResponse();
                Log.e("res", "" + payuResponse);

                // On success, "txnid", "mode" and "paymentId" are forwarded, and paymentId becomes
                // "bank_ref_num" in the server update.
                try {
                    JSONObject object = new JSONObject(payuResponse);
                    object = object.getJSONObject("result");
                    // Status is compared case-insensitively. On success the payment is reported
                    // to the server, which closes the screen. A missing "result", "txnid", "mode"
                    // or "paymentId" throws, and the user sees "Transaction Failed!" instead.
                    if (object.getString("status").equalsIgnoreCase("success")) {
                        String txnId = object.getString("txnid");
                        String mode = object.getString("mode");
                        String ref = object.getString("paymentId");

                        updatePayuResponseToServer(txnId, mode, ref);
                    } else {
                        Toast.makeText(Payment.this, "Payment Failed!", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("payUJsonEx", e.getLocalizedMessage());
                    Toast.makeText(Payment.this, "Transaction Failed!", Toast.LENGTH_SHORT).show();
                }

                // Result from Merchant
                String merchantRes = "" + transactionResponse.getTransactionDetails();
                Log.e("merchantRes", "" + merchantRes);
            }
        }
    }

    /**
     * Next works out the payable amount and starts the gateway flow that matches selectedGateway;
     * Back behaves like the system back button.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnNext:
                // For lump-sum fees the month selection is skipped entirely, so monthList stays
                // empty and the requests send an empty "selectedMonth" array.
                if (model.getFeesType().equalsIgnoreCase("1")) {
                    // Worked example: currentFeesPerMonth 500 and previousDue 200 send the amount
                    // "700" as a string.
                    String amount = String.valueOf(currentFeesPerMonth + previousDue);
                    if (Constants.isOnline(this)) {
                        if (selectedGateway.toLowerCase().contains("payumoney")) {
                            // These three school codes use getTestPayuInfo, which enables the SDK
                            // debug flag; every other school uses getPayUDetails.
                            if (Constants.appData.getSchoolCode().equalsIgnoreCase("1111111") || Constants.appData.getSchoolCode().equalsIgnoreCase("4444444") || Constants.appData.getSchoolCode().equalsIgnoreCase("5555555")) {
                                getTestPayuInfo(amount);
                            } else {
                                getPayUDetails(amount);
                            }
                        } else {
                            getBillDeskDetails(amount);
                        }
                    }
                } else {
                    // monthList is rebuilt from the model's checked months on every press, using
                    // fresh copies with only id, name and the checked flag, so ticks changed since
                    // the last press are picked up.
                    monthList.clear();
                    for (int i = 0; i < model.getDueMonths().size(); i++) {
                        if (model.getDueMonths().get(i).isChecked()) {
                            DueFeesMonthModel monthModel = new DueFeesMonthModel();
                            monthModel.setMonthId(model.getDueMonths().get(i).getMonthId());
                            monthModel.setMonthName(model.getDueMonths().get(i).getMonthName());
                            monthModel.setChecked(true);
                            monthList.add(monthModel);
                        }
                    }
                    // Example: 500 per month with three months ticked and 200 previous due gives
                    // 500 * 3 + 200 = 1700, the same figure onCheckChange last showed in tvDue.
                    int amt = currentFeesPerMonth * monthList.size() + previousDue;
                    final String amount = String.valueOf(amt);
                    // With no month ticked, the user is prompted and no request is sent; when
                    // Constants.isOnline is false, nothing further happens and no message appears.
                    if (monthList.size() == 0) {
                        Toast.makeText(this, "Please select month!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (Constants.isOnline(this)) {
                            if (selectedGateway.toLowerCase().contains("payumoney")) {
                                if (Constants.appData.getSchoolCode().equalsIgnoreCase("1111111") || Constants.appData.getSchoolCode().equalsIgnoreCase("4444444") || Constants.appData.getSchoolCode().equalsIgnoreCase("5555555")) {
                                    getTestPayuInfo(amount);
                                } else {
                                    getPayUDetails(amount);
                                }
                            } else {
                                getBillDeskDetails(amount);
                            }
                        }
                        Log.e("size", monthList.size() + " price = " + amount);
                    }
                }
                break;
            case R.id.ivBack:
                onBackPressed();
                break;
        }
    }


    /**
     * Records the tick on the model's own month list, which onClick later reads, then recounts
     * every checked month rather than adjusting a running total, so repeated or out-of-order
     * callbacks still give the right figure.
     */
    @Override
    public void onCheckChange(int pos, boolean isChecked) {
        Log.e("pos", pos + " bool: " + isChecked);
        // pos is used directly as an index into the model's list, so it has to match the adapter's
        // row order over that same list.
        model.getDueMonths().get(pos).setChecked(isChecked);
        List<DueFeesMonthModel> list = model.getDueMonths();

        int count = 0;
        for (int i = 0; i < model.getDueMonths().size(); i++) {
            if (model.getDueMonths().get(i).isChecked()) {
                count++;
            }
        }
        // Example: 3 ticked months at 500 with 200 previous due shows "Rs. 1700"; unticking all
        // shows just the previous due, "Rs. 200".
        int amt = currentFeesPerMonth * count + previousDue;
        tvDue.setText(String.format(Locale.ENGLISH, "Rs. %d", amt));
    }

    /**
     * Reports a successful PayUmoney payment. form_data holds a "true" status, the gateway fields
     * (txnid, mode, bank_ref_num), and a fees part with school, student and session codes plus a
     * single-entry feesDueArray for this category. If the server accepts it, the screen closes.
     */
    private void updatePayuResponseToServer(String txnId, String mode, String ref) {
        try {
            JSONObject data = new JSONObject();
            JSONObject object = new JSONObject();

            // The status is the string "true", not a JSON boolean.
            object.put("status", "true");

            JSONObject gatewayRes = new JSONObject();
            // bank_ref_num receives the PayUmoney paymentId passed in as ref.
            gatewayRes.put("txnid", txnId);
            gatewayRes.put("mode", mode);
            gatewayRes.put("bank_ref_num", ref);

            JSONObject feesRes = new JSONObject();
            feesRes.put("schoolCode", Constants.appData.getSchoolCode());
            feesRes.put("sid", Constants.appData.getUserRefId());
            feesRes.put("sessionCode", Constants.appData.getRcode());

            JSONArray feesDueArray = new JSONArray();

            JSONObject subObj = new JSONObject();
            subObj.put("feesType", model.getFeesType());
            subObj.put("categoryId", model.getCatId());

            JSONArray dueMonthArray = new JSONArray();
            for (int i = 0; i < monthList.size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("monthId", monthList.get(i).getMonthId());
                obj.put("monthName", monthList.get(i).getMonthName());
                dueMonthArray.put(i, obj);
            }

            JSONArray nameArray = new JSONArray();
            // Unlike the details requests, which send the raw nameArrayData extra, this
            // "nameArray" is rebuilt from the model's sub-list, with id, name and amount for each
            // entry.
            for (int i = 0; i < model.getSubList().size(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("id", model.getSubList().get(i).getId());
                obj.put("name", model.getSubList().get(i).getName());
                obj.put("amount", model.getSubList().get(i).getAmt());
                nameArray.put(i, obj);
            }

            subObj.put("dueMonthArray", dueMonthArray);
            subObj.put("nameArray", nameArray);

            // Only one fee category is ever reported per payment, the one this screen was opened
            // for.
            feesDueArray.put(subObj);

            feesRes.put("feesDueArray", feesDueArray);

            object.put("gatewayResponse", gatewayRes);
            object.put("feesResponse", feesRes);

            //form_data
            data.put("form_data", object);
            // As with the other requests, any pending update call is cancelled before being
            // replaced.
            if (updateToServerCall != null) {
                if (!updateToServerCall.isCancelled())
                    updateToServerCall.cancel(true);
            }
            updateToServerCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", data.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        String msg = response.getResponseBody();
                        JSONObject object = null;
                        try {
                            object = new JSONObject(msg);
                            // On success, the "data" field of the response is shown as text, so a
                            // non-string value there would throw and be logged instead of closing
                            // the screen.
                            if (object.getString("error").equals("0")) {
                                object = object.getJSONObject("response");
                                Toast.makeText(Payment.this, object.getString("data"), Toast.LENGTH_SHORT).show();
                                // Leaving the screen happens only after the server confirms the
                                // update; any error keeps the user here with a Toast.
                                onBackPressed();
                            } else {
                                Toast.makeText(Payment.this, object.has("errmsg") ? object.getString("errmsg") : getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("jsonEx", e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (response != null) {
                        Toast.makeText(Payment.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            updateToServerCall.execute(BackEnd.UPDATE_PAYU_RESPONSE_TO_SERVER_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("TAG", "paymentEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Hands the server-provided message, email and mobile number to the BillDesk PaymentOptions
     * activity under the extra keys "msg", "user-email" and "user-mobile".
     */
    private void openBillDeskSdk(String msg, String email, String phone) {
        BDCallBack callback = new BDCallBack(this);
        Intent intent = new Intent(this, PaymentOptions.class);
        intent.putExtra("msg", msg);
        intent.putExtra("user-email", email);
        intent.putExtra("user-mobile", phone);
        // The callback object is passed as an Intent extra, so BDCallBack has to be serializable
        // or parcelable for the SDK screen to receive it.
        intent.putExtra("callback", callback);
        // Started without a request code, so this activity gets no onActivityResult for BillDesk,
        // and no server update is made from this screen on that path.
        startActivity(intent);
    }


}
