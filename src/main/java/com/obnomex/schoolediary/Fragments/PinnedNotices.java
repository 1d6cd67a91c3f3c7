/*
 * Shows the current session's pinned notices as a paged list loaded from the backend, and lets the
 * user open, like or unpin each one. Each fetch posts the active session code to a page-numbered
 * URL and keeps only items whose pin_enabled is 1. It clears the shared list on page 1 and appends
 * on later pages, then the adapter redraws. pageNum, lastPage and lastIndex carry paging state
 * between the swipe-to-refresh handler, the end-of-list scroll listener and the response handler.
 * Like, comment and unpin requests post JSON, and on a successful reply they change the matching
 * model and refresh the adapter. The host must implement Communicator, and the views must be
 * looked up in onCreateView before any request runs.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvNoticeBoardAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.NoticeBoardModel;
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
 * Acts as the adapter's click helper, so every row callback arrives here with the adapter position
 * of the tapped row.
 */
public class PinnedNotices extends Fragment implements RvNoticeBoardAdapter.OnClickHelper {
    private Context ctx;
    private View view;
    private RecyclerView rvPinnedNotices;
    /**
     * Shared by the adapter and every response handler; it is final so the adapter always keeps
     * the same list object, which the handlers clear, append to or remove from.
     */
    private final List<NoticeBoardModel> list = new ArrayList<>();
    private RvNoticeBoardAdapter adapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * pageNum is the page the next fetch asks for, lastPage is the server's last page and
     * lastIndex is where the list scrolls after a reload. For example, a reply with current 2 and
     * last 3 leaves pageNum 3 and lastPage 3, so one more fetch is allowed; after page 3 pageNum
     * becomes 4 and the scroll listener stops asking.
     */
    private int pageNum = 1, lastPage = 1, lastIndex = 0;
    /**
     * Each request kind keeps its own handle, so starting a new request first cancels one of the
     * same kind that is still running.
     */
    private AsyncCall postGetAllNoticeBoardInformationCall;
    private AsyncCall postLikeCall, postRemoveLikeCall, postCommentCall;
    private AsyncCall postPinCall, removePinCall;
    /**
     * Replaced each time onViewCreated runs; the scroll listener reads it to find the last fully
     * visible row.
     */
    private LinearLayoutManager lm;
    private SkeletonScreen skeletonScreen;
    private TextView tvNodata;
    private Communicator communicator;
    /**
     * Progress dialog for list fetches, created once on the first fetch and reused after that; the
     * comment and unpin requests make their own local dialogs instead.
     */
    Dialog dialog;

