/*
 * Shows the signed-in user's homework entries as a paged list loaded from the server by POST, with
 * pull-to-refresh, load-more on scroll, filtering through a separate activity, and like, pin and
 * comment actions. Every loaded item goes into one shared list that the adapter reads. Load and
 * action callbacks change that list in place and then notify the adapter. The fields pageNum,
 * lastPage and lastIndex track where paging stands. The filter fields travel both in the request
 * body and as a query suffix on the URL. Local broadcasts from elsewhere in the app either reload
 * the first page or mark one item as seen.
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
import com.obnomex.schoolediary.Activities.HwCDFilter;
import com.obnomex.schoolediary.Adapters.FilterSubjectRvAdapter;
import com.obnomex.schoolediary.Adapters.RvHomeworkAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.HomeworkModel;
import com.obnomex.schoolediary.Models.ModelForNameAndId;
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
 * Acts as its own adapter click helper and as the click listener for the create button and the
 * filter button, so row actions and header actions all land in this class.
 */
public class Homework extends Fragment implements RvHomeworkAdapter.OnClickHelper, View.OnClickListener {
    private static final String TAG = "Homework";
    private View view;
    private TextView tvNoData;
    private RecyclerView rvHomework, subjectRv;
    private RvHomeworkAdapter adapter;
    /**
     * The adapter is built over this same instance, so loads must clear and fill it in place
     * rather than replace it, or the adapter would keep showing the old rows.
     */
    private final List<HomeworkModel> list = new ArrayList<>();
    /**
     * Distinct subject names gathered while parsing pages. It is cleared together with the main
     * list whenever page 1 comes back.
     */
    private final List<ModelForNameAndId> subjectList = new ArrayList<>();
    private FilterSubjectRvAdapter filterSubjectRvAdapter;
    /**
     * pageNum is the next page to request: after each successful load it becomes the server's
     * current page plus one. lastPage is the server's last page and stops paging once pageNum
     * passes it. lastIndex is the row to scroll back to after the adapter is refreshed.
     */
    private int pageNum = 1, lastPage = 1, lastIndex = 0;
    private LinearLayoutManager lm;
    private Context ctx;
    private ImageView fabHW;
    private Button filterBtn;
    private Communicator communicator;
    private HomeworkModel model;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Request code that links the filter activity's result back to onActivityResult.
     */
    private final int RC_HW_FILTER = 9999;
    /**
     * Filter state. It starts empty with dateType "NO_DATE" and is replaced by the filter
     * activity's result. params is appended to the list URL as is, while the other fields go into
     * the request body.
     */
    private String params = "", selectedDate = "", subject = "", classCode = "", dateType = "NO_DATE";
    /**
     * Progress dialog for list loads. It is created once and reused across pages so that
     * back-to-back loads do not stack several dialogs.
     */
    private Dialog dialog;
    /**
     * One handle per request kind, so that starting a request cancels a still-pending request of
     * the same kind.
     */
    private AsyncCall getHomeWorkListCall, addHomeWorkLikeCall, removeHomeWorkCall, postCommentCall, postPinCall, removePinCall;
    /**
     * The item the last like request was for. A new like request cancels the old one only when it
     * targets this same item.
     */
    private HomeworkModel likeCallModel;
    private SkeletonScreen skeletonScreen;

