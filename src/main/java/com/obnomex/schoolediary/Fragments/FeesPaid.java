/*
 * Shows a student's fee history and lets the user download a receipt for any paid entry. On the
 * first view creation, and only when online, it requests the history, parses the JSON into a
 * three-level model, and shows it in a RecyclerView through RvFeesAdapter. The three levels are
 * categories with grand totals, then receipts, then per-fee amounts. The fragment owns
 * mainModelArr and hands the same list to the adapter, so every refresh edits that list in place
 * and then notifies the adapter. A download tap comes back from the adapter as a request body.
 * That body is kept in downloadDataString while write-storage permission is checked or requested,
 * then posted to the receipt endpoint. The returned file path is passed to Constants.downloadFile.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvFeesAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.FeesCategoryTotal;
import com.obnomex.schoolediary.Models.FeesModel;
import com.obnomex.schoolediary.Models.FeesNameModel;
import com.obnomex.schoolediary.Models.FeesSubModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's download callback so that taps on a receipt row are routed back here
 * with the body to post.
 */
public class FeesPaid extends Fragment implements RvFeesAdapter.OnDownloadClicked {

    private RvFeesAdapter adapter;
    private RecyclerView rvFees;
    private View view;
    private AsyncCall feesCall, downloadCall;
    private SkeletonScreen skeletonScreen;
    private Context ctx;
    private Communicator comm;
    /**
     * The adapter holds this exact list. It must only be cleared and refilled, never replaced, or
     * the adapter would keep showing the old contents.
     */
    private final ArrayList<FeesModel> mainModelArr = new ArrayList<>();
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult resumes a
     * download only for this code.
     */
    private final int RC_WRITE_EXTERNAL = 1111;
    /**
     * Holds the body of the last tapped receipt while the permission prompt is open, so it can be
     * sent once access is granted. Each completed or abandoned download attempt resets it to "".
     */
    private String downloadDataString = "";

