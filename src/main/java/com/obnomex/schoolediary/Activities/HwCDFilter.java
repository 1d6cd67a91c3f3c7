/*
 * Shows a filter screen for the homework list or, when not opened from homework, the class diary
 * list, letting the user pick a date, a date type, a class and a subject. The previous filter
 * arrives as intent extras and is restored into the fields and views. Teachers first load their
 * classes, and that request then loads subjects. Students and parents skip the class list and load
 * subjects for their own class directly. The selection callbacks update the shared fields
 * classCode, subject and selectedDate, which applyFilter or clearFilter turn into a query string
 * returned with setResult.
 */
package com.obnomex.schoolediary.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.FilterClassRvAdapter;
import com.obnomex.schoolediary.Adapters.FilterSubjectRvAdapter;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the item-tap listener for both adapters; each callback keeps at most one item selected
 * in its list.
 */
public class HwCDFilter extends AppCompatActivity implements FilterSubjectRvAdapter.OnItemSelectedHelper, FilterClassRvAdapter.OnItemSelectedHelper {

    private static final String TAG = "HWCDFilter";
    private TextView dateTv, dateTypeTv, selectClassTitleTv;
    private Button clearFilterBtn, applyFilterBtn;
    private RecyclerView classRv, subjectRv;

    /**
     * Handed to classAdapter in onCreate and only ever changed in place (clear, add, setSelected),
     * each change followed by notifyDataSetChanged.
     */
    private final List<ModelForNameAndId> classList = new ArrayList<>();
    private FilterClassRvAdapter classAdapter;

    private final List<ModelForNameAndId> subjectList = new ArrayList<>();
    private FilterSubjectRvAdapter subjectAdapter;

    /**
     * Allowed values of dateType; they travel in and out through the "dateType" extra.
     */
    public static final String SUBMISSION_DATE = "SUBMISSION_DATE";
    public static final String ASSIGNMENT_DATE = "ASSIGNMENT_DATE";
    public static final String NO_DATE = "NO_DATE";

    private CheckBox assignmentCb, submissionCb;
    private LinearLayout dateTypeLL;

    /**
     * Kept so a running request can be cancelled before a new one starts, and again in onDestroy.
     */
    private AsyncCall classListCall;
    private AsyncCall subjectListCall;

    /**
     * An empty string means "no filter" for classCode, subject and selectedDate; selectedDate
     * holds the yyyy-MM-dd form whenever it comes from applyFilter.
     */
    private String classCode = "", subject = "", selectedDate = "", params = "";
    private boolean isFromHW = true;
    private String dateType = "";

