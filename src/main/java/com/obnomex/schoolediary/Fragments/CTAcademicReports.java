/*
 * Shows a class teacher's academic report for one class-section and one exam. Opening the view
 * starts a chain of two requests: the class-section list loads first, and only when it succeeds
 * does the exam list load. The user picks a class and an exam from a shared chooser dialog. Each
 * row tap stores the choice in fields at once, and OK fetches the student report only when both
 * choices exist. The result fills `list`, which the RecyclerView adapter shares, and tapping a
 * student row opens `CTStudentAcademicReport` with the chosen exam and class-section.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.ExamListAdapter;
import com.obnomex.schoolediary.Adapters.RvCTAcademicReportsAdapter;
import com.obnomex.schoolediary.Adapters.RvSelectItemAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.CTAcademicReportsModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The report-list adapter and the exam-list adapter call back into this fragment through its
 * interfaces. It also handles clicks on the two chooser buttons itself.
 */
public class CTAcademicReports extends Fragment implements RvCTAcademicReportsAdapter.OnClickHelper, ExamListAdapter.OnItemClickHelper, View.OnClickListener {
    private static final String TAG = "CTAcademicReportsModel";
    private View view;
    private Context ctx;
    private Communicator communicator;
    private RecyclerView rvCTAcademicReports;
    private RvCTAcademicReportsAdapter adapter;
    /**
     * The report adapter holds this same list instance. It is cleared and refilled in place, so
     * each refill must be followed by `notifyDataSetChanged`.
     */
    private final List<CTAcademicReportsModel> list = new ArrayList<>();
    private SkeletonScreen skeletonScreen;
    private LinearLayout btChooseClass, btChooseExam;
    private TextView tvChooseClass, tvChooseExam;
    private RvSelectItemAdapter selectionAdapter;
    /**
     * The chooser dialogs build their adapters on these same lists, so the selected flags set in
     * `selectClass`/`selectExam` persist between dialog openings.
     */
    private final List<SelectItemsModel> classList = new ArrayList<>();
    private final List<SelectItemsModel> examList = new ArrayList<>();
    private ExamListAdapter examAdapter;
    /**
     * Both flags are set only by tapping a row in the chooser and are never reset, so once each
     * has been chosen, every later OK press fetches a report.
     */
    private boolean isClassSelected = false, isExamSelected = false;
    /**
     * These hold the two parts of a "class-section" string such as "10-A". They are sent in the
     * report request and joined again for the next screen.
     */
    private String selectedClass = "", selectedSec = "";
    private String selectedExamId = "", selectedExamName = "";
    /**
     * Each fetch cancels the still-running request of the same kind before starting a new one.
     */
    private AsyncCall classSecListCall, examListCall, academicReportCall;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        ctx = context;
        // The host activity must implement `Communicator`, or this cast throws
        // `ClassCastException`.
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sits outside the `view == null` check, so the action bar is reset every time this
        // fragment's view is shown again, including on return from the back stack.
        communicator.setActionBarText(getString(R.string.academic_report));
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        // The inflated view is kept in a field, so a return from the back stack reuses it with its
        // lists and selections and makes no new requests.
        if (view == null) {
            // get view reference
            view = inflater.inflate(R.layout.fragment_ctacademic_reports, container, false);

            // init views
            initViews(view);
            initClicks();

            list.clear();
            examList.clear();

            // dummy exams
            for (int i = 0; i < 4; ) {
                SelectItemsModel item = new SelectItemsModel();
                item.setName(String.format(Locale.ENGLISH, "Exam %d", ++i));
                examList.add(item);
            }

            adapter = new RvCTAcademicReportsAdapter(list, this);
            rvCTAcademicReports.setLayoutManager(new LinearLayoutManager(ctx));
            rvCTAcademicReports.setAdapter(adapter);

            // Starts the request chain; the exam list is requested only from this call's success
            // path.
            getAllClassSection(Constants.appData.getActiveSessionCode());
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        rvCTAcademicReports = view.findViewById(R.id.rvCTAcademicReports);
        btChooseClass = view.findViewById(R.id.btChooseClass);
        btChooseExam = view.findViewById(R.id.btChooseExam);
        tvChooseClass = view.findViewById(R.id.tvChooseClass);
        tvChooseExam = view.findViewById(R.id.tvChooseExam);
    }

    private void initClicks() {
        btChooseClass.setOnClickListener(this);
        btChooseExam.setOnClickListener(this);
    }

