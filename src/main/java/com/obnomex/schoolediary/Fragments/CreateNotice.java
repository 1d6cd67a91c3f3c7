/*
 * Lets a staff user compose a notice with a subject, description, category, class, student
 * recipients, a comments switch and file attachments, and send it to the backend as a new notice,
 * a draft, or an update of an existing one. onViewCreated reads the fragment arguments, fills the
 * form in edit mode, and starts the category and class-list requests. Picking a class loads that
 * class's students, and ShowStudents1 hands the checked ones back through onActivityResult into
 * stdListRecipient. Attachments come from the camera or the picker through addImageToList, which
 * copies, resizes and Base64-encodes them into list at the tile index kept in the shared static
 * Constants.RC_READ_EXTERNAL_STORAGE. postNotice and updateNotice then validate the form and turn
 * all of this state into a single JSON POST body.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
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
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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

import com.google.android.material.textfield.TextInputEditText;
import com.obnomex.schoolediary.Activities.SelectRecipients;
import com.obnomex.schoolediary.Activities.ShowStudents1;
import com.obnomex.schoolediary.Adapters.AddNbHwCdImageRvAdapter;
import com.obnomex.schoolediary.Adapters.CustomArrayAdapter;
import com.obnomex.schoolediary.Adapters.SpinAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
import com.obnomex.schoolediary.Models.NoticeBoardModel;
import com.obnomex.schoolediary.Models.RecipientsStudentsModel;
import com.obnomex.schoolediary.Models.ReplyModel;
import com.obnomex.schoolediary.Models.StaffModel;
import com.obnomex.schoolediary.Models.StudentModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Cam;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;

import static android.app.Activity.RESULT_OK;

/**
 * Acts as its own click listener, its own checkbox listener and the callback target of the
 * attachment grid adapter, so each of these routes back into the methods below through this one
 * instance.
 */
public class CreateNotice extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AddNbHwCdImageRvAdapter.OnItemClickedHelper {

