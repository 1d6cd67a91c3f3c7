/*
 * Lists a student's due fees by category and starts payment for one of them. Once the view exists,
 * getDueFees posts the school, student and session codes and turns feesDueArray into DueFeesModel
 * items, each with its due months and named fee heads. Only when that list is non-empty does it
 * ask for the school's payment gateways. A pay click then opens Payment directly when there is one
 * gateway, shows a picker dialog when there are several, or warns when there are none. The shared
 * list is indexed by adapter position in every handler, and toggling an optional fee head moves
 * its amounts aside so the totals sent to Payment leave it out.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Activities.Payment;
import com.obnomex.schoolediary.Adapters.DueFeesAdapter;
import com.obnomex.schoolediary.Adapters.RvSelectItemAdapter;
import com.obnomex.schoolediary.Adapters.SelectPaymentGatewayAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.DueFeesModel;
import com.obnomex.schoolediary.Models.DueFeesMonthModel;
import com.obnomex.schoolediary.Models.DueFeesSubModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives pay and optional-head clicks from DueFeesAdapter and gateway picks from
 * SelectPaymentGatewayAdapter; the third interface's callback is also onClickHelper.
 */
public class DueFees extends Fragment implements DueFeesAdapter.OnClickHelper, SelectPaymentGatewayAdapter.OnItemClickHelper, RvSelectItemAdapter.OnItemClickHelper {

    /**
     * Kept across onCreateView calls, so the layout is inflated once per fragment instance and
     * rvDueFees and tvNoData keep pointing into it.
     */
    private View view;
    private Context ctx;
    private RecyclerView rvDueFees;
    private Communicator comm;
    private TextView tvNoData;
    /**
     * Held so that starting a new request can cancel one still running.
     */
    private AsyncCall dueCall, gatewayListCall;
    /**
     * Backing list of DueFeesAdapter; the callbacks index into it with the adapter's positions, so
     * it must only change together with a notify call.
     */
    private final List<DueFeesModel> list = new ArrayList<>();
    private DueFeesAdapter adapter;
    private SkeletonScreen skeletonScreen;
    /**
     * Filled by getPaymentGatewayList and read by onPayClick and the picker dialog; it stays empty
     * until a due list with at least one category has loaded.
     */
    private final List<SelectItemsModel> paymentGatewayList = new ArrayList<>();
    private SelectPaymentGatewayAdapter selectionAdapter;
    /**
     * An empty string means no gateway has been picked yet; only onClickHelper sets it, and
     * nothing here resets it between dialogs.
     */
    private String selectedGateway = "";

