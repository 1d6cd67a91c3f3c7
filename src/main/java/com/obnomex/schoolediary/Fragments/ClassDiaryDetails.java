/*
 * Shows a single class diary entry and lets the user like it, comment on it, pin or unpin it,
 * edit, delete or approve it, and open or download its attachments. The entry arrives as a
 * serialized ClassDiaryModel argument. onViewCreated refreshes that same object from the server,
 * and initUI re-renders every view from it, choosing the controls by the logged-in role and the
 * FROM_APPROVAL flag. Each server action builds a JSON body, cancels the earlier request of its
 * kind held in its own AsyncCall field, and treats an error value of 0 as success. Navigation and
 * the action bar go through the Communicator host.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.AttachmentPhotoViewer;
import com.obnomex.schoolediary.Adapters.RvDetailsAttachmentAdapter;
import com.obnomex.schoolediary.Adapters.WhoLikedAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.ClassDiaryModel;
import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.Models.ReplyModel;
import com.obnomex.schoolediary.Models.StudentModel;
import com.obnomex.schoolediary.Models.WhoLikedModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.Utils.Utility;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own header controls and as the attachment adapter's
 * callback. Taps on attachments come back through downloadClick and onItemClicked, and every other
 * tap lands in onClick, which switches on the view id.
 */
public class ClassDiaryDetails extends Fragment implements RvDetailsAttachmentAdapter.OnClickHelper, View.OnClickListener {
    /**
     * Set in onAttach and used for strings, colours, toasts, dialogs and broadcasts, so every
     * method here assumes the fragment is attached.
     */
    private Context ctx;
    private TextView tvTitle, tvTeacher, tvSubject, tvChapter, tvDate, tvDes, tvLike, tvComment, tvPage, tvClassDiaryStatus, tvClassDiaryClassCode, approvedByTv;
    private ImageView ivLike, ivComment, btEdit, ivPin, ivDelete;
    private LinearLayout rootLayout, likeLayout, commentLayout, layoutPin, llPublishStatus;
    private RecyclerView rvAttachments;
    private RvDetailsAttachmentAdapter adapter;
    /**
     * Inflated once and kept when the view is recreated; onCreateView returns this same instance
     * instead of inflating again once it is set.
     */
    private View view;
    private final List<AttachmentModel> list = new ArrayList<>();
    private ClassDiaryModel model;
    /**
     * attachPos remembers which attachment asked for storage permission, so
     * onRequestPermissionsResult can download that one after the grant. cdIndex is the list
     * position passed in as pos and echoed back in the CLASS_DIARY_SEEN broadcast.
     */
    private int attachPos = 0, cdIndex = 0;
    private final String cdId = "";
    /**
     * fromApproval comes from the FROM_APPROVAL argument. In initUI a value of yes, in any case,
     * turns the status label into an approve button for roles other than parent or subject
     * teacher.
     */
    private String from = "", fromApproval = "";
    /**
     * There is one field per kind of request, so a new request can cancel the previous one of the
     * same kind before replacing it.
     */
    private AsyncCall addCommentCall, removeClassDiaryLikeCall, addClassDiaryLikeCall, postPinCall, removePinCall
            , singleClassDiaryCall, approvalStatusChangeCall, deleteCdCall, showWhoLikedCall, classDiarySingleEditTeacherCall;
    private TextView btComplete;
    private Communicator communicator;

