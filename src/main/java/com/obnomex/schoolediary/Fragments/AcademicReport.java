/*
 * Shows a report card for an exam the user picks from a list. Once the view is created, an
 * authenticated GET loads the school's exams into examList. The user picks one in a dialog that
 * cannot be cancelled, which records examId and the exam name. Pressing OK sends a second GET for
 * that exam's report, built from identifiers held in Constants.appData. Both responses are JSON
 * objects with a "status" flag and a "data" object; report rows fill reportList, and the "type"
 * field decides which mark columns are shown.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvAcademicReportsAdapter;
import com.obnomex.schoolediary.Adapters.SelectExamAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.AcademicReportsModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both click interfaces so the fragment itself handles the choose-exam button and taps
 * on rows in the exam dialog.
 */
public class AcademicReport extends Fragment implements View.OnClickListener, SelectExamAdapter.OnItemClickHelper {

    /**
     * Set in onAttach, so it is only usable after the fragment is attached; every dialog, toast
     * and layout manager here is built from it.
     */
    private Context ctx;
    /**
     * The host activity, through which the fragment sets the action bar and the drawer.
     */
    private Communicator communicator;
    private RecyclerView rvAcademicReports;
    private RvAcademicReportsAdapter adapter;
    private View div;
    private SkeletonScreen skeletonScreen;

    private final List<AcademicReportsModel> list = new ArrayList<>();
    private final List<SelectItemsModel> itemsList = new ArrayList<>();
    /**
     * Starts empty and is replaced by the server's "type" on each successful report response; the
     * value "2" switches the screen to written marks only.
     */
    private String reportViewType = "";

    private LinearLayout btChooseExam,layoutWritten, layoutOral, layoutTotal;
    private TextView tvExamName,tvTotal, tvOral, tvWritten;


    SelectExamAdapter examAdapter;
    /**
     * Shared by the exam-list callback, which refills it, and by every SelectExamAdapter made in
     * openChooser, so selection flags survive between openings of the dialog.
     */
    private final List<SelectItemsModel> examList = new ArrayList<>();
    /**
     * Kept in fields so that a new request can cancel one of the same kind that is still pending.
     */
    private AsyncCall examListCall, reportCardCall;
    /**
     * Stays empty until a row is tapped, so pressing OK without a selection requests the report
     * with an empty exam id.
     */
    private String examId = "";


    private LinearLayout llContent;
    /**
     * The RecyclerView shows this exact list; it is cleared and refilled in place, and any
     * replacement adapter is built over the same instance.
     */
    private final List<AcademicReportsModel> reportList = new ArrayList<>();


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The cast throws ClassCastException if the host activity does not implement Communicator.
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        communicator.setActionBarText(getString(R.string.academic_report));
        communicator.setActionBarType(0);
        communicator.setDrawerEnabled(true);

        return inflater.inflate(R.layout.fragment_academic_report, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews(view);
        initClicks();
        // The exam fetch starts before the report adapter is created in the next lines.
        getAllExamList();

        rvAcademicReports.setLayoutManager(new LinearLayoutManager(ctx));
        // The first adapter gets the still-empty view type; getReportCard replaces it once a
        // report arrives.
        adapter = new RvAcademicReportsAdapter(reportList,reportViewType);
        rvAcademicReports.setAdapter(adapter);
    }

    private void initViews(View view) {
        rvAcademicReports = view.findViewById(R.id.rvAcademicReports);
        btChooseExam = view.findViewById(R.id.btChooseExam);
        tvExamName = view.findViewById(R.id.tvExamName);
        llContent = view.findViewById(R.id.llContent);

        //Labels
        tvWritten = view.findViewById(R.id.tvWritten);
        tvOral = view.findViewById(R.id.tvOral);
        tvTotal = view.findViewById(R.id.tvTotal);

        layoutWritten = view.findViewById(R.id.layoutWritten);
        layoutOral = view.findViewById(R.id.layoutOral);
        layoutTotal = view.findViewById(R.id.layoutTotal);

        // Report content stays hidden until an exam is confirmed with OK.
        llContent.setVisibility(View.GONE);
    }

    private void initClicks() {
        btChooseExam.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only the choose-exam button is registered, so it is the only case handled.
        switch (view.getId()){
            case R.id.btChooseExam: openChooser(); break;
        }
    }