    private static final String TAG = "CreateNotice";
    /**
     * Rows of the attachment grid. The adapter holds this same list instance. When the list has at
     * most four entries, an empty AttachmentModel is appended as the "add" tile, and the upload
     * loops stop one short of the end to skip it.
     */
    private final List<AttachmentModel> list = new ArrayList<>();
    /**
     * Spinner source for classes. Entry 0 is a placeholder whose name is the R.string.selectClass
     * text, and the class checks compare selectedClassName against that text.
     */
    private final List<ModelForNameAndId> classList = new ArrayList<>();
    /**
     * Spinner source for categories. Entry 0 is a "Select Category" placeholder with id "0", which
     * is the value catId must not hold when a notice is sent.
     */
    private final List<ModelForNameAndId> categoriesList = new ArrayList<>();
    private final String categoryId = "";
    private final JSONObject recipientJson = new JSONObject();
    /**
     * Passed unchanged to the AsyncCall that updateNotice builds, alongside the JSON body.
     */
    private final List<File> fileList = new ArrayList<>();
    /**
     * Students of the currently selected class, each carrying a checked flag. It is filled by
     * getStudentsList, sent to ShowStudents1, and re-synced by id from the activity result.
     */
    private final List<RecipientsStudentsModel> studentList = new ArrayList<>();
    /**
     * Request code for the storage permission that openCamera asks for. It is distinct from
     * RC_CAMERA, from request code 1 and from tile positions, so onRequestPermissionsResult can
     * tell the cases apart.
     */
    private final int RC_CAMERA_PERMISSION = 9090;
    private Communicator communicator;
    private TextView btSaveAsDraft, btSubmit;
    private RecyclerView rv;
    private AddNbHwCdImageRvAdapter adapter;
    private CheckBox cbAllowComments;
    private AutoCompleteTextView etCategory, etCategories;
    /**
     * Compared case-insensitively with "yes". Any other value means a new notice, and the submit
     * button then calls postNotice instead of updateNotice.
     */
    private String editMode = "no";
    private NoticeBoardModel noticeBoardModel;
    /**
     * Sent as comment_enable. It is 1 while the allow-comments box is checked and 0 otherwise, and
     * only onCheckedChanged changes it.
     */
    private int commentEnabled = 0;
    private Context ctx;
    private TextInputEditText etSubject, etDescription;
    private Spinner spinCategory, spinClass;
    private CustomArrayAdapter arrayAdapter;
    private TextView tvAddRecipients, tvRecipients;
    /**
     * noticeFor holds "all", "individual" or "" as set by the recipient dialog and is sent only by
     * updateNotice. selectedClassName is the class spinner text and is used both for the student
     * lookup and as sdata.class_code.
     */
    private String noticeFor = "all", selectedClassName = "";
    /**
     * One handle per request kind. Before a new request of the same kind starts, the old one is
     * cancelled, so at most one of each kind is in flight. postNotice and updateNotice share
     * postNoticeCall.
     */
    private AsyncCall stdListCall, getCategoriesCall, postNoticeCall, getRecipientClassListCall, saveNoticeCall, singleNoticeBoardCall;
    /**
     * Recipients chosen for the notice. It is rebuilt from the notice in updateEditUI and replaced
     * wholesale by the list returned in onActivityResult. Only entries with the checked flag reach
     * the request body.
     */
    private List<RecipientsStudentsModel> stdListRecipient = new ArrayList<>();
    /**
     * Request code for the capture intent. The captured image is read back from Cam.photoUri, not
     * from the result Intent.
     */
    private final int RC_CAMERA = 909;
    private String categoryName = "";
    /**
     * Id of the selected category. It starts at "0", the placeholder id, so sending is blocked
     * until the user picks a real category.
     */
    private String catId = "0";
    /**
     * Absolute path of the last temp file made by createImageFile.
     */
    private String currentPhotoPath = "";

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws ClassCastException unless the host activity implements Communicator. The
        // drawer, the action bar, goBack and every later UI callback rely on this reference.
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Drawer and action bar are set through the host before the layout is inflated, so they
        // already match this screen when the view appears.
        communicator.setDrawerEnabled(false);
        communicator.setActionBarText(getString(R.string.notice));
        communicator.setActionBarType(1);
        return inflater.inflate(R.layout.fragment_create_notice, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle b = getArguments();
        if (b != null) {
            // noticeBoardModel is read whether or not the fragment is in edit mode. The else
            // branch below uses its attachment list to prefill a new notice.
            noticeBoardModel = (NoticeBoardModel) b.getSerializable("NoticeBoardModel");
            editMode = b.getString("editMode");
        }
        initViews(view);
        initClicks();
        // These lists are fields of the fragment and outlive its view. Emptying them before
        // refilling keeps rows from doubling when the view is created again.
        list.clear();
        classList.clear();

        // The adapter wraps the same list object, so adding or removing entries in list followed
        // by a notify call updates the grid directly.
        rv.setAdapter(adapter = new AddNbHwCdImageRvAdapter(list, this));
        rv.setLayoutManager(new GridLayoutManager(ctx, 4));

        // In edit mode the form is filled at once from the passed model, then the full notice is
        // fetched, and updateEditUI runs a second time with the server data.
        if (editMode.equalsIgnoreCase("yes")) {
            updateEditUI();
            getEditSingleNoticeBoard(noticeBoardModel.getId());

        } else {
            list.addAll(noticeBoardModel.getAttachmentList());
            // The add tile is appended only when at most four entries exist. For example, three
            // prefilled attachments become four entries, the last of them the empty tile.
            if (list.size() <= 4) {
                list.add(new AttachmentModel());
            }
            adapter.notifyDataSetChanged();

        }

        // Both lookups run only when online, and each shows and dismisses its own progress dialog.
        // Offline, the spinners stay without adapters.
        if (Constants.isOnline(ctx)) {
            getCategories();
        }

        if (Constants.isOnline(ctx)) {
            getRecipientClassList();
        }

        spinCategory.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The id and name come from TextViews inside the selected row view, not from
                // categoriesList. Picking the placeholder row sets catId back to "0".
                catId = ((TextView) view.findViewById(R.id.id)).getText().toString();
                categoryName = ((TextView) view.findViewById(R.id.name)).getText().toString();
                Log.e(TAG, "onItemSelected: " + catId + " " + categoryName);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spinClass.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedClassName = ((TextView) view.findViewById(R.id.name)).getText().toString();
                // Choosing the placeholder row does not load students. Any real class name
                // triggers getStudentsList, which replaces studentList.
                if (!selectedClassName.equalsIgnoreCase(getString(R.string.selectClass))) {
                    getStudentsList(selectedClassName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void initClicks() {
        cbAllowComments.setOnCheckedChangeListener(this);
        btSubmit.setOnClickListener(this);
        btSaveAsDraft.setOnClickListener(this);
        tvAddRecipients.setOnClickListener(this);
    }

    private void initViews(View v) {
        tvAddRecipients = v.findViewById(R.id.tvAddRecipients);
        tvRecipients = v.findViewById(R.id.tvRecipients);
        cbAllowComments = v.findViewById(R.id.cbAllowComments);
        etSubject = v.findViewById(R.id.etSubject);
        etDescription = v.findViewById(R.id.etNoticeDetails);
        btSubmit = v.findViewById(R.id.btSubmit);
        btSaveAsDraft = v.findViewById(R.id.btSaveAsDraft);
        spinCategory = v.findViewById(R.id.spinCategory);
        spinClass = v.findViewById(R.id.spinClass);
        rv = v.findViewById(R.id.rv);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btSubmit:
                // Submit updates the notice in edit mode and posts a new one otherwise. Both paths
                // send "publish", which maps to is_draft "0".
                if (editMode.equalsIgnoreCase("yes"))
                    updateNotice("publish");
                else
                    postNotice("publish");
                break;

            case R.id.tvAddRecipients:
                // A class must be chosen first, because ShowStudents1 is given studentList, which
                // only holds the chosen class's students.
                if (selectedClassName.equalsIgnoreCase(getString(R.string.selectClass))) {
                    Toast.makeText(ctx, getString(R.string.selectClassText), Toast.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(ctx, ShowStudents1.class);
                    intent.putExtra("stdList", (Serializable) studentList);
                    // Request code 1 is shared with SelectRecipients, and both results are handled
                    // by the same branch of onActivityResult, which looks for a "StdList" extra.
                    startActivityForResult(intent, 1);
                }
                break;

            case R.id.btSaveAsDraft:
                // Drafts always go through postNotice, even in edit mode. There the edit_mode
                // field carries the notice id, so the server can tell which notice is meant.
                postNotice("saveAsDraft");
                break;
        }
    }

    private void openExplorer() {

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        String[] mimeTypes = {"image/*", "application/pdf"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.setType("*/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, Constants.RC_READ_EXTERNAL_STORAGE);

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            commentEnabled = 1;
        } else {
            commentEnabled = 0;
        }
    }

    private void updateEditUI() {
        etSubject.setText(noticeBoardModel.getSubject());
        etDescription.setText(noticeBoardModel.getDescription());
        // The checkbox listener is attached in initClicks before this runs. A change made by
        // setChecked therefore fires onCheckedChanged, and commentEnabled follows the stored
        // notice value.
        cbAllowComments.setChecked(noticeBoardModel.getCommentEnabled().equalsIgnoreCase("1"));
        list.clear();
        list.addAll(noticeBoardModel.getAttachmentList());
        // Same add-tile rule as for a new notice. Four existing attachments become five entries
        // with the tile last, which is also the size at which onPlusClicked stops opening pickers.
        if (list.size() <= 4) {
            list.add(new AttachmentModel());
        }
        adapter.notifyDataSetChanged();

        // Each student on the notice becomes a pre-checked recipient. stdListRecipient is
        // refilled from the notice's student list on every call.
        stdListRecipient.clear();
        for (int i = 0; i < noticeBoardModel.getStudentList().size(); i++) {
            RecipientsStudentsModel model = new RecipientsStudentsModel();
            model.setId(noticeBoardModel.getStudentList().get(i).getId());
            model.setName(noticeBoardModel.getStudentList().get(i).getName());
            model.setChecked(true);
            stdListRecipient.add(model);
            Log.e("added", noticeBoardModel.getStudentList().get(i).getName());
        }

    }

    /**
     * Looks up the MediaStore DATA column for a content URI. Any failure, such as a null cursor or
     * a missing column, is caught and gives "". The cursor is closed in every case.
     */
    private String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Only the first row is read. A content URI here is expected to match a single item.
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            Log.e(TAG, "getRealPathFromURI Exception : " + e.toString());
            return "";
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fetches the full notice by id and copies every field, including documents, comments with
     * replies, staff and students, into the existing noticeBoardModel. It then refreshes the form
     * through updateEditUI.
     */
    private void getEditSingleNoticeBoard(String id) {
        try {
            JSONObject object = new JSONObject();
            object.put("nid", id);
            object.put("session_code", Constants.appData.getActiveSessionCode());
            // A fetch still in flight is cancelled before a new one starts, so an older response
            // cannot overwrite a newer one.
            if (singleNoticeBoardCall != null) {
                if (!singleNoticeBoardCall.isCancelled())
                    singleNoticeBoardCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing())
                dialog.show();

            singleNoticeBoardCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String jsonResponse = response.getResponseBody();
                        try {
                            JSONObject json = new JSONObject(jsonResponse);
                            // "error" is compared as a string here, while the other handlers read
                            // it with getInt.
                            if (json.getString("error").equals("0")) {
                                if (json.has("response")) {
                                    JSONObject obj = json.getJSONObject("response");
                                    noticeBoardModel.setId(obj.getString("id"));
                                    noticeBoardModel.setIsPined(obj.getInt("pin_enabled"));
                                    noticeBoardModel.setPostedOn(obj.getString("posted_on"));
                                    noticeBoardModel.setSubject(obj.getString("subject"));
                                    noticeBoardModel.setPostedOnEdit(obj.getString("posted_on_edit"));
                                    noticeBoardModel.setCommentEnabled(obj.getString("comment_enable"));
                                    noticeBoardModel.setCategory(obj.getString("category"));
                                    noticeBoardModel.setCategoryCol(obj.getString("category_bg_color"));
                                    noticeBoardModel.setSessionCode(obj.getString("session_code"));
                                    noticeBoardModel.setDescription(obj.getString("description"));
                                    // canComment is set to 0 for every notice loaded for editing,
                                    // whatever the server returns.
                                    noticeBoardModel.setCanComment(0);
                                    noticeBoardModel.setTotalLikes(obj.getInt("total_like"));
                                    noticeBoardModel.setIsUserLiked(obj.getInt("is_user_liked"));
                                    noticeBoardModel.setIsUserComment(obj.getInt("is_user_comment"));
                                    noticeBoardModel.setPublishedBy(obj.getString("published_by"));
                                    noticeBoardModel.setApprovedBy(obj.getString("approved_by"));
                                    noticeBoardModel.setApproved(obj.getString("approved"));
                                    noticeBoardModel.setCanReply(obj.getInt("can_reply"));
                                    noticeBoardModel.setIsDraft(obj.getInt("is_draft"));
                                    noticeBoardModel.setDocumentCount(obj.getString("documents_count"));
                                    noticeBoardModel.setCommentCount(obj.getString("comment_count"));


                                    //doc array
                                    JSONArray doc = obj.getJSONArray("document");
                                    int docLen = doc.length();
                                    // This local list shadows the attachment field list. The grid
                                    // changes only later, when updateEditUI copies
                                    // noticeBoardModel's attachments into the field and adds the
                                    // tile.
                                    List<AttachmentModel> list = new ArrayList<>();
                                    for (int i = 0; i < docLen; i++) {
                                        JSONObject o = doc.getJSONObject(i);
                                        AttachmentModel model = new AttachmentModel();
                                        model.setName(o.getString("oname"));
                                        model.setExtension(o.getString("ext"));
                                        model.setFileUrl(o.getString("file_url"));
                                        list.add(model);
                                    }
                                    noticeBoardModel.setAttachmentList(list);

                                    //comments array
                                    JSONArray commentsArray = obj.getJSONArray("comment");
                                    int commentsLen = commentsArray.length();
                                    List<CommentModel> commentList = new ArrayList<>();
                                    for (int i = 0; i < commentsLen; i++) {
                                        JSONObject commentObject = commentsArray.getJSONObject(i);
                                        CommentModel commentModel = new CommentModel();
                                        commentModel.setCommentId(commentObject.getString("id"));
                                        commentModel.setDescription(commentObject.getString("description"));
                                        commentModel.setUserName(commentObject.getJSONObject("user").getString("name"));
                                        commentModel.setUserId(commentObject.getJSONObject("user").getString("id"));
                                        commentModel.setTime(commentObject.getString("time"));
                                        commentModel.setCanCommentEdit(commentObject.getInt("can_comment_edit"));
                                        commentModel.setCanCommentDelete(commentObject.getInt("can_comment_delete"));

                                        // Each comment must carry a "reply" array, even an empty
                                        // one. If it is missing, getJSONArray throws, the catch
                                        // logs it, and updateEditUI never runs.
                                        JSONArray replyArray = commentObject.getJSONArray("reply");
                                        int replyLen = replyArray.length();
                                        List<ReplyModel> replyList = new ArrayList<>();
                                        for (int j = 0; j < replyLen; j++) {
                                            JSONObject replyObject = replyArray.getJSONObject(j);
                                            ReplyModel replyModel = new ReplyModel();
                                            replyModel.setReplyId(replyObject.getString("id"));
                                            replyModel.setReplyDescription(replyObject.getString("description"));
                                            replyModel.setRepliedBy(replyObject.getJSONObject("user").getString("name"));
                                            // The reply time is taken from the replying user's
                                            // last_modified field, not from a time field on the
                                            // reply.
                                            replyModel.setReplyTime(replyObject.getJSONObject("user").getString("last_modified"));
                                            replyList.add(replyModel);
                                        }
                                        commentModel.setList(replyList);
                                        commentList.add(commentModel);
                                    }
                                    noticeBoardModel.setCommentList(commentList);

                                    //staff array
                                    JSONArray staffArray = obj.getJSONArray("staff");
                                    int staffLen = staffArray.length();
                                    List<StaffModel> staffList = new ArrayList<>();
                                    for (int i = 0; i < staffLen; i++) {
                                        JSONObject staffObject = staffArray.getJSONObject(i);
                                        StaffModel staffModel = new StaffModel();
                                        staffModel.setId(staffObject.getString("id"));
                                        staffModel.setName(staffObject.getString("name"));
                                        staffList.add(staffModel);
                                    }
                                    noticeBoardModel.setStaffList(staffList);

                                    //student array
                                    JSONArray stdArray = obj.getJSONArray("student");
                                    int stdLen = stdArray.length();
                                    List<StudentModel> stdList = new ArrayList<>();
                                    for (int i = 0; i < stdLen; i++) {
                                        JSONObject stdObject = stdArray.getJSONObject(i);
                                        StudentModel stdModel = new StudentModel();
                                        stdModel.setId(stdObject.getString("id"));
                                        stdModel.setName(stdObject.getString("name"));
                                        stdList.add(stdModel);
                                    }
                                    noticeBoardModel.setStudentList(stdList);

                                    // Runs after all four arrays have parsed, so the form, the
                                    // attachments and stdListRecipient are replaced together from
                                    // the fresh data.
                                    updateEditUI();

                                } else {
                                    // This message appears only when error is "0" but no
                                    // "response" key exists. A non-zero error dismisses the dialog
                                    // and shows nothing.
                                    Toast.makeText(ctx, json.has("errmsg") ? json.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: " + e.getLocalizedMessage());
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
                        Toast.makeText(ctx, response.getResponseMessage() + " " + response.getResponseCode(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Runs on AsyncTask's thread pool rather than through plain execute(), which queues
            // tasks one after another. This fetch therefore does not wait behind the category and
            // class requests started in onViewCreated.
            singleNoticeBoardCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SINGLE_NOTICE_BOARD_EDIT_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "singleNoticeBoardInformation: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a recipient object with class_code, two empty arrays and the checked students, then
     * logs it. It also marks studentList entries at matching positions as checked.
     */
    private void createRecipientJSON() {
        JSONObject object = new JSONObject();
        JSONArray array1 = new JSONArray();
        JSONArray array2 = new JSONArray();
        try {
            object.put("class_code", selectedClassName);
            object.put("edit_student_list", array1);
            object.put("staff_list", array2);
            int studentList = stdListRecipient.size();
            JSONArray studentArray = new JSONArray();
            for (int i = 0; i < studentList; i++) {
                if (stdListRecipient.get(i).isChecked()) {
                    JSONObject std = new JSONObject();
                    std.put("id", stdListRecipient.get(i).getId());
                    std.put("name", stdListRecipient.get(i).getName());
                    studentArray.put(std);
                    // This uses the same index i in both lists, so it assumes stdListRecipient and
                    // studentList are in the same order and studentList is at least as long.
                    // Otherwise get(i) throws IndexOutOfBoundsException, which the JSONException
                    // catch does not handle.
                    this.studentList.get(i).setChecked(true);
                }
            }

            object.put("student_list", studentArray);
            Log.e(TAG, "createRecipientJSON: " + object.toString());


        } catch (JSONException e1) {
            e1.printStackTrace();
            Log.e(TAG, "createRecipientJSONEx: " + e1.getLocalizedMessage());
        }
    }

    private void getCategories() {
        // Cancels a pending category fetch before starting a new one, so only the latest response
        // fills the spinner.
        if (getCategoriesCall != null && !getCategoriesCall.isCancelled()) {
            getCategoriesCall.cancel(true);
        }
        final Dialog dialog = Constants.getProgressDialog(ctx, "");
        if (getActivity() != null && !getActivity().isFinishing()) {
            dialog.show();
        }
        Log.e(TAG, "getCategories: " + BackEnd.getCategoriesUrl());
        // The request body is an empty string; the server identifies the caller from the tokens
        // passed to AsyncCall.
        getCategoriesCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    String json = response.getResponseBody();
                    try {
                        JSONObject jObj = new JSONObject(json);
                        int error = jObj.getInt("error");
                        if (error == 0) {
                            JSONArray response1 = jObj.getJSONArray("response");
                            categoriesList.clear();
                            // The placeholder always goes first with id "0". That is why
                            // selectSpinnerValue falls back to index 0 and why catId "0" blocks
                            // sending.
                            ModelForNameAndId m = new ModelForNameAndId();
                            m.setName("Select Category");
                            m.setId("0");
                            categoriesList.add(m);
                            for (int i = 0; i < response1.length(); i++) {
                                JSONObject obj = response1.getJSONObject(i);
                                ModelForNameAndId modelForNameAndId = new ModelForNameAndId();
                                modelForNameAndId.setId(obj.getString("id"));
                                modelForNameAndId.setName(obj.getString("name"));
                                categoriesList.add(modelForNameAndId);

                                // A new adapter is set on each pass over the response, so the
                                // spinner ends up with every category. With an empty response
                                // array no adapter is set here, and the spinner keeps its previous
                                // state.
                                SpinAdapter spinAdapter = new SpinAdapter(ctx, 0, categoriesList);
                                spinCategory.setAdapter(spinAdapter);

                                if (editMode.equalsIgnoreCase("yes")) {

                                    // The category is matched by name, not id, because the edit
                                    // fetch stores only the category name in noticeBoardModel.
                                    selectSpinnerValue(spinCategory, noticeBoardModel.getCategory(), categoriesList);

                                }

                            }

                        } else {
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }

                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        Log.e(TAG, "onSuccessJSonEx: " + e1.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (response != null) {
                    Log.e(TAG, "onFailure: No category found! error code: " + response.getResponseError());
                    Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
        getCategoriesCall.execute(BackEnd.getCategoriesUrl());
    }

    /**
     * Validates the form and, if it passes, sends a new notice or a draft. In edit mode it sends a
     * draft of the existing notice through edit_mode. On success it returns to the previous screen
     * through communicator.goBack.
     */
    private void postNotice(String saveType) {
        String subject = etSubject.getText().toString().trim();
        String description = etDescription.getText().toString().trim();
        // Fields are trimmed first, so a subject of only spaces counts as blank. The checks run in
        // order (subject, class, description, recipients, category), and the first one that fails
        // shows its toast and stops.
        if (subject.equalsIgnoreCase("") || subject.length() < 1) {
            Toast.makeText(ctx, getString(R.string.subject_can_not_be_left_blank), Toast.LENGTH_SHORT).show();
        } else {
            if (selectedClassName.equalsIgnoreCase(getString(R.string.selectClass))) {
                Toast.makeText(ctx, getString(R.string.selectClassText), Toast.LENGTH_SHORT).show();
            } else {
                if (description.equalsIgnoreCase("") || description.length() < 1) {

                    Toast.makeText(ctx, getString(R.string.description_can_not_be_left_blank), Toast.LENGTH_SHORT).show();
                } else {
                    // This counts entries, checked or not. Only the checked ones are copied into
                    // student_list below.
                    if (stdListRecipient.size() < 1) {
                        Toast.makeText(ctx, getString(R.string.you_have_not_selected_any_student), Toast.LENGTH_SHORT).show();
                    } else if (catId.equalsIgnoreCase("0")) {
                        Toast.makeText(ctx, getString(R.string.selectCategoryText), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            // Cancelling here also stops an updateNotice request still running,
                            // because both methods share postNoticeCall.
                            if (postNoticeCall != null && !postNoticeCall.isCancelled()) {
                                postNoticeCall.cancel(true);
                            }
                            JSONObject object = new JSONObject();
                            if (editMode.equals("yes"))
                                object.put("edit_mode", noticeBoardModel.getId());
                            else
                                object.put("edit_mode", "");
                            object.put("session_id", Constants.appData.getActiveSessionCode());
                            // LocalDate.toString gives the ISO year-month-day form, taken from the
                            // device clock at send time.
                            object.put("posted_on", LocalDate.now().toString());
                            object.put("category", catId);
                            // Text is URL-encoded before it goes into the JSON. For example, "Fees
                            // & exams" is sent as "Fees+%26+exams", so the server has to
                            // URL-decode these two fields.
                            object.put("subject", URLEncoder.encode(subject, "UTF-8"));
                            object.put("description", URLEncoder.encode(description, "UTF-8"));
                            object.put("comment_enable", commentEnabled);
                            object.put("school_code", Constants.appData.getSchoolCode());

                            // Only "publish" maps to is_draft "0". Every other saveType, including
                            // "saveAsDraft", sends "1".
                            if (saveType.equalsIgnoreCase("publish")) {
                                object.put("is_draft", "0");
                            } else {
                                object.put("is_draft", "1");
                            }


                            JSONArray mFileArray = new JSONArray();


                            //sdata member and addition

                            JSONArray uArray = new JSONArray();
                            JSONArray editStudentList = new JSONArray();
                            JSONArray studentList = new JSONArray();
                            // sdata describes the audience: the selected class, the checked
                            // students, and two empty arrays under edit_student_list and
                            // staff_list.
                            JSONObject sdata = new JSONObject();
                            sdata.put("class_code", selectedClassName);

                            JSONArray studentListJsonArray = new JSONArray();

                            for (int i = 0; i < stdListRecipient.size(); i++) {
                                if (stdListRecipient.get(i).isChecked()) {
                                    JSONObject studentObj = new JSONObject();
                                    studentObj.put("id", stdListRecipient.get(i).getId());
                                    studentObj.put("name", stdListRecipient.get(i).getName());
                                    studentListJsonArray.put(studentObj);
                                }
                            }

                            sdata.put("edit_student_list", editStudentList);
                            sdata.put("student_list", studentListJsonArray);
                            sdata.put("staff_list", studentList);


                            // The loop stops one short of list.size() so the trailing add tile is
                            // left out. For example, two attachments plus the tile give three
                            // entries, and indexes 0 and 1 are sent.
                            for (int i = 0; i < list.size() - 1; i++) {
                                JSONObject o = new JSONObject();
                                o.put("file_name", list.get(i).getName());
                                o.put("ext", list.get(i).getExtension());
                                if (list.get(i).getExtension().equalsIgnoreCase(".jpeg") || list.get(i).getExtension().equalsIgnoreCase(".jpg")
                                        || list.get(i).getExtension().equalsIgnoreCase(".png")) {
                                    // Images that carry a server URL are downloaded again with
                                    // Picasso and re-encoded at quality 100 in their original
                                    // format before the request body is built.
                                    if (!list.get(i).getFileUrl().isEmpty()) {
                                        if (getActivity() != null) {
                                            // Images with a server URL are rebuilt through
                                            // Constants.loadBase64: ".jpeg" and ".jpg" use JPEG
                                            // and ".png" uses PNG. If it returns null, the entry
                                            // is still sent with file_name and ext but without a
                                            // "file" key.
                                            String encodedFile = Constants.loadBase64(list.get(i).getFileUrl(), list.get(i).getExtension().equalsIgnoreCase(".jpeg") ||
                                                    list.get(i).getExtension().equalsIgnoreCase(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
                                            if (encodedFile != null) {
                                                o.put("file", encodedFile);
                                            }
                                        } else {
                                            // Outside an activity the URL image is not fetched
                                            // again, and whatever encoded string the model holds
                                            // is sent instead.
                                            o.put("file", list.get(i).getEncodedString());
                                        }
                                    } else {
                                        o.put("file", list.get(i).getEncodedString());
                                    }
                                } else {
                                    // Files that are not images, such as PDFs, are sent with the
                                    // Base64 text that addImageToList stored.
                                    o.put("file", list.get(i).getEncodedString());
                                }

                                mFileArray.put(o);
                            }
                            object.put("sdata", sdata);
                            object.put("multifile", mFileArray);
                            Log.e(TAG, "postNotice: " + object.toString());
                            // The progress dialog appears only after the whole body is built,
                            // including any image re-downloads above.
                            final Dialog dialog = Constants.getProgressDialog(ctx, "");
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                dialog.show();
                            }
                            postNoticeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                                @Override
                                public void onSuccess(Response response) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (response != null) {
                                        String jsonResponse = response.getResponseBody();
                                        try {
                                            JSONObject jObj = new JSONObject(jsonResponse);
                                            int error = jObj.getInt("error");
                                            if (error == 0) {
                                                // Success needs both error 0 and response "success".
                                                // Any other response with error 0 dismisses the
                                                // dialog and leaves the user on this screen.
                                                if (jObj.getString("response").equals("success")) {
                                                    if (saveType.equalsIgnoreCase("publish")) {
                                                        Toast.makeText(ctx, "Notice successfully published", Toast.LENGTH_SHORT).show();
                                                        // Only a published notice broadcasts
                                                        // NOTICE_LIST_UPDATED, so local receivers of that
                                                        // action can refresh. A saved draft does not send
                                                        // it.
                                                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("NOTICE_LIST_UPDATED"));
                                                    } else {
                                                        Toast.makeText(ctx, "Notice successfully saved as draft!", Toast.LENGTH_SHORT).show();
                                                    }

                                                    communicator.goBack();
                                                }
                                            } else {
                                                Toast.makeText(ctx, jObj.has("errmsg") ? jObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            Log.e(TAG, "onSuccessJsonEx: " + e1.getLocalizedMessage());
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
                                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            postNoticeCall.execute(BackEnd.postNoticeUrl());

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Log.e(TAG, "postNoticeJsonEx: " + e1.getLocalizedMessage());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }


    }

    /**
     * Loads the classes this staff member teaches for the active session and puts them into the
     * class spinner, with a select-class placeholder first.
     */
    private void getRecipientClassList() {
        try {
            JSONObject object1 = new JSONObject();
            object1.put("session_code", Constants.appData.getActiveSessionCode());
            object1.put("tid", Constants.appData.getStaffId());
            Log.e(TAG, "getRecipientClassList: " + object1.toString());

            // Cancels an earlier class-list fetch, so two responses cannot both rebuild classList.
            if (getRecipientClassListCall != null && !getRecipientClassListCall.isCancelled()) {
                getRecipientClassListCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            getRecipientClassListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object1.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getResponseBody());
                            JSONObject ob = jsonObject.getJSONObject("response");
                            // Both arrays must be present, because a missing key throws
                            // JSONException and the catch empties classList. Only the
                            // as_class_teacher strings become spinner entries.
                            JSONArray asClassTeacherArr = ob.getJSONArray("as_class_teacher");
                            JSONArray asSubjectTeacherArr = ob.getJSONArray("as_subject_teacher");
                            int as_class = asClassTeacherArr.length();
                            classList.clear();
                            ModelForNameAndId m = new ModelForNameAndId();
                            // The placeholder's name is the same string resource the class checks
                            // compare against, so leaving this row selected blocks sending and
                            // student loading.
                            m.setName(ctx.getString(R.string.selectClass));
                            classList.add(m);
                            for (int i = 0; i < as_class; i++) {
                                ModelForNameAndId modelForNameAndId = new ModelForNameAndId();
                                modelForNameAndId.setName(asClassTeacherArr.getString(i));
                                classList.add(modelForNameAndId);
                            }
                            SpinAdapter spinAdapter = new SpinAdapter(ctx, 0, classList);
                            // Setting the adapter selects row 0. When the spinner reports that
                            // row, selectedClassName becomes the placeholder text, and no student
                            // fetch starts.
                            spinClass.setAdapter(spinAdapter);
                        } catch (JSONException e) {
                            classList.clear();
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: JE" + e.getLocalizedMessage());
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
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }

                }
            });

            getRecipientClassListCall.execute(BackEnd.GET_CLASS_SEC_ACCORDING_TO_TEACHER_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getRecipientClassListJsonEx: " + e.getLocalizedMessage());
        }


    }

    /**
     * Shows a modal dialog with three choices: all recipients, a student class, or staff. "All"
     * only updates the recipients label. Either of the other two opens SelectRecipients with
     * classList under request code 1.
     */
    private void showRecipientDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_recipient, null);
        b.setView(v);
        // Neither the back key nor a touch outside closes the dialog, so it ends only through the
        // OK or Cancel buttons.
        b.setCancelable(false);
        AlertDialog ad = b.create();
        ad.setCanceledOnTouchOutside(false);
        ad.show();
        TextView btOk = v.findViewById(R.id.btOk);
        TextView btCancel = v.findViewById(R.id.btCancel);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ad.dismiss();
            }
        });

        CheckBox allCheckBox = v.findViewById(R.id.allCb);
        CheckBox stdClassCheckBox = v.findViewById(R.id.studentClassCb);
        CheckBox staffCheckBox = v.findViewById(R.id.staffCb);

        CompoundButton.OnCheckedChangeListener onCheckedChangeListenerStdClass = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Unchecking allCheckBox fires its own listener first, which sets noticeFor to
                    // "". The assignment on the next line then runs after it, so "individual" is
                    // the value that remains.
                    allCheckBox.setChecked(false);
                    noticeFor = "individual";
                } else {
                    // noticeFor follows the last box changed. Unchecking one individual box clears
                    // it even while the other individual box is still checked.
                    noticeFor = "";
                }
            }
        };

        CompoundButton.OnCheckedChangeListener onCheckedChangeListenerStaff = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    allCheckBox.setChecked(false);
                    noticeFor = "individual";
                } else {
                    noticeFor = "";
                }
            }
        };

        allCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // The listeners are detached while the two boxes are cleared, so their
                    // callbacks do not run during the reset. They are reattached right after, and
                    // "all" is set last.
                    stdClassCheckBox.setOnCheckedChangeListener(null);
                    stdClassCheckBox.setChecked(false);
                    stdClassCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerStdClass);
                    staffCheckBox.setOnCheckedChangeListener(null);
                    staffCheckBox.setChecked(false);
                    staffCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerStaff);
                    noticeFor = "all";
                } else {
                    noticeFor = "";
                }
            }
        });

        stdClassCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerStdClass);
        staffCheckBox.setOnCheckedChangeListener(onCheckedChangeListenerStaff);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty noticeFor keeps the dialog open with a prompt. "all" only changes the
                // label, and any other value hands classList to SelectRecipients.
                if (noticeFor.equalsIgnoreCase("")) {
                    Toast.makeText(ctx, "Please select on option.", Toast.LENGTH_SHORT).show();
                } else if (noticeFor.equalsIgnoreCase("all")) {
                    ad.dismiss();
                    tvRecipients.setText("All classes, students & staffs are selected.");
                } else {
                    ad.dismiss();
                    Intent intent = new Intent(ctx, SelectRecipients.class);
                    intent.putExtra("RecipientList", (Serializable) classList);
                    startActivityForResult(intent, 1);
                }
            }
        });

    }

    /**
     * Selects the first entry whose name equals myString. Objects.equals allows a null myString.
     * When several names match, the last one wins, and when none match, index 0 (the placeholder)
     * is selected.
     */
    private void selectSpinnerValue(Spinner spinner, String myString, List<ModelForNameAndId> list) {

        int index = 0;

        for (int i = 0; i < list.size(); i++) {
            if (Objects.equals(myString, list.get(i).getName())) {
                index = i;
            }
        }
        spinner.setSelection(index);
        Log.e("spinSelected", myString + " " + index);
    }

    /**
     * Same validation and attachment handling as postNotice, but it always targets the notice
     * being edited. It sends notice_for and is_published and sends no sdata. On success it only
     * shows a toast and goes back, with no list broadcast.
     */
    private void updateNotice(String saveType) {
        String subject = etSubject.getText().toString().trim();
        String description = etDescription.getText().toString().trim();

        if (subject.equalsIgnoreCase("") || subject.length() < 1) {
            Toast.makeText(ctx, getString(R.string.subject_can_not_be_left_blank), Toast.LENGTH_SHORT).show();
        } else {
            if (selectedClassName.equalsIgnoreCase(getString(R.string.selectClass))) {
                Toast.makeText(ctx, getString(R.string.selectClassText), Toast.LENGTH_SHORT).show();
            } else {
                if (description.equalsIgnoreCase("") || description.length() < 1) {
                    Toast.makeText(ctx, getString(R.string.description_can_not_be_left_blank), Toast.LENGTH_SHORT).show();
                } else {
                    if (stdListRecipient.size() < 1) {
                        Toast.makeText(ctx, getString(R.string.you_have_not_selected_any_student), Toast.LENGTH_SHORT).show();
                    } else if (catId.equalsIgnoreCase("0")) {
                        Toast.makeText(ctx, getString(R.string.selectCategoryText), Toast.LENGTH_SHORT).show();
                    } else {
                        try {
                            if (postNoticeCall != null && !postNoticeCall.isCancelled()) {
                                postNoticeCall.cancel(true);
                            }
                            JSONObject object = new JSONObject();
                            // The id is read from noticeBoardModel without a check, so this path
                            // needs the edit-mode model that onViewCreated loaded.
                            object.put("edit_mode", noticeBoardModel.getId());
                            object.put("session_id", Constants.appData.getActiveSessionCode());
                            object.put("notice_for", noticeFor);
                            object.put("posted_on", LocalDate.now().toString());
                            object.put("category", catId);
                            object.put("subject", URLEncoder.encode(subject, "UTF-8"));
                            object.put("description", URLEncoder.encode(description, "UTF-8"));
                            object.put("comment_enable", commentEnabled);
                            object.put("school_code", Constants.appData.getSchoolCode());

                            // is_published and is_draft are always opposites: "publish" gives 1/0,
                            // and anything else gives 0/1.
                            if (saveType.equalsIgnoreCase("publish")) {
                                object.put("is_published", "1");
                                object.put("is_draft", "0");
                            } else {
                                object.put("is_published", "0");
                                object.put("is_draft", "1");
                            }


                            JSONArray mFileArray = new JSONArray();
                            // Like postNotice, this skips the last entry, the add tile. For
                            // example, four attachments plus the tile give indexes 0 to 3.
                            for (int i = 0; i < list.size() - 1; i++) {
                                JSONObject o = new JSONObject();
                                o.put("file_name", list.get(i).getName());
                                o.put("ext", list.get(i).getExtension());

                                if (list.get(i).getExtension().equalsIgnoreCase(".jpeg") || list.get(i).getExtension().equalsIgnoreCase(".jpg")
                                        || list.get(i).getExtension().equalsIgnoreCase(".png")) {
                                    // Same re-download and re-encode as in postNotice.
                                    if (!list.get(i).getFileUrl().isEmpty()) {
                                        if (getActivity() != null) {
                                            String encodedFile = Constants.loadBase64(list.get(i).getFileUrl(), list.get(i).getExtension().equalsIgnoreCase(".jpeg") ||
                                                    list.get(i).getExtension().equalsIgnoreCase(".jpg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG);
                                            if (encodedFile != null) {
                                                o.put("file", encodedFile);
                                            }
                                        } else {
                                            o.put("file", list.get(i).getEncodedString());
                                        }
                                    } else {
                                        o.put("file", list.get(i).getEncodedString());
                                    }
                                } else {
                                    o.put("file", list.get(i).getEncodedString());
                                }

                                mFileArray.put(o);
                            }
                            object.put("multifile", mFileArray);

                            final Dialog dialog = Constants.getProgressDialog(ctx, "");
                            if (getActivity() != null && !getActivity().isFinishing()) {
                                dialog.show();
                            }
                            // This constructor also receives fileList and an extra false flag, so
                            // the update request is built differently from the other calls in this
                            // class.
                            postNoticeCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                                    true, Constants.appData.getDbToken(), false, fileList, "POST", object.toString(), new AsyncCallListener() {
                                @Override
                                public void onSuccess(Response response) {
                                    if (dialog.isShowing()) {
                                        dialog.dismiss();
                                    }
                                    if (response != null) {
                                        String jsonResponse = response.getResponseBody();
                                        try {
                                            JSONObject jObj = new JSONObject(jsonResponse);
                                            int error = jObj.getInt("error");
                                            if (error == 0) {
                                                if (jObj.getString("response").equals("success")) {
                                                    // An update only shows a toast and goes back. Unlike
                                                    // a published new notice, it sends no
                                                    // NOTICE_LIST_UPDATED broadcast.
                                                    Toast.makeText(ctx, "Notice successfully updated!", Toast.LENGTH_SHORT).show();

                                                    communicator.goBack();
                                                }
                                            } else {
                                                Toast.makeText(ctx, jObj.has("errmsg") ? jObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                            }
                                        } catch (JSONException e1) {
                                            e1.printStackTrace();
                                            Log.e(TAG, "onSuccessJsonEx: " + e1.getLocalizedMessage());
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
                                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            postNoticeCall.execute(BackEnd.postNoticeUrl());

                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            Log.e(TAG, "postNoticeJsonEx: " + e1.getLocalizedMessage());
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }


        }


    }

    /**
     * Fetches the students of one class-section and rebuilds studentList. Students already on
     * noticeBoardModel's student list come back pre-checked. Nothing is sent while offline.
     */
    private void getStudentsList(String classSection) {
        if (Constants.isOnline(ctx)) {
            if (stdListCall != null && !stdListCall.isCancelled()) {
                stdListCall.cancel(true);
            }
            JSONObject jobj = new JSONObject();
            try {
                // The name is split at its last '-'. For example, "10-A" gives sclass "10" and
                // sections "A", and "Grade-10-B" gives "Grade-10" and "B". The name is expected to
                // contain at least one '-', because lastIndexOf returns -1 otherwise.
                int gotSectionDivider = classSection.lastIndexOf("-");
                jobj.put("sid", Constants.appData.getActiveSessionCode());
                jobj.put("sclass", classSection.substring(0, gotSectionDivider));
                SimpleDateFormat simpleDateFormatDMY = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                jobj.put("sections", classSection.substring(gotSectionDivider).replace("-", ""));
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                stdListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jobj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        String jsonResponse = response.getResponseBody();
                        try {
                            JSONObject jObj1 = new JSONObject(jsonResponse);
                            JSONArray response1 = jObj1.getJSONArray("response");
                            int responseLen = response1.length();
                            // The list is emptied only after the response parses into a JSONObject
                            // with a "response" array, so a malformed reply reaches the catch,
                            // which also clears it.
                            studentList.clear();
                            for (int i = 0; i < responseLen; i++) {
                                JSONObject o = response1.getJSONObject(i);
                                RecipientsStudentsModel model = new RecipientsStudentsModel();
                                model.setChecked(false);
                                model.setId(o.getString("student_class_id"));
                                model.setName(o.getString("student_name"));
                                model.setImage(o.getString("image_url"));
                                studentList.add(model);
                            }

                            // Pre-checks by id, and the inner loop stops at the first match. For
                            // example, if the notice lists ids 7 and 9 and the class returns 5, 7
                            // and 9, then 7 and 9 start checked and 5 does not.
                            int noticeStdListLen = noticeBoardModel.getStudentList().size();
                            int studentListLen = studentList.size();

                            for (int i = 0; i < noticeStdListLen; i++) {
                                String stdNoticeId = noticeBoardModel.getStudentList().get(i).getId();
                                for (int j = 0; j < studentListLen; j++) {
                                    String stdId = studentList.get(j).getId();
                                    if (stdNoticeId.equals(stdId)) {
                                        studentList.get(j).setChecked(true);
                                        break;
                                    }
                                }
                            }

                        } catch (JSONException e) {
                            // On a parse error the list is left empty, so ShowStudents1 would show
                            // no students.
                            studentList.clear();
                            e.printStackTrace();
                            Log.e("School eDiary", "stdListCall JSONException = " + e.getLocalizedMessage());
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.e("School eDiary", response.toString());
                        Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
                stdListCall.execute(BackEnd.GET_ALL_STUDENT_BY_CLASS_SECTION_URL());
            } catch (JSONException e1) {
                e1.printStackTrace();
                Log.e("School eDiary", e1.getLocalizedMessage());
                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The bundle is emptied after the superclass writes to it, so savedInstanceState is empty
        // when the fragment is recreated. The form is then rebuilt from the arguments and network
        // calls instead.
        outState.clear();
    }


    /**
     * Deflates a byte array at the highest level into zlib format and logs both sizes in whole KB.
     * Integer division means 1500 bytes are logged as "1kb".
     */
    public byte[] compressByteArray(byte[] fileBytes) {
        Log.e("beforeSize", fileBytes.length / 1024 + "kb");
        Deflater deflater = new Deflater();
        deflater.setLevel(Deflater.BEST_COMPRESSION);
        deflater.setInput(fileBytes);
        deflater.finish();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(fileBytes.length);
        // The output chunk buffer is as large as the input, so most data compresses in one or a
        // few deflate calls. The loop runs until the deflater reports finished.
        byte[] buffer = new byte[fileBytes.length];
        while (!deflater.finished()) {
            int s = deflater.deflate(buffer);
            outputStream.write(buffer, 0, s);
        }
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] compressedFileBytes = outputStream.toByteArray();
        Log.e("cpmpressedSize", compressedFileBytes.length / 1024 + "kb");

        return compressedFileBytes;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // A grant is detected by grantResults[0] == 0, which is PackageManager.PERMISSION_GRANTED.
        // The picker then reopens for the position currently stored in
        // Constants.RC_READ_EXTERNAL_STORAGE.
        if (requestCode == Constants.RC_READ_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == 0)
            openExplorer(Constants.RC_READ_EXTERNAL_STORAGE);

        // Once camera permission is granted, the camera opens with the last stored tile position
        // as its insert index. openCamera stores the tapped position before requesting the
        // permission, so that position is the one used here.
        if (requestCode == RC_CAMERA_PERMISSION && grantResults.length > 0 && grantResults[0] == 0)
            openCamera(Constants.RC_READ_EXTERNAL_STORAGE);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 covers the results of ShowStudents1 and SelectRecipients. A gallery pick
        // from tile 1 also returns code 1; it has no "StdList" extra, so nothing happens here, and
        // the gallery branch below adds the file.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Bundle b = data.getExtras();
                    if (b != null && b.containsKey("StdList")) {
                        stdListRecipient.clear();
                        // clear() empties the old list object, and the returned list then replaces
                        // it entirely. An empty returned list leaves no recipients, and postNotice
                        // will refuse to send.
                        stdListRecipient = (List<RecipientsStudentsModel>) b.get("StdList");


                        // Copies the checked flags back into studentList by id. For example, if
                        // studentList has 1, 2 and 3 and the result has 2 checked and 3 unchecked,
                        // then 2 becomes checked, 3 unchecked, and 1 keeps its flag.
                        for (int i = 0; i < studentList.size(); i++) {
                            for (int j = 0; j < stdListRecipient.size(); j++) {

                                if (studentList.get(i).getId().equals(stdListRecipient.get(j).getId())) {
                                    studentList.get(i).setChecked(stdListRecipient.get(j).isChecked());
                                }

                                Log.e(TAG, "onActivityResult: stdListRecipient => name => " + stdListRecipient.get(j).getName() + ", " + stdListRecipient.get(j).isChecked());
                            }
                            Log.e(TAG, "onActivityResult: studentList => name => " + studentList.get(i).getName() + ", " + studentList.get(i).isChecked());
                        }
                    }
                }
            }
        }

        // The photo is read from the static Cam.photoUri set in openCamera, because the capture
        // intent wrote to that URI and returns no data of its own.
        if (requestCode == RC_CAMERA && resultCode == RESULT_OK) {
            addImageToList(Cam.photoUri);
        }

        // The request code here is the tapped tile position, so this test matches only while
        // Constants.RC_READ_EXTERNAL_STORAGE still holds the same position that launched the
        // picker.
        if (requestCode == Constants.RC_READ_EXTERNAL_STORAGE && resultCode == RESULT_OK) {
            if (data != null) {

                // A single pick arrives in getData. A multi-pick arrives only as ClipData, which
                // is handled below.
                if (data.getData() != null) {
                    addImageToList(data.getData());
                } else if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    int length = clipData.getItemCount();

                    // The add tile is not counted. For example, two attachments plus the tile make
                    // size 3, and picking three files gives 2 + 3 = 5, which is over 4, so nothing
                    // is added.
                    if (list.size() - 1 + length > 4) {
                        Toast.makeText(ctx, R.string.max_4_attachments_allowed, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Items are inserted in reverse at the same index, which leaves them in pick
                    // order. For picks a, b, c at position 2, c goes in first, then b in front of
                    // it, then a, giving a, b, c from position 2.
                    for (int i = length - 1; i > -1; i--) {
                        ClipData.Item item = clipData.getItemAt(i);
                        addImageToList(item.getUri());
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onPlusClicked(final int pos) {
        // Negative positions are ignored. The picker dialog opens only while the list has fewer
        // than five entries, which means four attachments plus the tile block further additions.
        if (pos > -1 && list.size() < 5) {
            final Dialog dialog = new Dialog(ctx);
            dialog.setContentView(R.layout.dialog_camera_gallery_picker);
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
            }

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

            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
        }
    }

    /**
     * Starts a multi-select picker for PNG, JPG and JPEG images or PDFs. The read-URI flag is
     * added so the returned content can be opened in addImageToList.
     */
    private void openExplorer(int pos) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        String[] mimeTypes = {"image/png", "image/jpg", "image/jpeg", "application/pdf"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // the clicked position doubles as the request code and the insert index
        Constants.RC_READ_EXTERNAL_STORAGE = pos;
        startActivityForResult(intent, Constants.RC_READ_EXTERNAL_STORAGE);

    }

    private void openCamera(int pos) {
        // Without WRITE_EXTERNAL_STORAGE this stores the position, requests the permission and
        // returns. onRequestPermissionsResult calls openCamera again once it is granted.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Constants.RC_READ_EXTERNAL_STORAGE = pos;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_CAMERA_PERMISSION);
        } else {
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera is started only if some app can handle the capture intent. Otherwise the
            // tap does nothing.
            if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
                File photoFile = null;
                try {
                    // If the temp file cannot be created, the IOException is swallowed, photoFile
                    // stays null, and the camera is not started.
                    photoFile = createImageFile();
                } catch (IOException ignored) {

                }

                if (photoFile != null) {
                    // The FileProvider authority is the app's package name, so the manifest's
                    // provider must declare that same authority for this call to return a URI.
                    Cam.photoUri = FileProvider.getUriForFile(
                            ctx, getActivity().getPackageName(), photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Cam.photoUri);
                    // The insert index is also stored when the camera actually launches. RC_CAMERA
                    // remains the request code.
                    Constants.RC_READ_EXTERNAL_STORAGE = pos;
                    startActivityForResult(takePictureIntent, RC_CAMERA);
                }
            }
        }


    }

    private File createImageFile() throws IOException {
        // The file name is "JPEG_" plus a yyyyMMdd_HHmmss timestamp, for example of the form
        // JPEG_yyyyMMdd_HHmmss_<digits>.jpg. createTempFile adds random digits between the prefix
        // and suffix, so two shots in the same second get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        // Uses the app-specific external Pictures directory, so the captured file lives in this
        // app's own storage area.
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );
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

    /**
     * Copies the chosen content into the cache directory. Images are rotated upright, scaled and
     * re-compressed, and other files keep their raw bytes. The result is Base64-encoded, inserted
     * into list at the stored tile index, and the cached copy is deleted.
     */
    public void addImageToList(Uri imageUri) {
        Cursor returnCursor =
                ctx.getContentResolver().query(imageUri, null, null, null, null);
        if (returnCursor != null) {
            returnCursor.moveToFirst();
            int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
            // The size is read from the provider's SIZE column. A size of 0 is treated as a
            // corrupt file, and nothing is copied.
            final int fileSize = returnCursor.getInt(sizeIndex);

            String displayName = returnCursor.getString(returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
            // The extension keeps the dot, so "notes.pdf" gives ".pdf", and the stored name below
            // becomes "notes". A name without a '.' gives an empty extension.
            String extension = displayName.lastIndexOf(".") > -1 ? displayName.substring(displayName.lastIndexOf(".")) : "";
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            FileInputStream fis = null;
            try {
                if (fileSize == 0) {
                    Toast.makeText(ctx, R.string.file_corrupted, Toast.LENGTH_SHORT).show();
                } else {
                    inputStream = ctx.getContentResolver().openInputStream(imageUri);
                    File cacheDir = ctx.getCacheDir();
                    // getName keeps only the last path segment of the display name, so
                    // "a/b/report.pdf" becomes "report.pdf" inside the cache directory.
                    File file = new File(cacheDir, new File(displayName).getName());
                    // The resolved file must lie inside the cache directory. A display name of
                    // "..", for example, resolves to the cache directory's parent and is rejected
                    // with an IOException before anything is written.
                    if (!file.getCanonicalPath().startsWith(cacheDir.getCanonicalPath() + File.separator)) {
                        inputStream.close();
                        throw new IOException("Invalid file name: " + displayName);
                    }
                    outputStream = new FileOutputStream(file);
                    // The copy buffer is sized to the reported file size, so a file whose size is
                    // stated correctly is read in about one pass.
                    byte[] buffer = new byte[fileSize];
                    int read;
                    while ((read = inputStream.read(buffer)) > 0) {
                        outputStream.write(buffer, 0, read);
                    }
                    inputStream.close();
                    outputStream.close();

                    String filePath = file.getAbsolutePath();

                    File imagefile = new File(filePath);
                    fis = new FileInputStream(imagefile);
                    // The cached copy is read back in full. For files that are not images, this
                    // raw Base64 text, with line breaks from Base64.DEFAULT, is what gets stored.
                    byte[] bt = new byte[(int) imagefile.length()];
                    int readLength = fis.read(bt);

                    // base64 encoded file
                    String encodedString = Base64.encodeToString(bt, 0, readLength, Base64.DEFAULT);

                    Log.e(TAG, "fileName = " + displayName);
                    Log.e(TAG, "ext = " + extension);

                    // The limit is 1024 * 1024 * 5 = 5,242,880 bytes, checked against the cached
                    // copy before any compression. Larger files get a toast and are not added.
                    if (imagefile.length() <= 1024 * 1024 * 5) {

                        if (extension.equalsIgnoreCase(".png") || extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg")) {
                            // Rotation happens before the size check, so the portrait or landscape
                            // decision below uses the upright dimensions. A file that cannot be
                            // decoded raises an IOException and is not added.
                            Bitmap bitmap = getRotationFixed(filePath);
                            if (bitmap == null)
                                throw new IOException("Cannot decode image: " + filePath);

                            int w = bitmap.getWidth();
                            int h = bitmap.getHeight();

                            //now check the resolution of the file
                            if (w < h) {
                                // Portrait images wider than the portrait threshold are scaled to
                                // that width, keeping the aspect ratio with integer math. With a
                                // threshold of 1080, a 3024x4032 image becomes 1080 x (4032 * 1080
                                // / 3024) = 1080x1440. Narrower images keep their size.
                                if (w > Constants.resolutionThresholdPortrait) {
                                    w = Constants.resolutionThresholdPortrait;
                                    h = bitmap.getHeight() * Constants.resolutionThresholdPortrait / bitmap.getWidth();
                                }
                            } else if (w == h) {
                                // Square images are always set to the portrait threshold on both
                                // sides, so a square smaller than the threshold is scaled up.
                                w = Constants.resolutionThresholdPortrait;
                                h = Constants.resolutionThresholdPortrait;
                            } else {
                                // Landscape images wider than the landscape threshold are scaled
                                // the same way, for example 4032x3024 with a threshold of 1280
                                // becomes 1280x960.
                                if (w > Constants.resolutionThresholdLandscape) {
                                    w = Constants.resolutionThresholdLandscape;
                                    h = bitmap.getHeight() * Constants.resolutionThresholdLandscape / bitmap.getWidth();
                                }
                            }

                            //compressed Image file
                            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, false);
                            // The image is re-compressed at quality 60 in its original format. PNG
                            // compression is lossless, so the quality value has no effect for
                            // ".png".
                            ByteArrayOutputStream outputStream1 = new ByteArrayOutputStream();
                            if (extension.equalsIgnoreCase(".png"))
                                bitmap.compress(Bitmap.CompressFormat.PNG, 60, outputStream1);
                            if (extension.equalsIgnoreCase(".jpg") || extension.equalsIgnoreCase(".jpeg"))
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, outputStream1);

                            // The compressed image replaces the earlier raw encoding and uses
                            // NO_WRAP, so the Base64 text sent for images has no line breaks.
                            encodedString = Base64.encodeToString(outputStream1.toByteArray(), Base64.NO_WRAP);

                            AttachmentModel nbModel = new AttachmentModel();
                            nbModel.setName(displayName.substring(0, displayName.lastIndexOf(".")));
                            nbModel.setExtension(extension);
                            nbModel.setEncodedString(encodedString);
                            // The new entry goes in at the tapped tile index, so the add tile and
                            // any later entries move one place to the right.
                            list.add(Constants.RC_READ_EXTERNAL_STORAGE, nbModel);
                            adapter.notifyDataSetChanged();

                        } else {

                            AttachmentModel nbModel = new AttachmentModel();
                            // For other files, the extension length is cut from the end, and an
                            // empty extension keeps the whole display name. For example,
                            // "notes.pdf" is stored as "notes" with extension ".pdf".
                            nbModel.setName(displayName.substring(0, displayName.length() - extension.length()));
                            nbModel.setExtension(extension);
                            nbModel.setEncodedString(encodedString);
                            list.add(Constants.RC_READ_EXTERNAL_STORAGE, nbModel);
                            adapter.notifyDataSetChanged();
                        }

                    } else {
                        Toast.makeText(ctx, "File size should be below 5 mb!", Toast.LENGTH_SHORT).show();
                    }

                    fis.close();
                    returnCursor.close();
                    // Only the cache copy is deleted; its contents already live on as Base64 text
                    // in the AttachmentModel.
                    if (imagefile.delete()) {
                        Log.e(TAG, "File deleted successfully.");
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.e(TAG, "onActivityResult: " + e.getLocalizedMessage());
            } finally {
                // The finally block closes all three streams on both success and failure.
                // closeQuietly skips streams that were never opened.
                returnCursor.close();
                closeQuietly(inputStream);
                closeQuietly(outputStream);
                closeQuietly(fis);
            }
        }
    }

    /**
     * Closes a stream while allowing null and ignoring any IOException from close, so cleanup in a
     * finally block does not throw.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Decodes the file and turns it upright according to its EXIF orientation. If the EXIF data
     * cannot be read, the error is logged and the bitmap is returned as decoded.
     */
    private Bitmap getRotationFixed(String image) {
        Bitmap bitmap = BitmapFactory.decodeFile(image);
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(image);
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);
            // Only 90, 180 and 270 degree orientations are rotated. Any other orientation value,
            // including flips and undefined, leaves the bitmap as decoded.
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
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "getRotationFixed: ", e);
        }
        return bitmap;
    }

    /**
     * Returns a new bitmap rotated by angle degrees about the origin. A 90 or 270 degree turn
     * swaps width and height, so 4000x3000 becomes 3000x4000.
     */
    private Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // The true flag turns on bitmap filtering during the rotation.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

}
