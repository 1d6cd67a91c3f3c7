/*
 * Shows one leave request in full and lets a reviewer approve it or forward it, each with a
 * required comment. On first view creation it reads a LeaveModel and a page tag from the
 * arguments, then posts the leave id to the server to refresh that model. The success callback
 * overwrites the model's fields, attachments and comments in place before initUi binds them, so
 * initUi must only run after that fetch succeeds. The approve and forward buttons each open a
 * comment dialog whose OK button posts the comment and, on success, calls back to the host to
 * close this screen. Tapping a photo attachment opens a viewer over only the image attachments.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.AttachmentPhotoViewer;
import com.obnomex.schoolediary.Adapters.LeaveCommentsAdapter;
import com.obnomex.schoolediary.Adapters.RvDetailsAttachmentAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.Models.LeaveModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.Utils.Utility;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for both action buttons and as the callback target of the attachment
 * adapter, so downloads and attachment taps route back here.
 */
public class StudentLeaveDetails extends Fragment implements View.OnClickListener, RvDetailsAttachmentAdapter.OnClickHelper {

    /**
     * Holds the inflated layout across onCreateView calls so the views, the model and the loaded
     * data survive when the fragment's view is requested again.
     */
    private View view;
    private Context ctx;
    /**
     * Each of these is filled from the model in initUi, only after the server refresh completes.
     */
    private TextView tvFrom, tvTo, tvName, tvDays, tvClass, tvRoll,
            tvSub, tvDes, tvLeaveStatus;
    /**
     * Comes from the "model" argument and is then mutated in place by the single-leave fetch; its
     * id is what all three requests send.
     */
    private LeaveModel model;
    private ImageView ivImg;
    private LinearLayout llComments, llButtons, llStdInfo;
    private RecyclerView rvComments, rvAttachments;
    private Button btnApprove, btnForward;
    /**
     * Each keeps the latest request of its kind so that starting a new one first cancels any still
     * pending.
     */
    private AsyncCall approveCall, forwardCall, singleLeaveCall;
    /**
     * Host activity callbacks for the toolbar, the drawer and navigating back.
     */
    private Communicator comm;
    /**
     * Only the value "pendingApproval", compared ignoring case, makes the approve and forward
     * buttons visible.
     */
    private String pageFrom = "";

    public StudentLeaveDetails() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The host activity must implement Communicator; any other context makes this cast throw
        // ClassCastException.
        comm = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These host calls run on every onCreateView, even when the cached view is reused, so the
        // toolbar is reset each time the screen returns.
        comm.setDrawerEnabled(false);
        comm.setActionBarType(1);
        comm.setActionBarText(getString(R.string.leaveDetails));

