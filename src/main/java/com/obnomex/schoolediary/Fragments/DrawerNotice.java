/*
 * Shows the notice board as a paged, searchable list and lets the user like, pin and open notices,
 * while a class teacher also gets a button to create one. The fragment keeps one backing list that
 * it hands to RvNoticeBoardAdapter. getNoticeBoard fills that list page by page from the server,
 * replacing it for page 1 and appending for later pages. A load starts on view creation, on
 * swipe-to-refresh, on a scroll to the last row, or on a local "NOTICE_LIST_UPDATED" broadcast.
 * Row clicks come back through the OnClickHelper callbacks, which send like, pin or comment
 * requests and then patch the affected model in place or reload page 1. Every load path shares the
 * paging fields pageNum, lastPage and lastIndex, so each entry point resets them before a fresh
 * load.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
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
 * Implements the adapter's row callbacks and View.OnClickListener for the create button. The
 * adapter receives this fragment as its click helper in onViewCreated, so row taps land in the
 * on...Clicked methods below.
 */
public class DrawerNotice extends Fragment implements RvNoticeBoardAdapter.OnClickHelper, View.OnClickListener {

    private static final String TAG = "DrawerNotice";
    /**
     * Root view cached across view recreation. onCreateView inflates and wires it only when this
     * is null; later calls return the same instance with its listeners already attached.
     */
    private View view;
    /**
     * Set in onAttach and used for toasts, progress dialogs, the broadcast manager and the online
     * check, so none of those calls may run before attachment.
     */
    private Context ctx;
    /**
     * The host context cast in onAttach; it must implement Communicator, otherwise the cast throws
     * ClassCastException when the fragment is attached.
     */
    private Communicator communicator;
    private ImageView fabNotice;
    private EditText etSearch;
    /**
     * The same list object is passed to the adapter's constructor, so clearing or appending here
     * changes what the adapter shows once it is notified.
     */
    private final List<NoticeBoardModel> list = new ArrayList<>();
    private RecyclerView rvDrawerNotice;
    /**
     * Reassigned in onViewCreated and read by the scroll listener to find the last fully visible
     * row.
     */
    private LinearLayoutManager lm;
    /**
     * Skeleton placeholder bound over the list only for page 1 loads; later pages keep the
     * existing rows on screen.
     */
    private SkeletonScreen skeletonScreen;
    private RvNoticeBoardAdapter adapter;
    /**
     * One field per request kind, so a new request of that kind can ask the pending one to cancel
     * before the field is replaced. The list, remove-like and comment calls always do this; the
     * like call does it only for the same card.
     */
    private AsyncCall getNoticeBoardCall, getNoticeBoardLikeCall, postRemoveLikeCall, postCommentCall;
    /**
     * Model whose like request is held in getNoticeBoardLikeCall; postLike compares against it to
     * decide whether to cancel.
     */
    private NoticeBoardModel likeCallModel;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Next page to request, 1-based. It is set from the server's current page and then incremented
     * after a parsed response, so it holds 2 after page 1 loads.
     */
    private int pageNum = 1;
    /**
     * lastPage holds the server's last page, and scroll loading continues while pageNum <=
     * lastPage. lastIndex is the row to scroll to after the list is notified: 0 on a fresh load,
     * or the bottom row's index when a page is appended.
     */
    private int lastPage = 1, lastIndex = 0;
    private TextView tvNoData;
    /**
     * Progress dialog for list loads only, created lazily by the first getNoticeBoard and then
     * reused. The like, comment and pin requests build their own local dialogs instead.
     */
    Dialog dialog;

