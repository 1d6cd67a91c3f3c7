/*
 * Shows one poll feed item, received as a FeedsModel under the intent extra "model", and keeps the
 * screen in step with that model as it is edited, liked, answered, refreshed or deleted. updateUI
 * does most of the work: it works out the time left until the poll ends, runs a countdown, and
 * puts either the question fragment or the result fragment into pollFragContainer based on role,
 * authorship, participation and time left. Each network action goes through its own AsyncCall
 * field, and any earlier call still running is cancelled before a new one starts. Changes go back
 * to the launching screen through setResult, as the updated model or an "isDeleted" flag.
 * getSingleFeed is the shared reload path, used by swipe refresh, a successful edit and
 * onAnswerSubmitted.
 */
package com.obnomex.schoolediary.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.WhoLikedAdapter;
import com.obnomex.schoolediary.Application.ApplicationClass;
import com.obnomex.schoolediary.Fragments.FeedPollQuestionFrag;
import com.obnomex.schoolediary.Fragments.FeedPollResultFrag;
import com.obnomex.schoolediary.Interfaces.PollEventHelper;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.Models.WhoLikedModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing PollEventHelper supplies onAnswerSubmitted, the hook through which a submitted
 * answer leads to a reload of this feed.
 */
public class FeedPollDetails extends AppCompatActivity implements PollEventHelper {

