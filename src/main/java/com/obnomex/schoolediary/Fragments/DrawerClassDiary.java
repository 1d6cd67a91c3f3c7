/*
 * Fragment that lists class diary entries page by page, with pull-to-refresh, search filtering,
 * likes, pins and a button to create a new entry. getClassDiaryList posts the active session and
 * school codes to the server, parses the JSON reply into ClassDiaryModel rows in the shared list
 * and refreshes the adapter. Four things call it: initUI when the view is set up, reaching the
 * bottom of the list, a pull-to-refresh, and the CLASS_DIARY_LIST_UPDATED local broadcast. Row
 * callbacks from RvClassDiaryAdapter open details or send like and pin requests, and their replies
 * update the tapped model in place. The host activity must implement Communicator, and the
 * broadcast receiver is registered only between onAttach and onDetach.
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
import com.obnomex.schoolediary.Adapters.RvClassDiaryAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.ClassDiaryModel;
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

@SuppressWarnings("ALL")
public class DrawerClassDiary extends Fragment implements RvClassDiaryAdapter.OnClickHelper, View.OnClickListener {
    //VARIABLES
    private View view;
    /**
     * Context saved in onAttach; it is used for toasts, dialogs and connectivity checks, and for
     * unregistering the receiver in onDetach.
     */
    private Context ctx;
    /**
     * Host activity cast in onAttach; it opens child fragments and sets the drawer and action bar.
     */
    private Communicator communicator;

    //UI COMPONENTS
    private RecyclerView rvClassDiary;
    /**
     * Create button; hidden for STUDENT_PARENT logins by initUI.
     */
    private ImageView fabCd;
    private SwipeRefreshLayout refreshLayout;
    private EditText etSearch;
    private TextView tvNoData;

    /**
     * Progress dialog for list loads only; it is created once and reused across requests, while
     * the comment and pin calls each build their own.
     */
    Dialog dialog;

    //OTHERS VARIABLES
    private RvClassDiaryAdapter adapter;
    /**
     * Rows shown by the list; it is final and handed to each new adapter, so rows are added,
     * cleared or changed in place and then notifyDataSetChanged is called.
     */
    private final List<ClassDiaryModel> list = new ArrayList<>();
    /**
     * Next page to request; after a successful load it is the server's current page plus one, and
     * it is reset to 1 before any full reload.
     */
    private int pageNum = 1;
    /**
     * Last page number reported by the server; paging stops once pageNum passes it.
     */
    private int lastPage = 1;
    /**
     * Position to scroll back to after new rows arrive, so appending a page does not jump the list
     * back to the top.
     */
    private int lastIndex = 0;
    private LinearLayoutManager lm;

    //ASYNC CALLS
    private AsyncCall getClassDiaryListCall;
    /**
     * Each request type keeps its own handle, so a new request of that type can cancel the one
     * still running.
     */
    private AsyncCall removeClassDiaryLikeCall;
    private AsyncCall addClassDiaryLikeCall;
    private AsyncCall addCommentCall;

    private AsyncCall postPinCall;
    private AsyncCall removePinCall;

    /**
     * Shimmer placeholder shown over the list while the first page loads.
     */
    private SkeletonScreen skeletonScreen;


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws ClassCastException if the host activity does not implement Communicator;
        // the receiver registered next stays active until onDetach.
        communicator = (Communicator) context;
        //BROADCAST FOR CLASS DIARY LIST UPDATE
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver,
                new IntentFilter("CLASS_DIARY_LIST_UPDATED"));

    }

    @Override
    public void onDetach() {
        // Uses the context saved in onAttach so the same LocalBroadcastManager instance that
        // registered the receiver unregisters it.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The action bar and drawer are set on every call, even when a cached view is returned,
        // because another fragment may have changed them while this one was in the back stack.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.class_diary));
        // The inflated view is kept across view recreation, so inflation and the refresh and
        // search listeners are set up only once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_drawer_class_diary, container, false);
            initViews(view);
            initClicks();
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull-to-refresh always restarts from the first page, which clears the list
                    // when the reply arrives.
                    pageNum = 1;
                    getClassDiaryList();
                    // getClassDiaryList does nothing while offline, so no callback would ever stop
                    // the spinner; it is stopped here instead.
                    if (!Constants.isOnline(ctx)) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
            //SEARCH
            etSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    String query = s.toString();
                    try {

                        // Each keystroke filters the adapter's rows by the whole current text; an
                        // exception from the filter is only logged so typing cannot crash the
                        // screen.
                        adapter.getFilter().filter(query);
                    } catch (Exception e) {
                        Log.e("searchErr", e.getLocalizedMessage());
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
        // onViewCreated also runs when a cached view is reused, so a fresh adapter is bound to the
        // same list and initUI reloads the first page.
        adapter = new RvClassDiaryAdapter(list, this, ctx, "no");
        lm = new LinearLayoutManager(ctx);
        rvClassDiary.setLayoutManager(lm);
        rvClassDiary.setAdapter(adapter);
        initUI();
        //PAGINATION
        rvClassDiary.clearOnScrollListeners();
        rvClassDiary.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A new page is fetched only when the scroll has stopped and the last row is fully
                // visible. For example, a reply with current 2 and last 3 leaves pageNum at 3, so
                // reaching the bottom loads page 3; after that pageNum is 4, and further scrolling
                // fetches nothing.
                if (pageNum <= lastPage) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int index = lm.findLastCompletelyVisibleItemPosition();
                        if (index == list.size() - 1) {
                            // The bottom position is recorded so the reply handler can scroll back
                            // to it after adding the next page.
                            lastIndex = index;
                            getClassDiaryList();
                        }
                    }
                }
            }
        });
    }

    private void initViews(View view) {
        rvClassDiary = view.findViewById(R.id.rvDrawerClassDiary);
        fabCd = view.findViewById(R.id.fabCd);
        refreshLayout = view.findViewById(R.id.refreshLayout);
        etSearch = view.findViewById(R.id.etSearch);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    private void initClicks() {
        fabCd.setOnClickListener(this);
    }

    private void initUI() {
        // Only non-parent logins see the create button; the first page is then loaded whatever the
        // role.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            fabCd.setVisibility(View.GONE);
        } else {
            fabCd.setVisibility(View.VISIBLE);
        }
        pageNum = 1;
        getClassDiaryList();
    }

    @Override
    public void onOpenClicked(int position) {
        // A position of -1 (RecyclerView.NO_POSITION) means the row is no longer bound, so the tap
        // is ignored.
        if (position > -1) {
            ClassDiaryDetails fragment = new ClassDiaryDetails();
            Bundle bundle = new Bundle();
            // The model is passed whole as a Serializable, and FROM_APPROVAL "no" is set for the
            // details screen.
            bundle.putSerializable("ClassDiaryModel", list.get(position));
            bundle.putString("FROM_APPROVAL", "no");
            fragment.setArguments(bundle);
            communicator.openFragment(fragment, "DrawerClassDiaryDetails");
        }
    }

    @Override
    public void onLikeClicked(int position) {
        ClassDiaryModel model = list.get(position);
        // The current like state picks the action: an unliked entry gets ADD_LIKE and a liked one
        // REMOVE_LIKE. Both go to the same endpoint with the same body, and the action only
        // decides how the local count changes after success.
        if (model.getIsUserLiked() == 0) {
            addClassDiaryLike(model, "ADD_LIKE");
        } else {
            addClassDiaryLike(model, "REMOVE_LIKE");
        }
    }

    @Override
    public void onCommentClicked(int position) {
    }

    @Override
    public void onAttachmentClicked(int position) {
    }

    @Override
    public void onCardClicked(int position) {
    }

    @Override
    public void onPinnedClicked(int position) {
        if (position > -1) {
            // Drafts cannot be pinned; for other entries the current pin flag decides between
            // pinning and unpinning.
            if (list.get(position).getIsDraft() == 0) {
                if (list.get(position).getIsPined() == 0) {
                    addToPin(position);
                } else {
                    removeFromPin(position);
                }
            } else {
                Toast.makeText(ctx, getString(R.string.canNotPinDraftCD), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onReminderClicked(int position) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabCd:
                CreateClassDiary fragment = new CreateClassDiary();
                Bundle bundle = new Bundle();
                // A new empty model is passed so CreateClassDiary opens in create mode, and "from"
                // records that it was opened from this list.
                ClassDiaryModel model = new ClassDiaryModel();
                bundle.putSerializable("model", model);
                bundle.putString("from", "classDiary");
                fragment.setArguments(bundle);
                communicator.openFragment(fragment, "createClassDiary");
                break;
            default:
                break;
        }
    }

    //BROADCAST RECEIVER FOR CLASS DIARY UPDATE
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again, so only the list-update broadcast triggers a full
            // reload from page 1.
            if (intent != null && intent.getAction() != null &&
                    intent.getAction().equals("CLASS_DIARY_LIST_UPDATED")) {
                pageNum = 1;
                getClassDiaryList();
            }
        }
    };

    //API FOR CLASS DIARY LIST

    private void getClassDiaryList() {
        // Offline calls return at once, with no dialog, skeleton or request.
        if (Constants.isOnline(ctx)) {
            try {
                // The skeleton covers the list only for a first-page load, so paging further keeps
                // the rows already shown visible.
                if (pageNum == 1) {
                    skeletonScreen = Skeleton.bind(rvClassDiary)
                            .adapter(adapter)
                            .duration(800)
                            .shimmer(true)
                            .angle(30)
                            .color(R.color.white)
                            .show();
                }
                // The body carries only the session and school codes; the page number goes into
                // the URL instead.
                final JSONObject object = new JSONObject();
                object.put("sid", Constants.appData.getActiveSessionCode());
                object.put("school_code", Constants.appData.getSchoolCode());

                // A list request still running is cancelled, so a refresh, a broadcast or a bottom
                // scroll replaces the earlier load.
                if (getClassDiaryListCall != null && !getClassDiaryListCall.isCancelled()) {
                    getClassDiaryListCall.cancel(true);
                }
                // The shared dialog is built on first use; if a previous load left it showing, it
                // is dismissed before being shown again.
                if (dialog == null) {
                    dialog = Constants.getProgressDialog(ctx, "");
                } else {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
                // During pull-to-refresh the swipe spinner already shows progress, so the dialog
                // is skipped; it is also not shown over a finishing activity.
                if (!refreshLayout.isRefreshing()) {
                    if (!getActivity().isFinishing()) {
                        dialog.show();
                    }
                }
                // POST request carrying the auth and DB tokens from the saved app data and the
                // JSON body built above.
                getClassDiaryListCall = new AsyncCall(true,
                        Constants.appData.getAuthToken(),
                        true,
                        Constants.appData.getDbToken(),
                        "POST",
                        object.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                // Every loading indicator is stopped first, so it is cleared even
                                // when the reply is null or cannot be parsed.
                                if (skeletonScreen != null) {
                                    skeletonScreen.hide();
                                }
                                refreshLayout.setRefreshing(false);
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (response != null) {
                                    try {
                                        JSONObject object1 = new JSONObject(response.getResponseBody());
                                        // Only an error value of 0 counts as success; the page
                                        // numbers and rows are read from it.
                                        if (object1.getInt("error") == 0) {
                                            // The server's own page numbers overwrite the local
                                            // counters, so paging follows what the server actually
                                            // returned.
                                            pageNum = object1.getJSONObject("paginationData").getInt("current");
                                            lastPage = object1.getJSONObject("paginationData").getInt("last");
                                            JSONArray arr = object1.getJSONObject("response").getJSONArray("classdiary_list");
                                            rvClassDiary.setVisibility(View.VISIBLE);
                                            tvNoData.setVisibility(View.GONE);
                                            // A first-page reply replaces the list and resets the
                                            // scroll-back position, while later pages are
                                            // appended.
                                            if (pageNum == 1) {
                                                list.clear();
                                                lastIndex = 0;
                                            }
                                            // Each array item becomes one model. Any missing key
                                            // throws JSONException, which skips the rest of this
                                            // page as well as the adapter refresh and scroll
                                            // below.
                                            for (int i = 0; i < arr.length(); i++) {
                                                JSONObject jsonObject = arr.getJSONObject(i);
                                                ClassDiaryModel model = new ClassDiaryModel();
                                                model.setId(jsonObject.getString("id"));
                                                model.setIsPined(jsonObject.getInt("pin_enabled"));
                                                model.setAssignmentDate(jsonObject.getString("assignment_date"));
                                                model.setClassCode(jsonObject.getString("class_code"));
                                                model.setSubject(jsonObject.getString("subject"));
                                                model.setGivenBy(jsonObject.getString("given_by"));
                                                model.setTopic(jsonObject.getString("topic"));
                                                model.setIsDraft(jsonObject.getInt("is_draft"));

                                                new ArrayList<>();
                                                model.setCommentEnable(jsonObject.getInt("comment_enable"));
                                                model.setCanComment(jsonObject.getInt("can_comment"));
                                                model.setTotalLike(jsonObject.getInt("total_like"));
                                                model.setIsUserLiked(jsonObject.getInt("is_user_liked"));
                                                model.setIsUserComment(jsonObject.getInt("is_user_comment"));
                                                model.setDocumentCount(jsonObject.getString("documents_count"));
                                                model.setCommentCount(jsonObject.getString("comment_count"));
                                                list.add(model);
                                            }
                                            // pageNum now holds the next page to request: a reply
                                            // with current 1 leaves it at 2.
                                            pageNum += 1;
                                            // The empty-state text replaces the list when no rows
                                            // exist after the merge.
                                            if (list.size() < 1) {
                                                rvClassDiary.setVisibility(View.GONE);
                                                tvNoData.setVisibility(View.VISIBLE);
                                            } else {
                                                rvClassDiary.setVisibility(View.VISIBLE);
                                                tvNoData.setVisibility(View.GONE);
                                            }
                                        } else {
                                            // With a server-reported error, only a first-page load
                                            // empties the list; rows from earlier pages stay when
                                            // a later page fails.
                                            if (pageNum == 1) {
                                                list.clear();
                                            }

                                        }
                                        if (skeletonScreen != null) {
                                            skeletonScreen.hide();
                                        }
                                        // The whole list is redrawn and then scrolled to the saved
                                        // position, which is 0 after a first-page load.
                                        adapter.notifyDataSetChanged();
                                        rvClassDiary.scrollToPosition(lastIndex);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e("School eDiary", "onSuccess: JE" + e.getLocalizedMessage());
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
                                // On a transport failure the list keeps whatever rows it had, and
                                // the empty-state text appears only if there are none.
                                if (list.size() < 1) {
                                    rvClassDiary.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvClassDiary.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }
                                if (response != null) {
                                    Log.e("School eDiary", "onFailure: " + response.toString());
                                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                // The list request runs on the shared thread pool, while the other requests here
                // use execute(), which runs AsyncTasks one after another on the serial executor.
                getClassDiaryListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_ALL_CLASS_DIARY_URL(pageNum));

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getClassDiaryListJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    // API FOR Removing CLASS DIARY LIKE
    private void removeClassDiaryLike(final ClassDiaryModel classDairyModel) {
        try {
            final JSONObject object = new JSONObject();
            // The entry id is sent under "nid" to the remove-like endpoint.
            object.put("nid", classDairyModel.getId());
            Log.e("School eDiary", "removeClassDiaryLikeCall: " + object.toString() + "\n Url: " +
                    BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());
            if (removeClassDiaryLikeCall != null && !removeClassDiaryLikeCall.isCancelled()) {
                removeClassDiaryLikeCall.cancel(true);
            }
            removeClassDiaryLikeCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST",
                    object.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (response != null) {
                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject object1 = new JSONObject(responseBody);
                                    if (object1.getInt("error") == 0) {
                                        if (object1.getString("response").equals("success")) {
                                            // On success the model is changed in place, and initUI
                                            // then reloads the first page from the server.
                                            classDairyModel.setTotalLike(classDairyModel.getTotalLike() - 1);
                                            classDairyModel.setIsUserLiked(0);
                                            initUI();
                                        }
                                    } else {
                                        Toast.makeText(ctx, object1.has("errmsg") ?
                                                object1.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
            removeClassDiaryLikeCall.execute(BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "removeClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
        }
    }

    // API FOR ADDING CLASS DIARY LIKE
    private void addClassDiaryLike(final ClassDiaryModel classDiaryModel, String s) {
        // Like requests are sent only while online; offline taps do nothing.
        if (Constants.isOnline(ctx)) {
            try {
                final JSONObject object = new JSONObject();
                // The entry id is sent under "cid"; only one like request runs at a time, since a
                // new tap cancels the previous one.
                object.put("cid", classDiaryModel.getId());
                Log.e("School eDiary", "addClassDiaryLike: " + object.toString() + " URl: " +
                        BackEnd.ADD_CLASS_DIARY_LIKE_URL());
                if (addClassDiaryLikeCall != null && !addClassDiaryLikeCall.isCancelled()) {
                    addClassDiaryLikeCall.cancel(true);
                }
                addClassDiaryLikeCall = new AsyncCall(true,
                        Constants.appData.getAuthToken(),
                        true,
                        Constants.appData.getDbToken(),
                        "POST",
                        object.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (response != null) {
                                    String responseBody = response.getResponseBody();
                                    try {
                                        JSONObject object1 = new JSONObject(responseBody);
                                        if (object1.getInt("error") == 0) {
                                            if (object1.getString("response").equals("success")) {
                                                // The action captured at tap time decides the local
                                                // change: with a total of 5, ADD_LIKE gives 6 and
                                                // marks the entry liked, and REMOVE_LIKE gives 4 and
                                                // clears the flag.
                                                if (s.equalsIgnoreCase("ADD_LIKE")) {
                                                    classDiaryModel.setTotalLike(classDiaryModel.getTotalLike() + 1);
                                                    classDiaryModel.setIsUserLiked(1);
                                                } else {
                                                    classDiaryModel.setTotalLike(classDiaryModel.getTotalLike() - 1);
                                                    classDiaryModel.setIsUserLiked(0);
                                                }
                                                // The model is the list's own element, so redrawing
                                                // the adapter shows the new count without reloading.
                                                adapter.notifyDataSetChanged();
                                            }
                                        } else {
                                            Toast.makeText(ctx, object1.has("errmsg") ?
                                                    object1.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                Log.e("School eDiary", "onFailure: " + response);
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

    private void showCommentDialog(final ClassDiaryModel classDiaryModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // The dialog cannot be dismissed by back or an outside touch, so only the two buttons
        // close it.
        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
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
                // An empty field makes OK do nothing; otherwise the trimmed text is posted and the
                // dialog closed after a 240 ms delay on the UI thread's handler.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(classDiaryModel, etComment.getText().toString().trim());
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
                // Cancel closes the dialog after the same 240 ms delay, and the isShowing check
                // avoids dismissing it twice.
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

    private void postComment(final ClassDiaryModel classDiaryModel, String comment) {
        if (Constants.isOnline(ctx)) {
            try {
                final JSONObject object = new JSONObject();
                // The body holds the entry id under "cid" and the comment text under
                // "description".
                object.put("cid", classDiaryModel.getId());
                object.put("description", comment);
                if (addCommentCall != null && !addCommentCall.isCancelled()) {
                    addCommentCall.cancel(true);
                }
                Log.e("School eDiary", "postCommentJsonClassDairy" + object.toString() + "classDiaryPostCommentUrl:" +
                        BackEnd.ADD_COMMENT_CLASS_DIARY_URL());

                // Each comment request creates its own progress dialog, which the callbacks below
                // dismiss whatever the outcome.
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null) {
                    if (!getActivity().isFinishing()) {
                        dialog.show();
                    }
                }
                addCommentCall = new AsyncCall(true,
                        Constants.appData.getAuthToken(),
                        true,
                        Constants.appData.getDbToken(),
                        "POST",
                        object.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (dialog.isShowing()) {
                                    dialog.dismiss();
                                }
                                if (response != null) {
                                    String responseBody = response.getResponseBody();
                                    try {
                                        JSONObject object1 = new JSONObject(responseBody);
                                        if (object1.getInt("error") == 0) {

                                            Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                            // After a successful post the model is marked as no
                                            // longer accepting comments from this user, and the
                                            // list is reloaded from page 1.
                                            classDiaryModel.setCanComment(0);
                                            initUI();
                                        } else {
                                            Toast.makeText(ctx, object1.has("errmsg") ? object1.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
                addCommentCall.execute(BackEnd.ADD_COMMENT_CLASS_DIARY_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    // API FOR POST TO PIN
    private void addToPin(final int position) {
        try {
            final JSONObject object = new JSONObject();
            // The pin request names the section, the entry id and the active session; a status of
            // "1" pins and "0" unpins.
            object.put("section", "class_diary");
            object.put("section_id", list.get(position).getId());
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("status", "1");

            if (postPinCall != null && !postPinCall.isCancelled()) {
                postPinCall.cancel(true);
            }
            Log.e("School eDiary", "addToPinJson: " + object.toString() + " addToPinUrl: " +
                    BackEnd.ADD_TO_PIN_URL());
            // Separate progress dialog for this request, shown only when the activity is still
            // present and not finishing.
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
            postPinCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST",
                    object.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (response != null) {
                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject object1 = new JSONObject(responseBody);
                                    if (object1.getInt("error") == 0) {
                                        // The row at the captured position is marked pinned
                                        // locally, so the adapter shows the change without a
                                        // reload.
                                        list.get(position).setIsPined(1);
                                        Toast.makeText(ctx, "ClassDiary pined successfully", Toast.LENGTH_SHORT).show();
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(ctx, object1.has("errmsg") ? object1.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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

    // API FOR REMOVING FROM PIN
    private void removeFromPin(final int position) {
        try {
            final JSONObject object = new JSONObject();
            // Same body as addToPin except for status "0", which asks the server to unpin the
            // entry.
            object.put("section", "class_diary");
            object.put("section_id", list.get(position).getId());
            object.put("session_code", Constants.appData.getActiveSessionCode());
            object.put("status", "0");

            if (removePinCall != null && !removePinCall.isCancelled()) {
                removePinCall.cancel(true);
            }
            Log.e("School eDiary", "removePinJson: " + object.toString() + " removePinUrl: " +
                    BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null) {
                if (!getActivity().isFinishing()) {
                    dialog.show();
                }
            }
            removePinCall = new AsyncCall(true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST",
                    object.toString(),
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            if (response != null) {
                                String responseBody = response.getResponseBody();
                                try {
                                    JSONObject object1 = new JSONObject(responseBody);
                                    if (object1.getInt("error") == 0) {
                                        // The row at the captured position is marked unpinned and
                                        // redrawn.
                                        list.get(position).setIsPined(0);
                                        Toast.makeText(ctx, "Class diary unpin successfully", Toast.LENGTH_SHORT).show();
                                        adapter.notifyDataSetChanged();
                                    } else {
                                        Toast.makeText(ctx, object1.has("errmsg") ? object1.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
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
            // Unpinning goes to the same pin URL as addToPin, and only the status field in the
            // body tells the two requests apart.
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }
}
