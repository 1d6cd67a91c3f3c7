/*
 * Lets a teacher choose a class, subject and term and then opens a marks-entry screen. Otherwise
 * it lets the teacher choose a class and an exam and opens an activity student list. The
 * "selection" argument picks the mode once in onCreateView, which decides which class and exam
 * lists are fetched, whether the subject row is shown, which screen Submit opens and the
 * action-bar title. Each list is fetched through AsyncCall, parsed from JSON into
 * ModelForNameAndId rows and bound to a spinner through SpinAdapter. Spinner listeners copy the
 * chosen row's name and id into string fields, and Submit packs those fields into a Bundle for the
 * next fragment, which the host's Communicator opens.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.obnomex.schoolediary.Adapters.SpinAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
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
 * The inflated view, spinner lists and chosen values live as long as the fragment instance, and
 * every network callback writes into the fields below before rebinding a spinner.
 */
public class MarksTabulation extends Fragment {
    private Context ctx;
    private Communicator comm;
    private View view;
    private EditText etSession;
    private Spinner spinClass, spinSec, spinTerm, spinSubject;
    private LinearLayout layoutSubSpinner;
    private TextView tvSubject;
    private Button btnSubmit;

    /**
     * Shared by getClassList and getActivityClassList, so whichever one runs cancels a pending
     * call started by either.
     */
    private AsyncCall classListCall;
    /**
     * Class rows always get id "0", so a class is identified only by its displayed name.
     */
    private final List<ModelForNameAndId> classList = new ArrayList<>();
    private AsyncCall subjectListCall;
    private final List<ModelForNameAndId> subjectList = new ArrayList<>();
    private AsyncCall examListCall;
    private AsyncCall activityExamListCall;
    /**
     * Filled by getAllExamList or getAcctivityExamList depending on the mode, and both bind it to
     * spinTerm.
     */
    private final List<ModelForNameAndId> examList = new ArrayList<>();
    /**
     * Text of the selected class row, sent as class_code when fetching subjects and passed on as
     * classSec on Submit; it stays empty until the class spinner first reports a selection.
     */
    private String className = "";
    private String subjectName = "";
    private String subjectId = "";
    /**
     * Set from spinTerm in both modes; in the activity flow termId carries the exam id passed on
     * as examId.
     */
    private String termName = "";
    private String termId = "";