    @Override
    public void onItemClicked(int pos) {
        // -1 means the adapter had no valid position for the tap, so nothing opens.
        if (pos > -1) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", list.get(pos));
            bundle.putString("examId", selectedExamId);
            // Joins the split parts again with "-", for example "10" and "A" give "10-A".
            bundle.putString("classSec", selectedClass + "-" + selectedSec);
            bundle.putString("examName", selectedExamName);
            CTStudentAcademicReport report = new CTStudentAcademicReport();
            report.setArguments(bundle);
            communicator.openFragment(report, "CTStudentAcademicReport");
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btChooseClass:
                // open dialog with string
                openDialog("CHOOSE CLASS");
                break;
            case R.id.btChooseExam:
                // open dialog with string
                openDialog("CHOOSE EXAM");
                break;

            default:
                break;
        }
    }

    /**
     * Builds a non-cancellable dialog that the back key and outside touches cannot close, so it
     * closes only through Cancel or OK. The header string decides which list it shows.
     */
    private void openDialog(String selectionString) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View lay = getLayoutInflater().inflate(R.layout.dialog_choose_exam, null);
        builder.setView(lay);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // init views of dialog

        TextView tvHeader = lay.findViewById(R.id.tvHeader);
        RecyclerView rvSelectExams = lay.findViewById(R.id.rvSelectExams);
        TextView btCancel = lay.findViewById(R.id.btCancel);
        TextView btOk = lay.findViewById(R.id.btOk);

        tvHeader.setText(selectionString);

        // A new adapter is built each time the dialog opens and stored in a field, so
        // `selectClass`/`selectExam` can refresh whichever one is on screen.
        if (selectionString.equals("CHOOSE CLASS")) {
            selectionAdapter = new RvSelectItemAdapter(classList, new RvSelectItemAdapter.OnItemClickHelper() {
                @Override
                public void onClickHelper(int pos) {
                    if (pos > -1) {
                        selectClass(pos);
                    }
                }
            });
        } else if (selectionString.equals("CHOOSE EXAM")) {
            examAdapter = new ExamListAdapter(examList, new ExamListAdapter.OnItemClickHelper() {
                @Override
                public void onClickHelper(int pos) {
                    if (pos > -1) {
                        selectExam(pos);
                    }
                }
            });
        }

        // Any header other than "CHOOSE CLASS" gets the exam adapter.
        if (selectionString.equalsIgnoreCase("CHOOSE CLASS")) {
            rvSelectExams.setLayoutManager(new LinearLayoutManager(ctx));
            rvSelectExams.setAdapter(selectionAdapter);
        } else {
            rvSelectExams.setLayoutManager(new LinearLayoutManager(ctx));
            rvSelectExams.setAdapter(examAdapter);
        }

        // Cancel only closes the dialog. A row already tapped has set its label, flag and ids, and
        // those remain.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK closes the dialog and then asks for the report, which runs only if both a
                // class and an exam have been chosen.
                dialog.dismiss();

                // show student list
                shouldShowStudentList();
            }
        });
    }

    private void selectExam(int position) {
        // `i++ == position` compares the old value of `i`, so only the row at `position` ends up
        // selected. For example, position 2 over four rows gives false, false, true, false.
        for (int i = 0; i < examList.size(); ) {
            examList.get(i).setSelected(i++ == position);
        }

        // `examAdapter` is always set here, because rows can only be tapped inside the dialog that
        // `openDialog` created.
        examAdapter.notifyDataSetChanged();
        tvChooseExam.setText(examList.get(position).getExamName());
        isExamSelected = true;
        // The exam id becomes the "exam" field of the report request and the "examId" argument of
        // the student screen.
        selectedExamId = examList.get(position).getExamId();
        selectedExamName = examList.get(position).getExamName();
    }

    private void selectClass(int position) {
        for (int i = 0; i < classList.size(); ) {
            classList.get(i).setSelected(i++ == position);
        }

        selectionAdapter.notifyDataSetChanged();
        tvChooseClass.setText(classList.get(position).getClassSec());
        // Splits "10-A" into class "10" and section "A"; any third token is ignored. The string
        // needs at least two parts, or `nextToken` throws `NoSuchElementException`.
        StringTokenizer st = new StringTokenizer(classList.get(position).getClassSec(), "-");
        selectedClass = st.nextToken();
        selectedSec = st.nextToken();
        isClassSelected = true;
    }

    private void shouldShowStudentList() {
        // OK with only one of the two choices made does nothing.
        if (isClassSelected && isExamSelected) {
            getStudentAcademicReport();
        }
    }

    /**
     * Posts the session code and staff id and fills `classList` from `response.as_class_teacher`,
     * an array of plain "class-section" strings. On success it goes on to request the exam list.
     */
    public void getAllClassSection(String sessionCode) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("session_code", sessionCode);
            jsonObject.put("tid", Constants.appData.getStaffId());

            if (classSecListCall != null && !classSecListCall.isCancelled()) {
                classSecListCall.cancel(true);
            }

            // The progress dialog is shown only while the activity is alive, and it is dismissed
            // in both callbacks.
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            // make api call and get list
            Log.e("getClassSecJson: ", jsonObject.toString() + " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
            classSecListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        String s = response.getResponseBody();
                        try {
                            JSONObject jsonObject1 = new JSONObject(s);
                            JSONArray itemJsonArray = jsonObject1.getJSONObject("response").getJSONArray("as_class_teacher");
                            int n = itemJsonArray.length();

                            // empty list
                            classList.clear();
                            for (int i = 0; i < n; ) {
                                SelectItemsModel item = new SelectItemsModel();
                                item.setClassSec(itemJsonArray.getString(i++));
                                classList.add(item);
                            }

                            // If parsing throws before this line, the exam list is never requested
                            // and `examList` keeps its earlier contents.
                            getAllExamList();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // A null failure response only closes the progress dialog and shows no toast.
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            classSecListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getClassSecJSonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts the school code and replaces `examList` with the objects in `response.list`. It reads
     * "id" into the exam id and "exam" into the exam name.
     */
    public void getAllExamList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("scode", Constants.appData.getSchoolCode());

            if (examListCall != null && !examListCall.isCancelled()) {
                examListCall.cancel(true);
            }

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            // make api call and get list
            Log.e("getExamListJson: ", jsonObject.toString() + " Url: " + BackEnd.ACADEMIC_REPORT_EXAM_URL());
            examListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        String s = response.getResponseBody();
                        try {
                            JSONObject jsonObject1 = new JSONObject(s);
                            JSONArray itemJsonArray = jsonObject1.getJSONObject("response").getJSONArray("list");
                            int n = itemJsonArray.length();

                            // empty list
                            examList.clear();
                            for (int i = 0; i < n; ) {
                                SelectItemsModel item = new SelectItemsModel();
                                item.setExamId(itemJsonArray.getJSONObject(i).getString("id"));
                                // `i` advances only on this last read, so both fields come from
                                // the same array element.
                                item.setExamName(itemJsonArray.getJSONObject(i++).getString("exam"));
                                examList.add(item);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            examListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.ACADEMIC_REPORT_EXAM_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getExamListEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Shows a shimmering skeleton over the report list while it posts school, session, class,
     * section and exam id. It then rebuilds `list` from the response.
     */
    private void getStudentAcademicReport() {
        skeletonScreen = Skeleton.bind(rvCTAcademicReports)
                .adapter(adapter)
                .duration(800)
                .shimmer(true)
                .angle(30)
                .color(R.color.white)
                .show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("schoolCode", Constants.appData.getSchoolCode());
            jsonObject.put("sessionCode", Constants.appData.getRcode());
            jsonObject.put("stdClass", selectedClass);
            jsonObject.put("stdSection", selectedSec);
            jsonObject.put("exam", selectedExamId);

            // Cancels any report request still running, so a quick second OK does not leave two
            // requests in flight.
            if (academicReportCall != null && !academicReportCall.isCancelled()) {
                academicReportCall.cancel(true);
            }

            Constants.getProgressDialog(ctx, "");

            // make api call and get list
            Log.e("getAcademicReportJson: ", jsonObject.toString() + " Url: " + BackEnd.ACADEMIC_REPORT_STUDENTS_LIST());
            academicReportCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        String s = response.getResponseBody();
                        try {
                            JSONObject jsonObject1 = new JSONObject(s);
                            // A body without "error" throws here and goes to the catch path, which
                            // hides the skeleton and shows a toast.
                            int error = jsonObject1.getInt("error");

                            // empty list
                            list.clear();
                            if (error == 0) {
                                JSONArray itemJsonArray = jsonObject1.getJSONObject("response").getJSONArray("list");
                                int n = itemJsonArray.length();
                                for (int i = 0; i < n; ) {
                                    CTAcademicReportsModel item = new CTAcademicReportsModel();
                                    item.setStdRoll(itemJsonArray.getJSONObject(i).getString("stdRoll"));
                                    item.setStdId(itemJsonArray.getJSONObject(i).getString("stdId"));
                                    item.setStdName(itemJsonArray.getJSONObject(i).getString("stdName"));
                                    item.setStdImageUrl(itemJsonArray.getJSONObject(i).getString("stdImageUrl"));
                                    item.setTotalMarks(itemJsonArray.getJSONObject(i).getString("totalMarks"));
                                    item.setPercentage(itemJsonArray.getJSONObject(i).getString("percentage"));
                                    // `i` advances only on this last read, so all seven fields
                                    // come from the same element.
                                    item.setCid(itemJsonArray.getJSONObject(i++).getString("cid"));
                                    list.add(item);
                                }

                                adapter.notifyDataSetChanged();
                            } else {
                                // Shows the server's "errmsg" when present, otherwise the generic
                                // message.
                                Toast.makeText(ctx, jsonObject1.has("errmsg") ? jsonObject1.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                            // After the skeleton is hidden the real adapter is back in place, so
                            // it is notified again to draw the current rows.
                            skeletonScreen.hide();
                            adapter.notifyDataSetChanged();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                            skeletonScreen.hide();
                            adapter.notifyDataSetChanged();
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // A failure hides the skeleton but leaves `list` as it was.
                    skeletonScreen.hide();
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            academicReportCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.ACADEMIC_REPORT_STUDENTS_LIST());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getExamListEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Exam taps inside the chooser go through the anonymous listener made in `openDialog`, so this
     * callback does nothing.
     */
    @Override
    public void onClickHelper(int pos) {
    }
}