    public DueFees() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement Communicator, otherwise this cast throws
        // ClassCastException when the fragment attaches.
        comm = (Communicator) context;
        ctx = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.e("School eDiary", "TAG2");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_due_fees, container, false);
            rvDueFees = view.findViewById(R.id.rvDueFees);
            tvNoData = view.findViewById(R.id.tvNoData);
        }
        Log.e("School eDiary", "TAG1");
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.e("School eDiary", "TAG3");
        // A new adapter is built each time the view is created, but it wraps the same list field,
        // so data from an earlier load is shown at once.
        adapter = new DueFeesAdapter(ctx, list, this);
        rvDueFees.setAdapter(adapter);
        rvDueFees.setLayoutManager(new LinearLayoutManager(ctx));

        // When offline no request is made and no message is shown; the list keeps whatever it held
        // before.
        if (Constants.isOnline(ctx)) {
            getDueFees(Constants.appData.getSchoolCode(), Constants.appData.getUserRefId(),
                    Constants.appData.getRcode(), "YOUR_MESSAGE_TOKEN");
        }

    }

    /**
     * Posts scode, sid and sess as schoolCode, sid and sessionCode to the due-fees endpoint;
     * msgToken is not put into the request.
     */
    private void getDueFees(String scode, String sid, String sess, String msgToken) {

        // The skeleton covers the list until a response has been handled or the request has
        // failed.
        skeletonScreen = Skeleton.bind(rvDueFees).adapter(adapter).duration(800).shimmer(true).angle(30).color(R.color.white).show();
        try {
            JSONObject vriParams = new JSONObject();
            vriParams.put("schoolCode", scode);
            vriParams.put("sid", sid);
            vriParams.put("sessionCode", sess);

            // Drops any earlier due-fees request so two responses cannot both rebuild the list.
            if (dueCall != null && !dueCall.isCancelled()) {
                dueCall.cancel(true);
            }

            dueCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", vriParams.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        String resp = response.getResponseBody();

                        try {
                            JSONObject jsonResponse = new JSONObject(resp);

                            // An error value of "0" (compared ignoring case) means success; any
                            // other value shows errmsg, or a generic message when the key is
                            // absent.
                            if (jsonResponse.getString("error").equalsIgnoreCase("0")) {

                                JSONArray feesArray = jsonResponse.getJSONObject("response").getJSONArray("feesDueArray");

                                int count = feesArray.length();
                                // With zero categories the list is hidden, the no-data text is
                                // shown, and gateways are never requested, so pay clicks cannot
                                // happen.
                                if (count != 0) {
                                    rvDueFees.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);

                                    // Cleared before refilling so that a repeated load does not
                                    // append duplicates.
                                    list.clear();


                                    for (int i = 0; i < count; i++) {
                                        DueFeesModel model = new DueFeesModel();
                                        // Only the first category starts expanded; the rest start
                                        // collapsed.
                                        if (i == 0) {
                                            model.setExpanded(true);
                                        } else {
                                            model.setExpanded(false);
                                        }

                                        model.setFeesType(feesArray.getJSONObject(i).getString("feesType"));
                                        model.setCatId(feesArray.getJSONObject(i).getString("categoryId"));
                                        model.setCatName(feesArray.getJSONObject(i).getString("categoryName"));
                                        model.setPerMonthAmt(feesArray.getJSONObject(i).getString("amountPerMonth"));
                                        model.setTotalAmt(feesArray.getJSONObject(i).getString("totalAmount"));
                                        model.setPaidAmt(feesArray.getJSONObject(i).getString("totalPaid"));
                                        model.setDueAmt(feesArray.getJSONObject(i).getString("totalDue"));
                                        // The boolean flag is stored as the string "1" or "0".
                                        model.setOnlinePayment(feesArray.getJSONObject(i).getBoolean("onlinePayment") ? "1" : "0");

                                        //making due month data list
                                        JSONArray dueMonthArray = feesArray.getJSONObject(i).getJSONArray("dueMonthArray");
                                        int dueMontCount = dueMonthArray.length();

                                        List<DueFeesMonthModel> dueMonthList = new ArrayList<>();
                                        for (int d = 0; d < dueMontCount; d++) {
                                            DueFeesMonthModel dueMonthModel = new DueFeesMonthModel();
                                            dueMonthModel.setMonthId(dueMonthArray.getJSONObject(d).getString("monthId"));
                                            dueMonthModel.setMonthName(dueMonthArray.getJSONObject(d).getString("monthName"));
                                            // Every due month starts unchecked.
                                            dueMonthModel.setChecked(false);
                                            dueMonthList.add(dueMonthModel);
                                        }

                                        //making sublist array for adapter
                                        JSONArray nameArray = feesArray.getJSONObject(i).getJSONArray("nameArray");
                                        int nameCount = nameArray.length();
                                        List<DueFeesSubModel> subModelList = new ArrayList<>();
                                        for (int p = 0; p < nameCount; p++) {
                                            DueFeesSubModel subModel = new DueFeesSubModel();
                                            subModel.setId(nameArray.getJSONObject(p).getString("id"));
                                            subModel.setName(nameArray.getJSONObject(p).getString("name"));
                                            subModel.setAmt(nameArray.getJSONObject(p).getString("amount"));
                                            subModel.setPreviousDue(nameArray.getJSONObject(p).getString("previousDue"));
                                            // Read as an int, so a non-numeric markOptional value
                                            // raises JSONException and stops the whole parse.
                                            subModel.setMarkOptional(nameArray.getJSONObject(p).getInt("markOptional"));

                                            subModelList.add(subModel);
                                        }

                                        model.setDueMonths(dueMonthList);
                                        model.setSubList(subModelList);

                                        list.add(model);

                                    }
                                    adapter.notifyDataSetChanged();
                                    // Gateways are fetched only after a non-empty due list, which
                                    // keeps onPayClick from seeing a stale gateway list for a
                                    // fresh load.
                                    getPaymentGatewayList();
                                } else {
                                    rvDueFees.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                }

                                // Reached on both the empty and the non-empty path, so the
                                // skeleton is always removed once a success response parses.
                                skeletonScreen.hide();


                                adapter.notifyDataSetChanged();
                            } else {
                                skeletonScreen.hide();
                                if (ctx != null) {
                                    Toast.makeText(ctx, (jsonResponse.has("errmsg")) ? jsonResponse.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }

                            }
                        } catch (JSONException ex) {
                            // Any missing or mistyped key aborts the parse; categories added
                            // before the bad one stay in the list and are shown by the notify
                            // below.
                            ex.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                            skeletonScreen.hide();
                            adapter.notifyDataSetChanged();
                            if (ctx != null) {
                                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // The skeleton is hidden on any failure, but the toast appears only when a
                    // response object was passed in.
                    skeletonScreen.hide();
                    if (response != null) {
                        if (ctx != null) {
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
            // Runs on the default AsyncTask executor, so it waits behind other AsyncTasks that use
            // the same executor.
            dueCall.execute(BackEnd.GET_DUE_FEES_URL());
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("jsonEx", ex.getLocalizedMessage());
        }

    }

    @Override
    public void onPayClick(int p) {
        // A negative position, which RecyclerView reports for a detached row, is ignored. With one
        // gateway Payment opens directly with that gateway's name; with several the picker
        // decides; with none only a warning is shown.
        if (p > -1) {
            if (paymentGatewayList.size() == 1) {
                startActivity(new Intent(ctx, Payment.class).putExtra("model", list.get(p)).putExtra("gateway",paymentGatewayList.get(0).getPaymentGatewayName()).putExtra("currentFeesPerMonth",getCurrentFeesPerMonth(p)).putExtra("previousDue",getPreviousDueAmount(p)).putExtra("nameArrayData",getNameArrayDataForOptionalDue(p)));
            } else if (paymentGatewayList.size()>1) {
                choosePaymentGatewayDialog(p);
            }else {
                Toast.makeText(ctx, "No Payment gateway found!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onOptionalChecked(int pos, int subPos, boolean checked) {
        if (pos > -1 && subPos > -1) {
            list.get(pos).getSubList().get(subPos).setChecked(checked);

            if (list.get(pos).getSubList().get(subPos).isChecked()) {
                list.get(pos).getSubList().get(subPos).setAmountOptional((list.get(pos).getSubList().get(subPos).getAmt() + ""));
                list.get(pos).getSubList().get(subPos).setAmt("0");
                list.get(pos).getSubList().get(subPos).setPreviousDueOptional((list.get(pos).getSubList().get(subPos).getPreviousDue() + ""));
                list.get(pos).getSubList().get(subPos).setPreviousDue("0");
            } else {
                list.get(pos).getSubList().get(subPos).setAmt((list.get(pos).getSubList().get(subPos).getAmountOptional() + ""));
                list.get(pos).getSubList().get(subPos).setAmountOptional("0");
                list.get(pos).getSubList().get(subPos).setPreviousDue((list.get(pos).getSubList().get(subPos).getPreviousDueOptional() + ""));
                list.get(pos).getSubList().get(subPos).setPreviousDueOptional("0");
            }
            // Only the touched category row is rebound.
            adapter.notifyItemChanged(pos);
        }
    }

    //during payment and optional operation
    private int getPreviousDueAmount(int pos) {
        // Sums previousDue over all fee heads of the category at pos; unchecked optional heads
        // count, checked ones are already "0". Example: "200", "0" and "150" give 350. A value
        // that is not a plain integer throws NumberFormatException.
        int amount = 0;
        List<DueFeesSubModel> nameList = list.get(pos).getSubList();
        int count = nameList.size();
        for (int i = 0; i < count; i++) {
            amount += Integer.parseInt(nameList.get(i).getPreviousDue());
        }
        return amount;
    }

    //during payment and optional operation
    private int getCurrentFeesPerMonth(int pos) {
        // Sums the current amt of every fee head at pos, so checked optional heads add 0. Example:
        // "500", "300" and a checked "0" give 800. Non-integer text throws NumberFormatException.
        int amount = 0;
        List<DueFeesSubModel> nameList = list.get(pos).getSubList();
        int count = nameList.size();
        for (int i = 0; i < count; i++) {
            amount += Integer.parseInt(nameList.get(i).getAmt());
        }
        return amount;
    }

    //during payment and optional operation
    private String getNameArrayDataForOptionalDue(int pos) {
        // Builds a JSON array string of {id, markOptional}, where markOptional is 1 for a head the
        // user checked and 0 otherwise, in sub-list order; p always equals i here.
        JSONArray nameArray = new JSONArray();

        try {
            int count = list.get(pos).getSubList().size();
            int p = 0;
            for (int i = 0; i < count; i++) {
                DueFeesSubModel subModel = list.get(pos).getSubList().get(i);
                JSONObject nameObj = new JSONObject().put("id", subModel.getId()).put("markOptional", subModel.isChecked() ? 1 : 0);
                nameArray.put(p, nameObj);
                p++;
            }
            Log.e("School eDiary", "getNameArrayDataForOptionalDue: " + nameArray.toString());
        } catch (JSONException ex) {
            ex.printStackTrace();
            Log.e("School eDiary", "getNameArrayDataForOptionalDue: ", ex);
        }

        // If put fails partway, the entries built so far are still returned.
        return nameArray.toString();
    }

    /**
     * Lets the user pick one of several gateways, then opens Payment for the category at pos with
     * the same extras as the single-gateway path.
     */
    private void choosePaymentGatewayDialog(int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Reuses the exam-selection dialog layout; only the header text is changed.
        View view = getLayoutInflater().inflate(R.layout.dialog_choose_exam, null);
        builder.setView(view);
        // Back and touches outside do not close the dialog; only the two buttons do.
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView tvHeader = view.findViewById(R.id.tvHeader);
        RecyclerView rvSelectExam = view.findViewById(R.id.rvSelectExams);
        TextView btOk = view.findViewById(R.id.btOk);
        TextView btCancel = view.findViewById(R.id.btCancel);
        tvHeader.setText("Select Payment Mode");

        rvSelectExam.setLayoutManager(new LinearLayoutManager(ctx));
        // Stored in a field because onClickHelper must refresh this adapter when a row is picked.
        rvSelectExam.setAdapter(selectionAdapter = new SelectPaymentGatewayAdapter(ctx, paymentGatewayList, this));


        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedGateway is still empty until a row has been tapped, because it is only
                // set through onClickHelper.
                if (selectedGateway.equalsIgnoreCase("")) {
                    Toast.makeText(ctx, "Please select a payment gateway!", Toast.LENGTH_SHORT).show();
                } else {
                    dialog.dismiss();
                    startActivity(new Intent(ctx, Payment.class).putExtra("model", (Serializable) list.get(pos)).putExtra("gateway", selectedGateway).putExtra("currentFeesPerMonth",getCurrentFeesPerMonth(pos)).putExtra("previousDue",getPreviousDueAmount(pos)).putExtra("nameArrayData",getNameArrayDataForOptionalDue(pos)));
                }
            }
        });

    }

    /**
     * Posts an empty body to the user-info endpoint and collects the pg_name of each entry in
     * response.school_information.payment_gateway_list into paymentGatewayList.
     */
    private void getPaymentGatewayList() {
        if (Constants.isOnline(ctx)) {
            if (gatewayListCall != null && !gatewayListCall.isCancelled()) {
                gatewayListCall.cancel(true);
            }

            final Dialog dialog = Constants.getProgressDialog(ctx, "'");
            // The progress dialog is shown only while the host activity is alive, but it is
            // dismissed in both callbacks either way.
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            gatewayListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String resp = response.getResponseBody();

                        try {
                            JSONObject jsonResponse = new JSONObject(resp);

                            // Here the error code is read as an int, unlike the string comparison
                            // used for due fees.
                            if (jsonResponse.getInt("error") == 0) {
                                JSONArray paymentList = jsonResponse.getJSONObject("response").getJSONObject("school_information").getJSONArray("payment_gateway_list");
                                int count = paymentList.length();
                                // The old list is cleared only on a successful response; on an
                                // error or a parse failure the previous gateways remain.
                                paymentGatewayList.clear();
                                for (int i = 0; i < count; i++) {
                                    SelectItemsModel model = new SelectItemsModel();
                                    // Gateway ids are left empty; only the name is passed on to
                                    // Payment.
                                    model.setPaymentgatewayId("");
                                    model.setPaymentGatewayName(paymentList.getJSONObject(i).getString("pg_name"));
                                    paymentGatewayList.add(model);
                                }
                            } else {
                                Toast.makeText(ctx, (jsonResponse.has("errmsg")) ? jsonResponse.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                            Toast.makeText(ctx, "" + ex.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {

                        // Shows the response's own message instead of the generic string used
                        // elsewhere.
                        Toast.makeText(ctx, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        Log.e("School eDiary", "onFailure: " + response.toString());
                    }
                }
            });
            gatewayListCall.execute(BackEnd.postGetUserInfoUrl());
        }
    }

    @Override
    public void onClickHelper(int position) {
        // Marks only the tapped gateway as selected, redraws the picker and remembers the name.
        // For example, a tap on row 1 of three leaves flags false, true, false.
        if (position > -1) {
            for (int i = 0; i < paymentGatewayList.size(); i++) {
                paymentGatewayList.get(i).setSelected(i == position);
            }
            selectionAdapter.notifyDataSetChanged();
            selectedGateway = paymentGatewayList.get(position).getPaymentGatewayName();
        }
    }
}