    /**
     * Runs before onCreateView, so ctx and communicator are set before any view or request code
     * uses them. The cast throws ClassCastException if the host does not implement Communicator.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        this.communicator = (Communicator) ctx;
    }

    /**
     * Configures the host's drawer and action bar on every call, but inflates, reads arguments,
     * binds views and sets up the attachment list only the first time. The arguments must carry a
     * ClassDiaryModel under the ClassDiaryModel key, because model is dereferenced right after.
     * from, FROM_APPROVAL and pos are optional, and pos defaults to 0.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        communicator.setDrawerEnabled(false);
        communicator.setActionBarText(ctx.getString(R.string.class_diary));
        communicator.setActionBarType(1);
        // When the fragment returns from the back stack the field still holds the earlier view.
        // The arguments are then not re-read, and the listeners set by initClicks stay attached.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_class_diary_details, container, false);
            Bundle b = getArguments();
            if (b != null) {
                model = (ClassDiaryModel) b.getSerializable("ClassDiaryModel");
                from = b.getString("from");
                fromApproval = b.getString("FROM_APPROVAL");
                cdIndex = b.getInt("pos", 0);
            }
            // initViews must run before initClicks and the adapter setup, because both use the
            // view fields it fills.
            initViews(view);
            initClicks();
            rvAttachments.setLayoutManager(new LinearLayoutManager(ctx));
            // The adapter gets the list object the model holds at this moment. getSingleClassDiary
            // later replaces that list on the model, which is why it builds a new adapter instead
            // of reusing this one.
            adapter = new RvDetailsAttachmentAdapter(model.getAttachmentList(), this);
            rvAttachments.setAdapter(adapter);
        }
        return view;
    }

    /**
     * Runs after every onCreateView, including when the cached view is reused, so each return to
     * this screen refetches the entry and re-renders it from the current model. initUI draws the
     * argument data at once while the fetch is in flight, and the fetch calls initUI again when
     * its reply arrives.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getSingleClassDiary(model.getId());
        initUI();
    }

    private void initViews(View view) {
        tvClassDiaryStatus = view.findViewById(R.id.tvClassDiaryStatus);
        btEdit = view.findViewById(R.id.btEdit);
        rvAttachments = view.findViewById(R.id.rvAttachments);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTeacher = view.findViewById(R.id.tvTeacher);
        tvDate = view.findViewById(R.id.tvDate);
        tvChapter = view.findViewById(R.id.tvChapter);
        tvSubject = view.findViewById(R.id.tvSubject);
        tvDes = view.findViewById(R.id.tvDes);
        tvLike = view.findViewById(R.id.tvLike);
        tvComment = view.findViewById(R.id.tvComment);
        ivLike = view.findViewById(R.id.ivLike);
        ivComment = view.findViewById(R.id.ivComment);
        likeLayout = view.findViewById(R.id.likeLayout);
        commentLayout = view.findViewById(R.id.commentLayout);
        tvPage = view.findViewById(R.id.tvPage);
        rootLayout = view.findViewById(R.id.rootLayout);
        layoutPin = view.findViewById(R.id.layoutPin);
        ivPin = view.findViewById(R.id.ivPin);
        btComplete = view.findViewById(R.id.btComplete);
        llPublishStatus = view.findViewById(R.id.llPublishStatus);
        tvClassDiaryClassCode = view.findViewById(R.id.tvClassDiaryClassCode);
        ivDelete = view.findViewById(R.id.ivDelete);
        approvedByTv = view.findViewById(R.id.approvedByTv);
    }

    /**
     * Draws the whole screen from model and can be called any number of times; each request that
     * changes like, pin or comment state calls it again instead of touching views one by one. The
     * role decides the status and edit controls. STUDENT_PARENT hides them, SUBJECT_TEACHER shows
     * approved or pending from model.getApproved(), and any other role gets either an approve-now
     * button when fromApproval is yes or the same approved/pending display.
     */
    private void initUI() {
        // STUDENT_PARENT is compared case-sensitively, while SUBJECT_TEACHER ignores case.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            tvClassDiaryStatus.setVisibility(View.GONE);
            btEdit.setVisibility(View.GONE);
            tvClassDiaryStatus.setClickable(false);
            llPublishStatus.setVisibility(View.GONE);
            approvedByTv.setVisibility(View.GONE);
        } else if (Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
            // Approved is the string 1, with case ignored. Any other value, such as 0, shows
            // pending and keeps the edit button visible, which in turn makes the delete icon
            // visible further down.
            if (model.getApproved().equalsIgnoreCase("1")) {
                approvedByTv.setVisibility(View.VISIBLE);
                btEdit.setVisibility(View.GONE);
                tvClassDiaryStatus.setText(ctx.getString(R.string.approved));
                tvClassDiaryStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
                tvClassDiaryStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
            } else {
                approvedByTv.setVisibility(View.GONE);
                tvClassDiaryStatus.setText(ctx.getString(R.string.pending));
                btEdit.setVisibility(View.VISIBLE);
                tvClassDiaryStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
                tvClassDiaryStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
            }
            tvClassDiaryStatus.setVisibility(View.VISIBLE);
            // Subject teachers always see the status, but tapping it never approves.
            tvClassDiaryStatus.setClickable(false);
            llPublishStatus.setVisibility(View.VISIBLE);
        } else {
            // onClick checks the approve-now label text before calling cdApprovalStatusChange, so
            // both must use the same approveNow string resource.
            if (fromApproval.equalsIgnoreCase("yes")) {
                tvClassDiaryStatus.setClickable(true);
                tvClassDiaryStatus.setText(ctx.getString(R.string.approveNow));
                tvClassDiaryStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                tvClassDiaryStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
                btEdit.setVisibility(View.VISIBLE);
                approvedByTv.setVisibility(View.GONE);
            } else {
                if (model.getApproved().equalsIgnoreCase("1")) {
                    approvedByTv.setVisibility(View.VISIBLE);
                    btEdit.setVisibility(View.GONE);
                    tvClassDiaryStatus.setText(ctx.getString(R.string.approved));
                    tvClassDiaryStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
                    tvClassDiaryStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                } else {
                    approvedByTv.setVisibility(View.GONE);
                    tvClassDiaryStatus.setText(ctx.getString(R.string.pending));
                    btEdit.setVisibility(View.VISIBLE);
                    tvClassDiaryStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
                    tvClassDiaryStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                }
                // Here the label only shows approved or pending and is made unclickable. onClick
                // would ignore it anyway, because its text is not approveNow.
                tvClassDiaryStatus.setClickable(false);
                tvClassDiaryStatus.setVisibility(View.VISIBLE);
                llPublishStatus.setVisibility(View.VISIBLE);
            }
            Log.e("fromApproval", fromApproval);
        }

        // Formatted as label, space, colon, space, name; for example, a label of Approved By and
        // an approver of X gives Approved By : X. The text is set for every role, but it only
        // shows where approvedByTv was made visible above.
        approvedByTv.setText(String.format(Locale.getDefault(), "%s : %s", ctx.getString(R.string.approved_by), model.getApprovedBy()));
        tvTitle.setText(model.getSubject());
        tvTeacher.setText(model.getGivenBy());
        tvClassDiaryClassCode.setText(model.getClassCode());
        tvDate.setText("Date Of Assignment: " + model.getAssignmentDate());
        tvChapter.setText("Chapter: " + model.getChapterNo());
        tvSubject.setText(model.getTopic());
        tvDes.setText(model.getDescription());
        // Appending an empty string turns the int count into text. Passing the int straight to
        // setText would make TextView treat it as a string resource id.
        tvLike.setText(model.getTotalLike() + "");
        tvComment.setText(model.getCommentCount() + "");
        tvPage.setText("Page No: " + model.getPageNo());

