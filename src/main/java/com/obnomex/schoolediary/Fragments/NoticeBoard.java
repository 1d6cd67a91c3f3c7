/*
 * Shows a paged, filterable list of notices in a RecyclerView and lets the user like, pin and
 * comment on them through POST requests made with AsyncCall. postGetAllNoticeBoardInformation is
 * the central loader. It is called on first view creation, on swipe-to-refresh, when the last item
 * is fully visible after scrolling, after the filter screen returns, and on the
 * NOTICE_LIST_UPDATED broadcast; each page it loads is appended to the list that the adapter
 * renders. pageNum, lastPage and lastIndex carry paging state between these calls, and callers
 * reset pageNum to 1 so the next response replaces the list instead of extending it. The like and
 * pin handlers edit one model in place after the server reports success and then notify the
 * adapter, without reloading the list.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Activities.NbFilter;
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
 * Receives the adapter's per-card callbacks and the click events for the filter button and the
 * create button. The like and pin callbacks start network requests; the other card callbacks have
 * empty bodies, so those taps do nothing here.
 */
public class NoticeBoard extends Fragment implements RvNoticeBoardAdapter.OnClickHelper, View.OnClickListener {


    private static final String TAG = "NoticeBoard";
    /**
     * Cached root view. onCreateView inflates and wires it only while this is null, so when the
     * fragment is shown again the same views, adapter, list and scroll position are reused instead
     * of being rebuilt.
     */
    private View view;
    /**
     * Set in onAttach. Every toast, dialog and connectivity check below uses it, so none of them
     * work before attach.
     */
    private Context ctx;
    /**
     * The host activity cast to Communicator in onAttach; a host that does not implement it fails
     * there with a ClassCastException.
     */
    private Communicator communicator;
    private RecyclerView rvNotices;
    private ImageView fabNotice;
    private SwipeRefreshLayout refreshLayout;
    private RvNoticeBoardAdapter adapter;
    private LinearLayoutManager lm;
    /**
     * One field per kind of request. Keeping the last instance lets a new request of the same kind
     * cancel one still in flight before replacing it.
     */
    private AsyncCall postGetAllNoticeBoardInformationCall, postPinCall, removePinCall, postLikeCall, postRemoveLikeCall, postCommentCall;
    /**
     * The model that the latest like request targets. postLike compares it by reference to decide
     * whether the pending like request belongs to the same card.
     */
    private NoticeBoardModel likeCallModel;
    /**
     * The same list instance is handed to the adapter, so changing it and then calling notify* is
     * the only way the screen updates. Being final keeps the adapter's reference valid.
     */
    private final List<NoticeBoardModel> list = new ArrayList<>();
    private TextView tvNoData;

    //filters
    private final String sCode = "";
    /**
     * params is appended to the list URL as a query string and starts with empty filter values.
     * selectedDate and selectedCategory go into the request body and are also passed to the filter
     * screen so it can show the current choices.
     */
    private String params, selectedDate = "", selectedCategory = "";
    private Button filterBtn;
    /**
     * Request code that onActivityResult checks, so only results from the filter screen change the
     * filters.
     */
    private final int RC_NB_FILTER = 2020;

    /**
     * Next page to request. After a successful load it becomes the server's current page plus one:
     * for example, current=2 leaves pageNum=3.
     */
    private int pageNum = 1;
    /**
     * Last page number reported by the server. The scroll listener keeps requesting pages while
     * pageNum <= lastPage: with last=3, loading stops once pageNum reaches 4.
     */
    private int lastPage = 1;
    /**
     * Adapter position the list scrolls to after a load, so that appending a page keeps the user
     * at the item they scrolled to. A value of 0 puts a refreshed list at the top.
     */
    private int lastIndex = 0;

    /**
     * Shimmer placeholder bound over the RecyclerView. It is shown only for page 1 loads and
     * hidden by both load callbacks.
     */
    private SkeletonScreen skeletonScreen;
    private FrameLayout rootLayout;
    /**
     * Progress dialog for list loads. It is created on the first load and reused by every later
     * one.
     */
    Dialog dialog;

