/*
 * Lets a teacher choose one of their class-sections, load today's attendance rows for it, mark
 * each student present, absent or late with optional remarks, and submit the whole sheet. The
 * first onCreateView builds the view, fixes today's date and requests the class-section labels
 * into classList. The choose-class dialog shows classList, a tap writes the label into tvClass,
 * and OK splits that label to call getAllStudentList. That call refills list, which the row
 * adapter shares and the click callbacks edit in place. Submit serializes list with the same date,
 * and each request kind cancels its own still-running predecessor.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvSelectItemAdapter;
import com.obnomex.schoolediary.Adapters.RvTakeAttendanceAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.Models.TakeAttendanceModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for row toggles from the attendance adapter, for its own two buttons, and
 * for item taps in the class selection dialog.
 */
public class TakeAttendance extends Fragment implements RvTakeAttendanceAdapter.OnClickHelper, View.OnClickListener, RvSelectItemAdapter.OnItemClickHelper {
    private static final String TAG = "TakeAttendance";
    /**
     * Cached so that later onCreateView calls return the same view with its loaded rows instead of
     * inflating again.
     */
    private View view;
    private RecyclerView rvTakeAttendance;
    private RvTakeAttendanceAdapter adapter;
    /**
     * The same instance is handed to RvTakeAttendanceAdapter, so it must be cleared and refilled
     * in place, never reassigned. Status fields hold the strings "0" or "1".
     */
    private final List<TakeAttendanceModel> list = new ArrayList<>();
    /**
     * Filled by the class-section response and shown by every selection dialog; each dialog wraps
     * this same list in a new adapter.
     */
    private final List<SelectItemsModel> classList = new ArrayList<>();
    private RvSelectItemAdapter selectionAdapter;
    private Context ctx;
    private LinearLayout btChooseClass;
    private TextView tvClass;
    /**
     * Formatted once as yyyy-MM-dd when the view is first built, and sent both when loading and
     * when submitting, so both requests always name the same day.
     */
    private String currentDate = "";
    private SkeletonScreen skeletonScreen;
    private Button btnSubmit;
    /**
     * This field, studentListCall and updateAttendanceCall each keep the last request of their
     * kind, so a new request of that kind can cancel one still running.
     */
    private AsyncCall classSecListCall;
    private Communicator communicator;
    private AsyncCall studentListCall;
    private AsyncCall updateAttendanceCall;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The host context must implement Communicator, or this cast throws ClassCastException
        // during attach.
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating, date formatting and the class-section request run only the first time; later
        // calls skip them and reuse the cached view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_take_attendance, container, false);
            initViews(view);
            initClicks();

            Calendar calendar = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            currentDate = simpleDateFormat.format(calendar.getTime());

            // The response only fills classList, which the selection dialog reads later, so
            // starting the request before the row adapter exists is fine.
            getAllClassSection(Constants.appData.getActiveSessionCode());