    /**
     * Mode from the "selection" argument: "MARKS_TABULATION" runs the marks flow and any other
     * value runs the activity flow.
     */
    private String selection = "";

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        comm = (Communicator) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_marks_tabulation, container, false);
            if (getArguments() != null) {
                // Without arguments selection stays "", which falls into the non-marks branches
                // below.
                selection = getArguments().getString("selection");
            }
            initViews();
            initClicks();
            // initUi must run after initViews, because it toggles views that initViews looks up.
            initUi();

            // Marks mode loads classes taught as class teacher and as subject teacher, plus the
            // school's exam list; otherwise only class-teacher classes and the activity exam list
            // are loaded.
            if (selection.equalsIgnoreCase("MARKS_TABULATION")) {
                getClassList();
                getAllExamList();
            } else {
                getActivityClassList();
                getAcctivityExamList();
            }

            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While the first row is selected, className holds the placeholder text, so
                    // Submit is refused until a real class is picked. Subject and term are not
                    // checked here, so a placeholder subject or term row is passed on with its id
                    // "0".
                    if (className.equalsIgnoreCase("Select Class")) {
                        Toast.makeText(ctx, "Please select a class!", Toast.LENGTH_SHORT).show();
                    } else {
                        if (selection.equalsIgnoreCase("MARKS_TABULATION")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("session", Constants.appData.getRcode());
                            bundle.putString("classSec", className);
                            bundle.putString("subName", subjectName);
                            bundle.putString("subId", subjectId);
                            bundle.putString("termId", termId);
                            bundle.putString("termName", termName);
                            MarksEntry marksEntry = new MarksEntry();
                            marksEntry.setArguments(bundle);
                            comm.openFragment(marksEntry, "MARKS_ENTRY");
                        } else {
                            // The activity flow passes only the class name and the exam id picked
                            // in spinTerm.
                            Bundle bundle = new Bundle();
                            bundle.putString("classSec", className);
                            bundle.putString("examId", termId);
                            GradeActivityStudentList gradeActivityStudentList = new GradeActivityStudentList();
                            gradeActivityStudentList.setArguments(bundle);
                            comm.openFragment(gradeActivityStudentList, "MARKS_ACTIVITY_STDUENT_LIST");
                        }
                    }
                }
            });

            spinClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the name TextView inside the row view that SpinAdapter built, instead
                    // of indexing classList, so the row layout must contain R.id.name (and R.id.id
                    // for the other spinners).
                    className = ((TextView) view.findViewById(R.id.name)).getText().toString();
                    if (selection.equalsIgnoreCase("MARKS_TABULATION")) {
                        // In marks mode each real class choice starts a fresh subject fetch, while
                        // choosing the placeholder leaves the previous subject list in place.
                        if (!className.equalsIgnoreCase(getString(R.string.selectClass))) {
                            getSubjectList(className);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Both values are read from the same row view, so they always describe one
                    // subject row.
                    subjectName = ((TextView) view.findViewById(R.id.name)).getText().toString();
                    subjectId = ((TextView) view.findViewById(R.id.id)).getText().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            spinTerm.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // termName is only used by the marks Bundle; the activity flow sends termId
                    // alone.
                    termName = ((TextView) view.findViewById(R.id.name)).getText().toString();
                    termId = ((TextView) view.findViewById(R.id.id)).getText().toString();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }
        // Runs on every onCreateView, so the host's drawer and action bar are set up again
        // whenever this screen is shown.
        comm.setDrawerEnabled(true);
        comm.setActionBarType(0);
        if (selection.equalsIgnoreCase("MARKS_TABULATION")) {
            comm.setActionBarText(getString(R.string.marksTabulation));
        } else {
            comm.setActionBarText(getString(R.string.activityTabulation));
        }
        return view;
    }

    private void initUi() {
        // Only the exact value "MARKS_ACTIVITY" hides the subject label and spinner; any other
        // non-marks value keeps them visible while still running the activity flow.
        if (selection.equalsIgnoreCase("MARKS_ACTIVITY")) {
            tvSubject.setVisibility(View.GONE);
            layoutSubSpinner.setVisibility(View.GONE);
        } else {
            tvSubject.setVisibility(View.VISIBLE);
            layoutSubSpinner.setVisibility(View.VISIBLE);
        }
    }

    private void initClicks() {
    }

    private void initViews() {
        etSession = (EditText) view.findViewById(R.id.etSession);
        spinClass = (Spinner) view.findViewById(R.id.spinClass);
        spinSec = (Spinner) view.findViewById(R.id.spinSec);
        spinTerm = (Spinner) view.findViewById(R.id.spinTerm);
        spinSubject = (Spinner) view.findViewById(R.id.spinSubject);
        btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        tvSubject = (TextView) view.findViewById(R.id.tvSubject);
        layoutSubSpinner = (LinearLayout) view.findViewById(R.id.layoutSubSpinner);
    }

    /**
     * Fetches the classes the staff member teaches, both as class teacher and as subject teacher,
     * and rebinds spinClass with a "Select Class" row first.
     */
    private void getClassList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("tid", Constants.appData.getStaffId());

            Log.e("School eDiary", "getRecipientClassList: " + jsonObject.toString());
            // Requests cancellation of any pending class-list call before starting a new one,
            // since both class fetches write classList.
            if (classListCall != null && !classListCall.isCancelled()) {
                classListCall.cancel(true);
            }

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            // Skips showing the progress dialog when the host activity is finishing; the callbacks
            // dismiss only a dialog that isShowing reports as shown.
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            // Built with the auth and database tokens and the JSON body, and the target URL is
            // supplied only when execute runs.
            classListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // The dialog is captured from the enclosing call, so each response dismisses
                    // only its own progress dialog.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        try {
                            JSONObject jsonObject1 = new JSONObject(response.getResponseBody());
                            JSONObject jsonObject2 = jsonObject1.getJSONObject("response");
                            JSONArray jsonArray1 = jsonObject2.getJSONArray("as_class_teacher");
                            JSONArray jsonArray2 = jsonObject2.getJSONArray("as_subject_teacher");
                            int cnt = jsonArray1.length();
                            // The list is cleared only after both arrays were read, so a response
                            // missing either key leaves the old list and spinner untouched.
                            classList.clear();
                            ModelForNameAndId modelForNameAndId = new ModelForNameAndId();
                            modelForNameAndId.setId("0");
                            modelForNameAndId.setName("Select Class");
                            classList.add(modelForNameAndId);

                            for (int i = 0; i < cnt; i++) {
                                ModelForNameAndId model = new ModelForNameAndId();
                                model.setId("0");
                                model.setName(jsonArray1.getString(i));
                                classList.add(model);
                            }

                            for (int i = 0; i < jsonArray2.length(); i++) {
                                // getting classList from jsonArray as subject teacher
                                ModelForNameAndId model = new ModelForNameAndId();
                                model.setId("0"); // as we didn't get any id for a class
                                model.setName(jsonArray2.getString(i)); // assigning name of class
                                // checking if duplicate entry is present in list
                                int size = classList.size();
                                boolean isInList = false;
                                // Exact, case-sensitive name match against every row added so far,
                                // including the placeholder. For example, class-teacher ["6-A"]
                                // and subject-teacher ["6-A", "7-B"] give Select Class, 6-A, 7-B.
                                for (int k = 0; k < size; k++) {
                                    if (classList.get(k).getName().equals(model.getName())) {
                                        isInList = true;
                                    }
                                }
                                if (!isInList) {
                                    classList.add(model);
                                }
                            }

                            // A new adapter is bound on every response, so the spinner starts
                            // again at its first row.
                            SpinAdapter spinAdapter = new SpinAdapter(ctx, 0, classList);
                            spinClass.setAdapter(spinAdapter);

                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            Log.e("School eDiary", "onSuccess: JE" + jsonEx.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            classListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "getRecipientClassListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Activity-mode variant that reads only as_class_teacher, so subject-teacher classes are left
     * out; it uses the same endpoint and the same call field as getClassList.
     */
    private void getActivityClassList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("tid", Constants.appData.getStaffId());

            Log.e("School eDiary", "getRecipientClassList: " + jsonObject.toString());
            if (classListCall != null && !classListCall.isCancelled()) {
                classListCall.cancel(true);
            }

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            classListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        try {
                            JSONObject jsonObject1 = new JSONObject(response.getResponseBody());
                            JSONObject jsonObject2 = jsonObject1.getJSONObject("response");
                            JSONArray jsonArray1 = jsonObject2.getJSONArray("as_class_teacher");
                            int cnt = jsonArray1.length();
                            // Cleared only after the array is read, so a response without
                            // as_class_teacher keeps the previous list.
                            classList.clear();
                            ModelForNameAndId modelForNameAndId = new ModelForNameAndId();
                            modelForNameAndId.setId("0");
                            modelForNameAndId.setName("Select Class");
                            classList.add(modelForNameAndId);

                            for (int i = 0; i < cnt; i++) {
                                ModelForNameAndId model = new ModelForNameAndId();
                                model.setId("0");
                                model.setName(jsonArray1.getString(i));
                                classList.add(model);
                            }

                            SpinAdapter spinAdapter = new SpinAdapter(ctx, 0, classList);
                            spinClass.setAdapter(spinAdapter);

                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            Log.e("School eDiary", "onSuccess: JE" + jsonEx.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            classListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "getRecipientClassListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Loads subjects for one class name by posting the active session as sid and the class name as
     * class_code to the homework subject endpoint.
     */
    private void getSubjectList(String classSec) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", Constants.appData.getActiveSessionCode());
            jsonObject.put("class_code", classSec);

            Log.e("School eDiary", "hwSubjectList: " + jsonObject.toString() + " Url: " + BackEnd.GET_HOMEWORK_SUBJECT_LIST_URL());

            // Quick class changes cancel the earlier subject request before sending the next one.
            if (subjectListCall != null && !subjectListCall.isCancelled()) {
                subjectListCall.cancel(true);
            }
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            subjectListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        try {
                            JSONObject jsonObject1 = new JSONObject(response.getResponseBody());
                            // Read with getInt, so a missing or non-numeric value throws
                            // JSONException and skips both branches, which leaves the old subject
                            // list bound.
                            int error = jsonObject1.getInt("error");
                            if (error == 0) {
                                JSONArray jsonArray = jsonObject1.getJSONArray("response");
                                // When error is not 0, subjectList is emptied in the else branch,
                                // so the rebind below shows no subjects.
                                subjectList.clear();
                                ModelForNameAndId modelForNameAndId = new ModelForNameAndId();
                                modelForNameAndId.setId("0");
                                modelForNameAndId.setName("Select Subject");
                                subjectList.add(modelForNameAndId);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);
                                    ModelForNameAndId model = new ModelForNameAndId();
                                    model.setId(jsonObject2.getString("id"));
                                    model.setName(jsonObject2.getString("name"));
                                    subjectList.add(model);
                                }

                            } else {
                                // Clearing the saved subject means a later Submit sends an empty
                                // subName and subId instead of a subject from the previous class.
                                subjectList.clear();
                                subjectName = "";
                                subjectId = "";
                                Toast.makeText(ctx, jsonObject1.has("errmsg") ? jsonObject1.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                            SpinAdapter spinAdapter = new SpinAdapter(ctx, 0, subjectList);
                            spinSubject.setAdapter(spinAdapter);
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            Log.e("School eDiary", "onSuccess: JE" + jsonEx.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            subjectListCall.execute(BackEnd.GET_HOMEWORK_SUBJECT_LIST_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "hwSubjectListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Marks-mode term list: a GET with an empty body to an exam-list URL built from the school
     * code, with "Select Term" (id "0") as the first row.
     */
    private void getAllExamList() {
        if (examListCall != null && !examListCall.isCancelled()) {
            examListCall.cancel(true);
        }
        final Dialog dialog = Constants.getProgressDialog(ctx, "");
        if (dialog != null) {
            dialog.show();
        }

        examListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                "GET", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    Log.e("School eDiary", "onSuccess: " + response.toString());
                    String strResponse = response.getResponseBody();
                    try {
                        JSONObject jsonObject1 = new JSONObject(strResponse);
                        // status is read as text and compared case-insensitively with "true". Any
                        // other value only shows the error toast and leaves examList and spinTerm
                        // as they were.
                        if (jsonObject1.getString("status").equalsIgnoreCase("true")) {
                            JSONArray array = jsonObject1.getJSONObject("data").getJSONArray("examArray");
                            int cnt = array.length();
                            examList.clear();
                            ModelForNameAndId modelForNameAndId = new ModelForNameAndId();
                            modelForNameAndId.setId("0");
                            modelForNameAndId.setName("Select Term");
                            examList.add(modelForNameAndId);
                            // An empty examArray shows the toast and still binds a spinner that
                            // holds only the placeholder.
                            if (cnt != 0) {
                                for (int i = 0; i < cnt; i++) {
                                    ModelForNameAndId model = new ModelForNameAndId();
                                    // Each element needs both id and exam; a missing key aborts
                                    // parsing through JSONException before spinTerm is rebound.
                                    model.setId(array.getJSONObject(i).getString("id"));
                                    model.setName(array.getJSONObject(i).getString("exam"));
                                    examList.add(model);
                                }
                            } else {
                                Toast.makeText(ctx, "No Examination found!", Toast.LENGTH_SHORT).show();
                            }
                            SpinAdapter spinAdapter = new SpinAdapter(ctx, 0, examList);
                            spinTerm.setAdapter(spinAdapter);
                        } else {
                            Toast.makeText(ctx, jsonObject1.has("errmsg") ? jsonObject1.getString("errmsg") : "No Examination found!", Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException jsonEx) {
                        jsonEx.printStackTrace();
                        Log.e("Constraints", "onSuccessJsonEx: " + jsonEx.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    Log.e("Constraints", "onFailure: " + response.toString());
                    Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        examListCall.execute(BackEnd.GET_SP_EXAM_LIST_URL(Constants.appData.getSchoolCode()));

    }

    /**
     * Activity-mode exam list: posts the school code and a token field, then unwraps
     * response.data.examArray.
     */
    private void getAcctivityExamList() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("schoolCode", Constants.appData.getSchoolCode());
            jsonObject.put("token", "YOUR_API_TOKEN");
            // Uses its own call field, so it never cancels the marks-mode exam call.
            if (activityExamListCall != null && !activityExamListCall.isCancelled()) {
                activityExamListCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (dialog != null) {
                dialog.show();
            }

            activityExamListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String strResponse = response.getResponseBody();
                        try {
                            JSONObject jsonObject1 = new JSONObject(strResponse);
                            // error is read as a string and compared with "0", and the exams sit
                            // one level deeper than in getAllExamList, under response.data.
                            if (jsonObject1.getString("error").equalsIgnoreCase("0")) {
                                JSONObject jsonObject2 = jsonObject1.getJSONObject("response").getJSONObject("data");
                                JSONArray array = jsonObject2.getJSONArray("examArray");
                                int cnt = array.length();
                                // No placeholder row is added, so after binding the first exam is
                                // selected and termId already holds a real exam id. With an empty
                                // array the spinner binds empty and termId keeps its earlier
                                // value, which starts as "".
                                examList.clear();

                                if (cnt != 0) {
                                    for (int i = 0; i < cnt; i++) {
                                        ModelForNameAndId model = new ModelForNameAndId();
                                        model.setId(array.getJSONObject(i).getString("id"));
                                        model.setName(array.getJSONObject(i).getString("exam"));
                                        examList.add(model);
                                    }
                                } else {
                                    Toast.makeText(ctx, "No Examination found!", Toast.LENGTH_SHORT).show();
                                }
                                SpinAdapter spinAdapter = new SpinAdapter(ctx, 0, examList);
                                spinTerm.setAdapter(spinAdapter);
                            } else {
                                Toast.makeText(ctx, jsonObject1.has("errmsg") ? jsonObject1.getString("errmsg") : "No Examination found!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            Log.e("Constraints", "onSuccessJsonEx: " + jsonEx.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("Constraints", "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Sent to a fixed URL, so the school is identified only through the request body.
            activityExamListCall.execute(BackEnd.GET_ACTIVITY_EXAM_LIST_URL());

        } catch (JSONException e) {
            // A failure while building the JSON is only logged; no call is made and no dialog has
            // been shown yet.
            Log.e("School eDiary", "JsonEx: " + e.getLocalizedMessage());
        }
    }


}
