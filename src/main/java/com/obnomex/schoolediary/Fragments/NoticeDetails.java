/*
 * Shows one notice in detail and lets the user like it, comment on it, pin or unpin it, edit or
 * delete it, and open or download its attachments. The view is built once from the
 * NoticeBoardModel passed in the arguments. onViewCreated then fetches the server copy of the
 * notice, overwrites the model's fields and redraws through initLayout and a fresh attachment
 * adapter. Each server action is an AsyncCall POST carrying the auth and db tokens, and each kind
 * keeps its own AsyncCall field so a repeat cancels the earlier request of that kind. Most
 * successful actions change the shared noticeBoardModel, call initLayout and send a local
 * "NOTICE_LIST_UPDATED" broadcast. downloadClick and onRequestPermissionsResult share attachPos
 * across the storage-permission prompt.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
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
import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.Models.NoticeBoardModel;
import com.obnomex.schoolediary.Models.ReplyModel;
import com.obnomex.schoolediary.Models.StaffModel;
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
 * Serves as the click listener for its own buttons and as the attachment adapter's callback
 * target, so taps in the attachment list come back to downloadClick and onItemClicked.
 */
public class NoticeDetails extends Fragment implements RvDetailsAttachmentAdapter.OnClickHelper, View.OnClickListener
{
    private static final String TAG = "NoticeDetails";
    /**
     * Host context stored in onAttach. Nearly every method uses it for resources, toasts, dialogs
     * and broadcasts.
     */
    private Context ctx;
    private RecyclerView rvAttachment;
    private final List<AttachmentModel> list = new ArrayList<>();
    private RvDetailsAttachmentAdapter adapter;
    /**
     * Host activity cast to Communicator in onAttach. It handles the action bar and drawer, opens
     * other fragments and goes back after a delete.
     */
    private Communicator communicator;
    private View view;
    private TextView tvCategory, tvTitle, tvDate, tvPublishedBy, tvSubject, tvTotalLikes, tvTotalComment, tvNoticeStatus;
    private ImageView btEdit, ivThumb, ivComment, ivPin, ivDelete;
    private LinearLayout btComment, btLike, rootLayout, btPin;
    /**
     * One AsyncCall per request kind. Each method cancels its own previous call, if that call is
     * not already cancelled, before it replaces it, so two quick taps leave only the newer request
     * of that kind running.
     */
    private AsyncCall deleteNoticeCall, postCommentCall, postLikeCall, postPinCall, postRemoveLikeCall, removePinCall, showWhoLikedCall, singleNoticeBoardCall;
    /**
     * Shared state for the whole screen. It starts as an empty model, is replaced from the
     * "NoticeBoardModel" argument, and is then changed in place by every successful response
     * before initLayout redraws it.
     */
    private NoticeBoardModel noticeBoardModel = new NoticeBoardModel();
    /**
     * Index of the attachment last passed to downloadClick. It is kept so the download can still
     * find its attachment after the asynchronous permission prompt returns.
     */
    private int attachPos = 0;
    /**
     * The notice's position, taken from the "pos" argument (default 0). It is only echoed back in
     * the "NOTICE_SEEN" broadcast after a successful fetch.
     */
    private int nbIndex = 0;

