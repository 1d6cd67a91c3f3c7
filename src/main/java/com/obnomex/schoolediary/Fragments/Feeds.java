/*
 * Shows the school feed as a paged, swipe-to-refresh list and handles what a row can trigger:
 * liking, commenting, sharing and opening a detail screen. getAllFeeds fetches pages. It is called
 * on first view creation, on a swipe, on a scroll to the last row and from several activity
 * results, and pageNum, lastPage and the shared list carry the paging state between those calls.
 * Like and comment requests go to the server and then patch single rows. Detail screens return an
 * edited or deleted model that onActivityResult writes back by position. Image sharing downloads
 * each image with Picasso and saves it under the app's external files dir, then shares
 * FileProvider URIs once every download has finished or failed.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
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
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ethanhua.skeleton.Skeleton;
import com.ethanhua.skeleton.SkeletonScreen;
import com.google.gson.Gson;
import com.obnomex.schoolediary.Activities.AddFeed;
import com.obnomex.schoolediary.Activities.FeedImageDetails;
import com.obnomex.schoolediary.Activities.FeedLinkDetails;
import com.obnomex.schoolediary.Activities.FeedPollDetails;
import com.obnomex.schoolediary.Adapters.FeedsRvAdapter;
import com.obnomex.schoolediary.Adapters.WhoLikedAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.Models.WhoLikedModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click handler, so the positions it receives are indexes into list; each of
 * the four row handlers ignores a position below zero before indexing.
 */
public class Feeds extends Fragment implements FeedsRvAdapter.OnClickHelper{

    /**
     * Inflated once and kept across onCreateView calls, so coming back to this fragment reuses the
     * same rows, listeners and scroll state instead of loading again.
     */
    private View view;
    private Context ctx;
    private SwipeRefreshLayout refreshLayout;
    private ImageView noDataLayout;
    private RecyclerView rv;
    private CardView addFeedBtn;
    private LinearLayoutManager lm;
    private FeedsRvAdapter adapter;
    /**
     * Backing list shared with FeedsRvAdapter; every change made here is followed by an adapter
     * notification, so its indexes are the positions the adapter reports.
     */
    private final List<FeedsModel> list = new ArrayList<>();
    /**
     * Picasso keeps targets weakly, so pending share loads are held here until they finish.
     */
    private final List<Target> shareTargets = new ArrayList<>();
    /**
     * pageNum is the next page to request and lastPage is the last page the server reported.
     * Example: a response with current 2 and last 5 leaves pageNum at 3, so the next scroll to the
     * bottom asks for page 3.
     */
    private int lastPage = 1, pageNum = 1, itemPerPage = 0;
    private SkeletonScreen skeletonScreen;
    /**
     * Request codes keep the onActivityResult branches apart; the three detail screens each have
     * their own code but are handled the same way.
     */
    private final int RC_ADD_FEED = 1001;
    private final int REQ_START_STANDALONE_PLAYER = 2002, REQ_RESOLVE_SERVICE_MISSING = 3003;
    private final int RC_POLL_DETAILS = 4004;
    private final int RC_IMAGE_DETAILS = 5005;
    /**
     * Not final: shareImageFeed overwrites it with the feed position, so the permission request
     * code doubles as the row to share once access is granted. Example: sharing row 3 requests
     * with code 3, and a grant calls shareImageFeed(3).
     */
    private int RC_WRITE_EXTERNAL_STORAGE_PERMISSION = 1011;
    private final int RC_SHARE = 2022;
    /**
     * One handle per request kind; starting a new request of a kind first cancels the one still
     * running, so repeated taps replace rather than stack calls.
     */
    private AsyncCall feedCall, postCommentCall, likeCall, showWhoLikedCall, singleFeedCall;
    private final int RC_FEED_LINK_DETAILS = 3033;
    private Communicator communicator;
    /**
     * Index of the last fully visible row when a next-page load began; updateUi scrolls back near
     * it after the whole list is redrawn.
     */
    private int lastIndexBeforeLoadData = 0;