    /**
     * The host activity must implement Communicator; the cast throws ClassCastException otherwise.
     * The context is kept for the adapter, toasts and dialogs.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Runs on every view creation, so returning to this fragment restores the "Fees" title, bar
     * type 0 and the enabled drawer.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        comm.setActionBarText("Fees");
        comm.setActionBarType(0);
        comm.setDrawerEnabled(true);
    }

    /**
     * The inflated view is cached in a field. When the fragment comes back from the back stack it
     * reuses the filled list instead of fetching again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_fees, container, false);
            rvFees = view.findViewById(R.id.rvFees);
            rvFees.setLayoutManager(new LinearLayoutManager(ctx));
            adapter = new RvFeesAdapter(ctx, mainModelArr, this);
            rvFees.setAdapter(adapter);
            // If the device is offline at first creation, no request is made and the list stays
            // empty. Because the view is then cached, later creations do not retry.
            if (Constants.isOnline(ctx)) {
                getFeesHistory(Constants.appData.getSchoolCode(),
                        Constants.appData.getUserRefId(),
                        Constants.appData.getRcode(),
                        "YOUR_API_TOKEN");
            }
        }
        return view;
    }

    /**
     * Sends a POST with an empty body; every parameter travels in the URL built by
     * BackEnd.SP_FEES_HISTORY_URL.
     */
    private void getFeesHistory(String schoolCode, String userId, String sessionCode, String token) {
        // The skeleton covers the list from here until a response has been handled or the
        // request has failed.
        skeletonScreen = Skeleton.bind(rvFees)
                .adapter(adapter)
                .duration(800)
                .shimmer(true)
                .angle(30)
                .color(R.color.white)
                .show();
        // A call still pending is cancelled before a new one is created, so the newest request
        // takes its place.
        if (feesCall != null && !feesCall.isCancelled()) {
            feesCall.cancel(true);
        }
        feesCall = new AsyncCall(true,
                Constants.appData.getAuthToken(),
                true,
                Constants.appData.getDbToken(),
                "POST",
                "",
                new AsyncCallListener() {
                    @Override
                    public void onSuccess(com.obnomex.schoolediary.WebServiceHelper.Response response) {
                        if (response != null) {
                            String data = response.getResponseBody();
                            try {
                                JSONObject jobj = new JSONObject(data);
                                // Compared as a string, ignoring case; getString also turns a JSON
                                // boolean true into "true", so both forms count as success.
                                if (jobj.getString("status").equalsIgnoreCase("true")) {
                                    JSONObject dataObj = jobj.getJSONObject("data");
                                    JSONArray jArray = dataObj.getJSONArray("feesHistoryArray");
                                    int len = jArray.length();
                                    // An empty feesHistoryArray leaves mainModelArr as it was. The
                                    // skeleton is still hidden and the adapter notified.
                                    if (len != 0) {
                                        // Categories are parsed into a temporary list first. A
                                        // JSONException part way through therefore leaves the
                                        // shown list untouched.
                                        ArrayList<FeesModel> parsedModelArr = new ArrayList<>();
                                        for (int i = 0; i < len; i++) {
                                            FeesModel mainModel = new FeesModel();
                                            // Only the first category starts expanded: with three
                                            // categories the flags are true, false, false.
                                            if (i == 0) {
                                                mainModel.setExpanded(true);
                                            } else {
                                                mainModel.setExpanded(false);
                                            }
                                            mainModel.setCategoryName(jArray.getJSONObject(i).getString("categoryName"));
                                            mainModel.setTotalFees(jArray.getJSONObject(i).getString("totalCategoryAmount"));

                                            // get total categories
                                            JSONObject totalCategoryAmountObj = jArray.getJSONObject(i).getJSONObject("categoryGrandTotal");

                                            // Each key of categoryGrandTotal is a total's name and
                                            // its value the amount, e.g. {"Tuition":"1200"} gives
                                            // one entry named "Tuition" priced "1200". Numbers are
                                            // kept as strings through getString.
                                            Iterator categoryIterator = totalCategoryAmountObj.keys();
                                            ArrayList<FeesCategoryTotal> categoryTotalArr = new ArrayList<>();
                                            while (categoryIterator.hasNext()) {
                                                String key = (String) categoryIterator.next();
                                                FeesCategoryTotal feesCategoryTotal = new FeesCategoryTotal();
                                                feesCategoryTotal.setCatTotalName(key);
                                                feesCategoryTotal.setCatTotalPrice(totalCategoryAmountObj.getString(key));
                                                categoryTotalArr.add(feesCategoryTotal);
                                            }
                                            mainModel.setCategoryTotalArr(categoryTotalArr);

                                            // Every category carries its own receipts; each
                                            // receipt becomes one FeesSubModel.
                                            JSONArray receiptArr = jArray.getJSONObject(i).getJSONArray("receiptArray");
                                            int receiptLen = receiptArr.length();
                                            ArrayList<FeesSubModel> feesSubModelArr = new ArrayList<>();
                                            for (int j = 0; j < receiptLen; j++) {
                                                FeesSubModel feesSubModel = new FeesSubModel();
                                                feesSubModel.setReceiptId(receiptArr.getJSONObject(j).getString("receiptId"));
                                                feesSubModel.setReceiptNo(receiptArr.getJSONObject(j).getString("receiptNo"));
                                                // receiptDate is a nested object, and only its
                                                // "date" field is kept.
                                                feesSubModel.setDate(receiptArr.getJSONObject(j).getJSONObject("receiptDate").getString("date"));
                                                feesSubModel.setMonth(receiptArr.getJSONObject(j).getString("forMonth"));
                                                feesSubModel.setPaymentMode(receiptArr.getJSONObject(j).getString("paymentMode"));
                                                feesSubModel.setPaymentRemarks(receiptArr.getJSONObject(j).getString("paymentRemarks"));

                                                // As with the category totals, each key of "amount"
                                                // is a fee name and its value the price, one
                                                // FeesNameModel per pair.
                                                JSONObject amountObj = receiptArr.getJSONObject(j).getJSONObject("amount");
                                                Iterator iterator = amountObj.keys();
                                                ArrayList<FeesNameModel> feesNameModelArr = new ArrayList<>();
                                                while (iterator.hasNext()) {
                                                    String key = (String) iterator.next();
                                                    FeesNameModel feesNameModel = new FeesNameModel();
                                                    feesNameModel.setFeesName(key);
                                                    feesNameModel.setFeesPrice(amountObj.getString(key));
                                                    feesNameModelArr.add(feesNameModel);
                                                }
                                                feesSubModel.setFeesNameArr(feesNameModelArr);
                                                feesSubModelArr.add(feesSubModel);
                                            }
                                            mainModel.setSubModelArr(feesSubModelArr);
                                            parsedModelArr.add(mainModel);
                                        }
                                        // Clearing and refilling in place keeps the adapter's
                                        // reference valid; see the mainModelArr field.
                                        mainModelArr.clear();
                                        mainModelArr.addAll(parsedModelArr);
                                    }
                                    skeletonScreen.hide();
                                    adapter.notifyDataSetChanged();
                                } else {
                                    skeletonScreen.hide();
                                    // Uses the server's errmsg when present, otherwise the generic
                                    // error string.
                                    Toast.makeText(ctx, jobj.has("errmsg") ? jobj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException ex) {
                                // Malformed or incomplete JSON lands here, which hides the
                                // skeleton and shows the generic error.
                                ex.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                                skeletonScreen.hide();
                                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(com.obnomex.schoolediary.WebServiceHelper.Response response) {
                        // The skeleton is hidden on every failure, but the error is only logged
                        // and toasted when a response object is present.
                        skeletonScreen.hide();
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Plain execute() runs on AsyncTask's default serial executor, unlike the receipt download
        // below.
        feesCall.execute(BackEnd.SP_FEES_HISTORY_URL(schoolCode, userId, sessionCode, token));
    }

    /**
     * The body is stored before the permission check, so a later grant can resume this same
     * download. When access is already granted, the download starts at once.
     */
    @Override
    public void onDownloadClicked(String data) {
        downloadDataString = data;
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    RC_WRITE_EXTERNAL);
        else
            downloadReceipt(data);
    }

    /**
     * Posts the stored body to the receipt endpoint. When offline, the pending body is cleared and
     * a no-connection toast shown instead.
     */
    private void downloadReceipt(String data) {
        if (downloadCall != null && !downloadCall.isCancelled()) {
            downloadCall.cancel(true);
        }
        if (Constants.isOnline(ctx)) {
            Dialog dialog = Constants.getProgressDialog(ctx, ctx.getString(R.string.please_wait));
            // The dialog is only shown while the host activity is alive. The callbacks check
            // isShowing before dismissing, which covers the case where it was never shown.
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            downloadCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST",
                    data,
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(com.obnomex.schoolediary.WebServiceHelper.Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            try {
                                JSONObject jobj = new JSONObject(response.getResponseBody());
                                // A numeric "error" of 0 means success; getInt also accepts the
                                // string "0".
                                if (jobj.getInt("error") == 0) {
                                    AttachmentModel attachmentModel = new AttachmentModel();
                                    JSONObject dataObject = jobj.getJSONObject("response");
                                    attachmentModel.setFileUrl(dataObject.getString("filePath"));
                                    // The extension is always set to ".pdf", whatever the returned
                                    // path ends with.
                                    attachmentModel.setExtension(".pdf");
                                    // The file name is the last path segment:
                                    // ".../receipts/R102.pdf" gives "R102.pdf". A path with no
                                    // slash gives index -1 + 1 = 0, so the whole string is used.
                                    attachmentModel.setName(attachmentModel.getFileUrl().substring(attachmentModel.getFileUrl().lastIndexOf("/") + 1));
                                    Constants.downloadFile(ctx, attachmentModel);
                                    downloadDataString = "";
                                } else {
                                    downloadDataString = "";
                                    Toast.makeText(ctx, jobj.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccess: ", e);
                                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(com.obnomex.schoolediary.WebServiceHelper.Response response) {
                            downloadDataString = "";
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            Toast.makeText(ctx, response.getResponseError(), Toast.LENGTH_SHORT).show();
                        }
                    });
            // Runs on the thread pool, so the download need not wait behind tasks queued on the
            // serial executor.
            downloadCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_DOWNLOAD_RECEIPT_URL());
        } else {
            downloadDataString = "";
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Resumes only for this fragment's request code when the first result is a grant. A denial
     * leaves downloadDataString as it was until the next tap overwrites it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == RC_WRITE_EXTERNAL && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            downloadReceipt(downloadDataString);
        }
    }
}
