/*
 * Lets a teacher create a class diary entry or edit an existing one, then publish it or save it as
 * a draft with one POST to the backend. Arguments supply a ClassDiaryModel and a "from" tag;
 * "classDiaryDetails" fetches the saved entry and fills the form, otherwise a blank form dated
 * today is shown. Picking a class loads that class's subjects and students, and recipients come
 * back from ShowStudents1. Picked files are copied to the cache and turned into base64 attachments
 * in list, which postClassDiary sends as multifile. The static Constants.RC_READ_EXTERNAL_STORAGE
 * carries the grid position from the picker or camera launch to addImageToList.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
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
import com.obnomex.schoolediary.Models.ClassDiaryModel;
import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.Models.RecipientsStudentsModel;
import com.obnomex.schoolediary.Models.ReplyModel;
import com.obnomex.schoolediary.Models.StudentModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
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
 * Serves as its own listener for taps, the comments checkbox and the attachment grid, so onClick,
 * onCheckedChanged, onPlusClicked and onDeleteClicked all act on the fields below.
 */
public class CreateClassDiary extends Fragment implements View.OnClickListener,
        AddNbHwCdImageRvAdapter.OnItemClickedHelper,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = "CreateClassDiary";
    /**
     * Attachments in grid order. An empty AttachmentModel is appended as the add tile only when
     * the list has at most four entries after filling, so size checks elsewhere count that tile
     * too.
     */
    private final List<AttachmentModel> list = new ArrayList<>();
    private final String classDairyFor = "all";
    private final JSONObject recipientJson = new JSONObject();
    /**
     * Class spinner entries. After each load, index 0 is the select-class prompt and the real
     * classes follow it.
     */
    private final List<ModelForNameAndId> classList = new ArrayList<>();
    private final List<File> fileList = new ArrayList<>();
    /**
     * Subject spinner entries. Index 0 is the select-subject prompt, and it is also the only entry
     * when the server reports an error.
     */
    private final List<ModelForNameAndId> subjectList;
    /**
     * Every student of the selected class with a checked flag. It is sent to ShowStudents1 and its
     * flags are updated from that screen's result.
     */
    private final List<RecipientsStudentsModel> studentList;
    /**
     * Request code for the storage-write permission asked before the camera opens. It is separate
     * from RC_CAMERA, which tags the capture result.
     */
    private final int RC_CAMERA_PERMISSION = 9090;
    private final int RC_CAMERA = 909;
    private Context ctx;
    private TextView tvAddRecipients, tvRecipients, tvSubmit, tvDate, tvSaveAsDraft;
    private Spinner spinClass, spinSubject;
    private CheckBox cbAllowComments;
    /**
     * Host activity, cast in onAttach. It is used to set the action bar, disable the drawer and go
     * back after a successful post.
     */
    private Communicator communicator;
    private AddNbHwCdImageRvAdapter adapter;
    private RecyclerView rv;
    private EditText etTopic, etChapter, etPage, etDes;
    /**
     * className is set only when the class spinner is at a non-zero position, so choosing the
     * prompt keeps the previous value. subjectId and subjectName come from the selected subject
     * row's views.
     */
    private String className = "", subjectId = "", subjectName = "";
    private AsyncCall cdClassListCall, cdSubjectListCall, cdCreate;
    /**
     * Output URI given to the camera. onActivityResult reads it back when RC_CAMERA returns, so it
     * must still hold the same value between launch and result.
     */
    private Uri photoUri;
    private String currentPhotoPath = "";
    private AsyncCall classDiarySingleCall, postCdCall;
    /**
     * Either 0 or 1, kept in step with the checkbox and sent as comment_enable.
     */
    private int commentEnabled;
    /**
     * Entry passed in the arguments. In edit mode the server response overwrites it field by
     * field, and in create mode only its attachments and student list are read.
     */
    private ClassDiaryModel model;
    /**
     * The value "classDiaryDetails" (any case) switches every branch below into edit mode.
     */
    private String from = "";
    private AsyncCall stdListCall;
    /**
     * Chosen recipients. Only checked entries are posted, and an empty list stops postClassDiary
     * before any request is made.
     */
    private List<RecipientsStudentsModel> stdListRecipient;

    /**
     * Starts with empty lists and comments off. Android recreates fragments through this
     * no-argument constructor, so all state must come from the arguments.
     */
    public CreateClassDiary() {
        subjectList = new ArrayList<>();
        commentEnabled = 0;
        stdListRecipient = new ArrayList<>();
        studentList = new ArrayList<>();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        // The host context must implement Communicator, or the cast on the next lines throws
        // ClassCastException during attach.
        super.onAttach(context);
        ctx = context;
        communicator = (Communicator) ctx;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Sets up the host before inflating: action bar mode 1, the navigation drawer off, and the
        // class diary title.
        communicator.setActionBarType(1);
        communicator.setDrawerEnabled(false);
        communicator.setActionBarText(getString(R.string.class_diary));
        return inflater.inflate(R.layout.fragment_create_class_diary, container, false);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Order matters here: arguments are read, views bound, listeners attached and the adapter
        // set before either mode touches the form or the list.
        super.onViewCreated(view, savedInstanceState);

        // The bundle and both keys are required. A missing bundle or a missing "from" string ends
        // in a NullPointerException here or at the equalsIgnoreCase below.
        Bundle arguments = getArguments();
        model = (ClassDiaryModel) arguments.getSerializable("model");
        from = arguments.getString("from");

        initViews(view);
        initClicks();

        // list is final and shared with the adapter, so it is cleared and refilled rather than
        // replaced.
        list.clear();
        rv.setAdapter(adapter = new AddNbHwCdImageRvAdapter(list, this));
        // Attachments are laid out in a four-column grid.
        rv.setLayoutManager(new GridLayoutManager(ctx, 4));

        // Edit mode fills the form at once from the passed model, then fetches a fresh copy, which
        // calls updateEditUI a second time when it arrives.
        if (from.equalsIgnoreCase("classDiaryDetails")) {
            updateEditUI();

            getEditSingleClassDiary(model.getId());

        } else {
            // Create mode starts from the passed model's attachments. With 3 of them the add tile
            // makes 4 entries; with 5 no add tile is appended.
            list.addAll(model.getAttachmentList());
            if (list.size() <= 4) {
                list.add(new AttachmentModel());
            }
            adapter.notifyDataSetChanged();

            // Default date is today in dd-MM-yyyy, the same hyphenated day-month-year layout that
            // postClassDiary splits.
            tvDate.setText(new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        }

        // Classes load only when online. Subjects and students are loaded later by the class
        // spinner listener.
        if (Constants.isOnline(ctx)) {
            getClassDiaryClassList();
        }


        spinClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Position 0 is the prompt. It still runs both lookups, with the fixed code
                // "asd-ddd", which contains the hyphen that getStudentsList needs for its split.
                if (i == 0) {
                    getCdSubjectList("asd-ddd");
                    getStudentsList("asd-ddd");
                } else {
                    // Any other position stores the class name and loads the subjects and students
                    // for that class.
                    className = classList.get(i).getName();
                    getCdSubjectList(className);
                    getStudentsList(className);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinSubject.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Reads id and name from the selected row's own TextViews, not from subjectList,
                // so SpinAdapter's row must have views with ids id and name. When the prompt row
                // is chosen, subjectName becomes the prompt text, which postClassDiary rejects.
                subjectId = ((TextView) view.findViewById(R.id.id)).getText().toString();
                subjectName = ((TextView) view.findViewById(R.id.name)).getText().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @SuppressLint("SetTextI18n")
    private void updateEditUI() {
        etTopic.setText(model.getTopic());
        etChapter.setText(model.getChapterNo());
        etPage.setText(model.getPageNo());
        etDes.setText(model.getDescription());
        tvDate.setText(model.getCdAssignmentDateEdit());
        // The checkbox listener is already attached, so setChecked also runs onCheckedChanged.
        // commentEnabled is set here as well, so it matches even if the checked state does not
        // change.
        if (model.getCommentEnable() == 1) {
            cbAllowComments.setChecked(true);
            commentEnabled = 1;
        } else {
            cbAllowComments.setChecked(false);
            commentEnabled = 0;
        }
        // Attachments are replaced, and the same add-tile rule as create mode applies.
        list.clear();
        list.addAll(model.getAttachmentList());
        if (list.size() <= 4) {
            list.add(new AttachmentModel());
        }
        adapter.notifyDataSetChanged();

        // Each saved student is added to stdListRecipient as checked, so an edit keeps the
        // existing recipients without reopening ShowStudents1.
        for (int i = 0; i < model.getStudentList().size(); i++) {
            RecipientsStudentsModel model1 = new RecipientsStudentsModel();
            model1.setId(model.getStudentList().get(i).getId());
            model1.setName(model.getStudentList().get(i).getName());
            model1.setChecked(true);
            stdListRecipient.add(model1);
            Log.e("added", model.getStudentList().get(i).getName());
        }
    }

    private void initClicks() {
        // Routes the four text views to onClick and the checkbox to onCheckedChanged. The views
        // must already be bound by initViews.
        tvAddRecipients.setOnClickListener(this);
        tvSubmit.setOnClickListener(this);
        tvDate.setOnClickListener(this);
        tvSaveAsDraft.setOnClickListener(this);
        cbAllowComments.setOnCheckedChangeListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvAddRecipients:
                // Students exist only after a class has been chosen and getStudentsList has
                // succeeded. Until then the user is asked to select a class.
                if (studentList.size() < 1) {
                    Toast.makeText(ctx, getString(R.string.selectClassText), Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(ctx, ShowStudents1.class);
                // studentList goes out as Serializable, so its elements must be serializable. The
                // answer comes back under request code 1 with the key StdList.
                intent.putExtra("stdList", (Serializable) studentList);
                startActivityForResult(intent, 1);
                break;

            case R.id.tvDate:
                showDatePicker(tvDate);
                break;

            case R.id.tvSubmit:
                // "publish" and "saveAsDraft" differ only in is_draft and in the toast and
                // broadcast after success.
                postClassDiary("publish");
                break;

            case R.id.tvSaveAsDraft:
                postClassDiary("saveAsDraft");
                break;

            case R.id.btAddAttachments:
                // Read permission is asked first. When it is granted, onRequestPermissionsResult
                // opens the multi-select picker through openExplorer(int).
                if (ActivityCompat.checkSelfPermission(ctx,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constants.RC_READ_EXTERNAL_STORAGE);
                    return;
                }
                // The picker opens only while list has fewer than four entries, add tile included;
                // otherwise a validation toast is shown.
                if (list.size() < 4)
                    openExplorer();
                else {
                    Toast.makeText(ctx, getString(R.string.add_file_validation_text), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    private void initViews(View view) {
        tvAddRecipients = view.findViewById(R.id.tvAddRecipients);
        tvRecipients = view.findViewById(R.id.tvRecipients);
        spinClass = view.findViewById(R.id.spinClass);
        spinSubject = view.findViewById(R.id.spinSubject);
        tvSubmit = view.findViewById(R.id.tvSubmit);
        etTopic = view.findViewById(R.id.etTopic);
        etChapter = view.findViewById(R.id.etChapter);
        etPage = view.findViewById(R.id.etPage);
        etDes = view.findViewById(R.id.etDes);
        cbAllowComments = view.findViewById(R.id.cbAllowComments);
        tvDate = view.findViewById(R.id.tvDate);
        tvSaveAsDraft = view.findViewById(R.id.tvSaveAsDraft);
        rv = view.findViewById(R.id.rv);
    }

    private void getEditSingleClassDiary(String id) {

        if (Constants.isOnline(ctx)) {

            try {

                JSONObject jsonbody = new JSONObject();
                jsonbody.put("cid", id);

                // A pending fetch is cancelled first, so only the newest request's callback fills
                // model.
                if (classDiarySingleCall != null && !classDiarySingleCall.isCancelled()) {
                    classDiarySingleCall.cancel(true);
                }

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                // getActivity() is read here without a null check, so this call has to run while
                // the fragment is attached.
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }

                classDiarySingleCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jsonbody.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (dialog.isShowing())
                                    dialog.dismiss();

                                if (response != null) {
                                    String responseBody = response.getResponseBody();

                                    try {
                                        JSONObject jsonObject = new JSONObject(responseBody);
                                        // An error value of 0 means success. Any other value shows
                                        // errmsg when it is present, and a generic message
                                        // otherwise.
                                        if (jsonObject.getInt("error") == 0) {
                                            //success
                                            JSONObject responseObj = jsonObject.getJSONObject("response");
                                            // Each key read with getString or getInt is required.
                                            // A missing key throws JSONException, which is only
                                            // logged and leaves model partly updated and the form
                                            // unchanged.
                                            model.setId(responseObj.getString("id"));
                                            model.setIsPined(responseObj.getInt("pin_enabled"));
                                            model.setAssignmentDate(responseObj.getString("assignment_date"));
                                            model.setClassCode(responseObj.getString("class_code"));
                                            model.setSubject(responseObj.getString("subject"));
                                            model.setPageNo(responseObj.getString("page_no"));
                                            model.setChapterNo(responseObj.getString("chapter_no"));
                                            model.setDescription(responseObj.getString("description"));
                                            model.setGivenBy(responseObj.getString("given_by"));
                                            model.setTopic(responseObj.getString("topic"));
                                            model.setIsDraft(responseObj.getInt("is_draft"));
                                            model.setIsDraft(responseObj.getInt("is_draft"));
                                            // Read under the exact key assigment_date_edit.
                                            // updateEditUI puts it in tvDate, and postClassDiary
                                            // then splits it on hyphens as day, month, year.
                                            model.setCdAssignmentDateEdit(responseObj.getString("assigment_date_edit"));

                                            // Each document becomes an AttachmentModel with its
                                            // original name, extension and file URL.
                                            // postClassDiary later uses the file URL to download
                                            // image attachments again.
                                            List<AttachmentModel> attachmentsList = new ArrayList<>();
                                            JSONArray attachmentsArr = responseObj.getJSONArray("documents");
                                            for (int i = 0; i < attachmentsArr.length(); i++) {
                                                AttachmentModel attachment = new AttachmentModel();
                                                attachment.setName(attachmentsArr.getJSONObject(i).getString("oname"));
                                                attachment.setExtension(attachmentsArr.getJSONObject(i).getString("ext"));
                                                if (!attachment.getExtension().equals(".jpeg") ||
                                                        !attachment.getExtension().equals(".jpg") ||
                                                        !attachment.getExtension().equals(".png")) {
                                                    attachment.setEncodedString(attachmentsArr.getJSONObject(i).getString("url"));
                                                }
                                                attachment.setFileUrl(attachmentsArr.getJSONObject(i).getString("file_url"));
                                                attachmentsList.add(attachment);
                                            }
                                            model.setAttachmentList(attachmentsList);

                                            // Saved students are stored as StudentModel.
                                            // updateEditUI turns them into checked recipients, and
                                            // getStudentsList uses them to tick the matching
                                            // students.
                                            List<StudentModel> studentsList = new ArrayList<>();
                                            JSONArray studentsArr = responseObj.getJSONArray("students");
                                            int studentsLenth = studentsArr.length();
                                            for (int i = 0; i < studentsLenth; i++) {
                                                JSONObject item = studentsArr.getJSONObject(i);
                                                StudentModel studentModel = new StudentModel();
                                                studentModel.setId(item.getString("id"));
                                                studentModel.setName(item.getString("name"));
                                                studentsList.add(studentModel);
                                            }
                                            model.setStudentList(studentsList);

                                            model.setCommentEnable(responseObj.getInt("comment_enable"));

                                            // Comments are parsed with their nested replies. A
                                            // reply's time is taken from the replying user's
                                            // last_modified field.
                                            List<CommentModel> commentsList = new ArrayList<>();
                                            JSONArray commentsArr = responseObj.getJSONArray("comment");
                                            int commentsLenth = commentsArr.length();
                                            if (commentsLenth != 0) {
                                                for (int j = 0; j < commentsLenth; j++) {
                                                    JSONObject commentItem = commentsArr.getJSONObject(j);
                                                    CommentModel commentModel = new CommentModel();
                                                    commentModel.setCommentId(commentItem.getString("id"));
                                                    commentModel.setDescription(commentItem.getString("description"));

                                                    commentModel.setUserId(commentItem.getJSONObject("user").getString("id"));
                                                    commentModel.setUserName(commentItem.getJSONObject("user").getString("name"));

                                                    commentModel.setTime(commentItem.getString("time"));
                                                    commentModel.setCanCommentEdit(commentItem.getInt("can_comment_edit"));
                                                    commentModel.setCanCommentDelete(commentItem.getInt("can_comment_delete"));

                                                    JSONArray replyArr = commentItem.getJSONArray("reply");
                                                    int replyLength = replyArr.length();
                                                    List<ReplyModel> replyList = new ArrayList<>();

                                                    for (int k = 0; k < replyLength; k++) {
                                                        JSONObject jsonObject1 = replyArr.getJSONObject(k);
                                                        ReplyModel replyModel = new ReplyModel();
                                                        replyModel.setReplyId(jsonObject1.getString("id"));
                                                        replyModel.setReplyDescription(jsonObject1.getString("description"));
                                                        replyModel.setRepliedBy(jsonObject1.getJSONObject("user").getString("name"));
                                                        replyModel.setReplyTime(jsonObject1.getJSONObject("user").getString("last_modified"));
                                                        replyList.add(replyModel);
                                                    }

                                                    commentModel.setList(replyList);

                                                    commentsList.add(commentModel);
                                                }
                                            }

                                            model.setCommentList(commentsList);

                                            // These flags and counts are only stored on model;
                                            // nothing in this fragment reads them back.
                                            model.setCanComment(responseObj.getInt("can_comment"));
                                            model.setCanReply(responseObj.getInt("can_reply"));
                                            model.setTotalLike(responseObj.getInt("total_like"));
                                            model.setIsUserLiked(responseObj.getInt("is_user_liked"));
                                            model.setIsUserComment(responseObj.getInt("is_user_comment"));
                                            model.setDocumentCount(responseObj.getString("documents_count"));
                                            model.setCommentCount(responseObj.getString("comment_count"));
                                            model.setApproved(responseObj.getString("approved"));

                                            // Runs the form refresh again with the server data,
                                            // replacing the attachments and field values set from
                                            // the arguments.
                                            updateEditUI();

                                        } else {
                                            if (jsonObject.has("errmsg")) {
                                                String errMessage = jsonObject.getString("errmsg");
                                                Toast.makeText(ctx, errMessage, Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            }
                                        }

                                        // The grid is refreshed after both success and error, but
                                        // not when parsing throws.
                                        adapter.notifyDataSetChanged();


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
                                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                // Runs on AsyncTask's thread-pool executor, while the other requests in this class
                // use execute.
                classDiarySingleCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        BackEnd.GET_SINGLE_CLASS_DIARY_EDIT_URL());

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getClassDiaryListJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void showDatePicker(TextView tvDate) {
        Calendar calendar = Calendar.getInstance();
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        int mDay = calendar.get(Calendar.DAY_OF_MONTH);

        // Launch Date Picker Dialog
        DatePickerDialog dpd = new DatePickerDialog(ctx, R.style.DialogTheme,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {

                        // monthOfYear is zero-based, so one is added. A one-digit month gets a
                        // leading zero but the day does not: day 7 with monthOfYear 2 becomes 7-03
                        // followed by a hyphen and the year.
                        int month = monthOfYear + 1;
                        if (String.valueOf(month).length() == 1) {
                            String date = dayOfMonth + "-0" + (month) + "-" + year;
                            tvDate.setText(date);
                        } else {
                            String date = dayOfMonth + "-" + (month) + "-" + year;
                            tvDate.setText(date);
                        }

                    }
                }, mYear, mMonth, mDay);
        // The earliest selectable moment is one second before now, so past days cannot be picked
        // while today can.
        dpd.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dpd.show();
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
        // Builds a recipient payload from the checked entries of stdListRecipient and only logs
        // it; the body is neither returned nor stored.
        JSONObject body = new JSONObject();
        try {
            body.put("class_code", className);
            body.put("edit_mode", "false");
            body.put("homework_id", "");
            int size = stdListRecipient.size();

            JSONArray studentListArr = new JSONArray();
            for (int i = 0; i < size; i++) {
                if (stdListRecipient.get(i).isChecked()) {
                    JSONObject item = new JSONObject();
                    item.put("id", stdListRecipient.get(i).getId());
                    item.put("name", stdListRecipient.get(i).getName());
                    studentListArr.put(item);
                    // Marks the studentList entry at the same index as checked, so studentList
                    // must be at least as long as stdListRecipient or get throws.
                    studentList.get(i).setChecked(true);
                }
            }
            body.put("student_list", studentListArr);
            Log.e(TAG, "createRecipientJSON: " + body.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "createRecipientJSONEx: " + e.getLocalizedMessage());
        }
    }

    private void getClassDiaryClassList() {

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("session_code", Constants.appData.getActiveSessionCode());
            jsonBody.put("tid", Constants.appData.getStaffId());

            Log.e(TAG, "cdClassList: " + jsonBody.toString() +
                    " Url: " + BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

            // A pending class request is cancelled before a new one starts.
            if (cdClassListCall != null && !cdClassListCall.isCancelled()) {
                cdClassListCall.cancel(true);
            }

            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            cdClassListCall = new AsyncCall(true, Constants.appData.getAuthToken()
                    , true, Constants.appData.getDbToken(), "POST", jsonBody.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    // Unlike the other responses, this one is not checked for an
                                    // error field. Both arrays are required, and a missing one
                                    // throws JSONException, which is logged and leaves the spinner
                                    // unchanged.
                                    JSONObject resObj = jsonObject.getJSONObject("response");
                                    JSONArray classTeacherArr = resObj.getJSONArray("as_class_teacher");
                                    JSONArray subTeacherArr = resObj.getJSONArray("as_subject_teacher");

                                    int classTeacherCount = classTeacherArr.length();
                                    classList.clear();
                                    // The prompt goes in first so the spinner listener can treat
                                    // position 0 as no class.
                                    ModelForNameAndId item = new ModelForNameAndId();
                                    item.setName(ctx.getString(R.string.selectClass));
                                    classList.add(item);
                                    for (int i = 0; i < classTeacherCount; i++) {
                                        ModelForNameAndId classItem = new ModelForNameAndId();
                                        classItem.setId("0");
                                        classItem.setName(classTeacherArr.getString(i));
                                        classList.add(classItem);
                                    }

                                    // Subject-teacher classes are added only if no entry has the
                                    // same name. Class-teacher ["8-A"] and subject-teacher ["8-A",
                                    // "9-B"] give prompt, 8-A, 9-B.
                                    for (int i = 0; i < subTeacherArr.length(); i++) {
                                        ModelForNameAndId subItem = new ModelForNameAndId();
                                        subItem.setId("0");
                                        subItem.setName(subTeacherArr.getString(i));
                                        boolean exists = false;

                                        int classSize = classList.size();
                                        for (int j = 0; j < classSize; j++) {
                                            if (classList.get(j).getName().equals(subItem.getName()))
                                                exists = true;
                                        }

                                        if (!exists)
                                            classList.add(subItem);
                                    }

                                    // A new adapter is created on every load, so the spinner
                                    // always shows the current classList.
                                    SpinAdapter adapter = new SpinAdapter(ctx, 0, classList);
                                    spinClass.setAdapter(adapter);

                                    if (from.equalsIgnoreCase("classDiaryDetails")) {
                                        // In edit mode the saved class is selected by name. A
                                        // change of position runs the class listener, which then
                                        // loads that class's subjects and students.
                                        selectSpinnerValue(spinClass, model.getClassCode(), classList);
                                    }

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
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            cdClassListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "cdClassListJsonEx: " + e.getLocalizedMessage());
        }
    }

    private void getCdSubjectList(String classCode) {

        try {
            JSONObject jsonBody = new JSONObject();
            jsonBody.put("sid", Constants.appData.getActiveSessionCode());
            jsonBody.put("class_code", classCode);

            Log.e(TAG, "cdSubjectList: " + jsonBody.toString() +
                    " Url: " + BackEnd.GET_CLASS_DIARY_SUBJECT_LIST_URL());

            // A pending subject request is cancelled, so only the newest class choice fills the
            // spinner.
            if (cdSubjectListCall != null && !cdSubjectListCall.isCancelled()) {
                cdSubjectListCall.cancel(true);
            }

            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            cdSubjectListCall = new AsyncCall(true, Constants.appData.getAuthToken()
                    , true, Constants.appData.getDbToken(), "POST", jsonBody.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    // On success, the prompt is followed by one entry per server
                                    // item with its id and name. On an error value the prompt is
                                    // the only entry.
                                    if (jsonObject.getInt("error") == 0) {
                                        JSONArray resArr = jsonObject.getJSONArray("response");
                                        subjectList.clear();
                                        ModelForNameAndId selectItem = new ModelForNameAndId();
                                        selectItem.setName(ctx.getString(R.string.selectSubject));
                                        subjectList.add(selectItem);
                                        for (int i = 0; i < resArr.length(); i++) {
                                            JSONObject serverItem = resArr.getJSONObject(i);
                                            ModelForNameAndId item = new ModelForNameAndId();
                                            item.setId(serverItem.getString("id"));
                                            item.setName(serverItem.getString("name"));
                                            subjectList.add(item);
                                        }
                                    } else {
                                        subjectList.clear();
                                        ModelForNameAndId selectItem = new ModelForNameAndId();
                                        selectItem.setName(ctx.getString(R.string.selectSubject));
                                        subjectList.add(selectItem);
                                    }
                                    SpinAdapter adapter = new SpinAdapter(ctx, 0, subjectList);
                                    spinSubject.setAdapter(adapter);

                                    if (from.equalsIgnoreCase("classDiaryDetails")) {
                                        // In edit mode the saved subject is matched against the
                                        // names in the list, and the row listener then takes
                                        // subjectId and subjectName from that row.
                                        selectSpinnerValue(spinSubject, model.getSubject(), subjectList);
                                    }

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
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            cdSubjectListCall.execute(BackEnd.GET_CLASS_DIARY_SUBJECT_LIST_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "cdSubjectListJsonEx: " + e.getLocalizedMessage());
        }
    }

    private void postClassDiary(String actionName) {
        // Validates the form and posts it as a new entry or an update. The checks stop at the
        // first failure in this order: topic, class, subject, details, date, recipients.
        String top = etTopic.getText().toString().trim();
        String chp = etChapter.getText().toString().trim();
        String pg = etPage.getText().toString().trim();
        String des = etDes.getText().toString().trim();
        String date = tvDate.getText().toString().trim();

        if (top.equalsIgnoreCase("") || top.length() < 1) {  //Must not be blank
            Toast.makeText(ctx, "Topic can not be left blank!", Toast.LENGTH_SHORT).show();
        } else if (className.equalsIgnoreCase(getString(R.string.selectClass))) {
            Toast.makeText(ctx, getString(R.string.selectClassText), Toast.LENGTH_SHORT).show();
        } else if (subjectName.equalsIgnoreCase(getString(R.string.selectSubject))) {
            Toast.makeText(ctx, getString(R.string.pleaseSelectSubject), Toast.LENGTH_SHORT).show();
        } else if (des.equalsIgnoreCase("") || des.length() < 1) {
            Toast.makeText(ctx, "Details can not be left blank!", Toast.LENGTH_SHORT).show();
        } else if (date.equalsIgnoreCase("") || date.length() < 1) {
            Toast.makeText(ctx, "Assignment date can not be left blank!", Toast.LENGTH_SHORT).show();
        } else {
            if (stdListRecipient.size() == 0) {
                Toast.makeText(ctx, "Please add recipients!", Toast.LENGTH_SHORT).show();
            } else {
                // tvDate must hold three hyphen-separated parts. They are reordered from
                // day-month-year to year-month-day, for example DD-MM-YYYY to YYYY-MM-DD; fewer
                // than three parts makes nextToken throw NoSuchElementException, which is not
                // caught here.
                String assignmentDate = "";
                try {
                    StringTokenizer st = new StringTokenizer(date, "-");

                    String day = st.nextToken();
                    String month = st.nextToken();
                    String year = st.nextToken();

                    assignmentDate = year + "-" + month + "-" + day;

                    // A pending post is cancelled before the new request is built.
                    if (postCdCall != null && !postCdCall.isCancelled()) {
                        postCdCall.cancel(true);
                    }

                    JSONObject jsonObject = new JSONObject();
                    // Topic and description are URL-encoded as UTF-8 before they go into the JSON.
                    // Page, chapter and the other fields are sent as they are.
                    jsonObject.put("topic", URLEncoder.encode(top, "UTF-8"));
                    jsonObject.put("description", URLEncoder.encode(des, "UTF-8"));
                    jsonObject.put("page_no", pg);
                    jsonObject.put("chapter_no", chp);
                    jsonObject.put("subject", subjectId);
                    jsonObject.put("tclass", className);
                    jsonObject.put("assignment_date", assignmentDate);
                    jsonObject.put("comment_enable", commentEnabled);
                    jsonObject.put("sid", Constants.appData.getActiveSessionCode());
                    jsonObject.put("school_code", Constants.appData.getSchoolCode());

                    // is_draft is sent as the string "0" for publish and "1" for anything else.
                    if (actionName.equalsIgnoreCase("publish"))
                        jsonObject.put("is_draft", "0");
                    else jsonObject.put("is_draft", "1");

                    // cid holds the saved entry's id in edit mode and is empty for a new entry.
                    if (from.equalsIgnoreCase("classDiaryDetails")) {
                        jsonObject.put("cid", model.getId());
                    } else {
                        jsonObject.put("cid", "");
                    }

                    JSONObject sdata = new JSONObject();

                    sdata.put("class_code", className);
                    // edit_mode also carries the entry id in edit mode, and edit_student_list is
                    // always sent as an empty array.
                    sdata.put("edit_mode", from.equalsIgnoreCase("classDiaryDetails") ? model.getId() : "");
                    sdata.put("class_diary_id", "");

                    JSONArray editStudentList = new JSONArray();
                    JSONArray studentList = new JSONArray();
                    // Only checked recipients are sent. Unchecked ones that came back from
                    // ShowStudents1 are dropped here.
                    for (int i = 0; i < stdListRecipient.size(); i++) {
                        if (stdListRecipient.get(i).isChecked()) {
                            JSONObject item = new JSONObject();
                            item.put("id", stdListRecipient.get(i).getId());
                            item.put("name", stdListRecipient.get(i).getName());
                            studentList.put(item);
                        }
                    }

                    sdata.put("edit_student_list", editStudentList);
                    sdata.put("student_list", studentList);

                    JSONArray multifile = new JSONArray();

                    // The loop stops before the last entry, which is the add tile whenever one was
                    // appended. For example, two files plus the tile give size 3 and send items 0
                    // and 1.
                    for (int i = 0; i < list.size() - 1; i++) {
                        JSONObject mymultifile = new JSONObject();
                        mymultifile.put("file_name", list.get(i).getName());
                        mymultifile.put("ext", list.get(i).getExtension());

                        // An image that has a server file URL is downloaded again with Picasso,
                        // and its base64 goes into this entry's JSON when the bitmap arrives. A
                        // failed load leaves the entry with no file key.
                        if ((list.get(i).getExtension().equalsIgnoreCase(".jpeg") ||
                                list.get(i).getExtension().equalsIgnoreCase(".jpg") ||
                                list.get(i).getExtension().equalsIgnoreCase(".png")) &&
                                !list.get(i).getFileUrl().isEmpty() && getActivity() != null) {

                            final int finalI = i;
                            // The load is started on the main thread, because Picasso's into()
                            // with a Target must be called from there.
                            getActivity().runOnUiThread(() -> Picasso.get()
                                    .load(list.get(finalI).getFileUrl())
                                    .into(new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                bitmap.compress(list.get(finalI).getExtension().equalsIgnoreCase(".jpeg") ||
                                                        list.get(finalI).getEncodedString().equalsIgnoreCase(".jpg") ?
                                                        Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, baos);
                                                // The bitmap is compressed at quality 100 and
                                                // encoded with Base64 NO_WRAP, so the string has no
                                                // line breaks.
                                                String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                                                mymultifile.put("file", base64);

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Log.e(TAG, "onBitmapLoaded: ", e);
                                            }
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    }));

                        } else {
                            // Any other entry sends the base64 string made by addImageToList, or
                            // the value stored from the server.
                            mymultifile.put("file", list.get(i).getEncodedString());
                        }

                        // Each file carries the entry id in edit mode and an empty id otherwise.
                        if (from.equalsIgnoreCase("classDiaryDetails")) {
                            mymultifile.put("id", model.getId());
                        } else {
                            mymultifile.put("id", "");
                        }

                        multifile.put(mymultifile);
                    }

                    jsonObject.put("sdata", sdata);
                    jsonObject.put("multifile", multifile);

                    Log.e(TAG, "postCdJson: " + jsonObject.toString() +
                            " Url: " + BackEnd.ADD_CLASS_DIARY_URL());

                    final Dialog dialog = Constants.getProgressDialog(ctx, "");
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        dialog.show();
                    }

                    // The progress dialog is shown before the request starts and closed in both
                    // callbacks.
                    postCdCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                            true, Constants.appData.getDbToken(), false,
                            fileList, "POST",
                            jsonObject.toString(), new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing())
                                dialog.dismiss();
                            if (response != null) {
                                String responseBody = response.getResponseBody();

                                try {
                                    JSONObject jsonObject1 = new JSONObject(responseBody);

                                    if (jsonObject1.getInt("error") == 0) {
                                        //success
                                        String result = jsonObject1.getString("response");
                                        // Only a response value of "success" shows the toast and
                                        // closes the screen. Any other value with error 0 keeps
                                        // the form open and shows nothing.
                                        if (result.equals("success")) {
                                            if (actionName.equalsIgnoreCase("publish")) {
                                                Toast.makeText(ctx, "Class Diary successfully published!",
                                                        Toast.LENGTH_SHORT).show();

                                                // Only publishing broadcasts
                                                // CLASS_DIARY_LIST_UPDATED through
                                                // LocalBroadcastManager, so receivers registered for
                                                // that action can reload.
                                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(
                                                        new Intent("CLASS_DIARY_LIST_UPDATED"));

                                            } else {
                                                Toast.makeText(ctx, "Class Diary successfully save as draft!",
                                                        Toast.LENGTH_SHORT).show();
                                            }

                                            // Both publish and draft return to the previous screen
                                            // after success.
                                            communicator.goBack();
                                        }

                                    } else {
                                        if (jsonObject1.has("errmsg")) {
                                            String errMessage = jsonObject1.getString("errmsg");
                                            Toast.makeText(ctx, errMessage, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                                    Toast.LENGTH_SHORT).show();
                                        }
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
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                    postCdCall.execute(BackEnd.ADD_CLASS_DIARY_URL());

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "postCDJsonEx: " + e.getLocalizedMessage());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void getStudentsList(String classCode) {
        // Loads the students of one class-section code and rebuilds studentList. Nothing happens
        // when the device is offline.
        if (Constants.isOnline(ctx)) {
            if (stdListCall != null && !stdListCall.isCancelled()) {
                stdListCall.cancel(true);
            }
            JSONObject jsonBody = new JSONObject();
            try {

                // The code is split at its last hyphen: "10-A" gives class "10" and section "A".
                // The code must contain a hyphen; otherwise substring is called with -1 and throws
                // StringIndexOutOfBoundsException, which the JSONException catch does not handle.
                int lastIndex = classCode.lastIndexOf("-");
                String sClass = classCode.substring(0, lastIndex);
                String sSection = classCode.substring(lastIndex).replace("-", "");

                jsonBody.put("sid", Constants.appData.getActiveSessionCode());
                jsonBody.put("sclass", sClass);
                jsonBody.put("sections", sSection);

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }

                stdListCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jsonBody.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (dialog.isShowing())
                                    dialog.dismiss();
                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject jsonObject = new JSONObject(responseBody);
                                    JSONArray stdListJsonArr = jsonObject.getJSONArray("response");

                                    int size = stdListJsonArr.length();

                                    // studentList is rebuilt from scratch, and every student
                                    // starts unchecked.
                                    studentList.clear();

                                    for (int i = 0; i < size; i++) {
                                        JSONObject item = stdListJsonArr.getJSONObject(i);
                                        RecipientsStudentsModel model = new RecipientsStudentsModel();
                                        model.setChecked(false);
                                        model.setId(item.getString("student_class_id"));
                                        model.setName(item.getString("student_name"));
                                        model.setImage(item.getString("image_url"));
                                        studentList.add(model);
                                    }

                                    // model here is the fragment's ClassDiaryModel, because the
                                    // loop variable above has gone out of scope. Each saved
                                    // student whose id matches is checked; for example, saved ids
                                    // 12 and 15 tick those two students and leave the others
                                    // unchecked.
                                    int clSize = model.getStudentList().size();
                                    int size1 = studentList.size();

                                    for (int i = 0; i < clSize; i++) { //Updating
                                        String id = model.getStudentList().get(i).getId();

                                        for (int j = 0; j < size1; j++) {

                                            if (id.equals(studentList.get(j).getId())) {
                                                studentList.get(j).setChecked(true);
                                                break;
                                            }

                                        }
                                    }


                                } catch (JSONException e) {
                                    // A parse failure empties studentList, so the recipients
                                    // button asks the user to pick a class again.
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
                                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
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

    private void selectSpinnerValue(Spinner spinner, String myString, List<ModelForNameAndId> spinList) {
        //set the default according to value
        int spinnerPosition = 0;

        int size = spinList.size();
        for (int i = 0; i < size; i++) {
            if (Objects.equals(myString, spinList.get(i).getName())) {
                spinnerPosition = i;
            }
        }
        spinner.setSelection(spinnerPosition);
        Log.e("spinSelected", myString + " " + spinnerPosition);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Keeps commentEnabled at 1 when checked and 0 when not. It also runs when updateEditUI
        // sets the checkbox.
        if (b) {
            commentEnabled = 1;
            Log.e("School eDiary", b + "");
        } else {
            commentEnabled = 0;
            Log.e("School eDiary", b + "");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == Constants.RC_READ_EXTERNAL_STORAGE && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Storage permission was granted, so the multi-select picker opens for the stored
            // position.
            openExplorer(Constants.RC_READ_EXTERNAL_STORAGE);
        }
        if (requestCode == RC_CAMERA_PERMISSION && grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Write permission for the camera was granted, so openCamera runs again with the same
            // stored position.
            openCamera(Constants.RC_READ_EXTERNAL_STORAGE);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the ShowStudents1 result. The list comes back under the key StdList,
        // with a capital S, unlike the stdList key it was sent with.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null && extras.containsKey("StdList")) {
                stdListRecipient.clear();
                // clear() empties the old list object, and the field then points at the list
                // returned by ShowStudents1.
                stdListRecipient = (List<RecipientsStudentsModel>) extras.get("StdList");

                // Checked flags are copied back to studentList by id, so the next visit to
                // ShowStudents1 shows the same choices.
                for (int i = 0; i < studentList.size(); i++) {
                    for (int j = 0; j < stdListRecipient.size(); j++) {
                        if (studentList.get(i).getId().equals(stdListRecipient.get(j).getId())) {
                            studentList.get(i).setChecked(stdListRecipient.get(j).isChecked());
                        }
                    }
                }
            }
        }
        // The camera writes its photo to photoUri, so that URI is what gets imported.
        if (requestCode == RC_CAMERA && resultCode == Activity.RESULT_OK) {
            addImageToList(photoUri);
        }

        if (requestCode == Constants.RC_READ_EXTERNAL_STORAGE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                // A single pick arrives as getData. A multiple pick arrives as ClipData and is
                // imported only if the total stays within four attachments.
                if (data.getData() != null) {
                    addImageToList(data.getData());
                } else if (data.getClipData() != null) {
                    ClipData clip = data.getClipData();
                    int itemCount = clip.getItemCount();
                    int listSize = list.size();
                    // The add tile is not counted. With two files plus the tile (size 3), picking
                    // three gives 3 + 2 = 5 and is refused, while picking two gives 4 and is
                    // allowed.
                    int diff = itemCount + (listSize - 1);
                    if (diff > 4) {
                        Toast.makeText(ctx, R.string.max_4_attachments_allowed, Toast.LENGTH_SHORT).show();
                    } else {
                        // Every item is inserted at the same stored position. Inserting from last
                        // to first leaves them in the order they were picked.
                        for (int i = itemCount - 1; i > -1; i--) {
                            addImageToList(clip.getItemAt(i).getUri());
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onPlusClicked(int pos) {
        if (pos > -1) {
            if (list.size() < 5) {
                final Dialog dialog = new Dialog(ctx);
                dialog.setContentView(R.layout.dialog_camera_gallery_picker);
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);

                }

                TextView tvCamera = dialog.findViewById(R.id.cameraTv);
                TextView tvGallery = dialog.findViewById(R.id.galleryTv);
                tvCamera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // The tapped position goes on as reqCode and later becomes the index where
                        // the new attachment is inserted.
                        openCamera(pos);
                    }
                });
                tvGallery.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        openExplorer(pos);
                    }
                });
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }

            }
        }
    }

    private void openExplorer(int reqCode) {
        // Opens a multi-select picker for PNG, JPEG and PDF. reqCode is stored in the static
        // Constants.RC_READ_EXTERNAL_STORAGE and used as the request code too, so onActivityResult
        // and addImageToList read the same value back.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpg", "image/jpeg", "application/pdf"});
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Constants.RC_READ_EXTERNAL_STORAGE = reqCode;
        startActivityForResult(intent, Constants.RC_READ_EXTERNAL_STORAGE);
    }

    private void openCamera(int reqCode) {
        // Without write permission, the position is stored and permission is requested;
        // onRequestPermissionsResult then calls this method again.
        if (ContextCompat.checkSelfPermission(ctx,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Constants.RC_READ_EXTERNAL_STORAGE = reqCode;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_CAMERA_PERMISSION);
            return;
        }
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent

        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ignored) {
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The photo's URI comes from FileProvider with the package name as the authority,
                // so a provider with that authority must be declared for the app. The position is
                // stored before launch for addImageToList.
                photoUri = FileProvider.getUriForFile(ctx,
                        getActivity().getPackageName(),
                        photoFile);

                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                Constants.RC_READ_EXTERNAL_STORAGE = reqCode;
                // The camera result is tagged RC_CAMERA, not with the position. The position
                // travels only through the static field.
                startActivityForResult(takePictureIntent, RC_CAMERA);
            }
        }
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storageDir);

        currentPhotoPath = image.getAbsolutePath();
        return image;
    }

    @Override
    public void onDeleteClicked(int pos) {
        if (pos > -1) {
            if (list.size() > 4) {
                list.remove(pos);
                adapter.notifyDataSetChanged();
            } else {
                adapter.notifyItemRemoved(pos);
                list.remove(pos);
            }
        }
    }

    @SuppressLint("Range")
    public void addImageToList(Uri uri) {

        Cursor cursor = ctx.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            // The name and size are read from the provider's OpenableColumns row. The returned int
            // size is kept in index.
            cursor.moveToFirst();

            int index = cursor.getInt(cursor.getColumnIndex(OpenableColumns.SIZE));

            String fileName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            // A name without a dot gives an empty extension. The extension keeps the
            // dot and its case, e.g. "photo.JPG" gives ".JPG", and the checks below ignore case.
            String ext = fileName.lastIndexOf(".") > -1 ? fileName.substring(fileName.lastIndexOf(".")) : "";

            // A reported size of zero is treated as a corrupted file, and nothing is copied.
            if (index == 0) {
                Toast.makeText(ctx, R.string.file_corrupted, Toast.LENGTH_SHORT).show();
            } else {
                try {
                    File cacheDir = ctx.getCacheDir();
                    // Only the last path segment of the display name is kept. Any name that still
                    // resolves outside the cache directory throws FileNotFoundException, which is
                    // logged, and nothing is added.
                    File file = new File(cacheDir, new File(fileName).getName());
                    if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                        throw new FileNotFoundException(fileName);
                    }
                    InputStream inputStream = ctx.getContentResolver().openInputStream(uri);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    int read;
                    // The copy buffer is sized to the reported size, and the loop writes chunks
                    // until read returns zero or -1.
                    byte[] buffers = new byte[index];
                    while ((read = inputStream.read(buffers)) > 0) {
                        fileOutputStream.write(buffers, 0, read);
                    }
                    inputStream.close();
                    fileOutputStream.close();

                    String fp = file.getAbsolutePath();
                    File aFile = new File(fp);
                    FileInputStream fileInputStream = new FileInputStream(aFile);
                    byte[] bytes = new byte[(int) aFile.length()];
                    // The raw file bytes are encoded with Base64 DEFAULT, which inserts line
                    // breaks. This string is used only for files that are not images.
                    String aFileStringData = Base64.encodeToString(bytes, 0, fileInputStream.read(bytes), Base64.DEFAULT);
                    Log.e(TAG, "fileName = " + fileName);
                    Log.e(TAG, "ext = " + ext );

                    //Checking image resolution and compression
                    if (aFile.length() > 5242880) {
                        Toast.makeText(ctx, "File size should be below 5 mb!", Toast.LENGTH_SHORT).show();
                        fileInputStream.close();
                        cursor.close();
                        aFile.delete();
                        return;
                    }

                    if (ext.equalsIgnoreCase(".png") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                        // An image that cannot be decoded throws IOException here, which is
                        // logged, and nothing is added.
                        Bitmap bitmap = getRotationFixed(fp);
                        if (bitmap == null)
                            throw new IOException("Cannot decode image: " + fp);

                        int len = bitmap.getWidth();
                        int hgt = bitmap.getHeight();

                        //Condition to reduce resolution
                        if (len < hgt) { //portrait
                            // Wider-than-threshold portraits shrink to the portrait threshold
                            // width, and the height is scaled with integer division. A 2000×3000
                            // bitmap with a threshold of 1000 becomes 1000×1500.
                            if (len > Constants.resolutionThresholdPortrait) {
                                len = Constants.resolutionThresholdPortrait;
                                hgt = (bitmap.getHeight() * Constants.resolutionThresholdPortrait) / bitmap.getWidth();
                            }
                        } else if (len == hgt) { //square
                            // A square image is always set to the portrait threshold on both
                            // sides, so smaller squares are enlarged.
                            hgt = Constants.resolutionThresholdPortrait;
                            len = Constants.resolutionThresholdPortrait;
                        } else { //landscape
                            // Landscape images are limited by width to the landscape threshold,
                            // keeping the aspect ratio the same way as portraits.
                            if (len > Constants.resolutionThresholdLandscape) {
                                len = Constants.resolutionThresholdLandscape;
                                hgt = (bitmap.getHeight() * Constants.resolutionThresholdLandscape) / bitmap.getWidth();
                            }
                        }
                        Bitmap new_bitmap = Bitmap.createScaledBitmap(bitmap, len, hgt, false);

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // PNG and JPEG are both compressed at quality 60 into one buffer. Exactly
                        // one of the two branches matches, because ext was already checked as one
                        // of these three.
                        if (ext.equalsIgnoreCase(".png")) {
                            new_bitmap.compress(Bitmap.CompressFormat.PNG, 60, baos);
                        }
                        if (ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".jpeg")) {
                            new_bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                        }

                        String base64 = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);

                        AttachmentModel model1 = new AttachmentModel();
                        // An image name drops everything from the last dot. An image ext always
                        // begins with that dot, so the cut is valid.
                        model1.setName(fileName.substring(0, fileName.lastIndexOf(".")));
                        model1.setExtension(ext);
                        model1.setEncodedString(base64);
                        // Inserted at the stored position rather than appended, so an item picked
                        // from the add tile lands at that tile's place in the grid.
                        list.add(Constants.RC_READ_EXTERNAL_STORAGE, model1);
                        adapter.notifyDataSetChanged();
                    } else {
                        AttachmentModel model1 = new AttachmentModel();
                        // Removing the extension's length leaves the whole name when the file has
                        // no dot.
                        model1.setName(fileName.substring(0, fileName.length() - ext.length()));
                        model1.setExtension(ext);
                        model1.setEncodedString(aFileStringData);
                        list.add(Constants.RC_READ_EXTERNAL_STORAGE, model1);
                        adapter.notifyDataSetChanged();
                    }

                    // The streams and cursor are closed and the cache copy is deleted; only the
                    // base64 string in list is kept.
                    fileInputStream.close();
                    cursor.close();
                    boolean delete = aFile.delete();

                    if (delete) {
                        Log.e(TAG, "File deleted successfully.");
                    }

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
                }
            }
        }
    }

    private Bitmap getRotationFixed(String fp) {
        // Decodes the file and rotates it to match its EXIF orientation. Flipped and undefined
        // orientations stay as decoded, and an EXIF read error returns the unrotated bitmap; the
        // result is null only when decoding fails.
        Bitmap bitmap = BitmapFactory.decodeFile(fp);
        try {
            ExifInterface ei = new ExifInterface(fp);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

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

                case ExifInterface.ORIENTATION_NORMAL:
                default:
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getRotationFixed: ", e);
        }
        return bitmap;
    }

    private Bitmap rotateImage(Bitmap source, int angle) {
        // Returns a new bitmap rotated by angle degrees with filtering on. Width and height swap
        // for 90 and 270, so the caller's portrait or landscape check sees the upright shape.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

}