        // Each icon reflects a 0/1 flag. For liked, any value other than 1 counts as off. For pin
        // and user comment, any value other than 0 counts as on.
        if (model.getIsUserLiked() == 1) {
            ivLike.setImageResource(R.drawable.ic_liked);
        } else {
            ivLike.setImageResource(R.drawable.ic_like);
        }
        if (model.getCommentEnable() == 1) {
            commentLayout.setVisibility(View.VISIBLE);
        } else {
            commentLayout.setVisibility(View.GONE);
        }

        if (model.getIsPined() == 0) {
            ivPin.setImageResource(R.drawable.ic_push_pin);
        } else {
            ivPin.setImageResource(R.drawable.ic_pin_added);
        }
        if (model.getIsUserComment() == 0) {
            ivComment.setImageResource(R.drawable.ic_comment);
        } else {
            ivComment.setImageResource(R.drawable.ic_commented);
        }
        // Notifies whichever adapter is attached, which may still be backed by the previous
        // attachment list until getSingleClassDiary swaps in a new adapter. The delete check that
        // follows must stay after the role branches, because it reads the btEdit visibility they
        // just set.
        adapter.notifyDataSetChanged();
        // Drafts and editable entries can be deleted
        if (model.getIsDraft() == 1 || btEdit.getVisibility() == View.VISIBLE) {
            ivDelete.setVisibility(View.VISIBLE);
        } else {
            ivDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Routes all six header controls to this fragment's onClick. setOnClickListener makes a view
     * clickable, so it is initUI's later setClickable(false) on the status label that leaves it
     * inert; onClick still re-checks the label's text.
     */
    private void initClicks() {
        btEdit.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        layoutPin.setOnClickListener(this);
        tvClassDiaryStatus.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }

    /**
     * Sends a like-removal request for the given entry with its id under nid. On success it lowers
     * that entry's total like count by one and clears its liked flag before re-rendering. Unlike
     * addClassDiaryLike, it does not check connectivity first.
     */
    private void removeClassDiaryLike(final ClassDiaryModel classDairyModel) {
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("nid", classDairyModel.getId());
            Log.e("School eDiary", "removeClassDiaryLikeCall: " + jsonObject.toString() + "\n Url: " + BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());
            // Asks a still-running earlier removal to cancel before a new one is created and
            // stored in the same field.
            if (removeClassDiaryLikeCall != null && !removeClassDiaryLikeCall.isCancelled()) {
                removeClassDiaryLikeCall.cancel(true);
            }
            // The progress dialog is shown only while the host activity exists and is not
            // finishing. Both callbacks dismiss it only if it is showing, so a dialog that was
            // never shown is left alone.
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            // The request is a POST carrying the auth token and db token from Constants.appData
            // along with the JSON body; every request in this class builds its AsyncCall with this
            // same argument pattern.
            removeClassDiaryLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    // The dialog is dismissed before the body is parsed, so it closes even when
                    // parsing throws.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String res = response.getResponseBody();
                        try {
                            JSONObject obj = new JSONObject(res);
                            // getInt throws JSONException when error is missing. The exception is
                            // caught below and logged, and the screen stays unchanged with no
                            // toast.
                            int error = obj.getInt("error");
                            if (error == 0) {
                                String resp = obj.getString("response");
                                if (resp.equals("success")) {
                                    // Example: a total of 4 becomes 3, and after initUI runs the
                                    // like icon switches back to ic_like.
                                    classDairyModel.setTotalLike(classDairyModel.getTotalLike() - 1);
                                    classDairyModel.setIsUserLiked(0);
                                    initUI();
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CLASS_DIARY_LIST_UPDATED"));
                                }
                            } else {
                                String errorString = "";
                                if (obj.has("errmsg")) {
                                    errorString = obj.getString("errmsg");
                                } else {
                                    errorString = ctx.getString(R.string.something_went_wrong);
                                }
                                Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            removeClassDiaryLikeCall.execute(BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "removeClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Toggles the user's like on the shown entry. ADD_LIKE adds one to the total and sets the
     * liked flag; any other action subtracts one and clears it. Both go to
     * ADD_CLASS_DIARY_LIKE_URL with only the entry id in the body, and nothing is sent when
     * Constants.isOnline(ctx) is false. Example: 7 likes with a flag of 0 become 8 and 1 after
     * ADD_LIKE, then 7 and 0 after a following REMOVE_LIKE.
     */
    private void addClassDiaryLike(final ClassDiaryModel classDairyModel, final String action) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                // The body reads the fragment's model instead of the classDairyModel parameter.
                // onClick, the only caller shown, always passes model, so both refer to the same
                // entry.
                jsonObject.put("cid", model.getId());
                Log.e("School eDiary", "addClassDiaryLike: " + jsonObject.toString() + " URl: " + BackEnd.ADD_CLASS_DIARY_LIKE_URL());
                if (addClassDiaryLikeCall != null && !addClassDiaryLikeCall.isCancelled()) {
                    addClassDiaryLikeCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                addClassDiaryLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            String res = response.getResponseBody();
                            try {
                                JSONObject obj = new JSONObject(res);
                                int error = obj.getInt("error");
                                if (error == 0) {
                                    String resp = obj.getString("response");
                                    if (resp.equals("success")) {
                                        // Counts change locally only after the server reports
                                        // success, so a failed request leaves the displayed count
                                        // untouched.
                                        if (action.equalsIgnoreCase("ADD_LIKE")) {
                                            model.setTotalLike(model.getTotalLike() + 1);
                                            model.setIsUserLiked(1);
                                        } else {
                                            model.setTotalLike(model.getTotalLike() - 1);
                                            model.setIsUserLiked(0);
                                        }
                                        initUI();
                                        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CLASS_DIARY_LIST_UPDATED"));
                                    }
                                } else {
                                    String errorString = "";
                                    if (obj.has("errmsg")) {
                                        errorString = obj.getString("errmsg");
                                    } else {
                                        errorString = ctx.getString(R.string.something_went_wrong);
                                    }
                                    // When the server's error message equals the
                                    // onlyStudentCanLike string, the tap becomes a request for the
                                    // likers list instead of a toast. Users who cannot like
                                    // therefore see who liked the entry.
                                    if (errorString.equalsIgnoreCase(ctx.getString(R.string.onlyStudentCanLike))) {
                                        showWhoLiked();
                                    } else {
                                        Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
                addClassDiaryLikeCall.execute(BackEnd.ADD_CLASS_DIARY_LIKE_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Fetches the likers of this entry, sending type cd, the entry id and its class code, and
     * shows them in the who-liked dialog. Each array element must have id, class, section, roll,
     * name, like and is_seen. A missing key throws JSONException, which is logged, and no dialog
     * appears.
     */
    private void showWhoLiked() {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "cd");
                jsonObject.put("object_id", model.getId());
                jsonObject.put("class_code", model.getClassCode());
                Log.e("School eDiary", "showWhoLiked: " + jsonObject.toString() + " URl: " + BackEnd.SHOW_LIKED_STUDENT_URL());
                if (showWhoLikedCall != null && !showWhoLikedCall.isCancelled()) {
                    showWhoLikedCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                showWhoLikedCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            String res = response.getResponseBody();
                            try {
                                JSONObject obj = new JSONObject(res);
                                int error = obj.getInt("error");
                                if (error == 0) {
                                    JSONArray jsonArray = obj.getJSONArray("response");
                                    int length = jsonArray.length();
                                    List<WhoLikedModel> list = new ArrayList<>();
                                    // Inside this loop the local model is a WhoLikedModel and
                                    // hides the fragment's model field.
                                    for (int i = 0; i < length; i++) {
                                        WhoLikedModel model = new WhoLikedModel();
                                        model.setId(jsonArray.getJSONObject(i).getString("id"));
                                        model.setClassName(jsonArray.getJSONObject(i).getString("class"));
                                        model.setSec(jsonArray.getJSONObject(i).getString("section"));
                                        model.setRoll(jsonArray.getJSONObject(i).getString("roll"));
                                        model.setName(jsonArray.getJSONObject(i).getString("name"));
                                        model.setIsLike(jsonArray.getJSONObject(i).getString("like"));
                                        model.setIsSeen(jsonArray.getJSONObject(i).getInt("is_seen"));
                                        list.add(model);
                                    }
                                    // Passing like sets the dialog header to Like;
                                    // showWhoLikedDialog shows Status for any other type.
                                    showWhoLikedDialog(list, "like");
                                } else {
                                    String errorString = "";
                                    if (obj.has("errmsg")) {
                                        errorString = obj.getString("errmsg");
                                    } else {
                                        errorString = ctx.getString(R.string.something_went_wrong);
                                    }
                                    Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                showWhoLikedCall.execute(BackEnd.SHOW_LIKED_STUDENT_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Shows a non-cancellable comment box. Back presses and outside taps are both disabled, so
     * only the two buttons close it.
     */
    private void showCommentDialog(final ClassDiaryModel classDiaryModel) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final View view = this.getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final EditText etComment = view.findViewById(R.id.etComment);
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOk = view.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty box does nothing and the dialog stays open. Otherwise the post and the
                // dismiss wait 240 ms on a Handler tied to the current thread's looper, the main
                // thread where click callbacks run. The text is read when the delay ends and
                // trimmed of outer spaces.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(classDiaryModel, etComment.getText().toString().trim());
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }, 240L);
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also waits 240 ms before closing, the same delay as OK.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, 240L);
            }
        });
    }

    /**
     * Posts a comment for the given entry, URL-encoded as UTF-8 inside the JSON body. It then
     * refetches the whole entry instead of updating counts locally, so the comment count and
     * comment flag come from the server. Nothing is sent while Constants.isOnline(ctx) is false.
     */
    private void postComment(ClassDiaryModel classDiaryModel, String comment) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cid", classDiaryModel.getId());
                // URLEncoder turns spaces into plus signs and reserved characters into percent
                // escapes; for example, Good work! becomes Good+work%21.
                jsonObject.put("description", URLEncoder.encode(comment, "UTF-8"));
                if (addCommentCall != null && !addCommentCall.isCancelled())
                    addCommentCall.cancel(true);
                Log.e("School eDiary", "postCommentJsonClassDairy" + jsonObject.toString() + "classDiaryPostCommentUrl:" + BackEnd.ADD_COMMENT_CLASS_DIARY_URL());
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (!getActivity().isFinishing()) dialog.show();
                addCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                        if (dialog.isShowing()) dialog.dismiss();
                        if (response != null) {
                            String res = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(res);
                                int error = jsonObject.getInt("error");
                                if (error == 0) {
                                    Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                    // The refetch runs initUI and rebuilds the attachment adapter,
                                    // which also updates tvComment and the comment icon.
                                    getSingleClassDiary(model.getId());
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CLASS_DIARY_LIST_UPDATED"));
                                } else {
                                    String errorString = jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                    Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                addCommentCall.execute(BackEnd.ADD_COMMENT_CLASS_DIARY_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles the download button of an attachment. Without write-storage permission it records
     * the position and asks for the permission. With permission, a PDF whose URL
     * Constants.isPdfFileDownloaded resolves to a stored file is opened from there. Every other
     * case, PDF or not, goes to Constants.downloadFile.
     */
    @Override
    public void downloadClick(AttachmentModel attachmentModel, int pos) {
        // Stored before the permission check, so the grant callback downloads the attachment the
        // user actually tapped.
        this.attachPos = pos;
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request code must match the check in onRequestPermissionsResult. Nothing is
            // downloaded on this tap; the grant callback does it.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }
        // The PDF test lower-cases the extension and accepts any value that contains pdf, such as
        // .PDF or pdf.
        if (attachmentModel.getExtension().toLowerCase().contains("pdf")) {
            if (Constants.isPdfFileDownloaded(attachmentModel.getFileUrl()) != null) {
                Constants.openFile(Constants.isPdfFileDownloaded(attachmentModel.getFileUrl()), ctx);
            } else {
                Constants.downloadFile(ctx, attachmentModel);
            }
        } else {
            Constants.downloadFile(ctx, attachmentModel);
        }
    }

    /**
     * Opens the photo viewer for a tapped image attachment, passing only the image attachments and
     * the tapped one's index among them. Example: attachments [notes.pdf, a.jpg, b.png] with pos 2
     * give the list [a.jpg, b.png] and a start position of 1. Taps on non-images and negative
     * positions do nothing.
     */
    @Override
    public void onItemClicked(int pos) {
        if (pos > -1) {
            final String ext = model.getAttachmentList().get(pos).getExtension();
            // Image detection is case-sensitive and needs the dot, so only extensions containing
            // .jpeg, .jpg or .png in lower case open the viewer.
            if (ext.contains(".jpeg") || ext.contains(".jpg") || ext.contains(".png")) {
                List<AttachmentModel> list = new ArrayList<>();
                for (int i = 0; i < model.getAttachmentList().size(); i++) {
                    final String s = model.getAttachmentList().get(i).getExtension();
                    if (s.contains(".jpeg") || s.contains(".jpg") || s.contains(".png")) {
                        list.add(model.getAttachmentList().get(i));
                    }
                }
                if (list.size() > 0) {
                    // ArrayList is Serializable, so the cast lets putExtra send the list as a
                    // Serializable extra. indexOf maps the tapped attachment to its position in
                    // the filtered list.
                    startActivity(new Intent(ctx, AttachmentPhotoViewer.class).putExtra("list", (Serializable) list).putExtra("pos", list.indexOf(model.getAttachmentList().get(pos))));
                }
            }
        }
    }

    /**
     * Completes a download deferred by downloadClick. Only this request code is handled, and only
     * when the first result is 0, the value of PackageManager.PERMISSION_GRANTED. A denial
     * downloads nothing and shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            // The attachment is looked up by attachPos in the model's current list. It always goes
            // to Constants.downloadFile, without the already-downloaded PDF check that
            // downloadClick makes.
            if (grantResults.length > 0 && grantResults[0] == 0) {
                Constants.downloadFile(ctx, model.getAttachmentList().get(attachPos));
            }
        }
    }

    /**
     * Pins the given entry by posting section class_diary, its id, the active session code and
     * status 1. On success it sets the pinned flag to 1, so initUI switches the icon to
     * ic_pin_added. onClick reaches this only for non-draft entries that are not yet pinned.
     */
    private void addToPin(final ClassDiaryModel classDiaryModel) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("section", "class_diary");
            jsonObject.put("section_id", classDiaryModel.getId());
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            // Status 1 pins. removeFromPin sends 0 to the same ADD_TO_PIN_URL endpoint, so the two
            // requests differ only in this field.
            jsonObject.put("status", "1");
            if (postPinCall != null && !postPinCall.isCancelled())
                postPinCall.cancel(true);
            Log.e("School eDiary", "addToPinJson: " + jsonObject.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!this.getActivity().isFinishing())
                dialog.show();
            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) dialog.dismiss();
                    if (response != null) {
                        String responseString = response.getResponseBody();
                        try {
                            JSONObject jsonObject1 = new JSONObject(responseString);
                            int error = jsonObject1.getInt("error");
                            if (error == 0) {
                                classDiaryModel.setIsPined(1);
                                initUI();
                                Toast.makeText(ctx, "Class Diary pined successfully", Toast.LENGTH_SHORT).show();
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CLASS_DIARY_LIST_UPDATED"));
                            } else {
                                String errorString = jsonObject1.has("errmsg") ? jsonObject1.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) dialog.dismiss();
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postPinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "addToPinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unpins the given entry with the same body as addToPin but status 0, then sets the pinned
     * flag to 0 so that initUI shows ic_push_pin again.
     */
    private void removeFromPin(final ClassDiaryModel classDiaryModel) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("section", "class_diary");
            jsonObject.put("section_id", classDiaryModel.getId());
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("status", "0");
            if (removePinCall != null && !removePinCall.isCancelled())
                removePinCall.cancel(true);
            Log.e("School eDiary", "removePinJson: " + jsonObject.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (this.getActivity() != null && !this.getActivity().isFinishing())
                dialog.show();
            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) dialog.dismiss();
                    if (response != null) {
                        String responseString = response.getResponseBody();
                        try {
                            JSONObject jsonObject1 = new JSONObject(responseString);
                            int error = jsonObject1.getInt("error");
                            if (error == 0) {
                                Toast.makeText(ctx, "Class diary unpin successfully", Toast.LENGTH_SHORT).show();
                                classDiaryModel.setIsPined(0);
                                initUI();
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CLASS_DIARY_LIST_UPDATED"));
                            } else {
                                String errorString = jsonObject1.has("errmsg") ? jsonObject1.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) dialog.dismiss();
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches the entry by id, copies every returned field onto the fragment's existing model,
     * then re-renders through initUI and rebuilds the attachment adapter. It shows no progress
     * dialog. Whenever the reply parses, whether or not error is 0, it notifies the adapter and
     * broadcasts CLASS_DIARY_SEEN. A missing key throws JSONException part way through; the fields
     * set before that point keep their new values, and the broadcast is skipped.
     */
    private void getSingleClassDiary(String cd) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("cid", cd);
                if (singleClassDiaryCall != null && !singleClassDiaryCall.isCancelled()) {
                    singleClassDiaryCall.cancel(true);
                }
                singleClassDiaryCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                        if (response != null) {
                            String res = response.getResponseBody();
                            try {
                                JSONObject obj = new JSONObject(res);
                                int error = obj.getInt("error");
                                if (error == 0) {
                                    // Fields are written into the existing model in place rather
                                    // than into a new object, so later taps in onClick and the
                                    // bundle passed to the edit screen use the refreshed values.
                                    JSONObject jObj = obj.getJSONObject("response");
                                    model.setId(jObj.getString("id"));
                                    model.setIsPined(jObj.getInt("pin_enabled"));
                                    model.setAssignmentDate(jObj.getString("assignment_date"));
                                    model.setClassCode(jObj.getString("class_code"));
                                    model.setSubject(jObj.getString("subject"));
                                    model.setPageNo(jObj.getString("page_no"));
                                    model.setChapterNo(jObj.getString("chapter_no"));
                                    model.setDescription(jObj.getString("description"));
                                    model.setGivenBy(jObj.getString("given_by"));
                                    model.setTopic(jObj.getString("topic"));
                                    model.setIsDraft(jObj.getInt("is_draft"));
                                    model.setIsDraft(jObj.getInt("is_draft"));
                                    model.setCdAssignmentDateEdit(jObj.getString("assigment_date_edit"));
                                    List<AttachmentModel> list = new ArrayList<>();
                                    JSONArray documentsArray = jObj.getJSONArray("documents");
                                    for (int i = 0; i < documentsArray.length(); i++) {
                                        // Within this loop, model is a local AttachmentModel that
                                        // hides the field. After the loop, model again means the
                                        // fragment's entry, which receives the new list.
                                        AttachmentModel model = new AttachmentModel();
                                        model.setName(documentsArray.getJSONObject(i).getString("oname"));
                                        model.setExtension(documentsArray.getJSONObject(i).getString("ext"));
                                        model.setFileUrl(documentsArray.getJSONObject(i).getString("file_url"));
                                        list.add(model);
                                    }
                                    model.setAttachmentList(list);

                                    List<StudentModel> studentList = new ArrayList<>();
                                    JSONArray studentArray = jObj.getJSONArray("students");
                                    int len = studentArray.length();
                                    for (int i2 = 0; i2 < len; i2++) {
                                        JSONObject jo = studentArray.getJSONObject(i2);
                                        StudentModel studentModel = new StudentModel();
                                        studentModel.setId(jo.getString("id"));
                                        studentModel.setName(jo.getString("name"));
                                        studentList.add(studentModel);
                                    }
                                    model.setStudentList(studentList);
                                    model.setCommentEnable(jObj.getInt("comment_enable"));
                                    List<CommentModel> commentList = new ArrayList<>();
                                    JSONArray commentArray = jObj.getJSONArray("comment");
                                    int arLen = commentArray.length();
                                    // An empty comment array leaves commentList empty rather than
                                    // null. Every comment needs an id, description, user id and
                                    // name, time, both permission flags and a reply array, even if
                                    // that array is empty.
                                    if (arLen != 0) {
                                        for (int i3 = 0; i3 < arLen; i3++) {
                                            JSONObject jo = commentArray.getJSONObject(i3);
                                            CommentModel commentModel = new CommentModel();
                                            commentModel.setCommentId(jo.getString("id"));
                                            commentModel.setDescription(jo.getString("description"));
                                            commentModel.setUserId(jo.getJSONObject("user").getString("id"));
                                            commentModel.setUserName(jo.getJSONObject("user").getString("name"));
                                            commentModel.setTime(jo.getString("time"));
                                            commentModel.setCanCommentEdit(jo.getInt("can_comment_edit"));
                                            commentModel.setCanCommentDelete(jo.getInt("can_comment_delete"));

                                            JSONArray replyArray = jo.getJSONArray("reply");
                                            int len2 = replyArray.length();
                                            List<ReplyModel> replyList = new ArrayList<>();
                                            for (int j = 0; j < len2; j++) {
                                                JSONObject jo2 = replyArray.getJSONObject(j);
                                                ReplyModel replyModel = new ReplyModel();
                                                replyModel.setReplyId(jo2.getString("id"));
                                                replyModel.setReplyDescription(jo2.getString("description"));
                                                replyModel.setRepliedBy(jo2.getJSONObject("user").getString("name"));
                                                // The reply time is set twice and the second value,
                                                // updated_at, is the one kept. Both keys must still
                                                // be present, because a missing last_modified also
                                                // throws.
                                                replyModel.setReplyTime(jo2.getJSONObject("user").getString("last_modified"));
                                                replyModel.setReplyTime(jo2.getString("updated_at"));
                                                replyList.add(replyModel);
                                            }
                                            commentModel.setList(replyList);
                                            commentList.add(commentModel);
                                        }
                                    }
                                    model.setCommentList(commentList);
                                    model.setApproved(jObj.getString("approved"));
                                    model.setCanApprove(jObj.getInt("can_approve"));
                                    model.setApprovedBy(jObj.getString("approve_by"));
                                    model.setCanComment(jObj.getInt("can_comment"));
                                    model.setCanReply(jObj.getInt("can_reply"));
                                    model.setTotalLike(jObj.getInt("total_like"));
                                    model.setIsUserLiked(jObj.getInt("is_user_liked"));
                                    model.setIsUserComment(jObj.getInt("is_user_comment"));
                                    model.setDocumentCount(jObj.getString("documents_count"));
                                    model.setCommentCount(jObj.getString("comment_count"));
                                    model.setApproved(jObj.getString("approved"));

                                    // initUI runs before the new adapter exists, so its
                                    // notifyDataSetChanged reaches the previous adapter; the
                                    // adapter built next shows the refreshed attachments.
                                    initUI();

                                    rvAttachments.setLayoutManager(new LinearLayoutManager(ctx));
                                    adapter = new RvDetailsAttachmentAdapter(model.getAttachmentList(), ClassDiaryDetails.this);
                                    rvAttachments.setAdapter(adapter);
                                } else {
                                    String errorString = "";
                                    if (obj.has("errmsg")) {
                                        errorString = obj.getString("errmsg");
                                    } else {
                                        errorString = ctx.getString(R.string.something_went_wrong);
                                    }
                                    Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                                }
                                // Runs for both success and server-error replies, after any
                                // adapter swap, so it refreshes whichever adapter is attached.
                                adapter.notifyDataSetChanged();
                                // Sent even when the server returned an error, but not when the
                                // reply fails to parse. Receivers get this entry's list position
                                // under pos, which is 0 when no position was given.
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CLASS_DIARY_SEEN").putExtra("pos", cdIndex));
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccess: JE" + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Only this request starts with executeOnExecutor on
                // AsyncTask.THREAD_POOL_EXECUTOR; the other requests in this class use execute.
                singleClassDiaryCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SINGLE_CLASS_DIARY_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getClassDiaryListJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Approves the given entry by posting its id with status 1. On success it rewrites the status
     * label as approved and hides edit, but leaves model.getApproved() and the label's
     * clickability unchanged. The label no longer reads approveNow, so onClick ignores further
     * taps on it.
     */
    private void cdApprovalStatusChange(ClassDiaryModel classDairyModel) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("cid", classDairyModel.getId());
            jo.put("status", "1");
            if (approvalStatusChangeCall != null && !approvalStatusChangeCall.isCancelled()) {
                approvalStatusChangeCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
            approvalStatusChangeCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", jo.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String res = response.getResponseBody();
                        try {
                            JSONObject obj = new JSONObject(res);
                            int error = obj.getInt("error");
                            if (error == 0) {
                                Toast.makeText(ctx, "Class Diary successfully approved!", Toast.LENGTH_SHORT).show();
                                // The label is updated directly rather than through initUI,
                                // because initUI redraws the approve-now state whenever
                                // fromApproval is yes.
                                tvClassDiaryStatus.setText(ctx.getString(R.string.approved));
                                tvClassDiaryStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
                                tvClassDiaryStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                                btEdit.setVisibility(View.GONE);
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CLASS_DIARY_LIST_UPDATED"));
                            } else {
                                String errorString = "";
                                if (obj.has("errmsg")) {
                                    errorString = obj.getString("errmsg");
                                } else {
                                    errorString = ctx.getString(R.string.something_went_wrong);
                                }
                                Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            approvalStatusChangeCall.execute(BackEnd.CT_CLASS_DIARY_APPROVAL_STATUS_CHANGE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a non-cancellable list dialog from whoLikedModelList with a WhoLikedAdapter. type is
     * passed on to the adapter and also picks the header text, and both OK and Cancel only dismiss
     * the dialog.
     */
    private void showWhoLikedDialog(List<WhoLikedModel> whoLikedModelList, String type) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final View view = this.getLayoutInflater().inflate(R.layout.dialog_who_liked, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tvLike = view.findViewById(R.id.tvLike);
        if (type.equalsIgnoreCase("like")) {
            tvLike.setText("Like");
        } else {
            tvLike.setText("Status");
        }
        RecyclerView rvWhoLiked = view.findViewById(R.id.rvWhoLiked);
        TextView btOk = view.findViewById(R.id.btOk);
        TextView btCancel = view.findViewById(R.id.btCancel);
        rvWhoLiked.setLayoutManager(new LinearLayoutManager(ctx));
        rvWhoLiked.setAdapter(new WhoLikedAdapter(whoLikedModelList, ctx, type));
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Dispatches header taps by view id. Every action reads the fragment's model, so it acts on
     * the latest data written by getSingleClassDiary.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btEdit: {
                CreateClassDiary createClassDiary = new CreateClassDiary();
                Bundle bundle = new Bundle();
                // Sets each attachment's encoded string to empty before the model is serialized
                // into the edit screen's bundle, so the bundle does not carry that value. This
                // changes the attachments of this screen's own model as well.
                for (int i = 0; i < model.getAttachmentList().size(); i++) {
                    model.getAttachmentList().get(i).setEncodedString("");
                }
                bundle.putSerializable("model", model);
                bundle.putString("from", "classDiaryDetails");
                createClassDiary.setArguments(bundle);
                // CreateClassDiary receives the model under model and from set to
                // classDiaryDetails. The host opens it with the tag CTComments.
                communicator.openFragment(createClassDiary, "CTComments");
            }

            break;
            case R.id.ivDelete:
                showDeleteDialog();
                break;
            case R.id.commentLayout:
                // When the entry has comments disabled, a toast is shown. Otherwise users allowed
                // to comment get the comment box, and everyone else goes to the CTComments screen
                // for this entry with PAGE_FROM set to DRAWER_CLASS_DIARY.
                if (model.getCommentEnable() == 1) {
                    commentLayout.setVisibility(View.VISIBLE);
                    if (model.getCanComment() == 1) {
                        showCommentDialog(model);
                    } else {
                        CTComments ctComments = new CTComments();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("model", model);
                        bundle.putString("PAGE_FROM", "DRAWER_CLASS_DIARY");
                        ctComments.setArguments(bundle);
                        communicator.openFragment(ctComments, "CTComments");
                    }
                } else {
                    Toast.makeText(ctx, "Comments are disabled by publisher!", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.layoutPin:
                // Drafts cannot be pinned. For published entries, the current pinned flag decides
                // between pin and unpin.
                if (model.getIsDraft() == 0) {
                    if (model.getIsPined() == 0) {
                        addToPin(model);
                    } else {
                        removeFromPin(model);
                    }
                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.canNotPinDraftCD), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.likeLayout:
                // Each branch calls addClassDiaryLike with the action opposite to the current
                // liked flag, and any flag other than 0 counts as liked. The connectivity check
                // here repeats the one inside addClassDiaryLike.
                if (model.getIsUserLiked() == 0) {
                    if (Constants.isOnline(ctx)) {
                        addClassDiaryLike(model, "ADD_LIKE");
                    }
                } else {
                    if (Constants.isOnline(ctx)) {
                        addClassDiaryLike(model, "REMOVE_LIKE");
                    }
                }
                break;
            case R.id.tvClassDiaryStatus:
                // The label text, not a flag, decides whether the tap approves, and only initUI's
                // approve-now branch sets this text.
                if (tvClassDiaryStatus.getText().toString().equalsIgnoreCase(ctx.getString(R.string.approveNow))) {
                    cdApprovalStatusChange(model);
                }
                break;
        }
    }

    /**
     * Asks for confirmation in a non-cancellable yes/no dialog. Yes closes it and then starts
     * deleteClassDiary for the current model; No only closes it.
     */
    public void showDeleteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final View view = this.getLayoutInflater().inflate(R.layout.dialog_delete_account, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tvText = view.findViewById(R.id.tvText);
        TextView btYes = view.findViewById(R.id.btYes);
        TextView btNo = view.findViewById(R.id.btNo);
        tvText.setText(ctx.getString(R.string.deleteCdText));
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                deleteClassDiary(model);
            }
        });
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Deletes the entry by id when Constants.isOnline(ctx) is true. On success it broadcasts
     * CLASS_DIARY_LIST_UPDATED and asks the host to go back, which leaves this screen. On a server
     * error the screen stays and the message is shown.
     */
    private void deleteClassDiary(ClassDiaryModel classDiaryModel) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("cid", classDiaryModel.getId());

                if (deleteCdCall != null && !deleteCdCall.isCancelled()) {
                    deleteCdCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                // Unlike most requests here, this one shows the progress dialog without checking
                // the host activity's state.
                if (dialog != null) {
                    dialog.show();
                }

                deleteCdCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jObj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (response != null) {
                            String res = response.getResponseBody();
                            try {
                                JSONObject jObj = new JSONObject(res);
                                int error = jObj.getInt("error");
                                if (error == 0) {
                                    Toast.makeText(ctx, "Class Diary successfully deleted!", Toast.LENGTH_SHORT).show();
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CLASS_DIARY_LIST_UPDATED"));
                                    // goBack comes last, after the toast and the broadcast have
                                    // used ctx.
                                    communicator.goBack();
                                } else {
                                    String errorString = "";
                                    if (jObj.has("errmsg")) {
                                        errorString = jObj.getString("errmsg");
                                    } else {
                                        errorString = ctx.getString(R.string.something_went_wrong);
                                    }
                                    Toast.makeText(ctx, errorString, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
                deleteCdCall.execute(BackEnd.DELETE_CLASS_DIARY_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "deleteJsonEx: " + e.getLocalizedMessage());
            }
        }
    }
}