    /**
     * Casting the context to Communicator throws ClassCastException if the host activity does not
     * implement that interface.
     */
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        ctx = context;
        communicator = (Communicator) context;
    }

    /**
     * The action bar and drawer are reset on every call. The view, the arguments and the first
     * render happen only while view is null, so returning from the back stack reuses the same view
     * and keeps any changes already made to the model.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        communicator.setDrawerEnabled(false);
        communicator.setActionBarText("Notice");
        communicator.setActionBarType(1);

        if (view == null)
        {
            view = inflater.inflate(R.layout.fragment_notice_details, container, false);

            Bundle bundle = getArguments();
            if (bundle != null)
            {
                // Replaces the default empty model with the serialized one. The adapter, the first
                // render and the fetch all read the model from here on.
                noticeBoardModel = (NoticeBoardModel) bundle.getSerializable("NoticeBoardModel");
                nbIndex = bundle.getInt("pos", 0);
            }

            // initViews must run first, because initClicks and initLayout both use the view fields
            // it fills.
            initViews(view);
            initClicks();
            initLayout();
        }

        return view;
    }

    /**
     * The adapter built here shows the attachments carried in the arguments before the server
     * responds. The fetch at the end then replaces both the model and the adapter. onViewCreated
     * runs whenever a view is returned, cached or not, so the notice is fetched again each time
     * the screen is shown.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        adapter = new RvDetailsAttachmentAdapter(noticeBoardModel.getAttachmentList(), this);
        rvAttachment.setLayoutManager(new LinearLayoutManager(ctx));
        rvAttachment.setAdapter(adapter);

        getSingleNoticeBoard(noticeBoardModel.getId());
    }

    /**
     * Looks up every widget this fragment uses. The other methods assume these fields are filled.
     */
    private void initViews(View view)
    {
        rvAttachment = view.findViewById(R.id.rvAttachments);
        tvNoticeStatus = view.findViewById(R.id.tvNoticeStatus);
        btEdit = view.findViewById(R.id.btEdit);
        tvCategory = view.findViewById(R.id.tvCategory);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvDate = view.findViewById(R.id.tvDate);
        tvPublishedBy = view.findViewById(R.id.tvPublishedBy);
        tvSubject = view.findViewById(R.id.tvSubject);
        btLike = view.findViewById(R.id.btLike);
        ivThumb = view.findViewById(R.id.ivThumb);
        tvTotalLikes = view.findViewById(R.id.tvTotalLikes);
        btComment = view.findViewById(R.id.btComment);
        ivComment = view.findViewById(R.id.ivComment);
        rootLayout = view.findViewById(R.id.rootLayout);
        tvTotalComment = view.findViewById(R.id.tvTotalComment);
        ivPin = view.findViewById(R.id.ivPin);
        btPin = view.findViewById(R.id.btPin);
        ivDelete = view.findViewById(R.id.ivDelete);
    }

    /**
     * Draws the current model into the views. It is called after the first load, after each fetch
     * and after each like or pin change, so its output must depend only on the model and the
     * logged-in role. The role decides whether the edit button and the approval status are shown.
     * The status text and colour are always set from approved, where "0" means pending and any
     * other value means approved.
     */
    private void initLayout()
    {
        // This check is case-sensitive, while the SUBJECT_TEACHER check below ignores case.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
        {
            btEdit.setVisibility(View.GONE);


            // For students and parents the status label is hidden, but its text and colour are
            // still set.
            tvNoticeStatus.setVisibility(View.GONE);
            if (noticeBoardModel.getApproved().equalsIgnoreCase("0"))
            {
                tvNoticeStatus.setText(ctx.getString(R.string.pending));
                tvNoticeStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
            }
            else
            {
                tvNoticeStatus.setText(ctx.getString(R.string.approved));
                tvNoticeStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
            }
        }

        else if (Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER"))
        {
            btEdit.setVisibility(View.GONE);

            tvNoticeStatus.setVisibility(View.VISIBLE);
            if (noticeBoardModel.getApproved().equalsIgnoreCase("0"))
            {
                tvNoticeStatus.setText(ctx.getString(R.string.pending));
                tvNoticeStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
            }
            else
            {
                tvNoticeStatus.setText(ctx.getString(R.string.approved));
                tvNoticeStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
            }
        }

        else
        {
            // Any other role always sees the status label. The edit button appears only while the
            // notice is still pending, e.g. approved "0" shows edit and approved "1" hides it.
            if (noticeBoardModel.getApproved().equalsIgnoreCase("0"))
            {
                tvNoticeStatus.setVisibility(View.VISIBLE);
                tvNoticeStatus.setText(ctx.getString(R.string.pending));
                tvNoticeStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));

                btEdit.setVisibility(View.VISIBLE);
            }
            else
            {
                tvNoticeStatus.setVisibility(View.VISIBLE);
                tvNoticeStatus.setText(ctx.getString(R.string.approved));
                tvNoticeStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
                btEdit.setVisibility(View.GONE);
            }
        }

        tvCategory.setText(noticeBoardModel.getCategory());

        try
        {
            // Color.parseColor throws IllegalArgumentException for a colour string it cannot
            // parse, so the category then falls back to a fixed blue.
            tvCategory.setBackgroundColor(Color.parseColor(noticeBoardModel.getCategoryCol()));
        }
        catch (IllegalArgumentException ex)
        {
            tvCategory.setBackgroundColor(Color.parseColor("#0d47a1"));
        }

        tvTitle.setText(noticeBoardModel.getSubject());
        tvDate.setText(String.format("Date: %s", noticeBoardModel.getPostedOn()));
        tvPublishedBy.setText(String.format("Published By: %s", noticeBoardModel.getPublishedBy()));
        tvSubject.setText(noticeBoardModel.getDescription());
        // totalLikes is formatted with %d, so it must be an integer type. Locale.ENGLISH keeps the
        // digits Western whatever the device locale, while commentCount is already a string and
        // goes through %s.
        tvTotalLikes.setText(String.format(Locale.ENGLISH, "%d", noticeBoardModel.getTotalLikes()));
        tvTotalComment.setText(String.format(Locale.ENGLISH, "%s", noticeBoardModel.getCommentCount()));

        // Only the value 1 counts as liked. Any other value draws the plain thumb and the medium
        // text colour.
        if (noticeBoardModel.getIsUserLiked() == 1)
        {
            ivThumb.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_liked, null));
            tvTotalLikes.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
        }
        else
        {
            ivThumb.setImageDrawable(ResourcesCompat.getDrawable(ctx.getResources(), R.drawable.ic_like, null));
            tvTotalLikes.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.mediumTextColor, null));
        }

        // 0 draws the plain comment icon and any other value draws the commented icon.
        if (noticeBoardModel.getIsUserComment() == 0)
        {
            ivComment.setImageResource(R.drawable.ic_comment);
        }
        else
        {
            ivComment.setImageResource(R.drawable.ic_commented);
        }

        // Only "1" (compared ignoring case) shows the comment button. Any other value hides it
        // completely.
        if (noticeBoardModel.getCommentEnabled().equalsIgnoreCase("1"))
        {
            btComment.setVisibility(View.VISIBLE);
        }
        else
        {
            btComment.setVisibility(View.GONE);
        }

        // 0 shows the unpinned icon and any other value shows the pinned one. addToPin and
        // removeFromPin also set this icon directly before they call initLayout.
        if (noticeBoardModel.getIsPined() == 0)
        {
            ivPin.setImageResource(R.drawable.ic_push_pin);
        }
        else
        {
            ivPin.setImageResource(R.drawable.ic_pin_added);
        }

        // Depends on the btEdit visibility set earlier in this same call, so this check must stay
        // after the role branches. Example: for an admin-type role, a pending non-draft notice
        // shows edit and therefore delete, while an approved non-draft notice hides both.
        if (noticeBoardModel.getIsDraft() == 1 || btEdit.getVisibility() == View.VISIBLE)
        {
            ivDelete.setVisibility(View.VISIBLE);
        }
        else
        {
            ivDelete.setVisibility(View.GONE);
        }
    }

    /**
     * Every button goes to this fragment's onClick, which tells them apart by view id.
     */
    private void initClicks()
    {
        btEdit.setOnClickListener(this);
        btLike.setOnClickListener(this);
        btComment.setOnClickListener(this);
        btPin.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }

    /**
     * Sends each tap to the action for that button. The like, comment and pin branches decide what
     * to do from the current model fields, so they always follow the latest server state that was
     * stored in the model.
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.btEdit:
                CreateNotice notice = new CreateNotice();
                Bundle bundle = new Bundle();
                // Clears the encoded string on each attachment from getAttachmentList before the
                // model is serialized into the edit screen's bundle. The same model is still shown
                // here, so the change stays in effect on this screen.
                for (int i = 0; i < noticeBoardModel.getAttachmentList().size(); i++)
                {
                    AttachmentModel attachModel = noticeBoardModel.getAttachmentList().get(i);
                    attachModel.setEncodedString("");
                }
                bundle.putSerializable("NoticeBoardModel", noticeBoardModel);
                // Tells CreateNotice to open in edit mode for the model it receives, with the key
                // "NoticeBoardModel" read the same way as in this fragment's own arguments.
                bundle.putString("editMode", "yes");
                notice.setArguments(bundle);
                communicator.openFragment(notice, "EditNotice");
                break;

            case R.id.btLike:
                // isUserLiked 0 sends a like and any other value sends an unlike. Both go through
                // postLike, which updates the count only after the server answers.
                if (noticeBoardModel.getIsUserLiked() == 0)
                {
                    postLike("ADD_LIKE");
                }
                else
                {
                    postLike("REMOVE_LIKE");
                }
                break;

            case R.id.btComment:
                // With comments enabled, users who may comment (canComment 1) get the quick
                // comment dialog. Everyone else is taken to the comments screen with the model and
                // a PAGE_FROM marker.
                if (noticeBoardModel.getCommentEnabled().equals("1"))
                {
                    if (noticeBoardModel.getCanComment() == 1)
                    {
                        showCommentDialog();
                    }
                    else
                    {
                        CTComments prComment = new CTComments();
                        Bundle exBundle = new Bundle();
                        exBundle.putSerializable("model", noticeBoardModel);
                        exBundle.putString("PAGE_FROM", "DRAWER_NOTICE");
                        prComment.setArguments(exBundle);
                        communicator.openFragment(prComment, "Comments");
                    }
                }
                else
                {
                    Toast.makeText(ctx, "Comments are disabled by publisher", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.btPin:
                // Drafts cannot be pinned. Published notices toggle between pinned and unpinned
                // using isPined, where 0 sends a pin request and any other value sends an unpin
                // request.
                if (noticeBoardModel.getIsDraft() == 0)
                {
                    if (noticeBoardModel.getIsPined() == 0)
                    {
                        addToPin(noticeBoardModel);
                    }
                    else
                    {
                        removeFromPin(noticeBoardModel);
                    }
                }
                else
                {
                    Toast.makeText(ctx, ctx.getString(R.string.canNotPinNotice), Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.ivDelete:
                showDeleteDialog();
                break;
        }
    }

    /**
     * Asks for confirmation before deleting, using the dialog_delete_account layout with the
     * notice-delete text. Back presses and outside taps cannot close it, so the user must choose
     * Yes or No. Yes starts the asynchronous delete and closes the dialog at once, without waiting
     * for the result.
     */
    public void showDeleteDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_delete_account, null);

        builder.setView(dialog);
        builder.setCancelable(false);

        final AlertDialog deActivate = builder.create();
        deActivate.setCanceledOnTouchOutside(false);
        deActivate.show();

        TextView tvText = dialog.findViewById(R.id.tvText);
        final TextView btYes = dialog.findViewById(R.id.btYes);
        TextView btNo = dialog.findViewById(R.id.btNo);

        tvText.setText(ctx.getString(R.string.deleteNoticeText));


        btYes.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                deleteNoticeBoard(noticeBoardModel);
                deActivate.dismiss();
            }
        });

        btNo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                deActivate.dismiss();
            }
        });
    }

    /**
     * Deletes the notice by id in the active session. Nothing happens, and no message is shown,
     * when the device is offline. A progress dialog stays open until the response arrives. On
     * success the screen goes back and the notice list is told to refresh.
     */
    private void deleteNoticeBoard(NoticeBoardModel noticeBoardModel)
    {
        if (Constants.isOnline(ctx))
        {
            try
            {
                JSONObject object = new JSONObject();

                object.put("nid", noticeBoardModel.getId());
                object.put("session_code", Constants.appData.getActiveSessionCode());

                // Cancels a delete request that is still running, so only the newest request can
                // finish.
                if (deleteNoticeCall != null && !deleteNoticeCall.isCancelled())
                {
                    deleteNoticeCall.cancel(true);
                }

                final Dialog dialog = Constants.getProgressDialog(ctx, "");

                if (dialog != null)
                {
                    dialog.show();
                }

                // The positional AsyncCall arguments (true, auth token, true, db token, "POST",
                // body, listener) follow the same pattern as every other request in this fragment.
                deleteNoticeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(),
                        new AsyncCallListener()
                        {
                            @Override
                            public void onSuccess(Response response)
                            {
                                if (dialog.isShowing())
                                {
                                    dialog.dismiss();
                                }

                                if (response != null)
                                {
                                    Log.e(TAG, "onSuccess: " + response.toString());

                                    String message = response.getResponseBody();

                                    try
                                    {
                                        JSONObject jsonObject = new JSONObject(message);

                                        // A missing or non-numeric "error" key throws
                                        // JSONException, which the catch below only logs, so the
                                        // user sees no message in that case.
                                        if (jsonObject.getInt("error") == 0)
                                        {
                                            Toast.makeText(ctx, "Notice successfully deleted!", Toast.LENGTH_SHORT).show();
                                            // Goes back before broadcasting. The broadcast uses
                                            // the stored context, so it is still sent after the
                                            // fragment has left the screen.
                                            communicator.goBack();
                                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("NOTICE_LIST_UPDATED"));
                                        }
                                        else
                                        {
                                            String errmsg;

                                            // The server's "errmsg" is shown when present,
                                            // otherwise the generic something-went-wrong string.
                                            // The other response handlers here follow the same
                                            // pattern.
                                            if (jsonObject.has("errmsg"))
                                            {
                                                errmsg = jsonObject.getString("errmsg");
                                            }
                                            else
                                            {
                                                errmsg = ctx.getString(R.string.something_went_wrong);
                                            }

                                            Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    catch (JSONException e)
                                    {
                                        e.printStackTrace();
                                        Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Response response)
                            {
                                // The failure is logged and the toast is shown only while the
                                // progress dialog is still open.
                                if (dialog.isShowing())
                                {
                                    dialog.dismiss();
                                    Log.e(TAG, "onFailure: " + response.toString());
                                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });

                deleteNoticeCall.execute(BackEnd.DELETE_NOTICE_URL());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Log.e(TAG, "deleteJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Collects a short comment in a dialog that only its own buttons can close. OK does nothing
     * while the field is empty, and the dialog stays open. Both buttons act after a 240 ms delay
     * through a Handler on the main thread.
     */
    private void showCommentDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_comment, null);

        builder.setView(dialog);
        builder.setCancelable(false);

        final AlertDialog commentDialog = builder.create();
        commentDialog.setCanceledOnTouchOutside(false);
        commentDialog.show();

        final EditText etComment = dialog.findViewById(R.id.etComment);
        TextView btCancel = dialog.findViewById(R.id.btCancel);
        TextView btOk = dialog.findViewById(R.id.btOk);

        btOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The emptiness check sees the raw text, but the text sent is trimmed and read 240
                // ms later when the Runnable runs, e.g. "  hi " is posted as "hi".
                if (!TextUtils.isEmpty(etComment.getText()))
                {
                    new Handler().postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            postComment(etComment.getText().toString().trim());
                            commentDialog.dismiss();
                        }
                    }, 240);
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        commentDialog.dismiss();
                    }
                }, 240);
            }
        });
    }

    /**
     * Removes the like through its own endpoint, sending only the notice id. When the server
     * answers error 0 with response "success", it lowers the like count by one, clears the liked
     * flag, redraws and broadcasts. Error 0 with any other response changes nothing and shows
     * nothing.
     */
    private void postRemoveLike()
    {
        try
        {
            String likeUrl = BackEnd.postRemoveLikeUrl();

            JSONObject requestJson = new JSONObject();
            requestJson.put("nid", noticeBoardModel.getId());

            Log.e(TAG, "postRemoveLikeCall: " + requestJson.toString());

            if (postRemoveLikeCall != null && !postRemoveLikeCall.isCancelled())
            {
                postRemoveLikeCall.cancel(true);
            }

            postRemoveLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", requestJson.toString(), new AsyncCallListener()
            {
                @Override
                public void onSuccess(Response response)
                {
                    if (response != null)
                    {
                        Log.e(TAG, "onSuccess: " + response.toString());

                        String message = response.getResponseBody();

                        try
                        {
                            JSONObject object = new JSONObject(message);

                            if (object.getInt("error") == 0)
                            {
                                String res = object.getString("response");

                                if (res.equals("success"))
                                {
                                    // The count is changed locally instead of being fetched again,
                                    // e.g. 5 likes become 4.
                                    noticeBoardModel.setTotalLikes(noticeBoardModel.getTotalLikes() - 1);
                                    noticeBoardModel.setIsUserLiked(0);
                                    initLayout();
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("NOTICE_LIST_UPDATED"));
                                }
                            }
                            else
                            {
                                String errmsg;

                                if (object.has("errmsg"))
                                {
                                    errmsg = object.getString("errmsg");
                                }
                                else
                                {
                                    errmsg = ctx.getString(R.string.something_went_wrong);
                                }

                                Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Response response)
                {
                    if (response != null)
                    {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            postRemoveLikeCall.execute(likeUrl);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends a like or unlike to one endpoint, with "status" "1" for "ADD_LIKE" and "0" for any
     * other action string. The count and flag change locally only when the server reports success.
     * action is final because the listener reads it again when the response arrives.
     */
    private void postLike(final String action)
    {
        try
        {
            String likeUrl = BackEnd.postNoticeLikeUrl();

            JSONObject requestJson = new JSONObject();
            requestJson.put("nid", noticeBoardModel.getId());

            if (action.equalsIgnoreCase("ADD_LIKE"))
            {
                requestJson.put("status", "1");
            }
            else
            {
                requestJson.put("status", "0");
            }


            Log.e(TAG, "postLike: " + requestJson.toString());

            if (postLikeCall != null && !postLikeCall.isCancelled())
            {
                postLikeCall.cancel(true);
            }

            postLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", requestJson.toString(), new AsyncCallListener()
            {
                @Override
                public void onSuccess(Response response)
                {
                    if (response != null)
                    {
                        Log.e(TAG, "onSuccess: " + response.toString());

                        String message = response.getResponseBody();

                        try
                        {
                            JSONObject object = new JSONObject(message);

                            if (object.getInt("error") == 0)
                            {
                                String res = object.getString("response");

                                if (res.equals("success"))
                                {
                                    // Example: a notice with 4 likes becomes 5 and is marked liked
                                    // after a successful "ADD_LIKE". The unlike path takes it from
                                    // 5 to 4 and clears the flag.
                                    if (action.equalsIgnoreCase("ADD_LIKE"))
                                    {
                                        noticeBoardModel.setTotalLikes(noticeBoardModel.getTotalLikes() + 1);
                                        noticeBoardModel.setIsUserLiked(1);
                                    }
                                    else
                                    {
                                        noticeBoardModel.setTotalLikes(noticeBoardModel.getTotalLikes() - 1);
                                        noticeBoardModel.setIsUserLiked(0);
                                    }

                                    initLayout();
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("NOTICE_LIST_UPDATED"));
                                }
                            }
                            else
                            {
                                String errmsg;
                                if (object.has("errmsg"))
                                {
                                    errmsg = object.getString("errmsg");
                                }
                                else
                                {
                                    errmsg = ctx.getString(R.string.something_went_wrong);
                                }

                                // When the server's message matches the app's onlyStudentCanLike
                                // text, ignoring case, the list of students who liked is shown
                                // instead of a toast. The match uses the string resource for the
                                // current locale, so a server message in another wording falls
                                // through to the toast.
                                if (errmsg.equalsIgnoreCase(ctx.getString(R.string.onlyStudentCanLike)))
                                {
                                    showWhoLiked();
                                }
                                else
                                {
                                    Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Response response)
                {
                    Log.e(TAG, "onFailure: " + response.toString());
                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            });

            postLikeCall.execute(likeUrl);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Posts a comment on this notice. On success the whole notice is fetched again, so the comment
     * count, the is-commented icon and the comment list all come from the server rather than being
     * patched here.
     */
    private void postComment(String exposeComment)
    {
        try
        {
            String url = BackEnd.postCommentToNoticeUrl();
            JSONObject object = new JSONObject();
            object.put("nid", noticeBoardModel.getId());
            // The comment is URL-encoded before it goes into the JSON body, e.g. "a b" is sent as
            // "a+b". UTF-8 is a charset every Java platform must support, so the
            // UnsupportedEncodingException catch exists only because the exception is declared.
            object.put("description", URLEncoder.encode(exposeComment, "UTF-8"));

            if (postCommentCall != null && !postCommentCall.isCancelled())
            {
                postCommentCall.cancel(true);
            }

            postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener()
            {
                @Override
                public void onSuccess(Response response)
                {
                    if (response != null)
                    {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String message = response.getResponseBody();

                        try
                        {
                            JSONObject object1 = new JSONObject(message);

                            if (object1.getInt("error") == 0)
                            {
                                Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                // A fresh fetch also sends "NOTICE_SEEN" again when it succeeds,
                                // in addition to the "NOTICE_LIST_UPDATED" broadcast on the next
                                // line.
                                getSingleNoticeBoard(noticeBoardModel.getId());
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("NOTICE_LIST_UPDATED"));
                            }
                            else
                            {
                                String errmsg;

                                if (object1.has("errmsg"))
                                {
                                    errmsg = object1.getString("errmsg");
                                }
                                else
                                {
                                    errmsg = ctx.getString(R.string.something_went_wrong);
                                }

                                Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Response response)
                {
                    if (response != null)
                    {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            postCommentCall.execute(url);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void downloadClick(AttachmentModel attachmentModel, int pos)
    {
        this.attachPos = pos;

        // Without the write-storage permission, the first tap only asks for it; the download then
        // starts from onRequestPermissionsResult. The request code must match the one checked
        // there.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return;
        }

        // Any extension containing "pdf" counts as a PDF, e.g. ".PDF" or "pdf". A PDF already on
        // disk is opened instead of being downloaded again, while other types are downloaded every
        // time.
        if (attachmentModel.getExtension().toLowerCase().contains("pdf"))
        {
            if (Constants.isPdfFileDownloaded(attachmentModel.getFileUrl()) != null)
            {
                Constants.openFile(Constants.isPdfFileDownloaded(attachmentModel.getFileUrl()), ctx);
            }
            else
            {
                Constants.downloadFile(ctx, attachmentModel);
            }
        }
        else
        {
            Constants.downloadFile(ctx, attachmentModel);
        }
    }

    /**
     * Image taps open the photo viewer over only the image attachments, with the start index
     * remapped to that shorter list. Other types, and pos -1, do nothing here. Image types are
     * exactly ".jpeg", ".jpg" and ".png", with the dot and ignoring case.
     */
    @Override
    public void onItemClicked(int pos)
    {
        if (pos > -1)
        {
            String ext = noticeBoardModel.getAttachmentList().get(pos).getExtension();

            if (ext.equalsIgnoreCase(".jpeg") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".png"))
            {
                List<AttachmentModel> photoArray = new ArrayList<>();

                for (int i = 0; i < noticeBoardModel.getAttachmentList().size(); i++)
                {
                    String curExt = noticeBoardModel.getAttachmentList().get(i).getExtension();

                    if (curExt.equalsIgnoreCase(".jpeg") || curExt.equalsIgnoreCase(".jpg") || curExt.equalsIgnoreCase(".png"))
                    {
                        photoArray.add(noticeBoardModel.getAttachmentList().get(i));
                    }
                }

                if (photoArray.size() > 0)
                {
                    // Example: attachments [a.pdf, b.jpg, c.png] tapped at pos 2 give photoArray
                    // [b, c], and indexOf gives a start index of 1.
                    startActivity(new Intent(ctx, AttachmentPhotoViewer.class)
                            .putExtra("list", (Serializable) photoArray)
                            .putExtra("pos", photoArray.indexOf(noticeBoardModel.getAttachmentList().get(pos))));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Only the request from downloadClick is handled. A denial, or an empty result from a
        // cancelled request, does nothing.
        if (requestCode == Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE)
        {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                // Uses the attachPos stored by downloadClick. This path always downloads, because
                // it skips downloadClick's check for a PDF that is already on disk.
                Constants.downloadFile(ctx, noticeBoardModel.getAttachmentList().get(attachPos));
            }
        }
    }

    /**
     * Pins the notice through the shared pin endpoint with section "notice_board" and status "1".
     * The progress dialog is shown only while the activity is not finishing. The parameter is the
     * same model object that onClick passes from the field, and it is final so the listener can
     * change it.
     */
    private void addToPin(final NoticeBoardModel noticeBoardModel)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("section", "notice_board");
            object.put("section_id", noticeBoardModel.getId());
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("status", "1");

            if (postPinCall != null && !postPinCall.isCancelled())
            {
                postPinCall.cancel(true);
            }

            Log.e(TAG, "addToPinJson: " + object.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());

            final Dialog dialog = Constants.getProgressDialog(ctx, "");

            if (!getActivity().isFinishing())
            {
                dialog.show();
            }

            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener()
            {
                @Override
                public void onSuccess(Response response)
                {
                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }

                    if (response != null)
                    {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String message = response.getResponseBody();

                        try
                        {
                            JSONObject object1 = new JSONObject(message);
                            if (object1.getInt("error") == 0)
                            {
                                // The icon is set directly and then drawn again by initLayout from
                                // isPined 1, so both give the same result.
                                ivPin.setImageResource(R.drawable.ic_pin_added);
                                noticeBoardModel.setIsPined(1);

                                Toast.makeText(ctx, "Notice pined successfully", Toast.LENGTH_SHORT).show();
                                initLayout();
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("NOTICE_LIST_UPDATED"));
                            }
                            else
                            {
                                String errmsg;

                                if (object1.has("errmsg"))
                                {
                                    errmsg = object1.getString("errmsg");
                                }
                                else
                                {
                                    errmsg = ctx.getString(R.string.something_went_wrong);
                                }

                                Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response)
                {
                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }

                    if (response != null)
                    {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            postPinCall.execute(BackEnd.ADD_TO_PIN_URL());
        }
        catch (JSONException e)
        {
            Log.i(TAG, "addToPinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unpins the notice through the same endpoint as addToPin, sending status "0" instead of "1".
     * On success it resets the icon and isPined to 0, redraws and broadcasts.
     */
    private void removeFromPin(NoticeBoardModel noticeBoardModel)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("section", "notice_board");
            object.put("section_id", noticeBoardModel.getId());
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("status", "0");

            if (removePinCall != null && !removePinCall.isCancelled())
            {
                removePinCall.cancel(true);
            }

            Log.e(TAG, "removePinJson: " + object.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());

            final Dialog dialog = Constants.getProgressDialog(ctx, "");

            if (!getActivity().isFinishing())
            {
                dialog.show();
            }

            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener()
            {
                @Override
                public void onSuccess(Response response)
                {
                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }

                    if (response != null)
                    {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String message = response.getResponseBody();

                        try
                        {
                            JSONObject object1 = new JSONObject(message);
                            if (object1.getInt("error") == 0)
                            {
                                ivPin.setImageResource(R.drawable.ic_push_pin);
                                Toast.makeText(ctx, "Notice unpin successfully", Toast.LENGTH_SHORT).show();
                                noticeBoardModel.setIsPined(0);
                                initLayout();
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("NOTICE_LIST_UPDATED"));
                            }
                            else
                            {
                                String errmsg;

                                if (object1.has("errmsg"))
                                {
                                    errmsg = object1.getString("errmsg");
                                }
                                else
                                {
                                    errmsg = ctx.getString(R.string.something_went_wrong);
                                }

                                Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response)
                {
                    if (dialog != null && dialog.isShowing())
                    {
                        dialog.dismiss();
                    }

                    if (response != null)
                    {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        }
        catch (JSONException e)
        {
            Log.i(TAG, "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Fetches the full notice and overwrites the shared model's fields, attachments, comments with
     * their replies, staff and students, then redraws and rebinds the attachment list. It runs
     * once on every view creation and again after each comment is posted.
     */
    private void getSingleNoticeBoard(String noticeId)
    {
        try
        {
            JSONObject object = new JSONObject();
            object.put("nid", noticeId);
            object.put("session_code", Constants.appData.getActiveSessionCode());

            if (singleNoticeBoardCall != null && !singleNoticeBoardCall.isCancelled())
            {
                singleNoticeBoardCall.cancel(true);
            }

            Log.e(TAG, "singleNoticeBoardInformation: " + object.toString() + " NoticeBoardUrl: " + BackEnd.GET_SINGLE_NOTICE_BOARD_EDIT_URL());

            singleNoticeBoardCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener()
            {
                @Override
                public void onSuccess(Response response)
                {
                    if (response != null)
                    {
                        String message = response.getResponseBody();

                        try
                        {
                            JSONObject jsonObject = new JSONObject(message);
                            // error is read with getString, so a numeric 0 and the string "0" both
                            // count as success.
                            if (jsonObject.getString("error").equals("0"))
                            {
                                if (jsonObject.has("response"))
                                {
                                    JSONObject resObject = jsonObject.getJSONObject("response");
                                    // Fields are set one by one, and any missing key throws
                                    // JSONException, which is only logged. The fields set before
                                    // the missing one keep their new values, but the screen is not
                                    // redrawn.
                                    noticeBoardModel.setId(resObject.getString("id"));
                                    noticeBoardModel.setIsPined(resObject.getInt("pin_enabled"));
                                    noticeBoardModel.setPostedOn(resObject.getString("posted_on"));
                                    noticeBoardModel.setSubject(resObject.getString("subject"));
                                    noticeBoardModel.setPostedOnEdit(resObject.getString("posted_on_edit"));
                                    noticeBoardModel.setCommentEnabled(resObject.getString("comment_enable"));
                                    noticeBoardModel.setCategory(resObject.getString("category"));
                                    noticeBoardModel.setCategoryCol(resObject.getString("category_bg_color"));
                                    noticeBoardModel.setSessionCode(resObject.getString("session_code"));
                                    noticeBoardModel.setDescription(resObject.getString("description"));

                                    // An empty can_comment is treated as 0. Otherwise getInt
                                    // parses it, e.g. "1" becomes 1.
                                    if (resObject.getString("can_comment").equalsIgnoreCase(""))
                                    {
                                        noticeBoardModel.setCanComment(0);
                                    }
                                    else
                                    {
                                        noticeBoardModel.setCanComment(resObject.getInt("can_comment"));
                                    }

                                    noticeBoardModel.setTotalLikes(resObject.getInt("total_like"));
                                    noticeBoardModel.setIsUserLiked(resObject.getInt("is_user_liked"));
                                    noticeBoardModel.setIsUserComment(resObject.getInt("is_user_comment"));
                                    noticeBoardModel.setPublishedBy(resObject.getString("published_by"));
                                    noticeBoardModel.setApprovedBy(resObject.getString("approved_by"));
                                    noticeBoardModel.setApproved(resObject.getString("approved"));
                                    noticeBoardModel.setCanReply(resObject.getInt("can_reply"));
                                    noticeBoardModel.setIsDraft(resObject.getInt("is_draft"));
                                    noticeBoardModel.setDocumentCount(resObject.getString("documents_count"));
                                    noticeBoardModel.setCommentCount(resObject.getString("comment_count"));

                                    // Attachment array //////////////////////////////////////////////////////////////////
                                    JSONArray attachmentArray = resObject.getJSONArray("document");
                                    int total = attachmentArray.length();
                                    List<AttachmentModel> attachmentList = new ArrayList<>();
                                    for (int i = 0; i < total; i++)
                                    {
                                        AttachmentModel model = new AttachmentModel();
                                        JSONObject object1 = attachmentArray.getJSONObject(i);
                                        model.setName(object1.getString("oname"));
                                        model.setExtension(object1.getString("ext"));
                                        model.setFileUrl(object1.getString("file_url"));
                                        attachmentList.add(model);
                                    }
                                    noticeBoardModel.setAttachmentList(attachmentList);

                                    //--- Comment //--------------------
                                    int totalCommentList = resObject.getJSONArray("comment").length();
                                    JSONArray commentListArray = resObject.getJSONArray("comment");
                                    List<CommentModel> commentList = new ArrayList<>();

                                    for (int i = 0; i < totalCommentList; i++)
                                    {
                                        JSONObject object1 = commentListArray.getJSONObject(i);
                                        CommentModel model = new CommentModel();
                                        model.setCommentId(object1.getString("id"));
                                        model.setDescription(object1.getString("description"));
                                        model.setUserName(object1.getJSONObject("user").getString("name"));
                                        model.setUserId(object1.getJSONObject("user").getString("id"));
                                        model.setTime(object1.getString("time"));
                                        model.setCanCommentEdit(object1.getInt("can_comment_edit"));
                                        model.setCanCommentDelete(object1.getInt("can_comment_delete"));

                                        // -------- Reply -----------------//
                                        JSONArray replyArray = object1.getJSONArray("reply");
                                        int totalReplySize = replyArray.length();
                                        List<ReplyModel> replyList = new ArrayList<>();
                                        for (int j = 0; j < totalReplySize; j++)
                                        {
                                            JSONObject object2 = replyArray.getJSONObject(j);
                                            ReplyModel replyModel = new ReplyModel();
                                            replyModel.setReplyId(object2.getString("id"));
                                            replyModel.setReplyDescription(object2.getString("description"));
                                            replyModel.setRepliedBy(object2.getJSONObject("user").getString("name"));
                                            // replyTime is set twice and the value from updated_at
                                            // wins. The user's last_modified must still be
                                            // present, or the whole parse fails.
                                            replyModel.setReplyTime(object2.getJSONObject("user").getString("last_modified"));
                                            replyModel.setReplyTime(object2.getString("updated_at"));
                                            replyList.add(replyModel);
                                        }

                                        model.setList(replyList);
                                        commentList.add(model);
                                    }
                                    noticeBoardModel.setCommentList(commentList);

                                    //------- Staff List --------------------------------------------------------------------------//
                                    int staffListTotal = resObject.getJSONArray("staff").length();
                                    JSONArray staffListArray = resObject.getJSONArray("staff");
                                    List<StaffModel> staffList = new ArrayList<>();

                                    for (int i = 0; i < staffListTotal; i++)
                                    {
                                        JSONObject object1 = staffListArray.getJSONObject(i);
                                        StaffModel model = new StaffModel();
                                        model.setId(object1.getString("id"));
                                        model.setName(object1.getString("name"));
                                        staffList.add(model);
                                    }
                                    noticeBoardModel.setStaffList(staffList);

                                    //------- Student List --------------------------------------------------------------------------//
                                    int studentListTotal = resObject.getJSONArray("student").length();
                                    JSONArray studentListArray = resObject.getJSONArray("student");
                                    List<StudentModel> studentList = new ArrayList<>();

                                    for (int i = 0; i < studentListTotal; i++)
                                    {
                                        JSONObject object1 = studentListArray.getJSONObject(i);
                                        StudentModel model = new StudentModel();
                                        model.setId(object1.getString("id"));
                                        model.setName(object1.getString("name"));
                                        studentList.add(model);
                                    }

                                    noticeBoardModel.setStudentList(studentList);

                                    // Notice Details Load
                                    initLayout();
                                    adapter = new RvDetailsAttachmentAdapter(noticeBoardModel.getAttachmentList(), NoticeDetails.this);
                                    rvAttachment.setLayoutManager(new LinearLayoutManager(ctx));
                                    rvAttachment.setAdapter(adapter);

                                    // Sends the notice's list position so listeners can mark it as
                                    // seen. This happens only when the parse reaches this point
                                    // without an exception.
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("NOTICE_SEEN").putExtra("pos", nbIndex));
                                }
                                else
                                {
                                    String errmsg;

                                    if (jsonObject.has("errmsg"))
                                    {
                                        errmsg = jsonObject.getString("errmsg");
                                    }
                                    else
                                    {
                                        errmsg = ctx.getString(R.string.something_went_wrong);
                                    }

                                    Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response)
                {
                    if (response != null)
                    {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, response.getResponseMessage() + " " + response.getResponseCode(), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // executeOnExecutor with THREAD_POOL_EXECUTOR lets this fetch run alongside the other
            // requests, which use execute() and so queue on AsyncTask's serial executor.
            singleNoticeBoardCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SINGLE_NOTICE_BOARD_URL());
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            Log.e(TAG, "singleNoticeBoardInformation: " + e.getLocalizedMessage());
        }
    }

    /**
     * Loads who liked this notice, with "type" "nb" and the notice id, and shows the result in a
     * dialog. It runs only when the device is online and is reached only from postLike's
     * onlyStudentCanLike branch.
     */
    private void showWhoLiked()
    {
        if (Constants.isOnline(ctx))
        {
            try
            {
                JSONObject object = new JSONObject();
                object.put("type", "nb");
                object.put("object_id", noticeBoardModel.getId());

                Log.e(TAG, "showWhoLiked: " + object.toString() + " URl: " + BackEnd.SHOW_LIKED_STUDENT_URL());

                if (showWhoLikedCall != null && !showWhoLikedCall.isCancelled())
                {
                    showWhoLikedCall.cancel(true);
                }

                final Dialog dialog = Constants.getProgressDialog(ctx, "");

                if (dialog != null)
                {
                    dialog.show();
                }

                showWhoLikedCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener()
                {
                    @Override
                    public void onSuccess(Response response)
                    {
                        if (dialog.isShowing())
                        {
                            dialog.dismiss();
                        }

                        if (response != null)
                        {
                            Log.e(TAG, "onSuccess: " + response.toString());

                            String message = response.getResponseBody();

                            try
                            {
                                JSONObject jsonObject = new JSONObject(message);

                                if (jsonObject.getInt("error") == 0)
                                {
                                    JSONArray responseArray = jsonObject.getJSONArray("response");
                                    List<WhoLikedModel> list = new ArrayList<>();

                                    // count is read once from the array length. Each entry needs
                                    // id, class, section, roll, name, like and is_seen, or the
                                    // parse stops and is only logged.
                                    for (int i = 0, count = responseArray.length(); i < count; i++)
                                    {
                                        WhoLikedModel model = new WhoLikedModel();
                                        model.setId(responseArray.getJSONObject(i).getString("id"));
                                        model.setClassName(responseArray.getJSONObject(i).getString("class"));
                                        model.setSec(responseArray.getJSONObject(i).getString("section"));
                                        model.setRoll(responseArray.getJSONObject(i).getString("roll"));
                                        model.setName(responseArray.getJSONObject(i).getString("name"));
                                        model.setIsLike(responseArray.getJSONObject(i).getString("like"));
                                        model.setIsSeen(responseArray.getJSONObject(i).getInt("is_seen"));
                                        list.add(model);
                                    }

                                    showWhoLikedDialog(list, "like");
                                }
                                else
                                {
                                    String errmsg;

                                    if (jsonObject.has("errmsg"))
                                    {
                                        errmsg = jsonObject.getString("errmsg");
                                    }
                                    else
                                    {
                                        errmsg = ctx.getString(R.string.something_went_wrong);
                                    }

                                    Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                            catch (JSONException e)
                            {
                                e.printStackTrace();
                                Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response)
                    {
                        if (dialog.isShowing())
                        {
                            dialog.dismiss();
                            Log.e(TAG, "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                showWhoLikedCall.execute(BackEnd.SHOW_LIKED_STUDENT_URL());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                Log.e(TAG, "addHWLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Lists who liked the notice in a dialog that only its buttons can close. OK and Cancel both
     * just dismiss it. The header reads "Like" for type "like" and "Status" for any other type,
     * and the same type is passed on to WhoLikedAdapter.
     */
    private void showWhoLikedDialog(List<WhoLikedModel> list, String type)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = getLayoutInflater();
        View dialog = inflater.inflate(R.layout.dialog_who_liked, null);

        builder.setView(dialog);
        builder.setCancelable(false);

        final AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();

        TextView tvLike = dialog.findViewById(R.id.tvLike);
        if (type.equalsIgnoreCase("like"))
        {
            tvLike.setText("Like");
        }
        else
        {
            tvLike.setText("Status");
        }

        RecyclerView rvWhoLiked = dialog.findViewById(R.id.rvWhoLiked);
        TextView btOk = dialog.findViewById(R.id.btOk);
        TextView btCancel = dialog.findViewById(R.id.btCancel);

        rvWhoLiked.setLayoutManager(new LinearLayoutManager(ctx));
        rvWhoLiked.setAdapter(new WhoLikedAdapter(list, ctx, type));

        btCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                alertDialog.dismiss();
            }
        });
    }
}
