/*
 * Shows one feed post with its images, and lets the user like it, see who liked it, comment on it,
 * share its images, edit it or delete it. The FeedsModel passed in the launching intent is drawn
 * by updateUI, and the image list is handed to FeedDetailsImagesRvAdapter. Refresh, like and
 * comment calls post JSON through AsyncCall and update that model, and each successful change goes
 * back to the launcher through setResult under "model". Sharing works in steps: check the storage
 * permission, load each image with Picasso, write it as a JPEG into the app's external "shared"
 * folder, turn each file into a FileProvider URI, and open a chooser once every load has ended.
 */
package com.obnomex.schoolediary.Activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.FeedDetailsImagesRvAdapter;
import com.obnomex.schoolediary.Adapters.WhoLikedAdapter;
import com.obnomex.schoolediary.Models.AttachmentModel;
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
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click helper, so taps on an image row and on its download button come
 * back to onImageClicked and onDownloadClicked with the row's position.
 */
public class FeedImageDetails extends AppCompatActivity implements FeedDetailsImagesRvAdapter.OnItemClickedHelper {

    private ImageView schoolLogo;

    /**
     * All of these are filled from the model in updateUI, which runs again after every refresh or
     * comment result, so each text here always matches the current model.
     */
    private TextView titleTv, nameTv,dateTv,descTv, likeTv, commentTv,approvedTv,classTv;

    private RecyclerView rv;

    private LinearLayout likeLL,commentLL;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ImageView shareIv;

    private Button  editBtn, deleteBtn;

    /**
     * Most methods below read this field. A refresh and the comment screen replace it with a new
     * object, while likeFeed changes its like fields in place.
     */
    private FeedsModel model = new FeedsModel();   //Received through the launching intent
    /**
     * The adapter keeps this exact list. It is never reassigned, only cleared and refilled, and
     * updateUI then calls notifyDataSetChanged so the rows match the new documents.
     */
    private final List<FeedsModel.FeedDocument> list = new ArrayList<>();

    private FeedDetailsImagesRvAdapter adapter;

    /**
     * Picasso keeps targets weakly, so pending share loads are held here until they finish.
     */
    private final List<Target> shareTargets = new ArrayList<>();

    /**
     * There is one field for each kind of request, so that a call of the same kind that is still
     * running can be cancelled before a new one is started.
     */
    private AsyncCall singleFeedCall;
    private AsyncCall likeCall;
    private AsyncCall postCommentCall;
    private AsyncCall deleteCall;
    private AsyncCall showWhoLikedCall;