    private void openChooser() {
        // A fresh dialog is built on each tap; with setCancelable(false) and no outside-touch
        // cancel, only Cancel or OK can close it.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View sheetView = getLayoutInflater().inflate(R.layout.dialog_choose_exam, null);
        builder.setView(sheetView);
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView btCancel = sheetView.findViewById(R.id.btCancel);
        TextView btOk = sheetView.findViewById(R.id.btOk);
        RecyclerView rvSelectExams = sheetView.findViewById(R.id.rvSelectExams);

        // Each opening makes a new adapter over the same examList, so the row picked last time
        // still shows as selected.
        examAdapter = new SelectExamAdapter(examList,this);
        rvSelectExams.setLayoutManager(new LinearLayoutManager(ctx));
        rvSelectExams.setAdapter(examAdapter);


        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissal runs 240 ms after the tap, and the isShowing check skips the call if
                // the dialog has already closed by then.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, 240);
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                // Reveals the report area and requests the report for whatever examId holds now,
                // which is the last row tapped in any opening of the dialog.
                llContent.setVisibility(View.VISIBLE);
                getReportCard(examId);
            }
        });
    }

    @Override
    public void onClickHelper(int i) {
        // Negative indexes are ignored; otherwise exactly one row is marked. For example, tapping
        // index 2 of four rows leaves the flags false, false, true, false.
        if (i>-1){
            for (int j=0; j<examList.size(); j++){
                SelectItemsModel model = examList.get(j);
                model.setSelected(j == i);
                examList.set(j, model);
            }

            //notify the list
            examAdapter.notifyDataSetChanged();

            //Refresh the view
            tvExamName.setText(examList.get(i).getExamName());
            // Stored for the OK button, which passes it to getReportCard.
            examId = examList.get(i).getExamId();
        }
    }

    private void getAllExamList() {
        // A previous exam request that has not been cancelled is cancelled before a new one is
        // sent.
        if ((examListCall != null) && (!examListCall.isCancelled())) {
            examListCall.cancel(true);
        }

        // Display Progress Dialog:
        final Dialog dialog = Constants.getProgressDialog(ctx, "");
        if (dialog != null) {
            dialog.show();
        }

        // Sends the auth and db tokens from Constants.appData with a GET and an empty body; the
        // listener callbacks close the progress dialog first.
        examListCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                true, Constants.appData.getDbToken(),
                "GET", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                // Dismiss Progress Dialog:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (response != null) {
                    String responseBody = response.getResponseBody();
                    try {
                        JSONObject body = new JSONObject(responseBody);
                        // The status is read as a string and compared case-insensitively; a
                        // missing "status", "data" or "examArray" throws JSONException, which the
                        // catch below handles.
                        if (body.getString("status").equalsIgnoreCase("true")){
                            JSONObject data = body.getJSONObject("data");
                            JSONArray jsonArray = data.getJSONArray("examArray");
                            int i;

                            int size = jsonArray.length();
                            // Cleared before refilling so that repeated fetches do not duplicate
                            // exams; an empty array leaves the list empty and shows a toast.
                            examList.clear();
                            if (size!=0){
                                for (i=0; i<size; i++){
                                    SelectItemsModel model = new SelectItemsModel();
                                    model.setExamId(jsonArray.getJSONObject(i).getString("id"));
                                    model.setExamName(jsonArray.getJSONObject(i).getString("exam"));
                                    examList.add(model);
                                }
                            } else {
                                Toast.makeText(ctx, "No Examination found!", Toast.LENGTH_SHORT).show();
                            }
                            //notify All
                            adapter.notifyDataSetChanged();
                        } else {
                            // Shows the server's "errmsg" when present, otherwise a fixed message;
                            // examList keeps its previous contents in this branch.
                            Toast.makeText(ctx, (body.has("errmsg") ? body.getString("errmsg") : "No Examination found!"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // Parse errors are only logged. If one happens partway through the loop,
                        // examList keeps the exams added before it.
                        e.printStackTrace();
                        Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                // Dismiss Progress Dialog:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (response != null) {
                    Log.e("Constraints", "onFailure: " + response.toString());
                    Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The exam list URL is built from the school code alone.
        examListCall.execute(BackEnd.GET_SP_EXAM_LIST_URL(Constants.appData.getSchoolCode()));
    }

    private void getReportCard(String examId) {
        // A previous report request that has not been cancelled is cancelled first, so only the
        // latest exam's response should fill the list.
        if ((reportCardCall != null) && (!reportCardCall.isCancelled())) {
            reportCardCall.cancel(true);
        }

        // Display Progress Dialog:
        final Dialog dialog = Constants.getProgressDialog(ctx, "");
        if (dialog != null) {
            dialog.show();
        }

        reportCardCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                true, Constants.appData.getDbToken(),
                "GET", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                // Dismiss Progress Dialog:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (response != null) {
                    String responseBody = response.getResponseBody();
                    try {
                        JSONObject body = new JSONObject(responseBody);
                        if (body.getString("status").equalsIgnoreCase("true")){
                            JSONObject data = body.getJSONObject("data");
                            JSONArray jsonArray = data.getJSONArray("reportArray");
                            int i;

                            int size = jsonArray.length();
                            // Rows are cleared before anything else is read, so a later parse
                            // error leaves an empty or partly filled list.
                            reportList.clear();

                            // Read before the rows and given to a new adapter. "2" hides the oral
                            // and total labels and columns and leaves the written ones; any other
                            // value, including empty, shows all three.
                            reportViewType = data.getString("type");
                            // The adapter keeps the type it was built with, so a new one takes
                            // this report's type.
                            rvAcademicReports.setAdapter(adapter = new RvAcademicReportsAdapter(reportList, reportViewType));
                            // Each row needs all seven keys: subject, then full marks and obtained
                            // marks for written, oral and total. A missing key throws and stops
                            // the loop, leaving only the rows added before it.
                            if (size!=0){
                                for (i=0; i<size; i++){
                                    AcademicReportsModel model = new AcademicReportsModel();
                                    model.setSubject(jsonArray.getJSONObject(i).getString("subject"));

                                    model.setWrittenFM(jsonArray.getJSONObject(i).getString("fullWritten"));
                                    model.setWrittenMO(jsonArray.getJSONObject(i).getString("written"));

                                    model.setOralFM(jsonArray.getJSONObject(i).getString("fullOral"));
                                    model.setOralMO(jsonArray.getJSONObject(i).getString("oral"));

                                    model.setTotalFM(jsonArray.getJSONObject(i).getString("fullTotal"));
                                    model.setTotalMO(jsonArray.getJSONObject(i).getString("total"));
                                    reportList.add(model);
                                }
                            } else {
                                // An empty report array shows a toast, but the column visibility
                                // below is still applied from the type.
                                Toast.makeText(ctx, "No report card found!", Toast.LENGTH_SHORT).show();
                                reportList.clear();
                                adapter.notifyDataSetChanged();
                            }



                          //Check what should be visible and hidden
                            if (reportViewType.equalsIgnoreCase("2")){
                                //hide oral and total
                                tvOral.setVisibility(View.GONE);
                                layoutOral.setVisibility(View.GONE);

                                tvWritten.setVisibility(View.VISIBLE);
                                layoutWritten.setVisibility(View.VISIBLE);

                                tvTotal.setVisibility(View.GONE);
                                layoutTotal.setVisibility(View.GONE);

                            } else {
                                //show
                                tvOral.setVisibility(View.VISIBLE);
                                layoutOral.setVisibility(View.VISIBLE);

                                tvWritten.setVisibility(View.VISIBLE);
                                layoutWritten.setVisibility(View.VISIBLE);

                                tvTotal.setVisibility(View.VISIBLE);
                                layoutTotal.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // On a false status the rows are cleared, while the column visibility
                            // keeps whatever the previous report set.
                            Toast.makeText(ctx, (body.has("errmsg") ? body.getString("errmsg") : "No report card found!"), Toast.LENGTH_SHORT).show();
                            reportList.clear();
                        }
                        //notify All
                        adapter.notifyDataSetChanged();

                    } catch (JSONException e) {
                        // Parse errors are only logged, and the list is not notified on this path.
                        e.printStackTrace();
                        Log.e("Constraints", "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                // Dismiss Progress Dialog:
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                if (response != null) {
                    Log.e("Constraints", "onFailure: " + response.toString());
                    // Shows the response message from the failed call; the current rows and
                    // columns stay as they were.
                    Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The report URL combines the school code, class id, Rcode and SpClass from
        // Constants.appData with the chosen examId.
        reportCardCall.execute(BackEnd.GET_SP_REPORT_CARD(Constants.appData.getSchoolCode(), Constants.appData.getClassId(), Constants.appData.getRcode(), Constants.appData.getSpClass(), examId));
    }
}