    /**
     * sdf is the yyyy-MM-dd form used in extras and params; toSdf is the dd MMM yyyy form shown in
     * dateTv, and the code converts between them.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hw_cd_filter);

        Log.e(TAG, "onCreate: " + Constants.appData.getSessionStartDate());

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        // A missing extra gives an empty value, except dateType, which defaults to NO_DATE.
        subject = getIntent().hasExtra("subject") ? getIntent().getStringExtra("subject") : "";
        selectedDate = getIntent().hasExtra("selectedDate") ? getIntent().getStringExtra("selectedDate") : "";
        classCode = getIntent().hasExtra("classCode") ? getIntent().getStringExtra("classCode") : "";
        dateType = getIntent().hasExtra("dateType") ? getIntent().getStringExtra("dateType") : NO_DATE;
        // Homework mode only when "from" is exactly "HOMEWORK"; any other value or no extra means
        // class diary mode.
        isFromHW = getIntent().hasExtra("from") && getIntent().getStringExtra("from").equals("HOMEWORK");

        classRv = findViewById(R.id.classesRv);
        subjectRv = findViewById(R.id.subjectRv);
        dateTypeLL = findViewById(R.id.dateTypeLL);
        dateTypeTv = findViewById(R.id.dateTypeTv);
        dateTv = findViewById(R.id.dateTv);
        selectClassTitleTv = findViewById(R.id.selectClassTitleTv);
        clearFilterBtn = findViewById(R.id.clearFilterBtn);
        applyFilterBtn = findViewById(R.id.applyFilterBtn);

        assignmentCb = findViewById(R.id.assignmentCb);
        submissionCb = findViewById(R.id.submissionCb);
        submissionCb.setVisibility(isFromHW ? View.VISIBLE : View.GONE);

        classRv.setLayoutManager(new GridLayoutManager(this, 3));
        classRv.setAdapter(classAdapter = new FilterClassRvAdapter(classList, this));

        subjectRv.setLayoutManager(new GridLayoutManager(this, 2));
        subjectRv.setAdapter(subjectAdapter = new FilterSubjectRvAdapter(subjectList, this));

        // In homework mode the checkboxes mirror the incoming dateType. In diary mode the
        // submission box is hidden and assignment is forced on, so the date picker always opens in
        // assignment mode.
        if (isFromHW) {
            assignmentCb.setChecked(dateType.equals(ASSIGNMENT_DATE));
            submissionCb.setChecked(dateType.equals(SUBMISSION_DATE));
        } else {
            assignmentCb.setChecked(true);
        }
        submissionCb.setVisibility(isFromHW ? View.VISIBLE : View.GONE);
        dateTypeTv.setVisibility(isFromHW ? View.VISIBLE : View.GONE);
        dateTypeLL.setVisibility(isFromHW ? View.VISIBLE : View.GONE);

        // An empty or unparseable selectedDate throws ParseException here, leaving dateTv blank.
        try {
            dateTv.setText(toSdf.format(sdf.parse(selectedDate)));
        } catch (ParseException e) {
            dateTv.setText(null);
            e.printStackTrace();
            Log.e(TAG, "onCreate: ", e);
        }

        // The picker's limits depend on which box is checked. In homework mode with neither box
        // checked, only a toast is shown and no picker opens.
        dateTv.setOnClickListener(v -> {
            if (!isFromHW) {
                showDatePicker(dateTv, true);
            } else {
                if (assignmentCb.isChecked()) {
                    showDatePicker(dateTv, true);
                } else if (submissionCb.isChecked()) {
                    showDatePicker(dateTv, false);
                } else Toast.makeText(this, R.string.select_date_type, Toast.LENGTH_SHORT).show();
            }
        });

        clearFilterBtn.setOnClickListener(v -> clearFilter());
        applyFilterBtn.setOnClickListener(v -> applyFilter());

        // In homework mode the two boxes act like radio buttons that may both be off. Checking
        // submission while assignment is on unchecks assignment, whose listener then fires with
        // false and clears the date, so switching date type always empties the chosen date.
        assignmentCb.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isFromHW) {
                if (isChecked) {
                    if (submissionCb.isChecked()) {
                        submissionCb.setChecked(false);
                    }
                } else {
                    dateTv.setText(null);
                    selectedDate = "";
                }
            } else if (!isChecked) {
                dateTv.setText(null);
                selectedDate = "";
            }
        });
        // Does nothing outside homework mode, where this box is hidden.
        submissionCb.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            if (isFromHW) {
                if (isChecked) {
                    if (assignmentCb.isChecked()) {
                        assignmentCb.setChecked(false);
                    }
                } else {
                    dateTv.setText(null);
                    selectedDate = "";
                }
            }
        });

        // students/parents use their own class; teachers pick from the class list
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            // Class and section joined with a hyphen, e.g. class 7 and section B give "7-B";
            // getSubjectList cuts the part after the last hyphen back off.
            classCode = Constants.appData.getSpClass() + "-" + Constants.appData.getSpSection();
            selectClassTitleTv.setVisibility(View.GONE);
            classRv.setVisibility(View.GONE);
            getSubjectList();
        } else {
            selectClassTitleTv.setVisibility(View.VISIBLE);
            classRv.setVisibility(View.VISIBLE);
            getClassList();
        }
    }

    /**
     * At least one criterion is needed. A student's classCode is always set, so for them only the
     * date and subject count.
     */
    private void applyFilter() {
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            if (dateTv.getText().toString().trim().isEmpty() && subject.isEmpty()) {
                Toast.makeText(this, R.string.error_apply_filter, Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            if (dateTv.getText().toString().trim().isEmpty() && classCode.isEmpty() && subject.isEmpty()) {
                Toast.makeText(this, R.string.error_apply_filter_for_teacher, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Turns the shown date back into yyyy-MM-dd. With an empty text the parse fails and
        // selectedDate keeps its value, which the checkbox listeners and clearFilter empty
        // whenever they empty the text.
        String s = dateTv.getText().toString().trim();
        try {
            selectedDate = sdf.format(toSdf.parse(s));
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "applyFilter: ", e);
        }

        // dateType follows the boxes as they are at apply time; assignment wins if both were
        // somehow on.
        if (assignmentCb.isChecked()) {
            dateType = ASSIGNMENT_DATE;
        } else if (submissionCb.isChecked()) {
            dateType = SUBMISSION_DATE;
        } else {
            dateType = NO_DATE;
        }

        // The subject is percent-encoded, with spaces sent as %20. For
        // example, "Social Science" is sent as "Social%20Science".
        params = "&filter_date=" + selectedDate +
                "&subject=" + encodeParam(subject) +
                "&class_code=" + classCode +
                "&is_assignment=" + (assignmentCb.isChecked() ? 1 : 0) +
                "&is_submission=" + (submissionCb.isChecked() ? 1 : 0);

        // Returns the launching intent with its extras overwritten. The keys match those read in
        // onCreate, so reopening with these extras restores the same selections. Only subject is
        // percent-encoded in params; the date and class code are inserted as they are.
        setResult(RESULT_OK, getIntent()
                .putExtra("params", params)
                .putExtra("selectedDate", selectedDate)
                .putExtra("dateType", dateType)
                .putExtra("classCode", classCode)
                .putExtra("subject", subject)
        );
        finish();
    }

    /**
     * URLEncoder does form encoding, which turns spaces into '+'. A literal '+' in the input is
     * already encoded as %2B, so the replace only affects spaces. UTF-8 is a charset every Java
     * platform must support, so the fallback branch is not reached in practice.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return value.replace(" ", "%20");
        }
    }

    /**
     * Resets every criterion and sets a result but does not finish, so the user can pick again.
     * Back then finishes with this result still set.
     */
    private void clearFilter() {
        subject = classCode = selectedDate = "";
        // Setting the boxes fires their listeners, which clear dateTv and selectedDate again; that
        // repeats what this method does anyway.
        assignmentCb.setChecked(!isFromHW);
        submissionCb.setChecked(false);
        dateType = NO_DATE;
        dateTv.setText(null);
        for (int i = 0; i < classList.size(); i++)
            classList.get(i).setSelected(false);
        classAdapter.notifyDataSetChanged();
        // Teachers lose the whole subject list because subjects depend on a class, and no class is
        // selected any more.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            // A student or parent keeps their own class, as set in onCreate.
            classCode = Constants.appData.getSpClass() + "-" + Constants.appData.getSpSection();
            for (int i = 0; i < subjectList.size(); i++)
                subjectList.get(i).setSelected(false);
        } else {
            subjectList.clear();
        }
        subjectAdapter.notifyDataSetChanged();
        // The same keys applyFilter sends, all empty and with both flags 0.
        params = "&filter_date=&subject=&class_code=&is_assignment=0&is_submission=0";

        setResult(RESULT_OK, getIntent()
                .putExtra("params", params)
                .putExtra("selectedDate", selectedDate)
                .putExtra("dateType", NO_DATE)
                .putExtra("classCode", classCode)
                .putExtra("subject", subject)
        );
    }

    /**
     * Opens on the date currently shown, or on today if none is shown. The chosen date is written
     * to dateView in toSdf form. It is only copied into selectedDate by applyFilter.
     */
    public void showDatePicker(final TextView dateView, boolean isAssignment) {
        Calendar now = Calendar.getInstance();

        if (!dateTv.getText().toString().trim().isEmpty()) {
            try {
                now.setTime(toSdf.parse(dateTv.getText().toString().trim()));
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "showDatePicker: ", e);
            }
        }

        DatePickerDialog dpd = new DatePickerDialog(
                this,
                R.style.DialogTheme,
                (datePicker, year, month, day) -> {
                    // Both Calendar and DatePicker count months from 0, so month is passed
                    // straight through. The time of day left in now1 is dropped by the date-only
                    // format.
                    Calendar now1 = Calendar.getInstance();
                    now1.set(Calendar.YEAR, year);
                    now1.set(Calendar.MONTH, month);
                    now1.set(Calendar.DAY_OF_MONTH, day);
                    dateView.setText(toSdf.format(now1.getTime()));
                }, now.get(Calendar.YEAR), // Initial year selection
                now.get(Calendar.MONTH), // Initial month selection
                now.get(Calendar.DAY_OF_MONTH) // Inital day selection
        );

        // This local format shadows the field; session start and end dates are parsed as
        // dd-MM-yyyy.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        Calendar cal = Calendar.getInstance();
        Log.e(TAG, "showDatePicker: session start date = " + Constants.appData.getSessionStartDate());
        Log.e(TAG, "showDatePicker: session end date = " + Constants.appData.getSessionEndDate());
        // For the assignment date, the range runs from the session start to today. If the start
        // date fails to parse, there is no lower bound.
        if (isAssignment) {
            //set max date for date picker as current date and min date as satrt of academic session
            dpd.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            try {
                cal.setTime(sdf.parse(Constants.appData.getSessionStartDate()));
                dpd.getDatePicker().setMinDate(cal.getTimeInMillis());
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "showDatePicker: ", e);
            }

        } else {
            // For the submission date, the upper bound is first today, then replaced by the
            // session end. If the start fails to parse, neither later bound is applied and the
            // maximum stays today. If only the end fails, the minimum is set and the maximum stays
            // today.
            dpd.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            try {
                cal.setTime(sdf.parse(Constants.appData.getSessionStartDate()));
                dpd.getDatePicker().setMinDate(cal.getTimeInMillis());
                cal.setTime(sdf.parse(Constants.appData.getSessionEndDate()));
                dpd.getDatePicker().setMaxDate(cal.getTimeInMillis());
            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "showDatePicker: ", e);
            }
        }
        //show date picker
        if (!isFinishing())
            dpd.show();
    }

    /**
     * Toggles a single selection. For example, with item 0 selected, tapping item 2 clears 0,
     * selects 2, sets classCode to its name, resets subject and reloads subjects. Tapping 2 again
     * deselects it, empties classCode and empties the subject list. A position of -1 is ignored.
     */
    @Override
    public void onClassSelected(int position) {
        if (position > -1) {
            for (int i = 0; i < classList.size(); i++) {
                if (i != position) {
                    classList.get(i).setSelected(false);
                }
            }

            classList.get(position).setSelected(!classList.get(position).isSelected());
            classAdapter.notifyDataSetChanged();
            // Students and parents never change classCode here; their class list is hidden anyway.
            if (!Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                classCode = classList.get(position).isSelected() ? classList.get(position).getName() : "";

                if (classCode.equals("")) {
                    subject = "";
                    subjectList.clear();
                    subjectAdapter.notifyDataSetChanged();
                } else {
                    subject = "";
                    getSubjectList();
                }
            }
        }
    }

    /**
     * Same toggle rule as classes. The selected item's name becomes subject, and deselecting
     * leaves it empty.
     */
    @Override
    public void onSubjectSelected(int position) {
        if (position > -1) {
            for (int i = 0; i < subjectList.size(); i++) {
                if (i != position) {
                    subjectList.get(i).setSelected(false);
                }
            }
            subjectList.get(position).setSelected(!subjectList.get(position).isSelected());
            subjectAdapter.notifyDataSetChanged();
            subject = subjectList.get(position).isSelected() ? subjectList.get(position).getName() : "";
        }
    }

    /**
     * Runs only when online. It posts the active session code and staff id, and the progress
     * dialog is dismissed in both callbacks.
     */
    private void getClassList() {
        if (Constants.isOnline(this)) {
            try {
                // Cancels any earlier class request still running, so only the newest one fills
                // classList.
                if (classListCall != null) {
                    if (!classListCall.isCancelled()) {
                        classListCall.cancel(true);
                    }
                }
                final JSONObject requestData = new JSONObject();
                requestData.put("session_code", Constants.appData.getActiveSessionCode());
                requestData.put("tid", Constants.appData.getStaffId());
                final Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing())
                    dialog.show();

                classListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", requestData.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (response != null) {
                            JSONObject responseObj;
                            try {
                                responseObj = new JSONObject(response.getResponseBody());
                                JSONObject responseJsonObject = responseObj.getJSONObject("response");
                                // The response carries two arrays of class name strings, one for
                                // classes the user teaches as class teacher and one for classes
                                // where they teach a subject.
                                JSONArray classArray = responseJsonObject.getJSONArray("as_class_teacher");
                                JSONArray subjectArray = responseJsonObject.getJSONArray("as_subject_teacher");
                                int size = classArray.length();
                                classList.clear();

                                // Class-teacher classes are included only when logged in as
                                // CLASS_TEACHER. Subject-teacher classes are then appended,
                                // skipping any name already in the list. For example, ["7-B"] and
                                // ["7-B","8-A"] give ["7-B","8-A"], and repeats inside the second
                                // array are skipped too.
                                if (Constants.appData.getLoggedInAs().equals("CLASS_TEACHER")) {
                                    for (int i = 0; i < size; i++) {
                                        ModelForNameAndId className = new ModelForNameAndId();
                                        className.setId("0");
                                        className.setName(classArray.getString(i));
                                        classList.add(className);
                                    }
                                }

                                for (int i = 0; i < subjectArray.length(); i++) {
                                    ModelForNameAndId className = new ModelForNameAndId();
                                    className.setId("0");
                                    className.setName(subjectArray.getString(i));
                                    int size1 = classList.size();
                                    boolean isClassExists = false;
                                    for (int j = 0; j < size1; j++) {
                                        if (classList.get(j).getName().equals(className.getName())) {
                                            isClassExists = true;
                                        }
                                    }
                                    if (!isClassExists) {
                                        classList.add(className);
                                    }
                                }
                                // Restores the selection passed in through classCode, marking only
                                // the first item with that name.
                                for (int i = 0; i < classList.size(); i++) {
                                    Log.e(TAG, "onSuccess: " + classList.get(i).getName());
                                    if (classList.get(i).getName().equals(classCode)) {
                                        classList.get(i).setSelected(true);
                                        break;
                                    }
                                }

                                classAdapter.notifyDataSetChanged();
                                // Subjects are requested even when classCode is empty, in which
                                // case an empty class_code is sent.
                                getSubjectList();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                                Toast.makeText(HwCDFilter.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        // A null response on failure ends silently, with only the dialog
                        // dismissed.
                        if (response != null) {
                            Log.e(TAG, "onFailure: " + response.toString());
                            Toast.makeText(HwCDFilter.this, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                classListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "hwClassListJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }


    /*
        Get subject list according to selected class
     */
    private void getSubjectList() {
        // Posts the session code as "sid" plus a class code. Teachers send classCode unchanged.
        // For students the trailing section is removed at the last hyphen, so "7-B" becomes "7".
        try {
            final JSONObject requestData = new JSONObject();
            requestData.put("sid", Constants.appData.getActiveSessionCode());
            String tempClassCode = classCode;
            if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                tempClassCode = classCode.substring(0, classCode.lastIndexOf("-"));
            }
            requestData.put("class_code", tempClassCode);

            // A newer subject request cancels an older one, so quick class taps don't mix results.
            if (subjectListCall != null) {
                if (!subjectListCall.isCancelled()) {
                    subjectListCall.cancel(true);
                }
            }
            final Dialog dialog = Constants.getProgressDialog(this, "");
            if (!isFinishing())
                dialog.show();

            subjectListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", requestData.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (response != null) {
                        JSONObject responseObj;
                        try {
                            responseObj = new JSONObject(response.getResponseBody());
                            // When error is 0, the list is rebuilt from the id and name fields.
                            // Otherwise the subject filter is dropped and the list emptied.
                            if (responseObj.getInt("error") == 0) {
                                JSONArray subjectArray = responseObj.getJSONArray("response");
                                subjectList.clear();
                                for (int i = 0; i < subjectArray.length(); i++) {
                                    JSONObject subjectObject = subjectArray.getJSONObject(i);
                                    ModelForNameAndId subjectItem = new ModelForNameAndId();
                                    subjectItem.setId(subjectObject.getString("id"));
                                    subjectItem.setName(subjectObject.getString("name"));
                                    subjectList.add(subjectItem);
                                }
                            } else {
                                subject = "";
                                subjectList.clear();
                            }
                            // Reselects the item whose name equals subject. That restores a
                            // subject passed in through the intent, and matches nothing after a
                            // class change has cleared subject.
                            for (int i = 0; i < subjectList.size(); i++) {
                                if (subjectList.get(i).getName().equals(subject)) {
                                    subjectList.get(i).setSelected(true);
                                    break;
                                }
                            }
                            subjectAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                            Toast.makeText(HwCDFilter.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
                        Toast.makeText(HwCDFilter.this, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // The subject list comes from the homework endpoint or the class diary endpoint,
            // depending on the mode.
            subjectListCall.execute(isFromHW ? BackEnd.GET_HOMEWORK_SUBJECT_LIST_URL() : BackEnd.GET_CLASS_DIARY_SUBJECT_LIST_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "hwSubjectListJsonEx: " + e.getLocalizedMessage());
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending requests before the activity goes away.
        if (classListCall != null && !classListCall.isCancelled()) {
            classListCall.cancel(true);
        }
        if (subjectListCall != null && !subjectListCall.isCancelled()) {
            subjectListCall.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result itself. The caller gets whatever clearFilter set
        // earlier, or Android's default RESULT_CANCELED if nothing was set.
        finish();
    }
}