        // Inflation, argument reading and the network fetch happen only once; a later call returns
        // the cached view without reloading.
        if (view == null) {

            view = inflater.inflate(R.layout.fragment_student_leave_details, container, false);

            if (getArguments() != null) {
                // The passed model only needs an id here, since the fetch replaces its other
                // displayed fields.
                model = (LeaveModel) getArguments().getSerializable("model");
                pageFrom = getArguments().getString("pageFrom");
            }

            initViews();
            initClicks();

            // The UI is not bound here; initUi is called from the fetch's success path once the
            // model is complete.
            getSingleLeaveDetails();
        }
        return view;
    }

    /**
     * Must run before initClicks and initUi, which use the fields it assigns.
     */
    private void initViews() {
        ivImg = view.findViewById(R.id.ivImg);
        tvFrom = view.findViewById(R.id.tvFrom);
        tvTo = view.findViewById(R.id.tvTo);
        tvName = view.findViewById(R.id.tvName);
        tvDays = view.findViewById(R.id.tvDays);
        tvClass = view.findViewById(R.id.tvClass);
        tvRoll = view.findViewById(R.id.tvRoll);
        tvSub = view.findViewById(R.id.tvSub);
        tvDes = view.findViewById(R.id.tvDes);
        llComments = view.findViewById(R.id.llComments);
        rvComments = view.findViewById(R.id.rvComments);
        rvAttachments = view.findViewById(R.id.rvAttachments);
        btnApprove = view.findViewById(R.id.btnApprove);
        btnForward = view.findViewById(R.id.btnForward);
        llButtons = view.findViewById(R.id.llButtons);
        tvLeaveStatus = view.findViewById(R.id.tvLeaveStatus);
        llStdInfo = view.findViewById(R.id.llStdInfo);
    }

    private void initClicks() {
        btnApprove.setOnClickListener(this);
        btnForward.setOnClickListener(this);
    }

    /**
     * Binds every view from the refreshed model and decides what is visible from the status, the
     * logged-in role and the page the user came from.
     */
    private void initUi() {

        // An empty image path skips Picasso, so the ImageView keeps whatever its layout defines; a
        // failed load shows the user icon.
        if (!model.getImage().equalsIgnoreCase("")) {
            Picasso.get()
                    .load(model.getImage())
                    .error(R.drawable.ic_user)
                    .into(ivImg);
        }

        tvFrom.setText(String.format(Locale.ENGLISH, "%s", model.getDateFrom()));
        tvTo.setText(String.format(Locale.ENGLISH, "%s", model.getDateTo()));
        tvName.setText(String.format(Locale.ENGLISH, "%s", model.getApplierName()));
        tvClass.setText(String.format(Locale.ENGLISH, "%s", model.getClassSection()));
        tvDays.setText(String.format(Locale.ENGLISH, "%s", model.getTotalDays()));
        tvRoll.setText(String.format(Locale.ENGLISH, "%s", model.getRollNo()));
        tvSub.setText(String.format(Locale.ENGLISH, "%s", model.getSubject()));
        // Capitalises only the first letter, for example "pending" becomes "Pending"; the rest of
        // the status is left as sent.
        String upperString = model.getStatus().substring(0, 1).toUpperCase() + model.getStatus().substring(1);
        tvLeaveStatus.setText(String.format(Locale.ENGLISH, "%s", upperString));
        tvDes.setText(model.getDesc());

        // Status colour: "approved" is green, "rejected" is red, and any other status is dark
        // yellow.
        if (model.getStatus().equalsIgnoreCase("approved")) {
            tvLeaveStatus.setTextColor(ctx.getResources().getColor(R.color.greenPrimary));
        } else if (model.getStatus().equalsIgnoreCase("rejected")) {
            tvLeaveStatus.setTextColor(ctx.getResources().getColor(R.color.redPrimary));
        } else {
            tvLeaveStatus.setTextColor(ctx.getResources().getColor(R.color.yellowDark));
        }

        // A student or parent login hides the photo, the student info block and the name, since
        // those describe the applicant; every other role sees them.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
            ivImg.setVisibility(View.GONE);
            llStdInfo.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
        } else {
            ivImg.setVisibility(View.VISIBLE);
            llStdInfo.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.VISIBLE);
        }

        // The fragment itself is passed as the adapter's OnClickHelper, which is how downloadClick
        // and onItemClicked get called.
        RvDetailsAttachmentAdapter attachmentAdapter = new RvDetailsAttachmentAdapter(model.getAttachmentList(), this);
        rvAttachments.setLayoutManager(new LinearLayoutManager(ctx));
        rvAttachments.setAdapter(attachmentAdapter);

        // Buttons show only when opened from the pending-approval list and the leave is not yet
        // forwarded: an is_forwarded of "1" hides them, any other value shows them.
        if (pageFrom.equalsIgnoreCase("pendingApproval")) {
            if (model.getIsForworded().equalsIgnoreCase("1")) {
                llButtons.setVisibility(View.GONE);
            } else {
                llButtons.setVisibility(View.VISIBLE);
            }
        } else {
            llButtons.setVisibility(View.GONE);
        }

        // The comments section is hidden when the list is empty, though the adapter below is still
        // attached.
        if (model.getCommentList().size() < 1) {
            llComments.setVisibility(View.GONE);
        } else {
            llComments.setVisibility(View.VISIBLE);
        }

        LeaveCommentsAdapter adapter = new LeaveCommentsAdapter(ctx, model.getCommentList());
        rvComments.setAdapter(adapter);
        LinearLayoutManager manager = new LinearLayoutManager(ctx);
        rvComments.setLayoutManager(manager);
    }

    @Override
    public void onClick(View v) {
        // Approve passes 1 and forward passes 0 to the dialog, which chooses the request to send
        // from that flag.
        switch (v.getId()) {

            case R.id.btnApprove:
                openCommentDialog(1);
                break;

            case R.id.btnForward:
                openCommentDialog(0);
                break;
        }
    }

    @Override
    public void downloadClick(AttachmentModel model, int adapterPos) {
        if (Utility.checkPermission(ctx))
            Constants.downloadFile(ctx, model);
    }

    @Override
    public void onItemClicked(int position) {
        // Builds the photo list from the attachments whose extension names an image, then opens
        // the viewer at the clicked item's place in that list. Example: attachments [a.pdf, b.jpg,
        // c.png] and position 2 give photos [b, c] and viewer position 1; position 0 gives -1 and
        // nothing opens.
        if (position > -1) {
            List<AttachmentModel> photos = new ArrayList<>();
            for (int i = 0; i < model.getAttachmentList().size(); i++) {
                String ext = model.getAttachmentList().get(i).getExtension();
                // The check is a substring match that includes the dot, so an extension stored as
                // "jpg" without the dot is not treated as a photo.
                if (ext.contains(".jpeg") || ext.contains(".jpg")
                        || ext.contains(".png")) {
                    photos.add(model.getAttachmentList().get(i));
                }
            }

            // only open the viewer when the clicked attachment is itself a photo
            int photoPos = photos.indexOf(model.getAttachmentList().get(position));
            // The clicked attachment is the same instance that was added to photos, so indexOf
            // finds it when it is an image.
            if (photoPos > -1) {
                startActivity(new Intent(ctx, AttachmentPhotoViewer.class).putExtra("list", (Serializable) photos)
                        .putExtra("pos", photoPos)
                );
            }
        }
    }

    /**
     * Posts the leave id, status "1" and the comment to the approve endpoint; when offline, the
     * method does nothing and shows no message.
     */
    private void approveLeaveRequest(String comment) {
        if (Constants.isOnline(ctx)) {

            try {

                // Cancelling any earlier approve call keeps two submissions from being in flight
                // through this field at once.
                if (approveCall != null && !approveCall.isCancelled())
                    approveCall.cancel(true);

                JSONObject approveLeaveJson = new JSONObject();
                approveLeaveJson.put("id", model.getId());
                approveLeaveJson.put("status", "1");
                approveLeaveJson.put("comment", comment);

                Log.e("School eDiary", "approveLeaveJson: " + approveLeaveJson.toString() + " Url: " + BackEnd.APPROVE_LEAVE_REQUEST_URL());

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                // The progress dialog is shown only while the activity is not finishing, so a
                // closing screen does not show it.
                if (!getActivity().isFinishing())
                    dialog.show();

                // The request carries the stored auth and database tokens and sends the JSON
                // string as the POST body; the URL is supplied later to execute.
                approveCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", approveLeaveJson.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());

                            String json = response.getResponseBody();

                            try {
                                JSONObject mainObject = new JSONObject(json);
                                // The server reports the outcome in the "error" field: 0 means
                                // success, any other value means failure.
                                int error = mainObject.getInt("error");

                                if (error == 0) {

                                    Toast.makeText(ctx, R.string.leaveSuccesfullyApproved, Toast.LENGTH_SHORT).show();
                                    // On success the host navigates back, which leaves this screen
                                    // rather than refreshing it.
                                    comm.goBack();

                                } else {
                                    // The server's "errmsg" is shown when present, otherwise a
                                    // generic error string.
                                    Toast.makeText(ctx, mainObject.has("errmsg") ? mainObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                // A body that is not valid JSON or lacks "error" is only logged;
                                // the user sees no message.
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }

                        }


                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            // Concatenating with an empty string makes a text for the toast even
                            // when the response message is null.
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                approveCall.execute(BackEnd.APPROVE_LEAVE_REQUEST_URL());


            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "approveLeaveJsonEx: " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Mirrors approveLeaveRequest but sends only the id and comment to the forward endpoint, with
     * no status field.
     */
    private void forwardLeaveRequest(String comment) {
        if (Constants.isOnline(ctx)) {

            try {

                if (forwardCall != null && !forwardCall.isCancelled())
                    forwardCall.cancel(true);

                JSONObject forwardLeaveJson = new JSONObject();
                forwardLeaveJson.put("id", model.getId());
                forwardLeaveJson.put("comment", comment);

                Log.e("School eDiary", "forwardLeaveJson: " + forwardLeaveJson.toString() + " Url: " + BackEnd.FORWARD_LEAVE_REQUEST_TO_ADMIN_URL());

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (!getActivity().isFinishing())
                    dialog.show();

                forwardCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", forwardLeaveJson.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());

                            String json = response.getResponseBody();

                            try {
                                JSONObject mainObject = new JSONObject(json);
                                int error = mainObject.getInt("error");

                                if (error == 0) {

                                    Toast.makeText(ctx, R.string.leaveForwardText, Toast.LENGTH_SHORT).show();
                                    // After a successful forward the host goes back as well, so
                                    // the caller's list is what shows the new state.
                                    comm.goBack();

                                } else {
                                    Toast.makeText(ctx, mainObject.has("errmsg") ? mainObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }

                        }


                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                forwardCall.execute(BackEnd.FORWARD_LEAVE_REQUEST_TO_ADMIN_URL());


            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "forwardLeaveJsonEx: " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * Shows the shared comment dialog; a flag of 1 routes the comment to approve, and any other
     * value routes it to forward.
     */
    private void openCommentDialog(final int isApproved) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View v = getLayoutInflater().inflate(R.layout.dialog_forward_leave, null);

        builder.setView(v);
        // The dialog cannot be dismissed by Back or by tapping outside, so only its two buttons
        // close it.
        builder.setCancelable(false);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        final EditText etComment = v.findViewById(R.id.etRemarks);
        TextView btCancel = v.findViewById(R.id.btCancel);
        TextView btOk = v.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before validation, so an empty comment closes it with a
                // toast and the user must press the button again.
                dialog.dismiss();
                String comment = etComment.getText().toString().trim();
                // Trimming first means a comment made only of spaces counts as empty and sends
                // nothing.
                if (comment.length() < 1) {
                    Toast.makeText(ctx, R.string.youHaveNotAddedAnyComment, Toast.LENGTH_SHORT).show();
                } else {

                    if (isApproved == 1) {
                        approveLeaveRequest(comment);
                    } else {
                        forwardLeaveRequest(comment);
                    }
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Fetches the full leave by id and, on success, refreshes the model and calls initUi; offline,
     * nothing is fetched and the screen stays unbound.
     */
    private void getSingleLeaveDetails() {
        if (Constants.isOnline(ctx)) {

            try {

                JSONObject singleLeaveJson = new JSONObject();
                singleLeaveJson.put("id", model.getId());

                // The body is built before the cancel check, and a still pending earlier fetch is
                // cancelled before a new one starts.
                if (singleLeaveCall != null && !singleLeaveCall.isCancelled())
                    singleLeaveCall.cancel(true);

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (!getActivity().isFinishing())
                    dialog.show();

                singleLeaveCall = new AsyncCall(true, Constants.appData.getAuthToken(), true,
                        Constants.appData.getDbToken(), "POST", singleLeaveJson.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();

                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());

                            String json = response.getResponseBody();

                            try {
                                JSONObject mainObject = new JSONObject(json);
                                int error = mainObject.getInt("error");

                                if (error == 0) {

                                    // The leave's details sit under "response"; every key read
                                    // below must exist, because getString throws JSONException on
                                    // a missing one.
                                    JSONObject jsonObject = mainObject.getJSONObject("response");

                                    // Fields are set one by one, so a missing key stops partway
                                    // with the earlier fields already changed and initUi never
                                    // called.
                                    model.setId(jsonObject.getString("id"));
                                    model.setApplierId(jsonObject.getString("user_id"));
                                    model.setApplierName(jsonObject.getString("user_name"));
                                    model.setClassSection(jsonObject.getString("class_section"));
                                    model.setRollNo(jsonObject.getString("roll_no"));
                                    model.setImage(jsonObject.getString("image_path"));
                                    model.setDateFrom(jsonObject.getString("date_from"));
                                    model.setDateTo(jsonObject.getString("date_to"));
                                    model.setTotalDays(jsonObject.getString("total_days"));
                                    model.setSubject(jsonObject.getString("subject"));
                                    model.setDesc(jsonObject.getString("description"));
                                    model.setIsForworded(jsonObject.getString("is_forwarded"));
                                    model.setForwardedUserId(jsonObject.getString("forward_by_user_id"));
                                    model.setForwadedUserName(jsonObject.getString("forward_by_user_name"));
                                    model.setIsApproved(jsonObject.getString("is_approved"));
                                    model.setStatus(jsonObject.getString("status"));
                                    model.setApprovedById(jsonObject.getString("approved_by_id"));
                                    model.setApprovedByName(jsonObject.getString("approved_by"));

                                    // Each document becomes an AttachmentModel with its name,
                                    // extension and file URL, in the server's order.
                                    JSONArray documentArr = jsonObject.getJSONArray("documents");

                                    List<AttachmentModel> list = new ArrayList<>();
                                    for (int i = 0; i < documentArr.length(); i++) {
                                        AttachmentModel attachmentModel = new AttachmentModel();
                                        attachmentModel.setName(documentArr.getJSONObject(i).getString("fileName"));
                                        attachmentModel.setExtension(documentArr.getJSONObject(i).getString("ext"));
                                        attachmentModel.setFileUrl(documentArr.getJSONObject(i).getString("file_url"));

                                        list.add(attachmentModel);
                                    }

                                    // Each comment keeps its id, text, author id, author name and
                                    // date string, in the order the server sends them.
                                    List<CommentModel> commentList = new ArrayList<>();
                                    JSONArray commentArr = jsonObject.getJSONArray("comments");
                                    Log.e("commentArr", "" + commentArr.length());
                                    for (int i = 0; i < commentArr.length(); i++) {

                                        JSONObject comObj = commentArr.getJSONObject(i);

                                        CommentModel coModel = new CommentModel();
                                        coModel.setCommentId(comObj.getString("id"));
                                        coModel.setDescription(comObj.getString("comment"));
                                        coModel.setUserId(comObj.getString("comment_user_id"));
                                        coModel.setUserName(comObj.getString("comment_user_name"));
                                        coModel.setTime(comObj.getString("date"));

                                        commentList.add(coModel);

                                    }

                                    // Both lists replace the model's lists only after both arrays
                                    // parsed without error.
                                    model.setCommentList(commentList);
                                    model.setAttachmentList(list);

                                    // Runs inside the success callback, so the views are bound
                                    // only from fully refreshed data.
                                    initUi();

                                } else {
                                    Toast.makeText(ctx, mainObject.has("errmsg") ? mainObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }

                        }


                    }

                    @Override
                    public void onFailure(Response response) {
                        if (dialog.isShowing())
                            dialog.dismiss();

                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }

                    }
                });

                // The fetch posts to the single student leave details endpoint with the same token
                // setup as the other two calls.
                singleLeaveCall.execute(BackEnd.GET_SINGLE_STUDENT_LEAVE_DETAILS());

            } catch (Exception e) {
                // Any exception thrown while building or starting the request is only logged, and
                // the screen stays unbound.
                Log.e("exception", e.getLocalizedMessage());
            }
        }

    }
}
