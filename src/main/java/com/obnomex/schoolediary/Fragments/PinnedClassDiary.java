/*
 * Shows the class diary entries the user has pinned, as a paged list with options to open an
 * entry, toggle its like and unpin it. onAttach stores the host context and Communicator, and
 * onViewCreated sets up the adapter and loads the first page. getClassDiaryList then posts to the
 * listing endpoint, keeps only rows whose pin_enabled is 1, and fills the one shared list that the
 * adapter draws from. pageNum, lastPage and lastIndex connect the swipe refresh, the load-more
 * scroll listener and each response. Like and unpin requests change an entry in place and redraw
 * the list without loading it again.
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
 * Receives the adapter's row callbacks. Each position argument indexes into list, which is the
 * same list the adapter displays.
 */
public class PinnedClassDiary extends Fragment implements RvClassDiaryAdapter.OnClickHelper {


    /**
     * Created in onViewCreated over list. Any change to list must be followed by
     * notifyDataSetChanged so the rows stay in step.
     */
    private RvClassDiaryAdapter adapter;
    /**
     * Set in onAttach by casting the host context, so a host that does not implement Communicator
     * fails there with a ClassCastException.
     */
    private Communicator communicator;
    private Context ctx;
    private LinearLayoutManager lm;
    private View view;
    private RecyclerView rvPinnedClassDiary;
    private SwipeRefreshLayout refreshLayout;
    private TextView tvNoData;
    /**
     * pageNum is the next page to request and lastPage is the last page the server reported.
     * lastIndex is the row that a finished load scrolls back to. All three start at the first page
     * and the top.
     */
    private int pageNum = 1, lastPage = 1, lastIndex = 0;
    /**
     * Final and only ever cleared or appended to, never replaced, so the adapter's reference to it
     * stays valid.
     */
    private final List<ClassDiaryModel> list = new ArrayList<>();
    /**
     * Each field keeps the latest request of its kind so that starting a new one can cancel the
     * pending one first.
     */
    private AsyncCall getClassDiaryListCall, addClassDiaryLikeCall, removeClassDiaryLikeCall, addCommentCall,postPinCall, removePinCall;
    private SkeletonScreen skeletonScreen;

    /**
     * Progress dialog for list loads. It is created on the first load and reused by later ones.
     */
    Dialog dialog;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // ctx is used for toasts, dialogs, the connectivity check and the adapter, so onAttach
        // must run before any of them.
        ctx = context;
        communicator = (Communicator) ctx;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated hierarchy is cached across calls, so views and the refresh listener are set
        // up only once. onViewCreated still runs each time and reloads from page 1.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_pinned_class_diary, container, false);

            initViews();
            initClicks();