    public NoticeBoard() {
        params = "&filter_date=&category=";
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        communicator = (Communicator) context;

        // The same receiver is registered for two actions. One unregisterReceiver call in onDetach
        // removes both registrations.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("NOTICE_LIST_UPDATED"));
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("NOTICE_SEEN"));
    }

    @Override
    public void onDetach() {
        // Uses ctx from onAttach, which must still refer to the same context that registered the
        // receiver.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Everything inside this block runs once per fragment instance; later calls reuse the
        // cached view and skip inflation, listeners and the initial load.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_notice_board, container, false);
            initViews(view);
            initClicks();

            // Logs the active session code, which is also sent as scode in every list request.
            Log.e("token", Constants.appData.getActiveSessionCode());

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh only starts a load when online. Resetting pageNum and lastIndex
                    // makes the response replace the list and scroll it back to the top.
                    if (Constants.isOnline(ctx)) {
                        pageNum = 1;
                        lastIndex = 0;
                        postGetAllNoticeBoardInformation();
                    }
                }
            });

            lm = new LinearLayoutManager(ctx);
            rvNotices.setLayoutManager(lm);
            // The adapter gets the fragment as its click helper, so the card taps arrive at the
            // callbacks below.
            adapter = new RvNoticeBoardAdapter(list, NoticeBoard.this, ctx);
            rvNotices.setAdapter(adapter);
            // Must run after the adapter is set, because the first load binds the skeleton screen
            // to this adapter.
            setupUI();

            rvNotices.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    // load the next page once the last item is fully visible
                    if (pageNum <= lastPage) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // Only checked when scrolling has stopped. With an empty list both
                            // sides of the next comparison are -1 (RecyclerView.NO_POSITION), so
                            // an idle scroll then also starts a request.
                            int lastVisibleItemPosition = lm.findLastCompletelyVisibleItemPosition();
                            if (lastVisibleItemPosition == list.size() - 1) {
                                // Remembers the item the user reached, so the load can scroll back
                                // to it after the new page is appended and the adapter is
                                // notified.
                                lastIndex = lastVisibleItemPosition;
                                postGetAllNoticeBoardInformation();
                            }
                        }
                    }
                }
            });

        }

        // Runs on every onCreateView, including when the cached view is reused, so the drawer and
        // action bar are reset each time this screen is shown.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.notice_board));


        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Looks up the views in fragment_notice_board; each of these ids must exist in that layout, or
     * later calls on the fields fail with a NullPointerException.
     */
    private void initViews(View v) {
        rvNotices = v.findViewById(R.id.rvNotices);
        fabNotice = v.findViewById(R.id.fabNotice);
        refreshLayout = v.findViewById(R.id.refreshLayout);
        rootLayout = v.findViewById(R.id.rootLayout);
        tvNoData = v.findViewById(R.id.tvNoData);
        filterBtn = v.findViewById(R.id.filterBtn);
    }

    private void initClicks() {
        fabNotice.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
    }

    private void setupUI() {
        // The create button is hidden for two roles: STUDENT_PARENT is matched exactly, and
        // SUBJECT_TEACHER is matched in any letter case. All other roles see the button.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT") || Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER"))
            fabNotice.setVisibility(View.GONE);
        else fabNotice.setVisibility(View.VISIBLE);


        // The first page is requested only when online. Offline, the list stays empty and no
        // message is shown from here.
        if (Constants.isOnline(ctx))
            postGetAllNoticeBoardInformation();
    }

    @Override
    public void onLikeClicked(int position) {
        // A position of -1 (no adapter position) is ignored. Otherwise the model's liked flag
        // picks the request: 0 sends ADD_LIKE, and any other value sends REMOVE_LIKE.
        if (position > -1) {
            if (list.get(position).getIsUserLiked() == 0) {
                postLike(position, "ADD_LIKE");
            } else {
                postLike(position, "REMOVE_LIKE");
            }
        }
    }

    @Override
    public void onOpenClicked(int position) {

    }

    @Override
    public void onPinClicked(int position) {
        if (position > -1) {
            // Draft notices cannot be pinned and only get a toast. For published notices, the
            // current pin flag decides whether the pin is added or removed.
            if (list.get(position).getIsDraft() == 0) {
                if (list.get(position).getIsPined() == 0) {
                    addToPin(position);
                } else {
                    removeFromPin(position);
                }
            } else {
                Toast.makeText(ctx, getString(R.string.canNotPinNotice), Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onCardClicked(int position) {

    }

    @Override
    public void onAttachmentClicked(int position) {

    }

    @Override
    public void onCommentClicked(int position) {

    }

    @Override
    public void onReminderClicked(int position) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.filterBtn:
                // Opens the filter screen with the current selections. Its result comes back
                // through onActivityResult under RC_NB_FILTER.
                startActivityForResult(new Intent(ctx, NbFilter.class)
                                .putExtra("selectedDate", selectedDate)
                                .putExtra("selectedCategory", selectedCategory)
                        , RC_NB_FILTER);
                break;

            case R.id.fabNotice:
                // Opens CreateNotice with a fresh, empty model and editMode set to "no". The
                // host's openFragment call does the navigation.
                Bundle bundle = new Bundle();
                bundle.putSerializable("NoticeBoardModel", new NoticeBoardModel());
                bundle.putString("editMode", "no");
                CreateNotice createNotice = new CreateNotice();
                createNotice.setArguments(bundle);
                communicator.openFragment(createNotice, "CreateNotice");
                break;

        }
    }

    /**
     * Sends a like or unlike for the notice at position, with status "1" for ADD_LIKE and "0" for
     * anything else. Only after the server answers with error 0 and response "success" does it
     * change the local model's flag and count.
     */
    private void postLike(int position, String status) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nid", list.get(position).getId());

            if (status.equalsIgnoreCase("ADD_LIKE")) {
                jsonObject.put("status", "1");
            } else {
                jsonObject.put("status", "0");
            }

            Log.e(TAG, "postLike: " + jsonObject.toString() + " PostLikeUrl: " + BackEnd.postNoticeLikeUrl());

            // Only one like request is held in this field; an earlier one still pending for the
            // same card is cancelled before the new one is made. A pending like on another card
            // is left to finish.
            if (postLikeCall != null && !postLikeCall.isCancelled()
                    && likeCallModel == list.get(position)) {
                postLikeCall.cancel(true);
            }
            // Recorded before the new request starts, so the next tap on this same card will
            // cancel this request.
            likeCallModel = list.get(position);
            postLikeCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String data = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(data);
                            int error = object.getInt("error");

                            // Updates the model at the index captured when the request was made.
                            // For example, totalLikes 4 with ADD_LIKE becomes 5 and the liked flag
                            // 1; REMOVE_LIKE turns 5 back into 4 with the flag 0.
                            if (error == 0) {
                                if (object.getString("response").equals("success")) {
                                    if (status.equalsIgnoreCase("ADD_LIKE")) {
                                        list.get(position).setIsUserLiked(1);
                                        list.get(position).setTotalLikes(list.get(position).getTotalLikes() + 1);
                                    } else {
                                        list.get(position).setIsUserLiked(0);
                                        list.get(position).setTotalLikes(list.get(position).getTotalLikes() - 1);
                                    }
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                // Shows the server's errmsg when present, and a generic message
                                // otherwise.
                                Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    Log.e(TAG, "onFailure: " + response.toString());
                    // The toast is skipped when ctx is null.
                    if (ctx != null) {
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postLikeCall.execute(BackEnd.postNoticeLikeUrl());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //not using
    private void postRemoveLike(int position) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nid", list.get(position).getId());
            jsonObject.put("status", "0");

            Log.e(TAG, "postRemoveLikeCall: " + jsonObject.toString());

            if (postRemoveLikeCall != null && !postRemoveLikeCall.isCancelled()) {
                postRemoveLikeCall.cancel(true);
            }
            postRemoveLikeCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String data = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(data);
                            int error = object.getInt("error");
                            if (error == 0) {
                                if (object.getString("response").equals("success")) {
                                    list.get(position).setIsUserLiked(0);
                                    list.get(position).setTotalLikes(list.get(position).getTotalLikes() - 1);

                                    postGetAllNoticeBoardInformation();
                                }
                            } else {
                                Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postRemoveLikeCall.execute(BackEnd.postNoticeLikeUrl());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "postRemoveLikeJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Loads one page of notices into list, using pageNum, the current filters and the session
     * code. The response sets pageNum and lastPage, appends or replaces entries, toggles the
     * empty-state text and scrolls to lastIndex. Offline, it only stops the refresh spinner and
     * shows a toast.
     */
    private void postGetAllNoticeBoardInformation() {
        if (Constants.isOnline(ctx)) {
            // The skeleton covers the list only for the first page, so appending later pages never
            // blanks the notices already shown.
            if (pageNum == 1) {
                skeletonScreen = Skeleton.bind(rvNotices)
                        .adapter(adapter)
                        .duration(800)
                        .shimmer(true)
                        .angle(30)
                        .color(R.color.white)
                        .show();
            }

            try {

                // The body carries the session code and both filters; the same filters also travel
                // in params on the URL.
                JSONObject object = new JSONObject();
                object.put("scode", Constants.appData.getActiveSessionCode());
                object.put("filter_date", selectedDate);
                object.put("category", selectedCategory);

                // Cancels an earlier list load still in flight before starting a new one, so two
                // loads are not pending at once.
                if (postGetAllNoticeBoardInformationCall != null && !postGetAllNoticeBoardInformationCall.isCancelled())
                    postGetAllNoticeBoardInformationCall.cancel(true);

                {
                    // The shared dialog is created once. If it already exists it is dismissed
                    // before being shown again, so it is never stacked.
                    if (dialog == null) {
                        dialog = Constants.getProgressDialog(ctx, "");
                    } else {
                        dialog.dismiss();
                    }

                    // No dialog while pull-to-refresh is active, since the spinner already shows
                    // progress. It is also skipped if the activity is finishing, because showing a
                    // dialog on a finishing activity can fail.
                    if (!refreshLayout.isRefreshing()) {
                        if (!getActivity().isFinishing()) {
                            dialog.show();
                        }
                    }
                }

                postGetAllNoticeBoardInformationCall = new AsyncCall(true,
                        Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                        "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                        // All three progress indicators are cleared before the body is parsed, so
                        // they also go away when parsing fails.
                        if (skeletonScreen != null) skeletonScreen.hide();
                        refreshLayout.setRefreshing(false);
                        dialog.dismiss();

                        if (response != null) {
                            Log.e(TAG, "onSuccess: " + response.toString());
                            String data = response.getResponseBody();
                            try {
                                JSONObject object = new JSONObject(data);
                                // Read with getString, so both a numeric 0 and the string "0"
                                // count as success here.
                                String error = object.getString("error");

                                if (error.equals("0")) {

                                    // The server's page numbers replace the local ones; pageNum is
                                    // then moved past the page just loaded.
                                    pageNum = object.getJSONObject("paginationData").getInt("current");
                                    lastPage = object.getJSONObject("paginationData").getInt("last");

                                    JSONArray jsonArray = object.getJSONObject("response").getJSONArray("noticeinfo");
                                    int length = jsonArray.length();

                                    rvNotices.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);

                                    // Page 1 replaces the list, and later pages are appended to
                                    // it.
                                    if (pageNum == 1) {
                                        list.clear();
                                    }

                                    // Each getString or getInt throws JSONException on a missing
                                    // or unconvertible field. That jumps to the catch below:
                                    // notices already added stay in list, but the adapter is not
                                    // notified and pageNum is not advanced.
                                    for (int i = 0; i < length; i++) {
                                        Log.e("counter", "" + i);
                                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                                        NoticeBoardModel noticeBoardModel = new NoticeBoardModel();
                                        noticeBoardModel.setId(jsonObject.getString("id"));
                                        noticeBoardModel.setIsPined(jsonObject.getInt("pin_enabled"));
                                        noticeBoardModel.setPostedOn(jsonObject.getString("posted_on"));
                                        noticeBoardModel.setSubject(jsonObject.getString("subject"));
                                        noticeBoardModel.setPostedOnEdit(jsonObject.getString("posted_on_edit"));
                                        noticeBoardModel.setCommentEnabled(jsonObject.getString("comment_enable"));
                                        noticeBoardModel.setCategory(jsonObject.getString("category"));
                                        noticeBoardModel.setCategoryCol(jsonObject.getString("category_bg_color"));
                                        noticeBoardModel.setSessionCode(jsonObject.getString("session_code"));
                                        noticeBoardModel.setIsNoticeBoardSeen(jsonObject.getInt("is_student_seen"));

                                        // An empty can_comment string counts as 0. Any other value
                                        // must convert to an int.
                                        if (jsonObject.getString("can_comment").equalsIgnoreCase("")) {
                                            noticeBoardModel.setCanComment(0);
                                        } else {
                                            noticeBoardModel.setCanComment(jsonObject.getInt("can_comment"));
                                        }

                                        noticeBoardModel.setTotalLikes(jsonObject.getInt("total_like"));
                                        noticeBoardModel.setIsUserLiked(jsonObject.getInt("is_user_liked"));
                                        noticeBoardModel.setIsUserComment(jsonObject.getInt("is_user_comment"));

                                        noticeBoardModel.setPublishedBy(jsonObject.getString("published_by"));
                                        noticeBoardModel.setPublishedByImage(jsonObject.getString("published_by_image"));
                                        noticeBoardModel.setApprovedBy(jsonObject.getString("approved_by"));
                                        noticeBoardModel.setApproved(jsonObject.getString("approved"));
                                        noticeBoardModel.setCanReply(jsonObject.getInt("can_reply"));
                                        noticeBoardModel.setIsDraft(jsonObject.getInt("is_draft"));

                                        //count
                                        noticeBoardModel.setDocumentCount(jsonObject.getString("documents_count"));
                                        noticeBoardModel.setCommentCount(jsonObject.getString("comment_count"));

                                        list.add(noticeBoardModel);
                                    }
                                    // Example: current=1 from the server gives pageNum=2 for the
                                    // next scroll-triggered load.
                                    ++pageNum;
                                } else {
                                    // A nonzero error on page 1 empties the list, which the check
                                    // below then shows as the empty state. On later pages the
                                    // loaded notices are kept.
                                    if (pageNum == 1) {
                                        list.clear();
                                    }
                                }

                                if (list.size() == 0) {
                                    rvNotices.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvNotices.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }

                                adapter.notifyDataSetChanged();

                                // After a refresh or filter change this is 0; after paging it is
                                // the last item that was visible before the new page was added.
                                rvNotices.scrollToPosition(lastIndex);

                            } catch (JSONException jsonEx) {
                                jsonEx.printStackTrace();
                                Log.e(TAG, "onSuccess: " + jsonEx.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {

                        if (skeletonScreen != null) skeletonScreen.hide();
                        refreshLayout.setRefreshing(false);

                        // On failure the notices already loaded stay visible; the empty-state text
                        // appears only when nothing is loaded.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (list.size() < 1) {
                            rvNotices.setVisibility(View.GONE);
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            rvNotices.setVisibility(View.VISIBLE);
                            tvNoData.setVisibility(View.GONE);
                        }

                        // The toast needs both a response and a context.
                        if (response != null)
                            if (ctx != null) {
                                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                    }
                });
                // Runs on the thread pool executor with the page number and the filter query in
                // the URL.
                postGetAllNoticeBoardInformationCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.postGetAllNoticeBoardInformationUrl(pageNum) + params);

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "postGetAllNoticeBoardInformation: " + e.getLocalizedMessage());
            }

        } else {
            // Offline, the spinner that may have started the call is stopped and a toast explains
            // why.
            refreshLayout.setRefreshing(false);
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a comment dialog that neither the back button nor an outside tap dismisses, so it
     * closes only through its two buttons.
     */
    private void showCommentDialog(NoticeBoardModel noticeModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(view);
        builder.setCancelable(false);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        EditText etComment = view.findViewById(R.id.etComment);
        TextView tvCancel = view.findViewById(R.id.btCancel);
        TextView tvOk = view.findViewById(R.id.btOk);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The check uses the untrimmed text, so input of only spaces passes and is sent
                // trimmed. Both buttons act 240 ms after the tap.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(noticeModel, etComment.getText().toString().trim());
                            dialog.dismiss();
                        }
                    }, 240);
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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
     * Posts a comment for the given model, showing a local progress dialog while the request runs.
     * On error 0 it marks the model as commented and no longer commentable, and increases its
     * comment count.
     */
    private void postComment(NoticeBoardModel noticeBoardModel, String comment) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nid", noticeBoardModel.getId());
            jsonObject.put("description", comment);

            // Cancels a comment request still in flight before creating the next one.
            if (postCommentCall != null && !postCommentCall.isCancelled()) {
                postCommentCall.cancel(true);
            }
            Log.e(TAG, "postCommentJson: " + jsonObject.toString() + " postCommentUrl: " + BackEnd.postCommentToNoticeUrl());

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            postCommentCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String data = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(data);
                            int error = object.getInt("error");

                            if (error == 0) {
                                Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                noticeBoardModel.setCanComment(0);
                                // The count string is parsed, increased and stored back: "3"
                                // becomes "4". A non-numeric count throws NumberFormatException,
                                // which the JSONException catch does not handle.
                                noticeBoardModel.setCommentCount(String.valueOf(Integer.parseInt(noticeBoardModel.getCommentCount()) + 1));
                                noticeBoardModel.setIsUserComment(1);
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + jsonEx.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postCommentCall.execute(BackEnd.postCommentToNoticeUrl());
        } catch (JSONException e) {
            Log.i(TAG, "postCommentJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Pins the notice at position through the pin endpoint, with section "notice_board", the
     * notice id, the session code and status "1". The local pin flag is set only after the server
     * reports error 0.
     */
    private void addToPin(int position) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("section", "notice_board");
            jsonObject.put("section_id", list.get(position).getId());
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("status", "1");

            if (postPinCall != null && !postPinCall.isCancelled()) {
                postPinCall.cancel(true);
            }
            Log.e(TAG, "addToPinJson: " + jsonObject.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());

            // Each pin request gets its own progress dialog. Both callbacks dismiss it, whatever
            // the outcome.
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            postPinCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String data = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(data);
                            int error = object.getInt("error");

                            if (error == 0) {
                                list.get(position).setIsPined(1);
                                adapter.notifyDataSetChanged();

                                Toast.makeText(ctx, "Notice pined successfully", Toast.LENGTH_SHORT).show();

                            } else {
                                Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + jsonEx.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postPinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i(TAG, "addToPinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unpins the notice at position. It uses the same endpoint and body as addToPin, with status
     * "0", and clears the local pin flag after the server reports error 0.
     */
    private void removeFromPin(int position) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("section", "notice_board");
            jsonObject.put("section_id", list.get(position).getId());
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("status", "0");

            if (removePinCall != null && !removePinCall.isCancelled()) {
                removePinCall.cancel(true);
            }
            Log.e(TAG, "removePinJson: " + jsonObject.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (!getActivity().isFinishing()) {
                dialog.show();
            }

            removePinCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {

                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String data = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(data);
                            int error = object.getInt("error");

                            if (error == 0) {
                                list.get(position).setIsPined(0);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(ctx, "Notice unpin successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException jsonEx) {
                            jsonEx.printStackTrace();
                            Log.e(TAG, "onSuccessJsonEx: " + jsonEx.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i(TAG, "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result from the filter screen that carries data changes the filters. A
        // cancelled result keeps the current filters and list.
        if (requestCode == RC_NB_FILTER && resultCode == Activity.RESULT_OK && data != null) {
            params = data.getStringExtra("params");
            selectedDate = data.getStringExtra("selectedDate");
            selectedCategory = data.getStringExtra("selectedCategory");

            Log.e(TAG, "onActivityResult: NB filter params => " + params);


            // With no date and no category, the button gets a white background with purple text
            // and icon. When either filter is set, the colours are swapped to show that a filter
            // is active.
            if (selectedDate.equals("") && selectedCategory.equals("")) {
                filterBtn.setBackgroundTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
                filterBtn.setCompoundDrawableTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
                filterBtn.setTextColor(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
            } else {
                filterBtn.setBackgroundTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
                filterBtn.setCompoundDrawableTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
                filterBtn.setTextColor(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
            }


            // The new filters restart paging from page 1, so the response replaces the list.
            pageNum = 1;
            postGetAllNoticeBoardInformation();
        }
    }

    /**
     * Reacts to two local broadcasts. NOTICE_LIST_UPDATED reloads the list from page 1.
     * NOTICE_SEEN marks the notice at the "pos" extra (default 0) as seen and redraws only that
     * row.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (data != null && data.getAction() != null) {

                if (data.getAction().equals("NOTICE_LIST_UPDATED")) {
                    pageNum = 1;
                    postGetAllNoticeBoardInformation();
                }

                if (data.getAction().equals("NOTICE_SEEN")) {

                    if (rvNotices != null) {
                        // Posted to the RecyclerView's queue so the change runs on the main thread
                        // after any pending layout. The size check skips positions past the end of
                        // the list.
                        rvNotices.post(new Runnable() {
                            @Override
                            public void run() {
                                int currentPosition = data.getIntExtra("pos", 0);
                                if (list.size() > currentPosition) {
                                    if (list.get(currentPosition).getIsNoticeBoardSeen() == 0) {
                                        list.get(currentPosition).setIsNoticeBoardSeen(1);
                                        adapter.notifyItemChanged(currentPosition);
                                    }
                                }
                            }
                        });
                    }
                }
            }
        }
    };

}
