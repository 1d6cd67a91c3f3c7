/*
 * Shows the comments of one notice, homework or class diary entry, and lets the user edit a
 * comment or reply to it. The entry comes serialized in the fragment arguments together with a
 * PAGE_FROM tag. That tag picks the model that supplies the comment list and the reply permission,
 * and later picks the endpoint for each edit or reply. Edits and replies both start from the same
 * dialog layout, then build a JSON body with the text URL-encoded and send it as a POST through an
 * AsyncCall that carries the stored auth and db tokens. When the server answers with an error
 * value of 0, the fragment changes the shown comment in place and rebinds the adapter instead of
 * reloading from the server. Each kind of request has its own call field, so a new request cancels
 * the running one of the same kind, and onDestroy cancels all six.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obnomex.schoolediary.Adapters.RvCommentAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.ClassDiaryModel;
import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.Models.HomeworkModel;
import com.obnomex.schoolediary.Models.NoticeBoardModel;
import com.obnomex.schoolediary.Models.ReplyModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click handler given to RvCommentAdapter, which reports edit and reply taps by row
 * position; the fragment turns those positions into dialogs and then into network requests.
 */
public class CTComments extends Fragment implements RvCommentAdapter.OnClickHelper {

    /**
     * Host activity saved in onAttach; the dialogs, toasts and string lookups use it, including
     * those made later from the network callbacks.
     */
    private Context context;
    /**
     * The host activity cast to Communicator; onCreateView uses it only to set the action bar
     * title, bar type and drawer state.
     */
    private Communicator communicator;
    /**
     * The three models start as empty instances, so a branch not chosen by PAGE_FROM still refers
     * to a non-null object; only the one matching PAGE_FROM is replaced from the arguments.
     */
    private NoticeBoardModel noticeBoardModel = new NoticeBoardModel();
    private HomeworkModel homeworkModel = new HomeworkModel();
    private ClassDiaryModel classDiaryModel = new ClassDiaryModel();
    /**
     * Comment rows shown by the adapter; onViewCreated replaces it with the comment list of the
     * chosen model, and the success callbacks change its items in place.
     */
    private List<CommentModel> list = new ArrayList<>();
    private RvCommentAdapter adapter;
    /**
     * One call field per request kind, three for edits and three for replies, so each new request
     * can cancel the earlier one of its own kind and onDestroy can cancel all of them.
     */
    private AsyncCall postEditCommentToNoticeCall, postEditCommentToHomeWorkCall,
            postReplyToCommentCall, postReplyToCommentCallHW, editCommentClassDiaryCall, replyClassDiaryCall;
    /**
     * Source tag read from the arguments and compared without regard to case: DRAWER_NOTICE and
     * DRAWER_HOMEWORK select those models, and any other value, the empty default included, falls
     * through to the class diary branch.
     */
    private String pageFrom = "";
    private RecyclerView rvComments;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Reply permission copied from the chosen model and handed to the adapter when it is built;
     * this fragment does not check it again before opening the reply dialog.
     */
    private int canReply = 0;