            // swipe to refresh
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // A pull to refresh restarts at page 1, which makes the success path clear the
                    // list, and at row 0, so the list scrolls back to the top.
                    pageNum = 1;
                    lastIndex = 0;
                    getClassDiaryList();
                }
            });
        }
        return view;
    }

    private void initViews() {

        refreshLayout = view.findViewById(R.id.refreshLayout);
        rvPinnedClassDiary = view.findViewById(R.id.rvPinnedClassDiary);
        tvNoData = view.findViewById(R.id.tvNoData);
    }

    private void initClicks() {

    }


    @Override
    public void onOpenClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored. The entry goes to
        // the details under "ClassDiaryModel" with the FROM_APPROVAL flag.
        if (position > -1) {
            Bundle args = new Bundle();
            args.putSerializable("ClassDiaryModel", list.get(position));
            args.putString("FROM_APPROVAL", "no");
            ClassDiaryDetails fragment = new ClassDiaryDetails();
            fragment.setArguments(args);
            communicator.openFragment(fragment, "PinnedClassDiaryDetails");
        }
    }

    @Override
    public void onCardClicked(int position) {

    }

    @Override
    public void onReminderClicked(int position) {
    }

    @Override
    public void onLikeClicked(int position) {
        if (position >-1){
            ClassDiaryModel item = list.get(position);
            if (item.getIsUserLiked() == 0){
                addClassDiaryLike(item,"ADD_LIKE");
            }else{
                addClassDiaryLike(item,"REMOVE_LIKE");

            }
        }
    }

    @Override
    public void onCommentClicked(int position) {

    }

    @Override
    public void onAttachmentClicked(int position) {

    }

    @Override
    public void onPinnedClicked(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored, as in onOpenClicked.
        if (position >-1){
            removeFromPin(position);
        }

    }

    /**
     * Loads page pageNum of the class diary listing. When offline it only stops the refresh
     * spinner and shows a toast, so list, paging state and views stay as they were.
     */
    private void getClassDiaryList() {
        if (Constants.isOnline(ctx)) {
            // The shimmer skeleton appears only for a first-page load, so appending a later page
            // does not cover the rows already shown. Both callbacks hide it.
            if (pageNum == 1) {
                skeletonScreen = Skeleton.bind(rvPinnedClassDiary)
                        .adapter(adapter)
                        .duration(800)
                        .shimmer(true)
                        .angle(30)
                        .color(R.color.white)
                        .show();
            }
            try {
                JSONObject JO = new JSONObject();
                JO.put("sid", Constants.appData.getActiveSessionCode());
                JO.put("school_code", Constants.appData.getSchoolCode());

                // Any listing request still pending is cancelled before a new one starts.
                if (getClassDiaryListCall != null && !getClassDiaryListCall.isCancelled())
                    getClassDiaryListCall.cancel(true);

                // The same dialog is reused: the first load creates it, and later loads dismiss it
                // before possibly showing it again, so it never stacks.
                if (dialog == null) {
                    dialog = Constants.getProgressDialog(ctx, "");
                }else{
                    dialog.dismiss();
                }
                // During a swipe refresh the layout's own spinner already shows progress, so the
                // dialog is shown only for other loads and never while the activity is finishing.
                if (!refreshLayout.isRefreshing())
                    if (!getActivity().isFinishing()){
                        dialog.show();
                    }
                getClassDiaryListCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(),
                        "POST", JO.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // The skeleton, the refresh spinner and the dialog are all cleared before
                        // parsing, so they end even if the body fails to parse.
                        if (skeletonScreen != null) skeletonScreen.hide();
                        refreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            try {
                                JSONObject JO = new JSONObject(response.getResponseBody());
                                // error equal to 0 marks success. Any other value goes to the else
                                // branch below.
                                if (JO.getInt("error") == 0) {

                                    // The server's pagination replaces the local page counter:
                                    // current is the page just served and last is the final page.
                                    pageNum = JO.getJSONObject("paginationData").getInt("current");
                                    lastPage = JO.getJSONObject("paginationData").getInt("last");

                                    // A missing key or a non-numeric field anywhere below throws
                                    // JSONException, which is only logged in the catch.
                                    JSONArray JA = JO.getJSONObject("response").getJSONArray("classdiary_list");
                                    // Only the first page clears the list. Later pages append to
                                    // what is already there.
                                    if (pageNum == 1) list.clear();

                                    for (int i = 0; i < JA.length(); i++) {
                                        JSONObject JO1 = JA.getJSONObject(i);
                                        // Rows whose pin_enabled is not 1 are skipped, so a page
                                        // can add fewer rows than it returned, or none.
                                        if (JO1.getInt("pin_enabled") == 1){
                                            ClassDiaryModel model = new ClassDiaryModel();
                                            model.setId(JO1.getString("id"));
                                            model.setIsPined(JO1.getInt("pin_enabled"));
                                            model.setAssignmentDate(JO1.getString("assignment_date"));
                                            model.setClassCode(JO1.getString("class_code"));
                                            model.setSubject(JO1.getString("subject"));
                                            model.setGivenBy(JO1.getString("given_by"));
                                            model.setTopic(JO1.getString("topic"));
                                            model.setIsDraft(JO1.getInt("is_draft"));
                                            model.setCommentEnable(JO1.getInt("comment_enable"));
                                            model.setCanComment(JO1.getInt("can_comment"));
                                            model.setTotalLike(JO1.getInt("total_like"));
                                            model.setIsUserLiked(JO1.getInt("is_user_liked"));
                                            model.setIsUserComment(JO1.getInt("is_user_comment"));
                                            model.setDocumentCount(JO1.getString("documents_count"));
                                            model.setCommentCount(JO1.getString("comment_count"));

                                            list.add(model);
                                        }
                                    }
                                    // Moves to the next page. For example, current 2 and last 3
                                    // leave pageNum 3 and lastPage 3, so scrolling still loads
                                    // page 3. After page 3, pageNum becomes 4 and further loads
                                    // stop.
                                    pageNum++;
                                } else {
                                    // An error reply on the first page leaves an empty list. On a
                                    // later page the rows already loaded stay.
                                    if (pageNum == 1) list.clear();
                                }
                                // Exactly one of the list and the "no data" text is visible,
                                // depending on whether any pinned rows are loaded.
                                if (list.size() == 0) {
                                    rvPinnedClassDiary.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvPinnedClassDiary.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                                // After a refresh lastIndex is 0, so the list returns to the top.
                                // After a load-more it is the last row seen before loading, so the
                                // position is kept.
                                rvPinnedClassDiary.scrollToPosition(lastIndex);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccess: JE" + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // On failure the list keeps its current rows and pageNum is left as it
                        // was, so the same page is requested again next time.
                        if (skeletonScreen != null) skeletonScreen.hide();
                        refreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        if (list.size() < 1) {
                            rvPinnedClassDiary.setVisibility(View.GONE);
                            tvNoData.setVisibility(View.VISIBLE);
                        } else {
                            rvPinnedClassDiary.setVisibility(View.VISIBLE);
                            tvNoData.setVisibility(View.GONE);
                        }

                        // The generic error toast appears only when the call delivered a response
                        // object.
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Runs on the thread-pool executor, so the listing does not queue behind tasks
                // started with execute(), which use AsyncTask's serial executor.
                getClassDiaryListCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_ALL_CLASS_DIARY_URL(pageNum));
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getClassDiaryListJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            refreshLayout.setRefreshing(false);
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }

    }

    private void removeClassDiaryLike(final ClassDiaryModel classDairyModel) {
        try {
            JSONObject JO = new JSONObject();
            JO.put("nid", classDairyModel.getId());
            Log.e("School eDiary", "removeClassDiaryLikeCall: "+JO.toString()+"\n Url: "+BackEnd.REMOVE_CLASS_DIARY_LIKE_URL());

            if (removeClassDiaryLikeCall != null && !removeClassDiaryLikeCall.isCancelled())
                removeClassDiaryLikeCall.cancel(true);

            removeClassDiaryLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", JO.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String responseStr = response.getResponseBody();
                        try {
                            JSONObject JO = new JSONObject(responseStr);
                            if (JO.getInt("error") == 0) {
                                if (JO.getString("response").equals("success")) {
                                    classDairyModel.setTotalLike(classDairyModel.getTotalLike()-1);
                                    classDairyModel.setIsUserLiked(0);
                                    setupUI();

                                }
                            } else {
                                String errorMsg;
                                if (JO.has("errmsg"))
                                    errorMsg = JO.getString("errmsg");
                                else
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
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

    private void setupUI() {
        getClassDiaryList();
    }

    /**
     * Sends {"cid": id} to the add-like endpoint for both actions. Action only decides which local
     * change is applied on success. When offline it does nothing and shows no message.
     */
    private void addClassDiaryLike(final ClassDiaryModel classDiaryModel, final String action) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject JO = new JSONObject();
                JO.put("cid", classDiaryModel.getId());
                Log.e("School eDiary", "addClassDiaryLike: "+JO.toString()+" URl: "+BackEnd.ADD_CLASS_DIARY_LIKE_URL());

                if (addClassDiaryLikeCall != null && !addClassDiaryLikeCall.isCancelled())
                    addClassDiaryLikeCall.cancel(true);

                addClassDiaryLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", JO.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseStr = response.getResponseBody();
                            try {
                                JSONObject JO = new JSONObject(responseStr);
                                if (JO.getInt("error") == 0) {
                                    if (JO.getString("response").equals("success")) {
                                        // For example, an entry with totalLike 4 and isUserLiked 0
                                        // becomes 5 and 1 after ADD_LIKE. REMOVE_LIKE takes 4 and
                                        // 1 to 3 and 0. The model is changed in place, so
                                        // redrawing is enough and no reload is needed.
                                        if (action.equalsIgnoreCase("ADD_LIKE")){
                                            classDiaryModel.setTotalLike(classDiaryModel.getTotalLike()+1);
                                            classDiaryModel.setIsUserLiked(1);

                                        }else{
                                            classDiaryModel.setTotalLike(classDiaryModel.getTotalLike()-1);
                                            classDiaryModel.setIsUserLiked(0);
                                        }
                                        adapter.notifyDataSetChanged();
                                    }
                                } else {
                                    // The server's errmsg is shown when present; otherwise a
                                    // generic error string is shown.
                                    String errorMsg;
                                    if (JO.has("errmsg"))
                                        errorMsg = JO.getString("errmsg");
                                    else
                                        errorMsg = ctx.getString(R.string.something_went_wrong);
                                    Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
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
                addClassDiaryLikeCall.execute(BackEnd.ADD_CLASS_DIARY_LIKE_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    private void showCommentDialog(final ClassDiaryModel classDiaryModel) {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        alert.setView(view);
        alert.setCancelable(false);
        final AlertDialog dialog = alert.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText etComment = view.findViewById(R.id.etComment);
        TextView btCancel = view.findViewById(R.id.btCancel);
        TextView btOk = view.findViewById(R.id.btOk);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(etComment.getText()))
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(classDiaryModel, etComment.getText().toString().trim());
                            dialog.dismiss();
                        }
                    }, 240);

            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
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

    private void postComment(final ClassDiaryModel classDiaryModel, String comment) {
        if (Constants.isOnline(ctx)) {
            try {
                JSONObject JO = new JSONObject();
                JO.put("cid", classDiaryModel.getId());
                JO.put("description", comment);

                if (addCommentCall != null && !addCommentCall.isCancelled())
                    addCommentCall.cancel(true);

                Log.e("School eDiary", "postCommentJsonClassDairy" + JO.toString() + "classDiaryPostCommentUrl:" + BackEnd.ADD_COMMENT_CLASS_DIARY_URL());

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (!getActivity().isFinishing())
                    dialog.show();
                addCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", JO.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseStr = response.getResponseBody();
                            try {
                                JSONObject JO = new JSONObject(responseStr);
                                if (JO.getInt("error") == 0) {
                                    Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                    classDiaryModel.setCanComment(1);
                                    setupUI();
                                } else {
                                    String errorMsg;
                                    if (JO.has("errmsg"))
                                        errorMsg = JO.getString("errmsg");
                                    else
                                        errorMsg = ctx.getString(R.string.something_went_wrong);
                                    Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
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

    /**
     * Unpinning goes through the pin endpoint with status "0". The entry at position is captured
     * up front, so the response acts on that same entry.
     */
    private void removeFromPin(final int position) {
        try {
            final JSONObject JO = new JSONObject();
            final ClassDiaryModel item = list.get(position);
            // The body names the section and entry id, with the active session code. Status "0"
            // clears the pin on the shared pin endpoint.
            JO.put("section", "class_diary");
            JO.put("section_id", item.getId());
            JO.put("session_code", Constants.appData.getActiveSessionCode());
            JO.put("status", "0");

            // Any unpin request still pending is cancelled before this one is sent.
            if (removePinCall!=null && !removePinCall.isCancelled())
                removePinCall.cancel(true);

            Log.e("School eDiary", "removePinJson: " + JO.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());
            // Each unpin has its own progress dialog, held in this local variable, which both
            // callbacks dismiss if it is still showing.
            final Dialog dialog = Constants.getProgressDialog(ctx,"");
            if (!getActivity().isFinishing())
                dialog.show();
            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST",
                    JO.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog!=null && dialog.isShowing())
                        dialog.dismiss();
                    if (response!=null){
                        Log.e("School eDiary", "onSuccess: "+response.toString());
                        String responseStr = response.getResponseBody();
                        try {
                            JSONObject JO = new JSONObject(responseStr);
                            if (JO.getInt("error") == 0) {
                                // The captured object is removed rather than the index, so rows
                                // that shifted after the tap do not cause a different entry to be
                                // removed.
                                item.setIsPined(0);
                                Toast.makeText(ctx, "Class diary unpin successfully", Toast.LENGTH_SHORT).show();
                                list.remove(item);
                                // Switches to the "no data" text when the last pinned entry was
                                // just removed.
                                if (list.size() < 1) {
                                    rvPinnedClassDiary.setVisibility(View.GONE);
                                    tvNoData.setVisibility(View.VISIBLE);
                                } else {
                                    rvPinnedClassDiary.setVisibility(View.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                }
                                adapter.notifyDataSetChanged();
                            } else {
                                final String errorMsg;
                                if (JO.has("errmsg"))
                                    errorMsg = JO.getString("errmsg");
                                else
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary","onSuccessJsonEx: "+e.getLocalizedMessage());
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    if (dialog!=null && dialog.isShowing())
                        dialog.dismiss();
                    if (response!=null){
                        Log.e("School eDiary", "onFailure: "+response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            // If the body cannot be built, the error is only logged and no request or dialog is
            // started.
            Log.i("School eDiary", "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // lm is kept in a field because the scroll listener below asks it for the last fully
        // visible row.
        rvPinnedClassDiary.setLayoutManager(lm = new LinearLayoutManager(ctx));
        adapter = new RvClassDiaryAdapter(list, this, ctx,"no");
        rvPinnedClassDiary.setAdapter(adapter);
        // Every new view creation restarts at page 1, so the success path replaces the list rather
        // than appending to it.
        pageNum = 1;
        getClassDiaryList();

        // load the next page once the last item is fully visible
        rvPinnedClassDiary.clearOnScrollListeners();
        rvPinnedClassDiary.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads are requested only while pages remain (pageNum <= lastPage). newState 0 is
                // RecyclerView.SCROLL_STATE_IDLE, so a load is checked once scrolling stops.
                if (pageNum <= lastPage) {
                    if (newState == 0) {
                        int lastCompletelyVisible = lm.findLastCompletelyVisibleItemPosition();
                        // The bottom is reached when the last fully visible row is the last row in
                        // the list. For example, with 10 rows, position 9 fully visible starts the
                        // next page. With an empty list both sides are -1, so the idle state also
                        // requests a page.
                        if (lastCompletelyVisible == list.size() - 1) {
                            // The bottom row is saved so the next load's success path scrolls back
                            // to it after redrawing.
                            lastIndex = lastCompletelyVisible;
                            getClassDiaryList();
                        }
                    }
                }
            }
        });
    }
}
