/*
 * Shows a paged list of homework entries for approval and handles the per-row actions. The list is
 * fetched by POSTing the active session code and an optional filter date to a page-numbered URL.
 * Each response either replaces the shared list (page 1) or appends to it, and the RecyclerView is
 * then scrolled back to the row that triggered the load. Pull-to-refresh, the date picker and
 * scrolling to the last row all feed the same fetch method through the shared pageNum, lastPage,
 * lastIndex and selectedDate fields. Likes, comments and pins each use their own AsyncCall field.
 * onAttach must run first to supply the context and Communicator, and onCreateView must run before
 * onViewCreated because the latter uses the views found there.
 */
package com.obnomex.schoolediary.Fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives filter-button clicks through View.OnClickListener and row actions through
 * RvHomeworkAdapter.OnClickHelper; every row callback takes an adapter position and ignores
 * negative values.
 */
public class CTHomeworkApproval extends Fragment implements View.OnClickListener, RvHomeworkAdapter.OnClickHelper {

    /**
     * Cached root view: onCreateView inflates only while this is null, so later calls return the
     * same view without repeating view lookup, click wiring or listener setup.
     */
    private View view;
    private Context ctx;
    private Communicator communicator;
    /**
     * One handle per request kind; before starting a new request, each method cancels its own
     * kind's previous call if it has not already been cancelled, so requests of different kinds
     * can still overlap.
     */
    private AsyncCall getHomeWorkListCall, addHomeWorkLikeCall, removeHomeWorkCall, postPinCall, removePinCall, postCommentCall;

    private RecyclerView rvHomework;
    private RvHomeworkAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so page loads mutate it in place (clear,
     * addAll) and then call notifyDataSetChanged instead of swapping lists.
     */
    private final List<HomeworkModel> list = new ArrayList<>();
    private LinearLayoutManager lm;
    /**
     * Next page to request; after a successful load it becomes the server's current page plus one,
     * e.g. current 2 gives 3.
     */
    private int pageNum = 1;
    /**
     * Last page reported by the server; the scroll listener stops asking for more once pageNum
     * exceeds it, e.g. lastPage 3 and pageNum 4.
     */
    private int lastPage = 1;
    /**
     * Adapter position restored by scrollToPosition after each load, so an appended page leaves
     * the view on the row that triggered it; refresh and date filtering reset it to 0.
     */
    private int lastIndex = 0;
    private SwipeRefreshLayout refreshLayout;
    private LinearLayout noDataLayout;
    private CardView filterBtn;
    /**
     * Progress dialog for list loads, created lazily on the first fetch and reused; the comment
     * and pin methods use their own local dialogs of the same name, which shadow this field.
     */
    Dialog dialog;
    /**
     * Empty means no date chosen; it is sent as filterDate unchanged, and after a pick it holds
     * the date in the sdf pattern.
     */
    private String selectedDate = "";
    /**
     * Fixed English locale keeps the request and comparison format stable regardless of the device
     * language.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
    /**
     * Display pattern for the chosen date label when it is neither today nor yesterday.
     */
    private final SimpleDateFormat toSdf = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
    private TextView noDataDateTv;
    private SkeletonScreen skeletonScreen;

