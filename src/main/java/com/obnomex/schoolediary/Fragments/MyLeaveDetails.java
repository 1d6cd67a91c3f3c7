/*
 * Shows the details of one leave request and refreshes them from the server. onCreateView inflates
 * the layout once, reads a LeaveModel and a pageFrom tag from the arguments, and paints the screen
 * straight away through initUi. It then posts the leave id to the student or staff endpoint,
 * chosen by the logged-in role. A successful reply overwrites the same model's fields and lists,
 * and initUi runs again to repaint. Attachment rows call back into this fragment: a tap opens a
 * photo viewer over the image attachments only, and the download action needs the permission check
 * to pass.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
 * Implements the attachment adapter's click contract, so each RvDetailsAttachmentAdapter built in
 * initUi reports download and item taps to this fragment.
 */
public class MyLeaveDetails extends Fragment implements RvDetailsAttachmentAdapter.OnClickHelper {

    /**
     * Kept across onCreateView calls. When the fragment comes back from the back stack, the same
     * view is returned without inflating again or starting another request.
     */
    private View view;
    private Context ctx;
    /**
     * Host callbacks used to set the drawer and action bar. Assigned in onAttach, so they are
     * ready before onCreateView uses them.
     */
    private Communicator comm;

    private ImageView ivImg;
    private TextView tvFrom, tvTo, tvName, tvDays, tvClass, tvRoll,
            tvSub, tvDes, tvLeaveStatus, tvApproveReject, tvApprovedBy;
    private RecyclerView rvComments, rvAttachments;
    private LinearLayout llComments, llButtons, llApprovedReject, llStdInfo;

    /**
     * Filled from the arguments, then overwritten in place by each successful server reply. initUi
     * reads every field from it, so it must be set before initUi runs.
     */
    private LeaveModel model;
    /**
     * The one leave-details request this fragment tracks. Both fetch methods cancel a
     * still-running call before starting a new one.
     */
    private AsyncCall singleLeaveCall;

    /**
     * Stays empty when there are no arguments. initUi compares it against "pendingApproval" to
     * decide whether the action buttons show.
     */
    private String pageFrom = "";

    /**
     * Public no-argument constructor, which the fragment framework needs to recreate this
     * fragment; data arrives only through the arguments bundle.
     */
    public MyLeaveDetails() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.ctx = context;
        // The cast requires the host activity to implement Communicator; any other host fails here
        // with a ClassCastException.
        comm = (Communicator) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These three calls run on every onCreateView, even when the view is reused, so the host's
        // drawer and action bar are reset each time this page returns.
        comm.setDrawerEnabled(false);
        comm.setActionBarType(1);
        comm.setActionBarText(getString(R.string.leaveDetails));

        // Inflation, argument reading, first paint and the network fetch all happen only on the
        // first call for this instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_leave_details, container, false);

            if (getArguments() != null) {
                model = (LeaveModel) getArguments().getSerializable("model");
                pageFrom = getArguments().getString("pageFrom");
            }

            initViews();
            initUi();