    private static final String TAG = "FeedPoll";
    private TextView classTv, approvedTv, descTv, tvName, tvUserName, tvDate, tvEndTime, likeCountTv;
    private ImageView schoolLogo;
    private Button analyticsBtn, editBtn, deleteBtn;
    private LinearLayout likeLL;
    /**
     * Counts down to the poll's end; updateUI replaces it on each call and onDestroy cancels it.
     */
    private CountDownTimer timer;
    /**
     * Milliseconds from now until the poll ends; zero or below means the poll has ended or has no
     * end set. The edit-button and fragment checks later in updateUI read it, so it must be
     * computed before them.
     */
    private long endTimeMilli;
    /**
     * The feed on screen; replaced after an edit result and after getSingleFeed, and changed in
     * place by likeFeed.
     */
    private FeedsModel model;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * One call per action is kept so that a repeated tap can cancel the earlier request of the
     * same kind before sending a new one.
     */
    private AsyncCall singleFeedCall, deleteCall, likeCall, showWhoLikedCall;
    /**
     * Request code for EditFeedPoll, matched in onActivityResult.
     */
    private final int RC_EDIT_FEED_POLL = 1011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_poll);
        // Every later method dereferences model, so the launching screen must put a FeedsModel
        // under "model".
        model = (FeedsModel) getIntent().getSerializableExtra("model");
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        editBtn = findViewById(R.id.editBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        classTv = findViewById(R.id.classTv);
        approvedTv = findViewById(R.id.approvedTv);
        tvName = findViewById(R.id.tvName);
        tvUserName = findViewById(R.id.tvUserName);
        tvDate = findViewById(R.id.tvDate);
        descTv = findViewById(R.id.tvDescription);
        schoolLogo = findViewById(R.id.ivSchoolLogo);
        analyticsBtn = findViewById(R.id.resultBtn);
        tvEndTime = findViewById(R.id.tvEndTime);
        likeLL = findViewById(R.id.llLike);
        likeCountTv = findViewById(R.id.tvLikeCount);
        ((TextView) findViewById(R.id.tvTitle)).setText(getIntent().getStringExtra("pageTitle"));


        analyticsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label doubles as the toggle state: while it reads analytics, a tap
                // shows results and relabels it poll; otherwise a tap returns to the question and
                // relabels it analytics.
                if (analyticsBtn.getText().toString().trim().equals(getString(R.string.analytics))) {
                    analyticsBtn.setText(getString(R.string.poll));
                    openAnalyticsFrag();
                } else {
                    analyticsBtn.setText(getString(R.string.analytics));
                    openPollQuestionFrag();
                }
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen gets the current model, and its result comes back to
                // onActivityResult under RC_EDIT_FEED_POLL.
                startActivityForResult(new Intent(FeedPollDetails.this, EditFeedPoll.class)
                        .putExtra("model", model), RC_EDIT_FEED_POLL);
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAlert();
            }
        });

        // During a swipe refresh the spinner is the only progress indicator, because getSingleFeed
        // skips its own dialog while refreshing.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getSingleFeed();
            }
        });

        likeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The STUDENT_PARENT role toggles its like. Other roles see the list of likers
                // only when their name equals the feed's user_name, so authorship is judged by
                // display name; anyone else gets a toast.
                if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT"))
                    likeFeed();
                else {
                    if (Constants.appData.getName().equalsIgnoreCase(model.getUser_name()))
                        showWhoLiked();
                    else
                        Toast.makeText(FeedPollDetails.this, R.string.onlyStudentCanLike, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // onResume also calls updateUI, so on launch it runs twice; the second run cancels the
        // first timer, so countdowns don't stack.
        updateUI();
    }

    /**
     * Posts type "df" and the feed id. When error is 0, it turns the "response" array into
     * WhoLikedModel items and opens the list dialog; an empty array shows a toast instead. Offline
     * it does nothing and shows no message.
     */
    private void showWhoLiked() {
        if (Constants.isOnline(this)) {

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("type", "df");
                jsonObject.put("object_id", model.getId());

                Log.e(TAG, "showWhoLiked: " + jsonObject.toString() + " URl: " + BackEnd.SHOW_LIKED_STUDENT_URL());
                // Cancels a likers request still running, so only the newest one opens a dialog.
                if (showWhoLikedCall != null && !showWhoLikedCall.isCancelled())
                    showWhoLikedCall.cancel(true);
                // The progress dialog is dismissed in onSuccess, and in onFailure only when it is
                // still showing.
                Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing())
                    dialog.show();
                showWhoLikedCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        dialog.dismiss();
                        if (response != null) {
                            Log.e(TAG, "onSuccess: " + response.toString());
                            String responseBody = response.getResponseBody();

                            try {
                                JSONObject json = new JSONObject(responseBody);
                                if (json.getInt("error") == 0) {
                                    {
                                        JSONArray jsonResponse = json.getJSONArray("response");

                                        int len = jsonResponse.length();
                                        List<WhoLikedModel> whoLikedModelList = new ArrayList<>();
                                        if (len == 0) {
                                            Toast.makeText(FeedPollDetails.this, R.string.no_one_put_a_like_yet, Toast.LENGTH_SHORT).show();

                                        } else {
                                            // Each element must carry id, class, section, roll,
                                            // name and like. A missing key throws JSONException,
                                            // which is caught below and only logged, so no dialog
                                            // appears.
                                            for (int i = 0; i < len; i++) {
                                                WhoLikedModel whoLikedModel = new WhoLikedModel();
                                                whoLikedModel.setId(jsonResponse.getJSONObject(i).getString("id"));
                                                whoLikedModel.setClassName(jsonResponse.getJSONObject(i).getString("class"));
                                                whoLikedModel.setSec(jsonResponse.getJSONObject(i).getString("section"));
                                                whoLikedModel.setRoll(jsonResponse.getJSONObject(i).getString("roll"));
                                                whoLikedModel.setName(jsonResponse.getJSONObject(i).getString("name"));
                                                whoLikedModel.setIsLike(jsonResponse.getJSONObject(i).getString("like"));

                                                whoLikedModelList.add(whoLikedModel);
                                            }
                                            showWhoLikedDialog(whoLikedModelList, "Feed");
                                        }

                                    }
                                } else {
                                    // Uses the server's errmsg when present, otherwise a generic
                                    // message.
                                    String serverMessage = json.has("errmsg") ? json.getString("errmsg") : getString(R.string.something_went_wrong);
                                    Toast.makeText(FeedPollDetails.this, serverMessage, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }


                    @Override
                    public void onFailure(Response response) {
                        // A failure is reported only while the dialog is still up; if it was
                        // already dismissed, nothing is shown.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            Log.e(TAG, "onFailure: " + response.toString());
                            Toast.makeText(FeedPollDetails.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                showWhoLikedCall.execute(BackEnd.SHOW_LIKED_STUDENT_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "addClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Opens a dialog that back and outside taps can't close; both buttons only dismiss it, and
     * type is passed to WhoLikedAdapter to shape its rows.
     */
    private void showWhoLikedDialog(List<WhoLikedModel> whoLikedModelList, String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(FeedPollDetails.this);
        View viw = getLayoutInflater().inflate(R.layout.dialog_who_liked, null);
        builder.setView(viw);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView tvHeader = (TextView) viw.findViewById(R.id.tvHeader);
        tvHeader.setText(getString(R.string.assigned_student_list));

        TextView tvLike = (TextView) viw.findViewById(R.id.tvLike);
        tvLike.setText("Like");

        RecyclerView rvWhoLiked = (RecyclerView) viw.findViewById(R.id.rvWhoLiked);
        TextView tvOk = (TextView) viw.findViewById(R.id.btOk);
        final TextView tvCancel = (TextView) viw.findViewById(R.id.btCancel);

        rvWhoLiked.setLayoutManager(new LinearLayoutManager(FeedPollDetails.this));
        rvWhoLiked.setAdapter(new WhoLikedAdapter(whoLikedModelList, FeedPollDetails.this, type));

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Asks for confirmation; the positive button dismisses the dialog before starting deleteFeed,
     * and the negative one only dismisses.
     */
    private void showDeleteAlert() {
        View view = getLayoutInflater().inflate(R.layout.dialog_delete_feed, null, false);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();

        Button posBtn = view.findViewById(R.id.posBtn);
        Button negBtn = view.findViewById(R.id.negBtn);

        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                deleteFeed();
            }
        });

        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Showing a dialog on a finishing activity can fail with a bad window token, so it is
        // skipped then.
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Passes the model and pos 0 to the result fragment and swaps it into pollFragContainer. It
     * does nothing while ApplicationClass.isAppBackground is true, and commitAllowingStateLoss
     * stops a commit after state saving from throwing.
     */
    private void openAnalyticsFrag() {
        Bundle args = new Bundle();
        args.putSerializable("model", model);
        args.putInt("pos", 0);
        FeedPollResultFrag resultFrag = new FeedPollResultFrag();
        resultFrag.setArguments(args);
        if (!ApplicationClass.isAppBackground)
            getSupportFragmentManager().beginTransaction().replace(R.id.pollFragContainer,
                    resultFrag, "'").commitAllowingStateLoss();
    }

    /**
     * Recomputes the time left, so a poll that ended while the screen was hidden switches to
     * results on return.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Cancelling stops a pending onFinish from running updateUI on a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Same arguments as openAnalyticsFrag, but it swaps in the question fragment and has no
     * background check.
     */
    private void openPollQuestionFrag() {
        Bundle args = new Bundle();
        args.putSerializable("model", model);
        args.putInt("pos", 0);
        FeedPollQuestionFrag resultFrag = new FeedPollQuestionFrag();
        resultFrag.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.pollFragContainer,
                resultFrag, "").commitAllowingStateLoss();
    }

    /**
     * Redraws everything from model: countdown, fragment choice, header fields, like state, and
     * which buttons and labels show. It is safe to call repeatedly because it cancels the previous
     * timer and replaces the fragment rather than adding one.
     */
    private void updateUI() {
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
            // to_date and end_time are joined with a space, so together they must match yyyy-MM-dd
            // HH:mm:ss for parse to succeed.
            String endDateStr = model.getPoll_items().getTo_date() + " " + model.getPoll_items().getEnd_time();

            // Reset first, so a blank date or time leaves 0, which the rest of the method treats
            // as an ended poll.
            endTimeMilli = 0;

            // Example: an end 90 seconds from now gives about 90000; an end already past gives a
            // negative value.
            if (!model.getPoll_items().getTo_date().equals("") && !model.getPoll_items().getEnd_time().equals(""))
                endTimeMilli = formatter.parse(endDateStr).getTime() - Calendar.getInstance().getTimeInMillis();

            Log.e(TAG, "updateUi: end datetime = " + model.getPoll_items().getTo_date() + " " + model.getPoll_items().getEnd_time());
            Log.e(TAG, "updateUi: end datetime long = " + endTimeMilli);

            // Without this cancel, each call from onCreate, onResume or a reload would leave
            // another countdown running.
            if (timer != null)
                timer.cancel();

            if (endTimeMilli > 0) {
                // Ticks every 1000 ms. On a tick with 3725000 ms left, 3725 seconds go to
                // convertSecondsToHMmSs. When it finishes, updateUI runs again, finds no time left
                // and switches to results.
                timer = new CountDownTimer(endTimeMilli, 1000) {
                    @Override
                    public void onTick(long l) {
                        tvEndTime.setText(getString(R.string.time_left,
                                Constants.convertSecondsToHMmSs(l / 1000)));
                    }

                    @Override
                    public void onFinish() {
                        updateUI();
                    }
                };
                timer.start();
            } else {
                // Poll ended or no end set: show results and replace the countdown text with the
                // result label.
                openAnalyticsFrag();
                tvEndTime.setText(getString(R.string.poll_result));
            }
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e(TAG, "onCreate: ParseException = ", e);
        }


        // Posted so the view has been laid out and getWidth and getHeight give its measured size
        // for Picasso's resize; an empty path shows the default user icon.
        schoolLogo.post(new Runnable() {
            @Override
            public void run() {
                String url = model.getImage_path();
                if (url.equalsIgnoreCase(""))
                    schoolLogo.setImageResource(R.drawable.ic_user);
                else
                    Picasso.get().load(url.equals("") ? "" : url)
                            .centerCrop().resize(schoolLogo.getWidth(), schoolLogo.getHeight())
                            .error(R.drawable.ic_user).into(schoolLogo);
            }
        });
        approvedTv.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT") ? R.color.redPrimary :
                        model.getIs_approved().equals("1") ? R.color.greenDark : R.color.redPrimary, null));
        approvedTv.setText(model.getIs_approved().equals("1") ? R.string.approved : R.string.not_approved);
        approvedTv.setVisibility(Constants.appData.getLoggedInAs().equals("STUDENT_PARENT") ? View.GONE : View.VISIBLE);

        tvName.setText(model.getName());
        tvName.setSelected(true);
        tvUserName.setText(model.getUser_name());
        tvDate.setText(model.getCreated_at());
        descTv.setText(model.getDescription());
        // like_count is kept as a string and shown as is; likeFeed later parses it to add or
        // subtract one.
        likeCountTv.setText(model.getLike_count());
        if (model.getIs_liked().equals("1")) {
            likeCountTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0);
        } else {
            likeCountTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
        }

        // Edit shows only for the author, judged by name, while the poll is unapproved ("0") and
        // still running. deleteBtn copies this visibility below, so that line must stay after this
        // block.
        if (model.getUser_name().equals(Constants.appData.getName()))
            if (model.getIs_approved().equals("0") && endTimeMilli > 0)
                editBtn.setVisibility(View.VISIBLE);
            else
                editBtn.setVisibility(View.GONE);
        else editBtn.setVisibility(View.GONE);

        // Whatever this sets is overwritten further down, where the class_code list decides
        // classTv's visibility.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
            classTv.setVisibility(View.GONE);

        else
            classTv.setVisibility(View.VISIBLE);

        if (model.getDescription().isEmpty())
            descTv.setVisibility(View.GONE);
        else
            descTv.setVisibility(View.VISIBLE);

        deleteBtn.setVisibility(editBtn.getVisibility());


        // STUDENT_PARENT sees results when they wrote the poll, already took part (did_participate
        // "1") or the poll has ended, and otherwise sees the question. In this branch the role is
        // already STUDENT_PARENT, so the inner check always hides the toggle. Every other role
        // gets results with the toggle hidden.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
            analyticsBtn.setVisibility(View.GONE);
            if (model.getUser_name().equals(Constants.appData.getName()) ||
                    model.getPoll_items().getDid_participate().equals("1") || endTimeMilli <= 0) {
                analyticsBtn.setVisibility(View.GONE);
                openAnalyticsFrag();
            } else {
                if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT"))
                    analyticsBtn.setVisibility(View.GONE);
                else
                    analyticsBtn.setVisibility(View.VISIBLE);
                analyticsBtn.setText(getString(R.string.analytics));
                openPollQuestionFrag();
            }
        } else {
            analyticsBtn.setText(getString(R.string.analytics));
            analyticsBtn.setVisibility(View.GONE);
            openAnalyticsFrag();
        }

        // Joins class names with ", " and cuts at the last comma: for classes 6A and 7B the
        // builder holds "6A, 7B, ", which becomes "6A, 7B".
        StringBuilder stringBuilder = new StringBuilder();
        if (model.getClass_code().size() > 0) {
            classTv.setVisibility(View.VISIBLE);
            for (FeedsModel.ClassCode item : model.getClass_code())
                stringBuilder.append(item.getClassName()).append(", ");

            classTv.setText(model.getClass_code().size() == 0 ? stringBuilder.toString(): stringBuilder.substring(0, stringBuilder.toString().lastIndexOf(",")));
            classTv.setSelected(true);
        } else {
            classTv.setVisibility(View.GONE);
        }
    }

    /**
     * After a saved edit it shows the returned model at once, then reloads the server copy to pick
     * up fields the edit screen may not have set.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_EDIT_FEED_POLL & resultCode == RESULT_OK & data != null) {
            model = (FeedsModel) data.getSerializableExtra("model");
            updateUI();
            getSingleFeed();
        }
    }

    /**
     * Finishes directly; any result set earlier with setResult still reaches the caller.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Reloading after an answer brings in the new participation flag, so updateUI switches the
     * student to the result fragment.
     */
    @Override
    public void onAnswerSubmitted() {
        getSingleFeed();
    }

    /**
     * Sends the feed id and the active session code. When error is "0" it replaces model with the
     * parsed "response" object, passes it back through setResult and redraws. Offline, or when
     * building the request fails, it stops the refresh spinner and shows a toast.
     */
    private void getSingleFeed() {
        if (Constants.isOnline(this)) {
            if (singleFeedCall != null && !singleFeedCall.isCancelled())
                singleFeedCall.cancel(true);
            try {
                JSONObject jsonReq = new JSONObject();
                jsonReq.put("id", model.getId());
                jsonReq.put("session_code", Constants.appData.getActiveSessionCode());

                Dialog dialog = Constants.getProgressDialog(this, "");
                // During a swipe refresh the spinner already shows progress, so the dialog is
                // shown but not used.
                if (!swipeRefreshLayout.isRefreshing() && !isFinishing()) {
                    dialog.show();
                }

                singleFeedCall = new AsyncCall(
                        true,
                        Constants.appData.getAuthToken(),
                        true,
                        Constants.appData.getDbToken(),
                        "POST",
                        jsonReq.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                // Both indicators are cleared before parsing, so a parse error
                                // can't leave the spinner or dialog up.
                                swipeRefreshLayout.setRefreshing(false);
                                dialog.dismiss();
                                try {
                                    JSONObject json = new JSONObject(response.getResponseBody());
                                    if (json.getString("error").equals("0")) {
                                        model = new Gson().fromJson(json.getJSONObject("response").toString(), FeedsModel.class);
                                        // Returning the fresh model lets the launching list show
                                        // the same data as this screen.
                                        setResult(RESULT_OK, getIntent().putExtra("model", model));
                                        updateUI();
                                    } else {
                                        Toast.makeText(FeedPollDetails.this, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(FeedPollDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(Response response) {
                                swipeRefreshLayout.setRefreshing(false);
                                dialog.dismiss();
                                Toast.makeText(FeedPollDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }
                );
                // Runs on AsyncTask's thread pool instead of the serial default that execute uses,
                // so the reload doesn't queue behind other tasks.
                singleFeedCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SINGLE_FEED_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getSingleFeed: ", e);
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The request body is built by joining strings around the feed id. On error "0" it returns
     * isDeleted true, shows a confirmation and closes the screen; any other reply or failure shows
     * a generic message.
     */
    private void deleteFeed() {
        if (Constants.isOnline(this)) {
            if (deleteCall != null && !deleteCall.isCancelled())
                deleteCall.cancel(true);

            Dialog dialog = Constants.getProgressDialog(this, "");

            if (!isFinishing()) {
                dialog.show();
            }

            deleteCall = new AsyncCall(
                    true,
                    Constants.appData.getAuthToken(),
                    true,
                    Constants.appData.getDbToken(),
                    "POST",
                    "{\"id\":\"" + model.getId() + "\"}",
                    new AsyncCallListener() {
                        @Override
                        public void onSuccess(Response response) {
                            dialog.dismiss();
                            try {
                                JSONObject json = new JSONObject(response.getResponseBody());
                                if (json.getString("error").equals("0")) {
                                    // The launching screen can read isDeleted to drop this feed
                                    // from its list.
                                    setResult(RESULT_OK, getIntent().putExtra("isDeleted", true));
                                    Toast.makeText(FeedPollDetails.this, R.string.feed_deleted_successfully, Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    Toast.makeText(FeedPollDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e(TAG, "onSuccess: ", e);
                                Toast.makeText(FeedPollDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Response response) {
                            dialog.dismiss();
                            Toast.makeText(FeedPollDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }
            );
            deleteCall.execute(BackEnd.GET_DELETE_FEED_URL());
        } else
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
    }

    /**
     * Sends the opposite of the current like state, then flips the count and icon locally on
     * success without reloading. Example: count "5" and is_liked "0" send like "1"; on success the
     * count becomes "6", is_liked "1" and the liked icon shows.
     */
    private void likeFeed() {
        if (Constants.isOnline(this)) {
            if (likeCall != null && !likeCall.isCancelled())
                likeCall.cancel(true);
            try {
                JSONObject jsonReq = new JSONObject();
                jsonReq.put("feed_poll_id", model.getId());
                jsonReq.put("like", model.getIs_liked().equals("1") ? "0" : "1");

                Dialog pd = Constants.getProgressDialog(FeedPollDetails.this, "Please wait...");
                if (!isFinishing())
                    pd.show();

                likeCall = new AsyncCall(
                        true,
                        Constants.appData.getAuthToken(),
                        true,
                        Constants.appData.getDbToken(),
                        "POST",
                        jsonReq.toString(),
                        new AsyncCallListener() {
                            @Override
                            public void onSuccess(Response response) {
                                pd.dismiss();
                                try {
                                    JSONObject json = new JSONObject(response.getResponseBody());
                                    if (json.getInt("error") == 0) {
                                        // The count is worked out from the old is_liked, so it
                                        // must come before the flip on the next line; in the other
                                        // order, a like would lower the count.
                                        model.setLike_count(String.valueOf(model.getIs_liked().equals("1") ?
                                                Integer.parseInt(model.getLike_count()) - 1 :
                                                Integer.parseInt(model.getLike_count()) + 1));
                                        model.setIs_liked(model.getIs_liked().equals("1") ? "0" : "1");
                                        likeCountTv.setText(model.getLike_count());
                                        if (model.getIs_liked().equals("1")) {
                                            likeCountTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0);
                                        } else {
                                            likeCountTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
                                        }
                                        // Returning the changed model lets the caller show the new
                                        // like state without a fetch.
                                        setResult(RESULT_OK, getIntent().putExtra("model", model));
                                    } else {
                                        Toast.makeText(FeedPollDetails.this, json.getString("errmsg"), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (JSONException e) {
                                    Log.e(TAG, "onSuccess JSONException : ", e);
                                    Toast.makeText(FeedPollDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                                }
                            }

                            // A failed like only closes the progress dialog; no message is shown
                            // and the model stays unchanged.
                            @Override
                            public void onFailure(Response response) {
                                pd.dismiss();
                            }
                        }
                );
                likeCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_LIKE_A_FEED_URL());
            } catch (JSONException e) {
                Log.e(TAG, "likeFeed: ", e);
                Toast.makeText(FeedPollDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else
            Toast.makeText(FeedPollDetails.this, getString(R.string.error_internet_not_available), Toast.LENGTH_SHORT).show();
    }
}
