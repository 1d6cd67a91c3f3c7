/*
 * Lets a staff member create a live class, or edit one passed in through the intent, and posts it
 * to the backend. onCreate fills the form from the passed model in edit mode, wires the pickers
 * and starts getClassList. That reply fills the class spinner, and each class selection triggers
 * getSubjectList, which fills the subject spinner. The date and time views show a display format
 * as text and keep the server format in their tags, which submitLiveClass reads once validate
 * passes. The passed model also drives spinner preselection, so in add mode an empty model is
 * used.
 */
package com.obnomex.schoolediary.Activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.schoolediary.Adapters.SpinAdapter;
import com.obnomex.schoolediary.Models.LiveClassModel;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddEditLiveClass extends AppCompatActivity {
    private static final String TAG = "AddLiveClass";
    // Objects Initialization
    private final List<ModelForNameAndId> classList = new ArrayList<>();
    private final List<String> sectionList = new ArrayList<>();
    /**
     * Subject choices. Index 0 is a placeholder, and the other entries hold the server id that is
     * sent as subject_code.
     */
    private final List<ModelForNameAndId> subjectList = new ArrayList<>();
    /**
     * Format shown in dateTv, and expected back when that text is parsed again.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
    /**
     * 12-hour format shown in timeTv; for example, 14:30 is shown as "02:30 PM".
     */
    private final SimpleDateFormat sdfTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());
    /**
     * Date format stored in dateTv's tag and sent as class_date.
     */
    private final SimpleDateFormat toSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Format of scheduledOn in a model received for editing.
     */
    private final SimpleDateFormat fromResponseSdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    /**
     * 24-hour format stored in timeTv's tag and sent as class_start_time, so "02:30 PM" becomes
     * "14:30".
     */
    private final SimpleDateFormat toSdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
    /**
     * Replaced in onCreate by the duration resource array; its positions match durationSp's
     * positions.
     */
    private List<String> durationList = new ArrayList<>();
    private boolean isEditMode = false;
    // Variables Initialization
    private AsyncCall hwClassListCall, subjectCall, submitCall;
    private Button submitBtn;
    // XML Objects Initialization
    private Spinner classSp, subjectSp, durationSp;
    private TextView pageTitleTv, dateTv, timeTv;
    private EditText remarksEt;
    private CheckBox statusCb;
    /**
     * Empty in add mode, but its getters are still compared against during duration, class and
     * subject preselection.
     */
    private LiveClassModel classModel = new LiveClassModel();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_edit_live_class);

        // Defaults to add mode when the extra is absent.
        isEditMode = getIntent().getBooleanExtra("isEditMode", false);

        findViewById(R.id.backIv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        classSp = findViewById(R.id.classSp);
        subjectSp = findViewById(R.id.subjectSp);
        durationSp = findViewById(R.id.durationSp);
        pageTitleTv = findViewById(R.id.pageTitleTv);
        dateTv = findViewById(R.id.dateTv);
        timeTv = findViewById(R.id.timeTv);
        remarksEt = findViewById(R.id.remarksEt);
        statusCb = findViewById(R.id.statusCb);
        submitBtn = findViewById(R.id.submitBtn);

        // Prefill. Status 1 means checked. The scheduled date is converted from the response
        // format into display text, and into the server format for the tag. The start time is
        // taken as already being in display form, so "02:30 PM" gives the tag "14:30". A parse
        // failure is logged and skips the rest of the date and time prefill.
        if (isEditMode && getIntent() != null && getIntent().hasExtra("classModel")) {
            classModel = (LiveClassModel) getIntent().getSerializableExtra("classModel");
            remarksEt.setText(classModel.getRemarks());
            statusCb.setChecked(classModel.getStatus() == 1);
            try {
                String date = sdf.format(fromResponseSdf.parse(classModel.getScheduledOn()));
                dateTv.setText(date);
                dateTv.setTag(toSdf.format(sdf.parse(date)));

                timeTv.setText(classModel.getStartTime());
                timeTv.setTag(toSdfTime.format(sdfTime.parse(classModel.getStartTime())));

            } catch (ParseException e) {
                e.printStackTrace();
                Log.e(TAG, "onCreate: ", e);
            }
        }

        pageTitleTv.setText(isEditMode ? R.string.edit_live_class : R.string.add_live_class);

        // Arrays.asList returns a fixed-size list backed by the resource array, which is only read
        // here.
        durationList = Arrays.asList(getResources().getStringArray(R.array.classDuration));
        ArrayAdapter<String> adapter = new ArrayAdapter<>(AddEditLiveClass.this, R.layout.layout_simple_spinner_item, durationList);
        adapter.setDropDownViewResource(R.layout.layout_simple_spinner_item);
        durationSp.setAdapter(adapter);

        // Falls back to the last entry when no entry matches the model's duration.
        int itemPosition = durationList.size() - 1;

        // Matches on the first space-separated token, so an entry such as "45 min" matches a
        // stored duration of "45".
        for (String item : durationList) {
            String modifiedItem = item.split(" ")[0];
            if (modifiedItem.equals(classModel.getDuration())) {
                itemPosition = durationList.indexOf(item);
                break;
            }
        }

        // Add mode always starts on the last entry; edit mode uses the match found above.
        durationSp.setSelection(!isEditMode ? durationList.size() - 1 : itemPosition);

        // Only the label follows the checkbox; the checked state itself is read at submit time.
        statusCb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                compoundButton.setText(b ? R.string.active : R.string.inactive);
            }
        });

        dateTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current text seeds the picker, and an empty text leaves it at today.
                openDatePickerDialog(dateTv.getText().toString());
            }
        });

        timeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTimePickerDialog(timeTv.getText().toString());
            }
        });

        // Subject loading depends on this call, because its reply sets the class spinner listener
        // that fetches subjects.
        getClassList();

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tags hold the server-format values set by the pickers or by edit-mode
                // prefill, not the text on screen.
                String date = dateTv.getTag().toString();
                String time = timeTv.getTag().toString();
                Log.e(TAG, "onClick: " + date);
                if (validate(date, time))
                    submitLiveClass();
            }
        });

    }

    // Class Methods
    private boolean validate(String date, String time) {
        // Checks run in the order class, subject, date, time, duration, and the first failure
        // shows its message and returns false. Position 0 of the class and subject spinners is the
        // placeholder, so it counts as not chosen.
        if (classSp.getSelectedItemPosition() <= 0) {
            Toast.makeText(AddEditLiveClass.this, R.string.error_select_class, Toast.LENGTH_SHORT).show();
            return false;
        } else if (subjectSp.getSelectedItemPosition() <= 0) {
            Toast.makeText(AddEditLiveClass.this, R.string.error_select_subject, Toast.LENGTH_SHORT).show();
            return false;
        } else if (date.isEmpty()) {
            Toast.makeText(AddEditLiveClass.this, R.string.error_set_date, Toast.LENGTH_SHORT).show();
            return false;
        } else if (time.isEmpty()) {
            Toast.makeText(AddEditLiveClass.this, R.string.error_set_time, Toast.LENGTH_SHORT).show();
            return false;
        } else if (durationSp.getSelectedItemPosition() == 0) {
            Toast.makeText(AddEditLiveClass.this, R.string.error_set_class_duration, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Opens a date picker that starts on the shown date, or on today when the text does not parse,
     * and writes the chosen date back in both formats.
     */
    private void openDatePickerDialog(String dateStr) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdf.parse(dateStr));
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "openDatePickerDialog: ", e);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(AddEditLiveClass.this, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);
                dateTv.setText(sdf.format(calendar.getTime()));
                dateTv.setTag(toSdf.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        // The 5-second offset puts the minimum just after now, so earlier days cannot be picked.
        datePickerDialog.getDatePicker().setMinDate(Calendar.getInstance().getTimeInMillis() + 5000);
        // Showing a dialog on a finishing activity can fail with a window error, so the dialog is
        // skipped then.
        if (!isFinishing()) {
            datePickerDialog.show();
        }
    }

    /**
     * Opens a 12-hour time picker seeded from the shown time, or from now if it does not parse.
     * Only the hour and minute of the parsed value are used.
     */
    private void openTimePickerDialog(String timeStr) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(sdfTime.parse(timeStr));
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "openDatePickerDialog: ", e);
        }
        TimePickerDialog timePickerDialog = new TimePickerDialog(AddEditLiveClass.this, R.style.DialogTheme, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                // A fresh calendar on today's date carries the picked hour and minute; the formats
                // used below ignore its date part.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                Calendar currentCal = Calendar.getInstance();

                // In add mode a time needs a date first, and on today's date a time earlier than
                // the current minute is rejected. At 14:30, for example, 13:50 fails on the hour
                // and 14:10 fails on the minute, while 14:30 and 15:00 are accepted. Edit mode
                // skips all of this.
                if (!isEditMode) {
                    if (dateTv.getText().toString().isEmpty()) {
                        Toast.makeText(AddEditLiveClass.this, "Please select date before time", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // A date that fails to parse is logged, and the time is then accepted without
                    // the check.
                    try {
                        Calendar dateCal = Calendar.getInstance();
                        dateCal.setTime(Objects.requireNonNull(sdf.parse(dateTv.getText().toString())));
                        // A past time is only rejected when the chosen date is today
                        if (dateCal.get(Calendar.YEAR) == currentCal.get(Calendar.YEAR)
                                && dateCal.get(Calendar.DAY_OF_YEAR) == currentCal.get(Calendar.DAY_OF_YEAR)) {
                            if (currentCal.get(Calendar.HOUR_OF_DAY) > calendar.get(Calendar.HOUR_OF_DAY)) {
                                Toast.makeText(AddEditLiveClass.this, R.string.err_cannot_set_past_time_set, Toast.LENGTH_SHORT).show();
                                return;
                            } else if (currentCal.get(Calendar.HOUR_OF_DAY) == calendar.get(Calendar.HOUR_OF_DAY)) {
                                if (currentCal.get(Calendar.MINUTE) > calendar.get(Calendar.MINUTE)) {
                                    Toast.makeText(AddEditLiveClass.this, R.string.err_cannot_set_past_time_set, Toast.LENGTH_SHORT).show();
                                    return;
                                }
                            }
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onTimeSet: ", e);
                    }
                }
                // Only reached when none of the checks above returned early.
                timeTv.setText(sdfTime.format(calendar.getTime()));
                timeTv.setTag(toSdfTime.format(calendar.getTime()));
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
        if (!isFinishing()) {
            timePickerDialog.show();
        }
    }

    /**
     * Requests the classes this staff member handles in the active session and builds the class
     * spinner from the reply.
     */
    private void getClassList() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("session_code", Constants.appData.getActiveSessionCode());
            jo.put("tid", Constants.appData.getStaffId());
            // Cancels a previous request so that its late reply cannot overwrite the list.
            if (hwClassListCall != null && !hwClassListCall.isCancelled()) {
                hwClassListCall.cancel(true);
            }

            Dialog dialog = Constants.getProgressDialog(AddEditLiveClass.this, "");
            if (!isFinishing()) {
                dialog.show();
            }

            hwClassListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jo.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    // A null response only closes the dialog.
                    if (response == null) return;

                    try {
                        // Expects response.as_class_teacher and response.as_subject_teacher as
                        // arrays of class names. A missing key jumps to the JSONException handler
                        // before the list is cleared.
                        JSONObject jsonObject = new JSONObject(response.getResponseBody()).getJSONObject("response");
                        JSONArray teacherClassArray = jsonObject.getJSONArray("as_class_teacher");
                        JSONArray teacherSubjectArray = jsonObject.getJSONArray("as_subject_teacher");
                        int teacherClassCount = teacherClassArray.length();
                        classList.clear();
                        ModelForNameAndId modelForNameAndId = new ModelForNameAndId();
                        modelForNameAndId.setName(getString(R.string.selectClass));
                        classList.add(modelForNameAndId);

                        // Class-teacher classes come first, in reply order.
                        for (int i = 0; i < teacherClassCount; i++) {
                            ModelForNameAndId model = new ModelForNameAndId();
                            model.setId("0");
                            model.setName(teacherClassArray.getString(i));
                            classList.add(model);
                        }

                        // Subject-teacher classes are appended only when no entry has the same
                        // name, so a class found in both arrays appears once, at its class-teacher
                        // position.
                        for (int i = 0; i < teacherSubjectArray.length(); i++) {
                            ModelForNameAndId model = new ModelForNameAndId();
                            model.setId("0");
                            model.setName(teacherSubjectArray.getString(i));
                            int listSize = classList.size();
                            boolean itemFound = false;
                            for (int j = 0; j < listSize; j++) {
                                if (classList.get(j).getName().equals(model.getName()))
                                    itemFound = true;
                            }

                            if (!itemFound)
                                classList.add(model);

                        }

                        // Finds the edit model's class by name; in add mode the result is not
                        // applied.
                        int classIndex = -1;
                        for (ModelForNameAndId item : classList) {
                            if (item.getName().equals(classModel.getClassName())) {
                                classIndex = classList.indexOf(item);
                                break;
                            }
                        }

                        SpinAdapter classAdapter = new SpinAdapter(AddEditLiveClass.this, 0, classList);
                        classSp.setAdapter(classAdapter);

                        if (classIndex != -1 && classIndex < classList.size() && isEditMode)
                            classSp.setSelection(classIndex);

                        // Set after any preselection. Each reported selection fetches subjects for
                        // that entry's name, and this includes the placeholder at position 0.
                        classSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                getSubjectList(classList.get(i).getName());
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> adapterView) {

                            }
                        });
                    } catch (JSONException je) {
                        je.printStackTrace();
                        Log.e(TAG, "onSuccess: JE" + je.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(Response errorResponse) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (errorResponse != null) {
                        Log.e(TAG, "onFailure: " + errorResponse.toString());
                        Toast.makeText(AddEditLiveClass.this, "" + errorResponse.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });
            hwClassListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());


        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "hwClassListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Requests the subjects of one class by name and rebuilds the subject spinner, replacing any
     * list left from a previous class.
     */
    private void getSubjectList(String className) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", Constants.appData.getActiveSessionCode());
            jsonObject.put("class_code", className);


            // Cancels the request for a previously selected class so that its late reply cannot
            // replace the newer list.
            if (subjectCall != null && !subjectCall.isCancelled()) {
                subjectCall.cancel(true);
            }

            Dialog dialog = Constants.getProgressDialog(AddEditLiveClass.this, "");
            if (!isFinishing()) {
                dialog.show();
            }

            subjectCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response == null) {
                        return;
                    }

                    try {
                        JSONObject responseObject = new JSONObject(response.getResponseBody());
                        // A nonzero error still rebuilds the list with only the placeholder, so
                        // validate blocks submission until a class with subjects is chosen.
                        if (responseObject.getInt("error") == 0) {
                            JSONArray jsonArray = responseObject.getJSONArray("response");
                            subjectList.clear();
                            ModelForNameAndId item = new ModelForNameAndId();
                            item.setName(getString(R.string.selectSubject));
                            subjectList.add(item);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                ModelForNameAndId model = new ModelForNameAndId();
                                model.setId(object.getString("id"));
                                model.setName(object.getString("name"));
                                subjectList.add(model);
                            }

                        } else {
                            subjectList.clear();
                            ModelForNameAndId item = new ModelForNameAndId();
                            item.setName(getString(R.string.selectSubject));
                            subjectList.add(item);
                        }

                        int subjectIndex = -1;

                        // Edit mode preselects the model's subject by name; a class without that
                        // subject leaves the placeholder selected.
                        for (ModelForNameAndId item : subjectList) {
                            if (item.getName().equals(classModel.getSubject())) {
                                subjectIndex = subjectList.indexOf(item);
                                break;
                            }
                        }

                        SpinAdapter subjectAdapter = new SpinAdapter(AddEditLiveClass.this, 0, subjectList);
                        subjectSp.setAdapter(subjectAdapter);

                        if (subjectIndex != -1 && subjectIndex < subjectList.size() && isEditMode)
                            subjectSp.setSelection(subjectIndex);

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(Response errorResponse) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (errorResponse != null) {
                        Log.e(TAG, "onFailure: " + errorResponse.toString());
                        Toast.makeText(AddEditLiveClass.this, "" + errorResponse.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });
            subjectCall.execute(BackEnd.GET_HOMEWORK_SUBJECT_LIST_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "hwSubjectListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts the form as JSON, to the update URL in edit mode or to the create URL otherwise. It
     * relies on validate having passed, because it indexes the lists by the selected positions.
     */
    private void submitLiveClass() {
        // Drops any earlier submission still running, so only the latest reply acts.
        if (submitCall != null)
            submitCall.cancel(true);

        // Creating Progress Dialog
        Dialog dialog = Constants.getProgressDialog(AddEditLiveClass.this, "Please wait ... ");

        if (!isFinishing()) {
            dialog.show();
        }

        // Built by concatenation. The id is included only when editing. class_code is the class
        // name and subject_code is the subject id. The date and time come from the view tags.
        // Duration is the first token of the chosen entry, written as a bare number. Remarks go
        // through JSONObject.quote so that quotes and newlines are escaped.
        String data = "{" +
                (isEditMode ? "\"id\":\"" + classModel.getId() + "\", " : "") +
                "\"session_code\":\"" + Constants.appData.getActiveSessionCode() + "\", " +
                "\"class_code\":\"" + classList.get(classSp.getSelectedItemPosition()).getName() + "\", " +
                "\"subject_code\":\"" + subjectList.get(subjectSp.getSelectedItemPosition()).getId() + "\", " +
                "\"class_date\":\"" + dateTv.getTag().toString() + "\", " +
                "\"class_start_time\":\"" + timeTv.getTag().toString() + "\", " +
                "\"class_duration\": " + durationList.get(durationSp.getSelectedItemPosition()).split(" ")[0] + ", " +
                "\"remarks\":" + JSONObject.quote(remarksEt.getText().toString()) + ", " +
                "\"status\": " + (statusCb.isChecked() ? 1 : 0) +
                "}";
        Log.e(TAG, "JSON DATA => " + data);

        submitCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", data, new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }

                try {
                    JSONObject responseObject = new JSONObject(response.getResponseBody());
                    // On success the caller gets RESULT_OK and the activity finishes; the server
                    // message is shown either way.
                    if (responseObject.getString("status").equalsIgnoreCase("success")) {
                        setResult(RESULT_OK);
                        finish();
                    }

                    Toast.makeText(AddEditLiveClass.this, responseObject.getString("message"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "onSuccess: ", e);
                    Toast.makeText(AddEditLiveClass.this, "Something went wrong", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Response errorResponse) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                Toast.makeText(AddEditLiveClass.this, "Something went wrong", Toast.LENGTH_SHORT).show();
            }
        });

        // Runs on the thread-pool executor, whereas the list requests use plain execute.
        submitCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, isEditMode ? BackEnd.UPDATE_LIVE_CLASS_URL() : BackEnd.CREATE_LIVE_CLASS_URL());
    }

}