            // The role string picks the endpoint. "STUDENT_PARENT" loads the student-side leave,
            // and any other role loads the staff-side leave.
            if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                getSingleStudentLeaveDetails();
            } else {
                getSingleStaffLeaveDetails();
            }
        }
        return view;
    }

    /**
     * Caches the child views of the inflated layout. It must run after inflation and before
     * initUi, which writes to all of these fields.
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
        llButtons = view.findViewById(R.id.llButtons);
        tvLeaveStatus = view.findViewById(R.id.tvLeaveStatus);
        llApprovedReject = view.findViewById(R.id.llApprovedReject);
        tvApproveReject = view.findViewById(R.id.tvApproveReject);
        tvApprovedBy = view.findViewById(R.id.tvApprovedBy);
        llStdInfo = view.findViewById(R.id.llStdInfo);
    }

    /**
     * Paints the screen from the current model. It runs once with the argument data and again
     * after each successful fetch, so every visibility and adapter is set fresh each time.
     */
    private void initUi() {

        // An empty image path skips Picasso entirely; a path that fails to load shows the ic_user
        // drawable instead.
        if (!model.getImage().equalsIgnoreCase("")) {
            Picasso.get().load(model.getImage()).error(R.drawable.ic_user).into(ivImg);
        }
        tvFrom.setText(String.format(Locale.ENGLISH, "%s", model.getDateFrom()));
        tvTo.setText(String.format(Locale.ENGLISH, "%s", model.getDateTo()));
        tvName.setText(String.format(Locale.ENGLISH, " %s", model.getApplierName()));
        tvClass.setText(String.format(Locale.ENGLISH, "%s", model.getClassSection()));
        tvDays.setText(String.format(Locale.ENGLISH, "%s", model.getTotalDays()));
        tvRoll.setText(String.format(Locale.ENGLISH, "%s", model.getRollNo()));
        tvSub.setText(String.format(Locale.ENGLISH, "%s", model.getSubject()));
        // Capitalises only the first letter of the status. For example, "pending" becomes
        // "Pending" and "approved" becomes "Approved".
        String status = model.getStatus().substring(0, 1).toUpperCase() + model.getStatus().substring(1);
        tvLeaveStatus.setText(String.format(Locale.ENGLISH, "%s", status));
        tvDes.setText(model.getDesc());
        // The colour follows the raw status, ignoring case: approved is green, rejected is red,
        // and any other value, such as pending, is yellowDark.
        if (model.getStatus().equalsIgnoreCase("approved")) {
            tvLeaveStatus.setTextColor(getResources().getColor(R.color.greenPrimary));
        } else if (model.getStatus().equalsIgnoreCase("rejected")) {
            tvLeaveStatus.setTextColor(getResources().getColor(R.color.redPrimary));
        } else {
            tvLeaveStatus.setTextColor(getResources().getColor(R.color.yellowDark));
        }

        // Both branches hide the photo and the name; the only difference is that the class and
        // roll block shows for the student/parent role.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
            ivImg.setVisibility(View.GONE);
            llStdInfo.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.GONE);
        } else {
            ivImg.setVisibility(View.GONE);
            llStdInfo.setVisibility(View.GONE);
            tvName.setVisibility(View.GONE);
        }

        // A new adapter is built on each call, so a repaint after the fetch replaces the
        // attachment rows with the refreshed list.
        RvDetailsAttachmentAdapter adapter = new RvDetailsAttachmentAdapter(model.getAttachmentList(), this);
        rvAttachments.setLayoutManager(new LinearLayoutManager(ctx));
        rvAttachments.setAdapter(adapter);

        // The approve/reject buttons show only when the page was opened with pageFrom
        // "pendingApproval".
        if (pageFrom.equalsIgnoreCase("pendingApproval")) {
            llButtons.setVisibility(View.VISIBLE);
        } else {
            llButtons.setVisibility(View.GONE);
        }

        // An empty comment list hides the whole comments section, but the adapter below is still
        // attached so the list is ready on a later repaint.
        if (model.getCommentList().size() < 1) {
            llComments.setVisibility(View.GONE);
        } else {
            llComments.setVisibility(View.VISIBLE);
        }
        LeaveCommentsAdapter adapter1 = new LeaveCommentsAdapter(ctx, model.getCommentList());
        rvComments.setAdapter(adapter1);
        LinearLayoutManager manager = new LinearLayoutManager(ctx);
        rvComments.setLayoutManager(manager);

        // The label reads "rejected by" or "approved by" to match the status. Any other status
        // hides the block, so the approver name set below is not seen.
        if (model.getStatus().equalsIgnoreCase("rejected")) {
            tvApproveReject.setText(getString(R.string.rejected_by));
            llApprovedReject.setVisibility(View.VISIBLE);
        } else if (model.getStatus().equalsIgnoreCase("approved")) {
            tvApproveReject.setText(getString(R.string.approved_by));
            llApprovedReject.setVisibility(View.VISIBLE);
        } else {
            llApprovedReject.setVisibility(View.GONE);
        }
        tvApprovedBy.setText(model.getApprovedByName());
    }

    /**
     * The model parameter here is the tapped attachment, not the leave field of the same name. The
     * download starts only when Utility.checkPermission returns true.
     */
    @Override
    public void downloadClick(AttachmentModel model, int position) {
        if (Utility.checkPermission(ctx)) {
            Constants.downloadFile(ctx, model);
        }
    }

    /**
     * Builds a list of only the image attachments and opens the viewer at the tapped image's index
     * within that list. For example, with [a.pdf, b.jpg, c.png] and position 2, photoList is
     * [b.jpg, c.png] and pos is 1. Tapping a.pdf opens nothing.
     */
    @Override
    public void onItemClicked(int position) {
        // Negative positions, such as -1 for a row no longer bound, are ignored.
        if (position > -1) {
            AttachmentModel clicked = model.getAttachmentList().get(position);
            List<AttachmentModel> photoList = new ArrayList<>();
            for (int i = 0; i < model.getAttachmentList().size(); i++) {
                String ext = model.getAttachmentList().get(i).getExtension();
                // The extension check is case-sensitive and looks for the dotted form, so ".JPG"
                // or "jpg" without a dot would not count as a photo.
                if (ext.contains(".jpeg") || ext.contains(".jpg") || ext.contains(".png")) {
                    photoList.add(model.getAttachmentList().get(i));
                }
            }
            // The clicked instance itself was added to photoList, so contains and indexOf find it
            // by the same object.
            if (photoList.contains(clicked)) {
                startActivity(new Intent(ctx, AttachmentPhotoViewer.class)
                        .putExtra("list", (Serializable) photoList)
                        .putExtra("pos", photoList.indexOf(clicked)));
            }
        }
    }


    /**
     * Fetches the student-side leave by id and, on success, rewrites the model and repaints. When
     * offline, nothing is sent and the screen keeps the argument data.
     */
    private void getSingleStudentLeaveDetails() {
        if (Constants.isOnline(ctx)) {
            JSONObject mainObj;
            try {
                mainObj = new JSONObject();
                mainObj.put("id", model.getId());

                // Cancels a request that is still in flight so an older reply cannot repaint over
                // this one.
                if (singleLeaveCall != null && !singleLeaveCall.isCancelled()) {
                    singleLeaveCall.cancel(true);
                }

                // The progress dialog is shown only while the activity is not finishing; both
                // callbacks dismiss it if it is showing.
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (!getActivity().isFinishing())
                    dialog.show();

                // POSTs the JSON body {"id": <leave id>} with the app's auth and db tokens; the
                // listener below handles the reply.
                singleLeaveCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", mainObj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String jsonString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                // An error value of 0 means success. Any other value shows the
                                // server's errmsg, or a generic message when errmsg is absent.
                                int error = jsonObject.getInt("error");

                                if (error == 0) {
                                    JSONObject dataObject = jsonObject.getJSONObject("response");
                                    // Each getString throws JSONException on a missing key. The
                                    // catch below then only logs it, so fields already written
                                    // stay changed and initUi is not rerun.
                                    model.setId(dataObject.getString("id"));
                                    model.setApplierId(dataObject.getString("user_id"));
                                    model.setApplierName(dataObject.getString("user_name"));
                                    model.setClassSection(dataObject.getString("class_section"));
                                    model.setRollNo(dataObject.getString("roll_no"));
                                    model.setImage(dataObject.getString("image_path"));
                                    model.setDateFrom(dataObject.getString("date_from"));
                                    model.setDateTo(dataObject.getString("date_to"));
                                    model.setTotalDays(dataObject.getString("total_days"));
                                    model.setSubject(dataObject.getString("subject"));
                                    model.setDesc(dataObject.getString("description"));
                                    model.setIsForworded(dataObject.getString("is_forwarded"));
                                    model.setForwardedUserId(dataObject.getString("forward_by_user_id"));
                                    model.setForwadedUserName(dataObject.getString("forward_by_user_name"));
                                    model.setIsApproved(dataObject.getString("is_approved"));
                                    model.setStatus(dataObject.getString("status"));
                                    model.setApprovedById(dataObject.getString("approved_by_id"));
                                    model.setApprovedByName(dataObject.getString("approved_by"));

                                    // Each document becomes an AttachmentModel with its name,
                                    // extension and URL, in server order.
                                    JSONArray docArray = dataObject.getJSONArray("documents");
                                    List<AttachmentModel> attachmentModels = new ArrayList<>();
                                    for (int i = 0; i < docArray.length(); i++) {
                                        AttachmentModel m = new AttachmentModel();
                                        m.setName(docArray.getJSONObject(i).getString("fileName"));
                                        m.setExtension(docArray.getJSONObject(i).getString("ext"));
                                        m.setFileUrl(docArray.getJSONObject(i).getString("file_url"));
                                        attachmentModels.add(m);
                                    }

                                    JSONArray jsonArray;
                                    JSONObject obj;
                                    List<CommentModel> commentList = new ArrayList<>();
                                    // Comments are parsed by role and by the forwarded flag just
                                    // stored in the model.
                                    if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                                        // When the leave is not forwarded ("0"), each comment
                                        // element is read directly, and the author comes from the
                                        // comment_user fields.
                                        if (model.getIsForworded().equalsIgnoreCase("0")) {
                                            jsonArray = dataObject.getJSONArray("comments");
                                            Log.e("commentArr", "" + jsonArray.length());
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                obj = jsonArray.getJSONObject(i);

                                                CommentModel m = new CommentModel();
                                                m.setCommentId(obj.getString("id"));
                                                m.setDescription(obj.getString("comment"));
                                                m.setUserId(obj.getString("comment_user_id"));
                                                m.setUserName(obj.getString("comment_user_name"));
                                                m.setTime(obj.getString("date"));

                                                commentList.add(m);
                                            }
                                        } else {
                                            // forwarded leave: each comment shows its first reply
                                            jsonArray = dataObject.getJSONArray("comments");
                                            Log.e("commentArr", "" + jsonArray.length());
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                // In the forwarded case, every comment must carry at
                                                // least one element in "replied". An empty array
                                                // throws JSONException, and the whole update is
                                                // abandoned in the catch.
                                                obj = jsonArray.getJSONObject(i)
                                                        .getJSONArray("replied")
                                                        .getJSONObject(0);

                                                CommentModel m = new CommentModel();
                                                m.setCommentId(obj.getString("id"));
                                                m.setDescription(obj.getString("comment"));
                                                // In the forwarded case, the author comes from the
                                                // reply_user fields rather than the comment_user
                                                // ones.
                                                m.setUserId(obj.getString("reply_user_id"));
                                                m.setUserName(obj.getString("reply_user_name"));
                                                m.setTime(obj.getString("date"));

                                                commentList.add(m);
                                            }
                                        }
                                    } else {
                                        // Same flat parsing as the not-forwarded student case
                                        // above.
                                        jsonArray = dataObject.getJSONArray("comments");
                                        Log.e("commentArr", "" + jsonArray.length());
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            obj = jsonArray.getJSONObject(i);

                                            CommentModel m = new CommentModel();
                                            m.setCommentId(obj.getString("id"));
                                            m.setDescription(obj.getString("comment"));
                                            m.setUserId(obj.getString("comment_user_id"));
                                            m.setUserName(obj.getString("comment_user_name"));
                                            m.setTime(obj.getString("date"));

                                            commentList.add(m);
                                        }
                                    }

                                    // Both lists are replaced before initUi so the repaint builds
                                    // fresh adapters from them.
                                    model.setCommentList(commentList);
                                    model.setAttachmentList(attachmentModels);

                                    initUi();
                                } else {
                                    // An errmsg key present in the reply takes priority over the
                                    // generic string resource.
                                    String errmsg = jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                    Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // onFailure dismisses the dialog without a null check; dialog is the final
                        // local captured above.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            // Prefixing "" turns a null response message into the text "null"
                            // rather than passing null to Toast.
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Runs the call against the student single-leave endpoint.
                singleLeaveCall.execute(BackEnd.GET_SINGLE_STUDENT_LEAVE_DETAILS());
            } catch (Exception ex) {
                Log.e("exception", ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Same flow as the student fetch but against the staff endpoint. It does not read
     * class_section, roll_no or the forwarding fields, so those keep their argument values, and
     * comments are always read flat.
     */
    private void getSingleStaffLeaveDetails() {
        if (Constants.isOnline(ctx)) {
            JSONObject mainObj;
            try {
                mainObj = new JSONObject();
                // The request body is {"id": <leave id>}, the same shape the student fetch sends.
                mainObj.put("id", model.getId());

                // Cancels an earlier in-flight call so only the newest reply repaints the screen.
                if (singleLeaveCall != null && !singleLeaveCall.isCancelled()) {
                    singleLeaveCall.cancel(true);
                }

                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if (!getActivity().isFinishing())
                    dialog.show();

                singleLeaveCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", mainObj.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String jsonString = response.getResponseBody();
                            try {
                                JSONObject jsonObject = new JSONObject(jsonString);
                                int error = jsonObject.getInt("error");

                                if (error == 0) {
                                    JSONObject dataObject = jsonObject.getJSONObject("response");
                                    // Writes the staff reply over the shared model; a missing key
                                    // aborts the update part-way through, in the catch below.
                                    model.setId(dataObject.getString("id"));
                                    model.setApplierId(dataObject.getString("user_id"));
                                    model.setApplierName(dataObject.getString("user_name"));
                                    model.setImage(dataObject.getString("image_path"));
                                    model.setDateFrom(dataObject.getString("date_from"));
                                    model.setDateTo(dataObject.getString("date_to"));
                                    model.setTotalDays(dataObject.getString("total_days"));
                                    model.setSubject(dataObject.getString("subject"));
                                    model.setDesc(dataObject.getString("description"));
                                    model.setIsApproved(dataObject.getString("is_approved"));
                                    model.setStatus(dataObject.getString("status"));
                                    model.setApprovedById(dataObject.getString("approved_by_id"));
                                    model.setApprovedByName(dataObject.getString("approved_by"));

                                    JSONArray docArray = dataObject.getJSONArray("documents");
                                    List<AttachmentModel> attachmentModels = new ArrayList<>();
                                    for (int i = 0; i < docArray.length(); i++) {
                                        AttachmentModel m = new AttachmentModel();
                                        m.setName(docArray.getJSONObject(i).getString("fileName"));
                                        m.setExtension(docArray.getJSONObject(i).getString("ext"));
                                        m.setFileUrl(docArray.getJSONObject(i).getString("file_url"));
                                        attachmentModels.add(m);
                                    }

                                    // Staff comments have no reply nesting; each element supplies
                                    // its comment_user fields directly.
                                    JSONArray comArray = dataObject.getJSONArray("comments");
                                    JSONObject comObj;
                                    List<CommentModel> commentList = new ArrayList<>();
                                    Log.e("commentArr", "" + comArray.length());
                                    for (int i = 0; i < comArray.length(); i++) {
                                        comObj = comArray.getJSONObject(i);

                                        CommentModel m = new CommentModel();
                                        m.setCommentId(comObj.getString("id"));
                                        m.setDescription(comObj.getString("comment"));
                                        m.setUserId(comObj.getString("comment_user_id"));
                                        m.setUserName(comObj.getString("comment_user_name"));
                                        m.setTime(comObj.getString("date"));

                                        commentList.add(m);
                                    }
                                    // The lists are replaced, then initUi repaints, mirroring the
                                    // student path.
                                    model.setCommentList(commentList);

                                    model.setAttachmentList(attachmentModels);

                                    initUi();
                                } else {
                                    // An errmsg key in the reply wins over the generic fallback
                                    // string.
                                    String errmsg = jsonObject.has("errmsg") ? jsonObject.getString("errmsg") : ctx.getString(R.string.something_went_wrong);
                                    Toast.makeText(ctx, errmsg, Toast.LENGTH_SHORT).show();
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            }
                        }
                    }

                    @Override
                    public void onFailure(Response response) {
                        // The dialog captured above is dismissed here only if it is still showing.
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onFailure: " + response.toString());
                            // Shows the response message, or the text "null" when the message is
                            // missing.
                            Toast.makeText(ctx, "" + response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Runs the call against the staff single-leave endpoint.
                singleLeaveCall.execute(BackEnd.GET_SINGLE_STAFF_LEAVE_DETAILS());
            } catch (Exception ex) {
                Log.e("exception", ex.getLocalizedMessage());
            }
        }
    }


}
