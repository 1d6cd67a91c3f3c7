/*
 * Shows the monthly attendance of the students in a class-section that the teacher picks, then
 * opens one student's calendar when a row is tapped. The first onCreateView starts two requests:
 * one fills classList with the teacher's class-sections and one fills monthList with the session's
 * months. The two choice dialogs write the picks into shared fields (tvClass, monthId,
 * selectedMonthName and the two selection flags). Pressing OK in either dialog calls
 * shouldShowStudentList, which loads the list only once both flags are set. A row tap then fetches
 * session start and end dates and hands a Bundle to CTStudentCalender through the Communicator
 * host.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvSelectItemAdapter;
import com.obnomex.schoolediary.Adapters.RvViewAttendanceAdapter;
import com.obnomex.schoolediary.Adapters.SelectMonthAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.Models.ViewAttendanceModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the two choice buttons and as the row-click target for
 * RvViewAttendanceAdapter. It needs a host Activity that implements Communicator.
 */
public class ViewAttendance extends Fragment implements View.OnClickListener, RvViewAttendanceAdapter.OnClickHelper {
    private View view;
    private RecyclerView rvViewAttendance;
    private RvViewAttendanceAdapter adapter;
    private Context ctx;
    private LinearLayout btChooseClass, btChooseMonth;
    private TextView tvClass, tvMonth;
    private RvSelectItemAdapter selectionAdapter;
    /**
     * Backing list shared with the attendance adapter. It is cleared and refilled in place, so the
     * adapter keeps the same reference and only needs notifyDataSetChanged.
     */
    private final List<ViewAttendanceModel> list = new ArrayList<>();
    /**
     * Filled by getAllClassSection and shown by the class dialog. Each item carries its own
     * selected flag, so a selection survives the dialog being closed and reopened.
     */
    private final List<SelectItemsModel> classList = new ArrayList<>();
    /**
     * Filled by getMonthBySession and shown by the month dialog. At load, at most one item is
     * flagged as selected: the current month, or else the last month.
     */
    private final List<SelectItemsModel> monthList = new ArrayList<>();
    private SelectMonthAdapter monthSelectionAdapter;
    /**
     * Both flags must be true before shouldShowStudentList sends the attendance request. They are
     * set by selectClass, by selectMonth and by OK in the month dialog, and nothing in this class
     * resets them.
     */
    private boolean isClassSelected = false;
    private boolean isMonthSelected = false;
    private SkeletonScreen skeletonScreen;
    private final String[] arr = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};
    private Communicator communicator;
    /**
     * Month id sent to the server as "month". It keeps "1" until a month is tapped or OK is
     * pressed in the month dialog.
     */
    private String monthId = "1";
    /**
     * Full name of the current month in the device locale (for example "March"). getMonthBySession
     * uses it to preselect the matching entry.
     */
    private String monthName = "";
    private String selectedMonthName = "";
    private String selectedClassName = "";
    /**
     * Handles to in-flight requests. Each request method cancels its previous call before it
     * starts a new one, so repeated taps leave only the latest request of each kind running.
     */
    private AsyncCall classSecListCall;
    private AsyncCall studentListCall;
    private AsyncCall attendanceCall;
    private AsyncCall monthCall;
    private static final String TAG = "ViewAttendance";

    public ViewAttendance() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The cast throws ClassCastException at attach time if the host Activity does not
        // implement Communicator, which is needed later to open the calendar.
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            // The inflated view is cached in a field. Setup and both requests run only on the
            // first call, and later calls (for example after returning from the calendar) reuse
            // the same view, selections and list.
            view = inflater.inflate(R.layout.fragment_view_attendance, container, false);
            initViews(view);
            initClicks();
            // DateFormat.format returns a CharSequence. The cast to String holds for the "MMMM"
            // pattern used here.
            monthName = (String) DateFormat.format("MMMM", new Date());
            list.clear();
            // The class-section request takes the session code, while the month request on the
            // next line takes the session name. Both fill lists that are read only when a dialog
            // is opened.
            getAllClassSection(Constants.appData.getActiveSessionCode());
            getMonthBySession(Constants.appData.getActiveSessionName());
            // The adapter starts with an empty list, which stays empty until getAllStudentList
            // gets a successful response.
            adapter = new RvViewAttendanceAdapter(list, this);
            rvViewAttendance.setLayoutManager(new LinearLayoutManager(ctx));
            rvViewAttendance.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    private void initViews(View view) {
        rvViewAttendance = view.findViewById(R.id.rvViewAttendance);
        btChooseClass = view.findViewById(R.id.btChooseClass);
        btChooseMonth = view.findViewById(R.id.btChooseMonth);
        tvClass = view.findViewById(R.id.tvClass);
        tvMonth = view.findViewById(R.id.tvMonth);
    }

    private void initClicks() {
        btChooseClass.setOnClickListener(this);
        btChooseMonth.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Any other view id falls through with no action.
        switch (view.getId()) {
            case R.id.btChooseClass:
                openDialog("CHOOSE CLASS");
                break;
            case R.id.btChooseMonth:
                openDialog("CHOOSE MONTH");
                break;
        }
    }

    /**
     * One layout serves both pickers. The header text also works as the mode key, so the strings
     * passed here must match the equals checks below exactly. The dialog cannot be cancelled by
     * back or by an outside touch, so only OK or Cancel close it.
     */
    private void openDialog(String choose) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View v = getLayoutInflater().inflate(R.layout.dialog_choose_exam, null);
        builder.setView(v);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView tvHeader = v.findViewById(R.id.tvHeader);
        RecyclerView rvSelectExams = v.findViewById(R.id.rvSelectExams);
        TextView btOk = v.findViewById(R.id.btOk);
        TextView btCancel = v.findViewById(R.id.btCancel);
        tvHeader.setText(choose);
        if (choose.equals("CHOOSE CLASS")) {
            // A new adapter over the shared classList is built on each opening, so earlier
            // selection flags show up again.
            selectionAdapter = new RvSelectItemAdapter(classList, new RvSelectItemAdapter.OnItemClickHelper() {
                @Override
                public void onClickHelper(int position) {
                    // Negative positions, such as a position lost during a refresh, are ignored.
                    if (position > -1) {
                        selectClass(position);
                    }
                }
            });
            rvSelectExams.setLayoutManager(new LinearLayoutManager(ctx));
            rvSelectExams.setAdapter(selectionAdapter);
        } else if (choose.equals("CHOOSE MONTH")) {
            // The current month name is passed to the month adapter together with the shared
            // monthList.
            monthSelectionAdapter = new SelectMonthAdapter(monthList, monthName, new SelectMonthAdapter.OnMonthClickHelper() {
                @Override
                public void onMonthClickHelper(int position) {
                    if (position > -1) {
                        selectMonth(position, monthName);
                    }
                }
            });
            rvSelectExams.setLayoutManager(new LinearLayoutManager(ctx));
            rvSelectExams.setAdapter(monthSelectionAdapter);
        }

        // OK always dismisses the dialog and then tries to load the list, whichever dialog it
        // belongs to.
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // This rescan covers the month that getMonthBySession preselected: if the user
                // presses OK without tapping, the flagged item is still adopted here. If several
                // items were flagged, the last one wins.
                if (choose.equals("CHOOSE MONTH")) {
                    for (int k = 0; k < monthList.size(); k++) {
                        if (monthList.get(k).isSelected()) {
                            selectedMonthName = monthList.get(k).getMonthName();
                            tvMonth.setText(monthList.get(k).getMonthName());
                            monthId = monthList.get(k).getMonthId();
                            isMonthSelected = true;
                        }
                    }
                }
                // For the class dialog this is the only step taken: the class fields were already
                // set when an item was tapped in selectClass.
                shouldShowStudentList();
            }
        });

        // Cancel only closes the dialog. A tap made before it has already updated the labels,
        // monthId and flags through selectClass or selectMonth, and those changes stay.
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Splits the class label at its last hyphen: "10-A" gives class "10" and section "A", and
     * "X-Sci-B" gives "X-Sci" and "B". The label must contain a hyphen. Without one, lastIndexOf
     * returns -1 and substring throws StringIndexOutOfBoundsException.
     */
    private void shouldShowStudentList() {
        if (isClassSelected && isMonthSelected) {
            String selectedClass = tvClass.getText().toString();
            int indexLastChar = selectedClass.lastIndexOf("-");
            String actualClass = selectedClass.substring(0, indexLastChar);
            // substring(indexLastChar) keeps the hyphen itself, so replace strips it to leave only
            // the section.
            String actualSection = selectedClass.substring(indexLastChar).replace("-", "");
            getAllStudentList(Constants.appData.getActiveSessionCode(), actualClass, monthId, actualSection);
        }
    }

    /**
     * Keeps single selection by setting only the tapped index and clearing every other flag. It
     * updates the label, monthId and flag at once, before OK is pressed.
     */
    private void selectMonth(int position, String currentMonth) {
        for (int i = 0; i < monthList.size(); i++) {
            monthList.get(i).setSelected(i == position);
        }
        monthSelectionAdapter.notifyDataSetChanged();
        selectedMonthName = monthList.get(position).getMonthName();
        tvMonth.setText(monthList.get(position).getMonthName());
        monthId = monthList.get(position).getMonthId();
        isMonthSelected = true;
    }

    /**
     * Single selection works the same way as in selectMonth. No request is sent here; loading
     * waits for OK.
     */
    private void selectClass(int position) {
        for (int i = 0; i < classList.size(); i++) {
            classList.get(i).setSelected(i == position);
        }
        selectionAdapter.notifyDataSetChanged();
        selectedClassName = classList.get(position).getClassSec();
        tvClass.setText(selectedClassName);
        Log.e(TAG, "selectClass: " + classList.get(position).getClassSec());
        isClassSelected = true;
    }

    /**
     * Posts the session code and staff id. The response holds two arrays: as_class_teacher entries
     * are used only when the login role is CLASS_TEACHER (case-insensitive), and
     * as_subject_teacher entries are appended with duplicates dropped. For example, with ["5-A"]
     * and ["5-A","6-B"] the class-teacher list becomes ["5-A","6-B"], while other roles get the
     * same result from the second array alone.
     */
    public void getAllClassSection(final String sessionCode) {
        try {
            JSONObject classSecJson = new JSONObject();
            classSecJson.put("session_code", sessionCode);
            classSecJson.put("tid", Constants.appData.getStaffId());
            if (classSecListCall != null && !classSecListCall.isCancelled()) {
                classSecListCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            // The progress dialog is shown only while the host Activity is not finishing.
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
            Log.e("getClassSecJson: ", classSecJson.toString() + " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
            classSecListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", classSecJson.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String responseBody = response.getResponseBody();
                        try {
                            JSONObject mainObj = new JSONObject(responseBody);
                            JSONObject obj=mainObj.getJSONObject("response");
                            // Both arrays are read before classList is cleared. If either key is
                            // missing, the JSONException is caught and the previous list stays
                            // intact.
                            JSONArray array1=obj.getJSONArray("as_class_teacher");
                            JSONArray array2=obj.getJSONArray("as_subject_teacher");
                            int length1=array1.length();
                            int length2=array2.length();
                            // The list is cleared so that a repeated load does not duplicate
                            // entries. No adapter needs notifying here because the class dialog
                            // builds its adapter when it opens.
                            classList.clear();
                            if(Constants.appData.getLoggedInAs().equalsIgnoreCase("CLASS_TEACHER")) {
                                for (int i = 0; i < length1; i++) {
                                    SelectItemsModel model = new SelectItemsModel();
                                    model.setClassSec(array1.getString(i));
                                    classList.add(model);
                                }
                            }
                            // Add subject-teacher classes not already in the list
                            for (int j = 0; j < array2.length(); j++) {
                                SelectItemsModel model2 = new SelectItemsModel();
                                model2.setClassSec(array2.getString(j));
                                boolean isValid = true;
                                // The check runs against the growing classList, so duplicates
                                // inside as_subject_teacher itself are also skipped.
                                for(int k=0;k<classList.size();k++) {
                                    if (classList.get(k).getClassSec().equals(model2.getClassSec())) {
                                        isValid = false;
                                    }
                                }
                                if(isValid){
                                    classList.add(model2);
                                }
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + ex.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, response.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Runs on the shared thread pool, so this request does not wait behind the other
            // calls. Those use execute, which places them on AsyncTask's serial executor.
            classSecListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getClassSecJSonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Shows a shimmering skeleton over the attendance list while the request runs. It posts the
     * session code as "sid", the class, monthId and the section. The skeleton is hidden on
     * success, on a non-zero error code, on a JSON error and on failure.
     */
    public void getAllStudentList(final String sessionCode, String className, String monthId, String section) {
        try {
            skeletonScreen = Skeleton.bind(rvViewAttendance)
                    .adapter(adapter)
                    .duration(800)
                    .shimmer(true)
                    .angle(30)
                    .color(R.color.white)
                    .show();
            JSONObject monthlyAttendanceJson = new JSONObject();
            monthlyAttendanceJson.put("sid", sessionCode);
            monthlyAttendanceJson.put("sclass", className);
            monthlyAttendanceJson.put("month", monthId);
            monthlyAttendanceJson.put("sections", section);
            if (studentListCall != null && !studentListCall.isCancelled()) {
                studentListCall.cancel(true);
            }
            Constants.getProgressDialog(ctx, "");
            Log.e("attendanceJson: ", monthlyAttendanceJson.toString() + " Url: " + BackEnd.VIEW_STUDENT_MONTHLY_ATTENDANCE_URL());

            studentListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", monthlyAttendanceJson.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String responseBody = response.getResponseBody();
                        try {
                            JSONObject mainObj = new JSONObject(responseBody);
                            // "error" equal to 0 means success. Any other value shows the server's
                            // errmsg, or a generic message if errmsg is absent.
                            if (mainObj.getInt("error") == 0) {
                                JSONArray resJsonArr = mainObj.getJSONArray("response");
                                int len = resJsonArr.length();
                                list.clear();
                                for (int i = 0; i < len; i++) {
                                    ViewAttendanceModel model = new ViewAttendanceModel();
                                    // Keys are read exactly as the server spells them, including
                                    // "persent_month" and "persent_year". A missing key throws
                                    // JSONException, which the catch below handles.
                                    model.setPresentMonth(resJsonArr.getJSONObject(i).getString("persent_month"));
                                    model.setPresentYear(resJsonArr.getJSONObject(i).getString("persent_year"));
                                    model.setName(resJsonArr.getJSONObject(i).getString("name"));
                                    model.setRoll(resJsonArr.getJSONObject(i).getString("roll"));
                                    model.setTotalPercent(resJsonArr.getJSONObject(i).getString("percent"));
                                    model.setStdId(resJsonArr.getJSONObject(i).getString("student_id"));
                                    model.setStdImage(resJsonArr.getJSONObject(i).getString("profile_image"));
                                    list.add(model);
                                }
                                skeletonScreen.hide();
                                adapter.notifyDataSetChanged();
                            } else {
                                skeletonScreen.hide();
                                Toast.makeText(ctx, mainObj.has("errmsg") ? mainObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            skeletonScreen.hide();
                            ex.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + ex.getLocalizedMessage());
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
            studentListCall.execute(BackEnd.VIEW_STUDENT_MONTHLY_ATTENDANCE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "attendanceJSonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Fetches the session's months. It preselects the entry whose "month" text equals monthName, a
     * hyphen and the current calendar year (for March, "March-" followed by the year). If none
     * matches, it preselects the last entry. This flags the item only: monthId, tvMonth and
     * isMonthSelected change later, when the month dialog is confirmed.
     */
    public void getMonthBySession(String sessionName) {
        try {
            JSONObject monthJson = new JSONObject();
            // The value sent under the "sessionCode" key is the session name that onCreateView
            // passes in.
            monthJson.put("sessionCode", sessionName);
            if (monthCall != null && !monthCall.isCancelled()) {
                monthCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
            Log.e("monthJson: ", monthJson.toString() + " Url: " + BackEnd.GET_MONTH_LIST_BY_SESSION_URL());
            monthCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", monthJson.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String responseBody = response.getResponseBody();
                        try {
                            JSONObject mainObj = new JSONObject(responseBody);
                            if (mainObj.getInt("error") == 0) {
                                JSONObject obj = mainObj.getJSONObject("response");
                                JSONArray array = obj.getJSONArray("data");
                                int len = array.length();
                                monthList.clear();
                                // A value of -1 means no entry matched the current month, which
                                // triggers the fallback below.
                                int mPosition = -1;
                                // An empty array leaves monthList empty with nothing selected, so
                                // the month dialog has nothing to offer.
                                if (len != 0) {
                                    for (int i = 0; i < len; i++) {
                                        SelectItemsModel model = new SelectItemsModel();
                                        model.setMonthId(array.getJSONObject(i).getString("id"));
                                        model.setMonthName(array.getJSONObject(i).getString("month"));
                                        // The comparison is exact and case-sensitive, so server
                                        // month names must use the same spelling and language as
                                        // the device-locale monthName.
                                        if (array.getJSONObject(i).getString("month").equals(monthName+"-"+java.util.Calendar.getInstance().get(Calendar.YEAR))) {
                                            model.setSelected(true);
                                            mPosition = i;
                                        }
                                        monthList.add(model);
                                    }
                                    // Fall back to the last month when the current one is not listed
                                    if (mPosition == -1) {
                                        monthList.get(len - 1).setSelected(true);
                                    }
                                }
                            } else {
                                Toast.makeText(ctx, mainObj.has("errmsg") ? mainObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + ex.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            monthCall.execute(BackEnd.GET_MONTH_LIST_BY_SESSION_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "monthJSonEx: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onRowClick(int position) {
        // This expects selectedMonthName in "Month-Year" form. It is set when a month is tapped or
        // OK is pressed in the month dialog, not by the preselection at load. The second
        // token is sent as the year.
        StringTokenizer st = new StringTokenizer(selectedMonthName, "-");
        String month = st.nextToken();
        String year = st.nextToken();
        // Passes the current monthId field, the year token and the tapped row's model. The
        // position indexes the shared list the adapter displays.
        getStartAndEndDate(monthId, year, list.get(position));
    }

    /**
     * Posts the student id, month, session code, mode "1" and year. A success response supplies
     * session_start and session_end, which go into a Bundle together with the current selections.
     * CTStudentCalender is then opened through the host's openFragment with the title
     * "Attendance".
     */
    private void getStartAndEndDate(final String monthId, final String year, final ViewAttendanceModel model) {
        try {
            JSONObject attendanceJson = new JSONObject();
            attendanceJson.put("student_id", model.getStdId());
            attendanceJson.put("month", monthId);
            attendanceJson.put("sid", Constants.appData.getActiveSessionCode());
            attendanceJson.put("mode", "1");
            attendanceJson.put("year", year);
            if (attendanceCall != null && !attendanceCall.isCancelled()) {
                attendanceCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }
            attendanceCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", attendanceJson.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // Both callbacks dismiss the progress dialog first, so it closes on success
                    // and on failure alike.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String responseBody = response.getResponseBody();
                        try {
                            JSONObject mainObj = new JSONObject(responseBody);
                            if (mainObj.getInt("error") == 0) {
                                JSONObject obj = mainObj.getJSONObject("response");
                                String startDate = obj.getString("session_start");
                                String endDate = obj.getString("session_end");
                                Bundle bn = new Bundle();
                                bn.putString("year", year);
                                // ViewAttendance.this.monthId names the field, which the parameter
                                // shadows. onRowClick passes that field, so both hold the same
                                // value when the call is made.
                                bn.putString("month", ViewAttendance.this.monthId);
                                bn.putString("stdId", model.getStdId());
                                bn.putString("class", selectedClassName);
                                bn.putString("monthName", selectedMonthName);
                                bn.putString("startDate", startDate);
                                bn.putString("endDate", endDate);
                                // putSerializable accepts only a Serializable, so
                                // ViewAttendanceModel must implement it for this line to compile.
                                bn.putSerializable("model", model);
                                CTStudentCalender calender = new CTStudentCalender();
                                calender.setArguments(bn);
                                // Opening goes through the host Activity cast in onAttach. This
                                // fragment does not manage the transaction itself.
                                communicator.openFragment(calender,"Attendance");
                            } else {
                                Toast.makeText(ctx, mainObj.has("errmsg") ? mainObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + ex.getLocalizedMessage());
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
            attendanceCall.execute(BackEnd.SP_ATTENDANCE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getAttendanceJSonEx: " + e.getLocalizedMessage());
        }
    }
}