    /**
     * The cast fails with ClassCastException if the host activity does not implement Communicator,
     * so this fragment can only be attached to such an activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        communicator = (Communicator) context;
    }

    /**
     * Requests may still be running when the fragment is destroyed; each call that is non-null and
     * not yet cancelled is cancelled with interruption allowed, and fields for request kinds never
     * started are still null and are skipped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AsyncCall[] calls = {postEditCommentToNoticeCall, postEditCommentToHomeWorkCall,
                postReplyToCommentCall, postReplyToCommentCallHW, editCommentClassDiaryCall, replyClassDiaryCall};
        for (AsyncCall call : calls) {
            if (call != null && !call.isCancelled()) call.cancel(true);
        }
    }

    /**
     * Title, bar type and drawer state are set before inflating, every time the view is created,
     * so they are applied again when the fragment's view is rebuilt, for example on return from
     * the back stack.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        communicator.setActionBarText("Comments");
        communicator.setActionBarType(1);
        communicator.setDrawerEnabled(false);
        return inflater.inflate(R.layout.fragment_ctcomments, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Arguments are optional: without them pageFrom stays empty and every later choice goes to
        // the class diary branches, using the default empty ClassDiaryModel. When arguments exist,
        // PAGE_FROM must be present because equalsIgnoreCase is called on it directly, and model
        // must hold the matching model type or the cast throws ClassCastException.
        Bundle bundle = getArguments();
        if (bundle != null) {
            pageFrom = bundle.getString("PAGE_FROM");
            if (pageFrom.equalsIgnoreCase("DRAWER_NOTICE")) {
                noticeBoardModel = (NoticeBoardModel) bundle.getSerializable("model");
                canReply = noticeBoardModel.getCanReply();
            } else if (pageFrom.equalsIgnoreCase("DRAWER_HOMEWORK")) {
                homeworkModel = (HomeworkModel) bundle.getSerializable("model");
                canReply = homeworkModel.getCanReply();
            } else {
                classDiaryModel = (ClassDiaryModel) bundle.getSerializable("model");
                canReply = classDiaryModel.getCanReply();
            }
        }
        // The views must be bound here, before the adapter is attached and the refresh listener
        // set below.
        initViews(view);
        initClicks();
        // Same three-way choice as above, now taking the comment list; the adapter and every later
        // edit and reply work on whatever list object this returns.
        if (pageFrom.equalsIgnoreCase("DRAWER_NOTICE")) {
            list = noticeBoardModel.getCommentList();
        } else if (pageFrom.equalsIgnoreCase("DRAWER_HOMEWORK")) {
            list = homeworkModel.getCommentList();
        } else {
            list = classDiaryModel.getCommentList();
        }

        // canReply is fixed when the adapter is built, so the reply option follows the value read
        // from the model when the view was created.
        adapter = new RvCommentAdapter(list, this, canReply);
        rvComments.setLayoutManager(new LinearLayoutManager(context));
        rvComments.setAdapter(adapter);

        // Pull to refresh only rebinds the rows from the in-memory list and stops the spinner at
        // once; no request is made, so it shows local edits but nothing new from the server.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
            }
        });
    }

    private void initClicks() {

    }

    /**
     * Both ids must exist in fragment_ctcomments, or later calls on these fields throw
     * NullPointerException.
     */
    private void initViews(View view) {
        rvComments = view.findViewById(R.id.rvComments);
        refreshLayout = view.findViewById(R.id.refreshLayout);
    }

    @Override
    public void onItemClicked(int position) {

    }

    /**
     * Negative positions are ignored, so a value of -1 opens nothing; any position from 0 up is
     * used directly as an index into list.
     */
    @Override
    public void onEditClicked(int position) {
        if (position > -1) {
            showEditDialog(position);
        }
    }

