/*
 * Shows a feed item's comments in a list and lets the user edit a comment or post a reply to one,
 * both through the same dialog layout. The feed model arrives as the serializable "model" extra.
 * Its comments are copied into list, which backs the adapter, and the adapter reports taps back
 * through onEditClicked and onReplyClicked. Each path runs a dialog, then a network request built
 * from the tapped comment and the model's type. When the body's "error" field is "0", it updates
 * the comment locally, calls setResult with the model and refreshes the list through updateUi.
 * Edit and reply keep separate request fields, so each cancels only an earlier call of its own
 * kind.
 */
package com.obnomex.schoolediary.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Adapters.FeedCommentRvAdapter;
import com.obnomex.schoolediary.Models.FeedsModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedComments extends AppCompatActivity implements FeedCommentRvAdapter.OnItemClickHelper {

    private static final String TAG = "FeedComments";
    /**
     * Backs the adapter and holds the comments taken from the model; every dialog and request
     * reads from it by position.
     */
    private final List<FeedsModel.Comment> list = new ArrayList<>();
    private FeedCommentRvAdapter adapter;
    private RecyclerView rv;
    /**
     * Feed item from the intent; supplies the post type and user name for requests, and is put
     * back as the result extra after a successful change.
     */
    private FeedsModel model;
    private LinearLayoutManager lm;
    private ImageView noDataLayout;

    /**
     * Last reply and edit requests, kept so a new request of the same kind can cancel one still
     * running.
     */
    private AsyncCall replyCall;
    private AsyncCall editCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feed_comments);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        model = (FeedsModel) getIntent().getSerializableExtra("model");
        list.addAll(model.getComments());
        noDataLayout = findViewById(R.id.noDataLayout);
        rv = findViewById(R.id.rv);
        // The adapter gets this same list instance, so changes to its elements appear after
        // notifyDataSetChanged; the model's user name is also handed to the adapter.
        rv.setAdapter(adapter = new FeedCommentRvAdapter(list, this, model.getUser_name()));
        rv.setLayoutManager(lm = new LinearLayoutManager(this));

        // Runs once here so the empty-state image matches the initial comment count.
        updateUi();
    }

    /**
     * Refreshes every row, then shows noDataLayout only when the list has no comments and hides it
     * otherwise.
     */
    private void updateUi() {
        adapter.notifyDataSetChanged();
        if (list.size() == 0) {
            noDataLayout.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onEditClicked(int position) {
        // Positions below zero, such as RecyclerView's NO_POSITION of -1, are ignored because
        // list.get would throw for them.
        if (position > -1)
            showEditDialog(position);
    }

    @Override
    public void onReplyClicked(int position) {
        // Same guard as onEditClicked, applied before opening the reply dialog.
        if (position > -1)
            showReplyDialog(position);
    }

    /**
     * Opens a non-cancelable dialog prefilled with the comment at position; only Cancel closes it
     * without a request, while OK passes the trimmed text and the dialog to editComment, so the
     * dialog stays open until the server accepts the edit.
     */
    private void showEditDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(layout);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final TextView header = layout.findViewById(R.id.tvHeader);
        final EditText commentInput = layout.findViewById(R.id.etComment);
        header.setText("Edit");
        commentInput.setText(list.get(position).getComment());
        commentInput.setHint(getString(R.string.write_your_comment));
        // Puts the cursor after the existing text, for example at index 5 for "Hello".
        commentInput.setSelection(commentInput.getText().toString().length());

        TextView btCancel = layout.findViewById(R.id.btCancel);
        TextView btOk = layout.findViewById(R.id.btOk);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field keeps the dialog open and shows a toast instead of sending.
                if (!TextUtils.isEmpty(commentInput.getText())) {
                    editComment(position, commentInput.getText().toString().trim(), dialog);
                } else {
                    Toast.makeText(FeedComments.this, "Comment can't be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sends the edited text for the comment at position when a connection is reported, showing a
     * progress dialog while the request runs; on an "error" of "0" it closes the edit dialog,
     * stores the text on the local comment and returns the model as the activity result.
     */
    private void editComment(final int position, final String comment, final Dialog eDialog) {
        if (Constants.isOnline(this)) {
            // Cancels an edit request still in progress so only the latest edit is pending.
            if (editCall != null && !editCall.isCancelled())
                editCall.cancel(true);

            try {
                JSONObject request = new JSONObject();
                request.put("feed_object_id", list.get(position).getFeed_object_id());
                request.put("type", model.getType());
                // The one-argument URLEncoder.encode form-encodes the text, for example "a b&c"
                // becomes "a+b%26c".
                request.put("comment", URLEncoder.encode(comment));
                request.put("feed_comment_id", list.get(position).getId());                

                final Dialog dialog = Constants.getProgressDialog(this, "");
                // The progress dialog is not shown once the activity is finishing.
                if (!isFinishing())
                    dialog.show();

                editCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", request.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        // Closed before parsing so the progress dialog goes away on every outcome
                        // of a received response.
                        dialog.dismiss();
                        try {
                            JSONObject jObj = new JSONObject(response.getResponseBody());
                            // getString throws when "error" is missing, which lands in the catch
                            // below with the generic message.
                            if (jObj.getString("error").equals("0")) {
                                eDialog.dismiss();
                                // Stores the plain text locally; only the copy in the request is
                                // encoded.
                                list.get(position).setComment(comment);
                                // Without this the caller gets the default canceled result and the
                                // edit is not passed back.
                                setResult(Activity.RESULT_OK, getIntent().putExtra("model", model));
                                updateUi();
                            } else {
                                Toast.makeText(FeedComments.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "replyToComment: ", e);
                            Toast.makeText(FeedComments.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // A failed request leaves the edit dialog open, so the same text can be
                        // sent again.
                        dialog.dismiss();
                        Toast.makeText(FeedComments.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                editCall.execute(BackEnd.GET_ADD_FEED_COMMENT_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "replyToComment: ", e);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            // When offline the edit dialog stays open and only a toast is shown.
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds the reply dialog from the same layout as the edit dialog but with an empty field;
     * both buttons act 240 ms after the tap, and each tap posts its own delayed action.
     */
    private void showReplyDialog(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View layout = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(layout);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.show();

        dialog.setCanceledOnTouchOutside(false);
        TextView header = layout.findViewById(R.id.tvHeader);
        final EditText etReply = layout.findViewById(R.id.etComment);
        TextView btCancel = layout.findViewById(R.id.btCancel);
        TextView btOk = layout.findViewById(R.id.btOk);

        header.setText("Reply");
        etReply.setHint("Write your reply...");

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
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Checked when the delayed action runs, so it sees the text as it is 240
                        // ms after the tap.
                        if (!TextUtils.isEmpty(etReply.getText())) {
                            replyToComment(position, etReply.getText().toString().trim(), dialog);
                        } else {
                            Toast.makeText(FeedComments.this, "Please write a reply before posting", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, 240);
            }
        });
    }

    /**
     * Same request flow as editComment but sent to the reply URL; on success the comment's reply
     * object is filled with the model's user name, the reply text, the comment id as parent and
     * the current time, then set back on the model's comment.
     */
    private void replyToComment(final int position, final String reply, final Dialog dReply) {
        if (Constants.isOnline(this)) {
            // Cancels a reply request still in progress so only the latest reply is pending.
            if (replyCall != null && !replyCall.isCancelled())
                replyCall.cancel(true);

            try {
                JSONObject request = new JSONObject();
                request.put("feed_object_id", list.get(position).getFeed_object_id());
                request.put("type", model.getType());
                request.put("comment", URLEncoder.encode(reply));
                request.put("feed_comment_id", list.get(position).getId());

                final Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing()) dialog.show();

                replyCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", request.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        dialog.dismiss();
                        try {
                            JSONObject jObj = new JSONObject(response.getResponseBody());
                            if (jObj.getString("error").equals("0")) {
                                dReply.dismiss();

                                FeedsModel.Comment.Reply reply1 = list.get(position).getReply();
                                reply1.setUser_name(model.getUser_name());
                                reply1.setComment(reply);
                                reply1.setParent_id(list.get(position).getId());
                                // Formats the local time as day-month-year with a 12-hour clock
                                // and an AM/PM marker; Locale.ENGLISH keeps the marker in English.
                                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH);

                                Calendar calendar = Calendar.getInstance();
                                String data = sdf.format(calendar.getTime());
                                reply1.setCreated_at(data);
                                // Writes the reply onto the model's comment at the same position,
                                // so the model put in the result carries it.
                                model.getComments().get(position).setReply(reply1);

                                setResult(Activity.RESULT_OK, getIntent().putExtra("model", model));
                                updateUi();

                            } else {
                                Toast.makeText(FeedComments.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "replyToComment: ", e);
                            Toast.makeText(FeedComments.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        dialog.dismiss();
                        Toast.makeText(FeedComments.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                replyCall.execute(BackEnd.GET_REPLY_FEED_COMMENT_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "replyToComment: ", e);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so RESULT_OK is reported only when an earlier edit or
        // reply succeeded.
        finish();
    }
}
