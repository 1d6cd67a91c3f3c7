/*
 * Shows one link-type feed post, passed in as a serialized FeedsModel under the "model" extra, and
 * lets the user act on it. onCreate binds the views and click handlers, and updateUI draws the
 * post from the model field and starts a rich preview of the link. Likes, the who-liked list,
 * comments, deletion and refreshes go to the server through AsyncCall. Each request carries the
 * auth and database tokens and gets a JSON reply whose "error" field is checked against 0. The
 * model field is the shared state: a like changes it in place, while a refresh or a returning edit
 * or comment screen replaces it. updateUI then redraws, and setResult hands the latest model, or
 * an isDeleted flag, back to the launching screen.
 */
package com.obnomex.schoolediary.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.WhoLikedAdapter;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.Models.WhoLikedModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import io.github.ponnamkarthik.richlinkpreview.MetaData;
import io.github.ponnamkarthik.richlinkpreview.ResponseListener;
import io.github.ponnamkarthik.richlinkpreview.RichPreview;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every handler reads the current post from the model field instead of from the views, so any
 * change to the post must go through model and then updateUI to show up on screen.
 */
public class FeedLinkDetails extends AppCompatActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView approvedTv, classTv, dateTv, descTv, linkTv, likeTv, commentTv, nameTv, tvUserName, siteTitle, siteUrl, siteDesc;
    private ImageView schoolLogo, shareIv, linkIv;
    private Button editBtn, deleteBtn;

    private LinearLayout likeLL, commentLL, linkLayout, richLinkLayout;
    /**
     * Comes from the launching intent in onCreate, which rewrites its link to carry a scheme.
     * getSingleFeed and onActivityResult replace the whole object, and likeFeed edits its like
     * count and liked flag in place.
     */
    private FeedsModel model;

    /**
     * One handle per kind of request. Before a method starts a new request, it cancels that kind's
     * earlier call if the earlier call is not already cancelled.
     */
    private AsyncCall singleFeedCall, likeCall, deleteCall, postCommentCall, showWhoLikedCall;

    /**
     * Request codes used when launching the YouTube player and its service-missing dialog.
     * onActivityResult does not act on either one.
     */
    private final int REQ_START_STANDALONE_PLAYER = 9090;
    private final int REQ_RESOLVE_SERVICE_MISSING = 8080;

    /**
     * Request codes for the edit and comment screens. When either screen returns RESULT_OK with
     * data, onActivityResult takes the returned model and refreshes.
     */
    private final int RC_EDIT_LINK = 1212;
    private final int RC_COMMENT = 9999;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_link);
        // The caller must supply a FeedsModel under "model", because onCreate reads its link a few
        // lines below with no null check.
        model = (FeedsModel) getIntent().getSerializableExtra("model");
        // The back arrow goes through onBackPressed, which just finishes. Any result already set
        // by a like, refresh or delete is delivered to the caller unchanged.
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        editBtn = findViewById(R.id.editBtn);
        deleteBtn = findViewById(R.id.deleteBtn);

        classTv = findViewById(R.id.classTv);
        approvedTv = findViewById(R.id.approvedTv);
        nameTv = findViewById(R.id.tvName);
        tvUserName = findViewById(R.id.tvUserName);
        dateTv = findViewById(R.id.tvDate);
        descTv = findViewById(R.id.tvDescription);
        schoolLogo = findViewById(R.id.ivSchoolLogo);
        likeTv = findViewById(R.id.tvLikeCount);
        commentTv = findViewById(R.id.tvComment);
        shareIv = findViewById(R.id.ivShare);
        editBtn = findViewById(R.id.editBtn);
        deleteBtn = findViewById(R.id.deleteBtn);
        likeLL = findViewById(R.id.llLike);
        commentLL = findViewById(R.id.llComment);
        linkLayout = findViewById(R.id.linkLayout);
        richLinkLayout = findViewById(R.id.richLinkLayout);
        linkTv = findViewById(R.id.linkTv);
        linkIv = findViewById(R.id.siteLogo);
        siteTitle = findViewById(R.id.siteTitle);
        siteUrl = findViewById(R.id.siteUrl);
        siteDesc = findViewById(R.id.siteDesc);

        // Normalize the stored link so it always carries a scheme
        String linkUrl = model.getLink().replace(" ", "%20");
        if (!linkUrl.toLowerCase().startsWith("http")) {
            linkUrl = "http://" + linkUrl;
        }
        // Only this first model is written back. A model later loaded by getSingleFeed or returned
        // by a child screen skips this step, and getSiteMetaData and linkClicked add the scheme on
        // their own.
        model.setLink(linkUrl);
        // A TextView has to be in the selected state before marquee ellipsizing will scroll it,
        // and the same call appears on the name and class views.
        siteTitle.setSelected(true);
        linkLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkClicked();
            }
        });
        likeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Students and parents toggle their own like. Other roles can only open the list
                // of likers, and only when their display name matches the poster's name, ignoring
                // case. Everyone else gets a message.
                if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                    likeFeed();
                } else {
                    if (Constants.appData.getName().equalsIgnoreCase(model.getUser_name())) {
                        showWhoLiked();
                    } else {
                        Toast.makeText(FeedLinkDetails.this, R.string.onlyStudentCanLike, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        shareIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares the link already normalized in onCreate, not the text the server first
                // sent.
                shareLink(model.getLink());
            }
        });
        commentLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // comment_count is a string, so only the exact text "0" counts as no comments.
                // With none yet, a user who would open the comment screen gets a message, and
                // everyone else can add the first comment.
                if (model.getComment_count().equals("0") && model.getIs_user_comment() == 1) {
                    Toast.makeText(FeedLinkDetails.this, R.string.there_is_no_comment_yet, Toast.LENGTH_SHORT).show();
                } else {
                    // When comments exist, this flag alone decides the path. A value of 1 opens
                    // the full comment screen for a result, and any other value opens the inline
                    // dialog, which posts through postComment.
                    if (model.getIs_user_comment() == 1) {
                        startActivityForResult(new Intent(FeedLinkDetails.this, FeedComments.class)
                                .putExtra("model", model), RC_COMMENT);
                    } else {
                        showCommentDialog();
                    }
                }
            }
        });
        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes on the list position it received, defaulting to 0, together with the
                // current model. The edited model comes back under RC_EDIT_LINK.
                startActivityForResult(new Intent(FeedLinkDetails.this,
                        EditFeedLink.class).putExtra("pos", getIntent().getIntExtra("pos", 0))
                        .putExtra("model", model), RC_EDIT_LINK);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion goes through a confirmation dialog first; only its positive button
                // reaches deleteFeed.
                showDeleteAlert();
            }
        });
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getSingleFeed does not show its blocking progress dialog while this
                // pull-to-refresh spinner is showing, and it stops the spinner on every exit path.
                getSingleFeed();
            }
        });
        // The first draw uses only the model from the intent. The server is contacted only on
        // refresh, on a return from a child screen, or after a comment is posted.
        updateUI();
    }

    /**
     * Works only while online; offline it does nothing and shows no message. It fetches who liked
     * this post, builds one WhoLikedModel per array entry, and shows them in showWhoLikedDialog.
     * An empty array gets a toast instead of the dialog.
     */
    private void showWhoLiked() {
        if (Constants.isOnline(this)) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("type", "df");
                jo.put("object_id", model.getId());
                Log.e("School eDiary", "showWhoLiked: " + jo.toString() + " URl: " + BackEnd.SHOW_LIKED_STUDENT_URL());
                if (showWhoLikedCall != null && !showWhoLikedCall.isCancelled()) {
                    showWhoLikedCall.cancel(true);
                }
                // The progress dialog is created even when the activity is finishing, but it is
                // shown only while the activity is not. Both callbacks dismiss it.
                final Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing()) {
                    dialog.show();
                }

                showWhoLikedCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST",
                        jo.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseString = response.getResponseBody();
                            try {
                                JSONObject res = new JSONObject(responseString);
                                // org.json converts types on read, so getInt accepts both 0 and
                                // "0" here, just as getString(...).equals("0") does in the other
                                // handlers.
                                if (res.getInt("error") == 0) {
                                    JSONArray jarr = res.getJSONArray("response");
                                    int n = jarr.length();
                                    List<WhoLikedModel> models = new ArrayList<>();
                                    if (n == 0) {
                                        Toast.makeText(FeedLinkDetails.this, R.string.no_one_put_a_like_yet, Toast.LENGTH_SHORT).show();
                                    } else {
                                        // Every entry must have all six keys. If one is missing,
                                        // the JSONException ends the loop, the partial list is
                                        // dropped, and no dialog or toast appears; only a log line
                                        // is written.
                                        for (int i = 0; i < n; i++) {
                                            WhoLikedModel whoLikedModel = new WhoLikedModel();
                                            whoLikedModel.setId(jarr.getJSONObject(i).getString("id"));
                                            whoLikedModel.setClassName(jarr.getJSONObject(i).getString("class"));
                                            whoLikedModel.setSec(jarr.getJSONObject(i).getString("section"));
                                            whoLikedModel.setRoll(jarr.getJSONObject(i).getString("roll"));
                                            whoLikedModel.setName(jarr.getJSONObject(i).getString("name"));
                                            whoLikedModel.setIsLike(jarr.getJSONObject(i).getString("like"));
                                            models.add(whoLikedModel);
                                        }
                                        // The "Feed" tag is passed to WhoLikedAdapter as its type
                                        // argument.
                                        showWhoLikedDialog(models, "Feed");
                                    }
                                } else {
                                    String errMsg;
                                    // Uses the server's own "errmsg" when the reply has one, and a
                                    // generic text otherwise.
                                    if (res.has("errmsg"))
                                        errMsg = res.getString("errmsg");
                                    else
                                        errMsg = getString(R.string.something_went_wrong);
                                    Toast.makeText(FeedLinkDetails.this, errMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // Acts only while the progress dialog is still showing. If it was already
                        // dismissed, the failure is silent.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(FeedLinkDetails.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // Started with execute, whereas likeFeed and getSingleFeed pass
                // AsyncTask.THREAD_POOL_EXECUTOR to executeOnExecutor.
                showWhoLikedCall.execute(BackEnd.SHOW_LIKED_STUDENT_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds a dialog that back presses and outside taps cannot close. Only its OK and Cancel
     * buttons close it, and both simply dismiss it. The heading is the fixed text "Like", not a
     * string resource.
     */
    private void showWhoLikedDialog(List<WhoLikedModel> models, String type) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View popupview = getLayoutInflater().inflate(R.layout.dialog_who_liked, null);
        dialogBuilder.setView(popupview);
        dialogBuilder.setCancelable(false);
        AlertDialog alert = dialogBuilder.create();
        alert.setCanceledOnTouchOutside(false);
        alert.show();
        TextView tvLiked = popupview.findViewById(R.id.tvLike);
        tvLiked.setText("Like");
        RecyclerView recyclerView = popupview.findViewById(R.id.rvWhoLiked);
        TextView btOk = popupview.findViewById(R.id.btOk);
        TextView btnCancel = popupview.findViewById(R.id.btCancel);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new WhoLikedAdapter(models, this, type));
        // Gives the click listeners a final reference to the dialog they dismiss.
        final AlertDialog finalDialog = alert;
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finalDialog.dismiss();
            }
        });
    }

    private void showDeleteAlert() {
        View alertView = getLayoutInflater().inflate(R.layout.dialog_delete_feed, null, false);
        // The buttons come from the inflated custom layout, not from builder buttons, so each
        // needs its own dismiss call.
        final AlertDialog alert = new AlertDialog.Builder(this).setView(alertView).create();
        Button posBtn = alertView.findViewById(R.id.posBtn);
        Button negBtn = alertView.findViewById(R.id.negBtn);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is dismissed before the delete request starts, so only
                // the request's progress dialog is on screen while it runs.
                alert.dismiss();
                deleteFeed();
            }
        });
        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.dismiss();
            }
        });
        if (!isFinishing()) {
            alert.show();
        }
    }

    /**
     * Redraws every view from the model field and starts a new link preview. It runs once at
     * creation and again after each successful refresh and each returning child screen.
     */
    private void updateUI() {
        // Edit is offered only for a post that is not approved and whose poster name exactly
        // matches the logged-in name, with case counting here. Delete copies this visibility
        // further down.
        if (model.getIs_approved().equals("1")) {
            editBtn.setVisibility(View.GONE);
        } else {
            if (Constants.appData.getName().equals(model.getUser_name()))
                editBtn.setVisibility(View.VISIBLE);
            else
                editBtn.setVisibility(View.GONE);
        }
        // Students and parents always get the red background, although the label is hidden for
        // them just below. Other roles see green for an approved post and red otherwise.
        approvedTv.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT"))
                        ? R.color.redPrimary :
                        (model.getIs_approved().equals("1") ? R.color.greenDark : R.color.redPrimary), null));
        approvedTv.setText((model.getIs_approved().equals("1")) ? R.string.approved : R.string.not_approved);
        approvedTv.setVisibility((Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) ? View.GONE : View.VISIBLE);
        // Runs after layout, so the view's measured width and height are ready for Picasso's
        // resize.
        schoolLogo.post(new Runnable() {
            @Override
            public void run() {
                String image = model.getImage_path();
                // An empty image path shows the default user icon directly. A load that fails
                // falls back to the same icon.
                if (image.equalsIgnoreCase("")) {
                    schoolLogo.setImageResource(R.drawable.ic_user);
                } else {
                    Picasso.get().load(image.equals("") ? "" : image)
                            .centerCrop().resize(schoolLogo.getWidth(), schoolLogo.getHeight())
                            .error(R.drawable.ic_user).into(schoolLogo);
                }
            }
        });
        nameTv.setText(model.getName());
        nameTv.setSelected(true);
        dateTv.setText(model.getCreated_at());
        descTv.setText(model.getDescription());
        // The like and comment counts are strings from the model and are shown as they are, with
        // no formatting.
        likeTv.setText(model.getLike_count());
        tvUserName.setText(model.getUser_name());
        linkTv.setText(model.getLink());
        commentTv.setText(model.getComment_count());
        if (model.getIs_liked().equals("1")) {
            likeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0);
        } else {
            likeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
        }
        // The class_code block at the end sets this visibility again. The final state depends only
        // on whether the post has any class codes.
        classTv.setVisibility(Constants.appData.getLoggedInAs().equals("STUDENT_PARENT") ? View.GONE : View.VISIBLE);
        if (model.getDescription().isEmpty()) {
            descTv.setVisibility(View.GONE);
        } else {
            descTv.setVisibility(View.VISIBLE);
        }
        // Only the exact value "0" hides the comment button; any other value, including an empty
        // string, shows it.
        if (model.getComment_allowed().equals("0")) {
            commentLL.setVisibility(View.GONE);
        } else {
            commentLL.setVisibility(View.VISIBLE);
        }

        // Marks the comment icon as "commented" when any comment has both the logged-in user's
        // name and image URL. The loop keeps scanning after a match, and an empty comment list
        // leaves the flag false.
        boolean isUserComment = false;
        for (int i = 0; i < model.getComments().size(); i++) {
            if (model.getComments().get(i).getUser_name().equals(Constants.appData.getName())
                    && model.getComments().get(i).getUser_image_url().equals(Constants.appData.getUserImage())) {
                isUserComment = true;
            }
        }
        if (isUserComment) {
            commentTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_commented, 0, 0, 0);
        } else {
            commentTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_comment, 0, 0, 0);
        }
        // Must follow the edit-button decision above, because delete simply copies whatever
        // visibility edit ended up with.
        deleteBtn.setVisibility(editBtn.getVisibility());

        // Each call starts a new preview request, so every refresh downloads the link's page
        // metadata again.
        getSiteMetaData();

        StringBuilder str = new StringBuilder();
        // Builds "A, B, " and cuts it at the last comma. For class names 5A and 6B the builder
        // holds "5A, 6B, ", the last comma is at index 6, and the label becomes "5A, 6B".
        if (model.getClass_code().size() > 0) {
            classTv.setVisibility(View.VISIBLE);
            for (FeedsModel.ClassCode className : model.getClass_code()) {
                str.append(className.getClassName()).append(", ");
            }
            classTv.setText((model.getClass_code().size() == 0)
                    ? str.toString()
                    : str.substring(0, str.toString().lastIndexOf(",")));
            classTv.setSelected(true);
        } else {
            classTv.setVisibility(View.GONE);
        }
    }

    /**
     * Repeats the scheme rule from onCreate, because the model may have come from the server since
     * then. It then asks RichPreview for the page's metadata and fills the preview card from the
     * callback.
     */
    private void getSiteMetaData() {
        String url = model.getLink().replace(" ", "%20");
        if (!url.toLowerCase().startsWith("http")) {
            url = "http://" + url;
        }

        RichPreview richPreview = new RichPreview(new ResponseListener() {
            @Override
            public void onData(final MetaData metaData) {
                Log.e("School eDiary", "getSiteMetaData: site name = " + metaData.getSitename());
                Log.e("School eDiary", "site title = " + metaData.getTitle());
                Log.e("School eDiary", "site url = " + metaData.getUrl());
                Log.e("School eDiary", "site image url = " + metaData.getImageurl());
                Log.e("School eDiary", "site desc = " + metaData.getDescription());
                Log.e("School eDiary", "site favicon = " + metaData.getFavicon());
                Log.e("School eDiary", "site media type = " + metaData.getMediatype());
                // An empty title skips the whole card update. The preview layout then keeps
                // whatever visibility it had; only onError hides it.
                if (!metaData.getTitle().isEmpty()) {
                    siteTitle.setText(metaData.getTitle());
                    siteUrl.setText(metaData.getUrl());
                    // From API 24 the two-argument fromHtml is used and its styled result is kept.
                    // Older versions convert the HTML to plain text, so any styling is lost.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        siteDesc.setText(Html.fromHtml(metaData.getDescription(), Html.FROM_HTML_MODE_LEGACY));
                    } else {
                        siteDesc.setText(Html.fromHtml(metaData.getDescription()).toString());
                    }

                    // The preview image appears only for a non-null, non-empty URL. A null or
                    // empty URL hides the image view while the text part of the card can still
                    // show.
                    if (metaData.getImageurl() != null) {
                        if (!metaData.getImageurl().equals("")) {
                            setLinkImageVisibility(View.VISIBLE);
                            linkIv.post(new Runnable() {
                                @Override
                                public void run() {
                                    Picasso.get().load(metaData.getImageurl()).into(linkIv);
                                }
                            });
                        } else {
                            setLinkImageVisibility(View.GONE);
                        }
                    } else {
                        setLinkImageVisibility(View.GONE);
                    }
                    setLinkLayoutVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onError(Exception e) {
                Log.e("School eDiary", "onError: ", e);
                setLinkLayoutVisibility(View.GONE);
            }
        });

        // The preview is requested only when one of these substrings appears; the match is
        // case-sensitive. Otherwise no request is made and the preview card stays as it was.
        if (url.contains("http") || url.contains("www")
                || url.contains("youtube") || url.contains("youtu.be")) {
            richPreview.getPreview(url);
        }
    }

    /**
     * Posts to the UI thread, so the preview callbacks can call it from any thread.
     */
    public void setLinkImageVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linkIv.setVisibility(visibility);
            }
        });
    }

    /**
     * Shows or hides the preview card as a whole, posted to the UI thread like the image helper
     * above.
     */
    public void setLinkLayoutVisibility(final int visibility) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                richLinkLayout.setVisibility(visibility);
            }
        });

    }

    private void linkClicked() {
        String url = model.getLink();
        // Only the scheme is added here. YouTube detection and the player both use this prefixed
        // URL.
        if (!url.startsWith("http")) {
            url = "http://" + url;
        }

        if (url.contains("youtube") || url.contains("youtu.be")) {
            startYoutubePlayer(url);
        } else {
            // Any other link goes to an ACTION_VIEW intent with the prefixed URL, which lets the
            // system pick a handler.
            Intent browser = new Intent(Intent.ACTION_VIEW);
            browser.setData(Uri.parse(url));
            startActivity(browser);
        }
    }

    private void startYoutubePlayer(String str) {
        Uri uri = Uri.parse(str);
        String server = uri.getAuthority();
        String path = uri.getPath();
        String protocol = uri.getScheme();
        Set<String> args = uri.getQueryParameterNames();
        String videoId = uri.getQueryParameter("v");
        Log.e("School eDiary", "startYoutubePlayer: server = " + server);
        Log.e("School eDiary", "startYoutubePlayer: path = " + path);
        Log.e("School eDiary", "startYoutubePlayer: protocol = " + protocol);
        Log.e("School eDiary", "startYoutubePlayer: args = " + args);
        Log.e("School eDiary", "startYoutubePlayer: Video Id = " + videoId);
        // Removes every slash, not just the leading one, so a path "/abc/def" becomes "abcdef".
        // The "youtube" check runs second and wins when a URL contains both markers.
        if (str.contains("youtu.be")) videoId = path.replace("/", "");
        if (str.contains("youtube")) videoId = uri.getQueryParameter("v");
        if (videoId != null) {
            // Starts at 0 ms with autoplay on and lightbox mode off, using the API key from
            // resources.
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(this,
                    getString(R.string.youtube_api_key), videoId, 0, true, false);
            if (intent != null) {
                // Launches the player only if some installed activity can handle the intent.
                // Otherwise the library's service-missing dialog is shown under its own request
                // code.
                List<ResolveInfo> resolveInfo = getPackageManager().queryIntentActivities(intent, 0);
                if (resolveInfo != null && !resolveInfo.isEmpty()) {
                    startActivityForResult(intent, REQ_START_STANDALONE_PLAYER);
                } else {
                    // Could not resolve the intent - must need to install or update the YouTube API service.
                    YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(this, REQ_RESOLVE_SERVICE_MISSING).show();
                }
            }
        } else {
            Toast.makeText(this, R.string.unable_to_play_video, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The parameter holds the link text, not a FeedsModel.
     */
    private void shareLink(String model) {
        // The same text, the link followed by a line naming the app, is used as both the share
        // body and the subject.
        String shareBodyText = model + "\nSharing From " + getString(R.string.app_name) + " Android App!";
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBodyText);
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, shareBodyText);
        // Opens a chooser with no title only when some app accepts plain-text sends, and shows a
        // toast otherwise.
        if (sharingIntent.resolveActivity(getPackageManager()) != null) {
            startActivity(Intent.createChooser(sharingIntent, null));
        } else {
            Toast.makeText(this, "Unable to share.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Toggles the current user's like. When the post is liked it sends "0", otherwise "1", and the
     * local count and flag change only after the server reports success.
     */
    private void likeFeed() {
        if (Constants.isOnline(this)) {
            if (likeCall != null && !likeCall.isCancelled()) {
                likeCall.cancel(true);
            }
            try {
                JSONObject jo = new JSONObject();
                jo.put("feed_poll_id", model.getId());
                // The server receives the new state, not a toggle command. With is_liked "1" the
                // body holds "like":"0".
                jo.put("like", (model.getIs_liked().equals("1")) ? "0" : "1");
                final Dialog pd = Constants.getProgressDialog(this, "Please wait...");
                if (!isFinishing()) pd.show();

                likeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST",
                        jo.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        pd.dismiss();
                        try {
                            JSONObject jo = new JSONObject(response.getResponseBody());
                            int err = jo.getInt("error");
                            if (err == 0) {
                                // The count must be computed before is_liked flips, because both
                                // read the old flag. A liked post at "5" becomes "4" with is_liked
                                // "0", and an unliked one at "5" becomes "6".
                                int count = (model.getIs_liked().equals("1")) ? Integer.parseInt(model.getLike_count()) - 1 :
                                        Integer.parseInt(model.getLike_count()) + 1;
                                model.setLike_count(String.valueOf(count));
                                model.setIs_liked((model.getIs_liked().equals("1")) ? "0" : "1");
                                likeTv.setText(model.getLike_count());
                                if (model.getIs_liked().equals("1")) {
                                    likeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_liked, 0, 0, 0);
                                } else {
                                    likeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_like, 0, 0, 0);
                                }
                                // Puts the edited model back on the launching intent as the
                                // result, so the caller can update its list without reloading.
                                setResult(RESULT_OK, getIntent().putExtra("model", model));
                            } else {
                                // A reply without "errmsg" throws here, and the catch below shows
                                // the generic message.
                                Toast.makeText(FeedLinkDetails.this, jo.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e("School eDiary", "onSuccess JSONException : ", e);
                            Toast.makeText(FeedLinkDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // A failed request only closes the progress dialog; the like state and
                        // count on screen stay as they were.
                        pd.dismiss();
                    }
                });
                likeCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_LIKE_A_FEED_URL());
            } catch (JSONException e) {
                Log.e("School eDiary", "likeFeed: ", e);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.error_internet_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    private void deleteFeed() {
        if (Constants.isOnline(this)) {
            if (deleteCall != null && !deleteCall.isCancelled()) {
                deleteCall.cancel(true);
            }
            final Dialog dialog = Constants.getProgressDialog(this, "");
            if (!isFinishing()) dialog.show();
            deleteCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST",
                    "{\"id\":\"" + model.getId() + "\"}", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    dialog.dismiss();
                    try {
                        JSONObject object = new JSONObject(response.getResponseBody());
                        // The result must be set before finish, so the caller gets RESULT_OK with
                        // isDeleted true and can remove the post.
                        if (object.getString("error").equals("0")) {
                            setResult(RESULT_OK, getIntent().putExtra("isDeleted", true));
                            Toast.makeText(FeedLinkDetails.this, R.string.feed_deleted_successfully, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(FeedLinkDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccess: ", e);
                        Toast.makeText(FeedLinkDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Response response) {
                    dialog.dismiss();
                    Toast.makeText(FeedLinkDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            });
            deleteCall.execute(BackEnd.GET_DELETE_FEED_URL());
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads this post from the server for the active session and replaces the model with the
     * parsed reply. That new model is returned to the caller and redrawn.
     */
    private void getSingleFeed() {
        if (Constants.isOnline(this)) {
            if (singleFeedCall != null && !singleFeedCall.isCancelled()) {
                singleFeedCall.cancel(true);
            }
            try {
                JSONObject jo = new JSONObject();
                jo.put("id", model.getId());
                jo.put("session_code", Constants.appData.getActiveSessionCode());
                final Dialog dialog = Constants.getProgressDialog(this, "");
                // During a pull-to-refresh the spinner already shows progress, so the blocking
                // dialog is skipped. Both callbacks still call dismiss on it.
                if (!swipeRefreshLayout.isRefreshing() && !isFinishing()) {
                    dialog.show();
                }
                singleFeedCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST",
                        jo.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        try {
                            JSONObject jo = new JSONObject(response.getResponseBody());
                            if (jo.getString("error").equals("0")) {
                                // Gson maps the reply onto a new FeedsModel. Its link is not
                                // rewritten as in onCreate, so getSiteMetaData and linkClicked add
                                // a scheme where needed.
                                model = new Gson().fromJson(jo.getJSONObject("response").toString(), FeedsModel.class);
                                setResult(RESULT_OK, getIntent().putExtra("model", model));
                                updateUI();
                            } else {
                                // The server's "errmsg" is shown; if it is missing, the catch
                                // shows the generic message.
                                Toast.makeText(FeedLinkDetails.this, jo.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(FeedLinkDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        Toast.makeText(FeedLinkDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                singleFeedCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SINGLE_FEED_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getSingleFeed: ", e);
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Every exit path of this method, including this offline one, turns off the refresh
            // spinner so it does not keep running.
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a comment box that back presses and outside taps cannot close. It stays open until
     * postComment succeeds or the user cancels.
     */
    private void showCommentDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        View layoutView = getLayoutInflater().inflate(R.layout.dialog_comment, null, false);
        dialogBuilder.setView(layoutView);
        dialogBuilder.setCancelable(false);
        final AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final EditText etComment = layoutView.findViewById(R.id.etComment);
        TextView btCancel = layoutView.findViewById(R.id.btCancel);
        TextView btOk = layoutView.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptiness is checked on the raw text, but the trimmed text is what gets posted.
                // A second tap on OK schedules another post, and postComment cancels an earlier
                // call that is still pending.
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(etComment.getText().toString().trim(), dialog);
                        }
                    }, 240);
                }
            }
        });
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel also waits 240 ms before it dismisses, the same delay OK uses before
                // posting.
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
     * Sends a comment and, on success, closes the comment box and reloads the post. The reload
     * brings back the new comment count and the commented icon.
     */
    private void postComment(String comment, final Dialog cDialog) {
        if (Constants.isOnline(this)) {
            try {
                JSONObject jo = new JSONObject();
                jo.put("feed_object_id", model.getId());
                jo.put("type", model.getType());
                // The single-argument URLEncoder.encode form-encodes the text, so "Nice link!" is
                // sent as "Nice+link%21".
                jo.put("comment", URLEncoder.encode(comment));
                if (postCommentCall != null && !postCommentCall.isCancelled()) {
                    postCommentCall.cancel(true);
                }
                Log.e("School eDiary", "postCommentJson" + jo.toString() + " postCommentUrl:" + BackEnd.postCommentToNoticeUrl());
                final Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing()) {
                    dialog.show();
                }
                postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST",
                        jo.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        try {
                            JSONObject jo = new JSONObject(response.getResponseBody());
                            if (jo.getString("error").equals("0")) {
                                // The comment box is dismissed only on success. On failure it
                                // stays open with the typed text.
                                if (cDialog.isShowing()) cDialog.dismiss();
                                // Reloads the post from the server instead of changing counts
                                // locally, so the count and icon match the server.
                                getSingleFeed();
                            } else {
                                Toast.makeText(FeedLinkDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccess: JE", e);
                            Toast.makeText(FeedLinkDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                });
                postCommentCall.execute(BackEnd.GET_ADD_FEED_COMMENT_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_EDIT_LINK && resultCode == RESULT_OK && data != null) {
            model = (FeedsModel) data.getSerializableExtra("model");
            updateUI();
            getSingleFeed();
        }
        if (requestCode == RC_COMMENT && resultCode == RESULT_OK && data != null) {
            model = (FeedsModel) data.getSerializableExtra("model");
            updateUI();
            getSingleFeed();
        }
    }

    /**
     * Finishes directly. If no like, refresh or delete has set a result, the caller receives the
     * default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
