/*
 * Lets a teacher edit an existing poll feed that arrives as a serialized FeedsModel extra, then
 * posts the edited poll and returns the updated model to the caller. onCreate copies the poll's
 * options, text, comment flag, end date/time and class codes into views and lists, and starts a
 * request for the classes the teacher may target. The option list is shared with
 * RvPollOptionsAdapter, whose callbacks add, remove and move focus between rows here. Picking a
 * date and then a time rewrites selectedDate and selectedTime, and submit() builds the JSON from
 * these fields after validate() passes.
 */
package com.obnomex.schoolediary.Activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.RvPollOptionsAdapter;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.Models.SelectItemsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.Serializable;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditFeedPoll extends AppCompatActivity implements RvPollOptionsAdapter.OnItemClickedHelper {
    private static final String TAG = "EditFeedPoll";
    /**
     * Placeholder only; onCreate replaces it with the "model" intent extra, so the extra must be
     * present and hold a poll with at least one question.
     */
    private FeedsModel model = new FeedsModel();
    /**
     * Classes the teacher may pick from, filled by getClassDiaryClassList and passed to
     * SelectClasses; only names are set on each item.
     */
    private final List<SelectItemsModel> classList = new ArrayList<>();
    /**
     * Classes the poll is sent to: seeded from the model, replaced by the SelectClasses result,
     * and serialized into "selectedClass" on submit.
     */
    private final List<FeedsModel.ClassCode> selectedClassList = new ArrayList<>();
    /**
     * Request code that ties the SelectClasses launch to the branch in onActivityResult.
     */
    private final int RC_ADD_CLASS = 111;
    private AsyncCall classListCall;
    private TextView classesTv;
    private Button addClassesBtn;
    private AsyncCall submitCall;
    private RecyclerView optionsRv;
    private LinearLayoutManager lm;
    private EditText pollQuestionEt;
    private TextView dateTimeTv;
    /**
     * Date and time in the formats submit() sends, kept apart from the displayed text, which uses
     * the 12-hour sdf pattern.
     */
    private String selectedDate = "";
    private String selectedTime = "";
    private EditText pollDescEt;
    private CheckBox allowCommentsCb;
    private Button submitBtn;

    /**
     * Backing list for the options RecyclerView; the adapter and the focus callbacks index into
     * this same list.
     */
    private final List<String> optionsList = new ArrayList<>();
    private RvPollOptionsAdapter rvPollOptionsAdapter;

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat sdfResponse = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat sdfDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
    @SuppressLint("SimpleDateFormat")
    private final SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_feed_poll);

        // The cast fails with a ClassCastException if the extra is not a FeedsModel, and a missing
        // extra makes the next line throw.
        model = (FeedsModel) getIntent().getSerializableExtra("model");

        optionsList.clear();
        // Only the first question's options are edited; the adapter works on this copy, not on the
        // model's own list.
        optionsList.addAll(model.getPoll_items().getQuestion_list().get(0).getOption());

        findViewById(R.id.ivBack).setOnClickListener(v -> onBackPressed());

        classesTv = findViewById(R.id.classesTv);
        addClassesBtn = findViewById(R.id.addClassesBtn);
        allowCommentsCb = findViewById(R.id.cbAllowComments);
        submitBtn = findViewById(R.id.submitBtn);
        optionsRv = findViewById(R.id.optionsRv);
        pollQuestionEt = findViewById(R.id.etPollTitle);
        dateTimeTv = findViewById(R.id.tvDateTime);
        pollDescEt = findViewById(R.id.etPollDesc);

        rvPollOptionsAdapter = new RvPollOptionsAdapter(optionsList, this);
        optionsRv.setAdapter(rvPollOptionsAdapter);
        // The layout manager is kept in lm so the focus callbacks can find child rows.
        optionsRv.setLayoutManager(lm = new LinearLayoutManager(this));

        // Starts the class list request early so classList is ready before the user opens
        // SelectClasses.
        getClassDiaryClassList();

        pollQuestionEt.setText(model.getName());
        pollDescEt.setText(model.getDescription());
        // Comment permission is stored as the string "1"; any other value leaves the box
        // unchecked.
        allowCommentsCb.setChecked(model.getComment_allowed().equals("1"));
        try {
            // Parses the stored end date and time, reformats them for display and seeds
            // selectedDate and selectedTime, so an unchanged date still submits its old value.
            Date endDate = sdfResponse.parse(model.getPoll_items().getTo_date() + " " + model.getPoll_items().getEnd_time());
            String dateTime = sdf.format(endDate);
            selectedDate = sdfDate.format(endDate);
            selectedTime = sdfTime.format(endDate);
            dateTimeTv.setText(dateTime);
        } catch (ParseException e) {
            // On a parse failure the raw server values are shown, and selectedDate and
            // selectedTime keep their empty defaults.
            dateTimeTv.setText(String.format("%s %s", model.getPoll_items().getTo_date(), model.getPoll_items().getEnd_time()));
            e.printStackTrace();
            Log.e(TAG, "onCreate: ", e);
        }

        selectedClassList.clear();
        // Starts from the poll's current targets so an edit without opening SelectClasses keeps
        // the same classes.
        selectedClassList.addAll(model.getClass_code());

        dateTimeTv.setOnClickListener(v -> showDatePicker());
        submitBtn.setOnClickListener(v -> {
            if (validate()) {
                submit();
            }
        });
        // Both lists are cast to Serializable for the extras; the chosen classes come back in
        // onActivityResult under "selectedList".
        addClassesBtn.setOnClickListener(v -> startActivityForResult(new Intent(this, SelectClasses.class).putExtra("list", (Serializable) classList).putExtra("selectedList", (Serializable) selectedClassList), RC_ADD_CLASS));
    }

    /**
     * Opens a date picker that defaults to today; on a date set it chains straight to the time
     * picker.
     */
    private void showDatePicker() {
        final Calendar c = Calendar.getInstance();

        DatePickerDialog datePickerDialog = new DatePickerDialog(this, R.style.timePickerTheme,
                (view, year, monthOfYear, dayOfMonth) -> {
                    showTimePicker(year, monthOfYear, dayOfMonth);
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        // Days before today cannot be chosen; a past time on today is caught later by validate().
        datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());
        // Skips showing when the activity is finishing, which avoids showing a dialog on a closing
        // window.
        if (!isFinishing())
            datePickerDialog.show();
    }

    /**
     * Starts from the current instant with only the date replaced, so the time picker opens at the
     * current hour and minute in 12-hour mode.
     */
    private void showTimePicker(int year, int monthOfYear, int dayOfMonth) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, monthOfYear);
        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        TimePickerDialog timePickerDialog = new TimePickerDialog(this, R.style.timePickerTheme,
                (view, hourOfDay, minute) -> {
                    // Seconds in cal still come from the current moment, but none of the three
                    // formats print seconds.
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    dateTimeTv.setText(sdf.format(cal.getTime()));
                    selectedDate = sdfDate.format(cal.getTime());
                    selectedTime = sdfTime.format(cal.getTime());
                    Log.e(TAG, "onTimeSet: " + selectedDate + " " + selectedTime);
                }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), false);
        if (!isFinishing())
            timePickerDialog.show();
    }

    /**
     * Checks in order: no blank option, non-empty question, a date/time shown, and that time lying
     * in the future; the first failure shows its toast and returns false.
     */
    private boolean validate() {
        if (optionsList.contains("")) {
            Toast.makeText(this, R.string.blank_not_allowed, Toast.LENGTH_SHORT).show();
            return false;
        } else if (pollQuestionEt.getText().toString().trim().equals("") || pollQuestionEt.getText().toString().trim().length() == 0) {
            Toast.makeText(this, R.string.enter_poll, Toast.LENGTH_SHORT).show();
            return false;
        } else if (dateTimeTv.getText().toString().trim().equals("")) {
            Toast.makeText(this, R.string.select_date_time, Toast.LENGTH_SHORT).show();
            return false;
        }
        else {
            try {
                // The parsed time has zero seconds, so a pick in the current minute counts as
                // past: 10:30 picked at 10:30:20 is rejected.
                if (sdf.parse(dateTimeTv.getText().toString().trim()).before(Calendar.getInstance().getTime())) {
                    Toast.makeText(this, R.string.must_select_future_date_and_time, Toast.LENGTH_SHORT).show();
                    return false;
                }
                return true;
            } catch (ParseException e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.something_went_worng_poll_date_time, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
    }

    /**
     * Builds the request in allInfoObj, posts it, and on success writes the edits back into the
     * model and returns it with RESULT_OK; offline it only shows a toast.
     */
    private void submit() {
        if (Constants.isOnline(this))
            try {
                // Create JsonObjects
                JSONObject allInfoObj = new JSONObject(); // store all information
                // Create SelectedClass JsonArray
                JSONArray selectedClassArray = new JSONArray(); //Store selected classes
                // Create SelectedStaff JsonArray
                JSONArray selectedStaffArray = new JSONArray(); // Store selected staff

                // Append class data
                for (int i = 0; i < selectedClassList.size(); i++) {
                    // Each target class is sent as an object holding only its class name.
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("class", selectedClassList.get(i).getClassName());
                    selectedClassArray.put(jsonObject);
                }
                allInfoObj.put("selectedClass", selectedClassArray);
                // Staff targeting is always sent as off, with the empty selectedStaff array below.
                allInfoObj.put("allSelectedStaff", 0);

                // Append staff data
                allInfoObj.put("selectedStaff", selectedStaffArray);
                allInfoObj.put("session_code", Constants.appData.getActiveSessionCode());
                // feed_id tells the server which existing feed this request edits.
                allInfoObj.put("feed_id", model.getId());
                //  Append other data
                allInfoObj.put("type", "poll");
                // Free text is URL-encoded before it goes into the JSON; the one-argument encode
                // uses the platform default charset.
                allInfoObj.put("name", URLEncoder.encode(pollQuestionEt.getText().toString().trim()));
                allInfoObj.put("allow_comment", allowCommentsCb.isChecked() ? 1 : 0);
                allInfoObj.put("link_subject", "");
                allInfoObj.put("link", "");
                allInfoObj.put("description", URLEncoder.encode(pollDescEt.getText().toString().trim()));
                allInfoObj.put("file_list", new JSONArray());
                // to_date and poll_time are taken from selectedDate and selectedTime, not from
                // dateTimeTv. Those two fields start from the poll's existing end date and time and
                // change when the time picker completes in this screen. If 14:05 is picked, poll_time becomes
                // "14:05:00", which has the seconds that sdfResponse expects.
                allInfoObj.put("to_date", selectedDate);
                allInfoObj.put("poll_time", selectedTime + ":00");

                JSONArray pollListJson = new JSONArray();
                List<String> answerList = new ArrayList<>();
                for (int i = 0; i < optionsList.size(); i++) {
                    // Each option is URL-encoded in list order, so option positions on the server
                    // match the list.
                    answerList.add(URLEncoder.encode(optionsList.get(i)));
                }
                JSONObject pollObj = new JSONObject();
                // The single question goes out with an empty id, and "answer" is set to the first
                // encoded option.
                pollObj.put("id", "");
                pollObj.put("question", URLEncoder.encode(pollQuestionEt.getText().toString().trim()));
                pollObj.put("option", new JSONArray(answerList));
                pollObj.put("answer", answerList.get(0));
                // Puts the question at index 0 as the only entry in poll_list.
                pollListJson.put(0, pollObj);
                allInfoObj.put("poll_list", pollListJson);

                allInfoObj.put("is_draft", 0);

                // The progress dialog is dismissed in both onSuccess and onFailure, so it stays up
                // until the request ends.
                final Dialog dialog = Constants.getProgressDialog(this, "");

                if (!isFinishing())
                    dialog.show();

                submitCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", allInfoObj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        dialog.dismiss();
                        try {
                            JSONObject responseJson = new JSONObject(response.getResponseBody());
                            // The server's "error" field of 0 means success; any other value shows
                            // the server's "errmsg" text.
                            if (responseJson.getInt("error") == 0) {
                                Toast.makeText(EditFeedPoll.this, R.string.feed_successfully_posted, Toast.LENGTH_LONG).show();

                                // The model gets the plain trimmed text, not the URL-encoded
                                // values that were sent.
                                model.setName(pollQuestionEt.getText().toString().trim());
                                // The option list itself is set on the model and goes back in the
                                // result intent.
                                model.getPoll_items().getQuestion_list().get(0).setOption(optionsList);
                                model.setDescription(pollDescEt.getText().toString().trim());
                                model.setComment_allowed(allowCommentsCb.isChecked() ? "1" : "0");
                                Intent intent = new Intent();
                                intent.putExtra("model", model);
                                setResult(RESULT_OK, intent);
                                // Finishing after setResult returns the updated model to the
                                // activity that started this one.
                                finish();
                            } else
                                Toast.makeText(EditFeedPoll.this, responseJson.getString("errmsg"), Toast.LENGTH_SHORT).show();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: JSONException: ", e);
                            Toast.makeText(EditFeedPoll.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        dialog.dismiss();
                        Toast.makeText(EditFeedPoll.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                submitCall.execute(BackEnd.GET_ADD_FEED_URL());
            } catch (JSONException e) {
                Log.e(TAG, "submit: JSONException: ", e);
            }
        else
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fetches the classes the current staff member teaches for the active session and fills
     * classList with their names.
     */
    private void getClassDiaryClassList() {
        try {
            JSONObject cdClass = new JSONObject();
            cdClass.put("session_code", Constants.appData.getActiveSessionCode());
            cdClass.put("tid", Constants.appData.getStaffId());

            Log.e(TAG, "cdClassList: " + cdClass.toString() + " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

            // Cancels a request still running so an older response cannot overwrite the list.
            if (classListCall != null && !classListCall.isCancelled())
                classListCall.cancel(true);

            final Dialog dialog = Constants.getProgressDialog(this, "");
            if (!isFinishing())
                dialog.show();

            classListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", cdClass.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    dialog.dismiss();
                    if (response != null)
                        try {
                            JSONObject cdResponse = new JSONObject(response.getResponseBody());
                            JSONObject cdResponseData = cdResponse.getJSONObject("response");

                            // The "role" field picks the source: "ct" reads as_class_teacher, any
                            // other role reads as_subject_teacher, but both arrays must exist or
                            // the parse fails.
                            String role = cdResponseData.getString("role");
                            JSONArray ctArray = cdResponseData.getJSONArray("as_class_teacher");
                            JSONArray staArray = cdResponseData.getJSONArray("as_subject_teacher");

                            // A ct role with three class-teacher entries gives count 3 and three
                            // items, whatever the subject-teacher array holds.
                            int count = role.equals("ct") ? ctArray.length() : staArray.length();

                            // The list is cleared only after both arrays parse, so a malformed
                            // response leaves the previous list in place.
                            classList.clear();
                            for (int i = 0; i < count; i++) {
                                SelectItemsModel selectItemsModel = new SelectItemsModel();
                                selectItemsModel.setName(role.equals("ct") ? ctArray.getString(i) : staArray.getString(i));
                                classList.add(selectItemsModel);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                        }
                }

                @Override
                public void onFailure(Response response) {
                    // The dialog is dismissed if showing, but the toast appears only when a
                    // response object came back.
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(EditFeedPoll.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            classListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "cdClassListJsonEx: " + e.getLocalizedMessage());
        }
    }

    @Override
    public void onAddClicked(int pos) {
        if (pos > -1) {
            if (optionsList.size() < 6) {
                if (optionsList.contains("")) {
                    Toast.makeText(this, R.string.blank_not_allowed, Toast.LENGTH_SHORT).show();
                } else {
                    optionsList.add("");
                    rvPollOptionsAdapter.notifyDataSetChanged();
                    // The 150 ms delay lets the RecyclerView lay out after notifyDataSetChanged
                    // before its child views are looked up.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (pos + 1 < optionsList.size()) {
                                // lm.getChildAt uses the index among attached children, which
                                // matches the option index while all rows are on screen.
                                EditText etOption = lm.getChildAt(pos + 1).findViewById(R.id.etPollOption);
                                etOption.setSelection(optionsList.get(pos + 1).length());
                                etOption.requestFocus();
                                Constants.showKeyBoard(EditFeedPoll.this, etOption);
                            }
                        }
                    }, 150);
                }
            }
        }
    }

    @Override
    public void onRemoveClicked(int pos) {
        if (pos > 1 && pos < optionsList.size()) {
            optionsList.remove(pos);
            rvPollOptionsAdapter.notifyDataSetChanged();
            Log.e(TAG, "onRemoveClicked: list = " + optionsList.toString());

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Objects.requireNonNull throws at once if the row above is not an attached
                    // child when the delayed task runs.
                    EditText etOption = Objects.requireNonNull(lm.getChildAt(pos - 1)).findViewById(R.id.etPollOption);
                    etOption.requestFocus();
                    // Places the cursor at the end of the focused option's text.
                    etOption.setSelection(optionsList.get(pos - 1).length());
                    Constants.showKeyBoard(EditFeedPoll.this, etOption);
                }
            }, 150);
        }
    }

    @Override
    public void focusNext(int pos) {
        if (pos == 0) {
            if (optionsList.get(pos).equals("")) {
                Toast.makeText(this, R.string.blank_not_allowed, Toast.LENGTH_SHORT).show();
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pos + 1 < optionsList.size()) {
                            EditText etOption = Objects.requireNonNull(lm.getChildAt(pos + 1)).findViewById(R.id.etPollOption);
                            etOption.requestFocus();
                            // The cursor is moved to the end only when row pos+1 is not the last
                            // row.
                            if (pos + 1 < optionsList.size() - 1)
                                etOption.setSelection(optionsList.get(pos + 1).length());
                            Constants.showKeyBoard(EditFeedPoll.this, etOption);
                        }
                    }
                }, 150);
            }
        }
    }

    @Override
    public void focusPrevious(int pos) {
        if (pos > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pos + 1 < optionsList.size() && lm.getChildAt(pos - 1) != null) {
                        EditText etOption = Objects.requireNonNull(lm.getChildAt(pos - 1)).findViewById(R.id.etPollOption);
                        etOption.requestFocus();
                        etOption.setSelection(optionsList.get(pos - 1).length());
                        Constants.showKeyBoard(EditFeedPoll.this, etOption);
                    }
                }
            }, 150);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishing without setResult gives the caller RESULT_CANCELED, so unsaved edits are
        // dropped.
        finish();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only an OK result from SelectClasses that carries data; other results leave the
        // current selection alone.
        if (requestCode == RC_ADD_CLASS && resultCode == RESULT_OK && data != null) {
            selectedClassList.clear();
            // The unchecked cast assumes SelectClasses returns a List of FeedsModel.ClassCode
            // under "selectedList".
            selectedClassList.addAll((List<FeedsModel.ClassCode>) data.getSerializableExtra("selectedList"));
            StringBuilder stringBuilder = new StringBuilder();
            for (FeedsModel.ClassCode classCode : selectedClassList) {
                stringBuilder.append(classCode.getClassName()).append(", ");
            }

            // Cuts the text at the last comma, so classes "A" and "B" build "A, B, " and show as
            // "A, B".
            classesTv.setText(stringBuilder.substring(0, stringBuilder.toString().lastIndexOf(",")));
        }
    }
}