    /**
     * These request codes only need to differ from each other, so that onActivityResult and
     * onRequestPermissionsResult can tell which screen or request produced a result.
     */
    private final int RC_WRITE_EXTERNAL_STORAGE_PERMISSION = 1001;
    private final int RC_SHARE = 1111;
    private final int RC_COMMENT = 5050;
    private final int RC_EDIT_FEED = 1002;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_image_details);

        // The launcher must put a FeedsModel under "model". The next line reads its documents at
        // once, so the extra cannot be missing.
        model = (FeedsModel) getIntent().getSerializableExtra("model");

        // After this copy, list and model.getDocuments() hold the same entries in the same order.
        // Sharing counts entries in one and indexes into the other by the same position.
        list.addAll(model.getDocuments());

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        rv = (RecyclerView) findViewById(R.id.rv);
        schoolLogo = (ImageView) findViewById(R.id.ivSchoolLogo);
        titleTv = (TextView) findViewById(R.id.tvName);
        nameTv = (TextView) findViewById(R.id.tvUserName);
        classTv = (TextView) findViewById(R.id.classTv);
        approvedTv = (TextView) findViewById(R.id.approvedTv);
        dateTv = (TextView) findViewById(R.id.tvDate);
        descTv = (TextView) findViewById(R.id.tvDescription);
        likeTv = (TextView) findViewById(R.id.tvLikeCount);
        commentTv = (TextView) findViewById(R.id.tvComment);
        shareIv = (ImageView) findViewById(R.id.ivShare);
        editBtn = (Button) findViewById(R.id.editBtn);
        deleteBtn = (Button) findViewById(R.id.deleteBtn);
        likeLL = (LinearLayout) findViewById(R.id.llLike);
        commentLL = (LinearLayout) findViewById(R.id.llComment);

        // Selecting the title lets it scroll when its layout uses marquee ellipsizing. An
        // unselected TextView does not scroll.
        titleTv.setSelected(true);

        likeLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The action depends on the role. STUDENT_PARENT users toggle their like.
                // Otherwise, the poster (logged-in name equal to the feed's user name, ignoring
                // case) sees who liked the post. Every other user only gets a toast.
                if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT"))
                    likeFeed();

                else
                if (Constants.appData.getName().equalsIgnoreCase(model.getUser_name()))
                    showWhoLiked();

                else
                    Toast.makeText(FeedImageDetails.this, R.string.onlyStudentCanLike, Toast.LENGTH_SHORT).show();

            }
        });

        shareIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no documents, no image load would ever call back, so the progress dialog
                // shown in getImageUriArray would never close. This guard prevents that case from
                // starting.
                if (model.getDocuments().size() > 0) {
                    shareImageFeed();
                } else {
                    Toast.makeText(FeedImageDetails.this, R.string.no_image_to_share, Toast.LENGTH_SHORT).show();
                }
            }
        });


       commentLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment count is compared as the string "0". With no comments yet, a user
                // who would open the comment screen gets a message and nothing opens.
                if (model.getComment_count().equals("0") && model.getIs_user_comment() == 1) {
                    Toast.makeText(FeedImageDetails.this, R.string.there_is_no_comment_yet, Toast.LENGTH_SHORT).show();
                } else {
                    // If the user has already commented (value 1), the full comment list opens and
                    // its returned model is picked up under RC_COMMENT. Any other value opens a
                    // dialog where the user writes a new comment.
                    if (model.getIs_user_comment()==1)
                    startActivityForResult(new Intent(FeedImageDetails.this, FeedComments.class).putExtra("model", model), RC_COMMENT);
                    else
                        showCommentDialog();
                }
            }
        });



        editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The edit screen gets the current model. When it returns RESULT_OK with data,
                // onActivityResult fetches the feed again from the server instead of reading the
                // returned intent.
                startActivityForResult(new Intent(FeedImageDetails.this, EditFeedImage.class).putExtra("model", model), RC_EDIT_FEED);
            }
        });

        // The adapter is given the shared list and the poster's user name, and this activity is
        // its click listener.
        adapter = new FeedDetailsImagesRvAdapter(list,model.getUser_name(), this);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));


        // Logs every document's fields at error level for inspection. The loop has no effect on
        // what is shown.
        for (int i=0;i<list.size();i++){
            Log.e("School eDiary", "onCreate: pos = "+ i);
            Log.e("School eDiary", "onCreate: name = "+ list.get(i).getFileName());
            Log.e("School eDiary", "onCreate: ext = "+ list.get(i).getExt());
            Log.e("School eDiary", "onCreate: file url = "+ list.get(i).getFile_url());
            Log.e("School eDiary", "onCreate: encodedString = "+ list.get(i).getEncodedString());
        }

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh fetches the feed again. getSingleFeed skips its own progress
                // dialog while this spinner shows and stops the spinner on every outcome.
                getSingleFeed();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeleteAlert();
            }
        });

        // First draw from the intent's model. Later draws happen after a refresh or a comment
        // result.
        updateUI();

    }

    /**
     * Asks the server which students liked this feed. The request sends type "df" and the feed id.
     * A reply with error 0 becomes one WhoLikedModel per entry, shown in a dialog. An empty array
     * gives a toast instead. When the device is offline, nothing happens and no message is shown.
     */
    private void showWhoLiked() {
        if (Constants.isOnline(FeedImageDetails.this)) {
            try {
                JSONObject object = new JSONObject();
                object.put("type", "df");
                object.put("object_id", model.getId());
                Log.e("School eDiary", "showWhoLiked: " + object.toString() + " URl: " + BackEnd.SHOW_LIKED_STUDENT_URL());
                // Cancels an earlier who-liked request that has not finished before starting a new
                // one.
                if (showWhoLikedCall != null && !showWhoLikedCall.isCancelled()) {
                    showWhoLikedCall.cancel(true);
                }

                // The dialog is only shown while the activity is not finishing, but both callbacks
                // still refer to this same instance to dismiss it.
                Dialog dialog = Constants.getProgressDialog(FeedImageDetails.this, "");
                if (!isFinishing())
                    dialog.show();

                showWhoLikedCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String responseBody = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(responseBody);
                                // JSONObject.getInt also accepts a numeric string, so both 0 and
                                // "0" count as success here.
                                int error = jsonObject.getInt("error");
                                if (error == 0) {
                                    JSONArray response1 = jsonObject.getJSONArray("response");
                                    int responseLen = response1.length();
                                    List<WhoLikedModel> whoLikedModels = new ArrayList<>();
                                    if (responseLen != 0) {
                                        for (int i = 0; i < responseLen; i++) {
                                            WhoLikedModel likedModel = new WhoLikedModel();
                                            likedModel.setId(response1.getJSONObject(i).getString("id"));
                                            likedModel.setClassName(response1.getJSONObject(i).getString("class"));
                                            likedModel.setSec(response1.getJSONObject(i).getString("section"));
                                            likedModel.setRoll(response1.getJSONObject(i).getString("roll"));
                                            likedModel.setName(response1.getJSONObject(i).getString("name"));
                                            likedModel.setIsLike(response1.getJSONObject(i).getString("like"));
                                            whoLikedModels.add(likedModel);
                                        }
                                        //show who liked selected list item

                                        showWhoLikedDialog(whoLikedModels, "Feed");

                                    } else {
                                        Toast.makeText(FeedImageDetails.this, R.string.no_one_put_a_like_yet, Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    String errMsg;
                                    // When the server gives no "errmsg", the generic message is
                                    // shown instead.
                                    if (jsonObject.has("errmsg")) errMsg = jsonObject.getString("errmsg");
                                    else errMsg = getString(R.string.something_went_wrong);
                                    Toast.makeText(FeedImageDetails.this, errMsg, Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // The failure toast only appears while the progress dialog is still
                        // showing, and dismissing it happens in the same step.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(FeedImageDetails.this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                showWhoLikedCall.execute(new String[]{BackEnd.SHOW_LIKED_STUDENT_URL()});
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addClassDiaryLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds a dialog that can only be closed with its OK or Cancel button, because back and
     * outside taps are disabled. Both buttons only dismiss it. The type string is passed on to
     * WhoLikedAdapter.
     */
    private void showWhoLikedDialog(List<WhoLikedModel> whoLikedModels, String type) {

        AlertDialog.Builder builder = new AlertDialog.Builder(FeedImageDetails.this);
        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_who_liked, null);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        final Dialog someDialog = builder.create();
        someDialog.setCanceledOnTouchOutside(false);
        someDialog.show();

        TextView tvLike = dialogLayout.findViewById(R.id.tvLike);
        // The heading is a fixed English string, not a string resource.
        tvLike.setText("Like");
        RecyclerView rvWhoLiked = dialogLayout.findViewById(R.id.rvWhoLiked);
        TextView btOk = dialogLayout.findViewById(R.id.btOk);
        TextView btCancel = dialogLayout.findViewById(R.id.btCancel);

        rvWhoLiked.setLayoutManager(new LinearLayoutManager(FeedImageDetails.this));
        WhoLikedAdapter adapter = new WhoLikedAdapter(whoLikedModels, FeedImageDetails.this, type);
        rvWhoLiked.setAdapter(adapter);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                someDialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                someDialog.dismiss();
            }
        });
    }

    /**
     * Asks for confirmation before deleting. The positive button closes the dialog and then calls
     * deleteFeed. The negative button only closes the dialog.
     */
    private void showDeleteAlert() {
        View MyView = getLayoutInflater().inflate(R.layout.dialog_delete_feed, null, false);

        final AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setView(MyView)
                .create();

        Button posBtn = (Button) MyView.findViewById(R.id.posBtn);
        Button negBtn = (Button) MyView.findViewById(R.id.negBtn);
        posBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
                deleteFeed();
            }
        });

        negBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });

        if (!isFinishing())
            alertDialog.show();
    }

    private void shareImageFeed() {
        // When storage permission is missing, the share stops here and waits for
        // onRequestPermissionsResult. If permission is granted, that method calls this one again
        // and the check passes. If it is denied, nothing further happens.
        if (ContextCompat.checkSelfPermission(FeedImageDetails.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RC_WRITE_EXTERNAL_STORAGE_PERMISSION);
            return;
        }

        // The share intent is built in shareImageUris once every image has finished loading.
        getImageUriArray();
    }

    private void shareImageUris(ArrayList<Uri> imageUris) {
        String subject = "Sharing From " + getString(R.string.app_name) + " Android App!";

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        // resolveActivity returns null when no installed app accepts this intent. In that case a
        // toast is shown and no chooser opens.
        if (shareIntent.resolveActivity(getPackageManager()) != null) {
            // The files are exposed through FileProvider, so each URI needs a read grant. Which
            // chooser target the user will pick is unknown, so every URI is granted to every app
            // that can handle the intent. For example, 3 images and 4 matching apps give 12
            // grants.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (int i = 0; i < imageUris.size(); i++) {
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, imageUris.get(i), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            // The chooser is started for a result, but onActivityResult only logs the result code
            // under RC_SHARE.
            startActivityForResult(Intent.createChooser(shareIntent, null), RC_SHARE);
        } else {
            Toast.makeText(FeedImageDetails.this, "Unable to share.", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Starts one Picasso load per document and returns the list straight away, before any bitmap
     * has arrived. shareImageFeed ignores the return value. The list is filled in the callbacks
     * and handed to shareImageUris when the last load ends.
     */
    private ArrayList<Uri> getImageUriArray() {
        Dialog progressDialog = Constants.getProgressDialog(this, "");
        if (!isFinishing())
            progressDialog.show();

        List<FeedsModel.FeedDocument> feedDocuments = model.getDocuments();

        ArrayList<Uri>imagesUris = new ArrayList<>();

        int size = feedDocuments.size();
        // A one-element array lets the anonymous targets increment a shared counter. Picasso calls
        // its target methods on the main thread, so the increments cannot race.
        final int[] finished = {0};


        for (int i = 0; i < size; i++) {
            final int position = i;
            // Picasso's into() must be called on the main thread. The callers of this method
            // already run there, so runOnUiThread runs each block at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Target target = new Target() {
                                @Override
                                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                                    // getUriForFile below uses the package name as the authority,
                                    // so a provider with that authority must cover this "shared"
                                    // folder or the call throws.
                                    File shareDir = new File(getExternalFilesDir(null) + File.separator + "shared");

                                    // The base name is everything before the last dot, and getExt
                                    // is added as it is, so the extension must include its own
                                    // dot. For example, "note.png" with ".png" gives "note.png".
                                    String fileName = list.get(position).getFileName().substring(0, list.get(position).getFileName().lastIndexOf("."));
                                    fileName += list.get(position).getExt();
                                    if (!shareDir.exists()) {
                                        if (shareDir.mkdirs()) {
                                            Log.e("School eDiary", "saveFile: Directory created => " + shareDir.getAbsolutePath());
                                        }
                                    }

                                    try {
                                        File newFilePath = new File(shareDir, fileName);
                                        // createNewFile() returns false when the file already
                                        // exists, so a file with the same name from an earlier
                                        // share is then overwritten with this image; its URI is
                                        // still added below.
                                        if (newFilePath.createNewFile() || newFilePath.exists()) {
                                            Log.e("School eDiary", "onBitmapLoaded: created created file uri = " + FileProvider.getUriForFile(FeedImageDetails.this, getPackageName(), newFilePath) );

                                            // The bitmap is always compressed as a JPEG at quality
                                            // 100, whatever extension the file name has.
                                            FileOutputStream outputStream = new FileOutputStream(newFilePath);
                                            try {
                                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                                                outputStream.write(baos.toByteArray());
                                                outputStream.flush();
                                            } finally {
                                                outputStream.close();
                                            }
                                        }
                                        // If writing throws, this line is skipped and the image is
                                        // left out. Its load still counts as finished below, so
                                        // the share goes ahead with fewer URIs. URIs are added in
                                        // the order loads finish, not in document order.
                                        Uri fileUri = FileProvider.getUriForFile(FeedImageDetails.this, getPackageName(), newFilePath);
                                        imagesUris.add(fileUri);
                                        Log.e("School eDiary", "onBitmapLoaded:  file uri after = " + fileUri);
                                    } catch (FileNotFoundException e) {
                                        e.printStackTrace();
                                        Log.e("School eDiary", "onBitmapLoaded: ", e);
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

                                @Override
                                public void onPrepareLoad(Drawable placeHolderDrawable) {

                                }

                                // Drops the strong reference to the finished target, then counts
                                // it. Only the call that brings the count up to size closes the
                                // progress dialog and shares. For example, with size 3 the third
                                // call to finish triggers it, whichever image that is.
                                private void onShareLoadFinished(Target finishedTarget) {
                                    shareTargets.remove(finishedTarget);
                                    finished[0]++;
                                    if (finished[0] == size) {
                                        progressDialog.dismiss();
                                        shareImageUris(imagesUris);
                                    }
                                }
                            };
                    shareTargets.add(target);
                    Picasso.get()
                            .load(list.get(position).getFile_url())
                            .into(target);
                }
            });
        }

        return imagesUris;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the storage request is handled. An empty grantResults array, as when the request is
        // cancelled, is ignored.
        if (requestCode == RC_WRITE_EXTERNAL_STORAGE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImageFeed();
            }
        }
    }

    private void updateUI(){
        // Edit is shown only for a feed that is not approved and whose poster name equals the
        // logged-in name exactly (here the case must match). The delete button copies this
        // visibility further down.
        if (model.getIs_approved().equals("1")) {
            editBtn.setVisibility(View.GONE);
        } else {
            if (Constants.appData.getName().equals(model.getUser_name())) {
                editBtn.setVisibility(View.VISIBLE);
            } else {
                editBtn.setVisibility(View.GONE);
            }
        }

        // The approval label is green only when the feed is approved and the user is not
        // STUDENT_PARENT; every other case is red. For STUDENT_PARENT the label is hidden anyway
        // by the visibility line below.
        approvedTv.setBackgroundColor(ResourcesCompat.getColor(getResources(),
                ( !Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT") && model.getIs_approved().equals("1"))?R.color.greenDark:R.color.redPrimary,null));

        approvedTv.setText(model.getIs_approved().equals("1")? R.string.approved:R.string.not_approved);

        approvedTv.setVisibility( Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")?View.GONE:View.VISIBLE);



            // post() waits until the logo has been laid out, so getWidth and getHeight give its
            // measured size when resize() reads them. An empty image path shows the default user
            // icon, and a failed load falls back to the same icon.
            schoolLogo.post(new Runnable() {
                @Override
                public void run() {
                    String image_path = model.getImage_path();
                    if(image_path.equalsIgnoreCase("")){
                        schoolLogo.setImageResource(R.drawable.ic_user);
                    }
                    else {
                        Picasso.get().load(image_path.equals("") ? "" : image_path).centerCrop().resize(schoolLogo.getWidth(), schoolLogo.getHeight()).error(R.drawable.ic_user).into(schoolLogo);
                    }
                }
            });


        titleTv.setText(model.getName());
        nameTv.setText(model.getUser_name());
        dateTv.setText(model.getCreated_at());
        descTv.setText(model.getDescription());

        // Both counts are shown exactly as the server's strings. likeFeed later parses the like
        // count as an int.
        likeTv.setText(model.getLike_count());
        commentTv.setText(model.getComment_count());

        if (model.getIs_liked().equals("1"))
            likeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_liked,0,0,0);
        else
            likeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_like,0,0,0);


        adapter.notifyDataSetChanged();

        // Whatever this sets, the class-code check below decides visibility again in both of its
        // branches, so it has the final say.
        classTv.setVisibility( Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")?View.GONE:View.VISIBLE);
        descTv.setVisibility(model.getDescription().isEmpty()?View.GONE:View.VISIBLE);
        // With comment_allowed equal to "0", the whole comment area, including its click handler,
        // is hidden.
        commentLL.setVisibility(model.getComment_allowed().equals("0")?View.GONE:View.VISIBLE);


        // The comment icon is shown filled when any comment matches both the logged-in user's name
        // and their image URL. If either differs, that comment does not count.
        boolean isOwner = false;
        for (int i=0;i<model.getComments().size();i++){
            if (model.getComments().get(i).getUser_name().equals(Constants.appData.getName()) && model.getComments().get(i).getUser_image_url().equals(Constants.appData.getUserImage()))
                isOwner=true;
        }

        if(isOwner)
            commentTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_commented,0,0,0);
        else
            commentTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_feed_comment,0,0,0);

        // Delete shares edit's visibility, so only the poster of a feed that is not yet approved
        // sees either button.
        deleteBtn.setVisibility(editBtn.getVisibility());

        StringBuilder classDetails = new StringBuilder();

        if (model.getClass_code().size() > 0) {
            classTv.setVisibility(View.VISIBLE);

            for (FeedsModel.ClassCode classCode : model.getClass_code()) {
                classDetails.append(classCode.getClassName());
                classDetails.append(", ");
            }
            // Removes the trailing separator. For example, classes "5A" and "6B" build "5A, 6B, ",
            // and cutting at the last comma leaves "5A, 6B". Inside this branch the size is above
            // zero, so the cut always happens.
            classDetails = model.getClass_code().size()==0?classDetails:new StringBuilder(classDetails.substring(0, classDetails.toString().lastIndexOf(",")));
            classTv.setText(classDetails.toString());
            classTv.setSelected(true);
        } else {
            classTv.setVisibility(View.GONE);
        }

    }

    @Override
    public void onImageClicked(int pos) {
        // Positions below zero, such as RecyclerView's -1 for a row with no position, are ignored.
        if (pos > -1){

            // The full-screen viewer gets the whole model and the tapped position, so it can open
            // at that image.
            Intent intent = new Intent(this, FeedImages.class)
                    .putExtra("pageTitle", model.getName())
                    .putExtra("model", model).putExtra("pos", pos);
            startActivity(intent);
        }
    }

    @Override
    public void onDownloadClicked(int pos) {
        if (pos> -1) {
            AttachmentModel attachmentModel = new AttachmentModel();

            // The file URL is stored in both encodedString and fileUrl of the attachment handed to
            // Constants.downloadFile.
            attachmentModel.setEncodedString(model.getDocuments().get(pos).getFile_url());
            attachmentModel.setName(model.getDocuments().get(pos).getFileName());
            attachmentModel.setFileUrl(model.getDocuments().get(pos).getFile_url());
            attachmentModel.setExtension(model.getDocuments().get(pos).getExt());

            Constants.downloadFile(this, attachmentModel);
        }
    }

    /**
     * Toggles the like: it sends the opposite of is_liked. On error 0 the count and flag are
     * changed locally instead of fetching the feed again. For example, count "4" with is_liked "1"
     * becomes "3" and "0".
     */
    private void likeFeed(){
        if (Constants.isOnline(this)){

            if (likeCall!= null && !likeCall.isCancelled())
                likeCall.cancel(true);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("feed_poll_id", model.getId());
                jsonObject.put("like", model.getIs_liked().equals("1")?"0":"1");

                Dialog pd = Constants.getProgressDialog(this, "Please wait...");
                if (!isFinishing())
                    pd.show();

                likeCall = new AsyncCall(true, Constants.appData.getAuthToken(),true,  Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        pd.dismiss();

                        try {
                            JSONObject jsonObject1 = new JSONObject(response.getResponseBody());
                            if (jsonObject1.getInt("error")==0){
                                model.setLike_count(String.valueOf(model.getIs_liked().equals("1")?
                                        Integer.parseInt(model.getLike_count())-1: Integer.parseInt(model.getLike_count())+1));
                                model.setIs_liked(model.getIs_liked().equals("1")?"0":"1");

                                likeTv.setText(model.getLike_count());

                                if (model.getIs_liked().equals("1"))
                                    likeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_liked,0,0,0);
                                else
                                    likeTv.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_like,0,0,0);

                                // Passes the changed model back so the launching screen can show
                                // the new like state after this one closes.
                                setResult(RESULT_OK, getIntent().putExtra("model", model));
                            }else {
                                Toast.makeText(FeedImageDetails.this, jsonObject1.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Log.e("School eDiary", "onSuccess JSONException : ", e);
                            Toast.makeText(FeedImageDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Response response) {
                        // A failed request only closes the dialog and shows no message, so the
                        // like state stays as it was.
                        pd.dismiss();

                    }
                });

                likeCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{BackEnd.GET_LIKE_A_FEED_URL()});

            } catch (JSONException e) {
                Log.e ("School eDiary", "likeFeed: ", e);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        }else
            Toast.makeText(this, getString(R.string.error_internet_not_available), Toast.LENGTH_SHORT).show();
    }

    private void deleteFeed() {
        if (Constants.isOnline(this)) {

            if (deleteCall != null && !deleteCall.isCancelled())
                deleteCall.cancel(true);

            Dialog dialog = Constants.getProgressDialog(this, "");
            if (!isFinishing())
                dialog.show();

            // The body is the JSON text {"id":"<feed id>"} built by joining strings.
            deleteCall = new AsyncCall(true, Constants.appData.getAuthToken(),true,  Constants.appData.getDbToken(), "POST", "{\"id\":\"" + model.getId() + "\"}", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    dialog.dismiss();
                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponseBody());
                        if (jsonObject.getString("error").equals("0")) {
                            // The launcher receives isDeleted true, and finish() closes this
                            // screen straight after the toast.
                            setResult(RESULT_OK, getIntent().putExtra("isDeleted", true));
                            Toast.makeText(FeedImageDetails.this, R.string.feed_deleted_successfully, Toast.LENGTH_SHORT).show();
                            finish();

                        } else {
                            Toast.makeText(FeedImageDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("School eDiary", "onSuccess: ", e);
                        Toast.makeText(FeedImageDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure(Response response) {
                    dialog.dismiss();
                    Toast.makeText(FeedImageDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            });

            deleteCall.execute(new String[]{BackEnd.GET_DELETE_FEED_URL()});

        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A successful edit causes a fresh fetch, while a comment result uses the model returned
        // in the intent. A share result is only logged.
        if (requestCode == RC_EDIT_FEED && resultCode == RESULT_OK && data != null) {
            getSingleFeed();
        }
        if (requestCode == RC_SHARE) {
            Log.e("School eDiary", "onActivityResult: result code = " + resultCode);
        }
        if (requestCode == RC_COMMENT && resultCode == RESULT_OK && data != null) {

             // The returned model replaces the current one, is passed on to this screen's own
             // launcher, and updateUI redraws the counts and the comment icon.
             model = (FeedsModel) data.getSerializableExtra("model");
             setResult(RESULT_OK, getIntent().putExtra("model", model));

            updateUI();
        }

    }

    private void getSingleFeed() {
        if (Constants.isOnline(this)) {

            if (singleFeedCall != null && !singleFeedCall.isCancelled())
                singleFeedCall.cancel(true);

            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", model.getId());
                // The active session code is sent with the feed id.
                jsonObject.put("session_code", Constants.appData.getActiveSessionCode());

                Dialog dialog = Constants.getProgressDialog(this, "");
                // While the swipe spinner shows, the progress dialog is not opened. Both callbacks
                // still dismiss it, which does nothing when it was never shown.
                if (!swipeRefreshLayout.isRefreshing() && !isFinishing())
                    dialog.show();

                singleFeedCall = new AsyncCall(true, Constants.appData.getAuthToken(),true,  Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        dialog.dismiss();

                        try {
                            JSONObject jsonObject1 = new JSONObject(response.getResponseBody());
                            if (jsonObject1.getString("error").equals("0")) {
                                // Gson builds a new FeedsModel from the "response" object. The
                                // shared list is then cleared and refilled so the adapter and the
                                // share code see the new documents before updateUI redraws.
                                model = new Gson().fromJson(jsonObject1.getJSONObject("response").toString(), FeedsModel.class);
                                list.clear();
                                list.addAll(model.getDocuments());
                                updateUI();
                                setResult(RESULT_OK, getIntent().putExtra("model", model));
                            } else {
                                Toast.makeText(FeedImageDetails.this, jsonObject1.getString("errmsg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(FeedImageDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        swipeRefreshLayout.setRefreshing(false);
                        dialog.dismiss();
                        Toast.makeText(FeedImageDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                singleFeedCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{BackEnd.GET_SINGLE_FEED_URL()});
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "getSingleFeed: ", e);
                swipeRefreshLayout.setRefreshing(false);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Opens a comment box that only its buttons can close. OK with any text posts it after 240 ms.
     * OK with an empty box does nothing. Cancel closes the box after 240 ms.
     */
    private void showCommentDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_comment, null, false);
        builder.setView(dialogLayout);
        builder.setCancelable(false);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        EditText etComment = dialogLayout.findViewById(R.id.etComment);
        TextView btCancel = dialogLayout.findViewById(R.id.btCancel);
        TextView btOk = dialogLayout.findViewById(R.id.btOk);

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The comment dialog is passed along so that postComment can close it
                            // only after the server accepts the comment.
                            postComment( etComment.getText().toString().trim(),dialog);
                        }
                    }, 240);
                }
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

    /**
     * Sends the comment with the feed id and type. The text is URL-encoded with URLEncoder, so "hi
     * there" is sent as "hi+there".
     */
    private void postComment(String s, Dialog commentDialog) {
        if (Constants.isOnline(this)) {
            try {
                JSONObject object = new JSONObject();
                object.put("feed_object_id", model.getId());
                object.put("type", model.getType());
                object.put("comment", URLEncoder.encode(s));

                // Cancels an earlier comment post that has not finished before starting this one.
                if (postCommentCall != null && !postCommentCall.isCancelled()) {
                    postCommentCall.cancel(true);
                }
                Log.e("School eDiary", "postCommentJson" + object.toString() + " postCommentUrl:" + BackEnd.postCommentToNoticeUrl());

                Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing())
                    dialog.show();

                postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(),true,  Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response.getResponseBody());
                            if (jsonObject.getString("error").equals("0")) {
                                // On success the comment box closes and the feed is fetched again,
                                // so the count, the comment icon and the result passed back are
                                // updated. On a server error the box stays open and keeps the
                                // typed text.
                                if (commentDialog.isShowing()) {
                                    commentDialog.dismiss();
                                }
                                getSingleFeed();
                            } else {
                                Toast.makeText(FeedImageDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccess: JE", e);
                            Toast.makeText(FeedImageDetails.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }

                    }

                    @Override
                    public void onFailure(Response response) {
                        // A network failure only closes the progress dialog. The comment box stays
                        // open with its text.
                        if (dialog.isShowing())
                            dialog.dismiss();
                    }
                });
                postCommentCall.execute(new String[]{BackEnd.GET_ADD_FEED_COMMENT_URL()});
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Closes the screen, and any result set earlier through setResult is delivered to the
     * launcher.
     */
    @Override
    public void onBackPressed() {
        finish();
    }
}
