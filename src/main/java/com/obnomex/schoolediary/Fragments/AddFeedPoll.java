/*
 * Builds and posts a poll to the feed from a form with a question, an optional description, answer
 * options, target classes and a future closing date and time. When the view is created it seeds
 * two blank options, fetches the classes this staff member may post to, and wires the date picker,
 * the class picker and the submit button. The options live in optionsList, which the adapter
 * shares by reference and which the add and remove callbacks here keep between two and six
 * entries. Submit runs validate() and then posts a JSON payload through AsyncCall. On success the
 * form is reset and the host's goBack() runs 300 ms later.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.SelectClasses;
import com.obnomex.schoolediary.Adapters.RvPollOptionsAdapter;
import com.obnomex.schoolediary.Interfaces.AddFeedEventHelper;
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
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unchecked covers the cast of the serializable result in onActivityResult; deprecation covers
 * startActivityForResult, the no-argument Handler constructor and the one-argument
 * URLEncoder.encode.
 */
@SuppressWarnings({"deprecation", "unchecked"})
public class AddFeedPoll extends Fragment implements RvPollOptionsAdapter.OnItemClickedHelper {

    private final String TAG = "AddFeedPoll";
    // Host activity, cast in onAttach; used only to leave the screen after a successful post.
    private AddFeedEventHelper helper;
    private Context ctx;
    // Classes this teacher may post to, filled by getClassDiaryClassList and handed to
    // SelectClasses as "list".
    private final List<SelectItemsModel> classList = new ArrayList<>();
    private AsyncCall classListCall;
    private TextView classesTv, dateTimeTv;
    private EditText pollQuestionEt, pollDescEt;
    private CheckBox allowCommentsCb;
    private AsyncCall submitCall;
    private Dialog classListDialog;
    private Dialog submitDialog;
    // Classes chosen in SelectClasses. It is replaced on each result, sent back to SelectClasses
    // so the current choice is kept, and its class names become "selectedClass" in the payload.
    private final List<FeedsModel.ClassCode> selectedClassList = new ArrayList<>();
    // Request code that onActivityResult matches to recognise the SelectClasses result.
    private final int RC_ADD_CLASS = 111;
    private Button addClassesBtn;
    private Button submitBtn;
    // One string per option row. An empty string marks a row that has not been filled in yet.
    private final List<String> optionsList = new ArrayList<>();
    private RecyclerView optionsRv;
    private RvPollOptionsAdapter rvPollOptionsAdapter;
    // Used to reach option rows by index through getChildAt so that focus and cursor can be moved
    // between them.
    private LinearLayoutManager lm;
    // Set together with selectedTime by the time picker, empty until then and after resetUi; sent
    // as "to_date".
    private String selectedDate = "";
    private String selectedTime = "";
    // Pattern of the text shown in dateTimeTv. validate() parses that text back with this same
    // pattern, so the display format and the check must stay in step.
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.getDefault());

    public AddFeedPoll() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // Throws ClassCastException unless the host activity implements AddFeedEventHelper.
        helper = (AddFeedEventHelper) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_add_feed_poll, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        classesTv = view.findViewById(R.id.classesTv);
        addClassesBtn = view.findViewById(R.id.addClassesBtn);
        allowCommentsCb = view.findViewById(R.id.cbAllowComments);
        submitBtn = view.findViewById(R.id.submitBtn);

        optionsRv = view.findViewById(R.id.optionsRv);
        pollQuestionEt = view.findViewById(R.id.etPollTitle);
        dateTimeTv = view.findViewById(R.id.tvDateTime);
        pollDescEt = view.findViewById(R.id.etPollDesc);

        /*
         * Adding default options
         * */
        optionsList.clear();
        // The list is a field that outlives the view, so it is cleared first; without that a
        // recreated view would append two more blanks to the old rows.
        for (int i = 0; i < 2; i++) {
            optionsList.add("");
        }

        // The adapter gets this same list, so later edits here only need notifyDataSetChanged to
        // show.
        rvPollOptionsAdapter = new RvPollOptionsAdapter(optionsList, this);
        optionsRv.setAdapter(rvPollOptionsAdapter);
        lm = new LinearLayoutManager(ctx);
        optionsRv.setLayoutManager(lm);

        // The class list is requested again each time the view is created.
        getClassDiaryClassList();

        dateTimeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker();
            }
        });

        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (validate()) {
                    submit();
                }
            }
        });

        addClassesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ArrayList is Serializable, so both lists travel as extras; the reply arrives in
                // onActivityResult under RC_ADD_CLASS.
                startActivityForResult(new Intent(ctx, SelectClasses.class)
                                .putExtra("list", (Serializable) classList)
                                .putExtra("selectedList", (Serializable) selectedClassList),
                        RC_ADD_CLASS);
            }
        });


    }

    // First step of a two-step pick: the chosen day is handed to showTimePicker.
    private void showDatePicker() {
        final Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(ctx, R.style.timePickerTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker datePicker, int year, int month,
                                          int day) {
                        showTimePicker(year, month, day);
                    }
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));

        /*
         * Disable date before today(we cant select previous dates)
         * */
        dialog.getDatePicker().setMinDate(cal.getTimeInMillis());
        // Shown only while the activity is alive, so a dialog is not attached to a finishing
        // window.
        if (getActivity() != null && !getActivity().isFinishing()) dialog.show();
    }

    // Starts from the picked day; the clock opens at the current hour and minute in 12-hour mode.
    // A time already past on today is not blocked here but is rejected by validate().
    private void showTimePicker(final int year, final int month, final int day) {
        final Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        TimePickerDialog timePickerDialog = new TimePickerDialog(ctx, R.style.timePickerTheme,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hour, int minute) {
                        cal.set(Calendar.HOUR_OF_DAY, hour);
                        cal.set(Calendar.MINUTE, minute);
                        // For example, 14:05 is shown as "02:05 PM" here, while selectedTime below
                        // becomes "14:05".
                        dateTimeTv.setText(sdf.format(cal.getTime()));

                        // setting the values separately to get the Date in dd-MM-yyyy and Time in HH:mm format
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
                        selectedDate = dateFormat.format(cal.getTime());

                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                        // Submit appends ":00", so 14:05 is sent as "14:05:00".
                        selectedTime = timeFormat.format(cal.getTime());

                        Log.e(TAG, "onTimeSet: " + selectedDate + " " + selectedTime);
                    }
                },
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE),
                false
        );
        if (getActivity() != null && !getActivity().isFinishing()) timePickerDialog.show();
    }

    // Checks run in order and stop at the first failure with a toast: class text present, no empty
    // option, non-blank question, a date and time chosen, then that time in the future. The
    // description is not checked.
    private boolean validate() {
        if (classesTv.getText().toString().trim().length() == 0) {
            Toast.makeText(ctx, R.string.selectClass, Toast.LENGTH_SHORT).show();
            return false;
        }

        // Matches only rows that are exactly empty; a row holding only spaces passes.
        if (optionsList.contains("")) {
            Toast.makeText(ctx, R.string.blank_not_allowed, Toast.LENGTH_SHORT).show();
            return false;
        }


        if (pollQuestionEt.getText().toString().trim().equals("") ||
                pollQuestionEt.getText().toString().trim().length() == 0) {
            Toast.makeText(ctx, R.string.enter_poll, Toast.LENGTH_SHORT).show();
            return false;

        }

        if (dateTimeTv.getText().toString().trim().equals("")) {
            Toast.makeText(ctx, R.string.select_date_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        try {
            // The shown text carries no seconds, so it parses to second zero. Picking the current
            // minute at 10:30:20 gives 10:30:00, which is before now and is rejected.
            if (sdf.parse(dateTimeTv.getText().toString().trim()).before(Calendar.getInstance().getTime())) {
                Toast.makeText(ctx, R.string.must_select_future_date_and_time, Toast.LENGTH_SHORT).show();
                return false;
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Toast.makeText(ctx, R.string.something_went_worng_poll_date_time, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    // Runs only when Constants.isOnline reports a connection; otherwise it shows a toast and sends
    // nothing.
    private void submit() {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject params = new JSONObject();

                JSONArray selectedClassArray = new JSONArray();
                // One object {"class": name} per selected class, in selection order.
                for (int i = 0; i < selectedClassList.size(); i++) {
                    JSONObject json = new JSONObject();
                    json.put("class", selectedClassList.get(i).getClassName());
                    selectedClassArray.put(json);
                }
                params.put("selectedClass", selectedClassArray);
                // Staff targeting is sent empty, so the post is addressed to the selected classes.
                params.put("allSelectedStaff", 0);
                params.put("selectedStaff", new JSONArray());
                params.put("session_code", Constants.appData.getActiveSessionCode());
                params.put("feed_id", "");
                params.put("type", "poll");

                // Free text is URL-encoded with the platform default charset, so spaces become
                // "+"; the option strings further down are sent as typed.
                params.put("name", URLEncoder.encode(pollQuestionEt.getText().toString().trim()));
                params.put("allow_comment", 0);
                params.put("link_subject", ""); // no need in the poll
                params.put("link", ""); // no need in the poll
                params.put("description", URLEncoder.encode
                        (pollDescEt.getText().toString().trim()));
                params.put("file_list", new JSONArray()); // no need in the poll

                // Both values come from the time picker, which validate() ensures was used because
                // dateTimeTv is only filled there.
                params.put("to_date", selectedDate);
                params.put("poll_time", selectedTime + ":" + "00");

                params.put("is_draft", 0);

                /*
                 * poll question title, options and answer will go here
                 * */
                JSONArray pollArray = new JSONArray();
                JSONObject pollObj = new JSONObject();
                pollObj.put("id", "");
                pollObj.put("question", URLEncoder.encode(pollQuestionEt.getText()
                        .toString().trim()));
                // Options go out as a JSON string array in row order.
                pollObj.put("option", new JSONArray(optionsList));

                // as there is no answer in the poll so we will taking the first option as the answer
                pollObj.put("answer", optionsList.get(0));

                // The payload carries exactly one poll object, at index 0.
                pollArray.put(0, pollObj);
                params.put("poll_list", pollArray);

                // Kept both in a local for the callbacks and in a field so that onDestroyView can
                // dismiss it.
                Dialog dialog = submitDialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) dialog.show();
                submitCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", params.toString(),
                        new AsyncCallListener() {

                            @Override
                            public void onSuccess(Response response) {
                                if (dialog.isShowing()) dialog.dismiss();

                                try {
                                    JSONObject json = new JSONObject(response.getResponseBody());
                                    // An "error" of 0 means the post was accepted; any other value
                                    // shows the server's "errmsg".
                                    if (json.getInt("error") == 0) {
                                        Toast.makeText(ctx, R.string.feed_successfully_posted,
                                                Toast.LENGTH_LONG).show();
                                        // The form is cleared before the 300 ms delay, so the
                                        // toast is on screen as the host goes back.
                                        resetUi();
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                helper.goBack();
                                            }
                                        }, 300);
                                    } else
                                        Toast.makeText(ctx, json.getString("errmsg"),
                                                Toast.LENGTH_SHORT).show();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "onSuccess: JSONException: ", e);
                                    Toast.makeText(ctx, R.string.something_went_wrong,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                // Any failure gets the same generic toast, with no retry.
                                if (dialog.isShowing()) dialog.dismiss();
                                Toast.makeText(ctx, R.string.something_went_wrong,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });

                submitCall.execute(BackEnd.GET_ADD_FEED_URL());

            } catch (JSONException e) {
                // Only building the payload throws here, which happens before the dialog is
                // created, so no dialog is left showing.
                Log.e(TAG, "submit: JSONException: ", e);
            }
        } else Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    // Restores the option rows, checkbox, text fields and date and time to their start state; the
    // selected classes and classesTv are kept.
    private void resetUi() {
        /*
         * Re-adding default options
         * */
        optionsList.clear();
        for (int i = 0; i < 2; i++) {
            optionsList.add("");
        }
        allowCommentsCb.setChecked(false);
        pollQuestionEt.setText(null);
        pollDescEt.setText(null);
        // Needed because the list was rewritten in place behind the adapter.
        rvPollOptionsAdapter.notifyDataSetChanged();
        dateTimeTv.setText(null);
        selectedDate = "";
        selectedTime = "";
    }

    /* for staff */
    private void getClassDiaryClassList() {
        // Posts the session code and staff id and fills classList from the reply. A role of "ct"
        // takes names from "as_class_teacher", any other role from "as_subject_teacher".
        try {
            JSONObject params = new JSONObject();
            params.put("session_code", Constants.appData.getActiveSessionCode());
            params.put("tid", Constants.appData.getStaffId());

            Log.e(TAG, "cdClassList: " + params.toString() + " Url: " +
                    BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

            // Cancels an earlier request still running, so only the latest reply fills classList.
            if (classListCall != null && !classListCall.isCancelled())
                classListCall.cancel(true);

            Dialog dialog = classListDialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) dialog.show();

            classListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", params.toString(),
                    new AsyncCallListener() {

                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                try {
                                    JSONObject json = new JSONObject(response.getResponseBody())
                                            .getJSONObject("response");
                                    String role = json.getString("role");
                                    // Both arrays must be present whatever the role, or a
                                    // JSONException skips the fill.
                                    JSONArray ctArray = json.getJSONArray("as_class_teacher");
                                    JSONArray stLabels = json.getJSONArray("as_subject_teacher");
                                    int length;

                                    if (role.equals("ct")) {
                                        length = ctArray.length();
                                    } else {
                                        length = stLabels.length();
                                    }

                                    // Cleared only after role and arrays were read, so a reply
                                    // missing them leaves the earlier list in place. For example,
                                    // role "ct" with three class-teacher labels gives three
                                    // models.
                                    classList.clear();
                                    for (int i = 0; i < length; i++) {
                                        SelectItemsModel model = new SelectItemsModel();
                                        if (role.equals("ct")) {
                                            model.setName(ctArray.getString(i));
                                        } else {
                                            model.setName(stLabels.getString(i));
                                        }
                                        classList.add(model);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            // A toast appears only when a failure response object exists; a null
                            // response is dismissed silently.
                            if (response != null) {
                                Log.e(TAG, "onFailure: " + response.toString());
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

            classListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "cdClassListJsonEx: " + e.getLocalizedMessage());
        }
    }

    // Cancels any pending request and dismisses any progress dialog still showing when the view is
    // torn down.
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (classListCall != null) {
            classListCall.cancel(true);
        }
        if (submitCall != null) {
            submitCall.cancel(true);
        }
        if (classListDialog != null && classListDialog.isShowing()) {
            classListDialog.dismiss();
        }
        if (submitDialog != null && submitDialog.isShowing()) {
            submitDialog.dismiss();
        }
    }


    /*
     * Handles addition, removal and focus change of the poll options
     * */
    @Override
    public void onAddClicked(int pos) {
        // Adds a blank row only while there are fewer than six rows and none is empty. After 150
        // ms, which gives the list time to lay out the new row, it focuses the row after pos,
        // taken as the (pos+1)-th attached child. For example, two filled rows and an add at pos 1
        // give three rows with focus on row 2.
        if (pos > -1 && optionsList.size() < 6) {
            if (optionsList.contains("")) {
                Toast.makeText(ctx, R.string.blank_not_allowed, Toast.LENGTH_SHORT).show();
                return;
            }
            optionsList.add("");
            rvPollOptionsAdapter.notifyDataSetChanged();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pos + 1 < optionsList.size()) {
                        // The cursor goes to the end of the row's current text.
                        EditText et = lm.getChildAt(pos + 1).findViewById(R.id.etPollOption);
                        et.setSelection(optionsList.get(pos + 1).length());
                        et.requestFocus();
                        Constants.showKeyBoard(ctx, et);
                    }

                }
            }, 150);
        }
    }

    @Override
    public void onRemoveClicked(final int pos) {
        // Rows 0 and 1 cannot be removed, which keeps the minimum of two options. For example,
        // removing pos 3 of four rows leaves three and focuses row 2 with the cursor at its end.
        if (pos > 1 && pos < optionsList.size()) {
            optionsList.remove(pos);
            rvPollOptionsAdapter.notifyDataSetChanged();

            Log.e(TAG, "onRemoveClicked: list = " + optionsList.toString());
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    EditText et = Objects.requireNonNull(lm.getChildAt(pos - 1))
                            .findViewById(R.id.etPollOption);
                    et.requestFocus();
                    et.setSelection(optionsList.get(pos - 1).length());
                    Constants.showKeyBoard(ctx, et);
                }
            }, 150);
        }
    }

    @Override
    public void focusNext(final int pos) {
        // Acts only for the first row: a blank first option is refused with a toast, otherwise
        // focus moves to row 1 after 150 ms.
        if (pos == 0) {
            if (optionsList.get(pos).equals("")) {
                Toast.makeText(ctx, R.string.blank_not_allowed, Toast.LENGTH_SHORT).show();
                return;
            }
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pos + 1 < optionsList.size()) {
                        EditText et = Objects.requireNonNull(lm.getChildAt(pos + 1))
                                .findViewById(R.id.etPollOption);
                        et.requestFocus();
                        // The cursor is placed only when row 1 is not the last row. With two rows,
                        // 1 < 1 fails, so it is left where focus puts it.
                        if (pos + 1 < optionsList.size() - 1)
                            et.setSelection(optionsList.get(pos + 1).length());
                        Constants.showKeyBoard(ctx, et);
                    }
                }
            }, 150);
        }
    }

    @Override
    public void focusPrevious(final int pos) {
        // Moves focus to row pos-1 only if a row after pos exists and the previous row is
        // attached. With three rows, pos 1 focuses row 0, while pos 2 does nothing because 3 < 3
        // fails.
        if (pos > 0) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pos + 1 < optionsList.size() && lm.getChildAt(pos - 1) != null) {
                        EditText et = Objects.requireNonNull(lm.getChildAt(pos - 1))
                                .findViewById(R.id.etPollOption);
                        et.requestFocus();
                        et.setSelection(optionsList.get(pos - 1).length());
                        Constants.showKeyBoard(ctx, et);
                    }
                }
            }, 150);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other request codes, cancelled picks and results without data.
        if (requestCode == RC_ADD_CLASS && resultCode == Activity.RESULT_OK && data != null) {
            // replace the selected classes with the returned ones
            selectedClassList.clear();
            // The extra is cast unchecked to a list of ClassCode.
            selectedClassList.addAll((List<FeedsModel.ClassCode>) data
                    .getSerializableExtra("selectedList"));

            StringBuilder sb = new StringBuilder();

            for (FeedsModel.ClassCode code : selectedClassList) {
                sb.append(code.getClassName()).append(", ");
            }
            // Joins the names with ", " and cuts at the last comma, so "5A, 6B, " becomes "5A,
            // 6B". The cut relies on at least one class being returned, and this text is what
            // validate() checks for a class choice.
            String classes = sb.substring(0, sb.toString().lastIndexOf(","));
            classesTv.setText(classes);
        }
    }
}
