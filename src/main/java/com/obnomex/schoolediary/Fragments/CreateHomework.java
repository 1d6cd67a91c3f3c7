/*
 * Fragment screen where a staff member writes a homework entry, either new or edited from an
 * existing one, and sends it to the backend through AsyncCall POST requests. On view creation it
 * reads a serialized HomeworkModel and a "from" tag from its arguments. With "hwDetails" it fills
 * the form and reloads the full record from the server; otherwise it starts with today's dates.
 * Choosing a class loads that class's subjects and roster; the roster goes to ShowStudents1, and
 * the chosen recipients come back through onActivityResult. Attachments live in one list whose
 * trailing blank entry is the grid's add slot, and camera or picker results are copied, encoded
 * and inserted at a slot position kept in a shared static. postHomework and updateHomework check
 * the form, reorder dates to year-first and post a JSON body holding the recipients and Base64
 * files.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.ShowStudents1;
import com.obnomex.schoolediary.Adapters.AddNbHwCdImageRvAdapter;
import com.obnomex.schoolediary.Adapters.SpinAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.Models.HomeworkModel;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.Models.RecipientsStudentsModel;
import com.obnomex.schoolediary.Models.ReplyModel;
import com.obnomex.schoolediary.Models.StudentModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Cam;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement Communicator. The fragment is its own click, checkbox and
 * attachment-grid listener, so every UI event lands in methods of this class and they all share
 * the fields below.
 */
public class CreateHomework extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AddNbHwCdImageRvAdapter.OnItemClickedHelper {

    private static final String TAG = "CreateHomework";
    private TextView tvAssignmentDate, tvSubmissionDate, tvAddRecipients, tvRecipients, tvSubmit, tvSaveAsDraft;

    private CheckBox cbAllowComments;
    private EditText etTopic, etChapter, etPage, etDetails;
    private Spinner spinClass, spinSubject;
    private Communicator communicator;
    /**
     * Attachments shown in the grid. When four or fewer entries were loaded, a blank
     * AttachmentModel is appended as the add slot. New files are inserted before it, at the
     * position the grid reported.
     */
    private List<AttachmentModel> list = new ArrayList<>();

    /**
     * Spinner data. Index 0 of each list is a prompt row whose name is a "select" string and whose
     * id is left unset, so real entries start at index 1 and match spinner positions one to one.
     */
    private List<ModelForNameAndId> classList, subjectList;
    /**
     * One task handle per request kind. Each loader cancels its own previous task, if it is still
     * running, before it creates and executes a new one.
     */
    private AsyncCall hwClassListCall, hwSubjectListCall, postHwCall, singleHwCall, stdListCall;
    private List<File> fileList;
    private JSONObject recipientJson;

    /**
     * Class code chosen in spinClass, as class-section text. It is sent as tclass and class_code
     * and is split by getStudentsList. Selecting the prompt row again does not change it.
     */
    private String className;

    /**
     * Mirrors cbAllowComments: 1 when checked, 0 otherwise, and sent as comment_enable. Because
     * initClicks runs before editUiUpdate, setChecked there fires onCheckedChanged whenever the
     * state changes, which keeps this value in step.
     */
    private int commentEnabled = 0;

    /**
     * studentList is the whole roster of the selected class, each entry with a checked flag, and
     * is handed to ShowStudents1. stdListRecipient is what that picker returns (or, in edit mode,
     * the saved recipients), and only its checked entries are posted.
     */
    private List<RecipientsStudentsModel> stdListRecipient, studentList;
    /**
     * Homework being edited. It is replaced from the arguments in onViewCreated, then overwritten
     * field by field by getEditSingleHomeWork.
     */
    private HomeworkModel model = new HomeworkModel();
    /**
     * from is the caller tag, and "hwDetails" means edit mode. assignmentDate holds the chosen
     * assignment date as day-month-year without zero padding; while it is empty, the submission
     * date picker refuses to open.
     */
    private String from = "", assignmentDate = "";

    private AddNbHwCdImageRvAdapter adapter;
    /**
     * Request codes for the storage permission request and for the camera capture. Gallery picks
     * instead use Constants.RC_READ_EXTERNAL_STORAGE, which is reassigned to the target slot
     * position before each launch.
     */
    private final int RC_CAMERA_PERMISSION = 9090;
    private final int RC_CAMERA = 909;
    private String currentPhotoPath = "";
    /**
     * Host context captured in onAttach. It is used for dialogs, toasts, string lookups and the
     * content resolver, including inside network callbacks.
     */
    private Context ctx;
    /**
     * Read from the selected subject row's TextViews. subjectId is posted as subject, and
     * subjectName is compared with the prompt text to detect that no subject was chosen.
     */
    private String subjectId = "", subjectName = "";

    private LinearLayout llRecipients;
    private RecyclerView rv;

    /**
     * Fragments are recreated through a public no-argument constructor, so the collections and
     * defaults are set here rather than from arguments.
     */
    public CreateHomework() {

        classList = new ArrayList<>();
        subjectList = new ArrayList<>();
        fileList = new ArrayList<>();
        recipientJson = new JSONObject();

        commentEnabled = 0;
        stdListRecipient = new ArrayList<>();
        studentList = new ArrayList<>();
        className = "";
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        ctx = context;

        // Throws ClassCastException when the host does not implement Communicator. All action bar,
        // drawer and back navigation calls go through this reference.
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        communicator.setActionBarText(getString(R.string.homework));
        communicator.setDrawerEnabled(false);
        communicator.setActionBarType(1);
        return inflater.inflate(R.layout.fragment_create_homework, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // initViews must run before initClicks and before the adapter is attached, because both
        // use the view fields it assigns.
        initViews(view);
        initClicks();

        // The bundle and its "from" string must be present, since both are dereferenced. A missing
        // "model" entry falls back to an empty HomeworkModel.
        Bundle bundle = getArguments();
        model = bundle.getSerializable("model") == null ? new HomeworkModel() : (HomeworkModel) bundle.getSerializable("model");
        from = bundle.getString("from");

        Log.e("School eDiary", "fromData: " + from);
        Log.e(TAG, "onViewCreated: " + model.toString() + " " + Constants.appData.getActiveSessionCode());
        Log.e(TAG, "schoolCode: " + Constants.appData.getSchoolCode());
        // Cleared so that a recreated view does not keep attachments from an earlier pass. The
        // adapter below is built over this same list instance.
        list.clear();

        // Four-column grid. The adapter shares the list object, so later changes to list only need
        // a notify call to show up.
        rv.setAdapter(adapter = new AddNbHwCdImageRvAdapter(list, this));
        rv.setLayoutManager(new GridLayoutManager(ctx, 4));

        // Edit mode fills the form from the passed model at once, then reloads the full record.
        // That reload calls editUiUpdate again with the server's data.
        if (from.equalsIgnoreCase("hwDetails")) {
            editUiUpdate();
            getEditSingleHomeWork(model.getId());
        } else {

            // A new entry starts with both dates set to today in dd-MM-yyyy. The field gets the
            // same text, so the submission picker can open without first picking an assignment
            // date.
            assignmentDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
            tvAssignmentDate.setText(assignmentDate);

            tvSubmissionDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));

            list.addAll(model.getAttachmentList());
            // The add slot is appended only while there is room. With 0 to 4 entries the list
            // grows by one; with 5 or more, no slot is added.
            if(list.size() <= 4)
                list.add(new AttachmentModel());
            adapter.notifyDataSetChanged();
        }

        // The class list loads in both modes. In edit mode its callback selects the saved class,
        // and the listener below then starts the subject and student loads.
        getHwClassList();

        spinClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the prompt row, so a fixed literal code is passed instead of a
                // class name. getStudentsList splits it at its last hyphen like any other class
                // code.
                if (position == 0) {
                    getHwSubjectList("asd-ddd");
                    getStudentsList("asd-ddd");
                } else {
                    // The spinner position indexes classList directly, because SpinAdapter is
                    // built over that same list, prompt row included.
                    className = classList.get(position).getName();
                    getHwSubjectList(className);
                    getStudentsList(className);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Relies on the row view from SpinAdapter having TextViews with ids id and name.
                // Selecting the prompt row sets subjectName to the prompt text, which the post and
                // update checks reject.
                subjectId = ((TextView) view.findViewById(R.id.id)).getText().toString();
                subjectName = ((TextView) view.findViewById(R.id.name)).getText().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Copies the model into the form and rebuilds the attachment list with its add slot.
     * stdListRecipient is refilled with the saved students, all marked checked, so an update posts
     * the existing recipients unless the picker replaces them.
     */
    private void editUiUpdate() {
        etTopic.setText(model.getTopic());
        etChapter.setText(model.getChapterNo());
        etPage.setText(model.getPageNo());
        etDetails.setText(model.getDescription());
        tvSubmissionDate.setText(model.getHwSubmissionEditDate());
        tvAssignmentDate.setText(model.getHwAssignementEditDate());
        // setChecked fires onCheckedChanged when the state actually changes, which updates
        // commentEnabled.
        cbAllowComments.setChecked(model.getCommentEnable() == 1);

        list.clear();
        list.addAll(model.getAttachmentList());
        if(list.size() <= 4)
            list.add(new AttachmentModel());
        adapter.notifyDataSetChanged();

        stdListRecipient.clear();
        // Converts each saved StudentModel into a checked RecipientsStudentsModel, keeping the
        // model's order.
        for (int i = 0; i < model.getStudentList().size(); i++) {

            RecipientsStudentsModel studentsModel = new RecipientsStudentsModel();
            studentsModel.setId(model.getStudentList().get(i).getId());
            studentsModel.setName(model.getStudentList().get(i).getName());
            studentsModel.setChecked(true);

            stdListRecipient.add(studentsModel);

            Log.e("added", model.getStudentList().get(i).getName());
        }

    }

    /**
     * Listeners are attached once per view. onClick dispatches by view id, and the checkbox goes
     * to onCheckedChanged.
     */
    private void initClicks() {
        llRecipients.setOnClickListener(this);
        tvAddRecipients.setOnClickListener(this);
        tvSubmissionDate.setOnClickListener(this);
        tvAssignmentDate.setOnClickListener(this);
        cbAllowComments.setOnCheckedChangeListener(this);
        tvSubmit.setOnClickListener(this);
        tvSaveAsDraft.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Ids without a case below do nothing.
        switch (v.getId()) {
            case R.id.tvAddRecipients:
                // The roster arrives asynchronously from getStudentsList after a class is chosen.
                // Until it has at least one student, the picker is not opened.
                if (studentList.size() < 1) {
                    Toast.makeText(ctx, "Select class first!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The roster, with its current checked flags, goes to the picker. The result comes
                // back in onActivityResult with request code 1.
                Intent intent = new Intent(ctx, ShowStudents1.class);
                intent.putExtra("stdList", (Serializable) studentList);
                startActivityForResult(intent, 1);
                break;

            case R.id.tvAssignmentDate:
                assignmentDatePicker(tvAssignmentDate);
                break;

            case R.id.tvSubmissionDate:
                // The submission picker needs assignmentDate for its start and minimum date. That
                // field is set only for new entries or after the assignment picker is used, so in
                // edit mode the assignment date must be picked first.
                if (!assignmentDate.equalsIgnoreCase("")) {

                    submisstionDatePicker(tvSubmissionDate);
                } else {

                    Toast.makeText(ctx, "Please select a assignment date first!", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.tvSubmit:
                // In edit mode Submit updates the record. Save as Draft always goes through
                // postHomework, which in edit mode passes the model id as edit_mode and
                // homework_id.
                if (from.equalsIgnoreCase("hwDetails"))
                    updateHomework("publish");
                else
                    postHomework("publish");
                break;

            case R.id.tvSaveAsDraft:
                postHomework("saveAsDraft");
                break;
        }
    }

    private void openExplorer() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, Constants.RC_READ_EXTERNAL_STORAGE);
    }

    private void createRecipientJSON() {

        JSONObject sdataJson = new JSONObject();
        try {
            sdataJson.put("class_code", className);
            sdataJson.put("edit_mode", "false");
            sdataJson.put("homework_id", "");

            int c = stdListRecipient.size();
            JSONArray studentArray = new JSONArray();

            for (int i = 0; i < c; i++) {

                if (stdListRecipient.get(i).isChecked()) {
                    JSONObject studentObj = new JSONObject();
                    studentObj.put("id", stdListRecipient.get(i).getId());
                    studentObj.put("name", stdListRecipient.get(i).getName());
                    studentArray.put(studentObj);
                }
            }

            sdataJson.put("student_list", studentArray);
            Log.e(TAG, "createRecipientJSON: " + sdataJson.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "createRecipientJSONEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Requests the classes this teacher may use in the active session. It then rebuilds classList
     * with the prompt row first, then class-teacher classes, then any subject-teacher classes not
     * already listed.
     */
    private void getHwClassList() {
        try {
            JSONObject classJson = new JSONObject();
            classJson.put("session_code", Constants.appData.getActiveSessionCode());
            classJson.put("tid", Constants.appData.getStaffId());

            // A still-running class request is cancelled before the new one is created.
            if (hwClassListCall != null && !hwClassListCall.isCancelled())
                hwClassListCall.cancel(true);

            // The progress dialog is shown only while the activity is not finishing. Both
            // callbacks dismiss it if it is showing.
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            // The auth and database tokens come from Constants.appData. The JSON body is sent as a
            // POST to the URL passed to execute.
            hwClassListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", classJson.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();

                            if (response != null) {

                                try {
                                    // Expected shape: a response object holding two string arrays.
                                    // A missing key throws JSONException before classList is
                                    // cleared, so the old list and spinner stay as they were.
                                    JSONObject jsonResponse = new JSONObject(response.getResponseBody()).getJSONObject("response");

                                    JSONArray classArray = jsonResponse.getJSONArray("as_class_teacher");
                                    JSONArray subArray = jsonResponse.getJSONArray("as_subject_teacher");

                                    int len = classArray.length();
                                    classList.clear();

                                    // Prompt row at index 0, with no id set.
                                    ModelForNameAndId model = new ModelForNameAndId();
                                    model.setName(ctx.getString(R.string.selectClass));
                                    classList.add(model);

                                    for (int i = 0; i < len; i++) {

                                        model = new ModelForNameAndId();
                                        // Entries get id "0"; only the name, which is the class
                                        // code, is used later.
                                        model.setId("0");
                                        model.setName(classArray.getString(i));

                                        classList.add(model);
                                    }

                                    // Merges in subject-teacher classes, skipping names already
                                    // listed. Example: class-teacher [10-A] and subject-teacher
                                    // [10-A, 9-B] give prompt, 10-A, 9-B.
                                    for (int i = 0; i < subArray.length(); i++) {
                                        model = new ModelForNameAndId();

                                        model.setId("0");
                                        model.setName(subArray.getString(i));

                                        int c = classList.size();
                                        boolean tempBoolean = false;

                                        for (int j = 0; j < c; j++)
                                            if (classList.get(j).getName().equals(model.getName()))
                                                tempBoolean = true;

                                        if (!tempBoolean)
                                            classList.add(model);
                                    }

                                    // The spinner gets a fresh adapter over the rebuilt list. In
                                    // edit mode the saved class code is then selected by name.
                                    SpinAdapter adapter = new SpinAdapter(ctx, 0, classList);
                                    spinClass.setAdapter(adapter);
                                    if (from.equalsIgnoreCase("hwDetails"))
                                        selectSpinnerValue(spinClass, CreateHomework.this.model.getClassCode(), classList);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();

                            // On failure the server's response message is shown. A null response
                            // only dismisses the dialog.
                            if (response != null) {
                                Log.e(TAG, "onFailure: " + response.toString());
                                Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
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
     * Loads the subjects for the given class code and rebuilds subjectList with the prompt first.
     * When the error flag is not 0, only the prompt remains.
     */
    private void getHwSubjectList(String tclass) {
        try {
            JSONObject subJson = new JSONObject();
            subJson.put("sid", Constants.appData.getActiveSessionCode());
            subJson.put("class_code", tclass);

            if (hwSubjectListCall != null && !hwSubjectListCall.isCancelled())
                hwSubjectListCall.cancel(true);

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            hwSubjectListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", subJson.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();

                            if (response != null) {

                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());

                                    // An error value of 0 means success, and response is then an
                                    // array of objects with id and name.
                                    if (jsonObject.getInt("error") == 0) {

                                        JSONArray jsonArray = jsonObject.getJSONArray("response");
                                        subjectList.clear();
                                        ModelForNameAndId SpinnerModel;
                                        JSONObject subjectObj;

                                        SpinnerModel = new ModelForNameAndId();
                                        SpinnerModel.setName(ctx.getString(R.string.selectSubject));
                                        subjectList.add(SpinnerModel);

                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            subjectObj = jsonArray.getJSONObject(i);

                                            SpinnerModel = new ModelForNameAndId();
                                            SpinnerModel.setId(subjectObj.getString("id"));
                                            SpinnerModel.setName(subjectObj.getString("name"));

                                            subjectList.add(SpinnerModel);
                                        }
                                    } else {
                                        // A non-zero error leaves only the prompt, so subjects
                                        // from a previously chosen class are not kept.
                                        subjectList.clear();

                                        ModelForNameAndId SpinnerModel = new ModelForNameAndId();
                                        SpinnerModel.setName(ctx.getString(R.string.selectSubject));
                                        subjectList.add(SpinnerModel);
                                    }

                                    SpinAdapter adapter = new SpinAdapter(ctx, 0, subjectList);
                                    spinSubject.setAdapter(adapter);
                                    // In edit mode the saved subject name is selected. This runs
                                    // after every class change, so the saved subject is picked
                                    // again whenever it exists in the new list.
                                    if (from.equalsIgnoreCase("hwDetails"))
                                        selectSpinnerValue(spinSubject, model.getSubject(), subjectList);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();

                            if (response != null) {
                                Log.e(TAG, "onFailure: " + response.toString());
                                Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            hwSubjectListCall.execute(BackEnd.GET_HOMEWORK_SUBJECT_LIST_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "hwSubjectListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Looks up every view the fragment uses. It must run before any listener or adapter is
     * attached.
     */
    private void initViews(View view) {
        llRecipients = view.findViewById(R.id.llRecipients);
        tvAddRecipients = view.findViewById(R.id.tvAddRecipients);
        spinClass = view.findViewById(R.id.spinClass);
        spinSubject = view.findViewById(R.id.spinSubject);
        tvSubmissionDate = view.findViewById(R.id.tvSubmissionDate);
        tvAssignmentDate = view.findViewById(R.id.tvAssignmentDate);
        etTopic = view.findViewById(R.id.etTopic);
        etPage = view.findViewById(R.id.etPage);
        etDetails = view.findViewById(R.id.etDetails);
        etChapter = view.findViewById(R.id.etChapter);
        cbAllowComments = view.findViewById(R.id.cbAllowComments);
        tvSubmit = view.findViewById(R.id.tvSubmit);
        tvRecipients = view.findViewById(R.id.tvRecipients);
        tvSaveAsDraft = view.findViewById(R.id.tvSaveAsDraft);
        rv = view.findViewById(R.id.rv);
    }

    /**
     * Fetches the full record for hid, writes each field into model, and then redraws the form
     * with editUiUpdate. When the error flag is not 0, nothing changes. A missing key throws
     * JSONException after earlier fields were already set, leaving model partly updated.
     */
    private void getEditSingleHomeWork(String hid) {

        try {
            JSONObject eventJson = new JSONObject();

            eventJson.put("hid", hid);

            if (singleHwCall != null && !singleHwCall.isCancelled())
                singleHwCall.cancel(true);

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            singleHwCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", eventJson.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();

                            if (response != null) {

                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());

                                    if (jsonObject.getInt("error") == 0) {

                                        jsonObject = jsonObject.getJSONObject("response");

                                        // Fields are copied one by one with getString and getInt,
                                        // which throw on a missing key. The two *_edit dates are
                                        // the ones editUiUpdate shows in the date fields.
                                        model.setId(jsonObject.getString("id"));
                                        model.setIsPined(jsonObject.getInt("pin_enabled"));
                                        model.setAssignmentDate(jsonObject.getString("assignment_date"));
                                        model.setSubmissionDate(jsonObject.getString("submission_date"));
                                        model.setClassCode(jsonObject.getString("class_code"));
                                        model.setSubject(jsonObject.getString("subject"));
                                        model.setPageNo(jsonObject.getString("page_no"));
                                        model.setChapterNo(jsonObject.getString("chapter_no"));
                                        model.setDescription(jsonObject.getString("description"));
                                        model.setGivenBy(jsonObject.getString("created_by"));
                                        model.setTopic(jsonObject.getString("topic"));
                                        model.setApproved(jsonObject.getString("approved"));
                                        model.setApprovedBy(jsonObject.getString("approve_by"));
                                        model.setCanApprove(jsonObject.getInt("can_approve"));
                                        model.setHwAssignementEditDate(jsonObject.getString("assigment_date_edit"));
                                        model.setHwSubmissionEditDate(jsonObject.getString("submission_date_edit"));
                                        model.setStudent_homework_id(jsonObject.getString("homework_submitted_id"));
                                        model.setIsHomeworkComplete(jsonObject.getInt("is_homework_complete"));
                                        model.setStudent_homework_status(jsonObject.getInt("student_homework_status"));


                                        // is_draft may be JSON null, which getString returns as
                                        // the text "null". That case is stored as 0, which avoids
                                        // the JSONException getInt would throw.
                                        if(!jsonObject.getString("is_draft").equalsIgnoreCase("null"))
                                            model.setIsDraft(jsonObject.getInt("is_draft"));
                                        else
                                            model.setIsDraft(0);

                                        // Each document becomes an AttachmentModel with its name
                                        // from oname, its extension from ext and the url value in
                                        // its encoded-string slot. file_url is kept so that images
                                        // can be fetched and encoded again when posting.
                                        List<AttachmentModel> attachmentList = new ArrayList<>();
                                        JSONArray jsonAttachArr = jsonObject.getJSONArray("documents");
                                        Log.e("attachmentArr", jsonAttachArr.length() + "");

                                        int len = jsonAttachArr.length();

                                        if (len != 0) {
                                            for (int i = 0; i < len; i++) {
                                                AttachmentModel attachmentModel = new AttachmentModel();
                                                attachmentModel.setName(jsonAttachArr.getJSONObject(i).getString("oname"));
                                                attachmentModel.setExtension(jsonAttachArr.getJSONObject(i).getString("ext"));

                                                if((!attachmentModel.getExtension().equals(".jpeg") || !attachmentModel.getExtension().equals(".jpg")
                                                || !attachmentModel.getExtension().equals(".png")))
                                                    attachmentModel.setEncodedString(jsonAttachArr.getJSONObject(i).getString("url"));

                                                attachmentModel.setFileUrl(jsonAttachArr.getJSONObject(i).getString("file_url"));
                                                attachmentList.add(attachmentModel);


                                            }
                                        }

                                        model.setAttachmentList(attachmentList);

                                        // Saved recipients. editUiUpdate turns them into checked
                                        // entries, and getStudentsList uses them to pre-check
                                        // matching roster rows.
                                        List<StudentModel> studentList = new ArrayList<>();
                                        int totalStudent;

                                        JSONArray jsonStdArr = jsonObject.getJSONArray("students");
                                        JSONObject childObj;

                                        StudentModel studentModel;

                                        totalStudent = jsonStdArr.length();
                                        for (int i = 0; i < totalStudent; i++) {
                                            childObj = jsonStdArr.getJSONObject(i);
                                            studentModel = new StudentModel();
                                            studentModel.setId(childObj.getString("id"));
                                            studentModel.setName(childObj.getString("name"));
                                            studentList.add(studentModel);
                                        }
                                        model.setStudentList(studentList);

                                        model.setCommentEnable(jsonObject.getInt("comment_enable"));

                                        JSONArray jsonCmtArr = jsonObject.getJSONArray("comment");
                                        CommentModel commentModel;

                                        List<CommentModel> commentList = new ArrayList<>();
                                        Log.e("commentArr", jsonCmtArr.length() + "");
                                        JSONArray jsonReplyArr;
                                        ReplyModel replyModel;

                                        // Each comment carries a user object and a reply array.
                                        // Every reply becomes a ReplyModel in that comment's list.
                                        for (int i = 0; i < jsonCmtArr.length(); i++) {
                                            childObj = jsonCmtArr.getJSONObject(i);
                                            commentModel = new CommentModel();

                                            commentModel.setCommentId(childObj.getString("id"));
                                            commentModel.setDescription(childObj.getString("description"));
                                            commentModel.setUserId(childObj.getJSONObject("user").getString("id"));
                                            commentModel.setUserName(childObj.getJSONObject("user").getString("name"));
                                            commentModel.setTime(childObj.getString("time"));
                                            commentModel.setCanCommentEdit(childObj.getInt("can_comment_edit"));
                                            commentModel.setCanCommentDelete(childObj.getInt("can_comment_delete"));

                                            jsonReplyArr = childObj.getJSONArray("reply");
                                            int len1 = jsonReplyArr.length();

                                            List<ReplyModel> replyList = new ArrayList<>();
                                            Log.e("replyArr", replyList.size() + "");

                                            for (int j = 0; j < len1; j++) {
                                                childObj = jsonReplyArr.getJSONObject(j);
                                                replyModel = new ReplyModel();

                                                replyModel.setReplyId(childObj.getString("id"));
                                                replyModel.setReplyDescription(childObj.getString("description"));
                                                replyModel.setRepliedBy(childObj.getJSONObject("user").getString("name"));
                                                replyModel.setReplyTime(childObj.getString("created_at"));

                                                replyList.add(replyModel);
                                            }

                                            commentModel.setList(replyList);

                                            commentList.add(commentModel);
                                        }

                                        model.setCommentList(commentList);

                                        model.setCanComment(0);
                                        model.setCanReply(jsonObject.getInt("can_reply"));
                                        model.setTotalLike(jsonObject.getInt("total_like"));
                                        model.setIsUserLiked(jsonObject.getInt("is_user_liked"));
                                        model.setIsUserComment(jsonObject.getInt("is_user_comment"));
                                        model.setCanComment(jsonObject.getInt("can_comment"));
                                        model.setDocumentCount(jsonObject.getString("documents_count"));
                                        model.setCommentCount(jsonObject.getString("comment_count"));

                                        // Redraws the form with server data. The class and subject
                                        // spinners are selected separately by their own loaders.
                                        editUiUpdate();

                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG, "onSuccess: JE " + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();

                            if (response != null) {
                                Log.e(TAG, "onFailure: " + response.toString());
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            singleHwCall.execute(BackEnd.GET_SINGLE_HOMEWORK_EDIT_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getGetHomeWorkListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Opens a date dialog starting on today. The displayed text pads a one-digit month with a
     * zero, but assignmentDate keeps it unpadded: day 5 of the third month shows 5-03-<year> and
     * stores 5-3-<year>. Days are not padded in either.
     */
    private void assignmentDatePicker(TextView tvDate) {
        Calendar calendar = Calendar.getInstance();
        final int year = calendar.get(Calendar.YEAR);
        final int month = calendar.get(Calendar.MONTH);
        final int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                month = month + 1;
                if (String.valueOf(month).length() == 1) {
                    tvDate.setText(dayOfMonth + "-0" + month + "-" + year);
                    assignmentDate = dayOfMonth + "-" + month + "-" + year;
                } else {
                    tvDate.setText(dayOfMonth + "-" + month + "-" + year);
                    assignmentDate = dayOfMonth + "-" + month + "-" + year;
                }

                // A new assignment date clears the submission date, so it must be picked again
                // against the new minimum.
                tvSubmissionDate.setText("");
                Log.e("assign", assignmentDate);
            }
        }, year, month, day);
        // The minimum is one second before now, so today stays selectable while earlier days are
        // disabled.
        datePickerDialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        datePickerDialog.show();
    }

    /**
     * Requires assignmentDate to hold three hyphen-separated numbers, day-month-year. The dialog
     * opens on that date and disallows earlier ones. The chosen date is written only to the text
     * view, padded like the assignment picker's text.
     */
    private void submisstionDatePicker(TextView tvDate) {
        Calendar calendar = Calendar.getInstance();

        StringTokenizer tokenizer = new StringTokenizer(assignmentDate, "-");
        int day1 = Integer.valueOf(tokenizer.nextToken());
        int month1 = Integer.valueOf(tokenizer.nextToken());
        // Calendar and DatePickerDialog count months from 0, so the parsed month is lowered by
        // one; 5-3-Y opens on month index 2.
        month1 -= 1;
        int year1 = Integer.valueOf(tokenizer.nextToken());

        calendar.set(year1, month1, day1);

        DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                month = month + 1;
                if (String.valueOf(month).length() == 1)
                    tvDate.setText(dayOfMonth + "-0" + month + "-" + year);
                else
                    tvDate.setText(dayOfMonth + "-" + month + "-" + year);
            }
        }, year1, month1, day1);
        Log.e("assign", assignmentDate);
        // The minimum date comes from Constants.getDateFromString applied to the same unpadded
        // text.
        Date date = Constants.getDateFromString(assignmentDate);
        datePickerDialog.getDatePicker().setMinDate(date.getTime());
        datePickerDialog.show();

    }

    /**
     * Checks the form, then posts a new or draft homework to ADD_HOMEWORK_URL. A type of "publish"
     * sends is_draft 0, and any other type sends 1. Each failed check shows a toast and returns
     * without sending anything.
     */
    private void postHomework(String type) {
        String topic = etTopic.getText().toString().trim();
        String chapter = etChapter.getText().toString().trim();
        String page = etPage.getText().toString().trim();
        String details = etDetails.getText().toString().trim();
        String subDate = tvSubmissionDate.getText().toString().trim();
        String assignDate = tvAssignmentDate.getText().toString().trim();

        // Checks run in this order and stop at the first failure: topic, class, subject,
        // description, submission date, assignment date, date order, recipients.
        if (topic.equalsIgnoreCase("") || topic.length() < 1) {
            Toast.makeText(ctx, getString(R.string.topicCanNotBeLeftBlank), Toast.LENGTH_SHORT).show();
            return;
        }
        // Class and subject are rejected only when they equal the prompt text.
        if (className.equalsIgnoreCase(getString(R.string.selectClass))) {
            Toast.makeText(ctx, getString(R.string.selectClassText), Toast.LENGTH_SHORT).show();
            return;
        }

        if (subjectName.equalsIgnoreCase(getString(R.string.selectSubject))) {
            Toast.makeText(ctx, getString(R.string.pleaseSelectSubject), Toast.LENGTH_SHORT).show();
            return;
        }

        if (details.equalsIgnoreCase("") || details.length() < 1) {
            Toast.makeText(ctx, getString(R.string.description_can_not_be_left_blank), Toast.LENGTH_SHORT).show();
            return;
        }
        if (subDate.equalsIgnoreCase("") || subDate.length() < 1) {
            Toast.makeText(ctx, "Submission date can not be left blank!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (assignDate.equalsIgnoreCase("") || assignDate.length() < 1) {
            Toast.makeText(ctx, "Assignment date can not be left blank!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both texts go through Constants.getDateFromString. A submission date earlier than the
        // assignment date is refused; equal dates pass.
        if (Constants.getDateFromString(subDate).before(Constants.getDateFromString(assignDate))) {
            Toast.makeText(ctx, "Submission date can not before assignment date!", Toast.LENGTH_SHORT).show();
            return;
        }


        // Counts every returned recipient, checked or not. Only the checked ones are posted below.
        if (stdListRecipient.size() == 0) {
            Toast.makeText(ctx, "Please add recipients!", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Reorders the day-month-year tokens into year-month-day and keeps their padding as
            // displayed, so DD-MM-YYYY becomes YYYY-MM-DD.
            StringTokenizer tokenizer = new StringTokenizer(subDate, "-");
            String day = tokenizer.nextToken();
            String month = tokenizer.nextToken();
            String year = tokenizer.nextToken();

            String submissionDate = year + "-" + month + "-" + day;

            tokenizer = new StringTokenizer(assignDate, "-");
            day = tokenizer.nextToken();
            month = tokenizer.nextToken();
            year = tokenizer.nextToken();

            // This local shadows the field of the same name; the field itself is not changed.
            String assignmentDate = year + "-" + month + "-" + day;

            if (postHwCall != null && !postHwCall.isCancelled())
                postHwCall.cancel(true);

            JSONObject postJson = new JSONObject();

            // Topic and description are URL-encoded with UTF-8 inside the JSON, so "Read page 5"
            // is sent as "Read+page+5". The other text fields go as typed.
            postJson.put("topic", URLEncoder.encode(topic, "UTF-8"));
            postJson.put("description", URLEncoder.encode(details, "UTF-8"));
            postJson.put("page_no", page);
            postJson.put("chapter_no", chapter);
            postJson.put("subject", subjectId);
            postJson.put("tclass", className);
            postJson.put("comment", "true");
            postJson.put("assignment_date", assignmentDate);
            postJson.put("submission_date", submissionDate);
            postJson.put("comment_enable", commentEnabled);
            postJson.put("sid", Constants.appData.getActiveSessionCode());
            postJson.put("school_code", Constants.appData.getSchoolCode());

            if(type.equalsIgnoreCase("publish"))
                postJson.put("is_draft", "0");
            else
                postJson.put("is_draft", "1");
            postJson.put("hid", model.getId());

            JSONObject sdataJson = new JSONObject();
            sdataJson.put("class_code", className);

            // In edit mode (a draft save from hwDetails), edit_mode and homework_id carry the
            // record id. For a new entry both are empty strings.
            sdataJson.put("edit_mode", from.equals("hwDetails") ? model.getId() : "");
            sdataJson.put("homework_id", from.equals("hwDetails") ? model.getId() : "");

            // Sent as an empty array.
            JSONArray editStudentArray = new JSONArray();

            JSONArray studentArray = new JSONArray();

            // Only recipients still checked are posted, each as an object with id and name.
            int c = stdListRecipient.size();
            for (int i = 0; i < c; i++) {
                if (stdListRecipient.get(i).isChecked()) {
                    JSONObject studentObj = new JSONObject();
                    studentObj.put("id", stdListRecipient.get(i).getId());
                    studentObj.put("name", stdListRecipient.get(i).getName());
                    studentArray.put(studentObj);
                }
            }

            sdataJson.put("edit_student_list", editStudentArray);
            sdataJson.put("student_list", studentArray);


            JSONArray fileArray = new JSONArray();

            // Stops before the last entry, which is the blank add slot when one was appended.
            for (int i = 0; i < list.size() - 1; i++) {
                JSONObject imageJson = new JSONObject();
                imageJson.put("file_name", list.get(i).getName());
                imageJson.put("ext", list.get(i).getExtension());

                // Images with a non-empty file_url are fetched again and Base64-encoded by
                // Constants.loadBase64: JPEG for .jpeg and .jpg, PNG for .png. If that returns
                // null, the entry is sent without a file key. Every other entry sends the encoded
                // string stored when it was added or loaded.
                if ((list.get(i).getExtension().equalsIgnoreCase(".jpeg") || list.get(i).getExtension().equalsIgnoreCase(".jpg") ||
                        list.get(i).getExtension().equalsIgnoreCase(".png")) && !list.get(i).getFileUrl().isEmpty() && getActivity() != null) {
                    String encodedString = Constants.loadBase64(list.get(i).getFileUrl(), list.get(i).getExtension().equalsIgnoreCase(".jpeg") || list.get(i).getExtension().equalsIgnoreCase(".jpg")
                            ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
                    if (encodedString != null) {
                        imageJson.put("file", encodedString);
                    }
                } else
                    imageJson.put("file", list.get(i).getEncodedString());

                fileArray.put(imageJson);
            }

            // Final body: the form fields, sdata with the class and recipients, and multifile with
            // one object per attachment.
            postJson.put("sdata", sdataJson);
            postJson.put("multifile", fileArray);

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            // This constructor also receives fileList; the attachment data itself travels inside
            // the JSON body as multifile.
            postHwCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), false, fileList, "POST",
                    postJson.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (response != null) {
                        String res = response.getResponseBody();

                        try {
                            JSONObject jsonObjectResponse = new JSONObject(res);

                            // On success, a publish broadcasts HOMEWORK_LIST_UPDATED locally so
                            // registered receivers can refresh, while a draft only shows a toast.
                            // Both then go back through communicator.
                            if (jsonObjectResponse.getInt("error") == 0) {
                                if(type.equalsIgnoreCase("publish")) {
                                    Toast.makeText(ctx, "Homework successfully published", Toast.LENGTH_SHORT).show();
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_LIST_UPDATED"));
                                } else
                                    Toast.makeText(ctx, "Home successfully saved to draft!", Toast.LENGTH_SHORT).show();
                                communicator.goBack();
                            } else {
                                // Shows the server's errmsg when present, otherwise a generic
                                // string resource.
                                Toast.makeText(ctx, jsonObjectResponse.has("errmsg") ? jsonObjectResponse.getString("errmsg") :
                                        ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postHwCall.execute(BackEnd.ADD_HOMEWORK_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "postHwJsonEx: " + e.getLocalizedMessage());
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only cbAllowComments registers this listener, so each change maps straight onto
     * commentEnabled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked)
            commentEnabled = 1;
        else
            commentEnabled = 0;
    }

    /**
     * Loads the roster for a class-section code and rebuilds studentList, pre-checking students
     * saved on the model. Nothing happens when Constants.isOnline reports no connection. tclass
     * must contain at least one hyphen.
     */
    private void getStudentsList(String tclass) {

        if (Constants.isOnline(ctx)) {
            if (stdListCall != null && !stdListCall.isCancelled())
                stdListCall.cancel(true);

            JSONObject studentJson = new JSONObject();

            try {
                // Splits at the last hyphen: "10-A" gives sclass "10" and section "-A", whose
                // hyphen is removed below so "A" is sent; "10-A-B" would give "10-A" and "B".
                String sClass = tclass.substring(0, tclass.lastIndexOf("-"));
                String section = tclass.substring(tclass.lastIndexOf("-"));

                studentJson.put("sid", Constants.appData.getActiveSessionCode());
                studentJson.put("sclass", sClass);
                studentJson.put("sections", section.replace("-", ""));

                Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing())
                    dialog.show();
                stdListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST",
                        studentJson.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        String res = response.getResponseBody();

                        try {
                            JSONArray jsonArrayResponse = new JSONObject(res).getJSONArray("response");

                            JSONObject jsonObjectResponse;
                            int len = jsonArrayResponse.length();
                            // Roster entries start unchecked. Their ids are student_class_id
                            // values, which the picker and recipient lists compare by.
                            studentList.clear();

                            for (int i = 0; i < len; i++) {

                                jsonObjectResponse = jsonArrayResponse.getJSONObject(i);
                                RecipientsStudentsModel studentListModel = new RecipientsStudentsModel();
                                studentListModel.setChecked(false);
                                studentListModel.setId(jsonObjectResponse.getString("student_class_id"));
                                studentListModel.setName(jsonObjectResponse.getString("student_name"));
                                studentListModel.setImage(jsonObjectResponse.getString("image_url"));

                                studentList.add(studentListModel);
                            }

                            // Pre-checks roster rows whose id appears in the model's saved
                            // students, stopping at the first match for each saved id. With no
                            // saved students, nothing is checked.
                            int oldStdListSize = model.getStudentList().size();
                            int newStdListSize = studentList.size();

                            if (oldStdListSize != 0) {

                                for (int i = 0; i < oldStdListSize; i++) {
                                    String id = model.getStudentList().get(i).getId();
                                    for (int j = 0; j < newStdListSize; j++) {
                                        if (id.equals(studentList.get(j).getId())) {
                                            studentList.get(j).setChecked(true);
                                            break;
                                        }
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            // On a parse error the roster is emptied, so tvAddRecipients keeps
                            // asking for a class to be selected.
                            studentList.clear();
                            e.printStackTrace();
                            Log.e("School eDiary", "stdListCall JSONException = " + e.getLocalizedMessage());
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        Log.e("School eDiary", response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                stdListCall.execute(BackEnd.GET_ALL_STUDENT_BY_CLASS_SECTION_URL());
            } catch (JSONException e) {
                e.printStackTrace();

                Log.e("School eDiary", e.getLocalizedMessage());
                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Selects the row whose name equals text, compared with Objects.equals so a null text matches
     * only a null name. With duplicate names the last match wins; with no match, index 0, the
     * prompt row, is selected.
     */
    private void selectSpinnerValue(Spinner spinner, String text, List<ModelForNameAndId> modelList) {
        int index = 0;

        for (int i = 0; i < modelList.size(); i++) {
            if (Objects.equals(text, modelList.get(i).getName()))
                index = i;
        }

        // Changing the selection fires the spinner's listener, which for spinClass reloads the
        // subjects and the roster.
        spinner.setSelection(index);
        Log.e("spinSelected", text + " " + index);
    }

    /**
     * Edit-mode counterpart of postHomework. It posts to the same URL with the model id as hid and
     * edit_mode, sends homework_id empty, and its checks end with the submission date.
     */
    private void updateHomework(String type) {
        String topic = etTopic.getText().toString().trim();
        String chapter = etChapter.getText().toString().trim();
        String page = etPage.getText().toString().trim();
        String details = etDetails.getText().toString().trim();
        String subDate = tvSubmissionDate.getText().toString().trim();
        String assignDate = tvAssignmentDate.getText().toString().trim();

        if (topic.equalsIgnoreCase("") || topic.length() < 1) {
            Toast.makeText(ctx, "Topic can not be left blank!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (className.equalsIgnoreCase(getString(R.string.selectClass))) {
            Toast.makeText(ctx, getString(R.string.selectClassText), Toast.LENGTH_SHORT).show();
            return;
        }

        if (subjectName.equalsIgnoreCase(getString(R.string.selectSubject))) {
            Toast.makeText(ctx, getString(R.string.pleaseSelectSubject), Toast.LENGTH_SHORT).show();
            return;
        }

        if (details.equalsIgnoreCase("") || details.length() < 1) {
            Toast.makeText(ctx, "Details can not be left blank!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (subDate.equalsIgnoreCase("") || subDate.length() < 1) {
            Toast.makeText(ctx, "Submission date can not be left blank!", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Same reordering as in postHomework: DD-MM-YYYY becomes YYYY-MM-DD for both dates.
            StringTokenizer tokenizer = new StringTokenizer(subDate, "-");
            String day = tokenizer.nextToken();
            String month = tokenizer.nextToken();
            String year = tokenizer.nextToken();

            String submissionDate = year + "-" + month + "-" + day;

            tokenizer = new StringTokenizer(assignDate, "-");
            day = tokenizer.nextToken();
            month = tokenizer.nextToken();
            year = tokenizer.nextToken();

            String assignmentDate = year + "-" + month + "-" + day;

            // Shares postHwCall with postHomework, so any pending post or update is cancelled
            // before this one starts.
            if (postHwCall != null && !postHwCall.isCancelled())
                postHwCall.cancel(true);

            JSONObject postJson = new JSONObject();

            // Topic and description are URL-encoded with UTF-8, as in postHomework.
            postJson.put("topic", URLEncoder.encode(topic, "UTF-8"));
            postJson.put("description", URLEncoder.encode(details, "UTF-8"));
            postJson.put("page_no", page);
            postJson.put("chapter_no", chapter);
            postJson.put("subject", subjectId);
            postJson.put("tclass", className);
            postJson.put("comment", "true");
            postJson.put("assignment_date", assignmentDate);
            postJson.put("submission_date", submissionDate);
            postJson.put("comment_enable", commentEnabled);
            postJson.put("sid", Constants.appData.getActiveSessionCode());
            postJson.put("school_code", Constants.appData.getSchoolCode());

            if(type.equalsIgnoreCase("publish"))
                postJson.put("is_draft", "0");
            else
                postJson.put("is_draft", "1");
            postJson.put("hid", model.getId());

            // Same sdata layout as postHomework, with only the checked recipients in student_list.
            JSONObject sdataJson = new JSONObject();
            sdataJson.put("class_code", className);
            sdataJson.put("edit_mode", from.equals("hwDetails") ? model.getId() : "");
            sdataJson.put("homework_id", "");

            JSONArray editStudentArray = new JSONArray();

            JSONArray studentArray = new JSONArray();

            int c = stdListRecipient.size();
            for (int i = 0; i < c; i++) {
                if (stdListRecipient.get(i).isChecked()) {
                    JSONObject studentObj = new JSONObject();
                    studentObj.put("id", stdListRecipient.get(i).getId());
                    studentObj.put("name", stdListRecipient.get(i).getName());
                    studentArray.put(studentObj);
                }
            }

            sdataJson.put("edit_student_list", editStudentArray);
            sdataJson.put("student_list", studentArray);

            // Same attachment handling as postHomework: the last entry is skipped, and images with
            // a file_url are fetched and encoded again.
            JSONArray fileArray = new JSONArray();

            for (int i = 0; i < list.size() - 1; i++) {
                JSONObject imageJson = new JSONObject();
                imageJson.put("file_name", list.get(i).getName());
                imageJson.put("ext", list.get(i).getExtension());

                if ((list.get(i).getExtension().equalsIgnoreCase(".jpeg") || list.get(i).getExtension().equalsIgnoreCase(".jpg") ||
                        list.get(i).getExtension().equalsIgnoreCase(".png")) && !list.get(i).getFileUrl().isEmpty() && getActivity() != null) {
                    String encodedString = Constants.loadBase64(list.get(i).getFileUrl(), list.get(i).getExtension().equalsIgnoreCase(".jpeg") || list.get(i).getExtension().equalsIgnoreCase(".jpg")
                            ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
                    if (encodedString != null) {
                        imageJson.put("file", encodedString);
                    }
                } else
                    imageJson.put("file", list.get(i).getEncodedString());

                fileArray.put(imageJson);
            }

            postJson.put("sdata", sdataJson);
            postJson.put("multifile", fileArray);
            Log.e(TAG, "updateHwJson: " + postJson.toString() + " Url: " + BackEnd.ADD_HOMEWORK_URL() );

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            // Unlike postHomework, success sends no broadcast; it shows a toast and goes back.
            postHwCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), false, fileList, "POST",
                    postJson.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (response != null) {
                        String res = response.getResponseBody();

                        try {
                            JSONObject jsonObjectResponse = new JSONObject(res);

                            // error is read as a string, so both a numeric 0 and the text "0"
                            // count as success.
                            if (jsonObjectResponse.getString("error").equalsIgnoreCase("0")) {
                                jsonObjectResponse.getString("response");

                                    Toast.makeText(ctx, "Homework successfully updated", Toast.LENGTH_SHORT).show();

                                communicator.goBack();
                            } else {
                                Toast.makeText(ctx, jsonObjectResponse.has("errmsg") ? jsonObjectResponse.getString("errmsg") :
                                        ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postHwCall.execute(BackEnd.ADD_HOMEWORK_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "updateHwJsonEx: " + e.getLocalizedMessage());
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Constants.RC_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            openExplorer(Constants.RC_READ_EXTERNAL_STORAGE);
        }
        // A grant for RC_CAMERA_PERMISSION continues with openCamera at the position currently
        // held in Constants.RC_READ_EXTERNAL_STORAGE.
        if (requestCode == RC_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            openCamera(Constants.RC_READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Handles three results: the recipient picker (code 1), the camera (RC_CAMERA) and the file
     * picker, whose request code is the slot position stored in
     * Constants.RC_READ_EXTERNAL_STORAGE.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker returns its list under "StdList", with a capital S, while the extra sent to
        // it is "stdList".
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("StdList")) {

            stdListRecipient.clear();
            stdListRecipient.addAll((List<RecipientsStudentsModel>) data.getSerializableExtra("StdList"));

            // Copies the checked flags back onto the roster by id, so reopening the picker shows
            // the previous choice.
            for (int i = 0; i < studentList.size(); i++) {
                for (int j = 0; j < stdListRecipient.size(); j++) {
                    if (studentList.get(i).getId().equals(stdListRecipient.get(j).getId())) {
                        studentList.get(i).setChecked(stdListRecipient.get(j).isChecked());
                    }
                }
            }
        }

        if (requestCode == RC_CAMERA && resultCode == Activity.RESULT_OK) {
            // The photo was written to Cam.photoUri, which openCamera set before launching the
            // capture.
            addImageToList(Cam.photoUri);
        }
        if (requestCode == Constants.RC_READ_EXTERNAL_STORAGE && resultCode == Activity.RESULT_OK && data != null) {

            // A single pick arrives as data; several picks arrive as ClipData.
            if (data.getData() != null) {
                addImageToList(data.getData());
            } else if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                int length = clipData.getItemCount();

                // Allows at most four real attachments, since list.size() - 1 leaves out the add
                // slot. With two attachments (size 3) and three picked, 2 + 3 = 5 > 4, so nothing
                // is added.
                if(list.size() - 1 + length > 4) {
                    Toast.makeText(ctx, R.string.max_4_attachments_allowed, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Every item is inserted at the same index, so walking backwards keeps pick order:
                // picks A, B, C inserted as C, then B, then A end up as A, B, C.
                for (int i = length - 1; i > -1; i--) {
                    addImageToList(clipData.getItemAt(i).getUri());
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Called by the grid adapter with a slot position. A Dialog offering camera or gallery is
     * shown only for a valid position, and each choice dismisses it and passes the position on as
     * the insert index.
     */
    @Override
    public void onPlusClicked(int pos) {

        if(pos > -1) {

            // list.size() counts the add slot: three attachments plus the slot give 4, so the
            // dialog opens; four plus the slot give 5, and nothing happens.
            if(list.size() < 5) {
                Dialog dialog = new Dialog(ctx);
                dialog.setContentView(R.layout.dialog_camera_gallery_picker);

                // Uses a transparent window background, so only the layout's own drawing is
                // visible.
                if(dialog.getWindow() != null)
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

                TextView cameraTv = dialog.findViewById(R.id.cameraTv);
                TextView galleryTv = dialog.findViewById(R.id.galleryTv);

                cameraTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        openCamera(pos);
                    }
                });

                galleryTv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        openExplorer(pos);
                    }
                });

                // The dialog is not shown once the activity is finishing.
                if(getActivity() != null && !getActivity().isFinishing())
                    dialog.show();
            }
        }

    }

    /**
     * Without WRITE_EXTERNAL_STORAGE it requests the permission and returns. Otherwise it opens
     * the system content picker with multiple selection. The slot position is stored in the shared
     * static and also used as the request code, which onActivityResult matches against that same
     * static.
     */
    private void openExplorer(int pos) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_CAMERA_PERMISSION);
            return;
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);

        String[] fileExtension = {"image/png", "image/jpg", "image/jpeg", "application/pdf"};

        intent.putExtra(Intent.EXTRA_MIME_TYPES, fileExtension);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Constants.RC_READ_EXTERNAL_STORAGE = pos;
        startActivityForResult(intent, Constants.RC_READ_EXTERNAL_STORAGE);
    }

    /**
     * Same permission gate as openExplorer, except that the slot position is saved before the
     * request, so the grant can resume here with it.
     */
    private void openCamera(int pos) {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Constants.RC_READ_EXTERNAL_STORAGE = pos;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_CAMERA_PERMISSION);
            return;
        }

        // The capture app writes the full-size photo to the URI given as EXTRA_OUTPUT. That URI is
        // kept in the static Cam.photoUri, where onActivityResult reads it back.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The FileProvider authority is the package name, so a provider with that
                // authority must be declared for the app.
                Cam.photoUri = FileProvider.getUriForFile(ctx, getActivity().getPackageName(), photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Cam.photoUri);

                // Insert position for the photo about to be taken.
                Constants.RC_READ_EXTERNAL_STORAGE = pos;
                startActivityForResult(takePictureIntent, RC_CAMERA);
            }
        }
    }

    /**
     * Creates an empty .jpg in the app's external Pictures directory, named JPEG_<timestamp>_ plus
     * the random digits createTempFile adds. Locale.ENGLISH keeps the timestamp in ASCII digits.
     * On IOException, openCamera launches nothing.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Removes the entry at pos. With more than four entries the whole grid is refreshed; otherwise
     * only the removed position is reported to the adapter.
     */
    @Override
    public void onDeleteClicked(int pos) {
        if(pos > -1) {
            if(list.size() > 4) {
                list.remove(pos);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRemoved(pos);
                list.remove(pos);
            }
        }
    }

    /**
     * Copies the content at uri into a cache file, Base64-encodes it and inserts an
     * AttachmentModel at the slot held in Constants.RC_READ_EXTERNAL_STORAGE. Files named .png,
     * .jpg or .jpeg are rotated, scaled and recompressed first, and other files are encoded as
     * read. Empty files and files over 5 MB are refused with a toast.
     */
    public void addImageToList(Uri uri) {

        // Size and display name come from the provider's OpenableColumns. A null cursor means
        // nothing is added.
        Cursor returnCursor = ctx.getContentResolver().query(uri, null, null, null, null);
        if (returnCursor != null) {
            returnCursor.moveToFirst();

            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            int size = returnCursor.getInt(sizeIndex);
            int fileNameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            String fileName = returnCursor.getString(fileNameIndex);
            // The extension keeps its dot and is taken from the last dot: "notes.v2.pdf" gives
            // ".pdf", and a name without a dot gives "".
            String ext = fileName.lastIndexOf(".") > -1 ? fileName.substring(fileName.lastIndexOf(".")) : "";

            // A reported size of zero is shown as a corrupted file, and nothing is inserted.
            if (size == 0) {
                Toast.makeText(ctx, R.string.file_corrupted, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
                    File cacheDir = ctx.getCacheDir();
                    // new File(fileName).getName() drops any directory part of the display name,
                    // and the canonical-path check rejects names that would still resolve outside
                    // the cache directory.
                    File tempFile = new File(cacheDir, new File(fileName).getName());
                    if (!tempFile.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                        inputStream.close();
                        throw new IOException("Invalid file name: " + fileName);
                    }
                    FileOutputStream outputStream = new FileOutputStream(tempFile);
                    int read;
                    // The buffer is sized to the reported size. The loop writes each chunk until
                    // read returns 0 or -1, so a stream longer than that size is copied in several
                    // reads.
                    byte[] buffers = new byte[size];
                    while ((read = inputStream.read(buffers)) > 0) {
                        outputStream.write(buffers, 0, read);
                    }
                    inputStream.close();
                    outputStream.close();
                    String path = tempFile.getAbsolutePath();

                    final File originalFile = new File(path);
                    FileInputStream inputStream1 = new FileInputStream(originalFile);
                    byte[] bytes = new byte[(int) originalFile.length()];

                    // The cache file's bytes are encoded with Base64.DEFAULT. For images this
                    // string is replaced by the re-encoded bitmap below.
                    String encodedString = android.util.Base64.encodeToString(bytes, 0, inputStream1.read(bytes), android.util.Base64.DEFAULT);

                    Log.e(TAG, "fileName = " + fileName);
                    Log.e(TAG, "ext = " + ext);

                    // 5 * 1024 * 1024 = 5,242,880 bytes. A larger file is refused after it has
                    // already been copied and encoded.
                    if (originalFile.length() > (5 * 1024 * 1024))
                        Toast.makeText(ctx, "File size should be below 5 mb!", Toast.LENGTH_SHORT).show();
                    else if (ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {

                        // Decoded with its EXIF orientation applied, so the width and height below
                        // describe the upright image.
                        Bitmap bitmap = getRotationFixed(path);
                        if (bitmap == null)
                            throw new IOException("Cannot decode image: " + path);
                        int w = bitmap.getWidth();
                        int h = bitmap.getHeight();

                        // Scale down to the resolution thresholds, keeping the aspect ratio
                        if (w < h) {
                            // Portrait images wider than resolutionThresholdPortrait, and
                            // landscape ones wider than resolutionThresholdLandscape, are narrowed
                            // to that width, with height scaled by integer division. With a
                            // threshold of 720, 1080x1920 becomes 720x1280. Narrower images keep
                            // their size.
                            if (w > Constants.resolutionThresholdPortrait) {
                                w = Constants.resolutionThresholdPortrait;
                                h = (Constants.resolutionThresholdPortrait * bitmap.getHeight()) / bitmap.getWidth();
                            }
                        } else if (w == h) {
                            // Square images get the portrait threshold on both sides in every
                            // case, so a smaller square is enlarged.
                            w = Constants.resolutionThresholdPortrait;
                            h = w;
                        } else {
                            if (w > Constants.resolutionThresholdLandscape) {
                                w = Constants.resolutionThresholdLandscape;
                                h = (Constants.resolutionThresholdLandscape * bitmap.getHeight()) / bitmap.getWidth();
                            }
                        }

                        // filter false scales without bilinear filtering.
                        Bitmap photo = Bitmap.createScaledBitmap(bitmap, w, h, false);
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Recompressed in the original format at quality 60; PNG ignores the
                        // quality value.
                        if (ext.equalsIgnoreCase(".png"))
                            photo.compress(Bitmap.CompressFormat.PNG, 60, baos);
                        if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg"))
                            photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);

                        // NO_WRAP gives a single-line string, unlike the DEFAULT encoding kept for
                        // non-image files.
                        encodedString = android.util.Base64.encodeToString(baos.toByteArray(), android.util.Base64.NO_WRAP);

                        AttachmentModel attachmentModel = new AttachmentModel();
                        // The name is the display name without its extension, and the extension is
                        // stored with its dot.
                        attachmentModel.setName(fileName.substring(0, fileName.lastIndexOf(".")));
                        attachmentModel.setExtension(ext);
                        attachmentModel.setEncodedString(encodedString);
                        // Inserted at the slot position, which shifts the add slot and later
                        // entries one place to the right.
                        list.add(Constants.RC_READ_EXTERNAL_STORAGE, attachmentModel);
                        adapter.notifyDataSetChanged();
                    } else {

                        AttachmentModel attachmentModel = new AttachmentModel();
                        // ext may be empty, in which case the whole display name becomes the name.
                        attachmentModel.setName(fileName.substring(0, fileName.length() - ext.length()));
                        attachmentModel.setExtension(ext);
                        attachmentModel.setEncodedString(encodedString);
                        list.add(Constants.RC_READ_EXTERNAL_STORAGE, attachmentModel);
                        adapter.notifyDataSetChanged();
                    }
                    inputStream1.close();

                    returnCursor.close();

                    // The cache copy is deleted once encoded; only the strings held in list
                    // remain.
                    boolean delete = originalFile.delete();
                    if (delete)
                        Log.e(TAG, "File deleted successfully.");

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Decodes the file and rotates it by 90, 180 or 270 degrees according to its EXIF orientation
     * tag. Mirrored and undefined orientations, and a missing tag (read as 0), return the bitmap
     * as decoded. An EXIF read error is logged, and the unrotated bitmap is returned.
     */
    private Bitmap getRotationFixed(String path) {

        Bitmap bitmap = BitmapFactory.decodeFile(path);

        try {
            ExifInterface rotation = new ExifInterface(path);

            int orientation = rotation.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

            switch (orientation) {

                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateImage(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateImage(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateImage(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_UNDEFINED:
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    break;
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getRotationFixed: ", e);
        }

        return bitmap;
    }

    /**
     * Returns a new bitmap rotated by angle, with filtering. createBitmap sizes the result to the
     * rotated bounds, so 90 and 270 swap width and height.
     */
    private Bitmap rotateImage(Bitmap source, int angle) {
        android.graphics.Matrix matrix = new android.graphics.Matrix();

        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

}
