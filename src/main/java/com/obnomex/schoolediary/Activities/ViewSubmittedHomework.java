/*
 * Shows one student's submitted homework: subject, topic, both descriptions, the teacher comment,
 * a profile image and the attached documents. Users not logged in as STUDENT_PARENT can also
 * comment on it or send it back for resubmission. The screen first draws the record passed in the
 * intent, then fetches a fresh copy by id, and each successful fetch replaces the shared model
 * field and redraws through updateUI. Comment dialogs post through setStatus, which refetches the
 * same homework on success, so the screen shows the new status and comment.
 */
package com.obnomex.schoolediary.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Adapters.HomeworkWithImageDocumentsRvAdapter;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.HomeWorkWithImageModel;
import com.obnomex.schoolediary.Models.HomeworkModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewSubmittedHomework extends AppCompatActivity implements
        HomeworkWithImageDocumentsRvAdapter.OnItemClickedHelper {

    private static final String TAG = "ViewSubmittedHomework";
    /**
     * Used only for its student_homework_id, which is the fallback id when no "modelHwImage" extra
     * is given.
     */
    private HomeworkModel homeworkModel = new HomeworkModel();
    private final List<HomeWorkWithImageModel.Document> list = new ArrayList<>();
    private HomeworkWithImageDocumentsRvAdapter adapter;
    /**
     * The record the screen draws. updateUI, the dialogs and the document callbacks all read it,
     * and each successful fetch replaces it.
     */
    private HomeWorkWithImageModel model = new HomeWorkWithImageModel();
    private RecyclerView rv;
    private TextView subjectTv, teacherNameTv, dateOfSubmissionTv, topicTV,
            descriptionTv, teacherCommentTv, studentDescriptionTv;
    private ImageView iv;
    private Button resubmitBtn, addEditCommentBtn;
    private LinearLayout approvalLL, teacherCommentLL;
    /**
     * Both calls are kept so that starting a new request of the same kind cancels one still in
     * flight.
     */
    private AsyncCall singleHwCall;
    private AsyncCall setStatusCall;

    @Override
    public void onBackPressed() {
        // Closes only this screen, with no extra handling.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_submitted_homework);
        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        if (getIntent().hasExtra("model")) {
            homeworkModel = (HomeworkModel) getIntent().getSerializableExtra("model");
        }
        String studentHomeworkId = "";
        // If both extras are present, the "modelHwImage" id below wins because it is assigned
        // last.
        studentHomeworkId = homeworkModel.getStudent_homework_id();


        if (getIntent().hasExtra("modelHwImage")) {
            model = (HomeWorkWithImageModel) getIntent().getSerializableExtra("modelHwImage");
            studentHomeworkId = model.getId();
        }

        iv = findViewById(R.id.iv);
        rv = findViewById(R.id.rv);
        subjectTv = findViewById(R.id.tvTitle);
        teacherNameTv = findViewById(R.id.tvTeacher);
        dateOfSubmissionTv = findViewById(R.id.tvDateOfSubmission);
        topicTV = findViewById(R.id.tvTopic);
        descriptionTv = findViewById(R.id.tvDescription);
        teacherCommentLL = findViewById(R.id.teacherCommentLL);
        teacherCommentTv = findViewById(R.id.tvTeacherComment);
        approvalLL = findViewById(R.id.approvalLayout);
        resubmitBtn = findViewById(R.id.rejectBtn);
        addEditCommentBtn = findViewById(R.id.approveBtn);
        studentDescriptionTv = findViewById(R.id.studentDescription);

        adapter = new HomeworkWithImageDocumentsRvAdapter(list, this);
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(this));

        resubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resubmit always sends status 2.
                showCommentDialog(2);
            }
        });

        addEditCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comment button resends the current is_completed value, so saving a comment
                // keeps the status. That value must be an integer string such as "1" or "2" for
                // parseInt.
                showCommentDialog(Integer.parseInt(model.getIs_completed()));
            }
        });

        // The intent's copy is drawn at once, and the server copy then overwrites it when the
        // fetch succeeds.
        updateUI();
        getSingleHomeWork(studentHomeworkId);

    }

    /**
     * Posts status, comment and homework id to the teacher-verify endpoint. The comment dialog
     * cDialog is closed only when the server answers error 0, so a rejected or failed save leaves
     * it open with the typed text. When offline, a toast is shown and nothing is sent.
     */
    private void setStatus(String comment, int status, Dialog cDialog) {
        if (Constants.isOnline(this)) {
            // Cancels an earlier status post that has not finished before starting a new one.
            if (setStatusCall != null && !setStatusCall.isCancelled()) setStatusCall.cancel(true);
            try {
                JSONObject obj = new JSONObject();
                obj.put("status", status);
                // The comment is URL-encoded before it goes into the JSON body; for example, "good
                // work" is sent as "good+work".
                obj.put("comment", URLEncoder.encode(comment));
                obj.put("stu_sub_hid", model.getId());
                Dialog dialog = Constants.getProgressDialog(this, "");
                // The progress dialog is shown only while the activity is not finishing, which is
                // why both callbacks check isShowing before dismissing it.
                if (!isFinishing()) dialog.show();

                setStatusCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", obj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) dialog.dismiss();
                        try {
                            JSONObject responseObject = new JSONObject(response.getResponseBody());
                            if (responseObject.getInt("error") == 0) {
                                cDialog.dismiss();
                                // Refetches the same homework so the new status and comment are
                                // drawn.
                                getSingleHomeWork(model.getId());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                            Toast.makeText(ViewSubmittedHomework.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) dialog.dismiss();
                        Toast.makeText(ViewSubmittedHomework.this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                    }
                });
                setStatusCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_TEACHER_VERIFY_HW_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "setStatus: ", e);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }


        } else {
            Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a non-cancelable dialog prefilled with the current teacher comment. Pressing OK with
     * text that is blank after trimming does nothing. Otherwise setStatus runs 240 ms later with
     * the status given here and this dialog, which stays open until the save succeeds.
     */
    private void showCommentDialog(final int status) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View v1 = getLayoutInflater().inflate(R.layout.dialog_comment, null, false);
        builder.setView(v1);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final EditText etComment = v1.findViewById(R.id.etComment);
        TextView cancelBtn = v1.findViewById(R.id.btCancel);
        TextView okBtn = v1.findViewById(R.id.btOk);
        etComment.setText(model.getTeacher_comment());
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(etComment.getText().toString().trim())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setStatus(etComment.getText().toString().trim(), status, dialog);
                        }
                    }, 240L);
                }
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel closes the dialog 240 ms later without sending anything.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) dialog.dismiss();
                    }
                }, 240L);
            }
        });
    }

    /**
     * Redraws every view from model: the approval buttons, the comment block and its button label,
     * the image, the name, the text fields and the document list.
     */
    private void updateUI() {
        // Parents and students only view the submission, so the approve and resubmit row is hidden
        // for them.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            approvalLL.setVisibility(View.GONE);
        } else {
            approvalLL.setVisibility(View.VISIBLE);
        }

        if (model.getTeacher_comment().equals("")) {
            teacherCommentLL.setVisibility(View.GONE);
        } else {
            teacherCommentLL.setVisibility(View.VISIBLE);
        }
        // Status 2 is the value the resubmit button sends, so the button hides once that status is
        // set.
        if (model.getIs_completed().equals("2")) {
            resubmitBtn.setVisibility(View.GONE);
        } else {
            resubmitBtn.setVisibility(View.VISIBLE);
        }
        // The button reads "add" while no comment exists and "edit" once one does. Either way, the
        // comment dialog opens prefilled with the current text.
        if (model.getTeacher_comment().equals("")) {
            addEditCommentBtn.setText(getString(R.string.add_comment));
        } else {
            addEditCommentBtn.setText(getString(R.string.edit_comment));
        }

        // Posted so it runs after layout, when iv has a measured width and height to pass to
        // resize.
        iv.post(new Runnable() {
            @Override
            public void run() {

                // Parents and students see the teacher's image and other users see the student's.
                // An empty URL, or a URL that fails to load, shows the ic_user placeholder.
                if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                    if (model.getTeacher_image().isEmpty()) {
                        iv.setImageResource(R.drawable.ic_user);
                    } else {
                        Picasso.get().load(model.getTeacher_image()).centerCrop()
                                .resize(iv.getWidth(), iv.getHeight()).error(R.drawable.ic_user)
                                .into(iv);
                    }
                } else {
                    if (model.getStudent_image_url().isEmpty()) {
                        iv.setImageResource(R.drawable.ic_user);
                    } else {
                        Picasso.get().load(model.getStudent_image_url()).centerCrop()
                                .resize(iv.getWidth(), iv.getHeight()).error(R.drawable.ic_user)
                                .into(iv);
                    }
                }

            }
        });
        // The same role split applies to the name label: teacher name for STUDENT_PARENT, student
        // name otherwise.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            teacherNameTv.setText(model.getTeacher_name());
        } else {
            teacherNameTv.setText(model.getStudent_name());
        }

        subjectTv.setText(model.getHomework_subject());
        dateOfSubmissionTv.setText(model.getSubmitted_date());
        topicTV.setText(model.getHomework_topic());
        descriptionTv.setText(model.getHomework_description());
        teacherCommentTv.setText(model.getTeacher_comment());
        studentDescriptionTv.setText(model.getStudent_description());

        // list is final and was handed to the adapter at creation, so it is refilled in place
        // rather than replaced. Adapter positions then match indexes in model.getDocuments().
        list.clear();
        list.addAll(model.getDocuments());
        adapter.notifyDataSetChanged();
    }

    /**
     * Posts stu_sub_hid to the single-homework endpoint. On error 0, the "response" object is
     * parsed with Gson into a new model and the screen is redrawn. A non-zero error, a parse
     * failure or a network failure leaves the current model on screen.
     */
    private void getSingleHomeWork(String studentHomeworkId) {

        if (Constants.isOnline(this)) {
            // Cancels a fetch still in flight, so only the latest request updates model.
            if (singleHwCall != null && !singleHwCall.isCancelled()) singleHwCall.cancel(true);
            JSONObject obj = null;
            try {
                obj = new JSONObject();

                obj.put("stu_sub_hid", studentHomeworkId);

                Dialog dialog = Constants.getProgressDialog(this, "");
                if (!isFinishing()) dialog.show();
                singleHwCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", obj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) dialog.dismiss();
                        try {
                            JSONObject responseObject = new JSONObject(response.getResponseBody());
                            if (responseObject.getInt("error") == 0) {
                                // Replaces the whole record, so fields absent from the response
                                // take HomeWorkWithImageModel's defaults.
                                model = new Gson().fromJson(responseObject.getJSONObject("response").toString(), HomeWorkWithImageModel.class);
                                updateUI();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e(TAG, "onSuccess: ", e);
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing()) dialog.dismiss();
                    }
                });
                singleHwCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.GET_SINGLE_STUDENT_HOMEWORK_WITH_IMAGE_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getSingleHomeWork: ", e);
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
            }
        } else {
            // Shows a toast when offline and leaves the screen unchanged.
            Toast.makeText(this, R.string.no, Toast.LENGTH_SHORT).show();
        }


    }

    @Override
    public void onDownloadClicked(int pos) {
        if (pos > -1) {
            AttachmentModel model = new AttachmentModel();
            model.setEncodedString(this.model.getDocuments().get(pos).getFile_url());
            model.setName(this.model.getDocuments().get(pos).getOname());
            model.setFileUrl(this.model.getDocuments().get(pos).getFile_url());
            model.setExtension(this.model.getDocuments().get(pos).getExt());
            Constants.downloadFile(this, model);
        }
    }

    @Override
    public void onImageClicked(int pos) {
        if (pos > -1) {
            startActivity(new Intent(this, HomeworkImages.class)
                    .putExtra("model", model)
                    .putExtra("pos", pos));
        }
    }
}
