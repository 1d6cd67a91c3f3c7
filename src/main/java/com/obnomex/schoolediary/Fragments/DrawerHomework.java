/*
 * Shows a paged, searchable list of homework entries loaded from the backend, and lets the user
 * open, like, pin or add entries. onAttach takes the host as a Communicator and registers a local
 * broadcast receiver. onCreateView inflates and wires the layout once and reuses it on later
 * calls. onViewCreated builds the adapter over the shared list and starts a page-1 load through
 * initUI. getGetHomeWorkList is the one routine that fills the list: a page-1 response replaces
 * the rows, later pages append, and the server's pagination numbers decide whether scrolling to
 * the end asks for more. Like, pin and comment requests post JSON through AsyncCall and change the
 * matching HomeworkModel in place before the adapter is refreshed.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.obnomex.schoolediary.Adapters.RvHomeworkWithFilterAdapter;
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

/**
 * Receives row callbacks from RvHomeworkWithFilterAdapter and clicks on the add button through one
 * onClick. The host activity must implement Communicator, because onAttach casts the context to it
 * and every navigation and action-bar change goes through that object.
 */
public class DrawerHomework extends Fragment implements RvHomeworkWithFilterAdapter.OnClickHelper, View.OnClickListener {
    private static final String TAG = "DrawerHomework";
    /**
     * Cached root view. Once inflated it is returned again by later onCreateView calls, so the
     * view lookups and listener setup inside the null check run only for the first inflation.
     */
    private View view;
    private Communicator communicator;
    /**
     * Context captured in onAttach. It is used for toasts, progress dialogs and the adapter, and
     * it must be the same object in onDetach so the receiver is unregistered from the same
     * LocalBroadcastManager.
     */
    private Context ctx;
    private SkeletonScreen skeletonScreen;
    private SwipeRefreshLayout refreshLayout;
    private EditText etSearch;
    private TextView tvNoData;
    private ImageView fabHW;
    private RecyclerView rvHomework;
    private LinearLayoutManager lm;
    /**
     * Rows shown by the adapter. The field is final so the adapter built in onViewCreated keeps
     * pointing at the same list while getGetHomeWorkList clears and refills it. Click positions
     * from the adapter are read against this list.
     */
    private final List<HomeworkModel> list = new ArrayList<>();
    private RvHomeworkWithFilterAdapter adapter;
    /**
     * pageNum is the next page to request and lastPage is the last page the server reported. For
     * example, a response with current 1 and last 3 leaves pageNum at 2, so the next scroll load
     * asks for page 2.
     */
    private int pageNum = 1, lastPage = 1;
    /**
     * Progress dialog shared by list loads. It is created on the first load and then reused. The
     * like, comment and pin requests each build their own local dialog instead.
     */
    Dialog dialog;
    /**
     * Holds one task per request kind. Each starter cancels the task still in its field before
     * putting a new one there.
     */
    private AsyncCall getHomeWorkListCall, removeHomeWorkCall, addHomeWorkLikeCall, postPinCall, removePinCall;

