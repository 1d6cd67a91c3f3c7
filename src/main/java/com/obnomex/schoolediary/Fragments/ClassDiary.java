/*
 * Shows the class diary entries of the active session as a paged, filterable list and lets the
 * user like, pin and comment on them through web calls. Each request is an AsyncCall that posts a
 * JSON body and reports back to a listener. The listener callbacks change the shared list of
 * ClassDiaryModel objects that RvClassDiaryAdapter renders, then notify the adapter. Paging is
 * driven by pageNum and lastPage, which each server response rewrites and a scroll-to-bottom
 * listener reads before it fetches the next page. Filter choices come back from the HwCDFilter
 * activity, are kept in fields, and go into both the request body and the URL suffix, while local
 * broadcasts trigger a reload from page one or mark one entry as seen.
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

/**
 * Serves as the adapter's click callback target and as the click listener for the create and
 * filter buttons. Its fields live as long as the fragment instance, so the list and paging state
 * survive the view being requested again.
 */
public class ClassDiary extends Fragment implements RvClassDiaryAdapter.OnClickHelper, View.OnClickListener {
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView rvClassDiary;
    private View view;
    /**
     * Set by casting the host context in onAttach, so the host activity must implement
     * Communicator or attaching throws ClassCastException.
     */
    private Communicator communicator;
    private ImageView fabCd;
    private SkeletonScreen skeletonScreen;
    private Dialog dialog;
    private Context ctx;
    /**
     * Handed to the adapter by reference, so the adapter shows whatever this list holds; each
     * change must be followed by an adapter notify call to appear on screen.
     */
    private final List<ClassDiaryModel> list = new ArrayList<>();
    /**
     * pageNum is the next page to request and lastPage is the last page the server reported.
     * lastIndex is the position scrolled to after a load, so an appended page keeps the user at
     * the item they reached.
     */
    private int pageNum = 1, lastPage = 1, lastIndex = 0;
    private TextView tvNoData;
    private RvClassDiaryAdapter adapter;
    /**
     * Each request kind has one slot. A new request cancels the pending one in its slot before
     * replacing it; like requests are the exception and are cancelled only for the same card.
     */
    private AsyncCall getClassDiaryListCall , addClassDiaryLikeCall , removeClassDiaryLikeCall , addCommentCall , postPinCall , removePinCall;
    /**
     * Holds the model of the latest like request and is compared by identity to decide whether a
     * new like cancels the pending one.
     */
    private ClassDiaryModel likeCallModel;
    private LinearLayoutManager lm;
    private Button filterBtn;
    /**
     * Request code that onActivityResult matches to recognise the result of the filter screen.
     */
    private final int RC_HW_FILTER = 9999;
    /**
     * Holds the current filter state. params is appended to the list URL, and selectedDate,
     * subject and classCode go into the request body and back to the filter screen. dateType is
     * only passed to and from the filter screen.
     */
    private String params = "", selectedDate = "" ,subject = "", classCode = "" ,dateType = "NO_DATE" ;