            list.clear();
            rvTakeAttendance.setLayoutManager(new LinearLayoutManager(ctx));
            adapter = new RvTakeAttendanceAdapter(ctx, list, this);
            rvTakeAttendance.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        rvTakeAttendance = view.findViewById(R.id.rvTakeAttendance);
        btChooseClass = view.findViewById(R.id.btChooseClass);
        tvClass = view.findViewById(R.id.tvClass);
        btnSubmit = view.findViewById(R.id.btnSubmit);
    }

    private void initClicks() {
        btChooseClass.setOnClickListener(this);
        btnSubmit.setOnClickListener(this);
    }

    @Override
    public void onPresentClicked(int pos) {
        if (pos > -1) {
            if (list.get(pos).getPresentStatus().equalsIgnoreCase("0")) {
                list.get(pos).setPresentStatus("1");
                list.get(pos).setAbsentStatus("0");
            } else {
                list.get(pos).setPresentStatus("0");
                list.get(pos).setLateStatus("0");
            }

            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onAbsentClicked(int pos) {
        if (pos > -1) {
            if (list.get(pos).getAbsentStatus().equalsIgnoreCase("0")) {
                list.get(pos).setAbsentStatus("1");
                list.get(pos).setPresentStatus("0");
                list.get(pos).setLateStatus("0");
            } else {
                list.get(pos).setAbsentStatus("0");
            }

            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onLateClicked(int pos) {
        if (pos > -1) {
            list.get(pos).setAbsentStatus("0");
            if (list.get(pos).getPresentStatus().equalsIgnoreCase("1")) {
                if (list.get(pos).getLateStatus().equalsIgnoreCase("0")) {
                    list.get(pos).setLateStatus("1");
                } else {
                    list.get(pos).setLateStatus("0");
                }
            }
            adapter.notifyItemChanged(pos);
        }
    }

    @Override
    public void onCbClicked(int pos) {
        if (pos > -1) {
            if (list.get(pos).getPresentStatus().equalsIgnoreCase("1") ||
                    list.get(pos).getAbsentStatus().equalsIgnoreCase("1") ||
                    list.get(pos).getLateStatus().equalsIgnoreCase("1")) {
                openRemarksDialog(pos);
            } else {
                Toast.makeText(ctx, "Please add attendance", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The dialog is prefilled with the row's current remarks. OK stores the trimmed text and
     * refreshes the list, while Cancel drops any edits. Back and outside touches are disabled, so
     * only these two buttons close it.
     */
    private void openRemarksDialog(final int pos) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = getLayoutInflater().inflate(R.layout.dialog_remarks, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText etRemarks = view.findViewById(R.id.etRemarks);
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOk = view.findViewById(R.id.btOk);

        etRemarks.setText(list.get(pos).getRemarks());

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                list.get(pos).setRemarks(etRemarks.getText().toString().trim());
                adapter.notifyDataSetChanged();
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btChooseClass: {
                openSelectionDialog("CHOOSE CLASS");
                break;
            }

            case R.id.btnSubmit:
                updateStudentAttendance();
                break;

        }
    }

    /**
     * The header text is fixed, so the title argument does not change it. Choosing a row does not
     * close the dialog; onClickHelper has already copied the label into tvClass, and OK works from
     * that text rather than from the adapter.
     */
    private void openSelectionDialog(String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = getLayoutInflater().inflate(R.layout.dialog_choose_exam, null);
        builder.setView(view);
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView tvHeader = view.findViewById(R.id.tvHeader);
        RecyclerView rvSelectExams = view.findViewById(R.id.rvSelectExams);
        TextView btOk = view.findViewById(R.id.btOk);
        TextView btCancel = view.findViewById(R.id.btCancel);

        tvHeader.setText("Select Class");
        rvSelectExams.setLayoutManager(new LinearLayoutManager(ctx));
        selectionAdapter = new RvSelectItemAdapter(classList, this);
        rvSelectExams.setAdapter(selectionAdapter);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String classSec = tvClass.getText().toString().trim();
                // While tvClass still shows the placeholder string, no class has been chosen, so
                // no request is made.
                if (classSec.equalsIgnoreCase(getResources().getString(R.string.select_class_section))) {
                    Toast.makeText(ctx, "Select class", Toast.LENGTH_SHORT).show();
                } else {
                    // The label is split at its last hyphen. For "VII-A-English", lastPos points
                    // at the second hyphen, giving "VII-A" as the class and "-English" with the
                    // hyphen removed as "English", which is sent as the section. The label must
                    // contain a hyphen.
                    int lastPos = classSec.lastIndexOf("-");
                    String subName = classSec.substring(0, lastPos);
                    String mediumName = classSec.substring(lastPos).replace("-", "");
                    getAllStudentList(Constants.appData.getActiveSessionCode(), subName, currentDate, mediumName);
                }
            }
        });
    }


    @Override
    public void onClickHelper(int pos) {
        if (pos > -1) {
            for (int i = 0; i < classList.size(); i++) {
                classList.get(i).setSelected(i == pos);
            }
            selectionAdapter.notifyDataSetChanged();
            tvClass.setText(classList.get(pos).getClassSec());
        }
    }

    /**
     * Posts the session code and staff id. Both as_class_teacher and as_subject_teacher must be
     * present; if either is missing, JSONException is logged and classList keeps its earlier
     * content because the clear comes after both reads. Only as_class_teacher strings become
     * selectable entries.
     */
    public void getAllClassSection(String active_session_code) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("session_code", active_session_code);
            jsonObject.put("tid", Constants.appData.getStaffId());

            if (classSecListCall != null) {
                if (!classSecListCall.isCancelled()) {
                    classSecListCall.cancel(true);
                }
            }

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            // The progress dialog is shown only while the activity is not finishing.
            if (!(getActivity().isFinishing())) {
                dialog.show();
            }

            Log.e("getClassSecJson: ", jsonObject.toString() + " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
            classSecListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {

                    // The spinner is dismissed first in both callbacks, so it goes away whatever
                    // the outcome.
                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String successMsg = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(successMsg);
                            // Expected shape is an object whose "response" holds the two string
                            // arrays.
                            JSONObject mainRes = jsonObject.getJSONObject("response");

                            JSONArray as_class_teacher = mainRes.getJSONArray("as_class_teacher");
                            JSONArray as_subject_teacher = mainRes.getJSONArray("as_subject_teacher");

                            int c_length = as_class_teacher.length();
                            as_subject_teacher.length();

                            classList.clear();
                            for (int i = 0; i < c_length; i++) {
                                SelectItemsModel model = new SelectItemsModel();
                                model.setClassSec(as_class_teacher.getString(i));
                                classList.add(model);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {

                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Uses the thread-pool executor, so this request can run alongside other AsyncTasks
            // instead of waiting in the default serial queue used by the other two calls.
            classSecListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getClassSecJSonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * The session code arrives as sid and is sent under that key, with the class as sclass and the
     * section as sections. A shimmer skeleton covers the row list until a callback or a JSON build
     * failure hides it.
     */
    public void getAllStudentList(String sid, String class_sec, String current_date, String section) {
        skeletonScreen = Skeleton.bind(rvTakeAttendance)
                .adapter(adapter)
                .duration(800)
                .shimmer(true)
                .angle(30)
                .color(R.color.white)
                .show();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", sid);
            jsonObject.put("sclass", class_sec);
            jsonObject.put("attendance_date", current_date);
            jsonObject.put("sections", section);

            if (studentListCall != null) {
                if (!studentListCall.isCancelled()) {
                    studentListCall.cancel(true);
                }
            }

            Constants.getProgressDialog(ctx, "");

            Log.e("attendanceJson: ", jsonObject.toString() + " Url: " + BackEnd.GET_ALL_STUDENT_ATTENDANCE_LIST_URL());
            studentListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {

                    skeletonScreen.hide();

                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String successMsg = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(successMsg);
                            // An error of 0 means success. Any other value shows errmsg if
                            // present, or the generic message, and leaves list untouched.
                            int error = jsonObject.getInt("error");
                            if (error == 0) {
                                JSONArray mainRes = jsonObject.getJSONArray("response");
                                int mainResLength = mainRes.length();
                                // List is cleared only after a successful response, so a failed
                                // reload keeps the previous class's rows on screen.
                                list.clear();
                                if (mainResLength != 0) {
                                    for (int i = 0; i < mainResLength; i++) {
                                        TakeAttendanceModel model = new TakeAttendanceModel();
                                        model.setStdClassId(mainRes.getJSONObject(i).getString("student_class_id"));
                                        model.setStdId(mainRes.getJSONObject(i).getString("student_id"));
                                        model.setStdName(mainRes.getJSONObject(i).getString("student_name"));
                                        model.setPresentStatus(mainRes.getJSONObject(i).getString("present_status"));
                                        model.setAbsentStatus(mainRes.getJSONObject(i).getString("absent_status"));
                                        model.setLateStatus(mainRes.getJSONObject(i).getString("late_status"));
                                        model.setRemarks(mainRes.getJSONObject(i).getString("attendance_remarks"));

                                        model.setStdAttendanceId(mainRes.getJSONObject(i).getString("student_attendance_id"));
                                        model.setStdRoll(mainRes.getJSONObject(i).getString("roll_no"));

                                        // An empty image_url is stored as "NA" rather than as an
                                        // empty string.
                                        if (mainRes.getJSONObject(i).getString("image_url").equalsIgnoreCase("")) {
                                            model.setStdImg("NA");
                                        } else {
                                            model.setStdImg(mainRes.getJSONObject(i).getString("image_url"));
                                        }

                                        list.add(model);
                                    }
                                    // The submit button is made visible only here, when at least
                                    // one student came back. An empty result leaves its visibility
                                    // as it was.
                                    btnSubmit.setVisibility(View.VISIBLE);
                                } else {
                                    Toast.makeText(ctx, ctx.getString(R.string.noStudentRecordFound), Toast.LENGTH_SHORT).show();
                                }
                                skeletonScreen.hide();

                                // Runs for empty results too, so rows from a previously loaded
                                // class disappear.
                                adapter.notifyDataSetChanged();

                            } else {
                                String errMsg = jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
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

                    skeletonScreen.hide();

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            studentListCall.execute(BackEnd.GET_ALL_STUDENT_ATTENDANCE_LIST_URL());
        } catch (JSONException e) {
            skeletonScreen.hide();
            e.printStackTrace();
            Log.e(TAG, "attendanceJSonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Sends every row in list, including untouched ones, with the date fixed at view creation; no
     * class or section is included. For two students, "data" is a string holding a two-element
     * JSON array, not a nested array.
     */
    public void updateStudentAttendance() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("attendance_date", currentDate);

            JSONArray jsonArray = new JSONArray();

            for (int i = 0; i < list.size(); i++) {
                JSONObject object = new JSONObject();
                object.put("student_class_id", list.get(i).getStdClassId())
                        .put("student_id", list.get(i).getStdId())
                        .put("student_name", list.get(i).getStdName())
                        .put("present_status", list.get(i).getPresentStatus())
                        .put("student_attendance_id", list.get(i).getStdAttendanceId())
                        .put("late_status", list.get(i).getLateStatus())
                        .put("attendance_remarks", list.get(i).getRemarks())
                        .put("absent_status", list.get(i).getAbsentStatus());

                jsonArray.put(object);
            }

            // The array is added as its string form, so the server receives a JSON-encoded string
            // field.
            jsonObject.put("data", jsonArray.toString());

            if (updateAttendanceCall != null) {
                if (!updateAttendanceCall.isCancelled()) {
                    updateAttendanceCall.cancel(true);
                }
            }

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!(getActivity().isFinishing())) {
                dialog.show();
            }

            Log.e("updateAttendanceJson: ", jsonObject.toString() + " Url: " + BackEnd.UPDATE_STUDENT_ATTENDANCE_URL());
            updateAttendanceCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {

                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String successMsg = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(successMsg);
                            int error = jsonObject.getInt("error");
                            if (error == 0) {
                                Toast.makeText(ctx, "Attendance successfully updated!", Toast.LENGTH_SHORT).show();
                                // On success the rows are only redrawn and not reloaded, so the
                                // local state stays exactly as it was sent.
                                adapter.notifyDataSetChanged();
                            } else {
                                String errMsg = jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
                                Log.e("errorTakeAtt", jsonObject.getString("errmsg"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {

                    if (dialog != null) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            updateAttendanceCall.execute(BackEnd.UPDATE_STUDENT_ATTENDANCE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "updateAttendanceJSonEx: " + e.getLocalizedMessage());
        }
    }
}