    /**
     * Casting the host to Communicator means a host activity that does not implement it fails here
     * with ClassCastException; ctx is kept for toasts, dialogs and string lookups in callbacks.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        communicator = (Communicator) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Guarding on the cached view keeps the refresh listener from being registered again when
        // the fragment's view is recreated.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_cthomework_approval, container, false);
            initViews();
            initClicks();
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Resetting pageNum and lastIndex makes the next response report page 1, which
                    // clears the list before adding items; offline, no fetch is started from here.
                    if (Constants.isOnline(ctx)) {
                        pageNum = 1;
                        lastIndex = 0;
                        getGetHomeWorkList();
                    }
                }
            });
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter receives the shared list, this fragment as click helper and the literal
        // "yes"; it is rebuilt on every onViewCreated while the list contents persist.
        adapter = new RvHomeworkAdapter(list, this, ctx, "yes");
        rvHomework.setAdapter(adapter);
        // lm is assigned inline because the scroll listener below needs it to read the last fully
        // visible position.
        rvHomework.setLayoutManager(lm = new LinearLayoutManager(ctx));

        // The first load runs only when online; offline, the list stays as it is and no message is
        // shown from this path.
        if (Constants.isOnline(ctx)) {
            pageNum = 1;
            getGetHomeWorkList();
        }

        // load the next page once the last item is fully visible
        rvHomework.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging stops once pageNum passes lastPage. Before the first response both are 1,
                // so an idle scroll can still request page 1.
                if (pageNum <= lastPage) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int pos = lm.findLastCompletelyVisibleItemPosition();
                        // A load starts only when scrolling has stopped and the final list row is
                        // completely on screen, so partially visible rows never trigger it.
                        if (pos == list.size() - 1) {
                            lastIndex = pos;
                            getGetHomeWorkList();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Looks up the views inside the cached root view; it must run before anything touches
     * rvHomework, refreshLayout or the no-data views.
     */
    private void initViews() {

        rvHomework = view.findViewById(R.id.rvHomework);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        noDataDateTv = view.findViewById(R.id.dateTv);
        noDataLayout = view.findViewById(R.id.noDataLayout);

        filterBtn = view.findViewById(R.id.filterBtn);

        // The date label starts as today's text because no filter date has been chosen yet.
        noDataDateTv.setText(ctx.getString(R.string.today));

    }


    private void initClicks() {

        filterBtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Only the filter button is registered with this listener, so other ids fall through
        // without action.
        switch (v.getId()) {

            case R.id.filterBtn:
                openFilterDialog();
                break;
        }
    }