    /**
     * Builds a modal dialog from dialog_comment, filled in with the current comment text; back
     * presses and outside touches are both disabled, so only the Cancel and OK buttons close it.
     */
    private void showEditDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tvHeader = view.findViewById(R.id.tvHeader);
        final EditText etEdit = view.findViewById(R.id.etComment);
        tvHeader.setText("Edit");
        // The current text is loaded first and the cursor is put after its last character, so for
        // a comment of 12 characters the caret sits at index 12, ready for typing at the end.
        etEdit.setText(list.get(position).getDescription());
        etEdit.setHint(getString(R.string.write_your_comment));
        etEdit.setSelection(etEdit.getText().toString().length());
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOk = view.findViewById(R.id.btOk);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // Empty input keeps the dialog open and shows a toast. Otherwise the dialog closes before
        // the request starts, and the trimmed text goes to the edit method that matches pageFrom.
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(etEdit.getText())) {
                    dialog.dismiss();
                    if (pageFrom.equalsIgnoreCase("DRAWER_NOTICE")) {
                        editCommentToNotice(position, etEdit.getText().toString().trim());
                    } else if (pageFrom.equalsIgnoreCase("DRAWER_HOMEWORK")) {
                        editCommentToHomeWork(position, etEdit.getText().toString().trim());
                    } else {
                        editCommentToClassDiary(position, etEdit.getText().toString().trim());
                    }
                } else {
                    Toast.makeText(context, "Comment can't be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the new text of the comment at position to the notice edit endpoint; on an error value
     * of 0 it writes the same text into the local comment, so the row updates without a reload.
     */
    private void editCommentToNotice(final int position, final String trim) {
        try {
            // Only one notice edit runs at a time: a previous one still running is cancelled
            // before this call replaces the field.
            if (postEditCommentToNoticeCall != null && !postEditCommentToNoticeCall.isCancelled()) {
                postEditCommentToNoticeCall.cancel(true);
            }

            JSONObject params = new JSONObject();
            // The key nid carries the comment's own id here, taken from the row at position.
            params.put("nid", list.get(position).getCommentId());
            // The text is URL-encoded as UTF-8 before it goes into the JSON body, so good job! is
            // sent as good+job%21; the copy stored locally on success is the plain trimmed text.
            params.put("description", URLEncoder.encode(trim, "UTF-8"));

            Log.e("School eDiary", "postEditCommentToNotice: " + params.toString()
                    + " Url: " + BackEnd.postEditCommentToNoticeUrl());

            // The progress dialog is shown only while the activity exists and is not finishing;
            // the callbacks check isShowing before they dismiss it, which also covers the case
            // where it was never shown.
            final Dialog dialog = Constants.getProgressDialog(context, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            // The POST carries the stored auth and db tokens and the JSON body; the target URL is
            // given only when execute is called below.
            postEditCommentToNoticeCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", params.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            // The progress dialog closes first, so it goes away whatever happens
                            // while the body is parsed.
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                try {
                                    // A body that is not JSON, or that has no integer error field,
                                    // throws JSONException, which is only printed, so the user
                                    // sees no toast in that case.
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    int errorCode = jsonObject.getInt("error");
                                    if (errorCode == 0) {
                                        // The item is looked up again by the position captured
                                        // when the dialog opened, and its description is set to
                                        // the trimmed text as typed.
                                        list.get(position).setDescription(trim);
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(context, "Comment posted successfully",
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        String errorMsg;
                                        // The server's errmsg is shown when present; otherwise the
                                        // generic something_went_wrong string is used.
                                        if (jsonObject.has("errmsg")) {
                                            errorMsg = jsonObject.getString("errmsg");
                                        } else {
                                            errorMsg = context.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            // A failed edit logs the response and shows the generic error toast.
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                            }
                            Toast.makeText(context, context.getString(R.string.something_went_wrong),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
            postEditCommentToNoticeCall.execute(BackEnd.postEditCommentToNoticeUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same edit flow for homework comments: the comment id goes under hid and the request goes to
     * EDIT_COMMENT_HOME_WORK_URL, with identical handling of the progress dialog, the error field
     * and the local update.
     */
    private void editCommentToHomeWork(final int position, final String trim) {
        try {
            // A homework edit still running is cancelled first, so only the latest homework edit
            // can update the list.
            if (postEditCommentToHomeWorkCall != null && !postEditCommentToHomeWorkCall.isCancelled()) {
                postEditCommentToHomeWorkCall.cancel(true);
            }

            JSONObject params = new JSONObject();
            params.put("hid", list.get(position).getCommentId());
            params.put("description", URLEncoder.encode(trim, "UTF-8"));

            Log.e("School eDiary", "postEditCommentToHomeWork: " + params.toString() +
                    " Url: " + BackEnd.EDIT_COMMENT_HOME_WORK_URL());

            final Dialog dialog = Constants.getProgressDialog(context, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            postEditCommentToHomeWorkCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", params.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    int errorCode = jsonObject.getInt("error");
                                    if (errorCode == 0) {
                                        // The same rule as for notices: a successful edit stores
                                        // the plain trimmed text at the captured position and
                                        // rebinds every row.
                                        list.get(position).setDescription(trim);
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(context, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String errorMsg;
                                        if (jsonObject.has("errmsg")) {
                                            errorMsg = jsonObject.getString("errmsg");
                                        } else {
                                            errorMsg = context.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            // Any failure shows the generic error toast, with or without a
                            // response; a non-null response is also logged.
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                            }
                            Toast.makeText(context, context.getString(R.string.something_went_wrong),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
            postEditCommentToHomeWorkCall.execute(BackEnd.EDIT_COMMENT_HOME_WORK_URL());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same edit flow for class diary comments, with the comment id under cid and the request sent
     * to EDIT_COMMENT_CLASS_DIARY_URL; JSON errors here are also logged with their message.
     */
    private void editCommentToClassDiary(final int position, final String trim) {
        try {
            if (editCommentClassDiaryCall != null && !editCommentClassDiaryCall.isCancelled()) {
                editCommentClassDiaryCall.cancel(true);
            }

            JSONObject params = new JSONObject();
            params.put("cid", list.get(position).getCommentId());
            params.put("description", URLEncoder.encode(trim, "UTF-8"));

            Log.e("School eDiary", "postEditCommentClassDairy: " + params.toString() +
                    " Url: " + BackEnd.EDIT_COMMENT_CLASS_DIARY_URL());

            final Dialog dialog = Constants.getProgressDialog(context, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            // The field is replaced before execute, so a later class diary edit or onDestroy
            // cancels this call.
            editCommentClassDiaryCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", params.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    int errorCode = jsonObject.getInt("error");
                                    if (errorCode == 0) {
                                        list.get(position).setDescription(trim);
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(context, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String errorMsg;
                                        if (jsonObject.has("errmsg")) {
                                            errorMsg = jsonObject.getString("errmsg");
                                        } else {
                                            errorMsg = context.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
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
                            }
                            Toast.makeText(context, context.getString(R.string.something_went_wrong),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
            editCommentClassDiaryCall.execute(BackEnd.EDIT_COMMENT_CLASS_DIARY_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "postEditCommentToClassDiaryJsonEx: " + e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * As with edits, a negative position such as -1 is ignored and any other position opens the
     * reply dialog for that row.
     */
    @Override
    public void onReplyClicked(int position) {
        if (position > -1) {
            showReplyDialog(position);
        }
    }

    /**
     * Opens the same dialog layout as editing, but empty and with a reply header and hint; as with
     * the edit dialog, back presses and outside touches are disabled.
     */
    private void showReplyDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);

        TextView tvHeader = view.findViewById(R.id.tvHeader);
        final EditText etReply = view.findViewById(R.id.etComment);
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOk = view.findViewById(R.id.btOk);
        tvHeader.setText("Reply");
        etReply.setHint("Write your reply...");

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // Closing is delayed by 240 ms through a Handler on the current thread's looper,
                // so the dialog stays up briefly after the tap; the isShowing check covers a
                // dialog that has already closed.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                }, 240);
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The OK action also waits 240 ms. The text is read when the delay ends, not at
                // the tap, and the dialog closes only after a non-empty reply has been handed to
                // the request method.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Empty input leaves the dialog open with a toast, so the user can type a
                        // reply and press OK again.
                        if (!TextUtils.isEmpty(etReply.getText())) {
                            if (pageFrom.equalsIgnoreCase("DRAWER_NOTICE")) {
                                postCommentReplyNotice(position, etReply.getText().toString().trim());
                            } else if (pageFrom.equalsIgnoreCase("DRAWER_HOMEWORK")) {
                                postCommentReplyHomeWork(position, etReply.getText().toString().trim());
                            } else {
                                postCommentReplyClassDiary(position, etReply.getText().toString().trim());
                            }

                            if (dialog.isShowing())
                                dialog.dismiss();
                        } else {
                            Toast.makeText(context, "Please write a reply before posting", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 240);
            }
        });
    }

    /**
     * Posts a reply to one comment on a notice; the body names the notice by its id under nid and
     * the comment under cid, and goes to the notice reply endpoint.
     */
    private void postCommentReplyNotice(final int position, final String reply) {
        try {
            // A notice reply still running is cancelled before the new one replaces the field.
            if (postReplyToCommentCall != null && !postReplyToCommentCall.isCancelled()) {
                postReplyToCommentCall.cancel(true);
            }

            JSONObject params = new JSONObject();
            params.put("nid", noticeBoardModel.getId());
            params.put("cid", list.get(position).getCommentId());
            // The reply text is URL-encoded as UTF-8, as for edits, while the plain text is kept
            // for the locally built reply.
            params.put("description", URLEncoder.encode(reply, "UTF-8"));

            Log.e("School eDiary", "postCommentReply: " + params.toString());

            // Shown only while the activity is alive; both callbacks close it through the
            // isShowing check.
            final Dialog dialog = Constants.getProgressDialog(context, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            postReplyToCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", params.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    int errorCode = jsonObject.getInt("error");
                                    // On success the shown replies are rebuilt locally instead of
                                    // fetched. Existing replies are copied into a new list, with a
                                    // null list counting as empty, and one new ReplyModel is added
                                    // at the end, so a comment with 2 replies ends up with 3 and
                                    // the new one is last.
                                    if (errorCode == 0) {
                                        List<ReplyModel> repliesList = new ArrayList<>();
                                        if (list.get(position).getList() != null) repliesList.addAll(list.get(position).getList());
                                        ReplyModel model = new ReplyModel();
                                        model.setReplyDescription(reply);
                                        // Author and time come from the device: the stored user
                                        // name and the current local time, formatted as two-digit
                                        // day and month, four-digit year and a 12-hour clock with
                                        // an English AM or PM marker.
                                        model.setRepliedBy(Constants.appData.getName());
                                        model.setReplyTime(new SimpleDateFormat(
                                                "dd-MM-yyyy hh:mm a",
                                                Locale.ENGLISH).format(Calendar.getInstance().getTime()));
                                        repliesList.add(model);
                                        // The comment receives the new list object, and the rebind
                                        // that follows makes the added reply visible.
                                        list.get(position).setList(repliesList);
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(context, "Reply posted successfully", Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Server errmsg first, the generic string otherwise, as in
                                        // the edit callbacks.
                                        String errorMsg;
                                        if (jsonObject.has("errmsg")) {
                                            errorMsg = jsonObject.getString("errmsg");
                                        } else {
                                            errorMsg = context.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Unlike the edit callbacks, this one shows the failure toast only when a
                        // response object is passed; with null, the progress dialog simply closes.
                        @Override
                        public void onFailure(Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                                Toast.makeText(context, context.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            postReplyToCommentCall.execute(BackEnd.postReplyToNoticeCommentUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reply flow for homework: the homework id goes under hid, the comment id under cid, and
     * the request goes to REPLY_COMMENT_HOME_WORK_URL.
     */
    private void postCommentReplyHomeWork(final int position, final String reply) {
        try {
            // A homework reply still running is cancelled first, so at most one homework reply
            // request is in flight.
            if (postReplyToCommentCallHW != null && !postReplyToCommentCallHW.isCancelled()) {
                postReplyToCommentCallHW.cancel(true);
            }

            JSONObject params = new JSONObject();
            params.put("hid", homeworkModel.getId());
            params.put("cid", list.get(position).getCommentId());
            params.put("description", URLEncoder.encode(reply, "UTF-8"));

            Log.e("School eDiary", "postCommentReplyHomeWork: " + params.toString() + " url:"
                    + BackEnd.REPLY_COMMENT_HOME_WORK_URL());

            final Dialog dialog = Constants.getProgressDialog(context, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            postReplyToCommentCallHW = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", params.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    int errorCode = jsonObject.getInt("error");
                                    if (errorCode == 0) {
                                        // The local reply is built exactly as for notices: the old
                                        // replies are copied, null counting as none, and the new
                                        // reply with the user name and device time is added at the
                                        // end.
                                        List<ReplyModel> repliesList = new ArrayList<>();
                                        if (list.get(position).getList() != null) repliesList.addAll(list.get(position).getList());
                                        ReplyModel model = new ReplyModel();
                                        model.setReplyDescription(reply);
                                        model.setRepliedBy(Constants.appData.getName());
                                        model.setReplyTime(new SimpleDateFormat(
                                                "dd-MM-yyyy hh:mm a",
                                                Locale.ENGLISH).format(Calendar.getInstance().getTime()));
                                        repliesList.add(model);
                                        list.get(position).setList(repliesList);
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(context, "Reply posted successfully", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String errorMsg;
                                        if (jsonObject.has("errmsg")) {
                                            errorMsg = jsonObject.getString("errmsg");
                                        } else {
                                            errorMsg = context.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            // The failure toast again appears only for a non-null response, after
                            // logging it.
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                                Toast.makeText(context, context.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            postReplyToCommentCallHW.execute(BackEnd.REPLY_COMMENT_HOME_WORK_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSONException while building the body is logged with its message, and no request
            // is sent.
            Log.e("School eDiary", "postCommentReplyHomeWork: " + e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same reply flow for class diary entries, sent to REPLY_COMMENT_CLASS_DIARY_URL, with the
     * progress dialog and the local reply handled as for notices.
     */
    private void postCommentReplyClassDiary(final int position, final String reply) {
        try {
            // A class diary reply still running is cancelled before the field is reused.
            if (replyClassDiaryCall != null && !replyClassDiaryCall.isCancelled()) {
                replyClassDiaryCall.cancel(true);
            }

            JSONObject params = new JSONObject();
            params.put("cid", classDiaryModel.getId());
            params.put("cid", list.get(position).getCommentId());
            params.put("description", URLEncoder.encode(reply, "UTF-8"));

            Log.e("School eDiary", "postCommentReplyClassDiary: " + params.toString() + " url:"
                    + BackEnd.REPLY_COMMENT_CLASS_DIARY_URL());

            final Dialog dialog = Constants.getProgressDialog(context, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            replyClassDiaryCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", params.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    int errorCode = jsonObject.getInt("error");
                                    if (errorCode == 0) {
                                        // On success the new reply is added at the end of a copy
                                        // of the comment's replies, and that copy replaces the
                                        // comment's list before the rebind.
                                        List<ReplyModel> repliesList = new ArrayList<>();
                                        if (list.get(position).getList() != null) repliesList.addAll(list.get(position).getList());
                                        ReplyModel model = new ReplyModel();
                                        model.setReplyDescription(reply);
                                        model.setRepliedBy(Constants.appData.getName());
                                        model.setReplyTime(new SimpleDateFormat(
                                                "dd-MM-yyyy hh:mm a",
                                                Locale.ENGLISH).format(Calendar.getInstance().getTime()));
                                        repliesList.add(model);
                                        list.get(position).setList(repliesList);
                                        adapter.notifyDataSetChanged();
                                        Toast.makeText(context, "Reply posted successfully", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String errorMsg;
                                        if (jsonObject.has("errmsg")) {
                                            errorMsg = jsonObject.getString("errmsg");
                                        } else {
                                            errorMsg = context.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            // The dialog always closes; logging and the toast happen only when a
                            // response object is present.
                            if (dialog.isShowing()) dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                                Toast.makeText(context, context.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            // Executing here starts the request; the callbacks above later run against the
            // position and text captured when this method was called.
            replyClassDiaryCall.execute(BackEnd.REPLY_COMMENT_CLASS_DIARY_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "commentReplyClassDiaryJsonEx: " + e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