    @Override
    public void onAttach(@NonNull @NotNull Context context) {
        super.onAttach(context);
        // The host activity must implement Communicator or this cast throws ClassCastException; it
        // sets the toolbar title and type and disables the drawer on each view creation.
        communicator = (Communicator) context;
        ctx = context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull @NotNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Views, listeners and the first load are set up only on the first call; later calls
        // return the kept view and only redo the toolbar calls below.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_feeds, container, false);

            refreshLayout = view.findViewById(R.id.srl);
            noDataLayout = view.findViewById(R.id.noDataLayout);
            rv = view.findViewById(R.id.rv);
            addFeedBtn = view.findViewById(R.id.addFeedBtn);
            lm = new LinearLayoutManager(ctx);
            adapter = new FeedsRvAdapter(list, this);
            rv.setAdapter(adapter);
            rv.setLayoutManager(lm);
            // Only a class teacher sees the add-feed button; the role check ignores case.
            if (Constants.appData.getLoggedInAs().equalsIgnoreCase("CLASS_TEACHER")) {
                addFeedBtn.setVisibility(View.VISIBLE);
            } else {
                addFeedBtn.setVisibility(View.GONE);
            }
            rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull @NotNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // A next page is loaded only while pages remain and scrolling has stopped with
                    // the last row fully in view. After the last page loads, pageNum passes
                    // lastPage, for example current 3 of 3 sets pageNum to 4, and this check stops
                    // further requests.
                    if (pageNum <= lastPage) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            // findLastCompletelyVisibleItemPosition returns -1 when no row is
                            // fully visible; with an empty list both sides are -1, so an idle
                            // scroll then also starts a load.
                            int lastVisibleItemPos = lm.findLastCompletelyVisibleItemPosition();

                            if (lastVisibleItemPos == (list.size() - 1)) {
                                lastIndexBeforeLoadData = lastVisibleItemPos;
                                getAllFeeds();
                            }
                        }
                    }
                }
            });

            // refresh data on refresh layout swipe
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Asks for page 1; when the response reports page 1 the old rows are cleared
                    // before the new ones go in.
                    pageNum = 1;
                    noDataLayout.setVisibility(View.GONE);
                    getAllFeeds();
                }
            });

            addFeedBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The result is handled in onActivityResult, which reloads from page 1
                    // whatever result code comes back.
                    startActivityForResult(new Intent(getActivity(), AddFeed.class), RC_ADD_FEED);
                }
            });

            getAllFeeds();

        }
        // to set toolbar text
        communicator.setActionBarText(getString(R.string.feeds));
        // These run on every view creation, including when the kept view is returned, so the
        // toolbar is reset each time the fragment is shown.
        communicator.setActionBarType(0);
        communicator.setDrawerEnabled(false);
        return view;
    }

    /**
     * Redraws the whole list, toggles the empty-state image and scrolls to one row above the row
     * that started the last paged load. Example: a load started at row 9 scrolls to row 8; a value
     * of 0 skips the scroll. A refresh does not reset the index, so a page-1 reload also scrolls
     * there.
     */
    private void updateUi(){
        adapter.notifyDataSetChanged();
        if (list.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
        }
        if ((lastIndexBeforeLoadData - 1) >= 0) {
            rv.scrollToPosition(lastIndexBeforeLoadData - 1);
        }
    }

    // method to get all feeds from server
    private void getAllFeeds() {

        // The shimmer placeholder is bound to the list only for a first-page load; later pages
        // show only the progress dialog.
        if (pageNum == 1) {
            // Using skeleton effects
            skeletonScreen = Skeleton.bind(rv)
                    .adapter(adapter)
                    .duration(800)
                    .shimmer(true)
                    .angle(30)
                    .color(R.color.white)
                    .show();
        }
        if (Constants.isOnline(ctx)) {
            String jsonString;
            // add session code
            jsonString = "{\"session_code\":\"" + Constants.appData.getActiveSessionCode() + "\"}";

            // An older page request still running is cancelled before the new one starts.
            if (feedCall != null && !feedCall.isCancelled()) {
                feedCall.cancel(true);
            }

            Dialog dialog = Constants.getProgressDialog(ctx, "");

            // The blocking dialog is skipped during a swipe refresh, which has its own spinner,
            // and when the activity is gone or finishing.
            if (!refreshLayout.isRefreshing() && getActivity() != null && !getActivity().isFinishing()) {
                dialog.show();
            }

            feedCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                    true, Constants.appData.getDbToken(), "POST", jsonString,
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            // Success and failure both clear every loading indicator before the
                            // body is read.
                            if (skeletonScreen != null) {
                                skeletonScreen.hide();
                            }
                            refreshLayout.setRefreshing(false);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            try {
                                JSONObject jo=new JSONObject( response.getResponseBody());
                                if(jo.getString("error").equalsIgnoreCase("0")){

                                    // Paging state is taken from the server, not from the number
                                    // requested; a missing paginationData key throws
                                    // JSONException, and the catch still calls updateUi.
                                    pageNum=jo.getJSONObject("paginationData").getInt("current");
                                    lastPage=jo.getJSONObject("paginationData").getInt("last");
                                    itemPerPage=jo.getJSONObject("paginationData").getInt("record_per_page");

                                    // Only a page-1 response drops the old rows; any other page is
                                    // appended after them.
                                    if (pageNum==1){
                                        list.clear();
                                    }
                                    JSONArray ja=jo.getJSONArray("response");
                                    for (int i = 0, l=ja.length(); i<l; i++){
                                        JSONObject j=ja.getJSONObject(i);
                                        // Each entry is mapped by Gson straight onto FeedsModel,
                                        // so the JSON keys must match the model's field names.
                                        FeedsModel feedsModel=new Gson().fromJson(j.toString(),FeedsModel.class);

                                        list.add(feedsModel);

                                    }
                                    // The whole list, earlier pages included, is filtered again on
                                    // every page. A STUDENT_PARENT keeps only is_approved "1";
                                    // other roles keep "1" and "0" and drop any other value.
                                    // Example: rows marked 1, 0 and 2 leave one row for a parent
                                    // and two for a teacher. This role check is exact, unlike the
                                    // case-insensitive ones elsewhere.
                                    List<FeedsModel> temp = new ArrayList<>();

                                    for(int i=0; i<list.size();i++) {
                                        if(Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                                            if(list.get(i).getIs_approved().equals("1")) {
                                                temp.add(list.get(i));
                                            }
                                        } else {
                                            if (list.get(i).getIs_approved().equals("1")||list.get(i).getIs_approved().equals("0")) {
                                                temp.add(list.get(i));
                                            }
                                        }
                                    }
                                    list.clear();
                                    list.addAll(temp);
                                    // pageNum moves past the page just received, so the next
                                    // scroll asks for current + 1.
                                    pageNum++;
                                }
                                else if(jo.getString("error").equalsIgnoreCase("3090")){
                                    // Error 3090 empties the list only for page 1, so an empty
                                    // later page keeps the rows already shown.
                                    if (pageNum==1){
                                        list.clear();
                                    }
                                    adapter.notifyDataSetChanged();


                                    updateUi();

                                }else {
                                    // Any other error code only shows the server message; the list
                                    // is left as it was and updateUi below still runs.
                                    Toast.makeText(ctx, jo.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                }
                                // Runs after every parsed response, so the empty-state image and
                                // scroll position follow the list after each page.
                                updateUi();
                            } catch (JSONException je){
                                updateUi();
                                Log.e("School eDiary", "JSONException: ",je );
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            // A failed call hides the indicators but does not call updateUi, so
                            // the rows and empty-state image stay as they were.
                            if (skeletonScreen != null) {
                                skeletonScreen.hide();
                            }
                            refreshLayout.setRefreshing(false);
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }

                        }
                    });
            // The page number goes into the URL; the body carries only the session code.
            feedCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_ALL_FEEDS_URL(pageNum));
        } else {
            // Offline, no request is made and pageNum is unchanged, so the next scroll or swipe
            // retries the same page.
            if (skeletonScreen != null) {
                skeletonScreen.hide();
            }
            refreshLayout.setRefreshing(false);
            updateUi();
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    // show comment dialog on comment click
    @Override
    public void onCommentClicked(int pos) {
        if (pos > -1) {
                // Nothing happens when the feed's name equals the user's name, compared as exact
                // strings.
                if (!list.get(pos).getName().equals(Constants.appData.getName())) {
                    boolean alreadyCommented = false;
                    // A user counts as having commented only when one existing comment matches
                    // both their name and their image URL; a match on just one of them does not
                    // block a new comment.
                    for (int i = 0; i < list.get(pos).getComments().size(); i++) {
                        if (list.get(pos).getComments().get(i).getUser_name().equals(Constants.appData.getName()) &&
                                list.get(pos).getComments().get(i).getUser_image_url().equals(Constants.appData.getUserImage())) {
                            alreadyCommented = true;
                        }
                    }
                    if(!alreadyCommented) {
                        // Only a STUDENT_PARENT gets the dialog; other roles who have not
                        // commented see nothing.
                        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                            showCommentDialog(pos);
                        }
                    } else {
                        Toast.makeText(ctx, R.string.you_can_comment_once_only, Toast.LENGTH_SHORT).show();
                    }
                }
        }
    }

    /**
     * Builds a dialog that back presses and outside taps cannot close, so it ends only through
     * Cancel or a comment the server accepts.
     */
    private void showCommentDialog(int pos){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
        final View inflateLayout = getLayoutInflater().inflate(R.layout.dialog_comment, null, false);
        builder.setView(inflateLayout);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText etComment = inflateLayout.findViewById(R.id.etComment);
        final TextView btCancel = inflateLayout.findViewById(R.id.btCancel),
                btOk = inflateLayout.findViewById(R.id.btOk);

        btOk.setOnClickListener(v -> {
            // Empty input is ignored; the dialog is not closed here but by postComment once the
            // server answers error "0".
            if (!TextUtils.isEmpty(etComment.getText()))
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        postComment(pos,etComment.getText().toString().trim(), dialog);
                    }
                }, 240);
        });

        btCancel.setOnClickListener(v -> {
            // Cancel closes after the same 240 ms delay; isShowing skips a dialog that is already
            // gone.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }, 240);
        });

    }

    @Override
    public void onLikeClicked(int pos) {
        // Only a STUDENT_PARENT can toggle a like. Other users get a notice, except on a feed
        // whose user_name equals their own name, where the tap does nothing.
        if (pos > -1) {
            if(Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                likeFeed(pos);
            } else {
                if(!Constants.appData.getName().equals(list.get(pos).getUser_name())) {
                    Toast.makeText(ctx, R.string.onlyStudentCanLike, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onClicked(int pos) {
        if (pos > -1) {
            // Each type is tested on its own, ignoring case: link, poll, and image or photo open
            // their own detail screen with the row position and model, and any other type opens
            // nothing. The position comes back in the result so onActivityResult can update that
            // row.
            if (list.get(pos).getType().equalsIgnoreCase("link")) {
                startActivityForResult(new Intent(getActivity(), FeedLinkDetails.class)
                        .putExtra("pos", pos)
                        .putExtra("pagetTitle", list.get(pos).getName())
                        .putExtra("model", list.get(pos)), RC_FEED_LINK_DETAILS);
            }
            if (list.get(pos).getType().equalsIgnoreCase("poll")) {
                startActivityForResult(new Intent(getActivity(), FeedPollDetails.class)
                        .putExtra("pos", pos)
                        .putExtra("pageTitle", list.get(pos).getName())
                        .putExtra("model", list.get(pos)), RC_POLL_DETAILS);
            }
            if (list.get(pos).getType().equalsIgnoreCase("image")||list.get(pos).getType().equalsIgnoreCase("photo")) {
                startActivityForResult(new Intent(getActivity(), FeedImageDetails.class)
                        .putExtra("pos", pos)
                        .putExtra("pageTitle", list.get(pos).getName())
                        .putExtra("model", list.get(pos)), RC_IMAGE_DETAILS);
            }
        }
    }

    /**
     * Toggles the like on one feed: the request asks for the opposite of the current is_liked, and
     * the row changes only after the server returns error 0.
     */
    private void likeFeed(int pos) {
        if (Constants.isOnline(ctx)) {
            if (likeCall != null && !likeCall.isCancelled()) {
                likeCall.cancel(true);
            }

            try {
                JSONObject jo = new JSONObject();
                jo.put("feed_poll_id", list.get(pos).getId());
                // Example: is_liked "1" sends like "0" to remove the like; any other value sends
                // "1".
                jo.put("like", list.get(pos).getIs_liked().equals("1") ? "0" : "1");
                final Dialog pd = Constants.getProgressDialog(ctx, "Please wait...");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    pd.show();
                }
                likeCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jo.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                pd.dismiss();
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    // getInt also accepts the code when the server sends it as the
                                    // string "0".
                                    if (jsonObject.getInt("error") == 0) {
                                        // The count is adjusted before is_liked is flipped because
                                        // the direction is read from the old value. Example: liked
                                        // with count 5 becomes count 4 and is_liked "0"; not liked
                                        // with count 5 becomes 6 and "1".
                                        list.get(pos).setLike_count(
                                                String.valueOf(list.get(pos).getIs_liked().equals("1") ?
                                                Integer.parseInt(list.get(pos).getLike_count()) - 1 :
                                                        Integer.parseInt(list.get(pos).getLike_count()) + 1));
                                        list.get(pos).setIs_liked(list.get(pos).getIs_liked().equals("1") ?
                                                "0" : "1");

                                        adapter.notifyItemChanged(pos);
                                    } else {
                                        Toast.makeText(ctx, jsonObject.getString("errmsg"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException ex) {
                                    Log.e("School eDiary", "onSuccess JSONException : ", ex);
                                    Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                // On failure only the dialog closes; the row keeps its old like
                                // state.
                                pd.dismiss();
                            }
                        });

                likeCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_LIKE_A_FEED_URL());
            } catch (JSONException je) {
                Log.e("School eDiary", "likeFeed: ", je);
                Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(ctx, getString(R.string.error_internet_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onShareClicked(int pos) {
        if (pos > -1) {
            // Only type "image", matched exactly, shares pictures; "photo" rows, which do open the
            // image screen, fall through to the coming-soon notice along with polls.
            if (list.get(pos).getType().equals("image")) {
                if (list.get(pos).getDocuments().size() > 0) {
                    shareImageFeed(pos);
                } else {
                    Toast.makeText(ctx, R.string.no_image_to_share, Toast.LENGTH_SHORT).show();
                }
            } else if (list.get(pos).getType().equals("link")) {
                shareLink(list.get(pos).getLink());
            } else {
                Toast.makeText(ctx, "Coming Soon!", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Appends an app signature line and sends the result as both text and subject through a
     * chooser; if no app accepts plain text, a toast is shown instead.
     */
    private void shareLink(String summary) {
        summary += "\nSharing From " + getString(R.string.app_name) + " Android App!";
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, summary);
        intent.putExtra(Intent.EXTRA_SUBJECT, summary);

        if (intent.resolveActivity(ctx.getPackageManager()) != null) {
            startActivity(Intent.createChooser(intent, null));
        } else {
            Toast.makeText(ctx, "Unable to share.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable @org.jetbrains.annotations.Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A return from AddFeed reloads from page 1 whatever the result code, so a cancelled add
        // also refreshes the list.
        if(requestCode == RC_ADD_FEED) {
            pageNum = 1;
            getAllFeeds();
        }
        if (requestCode == REQ_START_STANDALONE_PLAYER) {
            Log.e("School eDiary", "onActivityResult: Youtube player result code = " + resultCode);
        }

        // The three detail screens share one contract: RESULT_OK with a pos extra. A pos of -1
        // reloads from page 1, isDeleted removes that row, and otherwise the returned model
        // replaces it. Other result codes, or a result without data, change nothing.
        if (requestCode == RC_POLL_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int pos = data.getIntExtra("pos", -1);
                    if (pos == -1) {
                        pageNum = 1;
                        getAllFeeds();
                    } else {
                        if (data.getBooleanExtra("isDeleted",false)) {
                            adapter.notifyItemRemoved(pos);
                            list.remove(pos);
                        } else {
                            list.set(pos, (FeedsModel) data.getSerializableExtra("model"));
                            adapter.notifyItemChanged(pos);
                        }

                    }
                }
            }
        }

        // Handled exactly like the poll result above.
        if (requestCode == RC_IMAGE_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int pos = data.getIntExtra("pos", -1);
                    if (pos == -1) {
                        pageNum = 1;
                        getAllFeeds();
                    } else {
                        if (data.getBooleanExtra("isDeleted",false)) {
                            adapter.notifyItemRemoved(pos);
                            list.remove(pos);
                        } else {
                            list.set(pos, (FeedsModel) data.getSerializableExtra("model"));
                            adapter.notifyItemChanged(pos);
                        }
                    }
                }
            }
        }

        // Handled exactly like the poll result above.
        if (requestCode == RC_FEED_LINK_DETAILS) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    int pos = data.getIntExtra("pos", -1);
                    if (pos == -1) {
                        pageNum = 1;
                        getAllFeeds();
                    } else {
                        if (data.getBooleanExtra("isDeleted",false)) {
                            adapter.notifyItemRemoved(pos);
                            list.remove(pos);
                        } else {
                            list.set(pos, (FeedsModel) data.getSerializableExtra("model"));
                            adapter.notifyItemChanged(pos);
                        }

                    }
                }
            }
        }

    }

    /**
     * Re-fetches one feed by id and active session and puts it back at the same position, so a new
     * comment shows without reloading the page. Offline it does nothing, and a non-zero error or a
     * failure leaves the row as it was.
     */
    private void getSingleFeed(final int pos) {
        if (Constants.isOnline(ctx)) {
            if (singleFeedCall != null && !singleFeedCall.isCancelled()) {
                singleFeedCall.cancel(true);
            }

            try {
                JSONObject jo = new JSONObject();
                jo.put("id", list.get(pos).getId());
                jo.put("session_code", Constants.appData.getActiveSessionCode());

                final Dialog pd = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    pd.show();
                }

                singleFeedCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jo.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }

                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    if (jsonObject.getString("error").equals("0")) {
                                        list.set(pos, new Gson().fromJson(jsonObject.getJSONObject(
                                                "response").toString(), FeedsModel.class));
                                        adapter.notifyItemChanged(pos);
                                    }
                                } catch (JSONException ex) {
                                    Log.e("School eDiary", "onSuccess: ",ex );
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });

                singleFeedCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SINGLE_FEED_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getSingleFeed: ",e );
            }
        }
    }

    /**
     * Posts a comment for the feed at pos. On success it closes the comment dialog and refreshes
     * only that row through getSingleFeed. On a server error or a failure the comment dialog stays
     * open, so OK can be pressed again or Cancel used.
     */
    private void postComment(int pos, String text, Dialog cDialog) {
        // The model is read before the online check, so pos must still be a valid index when the
        // delayed click fires.
        FeedsModel feedsModel = list.get(pos);

        if (Constants.isOnline(ctx)) {

            try {
                JSONObject jo = new JSONObject();

                jo.put("feed_object_id",feedsModel.getId());
                jo.put("type", feedsModel.getType());
                // The text is URL-encoded inside the JSON with the one-argument URLEncoder, which
                // uses the platform default charset. Example: "Nice work!" is sent as
                // "Nice+work%21".
                jo.put("comment", URLEncoder.encode(text));

                if (postCommentCall != null && !postCommentCall.isCancelled()) {
                    postCommentCall.cancel(true);
                }

                Log.e("School eDiary", "postCommentJson" + jo.toString() + " postCommentUrl:" + BackEnd.postCommentToNoticeUrl());

                final Dialog pd = Constants.getProgressDialog(ctx, "");
                if (getActivity() != null && !getActivity().isFinishing()) {
                    pd.show();
                }
                postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(),
                        true, Constants.appData.getDbToken(), "POST", jo.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                                try {
                                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                                    if (jsonObject.getString("error").equals("0")) {
                                        if (cDialog.isShowing()) {
                                            cDialog.dismiss();
                                        }
                                        getSingleFeed(pos);
                                    } else {
                                        Toast.makeText(ctx, R.string.something_went_wrong,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    Log.e("School eDiary", "onSuccess: JE", ex);
                                    Toast.makeText(ctx, R.string.something_went_wrong,
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                if (pd.isShowing()) {
                                    pd.dismiss();
                                }
                            }
                        });

                // execute runs this task on AsyncTask's serial executor, while the page and like
                // calls use the thread pool.
                postCommentCall.execute(BackEnd.GET_ADD_FEED_COMMENT_URL());
            } catch (JSONException je) {
                je.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: " + je.getLocalizedMessage());
            }
        } else {
            Toast.makeText(ctx, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sharing images needs write access to external storage; without it the position is stored as
     * the request code and the share resumes from onRequestPermissionsResult.
     */
    private void shareImageFeed(int pos) {
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            RC_WRITE_EXTERNAL_STORAGE_PERMISSION = pos;
            requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_EXTERNAL_STORAGE_PERMISSION);
            return;
        }
        getImageUriArray(pos);
    }

    /**
     * Opens the chooser once every image of the feed has been saved or has failed to load.
     */
    private void shareImageUris(ArrayList<Uri> imageUris) {
        // Sends every saved URI in one ACTION_SEND_MULTIPLE. If every download failed the list is
        // empty, and the chooser still opens as long as a handler exists.
        String summary = "Sharing From " + getString(R.string.app_name) + " Android App!";
        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, summary);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, summary);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
        if (shareIntent.resolveActivity(ctx.getPackageManager()) != null) {
            // Besides the intent flag, read access to each URI is granted to every package that
            // can handle the intent, so whichever app is picked can open the files.
            List<ResolveInfo> resInfoList = ctx.getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (int ii = 0; ii < imageUris.size(); ii++) {
                for (ResolveInfo ri : resInfoList) {
                    String packageName = ri.activityInfo.packageName;
                    ctx.grantUriPermission(packageName, imageUris.get(ii),
                            Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            // RC_SHARE has no branch in onActivityResult, so the chooser's result is ignored.
            startActivityForResult(Intent.createChooser(shareIntent, null), RC_SHARE);
        } else {
            Toast.makeText(ctx, "Unable to share.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code is matched against the value shareImageFeed last stored, and the same
        // number is reused as the row to share. A denied or empty result shares nothing.
        if (requestCode == RC_WRITE_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImageFeed(RC_WRITE_EXTERNAL_STORAGE_PERMISSION);
            }
        }
    }

    /**
     * Returns the list at once. Each URI is appended later, on the main thread, when Picasso
     * finishes loading that image. A failed load adds nothing. The chooser opens when the last
     * load has finished.
     */
    private ArrayList<Uri> getImageUriArray(int pos) {
        FeedsModel feedsModel = list.get(pos);
        final List<FeedsModel.FeedDocument> documentList = feedsModel.getDocuments();

            List<FeedsModel.FeedDocument> imagesFA = feedsModel.getDocuments();

            List<Uri> imagesUris = new ArrayList<>();
            // Counts loads still pending; an array lets the anonymous Target decrement it. Picasso
            // delivers Target callbacks on the main thread, where the runnable also runs, so the
            // count needs no locking. Example: three images with one failing leave two URIs when
            // the count reaches 0.
            final int[] remaining = {imagesFA.size()};
            for (int x = 0, l = imagesFA.size(); x < l; x++) {
                final int i = x;
                // A document is requested only while the fragment is attached to an activity.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            Target target = new Target() {
                                        @Override
                                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                            // Images go into a "shared" folder under the app's
                                            // external files dir, created the first time it is
                                            // missing.
                                            File file = new File(ctx.getExternalFilesDir(null) + File.separator + "shared");
                                            // The saved name is the original file name up to its
                                            // last dot, followed by getExt. Example: fileName
                                            // "trip.day1.png" with getExt returning ".jpg" gives
                                            // "trip.day1.jpg".
                                            String filename = documentList.get(i).getFileName()
                                                    .substring(0, documentList.get(i)
                                                    .getFileName()
                                                    .lastIndexOf(".")) + documentList.get(i).getExt();
                                            if (!file.exists()) {
                                                if (file.mkdirs()) {
                                                    Log.e("School eDiary", "saveFile: Directory created => " + file.getAbsolutePath());
                                                }
                                            }
                                            try {
                                                File savedFile = new File(file, filename);
                                                // createNewFile is false when the file already
                                                // exists. The old file is then overwritten with
                                                // this image, and its URI is still added.
                                                if (savedFile.createNewFile() || savedFile.exists()) {
                                                    Log.e("School eDiary", "onBitmapLoaded: created file uri = " + FileProvider.getUriForFile(ctx, ctx.getPackageName(), savedFile));
                                                    FileOutputStream fileOutputStream = new FileOutputStream(savedFile);
                                                    try {
                                                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                                        // Every image is re-encoded as JPEG at quality 100
                                                        // whatever its source format, buffered in memory and
                                                        // then written to the file.
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                                                        fileOutputStream.write(byteArrayOutputStream.toByteArray());
                                                        fileOutputStream.flush();
                                                    } finally {
                                                        fileOutputStream.close();
                                                    }
                                                }
                                                // The URI uses the package name as the FileProvider
                                                // authority; an IOException skips adding the URI but
                                                // still counts this load as finished.
                                                Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName(), savedFile);
                                                imagesUris.add(uri);
                                                Log.e("School eDiary", "onBitmapLoaded:  file uri after = " + uri);
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                                Log.e("School eDiary", "onBitmapLoaded: ", e);
                                            }
                                            onShareLoadFinished(this);
                                        }

                                        @Override
                                        public void onBitmapFailed(Exception e, Drawable errorDrawable) {
                                            onShareLoadFinished(this);
                                        }

                                        private void onShareLoadFinished(Target finishedTarget) {
                                            shareTargets.remove(finishedTarget);
                                            // The last load to finish, whether it succeeded or
                                            // failed, opens the chooser with whatever URIs were
                                            // collected.
                                            if (--remaining[0] == 0) {
                                                shareImageUris((ArrayList<Uri>) imagesUris);
                                            }
                                        }

                                        @Override
                                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                                        }
                                    };
                            // The target stays in shareTargets until onShareLoadFinished removes
                            // it.
                            shareTargets.add(target);
                            Picasso.get()
                                    .load(documentList.get(i).getFile_url())
                                    .into(target);


                        }
                    });
                }
            }
            // shareImageFeed ignores this return value; the URIs reach shareImageUris instead.
            return (ArrayList<Uri>) imagesUris;

    }


    /**
     * Fetches who liked a feed by sending type "df" and the feed id, then lists the entries in a
     * dialog; an empty result only shows a toast. Offline it does nothing.
     */
    private void showWhoLiked(FeedsModel feedsModel){
        if(Constants.isOnline(ctx)){
            try {
                JSONObject jo = new JSONObject();

                jo.put("type","df");
                jo.put("object_id",feedsModel.getId());
                Log.e("School eDiary", "showWhoLiked: "+jo.toString()+" URl: "+BackEnd.SHOW_LIKED_STUDENT_URL());
                if(showWhoLikedCall!=null && !showWhoLikedCall.isCancelled()){
                    showWhoLikedCall.cancel(true);
                }
                Dialog dialog = Constants.getProgressDialog(ctx,"");

                if(getActivity()!=null && !getActivity().isFinishing()){
                    dialog.show();
                }

                showWhoLikedCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jo.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response){
                        // A null response only closes the progress dialog and shows nothing else.
                        dialog.dismiss();

                        if(response!=null){
                            Log.e("School eDiary", "onSuccess: "+response.toString());
                            String resBody = response.getResponseBody();
                            try {
                                JSONObject jo = new JSONObject(resBody);
                                int error = jo.getInt("error");

                                if(error == 0) {
                                    JSONArray ja = jo.getJSONArray("response");
                                    int len = ja.length();

                                    List<WhoLikedModel> whoLikedModelList = new ArrayList<>();
                                    if(len==0){
                                        Toast.makeText(ctx, R.string.no_one_put_a_like_yet, Toast.LENGTH_SHORT).show();
                                    }else {
                                        for (int i = 0; i < len; i++) {

                                            WhoLikedModel whoLikedModel = new WhoLikedModel();
                                            // Each entry needs id, class, section, roll, name and
                                            // like; a missing key throws JSONException and no
                                            // dialog opens.
                                            whoLikedModel.setId(ja.getJSONObject(i).getString("id"));
                                            whoLikedModel.setClassName(ja.getJSONObject(i).getString("class"));
                                            whoLikedModel.setSec(ja.getJSONObject(i).getString("section"));
                                            whoLikedModel.setRoll(ja.getJSONObject(i).getString("roll"));
                                            whoLikedModel.setName(ja.getJSONObject(i).getString("name"));
                                            whoLikedModel.setIsLike(ja.getJSONObject(i).getString("like"));

                                            whoLikedModelList.add(whoLikedModel);

                                        }
                                        showWhoLikedDialog(whoLikedModelList,"like");
                                    }

                                } else {
                                    String errMsg;
                                    // Falls back to the generic message when the server sends no
                                    // errmsg.
                                    if (jo.has("errmsg")) {
                                        errMsg = jo.getString("errmsg");
                                    } else {
                                        errMsg = ctx.getString(R.string.something_went_wrong);
                                    }

                                    Toast.makeText(ctx, errMsg, Toast.LENGTH_SHORT).show();
                                }
                            }catch (JSONException je){
                                je.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: "+je.getLocalizedMessage() );

                            }

                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if(dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.e("School eDiary", "onFailure: "+response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });

                // Runs on the serial executor like postComment.
                showWhoLikedCall.execute(BackEnd.SHOW_LIKED_STUDENT_URL());
            } catch (JSONException je){
                je.printStackTrace();
                Log.e("School eDiary", "addClassDiaryLikeJsonEx: "+ je.getLocalizedMessage());
            }
        }
    }

    /**
     * Lists the entries in a dialog that only its buttons can close, and both buttons just dismiss
     * it. A type of "like", in any case, titles the column Like; anything else titles it Status.
     * The same type is passed on to WhoLikedAdapter.
     */
    private void showWhoLikedDialog(List<WhoLikedModel> whoLikedModelList,String type){
        AlertDialog.Builder builder =new AlertDialog.Builder(ctx);
        View v = getLayoutInflater().inflate(R.layout.dialog_who_liked,null);
        builder.setView(v);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView tvLike = v.findViewById(R.id.tvLike);
        if(type.equalsIgnoreCase("like")){
            tvLike.setText("Like");
        }else {
            tvLike.setText("Status");
        }

        RecyclerView rvWhoLiked = v.findViewById(R.id.rvWhoLiked);
        TextView btOk = v.findViewById(R.id.btOk), btCancel = v.findViewById(R.id.btCancel);

        rvWhoLiked.setLayoutManager(new LinearLayoutManager(ctx));
        rvWhoLiked.setAdapter(new WhoLikedAdapter(whoLikedModelList,ctx,type));

        btCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });
        btOk.setOnClickListener(view -> {
            dialog.dismiss();
        });
    }

}