    /**
     * Lets other screens force a reload of this list with a local broadcast, for example after a
     * notice is created or edited elsewhere in the app.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("NOTICE_LIST_UPDATED")) {

                    // Resetting to page 1 makes the response replace the list, and lastIndex 0
                    // scrolls the view back to the top.
                    pageNum = 1;
                    lastIndex = 0;
                    getNoticeBoard();

                }
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        communicator = (Communicator) ctx;
        // Registered here and unregistered in onDetach, so broadcasts reach this fragment only
        // while it is attached to ctx.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("NOTICE_LIST_UPDATED"));
    }

    @Override
    public void onDetach() {
        // Uses the same ctx that registered the receiver, because LocalBroadcastManager is per
        // application and the unregister must target the same receiver object.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Runs on every call, including when the cached view is returned, so the drawer and title
        // are set again each time this fragment is shown.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.notice_board));

        // Inflation and listener wiring happen once per fragment instance. A second onCreateView
        // returns the same view, and the listeners are not added a second time.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_drawer_notice, container, false);
            initViews(view);
            initClicks();

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh always restarts at page 1. The refresh spinner stays
                    // visible and replaces the progress dialog, because getNoticeBoard skips
                    // dialog.show() while refreshing.
                    pageNum = 1;
                    lastIndex = 0;
                    getNoticeBoard();
                }
            });

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    String text = charSequence.toString();
                    try {
                        // Filtering is delegated to the adapter on each keystroke. An exception
                        // from the filter is only logged, so typing never crashes the screen.
                        adapter.getFilter().filter(text);
                    } catch (Exception ex) {
                        Log.e("searchErr", "" + ex.getLocalizedMessage());
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // onViewCreated runs on every view creation, including with the cached view, so it builds
        // a fresh layout manager and adapter over the same list each time.
        rvDrawerNotice.setLayoutManager(lm = new LinearLayoutManager(ctx));
        adapter = new RvNoticeBoardAdapter(list, this, ctx);
        rvDrawerNotice.setAdapter(adapter);

        // Decides the create button's visibility and starts a page 1 load.
        initUI();

        // The cached view keeps its old scroll listeners. Without this clear, each return to the
        // fragment would add another listener, and a single bottom scroll would fire duplicate
        // page loads.
        rvDrawerNotice.clearOnScrollListeners();
        rvDrawerNotice.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // Example: the server reports last = 3. After page 3 is parsed, pageNum becomes 4,
                // the condition 4 <= 3 fails, and no further pages are requested.
                if (pageNum <= lastPage) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int i = lm.findLastCompletelyVisibleItemPosition();
                        // The check fires only when the final row is fully visible and scrolling
                        // has stopped. With 20 rows, it triggers when position 19 is completely
                        // shown.
                        if (i == list.size() - 1) {
                            //bottom of list!
                            lastIndex = i;
                            // Fetches page pageNum and appends it. lastIndex, set just above,
                            // keeps the view at the row the user reached.
                            getNoticeBoard();
                        }
                    }
                }
            }
        });
    }

    /**
     * Requests page pageNum for the active session code. On page 1 the response replaces the list;
     * on later pages it appends. When the device is offline only the refresh spinner is stopped.
     */
    private void getNoticeBoard() {
        if (Constants.isOnline(ctx)) {

            try {
                if (pageNum == 1) {
                    // The placeholder overlays the RecyclerView only while a page 1 load runs; the
                    // callbacks hide it on both success and failure.
                    skeletonScreen = Skeleton.bind(rvDrawerNotice)
                            .adapter(adapter)
                            .duration(800)
                            .shimmer(true)
                            .angle(30)
                            .color(R.color.white)
                            .show();
                }

                JSONObject j = new JSONObject();
                // The body carries only the session code; the page number goes into the URL at
                // execute time.
                j.put("scode", Constants.appData.getActiveSessionCode());

                if (getNoticeBoardCall != null && !getNoticeBoardCall.isCancelled()) {
                    // Asks an in-flight list request to cancel, so a refresh or broadcast does not
                    // leave an older page request running beside the new one.
                    getNoticeBoardCall.cancel(true);
                }

                // The dialog is reused across loads. If it is still showing from a previous call,
                // it is dismissed before being shown again.
                if (dialog == null) {
                    dialog = Constants.getProgressDialog(ctx, "");
                } else {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }

                // Shows the blocking dialog only when the swipe spinner is not already visible, so
                // the user never sees two progress indicators for one load.
                if (!refreshLayout.isRefreshing() && !getActivity().isFinishing()) {
                    dialog.show();
                }

                getNoticeBoardCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", j.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                        }

                        // Both progress indicators are cleared before parsing, so they stop even
                        // when the body is unreadable or reports an error.
                        refreshLayout.setRefreshing(false);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (response != null) {
                            String result = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(result);

                                // The error field is read as a string and compared with "0"; any
                                // other value is treated as a server error for this page.
                                if (jsonObject.getString("error").equals("0")) {
                                    if (skeletonScreen != null) {
                                        skeletonScreen.hide();
                                    }

                                    // Example: the response {"current":2,"last":5} sets pageNum 2
                                    // and lastPage 5, and the increment below turns pageNum into 3
                                    // for the next scroll load.
                                    pageNum = jsonObject.getJSONObject("paginationData").getInt("current");
                                    lastPage = jsonObject.getJSONObject("paginationData").getInt("last");

                                    // When "response" is absent, pageNum is not incremented, so
                                    // the next bottom scroll requests the same page again.
                                    if (jsonObject.has("response")) {
                                        JSONArray noticeList = jsonObject.getJSONObject("response").getJSONArray("noticeinfo");
                                        int l = noticeList.length();

                                        rvDrawerNotice.setVisibility(View.VISIBLE);
                                        tvNoData.setVisibility(View.GONE);

                                        if (pageNum == 1) {
                                            // Page 1 replaces the list, so a refresh or broadcast
                                            // reload drops rows from earlier pages instead of
                                            // duplicating them.
                                            list.clear();
                                        }

                                        // Each notice object is mapped field by field. A missing
                                        // key makes getString or getInt throw JSONException, which
                                        // ends the loop and skips the notify below; rows already
                                        // added from this page stay in the list.
                                        for (int i = 0; i < l; i++) {
                                            JSONObject noticeObj = noticeList.getJSONObject(i);

                                            NoticeBoardModel noticeModel = new NoticeBoardModel();
                                            noticeModel.setId(noticeObj.getString("id"));
                                            noticeModel.setIsPined(noticeObj.getInt("pin_enabled"));
                                            noticeModel.setPostedOn(noticeObj.getString("posted_on"));
                                            noticeModel.setSubject(noticeObj.getString("subject"));
                                            noticeModel.setPostedOnEdit(noticeObj.getString("posted_on_edit"));
                                            noticeModel.setCommentEnabled(noticeObj.getString("comment_enable"));
                                            noticeModel.setCategory(noticeObj.getString("category"));
                                            noticeModel.setCategoryCol(noticeObj.getString("category_bg_color"));
                                            noticeModel.setSessionCode(noticeObj.getString("session_code"));

                                            // can_comment may come back as an empty string. getInt
                                            // would throw on "", so that case is mapped to 0 and
                                            // only non-empty values are parsed as ints.
                                            if (noticeObj.getString("can_comment").equalsIgnoreCase("")) {
                                                noticeModel.setCanComment(0);
                                            } else {
                                                noticeModel.setCanComment(noticeObj.getInt("can_comment"));
                                            }

                                            noticeModel.setTotalLikes(noticeObj.getInt("total_like"));
                                            noticeModel.setIsUserLiked(noticeObj.getInt("is_user_liked"));
                                            noticeModel.setIsUserComment(noticeObj.getInt("is_user_comment"));
                                            noticeModel.setPublishedBy(noticeObj.getString("published_by"));
                                            noticeModel.setApprovedBy(noticeObj.getString("approved_by"));
                                            noticeModel.setApproved(noticeObj.getString("approved"));
                                            noticeModel.setCanReply(noticeObj.getInt("can_reply"));
                                            noticeModel.setIsDraft(noticeObj.getInt("is_draft"));
                                            noticeModel.setDocumentCount(noticeObj.getString("documents_count"));
                                            noticeModel.setCommentCount(noticeObj.getString("comment_count"));

                                            list.add(noticeModel);
                                        }

                                        // Moves to the next page only after a parsed page, so the
                                        // scroll listener requests page current + 1.
                                        pageNum++;

                                    }
                                } else {
                                    if (pageNum == 1) {
                                        // A server error on page 1 empties the list so the no-data
                                        // label shows. An error on a later page keeps the rows
                                        // already loaded.
                                        list.clear();
                                    }
                                }

                                // The label is chosen from the final list size, so it covers both
                                // an error on page 1 and a successful page with no notices.
                                if (list.size() == 0) { // show no data label
                                    rvDrawerNotice.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvDrawerNotice.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }

                                adapter.notifyDataSetChanged();
                                // Example: with 20 rows, a bottom scroll sets lastIndex to 19.
                                // After page 2 adds 20 more rows, the view returns to row 19
                                // rather than jumping to the top.
                                rvDrawerNotice.scrollToPosition(lastIndex);

                            } catch (JSONException ex) {
                                ex.printStackTrace();
                                Log.e(TAG, "onSuccess: " + ex.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                        }

                        refreshLayout.setRefreshing(false);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        // On failure the existing rows are kept, and the no-data label appears
                        // only when nothing was loaded before.
                        if (list.size() < 1) {
                            rvDrawerNotice.setVisibility(View.GONE);
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            rvDrawerNotice.setVisibility(View.VISIBLE);
                            tvNoData.setVisibility(View.GONE);
                        }

                        // The toast appears only when the failure carries a response object; a
                        // null response just leaves the views as set above.
                        if (response != null) {
                            Log.e(TAG, "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The page in the URL is the value before this response updates it, so the request
                // asks for exactly pageNum.
                getNoticeBoardCall.execute(BackEnd.postGetAllNoticeBoardInformationUrl(pageNum));

            } catch (JSONException ex) {
                ex.printStackTrace();
                Log.e(TAG, "postGetAllNoticeBoardInformation: " + ex.getLocalizedMessage());
            }
        } else {
            // Offline, no request is made and pageNum is unchanged, so a later refresh or scroll
            // retries the same page.
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Looks up the child views once, on first inflation; all later code reads these fields.
     */
    private void initViews(View view) {
        rvDrawerNotice = view.findViewById(R.id.rvDrawerNotice);
        fabNotice = view.findViewById(R.id.fabNotice);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        etSearch = view.findViewById(R.id.etSearch);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    /**
     * Shows the create button only when the logged-in role is "CLASS_TEACHER", then reloads from
     * page 1. The remove-like and comment flows also call it to refresh the list after a change.
     */
    private void initUI() {
        if (Constants.appData.getLoggedInAs().equals("CLASS_TEACHER")) {
            fabNotice.setVisibility(View.VISIBLE);
        } else {
            fabNotice.setVisibility(View.GONE);
        }

        // Resets paging so this load replaces the list and scrolls to the top.
        pageNum = 1;
        lastIndex = 0;
        getNoticeBoard();
    }

    private void initClicks() {
        // The fragment itself handles the click and switches on the view id in onClick.
        fabNotice.setOnClickListener(this);
    }

    @Override
    public void onOpenClicked(int position) {
        NoticeDetails nd = new NoticeDetails();
        Bundle b = new Bundle();
        // The chosen model travels to the details screen as a Serializable under the key
        // "NoticeBoardModel".
        b.putSerializable("NoticeBoardModel", list.get(position));
        nd.setArguments(b);
        communicator.openFragment(nd, "DrawerNoticeDetails");
    }

    @Override
    public void onAttachmentClicked(int position) {

    }

    @Override
    public void onLikeClicked(int position) {
        NoticeBoardModel noticeBoardModel = list.get(position);

        // Toggles on the current flag: 0 sends ADD_LIKE, and any other value sends REMOVE_LIKE.
        if (noticeBoardModel.getIsUserLiked() == 0) {
            postLike(noticeBoardModel, "ADD_LIKE");
        } else {
            postLike(noticeBoardModel, "REMOVE_LIKE");
        }
    }

    @Override
    public void onCommentClicked(int position) {

    }

    /**
     * Sends only the notice id to the remove-like endpoint. On success it decrements the local
     * count, clears the liked flag, then reloads page 1 through initUI, which replaces the list
     * with server data.
     */
    private void postRemoveLike(NoticeBoardModel noticeBoardModel) {
        if (Constants.isOnline(ctx)) {

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("nid", noticeBoardModel.getId());

                Log.e(TAG, "postRemoveLikeCall: " + jsonObject.toString());

                if (postRemoveLikeCall != null && !postRemoveLikeCall.isCancelled()) {
                    postRemoveLikeCall.cancel(true);
                }

                // Each call builds its own dialog, so the callbacks below close exactly the dialog
                // this request showed.
                Dialog dialog = Constants.getProgressDialog(ctx, "");

                // Skips showing the dialog when the fragment is detached or the activity is
                // closing.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }

                postRemoveLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                        if (response != null) {
                            String result = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(result);

                                int error = jsonObject.getInt("error");

                                if (error == 0) {

                                    // The local model changes only when the error is 0 and the
                                    // response text is "success".
                                    if (jsonObject.getString("response").equals("success")) {
                                        noticeBoardModel.setTotalLikes(noticeBoardModel.getTotalLikes() - 1);
                                        noticeBoardModel.setIsUserLiked(0);
                                        initUI();
                                    }

                                } else {
                                    // Shows the server's errmsg when present, otherwise the
                                    // generic error string.
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") :
                                            ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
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
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                postRemoveLikeCall.execute(BackEnd.postRemoveLikeUrl());

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Sends the notice id with status "1" to like or "0" to unlike. On success it adjusts the
     * count and flag on the same model object and refreshes the adapter without a reload.
     */
    private void postLike(NoticeBoardModel noticeBoardModel, String action) {
        if (Constants.isOnline(ctx)) {

            try {
                JSONObject j = new JSONObject();
                j.put("nid", noticeBoardModel.getId());
                if (action.equalsIgnoreCase("ADD_LIKE")) {
                    j.put("status", "1");
                } else {
                    j.put("status", "0");
                }

                Log.e(TAG, "postLike: " + j.toString());

                // Asks an earlier like request for the same card to cancel before the field is
                // replaced. A pending like on another card is left to finish.
                if (getNoticeBoardLikeCall != null && !getNoticeBoardLikeCall.isCancelled()
                        && likeCallModel == noticeBoardModel) {
                    getNoticeBoardLikeCall.cancel(true);
                }
                // Records which card the pending like request belongs to, for the same-card cancel
                // check on the next call.
                likeCallModel = noticeBoardModel;

                getNoticeBoardLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", j.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            String result = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(result);

                                int error = jsonObject.getInt("error");

                                if (error == 0) {

                                    if (jsonObject.getString("response").equals("success")) {
                                        if (action.equalsIgnoreCase("ADD_LIKE")) {
                                            // Example: a notice with 4 likes and the liked flag 0
                                            // becomes 5 likes with flag 1 after a successful
                                            // ADD_LIKE; REMOVE_LIKE takes it back to 4 and 0.
                                            noticeBoardModel.setTotalLikes(noticeBoardModel.getTotalLikes() + 1);
                                            noticeBoardModel.setIsUserLiked(1);
                                        } else {
                                            noticeBoardModel.setTotalLikes(noticeBoardModel.getTotalLikes() - 1);
                                            noticeBoardModel.setIsUserLiked(0);
                                        }

                                        // A full adapter refresh redraws the changed row; the list
                                        // and paging stay as they were.
                                        adapter.notifyDataSetChanged();
                                    }

                                } else {
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") :
                                            ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // This failure path shows no dialog, because postLike never shows one.
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
                getNoticeBoardLikeCall.execute(BackEnd.postNoticeLikeUrl());

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "postLikeJsonEx: " + e.getLocalizedMessage());
            }

        }
    }

    @Override
    public void onReminderClicked(int position) {

    }

    @Override
    public void onPinClicked(int position) {
        // Ignores a negative position, such as -1 for a row no longer bound in the adapter.
        if (position > -1) {
            // Drafts cannot be pinned; for them a toast is shown and no request is sent.
            if (list.get(position).getIsDraft() == 0) {
                // Pins when the flag is 0 and unpins otherwise; the two paths send the same
                // request shape with different status values.
                if (list.get(position).getIsPined() == 0) {
                    addToPin(list.get(position));
                } else {
                    removeFromPin(list.get(position));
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
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabNotice:
                Bundle b = new Bundle();
                // An empty model with editMode "no" opens the create screen for a new notice
                // rather than an edit.
                b.putSerializable("NoticeBoardModel", new NoticeBoardModel());
                b.putString("editMode", "no");
                CreateNotice cn = new CreateNotice();
                cn.setArguments(b);
                communicator.openFragment(cn, "DrawerCreateNotice");

                break;
        }
    }

    /**
     * Builds a modal comment dialog from dialog_comment. Back and outside taps cannot close it, so
     * only its Cancel and OK buttons dismiss it.
     */
    private void showCommentDialog(NoticeBoardModel noticeBoardModel) {

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View customLayout = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(customLayout);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        EditText etComment = customLayout.findViewById(R.id.etComment);
        TextView btCancel = customLayout.findViewById(R.id.btCancel);
        TextView btOk = customLayout.findViewById(R.id.btOk);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty field leaves the dialog open and sends nothing.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    // Posting and dismissing happen together 240 ms after the tap, on the thread
                    // the Handler is created on.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {

                            // The text is trimmed only here, after the emptiness check.
                            postComment(noticeBoardModel, etComment.getText().toString().trim());
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                        }
                    }, 240);
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Cancel also waits 240 ms before closing, matching the OK path.
                new Handler().postDelayed(new Runnable() {
                    public void run() {

                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }

                    }
                }, 240);

            }
        });
    }

    /**
     * Posts the comment text for one notice. On success it clears canComment on that model and
     * reloads page 1 with initUI, so the list is rebuilt from the server.
     */
    private void postComment(NoticeBoardModel noticeBoardModel, String comment) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("nid", noticeBoardModel.getId());
            jsonObject.put("description", comment);

            // Asks a pending comment request to cancel before this one replaces the field.
            if (postCommentCall != null && !postCommentCall.isCancelled()) {
                postCommentCall.cancel(true);
            }

            Dialog dialog = Constants.getProgressDialog(ctx, "");

            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        String result = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            int error = jsonObject.getInt("error");

                            if (error == 0) {
                                Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                // The local flag changes only after the server reports error 0; a
                                // failure leaves the model untouched.
                                noticeBoardModel.setCanComment(0);
                                initUI();
                            } else {
                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") :
                                        ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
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
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postCommentCall.execute(BackEnd.postCommentToNoticeUrl());

        } catch (JSONException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Separate fields let a pin request and an unpin request each cancel only an earlier request
     * of the same kind.
     */
    private AsyncCall postPinCall, removePinCall;

    /**
     * Pins one notice by sending section "notice_board", the notice id, the active session code
     * and status "1". On error 0 it sets the model's pinned flag and refreshes the adapter in
     * place.
     */
    private void addToPin(NoticeBoardModel noticeBoardModel) {
        try {

            JSONObject j = new JSONObject();
            j.put("section", "notice_board");
            j.put("section_id", noticeBoardModel.getId());
            j.put("session_code", Constants.appData.getActiveSessionCode());
            j.put("status", "1");

            // Asks an earlier pin request to cancel before this one replaces the field.
            if (postPinCall != null && !postPinCall.isCancelled()) {
                postPinCall.cancel(true);
            }

            Log.e(TAG, "addToPinJson: " + j.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());

            Dialog dialog = Constants.getProgressDialog(ctx, "");

            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", j.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        String result = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            int error = jsonObject.getInt("error");

                            if (error == 0) {
                                // Only the local flag is updated, so the row changes without
                                // reloading the page.
                                noticeBoardModel.setIsPined(1);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(ctx, "Notice pined successfully", Toast.LENGTH_SHORT).show();

                            } else {

                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") :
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
                    if (dialog.isShowing()) {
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
     * Mirror of addToPin that sends status "0" to the same URL. On error 0 it clears the model's
     * pinned flag and refreshes the adapter.
     */
    private void removeFromPin(NoticeBoardModel noticeBoardModel) {
        try {

            JSONObject j = new JSONObject();
            j.put("section", "notice_board");
            j.put("section_id", noticeBoardModel.getId());
            j.put("session_code", Constants.appData.getActiveSessionCode());
            j.put("status", "0");

            // Asks an earlier unpin request to cancel before this one replaces the field.
            if (removePinCall != null && !removePinCall.isCancelled()) {
                removePinCall.cancel(true);
            }

            Log.e(TAG, "removePinJson: " + j.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());

            Dialog dialog = Constants.getProgressDialog(ctx, "");

            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                    Constants.appData.getDbToken(), "POST", j.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        String result = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(result);

                            int error = jsonObject.getInt("error");

                            if (error == 0) {

                                // Clears the flag on the same model object the adapter holds, so
                                // notifyDataSetChanged shows the unpinned state.
                                noticeBoardModel.setIsPined(0);
                                adapter.notifyDataSetChanged();
                                Toast.makeText(ctx, "Notice unpin successfully", Toast.LENGTH_SHORT).show();

                            } else {

                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") :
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
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    if (response != null) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Unpinning uses the same endpoint as pinning; only the status value in the body
            // differs.
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());

        } catch (JSONException e) {

            Log.i(TAG, "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();

        }
    }
}