    public PinnedNotices() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Keeps the context for toasts, dialogs and the adapter; the cast below throws
        // ClassCastException if the host does not implement Communicator.
        ctx = context;
        communicator = (Communicator) ctx;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pinned_notices, container, false);
            // Must run before the refresh listener and the fetch, which both use refreshLayout and
            // rvPinnedNotices.
            initViews();
            initClicks();

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resets paging so the reply to this request is treated as page 1, which
                    // clears the list, and so the list then scrolls back to the top.
                    pageNum = 1;
                    lastIndex = 0;
                    postGetAllNoticeBoardInformation();
                }
            });
            // First load; pageNum is 1 here, so the skeleton placeholder is shown.
            postGetAllNoticeBoardInformation();
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs after every onCreateView, so the adapter and a new scroll listener,
        // replacing the old one, are set up each time around the same list.
        if (adapter == null) adapter = new RvNoticeBoardAdapter(list, this, ctx);
        // The layout manager is kept in lm because the scroll listener below needs it to find
        // positions.
        rvPinnedNotices.setLayoutManager(lm = new LinearLayoutManager(ctx));
        rvPinnedNotices.setAdapter(adapter);

        rvPinnedNotices.clearOnScrollListeners();
        rvPinnedNotices.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once pageNum has gone past lastPage, scrolling no longer starts any fetch.
                if (pageNum <= lastPage) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // A fetch starts only when scrolling stops with the final row fully
                        // visible. For example, with 10 rows and index 9 visible, lastIndex
                        // becomes 9, so after the redraw the list scrolls back to that row.
                        int index = lm.findLastCompletelyVisibleItemPosition();
                        if (index == list.size() - 1) {
                            lastIndex = index;
                            postGetAllNoticeBoardInformation();
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks the views up in the cached view; these ids must exist in fragment_pinned_notices.
     */
    private void initViews() {
        rvPinnedNotices = view.findViewById(R.id.rvPinnedNotices);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        tvNodata = view.findViewById(R.id.tvNoData);
    }

    private void initClicks() {
    }

    /**
     * Position -1 means no valid adapter position and is ignored. Otherwise the tapped model goes
     * into a Bundle as a Serializable under "NoticeBoardModel", and the details fragment is handed
     * to the host through Communicator.
     */
    @Override
    public void onOpenClicked(int position) {
        if (position > -1) {
            NoticeDetails noticeDetails = new NoticeDetails();
            Bundle bundle = new Bundle();
            bundle.putSerializable("NoticeBoardModel", list.get(position));
            noticeDetails.setArguments(bundle);
            communicator.openFragment(noticeDetails, "NoticeDetails");
        }
    }

    public void onCardClicked(int position) {

    }

    public void onAttachmentClicked(int position) {

    }

    /**
     * A value of 0 for getIsUserLiked sends an add and any other value sends a remove. Both go
     * through postLike, and the local flag and count change only after the server reports success.
     */
    public void onLikeClicked(int position) {
        if (position > -1) {
            if (list.get(position).getIsUserLiked() == 0) {
                postLike(position, "ADD_LIKE");
            } else {
                postLike(position, "REMOVE_LIKE");
            }
        }
    }

    @Override
    public void onCommentClicked(int position) {

    }

    @Override
    public void onReminderClicked(int position) {
    }

    /**
     * Every row on this screen is pinned, so the pin button here always unpins.
     */
    @Override
    public void onPinClicked(int position) {
        if (position > -1) {
            removeFromPin(position);
        }
    }

    /**
     * Loads page pageNum of notices. When the device is offline it only stops the refresh spinner
     * and shows a toast, and sends no request.
     */
    private void postGetAllNoticeBoardInformation() {
        if (Constants.isOnline(ctx)) {
            try {

                // The first fetch runs from onCreateView before onViewCreated, so the adapter may
                // not exist yet; making it here means onViewCreated reuses the same instance. The
                // skeleton stands in for the rows until a reply arrives.
                if (pageNum == 1) {
                    if (adapter == null) adapter = new RvNoticeBoardAdapter(list, this, ctx);
                    skeletonScreen = Skeleton.bind(rvPinnedNotices)
                            .adapter(adapter)
                            .duration(800)
                            .shimmer(true)
                            .angle(30)
                            .color(R.color.white)
                            .show();
                }

                JSONObject json = new JSONObject();
                // The body carries only the active session code; the page number goes in the URL.
                json.put("scode", Constants.appData.getActiveSessionCode());

                // Cancels an earlier fetch that is still running, so two page replies don't both
                // append to the list.
                if (postGetAllNoticeBoardInformationCall != null
                        && !postGetAllNoticeBoardInformationCall.isCancelled()) {
                    postGetAllNoticeBoardInformationCall.cancel(true);
                }
                // An existing dialog is dismissed and then shown again. It stays hidden while the
                // swipe spinner is already showing or while the activity is finishing.
                if (dialog == null) {
                    dialog = Constants.getProgressDialog(ctx, "");
                } else {
                    dialog.dismiss();
                }
                if (!refreshLayout.isRefreshing() && !getActivity().isFinishing()) {
                    dialog.show();
                }

                // Sends a POST with the auth and DB tokens from Constants.appData and the JSON
                // body; the listener below gets the reply.
                postGetAllNoticeBoardInformationCall = new AsyncCall(true,
                        Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                        "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Loading indicators are cleared first on every reply, whatever the body
                        // holds.
                        if (skeletonScreen != null) skeletonScreen.hide();
                        refreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        if (response != null) {
                            Log.e("TAG", "onSuccess: " + response.toString());
                            String responseBody = response.getResponseBody();
                            try {
                                JSONObject json = new JSONObject(responseBody);
                                if (json.getString("error").equals("0")) {
                                    // Paging values come from the server's paginationData, so
                                    // pageNum follows the page actually returned.
                                    pageNum = json.getJSONObject("paginationData").getInt("current");
                                    lastPage = json.getJSONObject("paginationData").getInt("last");
                                    if (json.has("response")) {
                                        JSONArray array = json.getJSONObject("response")
                                                .getJSONArray("noticeinfo");
                                        int arraySize = array.length();
                                        // Only a page-1 reply replaces the list; later pages
                                        // append, which keeps earlier rows above the new ones.
                                        if (pageNum == 1) list.clear();
                                        for (int i = 0; i < arraySize; i++) {
                                            JSONObject object = array.getJSONObject(i);
                                            // Items that are not pinned are skipped, so a page can
                                            // add fewer rows than the array holds, or none at all.
                                            if (object.getInt("pin_enabled") == 1) {
                                                NoticeBoardModel noticeBoardModel = new NoticeBoardModel();
                                                noticeBoardModel.setId(object.getString("id"));
                                                noticeBoardModel.setIsPined(object.getInt("pin_enabled"));
                                                noticeBoardModel.setPostedOn(object.getString("posted_on"));
                                                noticeBoardModel.setSubject(object.getString("subject"));
                                                noticeBoardModel.setPostedOnEdit(object.getString("posted_on_edit"));
                                                noticeBoardModel.setCommentEnabled(object.getString("comment_enable"));
                                                noticeBoardModel.setCategory(object.getString("category"));
                                                noticeBoardModel.setCategoryCol(object.getString("category_bg_color"));
                                                noticeBoardModel.setSessionCode(object.getString("session_code"));
                                                // An empty can_comment becomes 0 because getInt
                                                // would throw on an empty string. Any other missing
                                                // or non-numeric field throws JSONException; rows
                                                // already added stay, but pageNum is not advanced
                                                // and the redraw and visibility updates below are
                                                // skipped.
                                                if (object.getString("can_comment")
                                                        .equalsIgnoreCase("")) {
                                                    noticeBoardModel.setCanComment(0);
                                                } else {
                                                    noticeBoardModel.setCanComment(object.getInt("can_comment"));
                                                }
                                                noticeBoardModel.setTotalLikes(object.getInt("total_like"));
                                                noticeBoardModel.setIsUserLiked(object.getInt("is_user_liked"));
                                                noticeBoardModel.setIsUserComment(object.getInt(
                                                        "is_user_comment"));
                                                noticeBoardModel.setPublishedBy(object.getString("published_by"));
                                                noticeBoardModel.setApprovedBy(object.getString("approved_by"));
                                                noticeBoardModel.setApproved(object.getString("approved"));
                                                noticeBoardModel.setCanReply(object.getInt("can_reply"));
                                                noticeBoardModel.setIsDraft(object.getInt("is_draft"));
                                                noticeBoardModel.setDocumentCount(object.getString(
                                                        "documents_count"));
                                                noticeBoardModel.setCommentCount(object.getString(
                                                        "comment_count"));

                                                list.add(noticeBoardModel);
                                            }
                                        }
                                        // Points at the next page, so a reply with current 1
                                        // leaves pageNum 2.
                                        pageNum = pageNum + 1;
                                    }

                                } else {
                                    // An error reply for page 1 empties the list, so the no-data
                                    // text appears instead of stale rows.
                                    if (pageNum == 1) {
                                        list.clear();
                                    }
                                }
                                // Switches between the list and the no-data text according to how
                                // many rows are now held.
                                if (list.size() == 0) {
                                    rvPinnedNotices.setVisibility(View.GONE);
                                    tvNodata.setVisibility(View.VISIBLE);
                                } else {
                                    rvPinnedNotices.setVisibility(View.VISIBLE);
                                    tvNodata.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                                // After the redraw the list jumps to the row remembered by the
                                // scroll listener, or to the top after a first load or refresh.
                                rvPinnedNotices.scrollToPosition(lastIndex);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("TAG", "onSuccess: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // On failure the rows already loaded stay. The toast appears only when a
                        // response object was given.
                        if (skeletonScreen != null) skeletonScreen.hide();
                        refreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        if (list.size() < 1) {
                            rvPinnedNotices.setVisibility(View.GONE);
                            tvNodata.setVisibility(View.VISIBLE);
                        } else {
                            rvPinnedNotices.setVisibility(View.VISIBLE);
                            tvNodata.setVisibility(View.GONE);
                        }
                        if (response != null) {
                            Log.e("TAG", "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Runs on the thread-pool executor rather than the serial one that plain execute
                // uses, so it does not wait behind the other AsyncTasks started here.
                postGetAllNoticeBoardInformationCall.executeOnExecutor(
                        AsyncTask.THREAD_POOL_EXECUTOR,
                        BackEnd.postGetAllNoticeBoardInformationUrl(pageNum));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("TAG", "postGetAllNoticeBoardInformation: " + e.getLocalizedMessage());
            }
        } else {
            refreshLayout.setRefreshing(false);
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * status "ADD_LIKE" sends "1" and anything else sends "0" to the same endpoint. If error is 0
     * and response is "success", the flag is flipped and the count changes by one; for example, an
     * add on a notice with 4 likes leaves 5 likes and isUserLiked 1.
     */
    private void postLike(int pos, String status) {
        try {
            JSONObject json = new JSONObject();
            json.put("nid", list.get(pos).getId());

            if (status.equalsIgnoreCase("ADD_LIKE")) {
                json.put("status", "1");
            } else {
                json.put("status", "0");
            }
            Log.e("School eDiary",
                    "postLike: " + json.toString() + " PostLikeUrl: " + BackEnd.postNoticeLikeUrl());
            // A second tap before the first reply cancels the first like request.
            if (postLikeCall != null && !postLikeCall.isCancelled()) {
                postLikeCall.cancel(true);
            }
            postLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", json.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (response != null) {
                                Log.e("School eDiary", "onSuccess: " + response.toString());

                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject json = new JSONObject(responseBody);
                                    // A non-zero error shows the server's errmsg if present,
                                    // otherwise the generic message.
                                    if (json.getInt("error") == 0) {
                                        String res = json.getString("response");
                                        if (res.equals("success")) {
                                            if (status.equalsIgnoreCase("ADD_LIKE")) {
                                                list.get(pos).setIsUserLiked(1);
                                                list.get(pos).setTotalLikes(list.get(pos).getTotalLikes() +
                                                        1);
                                            } else {
                                                list.get(pos).setIsUserLiked(0);
                                                list.get(pos).setTotalLikes(list.get(pos).getTotalLikes() -
                                                        1);
                                            }
                                            // Redraws every row, since only the one model changed
                                            // and no single-item notify is used.
                                            adapter.notifyDataSetChanged();
                                        }
                                    } else {
                                        String errmsg = "";
                                        if (json.has("errmsg")) {
                                            errmsg = json.getString("errmsg");
                                        } else {
                                            errmsg = ctx.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
            // Uses plain execute, so it runs on AsyncTask's default serial executor.
            postLikeCall.execute(BackEnd.postNoticeLikeUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the notice id to a separate remove-like endpoint. On success it lowers the count
     * by one and calls postGetAllNoticeBoardInformation with whatever paging state is current.
     */
    private void postRemoveLike(int pos) {
        try {
            JSONObject json = new JSONObject();
            json.put("nid", list.get(pos).getId());

            Log.e("School eDiary", "postRemoveLikeCall: " + json.toString());
            if (postRemoveLikeCall != null && !postRemoveLikeCall.isCancelled()) {
                postRemoveLikeCall.cancel(true);
            }

            postRemoveLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", json.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (response != null) {
                                Log.e("School eDiary", "onSuccess: " + response.toString());
                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject json = new JSONObject(responseBody);
                                    if (json.getInt("error") == 0) {
                                        String res = json.getString("response");
                                        if (res.equals("success")) {
                                            // Local state is changed before the refetch, so the
                                            // row shows the new count even if the refetch fails.
                                            list.get(pos).setIsUserLiked(0);
                                            list.get(pos).setTotalLikes(list.get(pos).getTotalLikes() -
                                                    1);
                                            postGetAllNoticeBoardInformation();
                                        }
                                    } else {
                                        String errmsg = "";
                                        if (json.has("errmsg")) {
                                            errmsg = json.getString("errmsg");
                                        } else {
                                            errmsg = ctx.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            postRemoveLikeCall.execute(BackEnd.postRemoveLikeUrl());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "postRemoveLikeJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a dialog that the back button or a tap outside cannot close, so it ends only through
     * OK or Cancel.
     */
    private void showCommentDialog(NoticeBoardModel noticeModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View commentView = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(commentView);
        builder.setCancelable(false);
        Dialog commentDialog = builder.create();
        commentDialog.setCanceledOnTouchOutside(false);
        commentDialog.show();

        EditText etComment = commentView.findViewById(R.id.etComment);
        TextView btOk = commentView.findViewById(R.id.btOk);
        TextView btCancel = commentView.findViewById(R.id.btCancel);

        // OK does nothing while the field is empty. Otherwise, after a 240 ms delay on the main
        // thread, it sends the trimmed text and closes the dialog.
        btOk.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(etComment.getText())) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postComment(noticeModel, etComment.getText().toString().trim());
                        commentDialog.dismiss();
                    }
                }, 240);
            }
        });

        // Cancel closes the dialog after the same 240 ms delay and sends nothing.
        btCancel.setOnClickListener(v -> {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    commentDialog.dismiss();
                }
            }, 240);
        });

    }

    /**
     * Posts a comment with the notice id as nid and the text as description; the model passed in
     * is changed directly on success.
     */
    private void postComment(NoticeBoardModel noticeBoardModel, String comment) {
        try {
            JSONObject json = new JSONObject();
            json.put("nid", noticeBoardModel.getId());
            json.put("description", comment);

            if (postCommentCall != null && !postCommentCall.isCancelled()) {
                postCommentCall.cancel(true);
            }

            Log.e("School eDiary", "postCommentJson: " +
                    json.toString() + " postCommentUrl: " + BackEnd.postCommentToNoticeUrl());

            // This local dialog hides the field dialog, so a comment request never touches the
            // list fetch's progress dialog.
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing())
                dialog.show();

            postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", json.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            // Each callback dismisses its own dialog before reading the reply, so
                            // the dialog closes even when parsing fails.
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onSuccess: " + response.toString());

                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject json = new JSONObject(responseBody);
                                    if (json.getInt("error") == 0) {
                                        Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                        // Only the model object changes; the adapter is not told,
                                        // so rows show the change only when they are next bound.
                                        noticeBoardModel.setCanComment(1);
                                    } else {
                                        String errmsg = "";
                                        if (json.has("errmsg")) {
                                            errmsg = json.getString("errmsg");
                                        } else {
                                            errmsg = ctx.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("School eDiary",
                                            "onSuccessJsonEx: " + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                                Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            postCommentCall.execute(BackEnd.postCommentToNoticeUrl());
        } catch (JSONException e) {
            Log.i("School eDiary", "postCommentJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Posts status "0" for this notice in the notice_board section of the active session, using
     * the pin endpoint. On success the row is removed from the list.
     */
    private void removeFromPin(int position) {
        try {
            JSONObject json = new JSONObject();
            json.put("section", "notice_board");
            json.put("section_id", list.get(position).getId());
            json.put("session_code", Constants.appData.getActiveSessionCode());
            json.put("status", "0");

            if (removePinCall != null && !removePinCall.isCancelled()) {
                removePinCall.cancel(true);
            }

            Log.e("School eDiary", "removePinJson: " +
                    json.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());

            // Its own progress dialog, shown unless the activity is finishing and dismissed by
            // either callback.
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing())
                dialog.show();

            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", json.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onSuccess: " + response.toString());

                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject json = new JSONObject(responseBody);
                                    if (json.getInt("error") == 0) {
                                        list.get(position).setIsPined(1);
                                        // Removal uses the position captured when the user tapped;
                                        // notifyDataSetChanged then redraws every row.
                                        list.remove(position);
                                        adapter.notifyDataSetChanged();
                                        // Removing the last pinned row switches to the no-data
                                        // text without another fetch.
                                        if (list.size() < 1) {
                                            rvPinnedNotices.setVisibility(View.GONE);
                                            tvNodata.setVisibility(View.VISIBLE);
                                        } else {
                                            rvPinnedNotices.setVisibility(View.VISIBLE);
                                            tvNodata.setVisibility(View.GONE);
                                        }
                                        Toast.makeText(ctx, "Notice unpin successfully", Toast.LENGTH_SHORT).show();
                                    } else {
                                        String errmsg = "";
                                        if (json.has("errmsg")) {
                                            errmsg = json.getString("errmsg");
                                        } else {
                                            errmsg = ctx.getString(R.string.something_went_wrong);
                                        }
                                        Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e("School eDiary",
                                            "onSuccessJsonEx: " + e.getLocalizedMessage());
                                }
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();
                            if (response != null) {
                                Log.e("School eDiary", "onFailure: " + response.toString());
                                // The failure toast appears only when a response object was given.
                                Toast.makeText(ctx, R.string.something_went_wrong,
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