    @Override
    public void onAttach(Context context) {
        // The host activity must implement Communicator, otherwise this cast throws a
        // ClassCastException when the fragment attaches.
        super.onAttach(context);
        ctx = context;
        communicator = (Communicator) context;
        // The same receiver instance is registered for both actions, so the single unregister call
        // in onDetach removes both registrations.
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("HOMEWORK_LIST_UPDATED"));
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("HOMEWORK_SEEN"));
    }


    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach so that broadcasts stop reaching a detached
        // fragment.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDetach();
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
    public void onOpenClicked(int position) {

    }

    @Override
    public void onReminderClicked(int position) {

    }

    /**
     * Both actions hand their work to rvHomework.post, so it runs on the UI thread after pending
     * layout. A broadcast that arrives before the view exists is dropped.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("HOMEWORK_LIST_UPDATED")) {
                    if (rvHomework != null)
                        rvHomework.post(new Runnable() {
                            @Override
                            public void run() {
                                // Resetting to page 1 makes the next successful load clear the
                                // list and refill it from the first page.
                                pageNum = 1;
                                getGetHomeWorkList();
                            }
                        });
                }
                if (intent.getAction().equals("HOMEWORK_SEEN")) {
                    if (rvHomework != null)
                        rvHomework.post(new Runnable() {
                            @Override
                            public void run() {
                                // The position defaults to 0 when the extra is missing. The size
                                // check skips positions outside the current list, and only an
                                // unseen item (0) is flipped to 1 and redrawn.
                                int pos = intent.getIntExtra("pos", 0);
                                if (list.size() > pos) {
                                    if (list.get(pos).getIsHomeworkSeen() == 0) {
                                        list.get(pos).setIsHomeworkSeen(1);
                                        adapter.notifyItemChanged(pos);
                                    }
                                }
                            }
                        });

                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The inflated view is cached in a field, so when the fragment's view is recreated the
        // same hierarchy, adapter and listeners are reused and the first load is not repeated.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_homework, container, false);
            initViews(view);
            initClicks();
            // The adapter gets the shared list instance, which is why every later load changes
            // that list rather than assigning a new one.
            adapter = new RvHomeworkAdapter(list, this, ctx, "no");
            rvHomework.setAdapter(adapter);
            lm = new LinearLayoutManager(ctx);
            rvHomework.setLayoutManager(lm);
            initUI();

            // Load-more: once scrolling stops with the last row visible, the next page is
            // requested. For example, with lastPage 3, a successful load of page 3 sets pageNum to
            // 4, the check 4 <= 3 fails, and paging stops.
            rvHomework.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (pageNum <= lastPage) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            int lastVisiblePosition = lm.findLastVisibleItemPosition();
                            if (lastVisiblePosition == list.size() - 1) {
                                // Remembers the last visible row so that the scrollToPosition call
                                // after the adapter refresh keeps the user on that row instead of
                                // jumping to the top.
                                lastIndex = lastVisiblePosition;
                                getGetHomeWorkList();
                            }
                        }
                    }
                }
            });

            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A refresh restarts from page 1 and scrolls back to the top, so the result
                    // replaces the whole list.
                    if (Constants.isOnline(ctx)) {
                        pageNum = 1;
                        lastIndex = 0;
                        getGetHomeWorkList();
                    }
                }
            });
        }
        // These calls sit outside the cached-view block, so the drawer and the action-bar title
        // are restored every time this fragment's view is shown, including when it is reused.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.home_work));

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Hides the create button when the user is logged in as "STUDENT_PARENT" and shows it for
     * every other role. It then loads the list at the current pageNum if the device is online.
     */
    private void initUI() {
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            fabHW.setVisibility(View.GONE);
        } else {
            fabHW.setVisibility(View.VISIBLE);
        }
        if (Constants.isOnline(ctx))
            getGetHomeWorkList();
    }


    /**
     * A position of -1 is skipped. The current like flag picks the request type: 0 sends
     * "ADD_LIKE" and anything else sends "REMOVE_LIKE". Both use the same URL and body, and the
     * type only decides how the item is updated afterwards.
     */
    @Override
    public void onLikeClicked(int position) {
        if (position > -1) {
            HomeworkModel model = list.get(position);
            if (model.getIsUserLiked() == 0)
                addHomeWorkLike(model, "ADD_LIKE");
            else
                addHomeWorkLike(model, "REMOVE_LIKE");
        }
    }

    /**
     * Drafts cannot be pinned. For other items the current pin flag decides whether to send a pin
     * request or an unpin request.
     */
    @Override
    public void onPinnedClicked(int position) {
        if (position > -1) {
            if (list.get(position).getIsDraft() == 0) {
                if (list.get(position).getIsPined() == 0)
                    addToPin(position);
                else
                    removeFromPin(position);
            } else
                Toast.makeText(ctx, getString(R.string.canNotPinDraftHw), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Looks up the views the rest of the class uses. It must run before initClicks, initUI and the
     * adapter setup, since they all use these fields.
     */
    private void initViews(View view) {
        rvHomework = view.findViewById(R.id.rvHomework);
        fabHW = view.findViewById(R.id.fabHW);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        tvNoData = view.findViewById(R.id.tvNoData);
        filterBtn = view.findViewById(R.id.filterBtn);
    }

    /**
     * Sends the item id to the remove-like endpoint. On a success reply it lowers the item's like
     * count by one, clears the liked flag and then calls initUI, which reloads the list at the
     * current page.
     */
    private void removeHomeWorkLike(HomeworkModel model) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject json = new JSONObject();
                json.put("hid", model.getId());
                Log.e(TAG, "removeHomeworkLikeCall: " + json.toString() + " Url: " + BackEnd.REMOVE_HOME_WORK_LIKE());
                if (removeHomeWorkCall != null)
                    if (!removeHomeWorkCall.isCancelled())
                        removeHomeWorkCall.cancel(true);
                removeHomeWorkCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            String data = response.getResponseBody();
                            try {
                                JSONObject object = new JSONObject(data);
                                if (object.getInt("error") == 0) {
                                    if (object.getString("response").equals("success")) {
                                        model.setTotalLike(model.getTotalLike() - 1);
                                        model.setIsUserLiked(0);
                                        initUI();
                                    }
                                } else {
                                    Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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


    private void addHomeWorkLike(HomeworkModel model, String type) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject json = new JSONObject();
                json.put("hid", model.getId());
                Log.e(TAG, "addHomeworkLike: " + json.toString() + " URl: " + BackEnd.ADD_HOME_WORK_LIKE_URL());
                // Only a pending request for the same item is cancelled. Like taps on different
                // items can be in flight at once, and only the newest one is kept in the field.
                if (addHomeWorkLikeCall != null && likeCallModel == model)
                    if (!addHomeWorkLikeCall.isCancelled())
                        addHomeWorkLikeCall.cancel(true);
                likeCallModel = model;
                addHomeWorkLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", json.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            String data = response.getResponseBody();
                            try {
                                JSONObject object = new JSONObject(data);
                                // The item changes only when error is 0 and response is "success".
                                // An error reply shows the server's errmsg if there is one,
                                // otherwise a generic message.
                                if (object.getInt("error") == 0) {
                                    if (object.getString("response").equals("success")) {
                                        // Updates the item locally instead of reloading. For
                                        // example, a total of 5 with "ADD_LIKE" becomes 6 with the
                                        // liked flag set to 1, and "REMOVE_LIKE" turns 5 into 4
                                        // with the flag set to 0.
                                        if (type.equalsIgnoreCase("ADD_LIKE")) {
                                            model.setTotalLike(model.getTotalLike() + 1);
                                            model.setIsUserLiked(1);
                                        } else {
                                            model.setTotalLike(model.getTotalLike() - 1);
                                            model.setIsUserLiked(0);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
                        Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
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
     * Builds a comment dialog that only the Cancel and OK buttons can close: the back key and
     * outside touches do nothing.
     */
    private void showCommentDialog(HomeworkModel model) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        final View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(dialogView);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        EditText etComment = dialogView.findViewById(R.id.etComment);
        TextView btCancel = dialogView.findViewById(R.id.btCancel);
        TextView btOk = dialogView.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field makes OK do nothing. Otherwise, after a 240 ms delay, the trimmed
                // text is posted and the dialog is closed.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(model, etComment.getText().toString().trim());
                            if (dialog.isShowing())
                                dialog.dismiss();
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
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                }, 240);
            }
        });
    }

    /**
     * Sends the session code, item id and comment text to the comment endpoint and shows its own
     * progress dialog until the reply arrives. It does nothing when the device is offline.
     */
    private void postComment(HomeworkModel model, String comment) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject object = new JSONObject();
                object.put("scode", Constants.appData.getActiveSessionCode());
                object.put("hid", model.getId());
                object.put("description", comment);
                if (postCommentCall != null)
                    if (!postCommentCall.isCancelled())
                        postCommentCall.cancel(true);
                Log.e(TAG, "postCommentJson" + object.toString() + " postCommentUrl:" + BackEnd.postCommentToNoticeUrl());
                Dialog dialog = Constants.getProgressDialog(ctx, "");
                // The dialog is shown only when the host activity exists and is not finishing,
                // since showing a dialog over a finishing activity is not possible.
                if (getActivity() != null && !getActivity().isFinishing())
                    dialog.show();
                postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // The dialog is closed first on both success and failure, so it disappears
                        // even when the reply cannot be parsed.
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            String data = response.getResponseBody();
                            try {
                                JSONObject object = new JSONObject(data);
                                if (object.getInt("error") == 0) {
                                    Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                    // After a successful post the item is marked as commented by
                                    // this user and further comments are turned off for it.
                                    model.setCanComment(0);
                                    model.setIsUserComment(1);
                                    // The comment count is kept as a string, so it is parsed,
                                    // incremented and stored back. For example, "3" becomes "4".
                                    model.setCommentCount(String.valueOf(Integer.parseInt(model.getCommentCount()) + 1));
                                    adapter.notifyDataSetChanged();
                                } else {
                                    Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
                postCommentCall.execute(BackEnd.ADD_COMMENT_HOME_WORK_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "postCommentJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Both buttons are sent to this class's onClick, which checks the view id.
     */
    private void initClicks() {
        fabHW.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
    }

    /**
     * Main loader for the current pageNum with the current filter. On page 1 it shows a shimmering
     * skeleton over the list. It sends the filter in the body and the page number plus params in
     * the URL, then merges the parsed reply into the shared list.
     */
    private void getGetHomeWorkList() {
        if (Constants.isOnline(ctx)) {
            if (pageNum == 1)
                skeletonScreen = Skeleton.bind(rvHomework)
                        .adapter(adapter)
                        .duration(800)
                        .shimmer(true)
                        .angle(30)
                        .color(R.color.white)
                        .show();

            try {
                JSONObject object = new JSONObject();

                object.put("sid", Constants.appData.getActiveSessionCode());
                object.put("school_code", Constants.appData.getSchoolCode());
                object.put("class_code", classCode);
                object.put("filter_date", selectedDate);
                object.put("subject", subject);
                // The date type turns into two flags. For example, "ASSIGNMENT_DATE" gives
                // is_assignment 1 and is_submission 0, while "NO_DATE" gives 0 for both.
                object.put("is_assignment", (dateType.equals("ASSIGNMENT_DATE")) ? 1 : 0);
                object.put("is_submission", (dateType.equals("SUBMISSION_DATE")) ? 1 : 0);

                // Cancels the previous list request so a slow, stale reply cannot change the list
                // after a newer request.
                if (getHomeWorkListCall != null)
                    if (!getHomeWorkListCall.isCancelled())
                        getHomeWorkListCall.cancel(true);
                // Reuses one dialog. If it is already showing it is dismissed first, so the show
                // below starts over.
                if (dialog == null)
                    dialog = Constants.getProgressDialog(ctx, "");
                else if (dialog.isShowing())
                    dialog.dismiss();
                // While pull-to-refresh is spinning, its own indicator shows progress, so the
                // dialog is not shown as well.
                if (!refreshLayout.isRefreshing() && !getActivity().isFinishing())
                    dialog.show();
                getHomeWorkListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                        // The skeleton, refresh spinner and dialog are cleared before parsing, so
                        // the screen recovers even when parsing fails.
                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                        }
                        refreshLayout.setRefreshing(false);
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            try {
                                JSONObject object = new JSONObject(response.getResponseBody());
                                if (object.getInt("error") == 0) {
                                    // The server's paging data replaces the local counters. For
                                    // example, current 2 and last 5 leave pageNum at 3 after the
                                    // increment below, and page 3 is requested next.
                                    pageNum = object.getJSONObject("paginationData").getInt("current");
                                    lastPage = object.getJSONObject("paginationData").getInt("last");

                                    JSONArray array = object.getJSONObject("response").getJSONArray("homework_list");
                                    rvHomework.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);

                                    // Page 1 replaces the list and the subject names. Later pages
                                    // are appended to what is already there.
                                    if (pageNum == 1) {
                                        list.clear();
                                        subjectList.clear();
                                    }
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        HomeworkModel model = new HomeworkModel();
                                        model.setId(obj.getString("id"));
                                        model.setIsPined(obj.getInt("pin_enabled"));
                                        model.setAssignmentDate(obj.getString("assignment_date"));
                                        model.setSubmissionDate(obj.getString("submission_date"));
                                        model.setClassCode(obj.getString("class_code"));
                                        model.setSubject(obj.getString("subject"));
                                        model.setIsHomeworkComplete(obj.getInt("is_homework_complete"));
                                        model.setIsHomeworkSeen(obj.getInt("is_student_seen"));

                                        // Collects subject names without duplicates, using a
                                        // linear scan with exact, case-sensitive matching on the
                                        // name.
                                        boolean isInList = false;
                                        for (int j = 0; j < subjectList.size(); j++) {
                                            if (subjectList.get(j).getName().equals(model.getSubject())) {
                                                isInList = true;
                                                break;
                                            }
                                        }
                                        if (!isInList) {
                                            ModelForNameAndId m = new ModelForNameAndId();
                                            m.setName(model.getSubject());
                                            subjectList.add(m);
                                        }
                                        model.setGivenBy(obj.getString("created_by"));
                                        model.setCreatedByImage(obj.getString("created_by_image"));
                                        model.setApproved(obj.getString("approved"));
                                        model.setApprovedBy(obj.getString("approve_by"));
                                        model.setCanApprove(obj.getInt("can_approve"));
                                        // is_draft can arrive as JSON null, which getString
                                        // returns as the text "null". In that case the item is
                                        // treated as not a draft (0).
                                        if (!obj.getString("is_draft").equalsIgnoreCase("null"))
                                            model.setIsDraft(obj.getInt("is_draft"));
                                        else
                                            model.setIsDraft(0);
                                        model.setCommentEnable(obj.getInt("comment_enable"));
                                        model.setCanComment(obj.getInt("can_comment"));
                                        model.setTotalLike(obj.getInt("total_like"));
                                        model.setIsUserLiked(obj.getInt("is_user_liked"));

                                        model.setIsUserLiked(obj.getInt("is_user_liked"));
                                        model.setDocumentCount(obj.getString("documents_count"));
                                        model.setCommentCount(obj.getString("comment_count"));
                                        list.add(model);
                                    }
                                    // Moves pageNum to the page after the one just loaded, which
                                    // is the value the scroll listener compares with lastPage.
                                    pageNum++;
                                } else if (pageNum == 1)
                                    list.clear();

                                // The empty-state text shows only when no rows are left after this
                                // reply, for example after an error reply for page 1.
                                if (list.size() == 0) {
                                    rvHomework.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvHomework.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                                // Puts the scroll back at lastIndex: 0 after a refresh, or the row
                                // that was last visible when load-more started.
                                rvHomework.scrollToPosition(lastIndex);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "onSuccess: JE " + e.getLocalizedMessage());
                            }
                        }
                    }

                    // On failure the rows already loaded are kept. The empty-state text shows only
                    // when nothing has loaded yet, and the response message is shown as a toast.
                    @Override
                    public void onFailure(Response response) {
                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                        }
                        refreshLayout.setRefreshing(false);
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (list.size() < 1) {
                            rvHomework.setVisibility(View.GONE);
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            rvHomework.setVisibility(View.VISIBLE);
                            tvNoData.setVisibility(View.GONE);
                        }
                        if (response != null) {
                            Log.e(TAG, "onFailure: " + response.toString());
                            Toast.makeText(ctx, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Runs on the thread-pool executor rather than the default serial executor used by
                // execute, so a list load does not wait behind other queued tasks.
                getHomeWorkListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.getHomeWorkListUrl(pageNum) + params);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getGetHomeWorkListJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            // When offline, stops any running refresh spinner and tells the user, and no request
            // is made.
            refreshLayout.setRefreshing(false);
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    public void onClick(View view) {
        // The create button opens CreateHomework through the host activity, passing an empty model
        // and the origin "homeWork".
        if (view.getId() == R.id.fabHW) {
            Log.e(TAG, "onClick: FAB Clicked");
            CreateHomework fragment = new CreateHomework();
            Bundle bundle = new Bundle();
            bundle.putSerializable("model", new HomeworkModel());
            bundle.putString("from", "homeWork");
            fragment.setArguments(bundle);
            communicator.openFragment(fragment, "Homework_Diary");
        }
        if (view.getId() == R.id.filterBtn) {
            // Passes the current filter so the filter screen can show it. The result comes back to
            // onActivityResult under RC_HW_FILTER.
            startActivityForResult(new Intent(ctx, HwCDFilter.class).putExtra("classCode", classCode).putExtra("selectedDate", selectedDate)
                    .putExtra("dateType", dateType).putExtra("subject", subject).putExtra("from", "HOMEWORK"), RC_HW_FILTER);
        }
    }


    /**
     * Pins the item at position by sending status "1" for the "homework" section. On success it
     * sets the item's pin flag to 1 and redraws the list.
     */
    private void addToPin(int position) {
        try {
            JSONObject object = new JSONObject();
            object.put("section", "homework");
            object.put("section_id", list.get(position).getId());
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("status", "1");

            // Cancels a pending pin request before starting a new one. The progress dialog is
            // created per call and closed in both callbacks.
            if (postPinCall != null)
                if (!postPinCall.isCancelled())
                    postPinCall.cancel(true);
            Log.e(TAG, "addToPinJson: " + object.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String data = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(data);
                            if (object.getInt("error") == 0) {
                                list.get(position).setIsPined(1);
                                Toast.makeText(ctx, "Homework pined successfully", Toast.LENGTH_SHORT).show();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
     * Unpins the item at position. It sends the same body as addToPin to the same URL, but with
     * status "0", and on success it clears the item's pin flag.
     */
    private void removeFromPin(int position) {
        try {
            JSONObject object = new JSONObject();
            object.put("section", "homework");
            object.put("section_id", list.get(position).getId());
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("status", "0");
            if (removePinCall != null)
                if (!removePinCall.isCancelled())
                    removePinCall.cancel(true);
            Log.e(TAG, "removePinJson: " + object.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing())
                dialog.show();
            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing())
                        dialog.dismiss();
                    if (response != null) {
                        Log.e(TAG, "onSuccess: " + response.toString());
                        String data = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(data);
                            if (object.getInt("error") == 0) {
                                list.get(position).setIsPined(0);
                                Toast.makeText(ctx, "Homework unpin successfully", Toast.LENGTH_SHORT).show();
                                adapter.notifyDataSetChanged();
                            } else {
                                Toast.makeText(ctx, object.has("errmsg") ? object.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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


    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reacts only to the filter request when it returns RESULT_OK with data. Every filter
        // field is replaced by the returned values, including params for the URL.
        if (requestCode == RC_HW_FILTER && resultCode == Activity.RESULT_OK && data != null) {
            params = data.getStringExtra("params");
            Log.e(TAG, "onActivityResult: filter params => " + params);
            selectedDate = data.getStringExtra("selectedDate");
            dateType = data.getStringExtra("dateType");
            classCode = data.getStringExtra("classCode");
            subject = data.getStringExtra("subject");
            Log.e(TAG, "onActivityResult: CLASS_CODE = " + classCode);
            // Highlight the filter button only while a filter is active
            if (selectedDate.equals("") && subject.equals("") && classCode.equals("")) {
                // With no date, subject or class set, the button uses a white background with
                // purple icon and text; the else branch swaps the two colours. The date type alone
                // does not change the look.
                filterBtn.setBackgroundTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
                filterBtn.setCompoundDrawableTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
                filterBtn.setTextColor(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
            } else {
                filterBtn.setBackgroundTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
                filterBtn.setCompoundDrawableTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
                filterBtn.setTextColor(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
            }
            // Reloads from page 1 so the filtered result replaces the current list instead of
            // being appended to it.
            pageNum = 1;
            getGetHomeWorkList();
        }
    }
}