    /**
     * Opens a date picker limited to the session start date up to now; the picked date becomes the
     * filter and the list reloads from page 1.
     */
    private void openFilterDialog() {

        try {
            // If the session start date can't be parsed, no picker opens and a generic error toast
            // is shown instead. The session dates are stored as dd-MM-yyyy.
            Date minDate = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(Constants.appData.getSessionStartDate());

            Calendar initDate = Calendar.getInstance();
            // The picker reopens on the previously chosen date; with no choice it starts on today.
            if (!selectedDate.isEmpty()) {
                initDate.setTime(sdf.parse(selectedDate));
            }

            DatePickerDialog dialog = new DatePickerDialog(ctx, R.style.DialogTheme, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    // The calendar starts from the current moment and only year, month and day are
                    // replaced; the leftover time of day does not matter because only the date is
                    // formatted.
                    Calendar calendar = Calendar.getInstance();
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);


                    selectedDate = sdf.format(calendar.getTime());
                    String selectedDate1 = toSdf.format(calendar.getTime());
                    Calendar today = Calendar.getInstance();
                    // Comparing formatted yyyy-MM-dd strings checks only the calendar day, so any
                    // time of day on today's date gives the today label.
                    if (sdf.format(calendar.getTime()).equals(sdf.format(today.getTime()))) {
                        selectedDate1 = ctx.getString(R.string.today);
                    }

                    // After today is moved back one day, the same string comparison detects
                    // yesterday; a match overwrites the label chosen above, otherwise the dd MMM
                    // yyyy text stays.
                    today.add(Calendar.DATE, -1);
                    if (sdf.format(calendar.getTime()).equals(sdf.format(new Date(today.getTime().getTime())))) {
                        selectedDate1 = ctx.getString(R.string.yesterday);
                    }


                    noDataDateTv.setText(selectedDate1);

                    // A new filter restarts paging so the response for page 1 replaces the current
                    // list.
                    pageNum = 1;
                    lastIndex = 0;
                    getGetHomeWorkList();
                }
            }, initDate.get(Calendar.YEAR), initDate.get(Calendar.MONTH), initDate
                    .get(Calendar.DAY_OF_MONTH));

            // The session start bounds the earliest selectable day and the current time the
            // latest, so future days cannot be picked.
            dialog.getDatePicker().setMinDate(minDate.getTime());
            dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
            // The picker is shown only while the host activity exists and is not finishing,
            // avoiding a window attached to an activity that is going away.
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("School eDiary", "openFilterDialog: ", e);
            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onOpenClicked(int position) {
        if (position > -1) {
            // The details screen receives the row's model and an approval flag, and the
            // Communicator host performs the fragment switch.
            HomeworkDetails hwDetails = new HomeworkDetails();
            Bundle bundle = new Bundle();
            bundle.putSerializable("HomeWorkModel", list.get(position));
            bundle.putString("FROM_APPROVAL", "yes");
            hwDetails.setArguments(bundle);
            communicator.openFragment(hwDetails, "Homework Details");
        }
    }

    @Override
    public void onReminderClicked(int position) {
    }

    @Override
    public void onLikeClicked(int position) {
        if (position > -1) {
            HomeworkModel model = list.get(position);
            // The current like state picks the request: 0 adds a like, any other value removes it.
            // The model changes only after the server confirms.
            if (model.getIsUserLiked() == 0) {
                addHomeWorkLike(model);
            } else {
                removeHomeWorkLike(model);
            }
        }
    }

    @Override
    public void onCommentClicked(int position) {

        if (position > -1) {

            // Comments must be enabled on the entry; then canComment 1 opens the write dialog and
            // any other value opens the comments screen for the same model.
            if (list.get(position).getCommentEnable() == 1) { // enabled comments by publisher
                if (list.get(position).getCanComment() == 1) {
                    showCommentDialog(list.get(position));
                } else {
                    CTComments commentFragment = new CTComments();
                    Bundle data = new Bundle();
                    data.putSerializable("model", list.get(position));
                    data.putString("PAGE_FROM", "DRAWER_HOMEWORK");

                    commentFragment.setArguments(data);

                    communicator.openFragment(commentFragment, "CTComments");
                }
            } else {
                Toast.makeText(ctx, "Comments are disabled by publisher", Toast.LENGTH_SHORT).show();
            }


        }
    }

    @Override
    public void onPinnedClicked(int position) {
        if (position > -1) {
            // Drafts can be neither pinned nor unpinned; for other rows, isPined 0 pins and any
            // other value unpins.
            if (list.get(position).getIsDraft() == 0) {
                if (list.get(position).getIsPined() == 0) {
                    //pin hw
                    addToPin(position);
                } else {
                    // unpin hw
                    removeFromPin(position);
                }
            } else {
                Toast.makeText(ctx, getString(R.string.canNotPinDraftHw), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCardClicked(int position) {

    }

    @Override
    public void onAttachmentClicked(int position) {

    }

    /**
     * Fetches page pageNum with the current filter date and merges it into the shared list;
     * offline, it stops the refresh spinner and shows a toast instead.
     */
    private void getGetHomeWorkList() {
        if (Constants.isOnline(ctx)) {
            try {

                // The skeleton placeholder covers the list only for page 1, so appending later
                // pages does not hide rows already shown.
                if (pageNum == 1) {
                    skeletonScreen = Skeleton.bind(rvHomework)
                            .adapter(adapter)
                            .duration(800)
                            .shimmer(true)
                            .angle(30)
                            .color(R.color.white)
                            .show();
                }

                org.json.JSONObject params = new org.json.JSONObject();
                params.put("scode", Constants.appData.getActiveSessionCode());
                params.put("filterDate", selectedDate);

                // A still-pending list request is cancelled so that only the newest page request
                // is running.
                if (getHomeWorkListCall != null && !getHomeWorkListCall.isCancelled()) {
                    getHomeWorkListCall.cancel(true);
                }



                // The shared progress dialog is created once; if it is still showing from an
                // earlier request it is dismissed before possibly being shown again.
                if (dialog == null) {
                    dialog = Constants.getProgressDialog(ctx, "");
                } else {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                String URL = BackEnd.CT_HOMEWORK_APPROVAL_URL(pageNum);
                // During a swipe refresh the refresh spinner already shows progress, so the
                // blocking dialog is skipped.
                if (!refreshLayout.isRefreshing() && getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                getHomeWorkListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", params.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Skeleton, refresh spinner and progress dialog are cleared before
                        // parsing, so they disappear even if the body turns out to be invalid
                        // JSON.
                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                        }
                        refreshLayout.setRefreshing(false);
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            String responseStr = response.getResponseBody();
                            try {
                                org.json.JSONObject rootObj = new org.json.JSONObject(responseStr);
                                // error 0 marks success; the page numbers come from paginationData
                                // and the rows from response.homework_list.
                                if (rootObj.getInt("error") == 0) {
                                    int current = rootObj.getJSONObject("paginationData").getInt("current");
                                    int last = rootObj.getJSONObject("paginationData").getInt("last");

                                    JSONArray hwArr = rootObj.getJSONObject("response").getJSONArray("homework_list");
                                    // Rows are parsed into a separate list first, so a
                                    // JSONException partway through leaves the shared list
                                    // unchanged.
                                    List<HomeworkModel> pageItems = new ArrayList<>();
                                    rvHomework.setVisibility(View.VISIBLE);
                                    noDataLayout.setVisibility(View.GONE);
                                    Log.e("hwArr", hwArr.length() + "");
                                    for (int i = 0; i < hwArr.length(); i++) {
                                        JSONObject innerObj = hwArr.getJSONObject(i);
                                        HomeworkModel model = new HomeworkModel();
                                        model.setId(innerObj.getString("id"));
                                        model.setIsPined(innerObj.getInt("pin_enabled"));
                                        model.setAssignmentDate(innerObj.getString("assignment_date"));
                                        model.setSubmissionDate(innerObj.getString("submission_date"));
                                        model.setClassCode(innerObj.getString("class_code"));
                                        model.setSubject(innerObj.getString("subject"));
                                        model.setGivenBy(innerObj.getString("created_by"));
                                        model.setCreatedByImage(innerObj.getString("created_by_image"));
                                        model.setApproved(innerObj.getString("approved"));
                                        model.setApprovedBy(innerObj.getString("approve_by"));
                                        model.setCanApprove(innerObj.getInt("can_approve"));
                                        // A JSON null in is_draft reads back as the string "null",
                                        // and in that case the entry is treated as not a draft
                                        // (0).
                                        if (!innerObj.getString("is_draft").equalsIgnoreCase("null")) {
                                            model.setIsDraft(innerObj.getInt("is_draft"));
                                        } else {
                                            model.setIsDraft(0);
                                        }
                                        model.setCommentEnable(innerObj.getInt("comment_enable"));
                                        model.setCanComment(innerObj.getInt("can_comment"));
                                        model.setTotalLike(innerObj.getInt("total_like"));
                                        model.setIsUserLiked(innerObj.getInt("is_user_liked"));
                                        model.setIsUserComment(innerObj.getInt("is_user_comment"));
                                        model.setDocumentCount(innerObj.getString("documents_count"));
                                        model.setCommentCount(innerObj.getString("comment_count"));
                                        pageItems.add(model);
                                    }
                                    // Only a page reported as 1 clears the list. Example: current
                                    // 1, last 3 replaces the list, sets lastPage 3 and pageNum 2;
                                    // the next load with current 2 appends and sets pageNum 3.
                                    if (current == 1) {
                                        list.clear();
                                    }
                                    list.addAll(pageItems);
                                    lastPage = last;
                                    pageNum = current + 1;
                                } else {
                                    // On a server error, a first-page request empties the list so
                                    // the no-data view appears, while a later-page error keeps the
                                    // rows already loaded.
                                    if (pageNum == 1) {
                                        list.clear();
                                    }
                                }

                                // Visibility is decided from the merged list, so an empty page 1
                                // shows the no-data layout even though the success branch made the
                                // list visible.
                                if (list.size() == 0) {
                                    rvHomework.setVisibility(View.GONE);
                                    noDataLayout.setVisibility(View.VISIBLE);
                                } else {
                                    rvHomework.setVisibility(View.VISIBLE);
                                    noDataLayout.setVisibility(View.GONE);
                                }

                                adapter.notifyDataSetChanged();

                                // Returns the view to lastIndex: the row that triggered an append,
                                // or the top after a refresh or new filter.
                                rvHomework.scrollToPosition(lastIndex);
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
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (list.size() < 1) {
                            rvHomework.setVisibility(View.GONE);
                            noDataLayout.setVisibility(View.VISIBLE);
                        } else {
                            rvHomework.setVisibility(View.VISIBLE);
                            noDataLayout.setVisibility(View.GONE);
                        }

                        // The error toast is shown only when a response object is delivered.
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // THREAD_POOL_EXECUTOR lets the list request run alongside other AsyncTasks, while
                // the like, comment and pin calls use execute(), which runs on AsyncTask's default
                // serial executor.
                getHomeWorkListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, URL);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "HomeWorkListApprovalJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            refreshLayout.setRefreshing(false);
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends the homework id as nid. The like is counted locally only when error is 0 and response
     * is exactly "success", which adds one to totalLike and sets the liked flag.
     */
    private void addHomeWorkLike(HomeworkModel homeworkModel) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject params = new JSONObject();
                params.put("nid", homeworkModel.getId());


                Log.e("School eDiary", "addHomeworkLike: " + params.toString() + " URl: " + BackEnd.ADD_HOME_WORK_LIKE_URL());
                if (addHomeWorkLikeCall != null && !addHomeWorkLikeCall.isCancelled()) {
                    addHomeWorkLikeCall.cancel(true);
                }
                addHomeWorkLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", params.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            String rspStr = response.getResponseBody();

                            try {
                                JSONObject rootObj = new JSONObject(rspStr);
                                if (rootObj.getInt("error") == 0) {
                                    if (rootObj.getString("response").equals("success")) {

                                        homeworkModel.setTotalLike(homeworkModel.getTotalLike() + 1);
                                        homeworkModel.setIsUserLiked(1);
                                    }
                                } else {
                                    // The server's errmsg is shown when present; otherwise the
                                    // generic error string.
                                    String errMsg = rootObj.has("errmsg") ? rootObj.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                    Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();

                    }
                });
                addHomeWorkLikeCall.execute(BackEnd.ADD_HOME_WORK_LIKE_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addHomeWorkLikeJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            // The offline case reports it with the no-internet text instead of sending anything.
            Toast.makeText(ctx, getString(R.string.noInternetText), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Mirror of addHomeWorkLike: on confirmed success it subtracts one from totalLike and clears
     * the liked flag. Offline, it returns without any message.
     */
    private void removeHomeWorkLike(HomeworkModel homeworkModel) {

        if (Constants.isOnline(ctx)) {
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("nid", homeworkModel.getId());

                Log.e("School eDiary", "removeHomeworkLikeCall: " + rootObj.toString() + " Url: " + BackEnd.REMOVE_HOME_WORK_LIKE());
                if (removeHomeWorkCall != null && !removeHomeWorkCall.isCancelled()) {
                    removeHomeWorkCall.cancel(true);
                }
                removeHomeWorkCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", rootObj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            String responseStr = response.getResponseBody();
                            try {
                                org.json.JSONObject result = new org.json.JSONObject(responseStr);
                                if (result.getInt("error") == 0) {
                                    if (result.getString("response").equals("success")) {
                                        homeworkModel.setTotalLike(homeworkModel.getTotalLike() - 1);
                                        homeworkModel.setIsUserLiked(0);
                                    }
                                } else {
                                    String errMsg = result.has("errmsg") ? result.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                    Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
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
                });
                removeHomeWorkCall.execute(BackEnd.REMOVE_HOME_WORK_LIKE());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "removeHomeWorkLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds a non-cancelable dialog, so it closes only through its own OK or Cancel buttons and
     * not by back press or an outside touch.
     */
    private void showCommentDialog(HomeworkModel homeworkModel) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams")
        View dialogView = inflater.inflate(R.layout.dialog_comment, null);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);

        final Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText etComment = dialogView.findViewById(R.id.etComment);
        TextView cancelBtn = dialogView.findViewById(R.id.btCancel);
        TextView okBtn = dialogView.findViewById(R.id.btOk);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input leaves the dialog open and posts nothing; the text is read and
                // trimmed only when the delayed runnable runs.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    // The handler is created on the click thread and runs the post and dismissal
                    // 240 ms after the tap.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            postComment(homeworkModel, etComment.getText().toString().trim());

                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }, 240L);
                }
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel closes the dialog after the same 240 ms delay, without posting anything.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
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
     * Posts the trimmed comment text from the commentId parameter as description, with the
     * homework id as hid; on error 0 it shows a toast and sets canComment to 1 on the model.
     * Offline, it does nothing.
     */
    private void postComment(HomeworkModel homeworkModel, String commentId) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject rootObj = new JSONObject();
                rootObj.put("hid", homeworkModel.getId());
                rootObj.put("description", commentId);

                if (postCommentCall != null && !postCommentCall.isCancelled()) {
                    postCommentCall.cancel(true);
                }

                Log.e("School eDiary", "postCommentJson" + rootObj.toString() + " postCommentUrl:" + BackEnd.postCommentToNoticeUrl());
                // Each comment post creates its own progress dialog, captured by the callbacks
                // below so they dismiss that same dialog.
                Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    dialog.show();
                }
                postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", rootObj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            String responseStr = response.getResponseBody();
                            try {
                                org.json.JSONObject result = new org.json.JSONObject(responseStr);
                                if (result.getInt("error") == 0) {
                                    Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                    homeworkModel.setCanComment(1);
                                } else {
                                    String errMsg = result.has("errmsg") ? result.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                    Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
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
                postCommentCall.execute(BackEnd.ADD_COMMENT_HOME_WORK_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
            }

        }
    }

    /**
     * Pins the row at position by sending section, section id, session code and status "1";
     * success sets isPined to 1 on whatever row is at that index when the response arrives. It
     * runs without an online check.
     */
    private void addToPin(int position) {
        try {
            org.json.JSONObject params = new org.json.JSONObject();
            params.put("section", "homework");
            params.put("section_id", list.get(position).getId());
            params.put("session_code", Constants.appData.getActiveSessionCode());
            params.put("status", "1");

            if (postPinCall != null && !postPinCall.isCancelled()) {
                postPinCall.cancel(true);
            }
            Log.e("School eDiary", "addToPinJson: " + params.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());
            // Each pin request gets its own progress dialog, shown only while the activity is
            // alive and dismissed in both callbacks.
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", params.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String responseStr = response.getResponseBody();
                        try {
                            org.json.JSONObject result = new org.json.JSONObject(responseStr);
                            if (result.getInt("error") == 0) {

                                list.get(position).setIsPined(1);


                                Toast.makeText(ctx, "Homework pined successfully", Toast.LENGTH_SHORT).show();

                            } else {
                                String errMsg = result.has("errmsg") ? result.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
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
            postPinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "addToPinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Unpins through the same endpoint as addToPin, differing only in status "0"; success sets
     * isPined to 0 on the row at the captured position.
     */
    private void removeFromPin(int position) {
        try {
            org.json.JSONObject params = new org.json.JSONObject();
            params.put("section", "homework");
            params.put("section_id", list.get(position).getId());
            params.put("session_code", Constants.appData.getActiveSessionCode());
            params.put("status", "0");

            if (removePinCall != null && !removePinCall.isCancelled()) {
                removePinCall.cancel(true);
            }

            Log.e("School eDiary", "removePinJson: " + params.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());
            // As in addToPin, the local progress dialog shown for this request is closed in both
            // callbacks.
            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", params.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String responseStr = response.getResponseBody();
                        try {
                            org.json.JSONObject result = new org.json.JSONObject(responseStr);
                            if (result.getInt("error") == 0) {

                                // Only the model changes here; the adapter is not notified, so the
                                // row shows the new pin state once it is next bound.
                                list.get(position).setIsPined(0);

                                Toast.makeText(ctx, "Homework unpin successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                String errMsg = result.has("errmsg") ? result.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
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
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

}
