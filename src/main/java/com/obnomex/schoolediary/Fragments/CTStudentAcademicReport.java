/*
 * Shows one student's academic report for a single exam: a header with photo, name, class, roll
 * and exam name, and below it a list of per-subject rows. The header values arrive through the
 * fragment's argument bundle. onCreateView inflates the layout once, fills the header, attaches
 * the adapter to a shared list, then posts a JSON request whose callback rebuilds that list and
 * refreshes the adapter. onDestroy cancels a request that is still running, and the host activity
 * must implement Communicator because onAttach casts the context to it.
 */
package com.obnomex.schoolediary.Fragments;

import android.content.Context;
import android.os.AsyncTask;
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
import com.obnomex.schoolediary.Adapters.RvCTStudentAcademicReportAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.CTAcademicReportsModel;
import com.obnomex.schoolediary.Models.CTStudentAcademicReportModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTStudentAcademicReport extends Fragment {

    private static final String TAG = "CTStudentAcademicReport";
    private Context ctx;
    private Communicator communicator;
    /**
     * Kept across onCreateView calls, so coming back to this fragment reuses the inflated layout
     * without reading the arguments again or sending another request.
     */
    private View view;
    private CircleImageView ivImage;
    private TextView tvName, tvClass, tvRoll, tvExamName;
    private CTAcademicReportsModel model;
    private RecyclerView rvCTStudentAcademicReport;
    private SkeletonScreen skeletonScreen;
    private RvCTStudentAcademicReportAdapter adapter;
    /**
     * The adapter holds this same list instance, so the response handler clears and refills it in
     * place instead of building a new adapter.
     */
    private final List<CTStudentAcademicReportModel> list = new ArrayList<>();
    /**
     * These start empty so they hold a value even without arguments; examId is sent in the request
     * body, and classSec and examName are shown in the header.
     */
    private String examId = "", classSec = "", examName = "";
    /**
     * Holds the request in flight so that a later request or onDestroy can cancel it.
     */
    private AsyncCall academicReportCall;

    public CTStudentAcademicReport() {

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The context is saved for toasts and string lookups inside the network callbacks, which
        // run after onAttach.
        ctx = context;
        // Throws ClassCastException if the host activity does not implement Communicator.
        communicator = (Communicator)context;
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The action bar and drawer are set on every onCreateView, even when the cached view is
        // reused, so the host matches this screen each time it is shown.
        communicator.setActionBarType(1);
        communicator.setDrawerEnabled(false);

        communicator.setActionBarText(getString(R.string.academic_report));

        if (view == null) {
            view = inflater.inflate(R.layout.fragment_ctstudent_academic_report, container, false);
            if (getArguments() != null) {
                // initUi and the request both dereference model, so the "model" argument must be
                // supplied.
                model = (CTAcademicReportsModel) getArguments().getSerializable("model");
                examId = getArguments().getString("examId");
                classSec = getArguments().getString("classSec");
                examName = getArguments().getString("examName");
            }
            // Must run before initUi and the adapter setup, because both read the view fields it
            // assigns.
            initViews(view);

            initClicks();
            initUi();

            adapter = new RvCTStudentAcademicReportAdapter(list);
            rvCTStudentAcademicReport.setLayoutManager(new LinearLayoutManager(ctx));
            rvCTStudentAcademicReport.setAdapter(adapter);

            // Runs after the adapter is attached, because the skeleton binds to the same
            // RecyclerView and adapter.
            getSingleStudentAcademicReport();
        }

        return view;
    }

    private void initUi() {
        String url = model.getStdImageUrl();
        // An empty URL shows the default icon directly, and a URL that fails to load falls back to
        // the same icon through Picasso's error drawable.
        if (url.equalsIgnoreCase("")) {
            ivImage.setImageResource(R.drawable.ic_user);
        } else {
            Picasso.get().load(url).error(R.drawable.ic_user).into(ivImage);
        }
        tvName.setText(model.getStdName());
        // With classSec "5A", this shows the class label followed by " : 5A".
        tvClass.setText(getString(R.string.class_) + " : " + classSec);
        tvRoll.setText(getString(R.string.roll) + " : " + model.getStdRoll());
        tvExamName.setText(examName);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Only a call that is not already cancelled is cancelled, and passing true lets a running
        // background thread be interrupted.
        if (academicReportCall != null && !academicReportCall.isCancelled()) {
            academicReportCall.cancel(true);
        }
        super.onDestroy();
    }

    private void initClicks() {
    }

    private void initViews(View view) {
        rvCTStudentAcademicReport = view.findViewById(R.id.rvCtStudentAcademicReport);
        ivImage = view.findViewById(R.id.ivImg);
        tvName = view.findViewById(R.id.tvName);
        tvClass = view.findViewById(R.id.tvClass);
        tvRoll = view.findViewById(R.id.tvRoll);
        tvExamName = view.findViewById(R.id.tvExamName);
    }

    private void getSingleStudentAcademicReport() {
        try {

            // The skeleton covers the list until a response hides it.
            skeletonScreen = Skeleton.bind(rvCTStudentAcademicReport)
                    .adapter(adapter)
                    .duration(800)
                    .shimmer(true)
                    .angle(30)
                    .color(R.color.white)
                    .show();

            // Request body: the school code and active session come from the shared app data, cid
            // from the student model, and exam from the examId argument.
            JSONObject jsonMain = new JSONObject();
            jsonMain.put("schoolCode", Constants.appData.getSchoolCode());
            jsonMain.put("token", "YOUR_API_TOKEN");
            jsonMain.put("cid", model.getCid());
            jsonMain.put("sessionCode", Constants.appData.getActiveSessionName());
            jsonMain.put("exam", examId);

            // Any earlier call is cancelled, so only one callback can clear and refill the shared
            // list.
            if (academicReportCall != null && !academicReportCall.isCancelled()) {
                academicReportCall.cancel(true);
            }

            Constants.getProgressDialog(ctx, "");
            Log.e("getAcademicReportJson: ", jsonMain.toString() + " Url: " + BackEnd.ACADEMIC_REPORT_SINGLE_STUDENT_URL());

            // Both tokens come from the shared app data, and the body is sent as a POST. The URL
            // is supplied when the call is executed.
            academicReportCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST", jsonMain.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {

                    // A null response falls through with no UI change.
                    if (response != null) {
                        String responseBody = response.getResponseBody();
                        try {
                            JSONObject mainObject = new JSONObject(responseBody);
                            // Only an "error" value of 0 is treated as success. A body without
                            // that key throws JSONException, which is handled by the catch below.
                            int error = mainObject.getInt("error");
                            if (error == 0) {
                                JSONObject responseObject = mainObject.getJSONObject("response");
                                JSONArray listJsonArray = responseObject.getJSONArray("list");
                                int listJsonArrayLen = listJsonArray.length();

                                // The list is cleared before filling, so a repeated response
                                // replaces rows instead of appending: a "list" of 3 entries leaves
                                // exactly 3 rows.
                                list.clear();
                                for (int i = 0; i < listJsonArrayLen; i++) {
                                    CTStudentAcademicReportModel object = new CTStudentAcademicReportModel();
                                    // Each field is read with getString, so an entry missing any
                                    // of the four keys throws JSONException into the catch below.
                                    object.setSubject(listJsonArray.getJSONObject(i).getString("subject"));
                                    object.setTotal(listJsonArray.getJSONObject(i).getString("total"));
                                    object.setPercentage(listJsonArray.getJSONObject(i).getString("percentage"));
                                    object.setGrade(listJsonArray.getJSONObject(i).getString("grade"));
                                    list.add(object);
                                }
                                // The skeleton is hidden before the adapter is notified, so the
                                // real rows replace the placeholder.
                                skeletonScreen.hide();
                                adapter.notifyDataSetChanged();
                            } else {
                                String errMsg = "";
                                // The server's errmsg is preferred, and the generic string is used
                                // only when that key is absent.
                                if (mainObject.has("errmsg"))
                                    errMsg = mainObject.getString("errmsg");
                                else
                                    errMsg = ctx.getString(R.string.something_went_wrong);
                                skeletonScreen.hide();
                                Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // The skeleton is hidden on every failure, but the toast appears only when a
                    // response object was passed.
                    skeletonScreen.hide();
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // THREAD_POOL_EXECUTOR lets this call run alongside other AsyncTasks instead of
            // queuing on the default serial executor, and the report URL is passed as the task
            // parameter.
            academicReportCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    BackEnd.ACADEMIC_REPORT_SINGLE_STUDENT_URL());

        } catch (JSONException e) {
            // This catch covers only building the request body; parsing errors in the callbacks
            // are caught inside onSuccess.
            e.printStackTrace();
            Log.e(TAG, "getExamListEx: " + e.getLocalizedMessage());
        }

    }
}