    /**
     * Stores the context that later Toasts, dialogs and requests use, and registers the single
     * receiver under two separate filters, one for each broadcast action.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
        communicator = (Communicator) context;
        //Registering broadcast listener
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("CLASS_DIARY_LIST_UPDATED"));
        // Both registrations use the same receiver object, which lets onDetach remove them
        // together.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("CLASS_DIARY_SEEN"));
    }

    /**
     * A single unregisterReceiver call removes the receiver from both filters it was registered
     * under in onAttach.
     */
    @Override
    public void onDetach() {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so setup, listeners and the first load run only on
        // the first call. Later calls reuse the same view and list and only restore the action bar
        // through the communicator.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_class_diary, container, false);
            initViews(view);
            initClicks();
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh restarts from page one. The list itself is cleared only when
                    // a page-one response reaches onSuccess, so old items stay visible until then.
                    pageNum = 1;
                    lastIndex = 0;
                    getClassDiaryList();
                }
            });
            // The adapter reads the same list instance that the request callbacks below change;
            // the "no" argument is passed through unchanged.
            adapter = new RvClassDiaryAdapter(list, ClassDiary.this, ctx, "no");
            lm = new LinearLayoutManager(ctx);
            rvClassDiary.setLayoutManager(lm);
            rvClassDiary.setAdapter(adapter);
            initUI();

            // Gives infinite scrolling: once scrolling stops with the final item fully visible,
            // the next page is requested.
            rvClassDiary.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // pageNum already points past the last loaded page. With lastPage 3, the check
                    // passes while pageNum is 3 and stops once loading page 3 leaves pageNum at 4.
                    if (pageNum <= lastPage && newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int currentItems = lm.findLastCompletelyVisibleItemPosition();
                        // Only the final item triggers a load. Its index is kept in lastIndex so
                        // that the refresh after loading scrolls back to it.
                        if (currentItems == list.size() - 1) {
                            lastIndex = currentItems;
                            getClassDiaryList();

                        }
                    }

                }
            });

        }
        // Runs on every onCreateView call, including a return to this screen, so the drawer and
        // the title are restored each time.
        communicator.setDrawerEnabled(true);
        communicator.setActionBarType(0);
        communicator.setActionBarText(getString(R.string.class_diary));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Binds the views of the fragment layout. It must run before initClicks and before any code
     * reads these fields.
     */
    private void initViews(View view) {
        refreshLayout = view.findViewById(R.id.refreshLayout);
        rvClassDiary = view.findViewById(R.id.rvClassDiary);
        fabCd = view.findViewById(R.id.fabCd);
        tvNoData = view.findViewById(R.id.tvNoData);
        filterBtn = view.findViewById(R.id.filterBtn);
    }

    private void initClicks() {
        fabCd.setOnClickListener(this);
        filterBtn.setOnClickListener(this);
    }

    /**
     * Student and parent logins cannot create entries, so the create button is hidden for them and
     * shown for any other login value. The first load is tried only when online, so starting
     * offline shows neither data nor the offline Toast.
     */
    private void initUI() {
        // equals is called on the login type, so getLoggedInAs must not return null here.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
            fabCd.setVisibility(View.GONE);
        else
            fabCd.setVisibility(View.VISIBLE);
        if (Constants.isOnline(ctx)) {
            getClassDiaryList();
        }

    }

    @Override
    public void onOpenClicked(int position) {

    }

    /**
     * Picks like or unlike from the model's current isUserLiked flag. Both paths go through
     * addClassDiaryLike and hit the same endpoint; only the local update differs.
     */
    @Override
    public void onLikeClicked(int position) {
        // Rejects -1, the value RecyclerView uses for no position.
        if (position > -1) {
            ClassDiaryModel model = list.get(position);
            if (model.getIsUserLiked() == 0) {
                //Like the Class diary
                addClassDiaryLike(model, "ADD_LIKE");
            } else {
                //Unlike the Class diary
                addClassDiaryLike(model, "REMOVE_LIKE");
            }
        }
    }

    @Override
    public void onReminderClicked(int position) {

    }

    @Override
    public void onAttachmentClicked(int position) {

    }

    @Override
    public void onCommentClicked(int position) {

    }

    /**
     * Draft entries cannot be pinned. For any other entry, the isPined flag decides between
     * pinning and unpinning.
     */
    @Override
    public void onPinnedClicked(int position) {
        if (position > -1) {
            if (list.get(position).getIsDraft() == 0) {
                //NO Draft
                if (list.get(position).getIsPined() == 0) {
                    //Add to pin
                    addToPin(position);
                } else {
                    //Remove from Pin
                    removeFromPin(position);
                }

            } else {
                // Draft entries get a message and no request.
                Toast.makeText(ctx, getString(R.string.canNotPinDraftCD), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onCardClicked(int position) {

    }

    /**
     * Get Class Diary List Items
     */
    private void getClassDiaryList() {
        // Loads one page into the list using pageNum and the current filters. Page one shows a
        // skeleton over the list. Each request cancels a pending list request and reuses one
        // progress dialog. On success it replaces the list (page one) or extends it (later pages),
        // then moves pageNum forward. When offline it only stops the refresh spinner and shows a
        // Toast.
        if (Constants.isOnline(ctx)) {
            // The skeleton is only for the first page; appended pages load under the progress
            // dialog alone.
            if (pageNum == 1) {
                skeletonScreen = Skeleton.bind(rvClassDiary)
                        .adapter(adapter)
                        .duration(800)
                        .shimmer(true)
                        .angle(30)
                        .color(R.color.white)
                        .show();
            }

            try {
                // Builds the JSON body of the list request. The page number goes into the URL, not
                // the body.
                JSONObject object = new JSONObject();
                object.put("sid",Constants.appData.getActiveSessionCode());
                object.put("class_code",classCode);
                object.put("school_code",Constants.appData.getSchoolCode());
                object.put("filter_date",selectedDate);
                object.put("subject",subject);

                // A pending list request is cancelled before the new one replaces it in the field.
                if (getClassDiaryListCall != null && !getClassDiaryListCall.isCancelled()) {
                    getClassDiaryListCall.cancel(true);
                }
                // The progress dialog is created once and kept in the field. A dialog still
                // showing from an earlier request is dismissed before it may be shown again.
                if (dialog == null)
                    dialog = Constants.getProgressDialog(ctx, "");
                else if (dialog.isShowing())
                    dialog.dismiss();

                // The dialog is skipped during pull-to-refresh, where the swipe spinner already
                // shows progress, and when the host activity is missing or finishing.
                if (!refreshLayout.isRefreshing() && getActivity() != null && !getActivity().isFinishing())
                    dialog.show();
                getClassDiaryListCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Both callbacks first hide the skeleton, stop the refresh spinner and
                        // dismiss the dialog, so these indicators end even when the body fails to
                        // parse.
                        if (skeletonScreen != null) {
                            skeletonScreen.hide();
                        }
                        refreshLayout.setRefreshing(false);
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            try {
                                // A missing or mistyped key throws JSONException, which ends this
                                // handler before the empty-state check and the adapter refresh
                                // below.
                                JSONObject mainObject = new JSONObject(response.getResponseBody());
                                // A non-zero "error" leaves pageNum unchanged, so scrolling to the
                                // end asks for the same page again.
                                if (mainObject.getInt("error") == 0) {
                                    // The server's page numbers replace the local counters. For
                                    // example, current 2 and last 3 set pageNum to 2 and lastPage
                                    // to 3, and the increment after the loop makes the next
                                    // request ask for page 3.
                                    pageNum = mainObject.getJSONObject("paginationData").getInt("current");
                                    lastPage = mainObject.getJSONObject("paginationData").getInt("last");
                                    JSONArray classDiaryList = mainObject.getJSONObject("response").getJSONArray("classdiary_list");
                                    rvClassDiary.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                    // Page one replaces the list instead of extending it and
                                    // scrolls back to the top.
                                    if (pageNum == 1) {
                                        list.clear();
                                        lastIndex = 0;
                                    }

                                    // Each entry becomes one new model appended in server order.
                                    // Pin, draft, seen, like, comment and approval flags are read
                                    // as ints, totalLike is an int, and the document and comment
                                    // counts are kept as strings.
                                    for (int i = 0; i < classDiaryList.length(); i++) {
                                        JSONObject jsonObject = classDiaryList.getJSONObject(i);
                                        ClassDiaryModel model = new ClassDiaryModel();
                                        model.setId(jsonObject.getString("id"));
                                        model.setIsPined(jsonObject.getInt("pin_enabled"));
                                        model.setAssignmentDate(jsonObject.getString("assignment_date"));
                                        model.setClassCode(jsonObject.getString("class_code"));
                                        model.setSubject(jsonObject.getString("subject"));
                                        model.setGivenBy(jsonObject.getString("given_by"));
                                        model.setCreatedByImage(jsonObject.getString("created_by_image"));
                                        model.setTopic(jsonObject.getString("topic"));
                                        model.setIsDraft(jsonObject.getInt("is_draft"));
                                        model.setIsClassDiarySeen(jsonObject.getInt("is_student_seen"));
                                        model.setApproved(jsonObject.getString("approved"));
                                        model.setCanApprove(jsonObject.getInt("can_approve"));
                                        model.setApprovedBy(jsonObject.getString("approve_by"));
                                        model.setCommentEnable(jsonObject.getInt("comment_enable"));
                                        model.setCanComment(jsonObject.getInt("can_comment"));
                                        model.setTotalLike(jsonObject.getInt("total_like"));
                                        model.setIsUserLiked(jsonObject.getInt("is_user_liked"));
                                        model.setIsUserComment(jsonObject.getInt("is_user_comment"));
                                        model.setDocumentCount(jsonObject.getString("documents_count"));
                                        model.setCommentCount(jsonObject.getString("comment_count"));

                                        list.add(model);
                                    }
                                    // The increment happens only after a successful parse, so
                                    // pageNum always names the page to fetch next.
                                    pageNum++;

                                } else {
                                    // On a server error for page one, the list is emptied so the
                                    // empty-state text shows instead of stale entries. For later
                                    // pages, the items already loaded stay.
                                    if (pageNum == 1) {
                                        lastIndex = 0;
                                        list.clear();
                                    } }
                                // The list size alone decides whether the list or the "no data"
                                // text is shown, whichever branch ran above.
                                if (list.size() == 0) {
                                    rvClassDiary.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvClassDiary.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }
                                // A full refresh covers both a cleared-and-refilled page one and
                                // an appended page. Scrolling to lastIndex then keeps the reached
                                // item in view, or returns to the top after page one.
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
                        if (dialog.isShowing())
                            dialog.dismiss();
                        // A network failure keeps whatever is already loaded and only uses its
                        // size to choose between the list and the empty-state text.
                        if (list.size()<1) {
                            rvClassDiary.setVisibility(View.GONE);
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            rvClassDiary.setVisibility(View.VISIBLE);
                            tvNoData.setVisibility(View.GONE);
                        }
                        // The Toast is shown only when there is both a failure response and a
                        // context.
                        if (response != null && ctx != null) {
                            Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // The URL carries the page number plus the filter suffix, which is empty when no
                // filter is set. THREAD_POOL_EXECUTOR lets this request run alongside the like,
                // pin and comment calls, which use execute and so share AsyncTask's default serial
                // executor.
                getClassDiaryListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_ALL_CLASS_DIARY_URL(pageNum)+params);
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getClassDiaryListJsonEx: "+e.getLocalizedMessage());
            }
        } else {
            // Also stops the spinner when a pull-to-refresh starts while offline.
            refreshLayout.setRefreshing(false);
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Remove Class Diary like
     */
    private void removeClassDiaryLike(ClassDiaryModel classDairyModel){
        // Sends only the diary id. On a success response it lowers totalLike by one and clears
        // isUserLiked, then refreshes that card by looking the model up in the list.
        try {
            JSONObject removeLikeJson = new JSONObject();

            removeLikeJson.put("cid", classDairyModel.getId());
            Log.e("School eDiary", "removeClassDiaryLikeCall: "+removeLikeJson.toString()+"\n Url: "+BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());
            if (removeClassDiaryLikeCall !=null && !removeClassDiaryLikeCall.isCancelled()){
                removeClassDiaryLikeCall.cancel(true);
            }
            removeClassDiaryLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", removeLikeJson.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response!=null){
                        String responseBody = response.getResponseBody();
                        try{
                            JSONObject jsonObject = new JSONObject(responseBody);
                            // Local counts change only when "error" is 0 and "response" is
                            // "success". A server error shows the server's errmsg when present,
                            // and a generic message otherwise.
                            if (jsonObject.getInt("error") == 0 ){
                                if (jsonObject.getString("response").equals("success")){
                                    // For example, a total of 5 becomes 4.
                                    classDairyModel.setTotalLike(classDairyModel.getTotalLike() - 1 );
                                    classDairyModel.setIsUserLiked(0);
                                    adapter.notifyItemChanged(list.indexOf(classDairyModel));
                                }
                            } else{
                                Toast.makeText(ctx, jsonObject.has("errmsg")? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (response!=null){

                        Log.e("School eDiary", "onFailure: "+ response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Runs on AsyncTask's default executor, unlike the list request.
            removeClassDiaryLikeCall.execute(BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "removeClassDiaryLikeJsonEx: "+e.getLocalizedMessage());
        }
    }

    /**
     * Add Class Diary like
     */
    private void addClassDiaryLike(ClassDiaryModel classDiaryModel  ,String action){
        // Offline taps do nothing and show no message. For both actions the request body holds
        // only the diary id.
        if (Constants.isOnline(ctx)){
            try{
            JSONObject addLikeJson = new JSONObject();
            addLikeJson.put("cid",classDiaryModel.getId());
            Log.e("School eDiary", "addClassDiaryLike: "+addLikeJson.toString()+" URl: "+BackEnd.ADD_CLASS_DIARY_LIKE_URL());
                // Starting a new like request cancels a previous one for the same card, so only
                // the latest tap on it gets its callback. A pending like on another card is left
                // to finish.
                if (addClassDiaryLikeCall !=null && !addClassDiaryLikeCall.isCancelled()
                        && likeCallModel == classDiaryModel){
                    addClassDiaryLikeCall.cancel(true);
                }
                // Recorded before the new call starts so that the next tap can tell whether it
                // hits the same card.
                likeCallModel = classDiaryModel;
                addClassDiaryLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", addLikeJson.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response!=null){
                            String responseBody = response.getResponseBody();
                            try{
                                JSONObject jsonObject = new JSONObject(responseBody);
                                if (jsonObject.getInt("error") == 0 ){
                                    if (jsonObject.getString("response").equals("success")){
                                        // The compare ignores case, and any action other than
                                        // ADD_LIKE counts as removal. For ADD_LIKE a total of 5
                                        // becomes 6 with isUserLiked 1; otherwise 5 becomes 4 with
                                        // isUserLiked 0.
                                        if (action.equalsIgnoreCase("ADD_LIKE")){
                                            classDiaryModel.setTotalLike(classDiaryModel.getTotalLike() + 1 );
                                            classDiaryModel.setIsUserLiked(1);
                                        }else{
                                            classDiaryModel.setTotalLike(classDiaryModel.getTotalLike() - 1 );
                                            classDiaryModel.setIsUserLiked(0);
                                        }
                                        // The card position is looked up when the response
                                        // arrives, not taken from the original tap.
                                        adapter.notifyItemChanged(list.indexOf(classDiaryModel));
                                    }
                                } else{
                                    Toast.makeText(ctx, jsonObject.has("errmsg")? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // Failure logs the response and shows a generic Toast.
                        Log.e("School eDiary", "onFailure: "+ response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
                addClassDiaryLikeCall.execute(BackEnd.ADD_CLASS_DIARY_LIKE_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addClassDiaryLikeJsonEx: "+e.getLocalizedMessage());
            }
        }
    }

    /**
     * show dialog for add comment
     */
    private void showCommentDialog(ClassDiaryModel classDiaryModel) {
        // Builds a modal comment dialog that ignores the back key and touches outside it, so only
        // its two buttons close it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_comment, null, false);
        dialogBuilder.setView(dialogView);
        dialogBuilder.setCancelable(false);
        final Dialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final EditText etComment = dialogView.findViewById(R.id.etComment);
        TextView cancelButton = dialogView.findViewById(R.id.btCancel);
        TextView okButton = dialogView.findViewById(R.id.btOk);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty field leaves the dialog open and does nothing. Otherwise the trimmed
                // text is posted and the dialog closes after a 240 ms delay.
                if (!TextUtils.isEmpty(etComment.getText())){
                    //Handle post comment
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(classDiaryModel ,etComment.getText().toString().trim());
                            if (dialog.isShowing())
                                dialog.dismiss();
                        }
                    }, 240);
                }
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel also waits 240 ms before dismissing, the same delay as the OK button.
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
     * Post Comment
     */
    private void postComment(ClassDiaryModel classDiaryModel  , String comment){
        // Posts the comment text with the diary id behind its own progress dialog, and does
        // nothing when offline.
        if (Constants.isOnline(ctx)){
            try{
                JSONObject postCommentJson = new JSONObject();
                postCommentJson.put("cid", classDiaryModel.getId());
                postCommentJson.put("description",comment);
                // A pending comment request is cancelled before this one replaces it.
                if (addCommentCall!=null && !addCommentCall.isCancelled()){
                    addCommentCall.cancel(true);
                }
                Log.e("School eDiary", "postCommentJsonClassDairy"+postCommentJson.toString()+"classDiaryPostCommentUrl:"+BackEnd.ADD_COMMENT_CLASS_DIARY_URL());
                // Each call gets a new local dialog, separate from the list dialog field, so
                // dismissing one cannot hide the other.
                Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing())
                    dialog.show();
                addCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", postCommentJson.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (response!=null){
                            String responseBody = response.getResponseBody();
                            try{
                                JSONObject jsonObject = new JSONObject(responseBody);
                                // Unlike the like calls, only "error" 0 is checked here.
                                if (jsonObject.getInt("error") == 0 ){
                                        Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                        // Marks the card as commented by this user and turns
                                        // further commenting off for it.
                                        classDiaryModel.setCanComment(0);
                                        classDiaryModel.setIsUserComment(1);
                                        // The string count is parsed and bumped, so "4" becomes
                                        // "5". getCommentCount must hold a decimal integer.
                                        classDiaryModel.setCommentCount(String.valueOf(Integer.parseInt(classDiaryModel.getCommentCount())+1));
                                        adapter.notifyItemChanged(list.indexOf(classDiaryModel));
                                } else{
                                    Toast.makeText(ctx, jsonObject.has("errmsg")? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        if (response!=null){
                            Log.e("School eDiary", "onFailure: "+ response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                addCommentCall.execute(BackEnd.ADD_COMMENT_CLASS_DIARY_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: "+e.getLocalizedMessage());
            }
        }
    }

    /**
     * Pins the entry at the given position by sending status "1" together with the section name,
     * the entry id and the active session code.
     */
    private void addToPin(final int position) {
        try {
            JSONObject addToPinObj = new JSONObject();
            addToPinObj.put("section", "class_diary");
            addToPinObj.put("section_id", list.get(position).getId());
            addToPinObj.put("session_code", Constants.appData.getActiveSessionCode());
            addToPinObj.put("status", "1");
            // A pending pin request is cancelled before this one replaces it; unpin requests use
            // their own slot.
            if (postPinCall!=null && !postPinCall.isCancelled()){
                postPinCall.cancel(true);
            }
            Log.e("School eDiary", "addToPinJson: "+ addToPinObj.toString()+" addToPinUrl: "+BackEnd.ADD_TO_PIN_URL());

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()){
                dialog.show();
            }

            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", addToPinObj.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response!=null){
                        String responseBody = response.getResponseBody();
                        try{
                            JSONObject jsonObject = new JSONObject(responseBody);
                            if (jsonObject.getInt("error") == 0 ){
                                // The position captured at tap time is used again here to set the
                                // flag.
                                list.get(position).setIsPined(1);
                                Toast.makeText(ctx, "ClassDiary pined successfully", Toast.LENGTH_SHORT).show();
                                // Refreshes the whole list rather than one item.
                                adapter.notifyDataSetChanged();
                            } else{
                                Toast.makeText(ctx, jsonObject.has("errmsg")? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: "+e.getLocalizedMessage());
                        }
                    }
                }
                @Override
                public void onFailure(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response!=null){
                        Log.e("School eDiary", "onFailure: "+ response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postPinCall.execute(BackEnd.ADD_TO_PIN_URL());

        } catch (JSONException e) {
            Log.i("School eDiary", "addToPinJSonEx: "+e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Sends the same endpoint and body as addToPin, but with status "0". Success clears isPined at
     * the captured position.
     */
    private void removeFromPin(final int position) {

        try {
            JSONObject removeFromPinObj = new JSONObject();
            removeFromPinObj.put("section", "class_diary");
            removeFromPinObj.put("section_id", list.get(position).getId());
            removeFromPinObj.put("session_code", Constants.appData.getActiveSessionCode());
            removeFromPinObj.put("status", "0");
            if (removePinCall!=null && !removePinCall.isCancelled()){
                removePinCall.cancel(true);
            }
            Log.e("School eDiary", "removePinJson: "+ removeFromPinObj.toString()+" removePinUrl: "+BackEnd.ADD_TO_PIN_URL());

            Dialog dialog = Constants.getProgressDialog(ctx, "");
            if (getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }
            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", removeFromPinObj.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        String responseBody = response.getResponseBody();
                        try {
                            JSONObject jsonObject = new JSONObject(responseBody);
                            if (jsonObject.getInt("error") == 0) {
                                // The position captured at tap time is used again here.
                                list.get(position).setIsPined(0);
                                Toast.makeText(ctx, "Class diary unpin successfully", Toast.LENGTH_SHORT).show();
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
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }

            });
            // Pinning and unpinning share this URL; only the status field tells them apart.
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());

        } catch (JSONException e) {
            Log.i("School eDiary", "removePinJSonEx: "+e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * The create button opens the entry editor through the host's communicator. The filter button
     * opens HwCDFilter filled in with the current filters.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fabCd:
                Fragment createClassDiary = new CreateClassDiary();
                Bundle b = new Bundle();
                // An empty model with editMode "no" starts the editor in create mode, and "from"
                // tells it which screen opened it.
                b.putSerializable("model", new ClassDiaryModel());
                b.putString("from", "classDiary");
                b.putString("editMode", "no");
                createClassDiary.setArguments(b);
                communicator.openFragment(createClassDiary, "createClassDiary");
                break;
            case R.id.filterBtn:
                if (view.getId() == R.id.filterBtn)
                    startActivityForResult(new Intent(ctx, HwCDFilter.class)
                            .putExtra("classCode", classCode)
                            .putExtra("selectedDate", selectedDate)
                            .putExtra("dateType", dateType)
                            .putExtra("subject", subject)
                            .putExtra("from", "CLASS_DIARY"), RC_HW_FILTER);
        }
    }

    /**
     * Applies the result only for the filter request code, RESULT_OK and non-null data. It stores
     * the new filters, recolours the filter button and reloads from page one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_HW_FILTER && resultCode == Activity.RESULT_OK && data != null) {
            // getStringExtra returns null for an absent extra, and the equals calls below need
            // selectedDate, subject and classCode to be present.
            params = data.getStringExtra("params");
            Log.e("School eDiary", "onActivityResult: filter params => " + params);
            selectedDate = data.getStringExtra("selectedDate");
            dateType = data.getStringExtra("dateType");
            classCode = data.getStringExtra("classCode");
            subject = data.getStringExtra("subject");

            // Only date, subject and class decide whether a filter counts as active; dateType is
            // not checked. When inactive the button is white with purpleLight icon and text; when
            // active these colours are swapped.
            if (selectedDate.equals("") && subject.equals("") && classCode.equals("")) {
                //No filter is applied
                filterBtn.setBackgroundTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
                filterBtn.setCompoundDrawableTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
                filterBtn.setTextColor(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
            } else {
                filterBtn.setBackgroundTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.purpleLight, null));
                filterBtn.setCompoundDrawableTintList(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
                filterBtn.setTextColor(ResourcesCompat.getColorStateList(ctx.getResources(), R.color.white, null));
            }
            // lastIndex is reset only when the page-one response arrives.
            pageNum = 1;
            getClassDiaryList();
        }
    }
    /**
     * Handles both local broadcasts registered in onAttach. The two checks compare the same action
     * string, so each intent matches at most one of them.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context msgContext, final Intent intent) {
            if (intent != null && intent.getAction()!=null) {
                // Another screen changed the diary list, so the list reloads from page one with
                // the current filters.
                if (intent.getAction().equals("CLASS_DIARY_LIST_UPDATED")) {
                    pageNum = 1;
                    getClassDiaryList();
                }
                if (intent.getAction().equals("CLASS_DIARY_SEEN")){
                    if (rvClassDiary!=null){
                        // Posted to the list view's message queue, so the change runs on the main
                        // thread after the work already queued there.
                        rvClassDiary.post(new Runnable() {
                            @Override
                            public void run() {
                                // "pos" defaults to 0 when absent. The size check skips positions
                                // past the end, and an entry already marked seen is left alone, so
                                // it is not refreshed again.
                                int posOpen = intent.getIntExtra("pos",0);
                                if (list.size() > posOpen && list.get(posOpen).getIsClassDiarySeen() == 0){
                                    list.get(posOpen).setIsClassDiarySeen(1);
                                    adapter.notifyItemChanged(posOpen);
                                }
                            }
                        });
                    }
                }
            }
        }
    };
}
