/*
 * Shows pinned homework entries as a paged list that reloads on swipe and fetches the next page
 * when scrolling stops with the last row fully visible. Each page is requested by POST with the
 * active session code. A response replaces the shared list on page 1 and appends to it otherwise,
 * keeping only entries whose pin_enabled is 1. The same list instance backs the adapter, so every
 * callback edits it in place and then notifies the adapter. Adapter callbacks open a details
 * fragment through the host's Communicator, toggle likes on the server, or unpin and drop a row.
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
import com.obnomex.schoolediary.Adapters.RvHomeworkAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.HomeworkModel;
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

public class PinnedHomeworks extends Fragment implements RvHomeworkAdapter.OnClickHelper {
    /**
     * Captured in onAttach and used for toasts, progress dialogs, the connectivity check and the
     * adapter.
     */
    private Context ctx;
    /**
     * The inflated root is cached, so inflation, view lookup and the refresh listener are set up
     * only on the first onCreateView; later calls return the same tree.
     */
    private View view;
    private RecyclerView rvPinnedHomeworks;
    /**
     * Final and shared with the adapter: it is cleared, appended to and removed from in place,
     * never replaced, so the adapter's reference stays valid.
     */
    private final List<HomeworkModel> list = new ArrayList<>();
    /**
     * Page to request next. It is reset to 1 on refresh, taken from the server's
     * paginationData.current on success, then incremented; e.g. current 2 makes it 3.
     */
    private int pageNum = 1;
    /**
     * Server's last page number; the scroll listener loads more only while pageNum is at most this
     * value.
     */
    private int lastPage = 1;
    /**
     * Position scrolled to after each list load: 0 for a fresh load, or the last fully visible row
     * before a next-page load, so the view stays where the user was.
     */
    private int lastIndex = 0;
    private RvHomeworkAdapter adapter;
    private TextView tvNoData;
    /**
     * Progress dialog for list loads, created on the first load and reused for later ones.
     */
    Dialog dialog;
    /**
     * One handle per request kind, so starting a request can cancel that kind's previous one if it
     * is still running.
     */
    private AsyncCall getHomeWorkListCall, removePinCall, postPinCall, addHomeWorkLikeCall, removeHomeWorkCall, postCommentCall;
    private SwipeRefreshLayout refreshLayout;
    private SkeletonScreen skeletonScreen;
    private Communicator communicator;
    /**
     * Kept so the scroll listener can ask for the last completely visible position.
     */
    private LinearLayoutManager lm;

    public PinnedHomeworks() {
        // Required empty public constructor
    }

    /**
     * The host context must implement Communicator; otherwise the cast throws ClassCastException
     * when the fragment attaches.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // onViewCreated still runs after this returns the cached view, so its setup and first-page
        // load happen every time the view is shown.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pinned_homeworks, container, false);
            initViews();
            initClicks();
            // A pull-to-refresh restarts paging at page 1 and scrolls back to the top once the
            // result arrives.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    pageNum = 1;
                    lastIndex = 0;
                    getGetHomeWorkList();
                }
            });
        }
        return view;
    }

    /**
     * Reloads from the first page. It runs when the view is created and after a comment post or a
     * like removal succeeds, so the rows reflect server state.
     */
    private void setupUi() {
        pageNum = 1;
        lastIndex = 0;
        getGetHomeWorkList();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new layout manager is assigned on each onViewCreated and stored in lm for the scroll
        // listener.
        rvPinnedHomeworks.setLayoutManager(lm = new LinearLayoutManager(ctx));
        // The adapter wraps the same list instance that the network callbacks fill; this fragment
        // receives its click callbacks.
        rvPinnedHomeworks.setAdapter(adapter = new RvHomeworkAdapter(list, this, ctx, "no"));
        setupUi();
        //Pagination...
        rvPinnedHomeworks.clearOnScrollListeners();
        rvPinnedHomeworks.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // pageNum already points past the last loaded page. With lastPage 3, after page 3
                // loads pageNum is 4, so no further requests are made.
                if (pageNum <= lastPage) {
                    // 0 is RecyclerView.SCROLL_STATE_IDLE, so a load is checked only once
                    // scrolling stops, not on every scroll frame.
                    if (newState == 0) {
                        int lastVisible = lm.findLastCompletelyVisibleItemPosition();
                        // Triggers only when the final list row is completely on screen; a partly
                        // visible last row does not load more.
                        if (lastVisible == list.size() - 1) {
                            lastIndex = lastVisible;
                            getGetHomeWorkList();
                        }
                    }
                }
            }
        });
    }

    /**
     * Must run after inflation because it looks up ids in the cached root view.
     */
    private void initViews() {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        rvPinnedHomeworks = view.findViewById(R.id.rvPinnedHomeworks);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    private void initClicks() {

    }

    /**
     * Card taps do nothing in this list; only the open action navigates.
     */
    @Override
    public void onCardClicked(int adapterPosition) {

    }

    /**
     * A position of -1 (no adapter position, e.g. a row being removed) is ignored, so list.get
     * never receives it.
     */
    @Override
    public void onOpenClicked(int adapterPosition) {
        if (adapterPosition > -1) {
            //open homework details...
            Bundle b = new Bundle();
            // The tapped model is passed to HomeworkDetails as a Serializable under
            // "HomeWorkModel", with "FROM_APPROVAL" set to "no", and the host opens it under the
            // tag "PinnedHomeworkDetails".
            b.putSerializable("HomeWorkModel", list.get(adapterPosition));
            b.putString("FROM_APPROVAL", "no");
            HomeworkDetails hm = new HomeworkDetails();
            hm.setArguments(b);
            communicator.openFragment(hm, "PinnedHomeworkDetails");
        }
    }

    @Override
    public void onReminderClicked(int adapterPosition) {

    }

    /**
     * isUserLiked 0 selects ADD_LIKE and any other value selects REMOVE_LIKE. Both send the same
     * request; the action only decides how the local count changes on success.
     */
    @Override
    public void onLikeClicked(int adapterPosition) {
        if (adapterPosition > -1) {
            HomeworkModel homeworkModel = list.get(adapterPosition);
            if (homeworkModel.getIsUserLiked() == 0) {
                addHomeWorkLike(homeworkModel, "ADD_LIKE");
            } else {
                addHomeWorkLike(homeworkModel, "REMOVE_LIKE");
            }
        }
    }

    @Override
    public void onCommentClicked(int adapterPosition) {

    }

    /**
     * Every pin tap in this list means unpin, since only pinned entries are shown.
     */
    @Override
    public void onPinnedClicked(int adapterPosition) {
        if (adapterPosition > -1) {
            removeFromPin(adapterPosition);
        }
    }

    @Override
    public void onAttachmentClicked(int position) {

    }

    /**
     * Loads page pageNum of the homework list and feeds it into list. It runs on
     * AsyncTask.THREAD_POOL_EXECUTOR, so it can overlap with the other calls here, which use plain
     * execute. Loading indicators are cleared in both callbacks. Offline, it only stops the
     * refresh spinner and shows a toast.
     */
    private void getGetHomeWorkList() {
        if (Constants.isOnline(ctx)) {
            try {
                // The shimmer skeleton covers the list only for first-page loads; later pages
                // append below rows already shown.
                if (pageNum == 1) {
                    skeletonScreen = Skeleton.bind(rvPinnedHomeworks)
                            .adapter(adapter)
                            .duration(800)
                            .shimmer(true)
                            .angle(30)
                            .color(R.color.white)
                            .show();
                }
                JSONObject json = new JSONObject();
                // The body carries only the session code; the page number travels in the URL built
                // by BackEnd.getHomeWorkListUrl(pageNum).
                json.put("sid", Constants.appData.getActiveSessionCode());
                // Asks a still-running earlier list request to cancel, so repeated refreshes or
                // scroll loads leave only the newest one running.
                if (getHomeWorkListCall != null && !getHomeWorkListCall.isCancelled()) {
                    getHomeWorkListCall.cancel(true);
                }
                // The dialog is created once. An existing one is dismissed first, so the show
                // below starts from a hidden dialog and it is never shown twice.
                if (dialog == null) {
                    dialog = Constants.getProgressDialog(ctx, "");
                } else {
                    dialog.dismiss();
                }
                // The dialog is skipped during a swipe refresh because the refresh spinner already
                // shows progress. getActivity() requires the fragment to be attached here.
                if (!refreshLayout.isRefreshing() && !getActivity().isFinishing()) {
                    dialog.show();
                }
                (getHomeWorkListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Both callbacks hide the skeleton, stop the refresh spinner and dismiss
                        // the dialog before anything else, so no loading indicator is left up.
                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                        }
                        refreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                int error = jsonObject.getInt("error");
                                if (error == 0) {
                                    // The server's page numbers override the local counter, so
                                    // paging follows what the server actually returned.
                                    pageNum = jsonObject.getJSONObject("paginationData").getInt("current");
                                    lastPage = jsonObject.getJSONObject("paginationData").getInt("last");
                                    JSONArray homeworkArr = jsonObject.getJSONObject("response").getJSONArray("homework_list");
                                    // Page 1 replaces the rows, which is how refresh drops stale
                                    // entries; later pages append.
                                    if (pageNum == 1) {
                                        list.clear();
                                    }
                                    Log.e("hwArr", "" + homeworkArr.length());
                                    for (int i = 0; i < homeworkArr.length(); i++) {
                                        JSONObject object = homeworkArr.getJSONObject(i);
                                        // Only entries with pin_enabled 1 become rows, so a page
                                        // can add fewer rows than it returned, or none.
                                        if (object.getInt("pin_enabled") == 1) {
                                            HomeworkModel hm = new HomeworkModel();
                                            hm.setId(object.getString("id"));
                                            hm.setIsPined(object.getInt("pin_enabled"));
                                            hm.setAssignmentDate(object.getString("assignment_date"));
                                            hm.setSubmissionDate(object.getString("submission_date"));
                                            hm.setClassCode(object.getString("class_code"));
                                            hm.setSubject(object.getString("subject"));
                                            hm.setGivenBy(object.getString("created_by"));
                                            hm.setApproved(object.getString("approved"));
                                            hm.setApprovedBy(object.getString("approve_by"));
                                            hm.setCanApprove(object.getInt("can_approve"));
                                            hm.setIsDraft(object.getInt("is_draft"));
                                            hm.setCommentEnable(object.getInt("comment_enable"));
                                            hm.setCanComment(object.getInt("can_comment"));
                                            hm.setTotalLike(object.getInt("total_like"));
                                            hm.setIsUserLiked(object.getInt("is_user_liked"));
                                            hm.setIsUserComment(object.getInt("is_user_comment"));
                                            hm.setDocumentCount(object.getString("documents_count"));
                                            hm.setCommentCount(object.getString("comment_count"));
                                            list.add(hm);
                                        }
                                    }
                                    // Advances to the following page for the next scroll load;
                                    // e.g. current 1 with last 2 gives pageNum 2, and 2 ≤ 2 still
                                    // allows a load.
                                    pageNum++;
                                } else {
                                    // A server error on page 1 empties the list. On later pages
                                    // the rows stay and pageNum is unchanged, so the next idle
                                    // scroll at the bottom retries the same page.
                                    if (pageNum == 1) {
                                        list.clear();
                                    }
                                }
                                // Switches between the list and the no-data text based on the
                                // merged list size, not this page's size.
                                if (list.size() == 0) {
                                    rvPinnedHomeworks.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvPinnedHomeworks.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                                // Restores the position chosen before the request: the top after a
                                // refresh or reload, the previous last row after a page append.
                                rvPinnedHomeworks.scrollToPosition(lastIndex);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccess: JE " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                        }
                        refreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        // A failure keeps whatever rows are already loaded and only fixes which of
                        // the list or the empty text is visible.
                        if (list.size() < 1) {
                            rvPinnedHomeworks.setVisibility(View.GONE);
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            rvPinnedHomeworks.setVisibility(View.VISIBLE);
                            tvNoData.setVisibility(View.GONE);
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                })).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.getHomeWorkListUrl(pageNum));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getGetHomeWorkListJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            // Offline, no request is sent and the list is untouched; stopping the spinner keeps a
            // pull-to-refresh from hanging.
            refreshLayout.setRefreshing(false);
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the homework id as "nid" to the remove-like endpoint. On success it decrements the
     * model's like count, clears its liked flag, and reloads from page 1, so the server's values
     * replace the local edit.
     */
    private void removeHomeWorkLike(HomeworkModel homeworkModel) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject json = new JSONObject();
                json.put("nid", homeworkModel.getId());
                Log.e("School eDiary", "removeHomeworkLikeCall: " + json.toString() + " Url: " + BackEnd.REMOVE_HOME_WORK_LIKE());
                if (removeHomeWorkCall != null && !removeHomeWorkCall.isCancelled()) {
                    removeHomeWorkCall.cancel(true);
                }
                (removeHomeWorkCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                int error = jsonObject.getInt("error");
                                if (error == 0) {
                                    // A change is applied only when error is 0 and "response" is
                                    // exactly "success"; any other success body does nothing.
                                    if (jsonObject.getString("response").equals("success")) {
                                        homeworkModel.setTotalLike(homeworkModel.getTotalLike() - 1);
                                        homeworkModel.setIsUserLiked(0);
                                        setupUi();
                                    }
                                } else {
                                    // Uses the server's errmsg when present, else the generic
                                    // error string.
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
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
                })).execute(BackEnd.REMOVE_HOME_WORK_LIKE());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "removeHomeWorkLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sends the homework id as "hid" and, on success, changes the model in place and redraws
     * without reloading. E.g. totalLike 4 with ADD_LIKE becomes 5 with isUserLiked 1; REMOVE_LIKE
     * from 5 gives 4 with isUserLiked 0.
     */
    private void addHomeWorkLike(HomeworkModel homeworkModel, String action) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject json = new JSONObject();
                json.put("hid", homeworkModel.getId());
                Log.e("School eDiary", "addHomeworkLike: " + json.toString() + " URl: " + BackEnd.ADD_HOME_WORK_LIKE_URL());
                if (addHomeWorkLikeCall != null && !addHomeWorkLikeCall.isCancelled()) {
                    addHomeWorkLikeCall.cancel(true);
                }
                (addHomeWorkLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                int error = jsonObject.getInt("error");
                                if (error == 0) {
                                    if (jsonObject.getString("response").equals("success")) {
                                        // Any action other than ADD_LIKE, ignoring case, is
                                        // treated as a removal.
                                        if (action.equalsIgnoreCase("ADD_LIKE")) {
                                            homeworkModel.setTotalLike(homeworkModel.getTotalLike() + 1);
                                            homeworkModel.setIsUserLiked(1);
                                        } else {
                                            homeworkModel.setTotalLike(homeworkModel.getTotalLike() - 1);
                                            homeworkModel.setIsUserLiked(0);
                                        }
                                        // The model object is the one held in list, so notifying
                                        // the adapter is enough to show the new count.
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    // A failure leaves the model unchanged and shows a generic error.
                    @Override
                    public void onFailure(Response response) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                })).execute(BackEnd.ADD_HOME_WORK_LIKE_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addHomeWorkLikeJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            // Unlike the list load, an offline like attempt shows the noInternetText string.
            Toast.makeText(ctx, getString(R.string.noInternetText), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a comment box that cannot be dismissed by back or an outside touch; only its two
     * buttons close it.
     */
    private void showCommentDialog(final HomeworkModel homeworkModel) {
        AlertDialog.Builder builder;
        final LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_comment, null);
        builder = new AlertDialog.Builder(ctx);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final EditText etComment = dialogLayout.findViewById(R.id.etComment);
        TextView btCancel = dialogLayout.findViewById(R.id.btCancel);
        TextView btOk = dialogLayout.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // OK with no text does nothing and keeps the dialog open. Otherwise, after 240 ms,
                // the trimmed text is posted and the dialog closes.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(homeworkModel, etComment.getText().toString().trim());
                            dialog.dismiss();
                        }
                    }, 240);
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog after the same 240 ms delay without sending anything.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.dismiss();
                    }
                }, 240);
            }
        });
    }

    /**
     * Posts the comment text as "description" with the homework id as "hid". On success it marks
     * the model as no longer commentable and reloads from page 1. Offline, it returns without
     * feedback.
     */
    private void postComment(HomeworkModel homeworkModel, String msg) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject json = new JSONObject();
                json.put("hid", homeworkModel.getId());
                json.put("description", msg);
                if (postCommentCall != null && !postCommentCall.isCancelled()) {
                    postCommentCall.cancel(true);
                }
                Log.e("School eDiary", "postCommentJson" + json.toString() + " postCommentUrl:" + BackEnd.postCommentToNoticeUrl());
                // A local progress dialog that shadows the field, so a comment post never
                // dismisses or reuses the list-loading dialog.
                Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
                (postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // The dialog is dismissed only if still showing, since the activity may
                        // have been finishing when it would have been shown.
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                int error = jsonObject.getInt("error");
                                if (error == 0) {
                                    Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                    // The flag is set on the local model before the reload, which
                                    // then replaces the row with server data.
                                    homeworkModel.setCanComment(0);
                                    setupUi();
                                } else {
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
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
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                })).execute(BackEnd.ADD_COMMENT_HOME_WORK_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Unpins the entry at adapterPosition by sending status "0" for section "homework" to the pin
     * endpoint. There is no connectivity check, so offline runs end in onFailure. The position is
     * captured at request time and reused on success, so the list must still hold the same row at
     * that index when the response arrives.
     */
    private void removeFromPin(final int adapterPosition) {
        try {
            JSONObject json = new JSONObject();
            json.put("section", "homework");
            json.put("section_id", list.get(adapterPosition).getId());
            json.put("session_code", Constants.appData.getActiveSessionCode());
            // Status "0" is sent as a string, not a number.
            json.put("status", "0");
            if (removePinCall != null && !removePinCall.isCancelled()) {
                removePinCall.cancel(true);
            }
            Log.e("School eDiary", "removePinJson: " + json.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }
            (removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String responseString = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            int error = jsonObject.getInt("error");
                            if (error == 0) {
                                // The model is marked unpinned before removal, so any other holder
                                // of that object sees the change.
                                list.get(adapterPosition).setIsPined(0);
                                Toast.makeText(ctx, "Homework unpin successfully", Toast.LENGTH_SHORT).show();
                                // Removing the row here avoids a reload; later positions shift
                                // down by one, so callers must read positions afresh from the
                                // adapter.
                                list.remove(adapterPosition);
                                if (list.size() < 1) {
                                    rvPinnedHomeworks.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvPinnedHomeworks.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }
                                // notifyDataSetChanged redraws the whole list after the removal
                                // and the empty-state switch.
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // A failed unpin keeps the row, since nothing changes until the server
                    // confirms.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            })).execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            // A JSON error building the body is only logged, so no dialog is shown and no request
            // is sent.
            Log.i("School eDiary", "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