    private AsyncCall postCommentCall;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        // A host that does not implement Communicator makes this cast throw ClassCastException
        // when the fragment attaches.
        this.communicator = (Communicator) context;
        // The receiver is tied to attach and detach, not to the view, so broadcasts still trigger
        // a reload while the fragment is attached but its view is off screen.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("HOMEWORK_LIST_UPDATED"));
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach, while ctx is still the attached context used for
        // registration.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs on every view creation, including when the cached view is returned, so the title,
        // action-bar type and drawer state are set again when the user navigates back here.
        communicator.setActionBarText(getString(R.string.home_work));
        communicator.setActionBarType(0);
        communicator.setDrawerEnabled(true);
        // The cached view already has its listeners attached. Without this check, going back to
        // the fragment would add a second TextWatcher and refresh listener.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_drawer_homework, container, false);
            initViews(view);
            initClicks();
            Log.e(TAG, "sessionId: " + Constants.appData.getActiveSessionCode());
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting to page 1 makes the response clear the list before refilling it,
                    // instead of appending after the rows already shown.
                    pageNum = 1;
                    getGetHomeWorkList();
                }
            });

            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Filters on each keystroke with the full current text. The adapter is created
                    // in onViewCreated, and the try block keeps any exception thrown while
                    // filtering from ending the callback.
                    String searchText = s.toString();
                    try {
                        adapter.getFilter().filter(searchText);
                    } catch (Exception ex) {
                        Log.e("searchErr", ex.getLocalizedMessage());
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new layout manager is made each time the view is created. The scroll listener below
        // reads this field to find the last fully visible row.
        lm = new LinearLayoutManager(ctx);
        rvHomework.setLayoutManager(lm);
        // The adapter wraps the shared list field, so later changes to the list only need
        // notifyDataSetChanged. The fourth argument is the literal "no".
        adapter = new RvHomeworkWithFilterAdapter(list, this, ctx, "no");
        rvHomework.setAdapter(adapter);
        // initUI resets pageNum to 1 and loads the first page, so every view creation refetches
        // the list from the start.
        initUI();
        // Removes earlier listeners first. The cached view's RecyclerView keeps listeners from a
        // previous onViewCreated, and a second listener would fire a duplicate page request.
        rvHomework.clearOnScrollListeners();
        rvHomework.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Stops paging once the last page is loaded. With last = 3, the page-3 response
                // sets pageNum to 4, and 4 <= 3 fails, so no further scroll loads are sent until a
                // refresh resets pageNum.
                if (pageNum <= lastPage) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Loads the next page only when scrolling has stopped and the final row is
                        // fully visible. With an empty list both sides are -1, because
                        // findLastCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION,
                        // so an idle scroll also triggers a load.
                        int visibleItemPosition = lm.findLastCompletelyVisibleItemPosition();
                        if (visibleItemPosition == list.size() - 1) {
                            getGetHomeWorkList();
                        }
                    }
                }
            }
        });
    }

    /**
     * Reloads from page 1 whenever a "HOMEWORK_LIST_UPDATED" broadcast arrives on the local
     * broadcast manager, so changes made on other screens show up in this list.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignores intents with no action, so a null intent cannot reach the equals call below.
            if (intent == null || intent.getAction() == null) return;
            if (intent.getAction().equals("HOMEWORK_LIST_UPDATED")) {
                pageNum = 1;
                getGetHomeWorkList();
            }
        }
    };

    /**
     * Must run before initClicks and before the listeners in onCreateView are attached, because
     * those calls use the fields it fills.
     */
    private void initViews(View view) {
        rvHomework = view.findViewById(R.id.rvHomework);
        fabHW = view.findViewById(R.id.fabHW);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        etSearch = view.findViewById(R.id.etSearch);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    private void initClicks() {
        fabHW.setOnClickListener(this);
    }

    private void initUI() {
        // Hides the add button for the "STUDENT_PARENT" login type. Every other login type sees
        // it, which is the only way into CreateHomework from this screen.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            fabHW.setVisibility(View.GONE);
        } else {
            fabHW.setVisibility(View.VISIBLE);
        }
        // Starts a fresh page-1 load. It is also called after an unlike or comment succeeds, so
        // those changes are shown by refetching the whole first page.
        pageNum = 1;
        getGetHomeWorkList();

    }

    @Override
    public void onAttachmentClicked(int pos) {
    }

    @Override
    public void onOpenClicked(int pos) {
        // pos is -1 when the adapter has no valid position for the clicked row, so nothing is
        // opened in that case.
        if (pos > -1) {
            HomeworkDetails homeworkDetails = new HomeworkDetails();
            Bundle bundle = new Bundle();
            // Passes the row's model itself, serialized into the arguments. The details screen
            // gets a copy, not this list's instance.
            bundle.putSerializable("HomeWorkModel", list.get(pos));
            bundle.putString("FROM_APPROVAL", "no");
            homeworkDetails.setArguments(bundle);
            communicator.openFragment(homeworkDetails, "Homework Details");
        }
    }

    @Override
    public void onCommentClicked(int pos) {

    }

    @Override
    public void onLikeClicked(int pos) {
        if (pos > -1) {
            HomeworkModel homeworkModel = list.get(pos);
            // The liked flag picks the action: 0 sends ADD_LIKE, and any other value sends
            // REMOVE_LIKE. Both go to the same endpoint with only "hid"; the action only decides
            // how the local count and flag change on success.
            if (homeworkModel.getIsUserLiked() == 0) {
                addHomeWorkLike(homeworkModel, "ADD_LIKE");
            } else {
                addHomeWorkLike(homeworkModel, "REMOVE_LIKE");
            }
        }
    }

    @Override
    public void onReminderClicked(int pos) {

    }

    @Override
    public void onCardClicked(int pos) {

    }

    @Override
    public void onPinnedClicked(int position) {
        if (position > -1) {
            // Drafts cannot be pinned, so only the toast is shown. A server "is_draft" of JSON
            // null was stored as 0, so such rows count as non-drafts here.
            if (list.get(position).getIsDraft() == 0) {
                // Flips the pin state: an unpinned row (0) is pinned, and any other value is
                // unpinned.
                if (list.get(position).getIsPined() == 0) {
                    addToPin(position);
                } else {
                    removeFromPin(position);
                }
            } else {
                Toast.makeText(ctx, getString(R.string.canNotPinDraftHw), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The add button opens CreateHomework with an empty HomeworkModel and "from" set to
        // "homeWork".
        if (v.getId() == R.id.fabHW) {
            CreateHomework createHomework = new CreateHomework();
            HomeworkModel homeworkObj = new HomeworkModel();
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", homeworkObj);
            bundle.putString("from", "homeWork");
            createHomework.setArguments(bundle);
            communicator.openFragment(createHomework, "CreateHomework");
        }
    }

    /**
     * Requests page pageNum and merges the result into list. Page 1 shows a skeleton placeholder
     * and, on success, replaces all rows. Later pages append. On success pageNum ends one past the
     * page the server reported, which the scroll listener compares with lastPage.
     */
    private void getGetHomeWorkList() {
        try {
            // The skeleton is bound only for page 1, so loading later pages does not cover the
            // rows already shown. Both callbacks hide it.
            if (pageNum == 1) {
                skeletonScreen = Skeleton.bind(rvHomework)
                        .adapter(adapter)
                        .duration(800)
                        .shimmer(true)
                        .angle(30)
                        .color(R.color.white)
                        .show();
            }
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("sid", Constants.appData.getActiveSessionCode());
            // Cancels a list request still held in the field, for example a scroll load that is
            // still running when a pull-to-refresh starts.
            if (getHomeWorkListCall != null && !getHomeWorkListCall.isCancelled()) {
                getHomeWorkListCall.cancel(true);
            }
            // The shared dialog is created once. If it is still showing from an earlier load, it
            // is dismissed before being shown again.
            if (dialog == null) {
                dialog = Constants.getProgressDialog(ctx, "");
            } else if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // No progress dialog during a pull-to-refresh, because the refresh spinner already
            // shows progress, and none while the activity is finishing.
            if (!refreshLayout.isRefreshing() && !getActivity().isFinishing()) {
                dialog.show();
            }
            // The POST body is only {"sid": activeSessionCode}. The page number travels in the URL
            // built at the execute call.
            getHomeWorkListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(),
                    "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (skeletonScreen != null) {
                        skeletonScreen.hide();
                    }
                    refreshLayout.setRefreshing(false);
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        try {
                            JSONObject jsonObject = new JSONObject(response.getResponseBody());
                            if (jsonObject.getInt("error") == 0) {
                                // The server's pagination replaces the local values. For example,
                                // current 2 and last 5 set pageNum to 2 and lastPage to 5, and the
                                // increment after the loop then makes pageNum 3.
                                pageNum = jsonObject.getJSONObject("paginationData").getInt("current");
                                lastPage = jsonObject.getJSONObject("paginationData").getInt("last");

                                JSONArray jsonArray = jsonObject.getJSONObject("response").getJSONArray("homework_list");
                                rvHomework.setVisibility(View.VISIBLE);
                                tvNoData.setVisibility(View.GONE);
                                // The list is cleared only when the page-1 response arrives, so
                                // the old rows stay visible while a refresh is in flight.
                                if (pageNum == 1) {
                                    list.clear();
                                }
                                Log.e("hwArr", "" + jsonArray.length());
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject homeWorkJson = jsonArray.getJSONObject(i);
                                    HomeworkModel homeworkModel = new HomeworkModel();
                                    // Each getString/getInt throws JSONException on a missing or
                                    // mistyped key. That ends the loop. Rows added before it stay
                                    // in the list, and the visibility switch and adapter refresh
                                    // are then done in the catch below.
                                    homeworkModel.setId(homeWorkJson.getString("id"));
                                    homeworkModel.setIsPined(homeWorkJson.getInt("pin_enabled"));
                                    homeworkModel.setAssignmentDate(homeWorkJson.getString("assignment_date"));
                                    homeworkModel.setSubmissionDate(homeWorkJson.getString("submission_date"));
                                    homeworkModel.setClassCode(homeWorkJson.getString("class_code"));
                                    homeworkModel.setSubject(homeWorkJson.getString("subject"));
                                    homeworkModel.setGivenBy(homeWorkJson.getString("created_by"));
                                    homeworkModel.setApproved(homeWorkJson.getString("approved"));
                                    homeworkModel.setApprovedBy(homeWorkJson.getString("approve_by"));
                                    homeworkModel.setCanApprove(homeWorkJson.getInt("can_approve"));
                                    // A JSON null comes back from getString as the text "null",
                                    // which getInt could not parse, so such rows get 0.
                                    if (!homeWorkJson.getString("is_draft").equalsIgnoreCase("null")) {
                                        homeworkModel.setIsDraft(homeWorkJson.getInt("is_draft"));
                                    } else {
                                        homeworkModel.setIsDraft(0);
                                    }
                                    homeworkModel.setCommentEnable(homeWorkJson.getInt("comment_enable"));
                                    homeworkModel.setCanComment(homeWorkJson.getInt("can_comment"));
                                    homeworkModel.setTotalLike(homeWorkJson.getInt("total_like"));
                                    homeworkModel.setIsUserLiked(homeWorkJson.getInt("is_user_liked"));
                                    homeworkModel.setIsUserComment(homeWorkJson.getInt("is_user_comment"));
                                    homeworkModel.setDocumentCount(homeWorkJson.getString("documents_count"));
                                    homeworkModel.setCommentCount(homeWorkJson.getString("comment_count"));
                                    list.add(homeworkModel);
                                }
                                // Moves on to the next page to request. Because this happens after
                                // the loop, a JSONException inside the loop leaves pageNum at the
                                // server's current value, and the next scroll asks for the same
                                // page again.
                                pageNum = pageNum + 1;
                            } else {
                                // A nonzero "error" on page 1 empties the list. On a later page
                                // the rows already loaded are kept.
                                if (pageNum == 1) {
                                    list.clear();
                                }
                            }
                            // Switches between the list and the "no data" text based on the merged
                            // list, not on the size of this one page.
                            if (list.size() == 0) {
                                rvHomework.setVisibility(View.GONE);
                                tvNoData.setVisibility(View.VISIBLE);
                            } else {
                                rvHomework.setVisibility(View.VISIBLE);
                                tvNoData.setVisibility(View.GONE);
                            }
                            adapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: JE " + e.getLocalizedMessage());
                            // Uses the same visibility rule as the success path, so the rows
                            // parsed before the exception are still shown.
                            rvHomework.setVisibility(list.size() == 0 ? View.GONE : View.VISIBLE);
                            tvNoData.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
                            adapter.notifyDataSetChanged();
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
                    // A failed request keeps any rows already loaded. The empty text appears only
                    // when nothing has been loaded.
                    if (list.size() < 1) {
                        rvHomework.setVisibility(View.GONE);
                        tvNoData.setVisibility(View.VISIBLE);
                    } else {
                        rvHomework.setVisibility(View.VISIBLE);
                        tvNoData.setVisibility(View.GONE);
                    }
                    if (response != null) {

                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, response.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Runs on the thread pool executor, while the like, comment and pin calls use
            // execute(), which runs AsyncTasks one at a time on the serial executor. The URL takes
            // pageNum as it is at this moment.
            getHomeWorkListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.getHomeWorkListUrl(pageNum));
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "getGetHomeWorkListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts the homework id as "nid". On a "success" response it lowers the local like count by
     * one, clears the liked flag and then reloads page 1 through initUI. When the device is
     * offline nothing is sent and no message is shown.
     */
    private void removeHomeWorkLike(final HomeworkModel homeworkModel) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("nid", homeworkModel.getId());

                Log.e(TAG, "removeHomeworkLikeCall: " + jsonObject.toString() + " Url: " + BackEnd.REMOVE_HOME_WORK_LIKE());
                if (removeHomeWorkCall != null && !removeHomeWorkCall.isCancelled()) {
                    removeHomeWorkCall.cancel(true);
                }
                removeHomeWorkCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            String responseString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                if (jsonObject.getInt("error") == 0) {
                                    if (jsonObject.getString("response").equals("success")) {
                                        // The local count changes only after the server confirms.
                                        // For example, 5 likes become 4.
                                        homeworkModel.setTotalLike(homeworkModel.getTotalLike() - 1);
                                        homeworkModel.setIsUserLiked(0);
                                        initUI();
                                    }
                                } else {
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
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
                removeHomeWorkCall.execute(BackEnd.REMOVE_HOME_WORK_LIKE());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "removeHomeWorkLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sends a like toggle for one homework. The request body is the same for both actions, and the
     * action string is only read in the success callback to pick the local change. When offline,
     * only a toast is shown.
     */
    private void addHomeWorkLike(final HomeworkModel homeworkModel, final String action) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hid", homeworkModel.getId());
                Log.e(TAG, "addHomeworkLike: " + jsonObject.toString() + " URl: " + BackEnd.ADD_HOME_WORK_LIKE_URL());
                if (addHomeWorkLikeCall != null && !addHomeWorkLikeCall.isCancelled()) {
                    addHomeWorkLikeCall.cancel(true);
                }
                addHomeWorkLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            Log.e(TAG, "onSuccess: " + response.toString());
                            String responseString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                if (jsonObject.getInt("error") == 0) {
                                    if (jsonObject.getString("response").equals("success")) {
                                        // Updates the shared model in place. For example, ADD_LIKE
                                        // on a row with 4 likes gives 5 and a liked flag of 1, and
                                        // any other action on 5 gives 4 and 0.
                                        if (action.equalsIgnoreCase("ADD_LIKE")) {
                                            homeworkModel.setTotalLike(homeworkModel.getTotalLike() + 1);
                                            homeworkModel.setIsUserLiked(1);
                                        } else {
                                            homeworkModel.setTotalLike(homeworkModel.getTotalLike() - 1);
                                            homeworkModel.setIsUserLiked(0);
                                        }
                                        // Rebinds rows from the models just changed, without
                                        // another network request or a reload of page 1.
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // Shows the server's "errmsg" when present and a generic text
                                    // otherwise. The same pattern is used by every request in this
                                    // class.
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }

                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        Log.e(TAG, "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
                addHomeWorkLikeCall.execute(BackEnd.ADD_HOME_WORK_LIKE_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "addHomeWorkLikeJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(ctx, getString(R.string.noInternetText), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a comment dialog that cannot be closed by back or outside touch, so only the two
     * buttons close it. Both buttons act after a 240 ms delay through a Handler.
     */
    private void showCommentDialog(HomeworkModel homeworkModel) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_comment, null);
        alertDialog.setView(view);
        alertDialog.setCancelable(false);
        final Dialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText etComment = view.findViewById(R.id.etComment);
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOk = view.findViewById(R.id.btOk);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only a completely empty field is ignored. Text made of spaces passes this check
                // and is sent as an empty string after trim.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The text is read when the delayed runnable runs, not when the button
                            // was pressed, and the post starts before the dialog is dismissed.
                            postComment(homeworkModel, etComment.getText().toString().trim());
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
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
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
     * Posts a comment as "hid" and "description" behind its own progress dialog. On success it
     * sets canComment to 0 on the model and reloads page 1 with initUI. When offline nothing is
     * sent.
     */
    private void postComment(final HomeworkModel homeworkModel, String description) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("hid", homeworkModel.getId());
                jsonObject.put("description", description);

                if (postCommentCall != null && !postCommentCall.isCancelled()) {
                    postCommentCall.cancel(true);
                }
                Log.e(TAG, "postCommentJson" + jsonObject.toString() + " postCommentUrl:"
                        + BackEnd.postCommentToNoticeUrl());
                // A new local dialog for each call, separate from the shared list dialog, so a
                // list load cannot dismiss it.
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                // The dialog is shown only while an activity exists and is not finishing. The
                // callbacks check isShowing before dismissing.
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
                            String responseString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseString);
                                if (jsonObject.getInt("error") == 0) {
                                    Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                    homeworkModel.setCanComment(0);
                                    initUI();
                                } else {
                                    Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
                postCommentCall.execute(BackEnd.ADD_COMMENT_HOME_WORK_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "postCommentJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Pins a row by posting section "homework", the row id, the active session code and status
     * "1". removeFromPin sends the same body with status "0" to the same URL.
     */
    private void addToPin(final int position) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("section", "homework");
            jsonObject.put("section_id", list.get(position).getId());
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("status", "1");
            if (postPinCall != null && !postPinCall.isCancelled()) {
                postPinCall.cancel(true);
            }
            Log.e(TAG, "addToPinJson: " + jsonObject.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (response != null) {
                        String responseString = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            if (jsonObject.getInt("error") == 0) {
                                // The pinned flag on the row at the captured position is set only
                                // after the server reports error 0, and it is shown by rebinding
                                // the adapter.
                                list.get(position).setIsPined(1);
                                Toast.makeText(ctx, "Homework pined successfully", Toast.LENGTH_SHORT).show();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
     * Unpins a row. It mirrors addToPin in everything except status "0" and the local flag it
     * writes back.
     */
    private void removeFromPin(final int position) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("section", "homework");
            jsonObject.put("section_id", list.get(position).getId());
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("status", "0");
            if (removePinCall != null && !removePinCall.isCancelled()) {
                removePinCall.cancel(true);
            }
            Log.e(TAG, "removePinJson: " + jsonObject.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (response != null) {
                        String responseString = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            if (jsonObject.getInt("error") == 0) {
                                // Clears the pinned flag on the row at the captured position only
                                // once the server confirms, then rebinds the rows.
                                list.get(position).setIsPined(0);
                                Toast.makeText(ctx, "Homework unpin successfully", Toast.LENGTH_SHORT).show();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
}
