/*
 * Shows one homework item from the HomeworkModel passed in the fragment arguments, then fetches
 * the full record from the server and copies it into that same model before redrawing. initUI
 * picks the controls for the logged-in role (student/parent, subject teacher, or any other role)
 * and for the model's approval, draft, like, pin and submission flags. Each server action (like,
 * comment, pin, approve, delete, completed list) posts JSON through AsyncCall and updates the
 * model or the views on success, calling initUI again where the model changed. Most successful
 * actions broadcast HOMEWORK_LIST_UPDATED locally so a list screen can reload, and a refresh whose
 * reply parses broadcasts HOMEWORK_SEEN with the item's list position. Call order matters:
 * onAttach supplies the context and host interface, onCreateView reads the arguments and builds
 * the views once, and onViewCreated starts the refresh, which needs a non-null model.
 */
package com.obnomex.schoolediary.Fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obnomex.schoolediary.Activities.AttachmentPhotoViewer;
import com.obnomex.schoolediary.Activities.HomeworkSubmitEdit;
import com.obnomex.schoolediary.Activities.ViewSubmittedHomework;
import com.obnomex.schoolediary.Adapters.RvDetailsAttachmentAdapter;
import com.obnomex.schoolediary.Adapters.WhoLikedAdapter;
import com.obnomex.schoolediary.Adapters.WhoSubmittedHWAdapter;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.AttachmentModel;
import com.obnomex.schoolediary.Models.CommentModel;
import com.obnomex.schoolediary.Models.HomeworkModel;
import com.obnomex.schoolediary.Models.ReplyModel;
import com.obnomex.schoolediary.Models.StudentModel;
import com.obnomex.schoolediary.Models.WhoLikedModel;
import com.obnomex.schoolediary.Models.WhoSubmittedHWModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.Utils.Utility;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable view on the screen and as the attachment adapter's
 * callback, receiving downloadClick and onItemClicked with a position in model's attachment list.
 */
public class HomeworkDetails extends Fragment implements RvDetailsAttachmentAdapter.OnClickHelper, View.OnClickListener {

    /**
     * Root view kept across onCreateView calls; it is inflated and wired only while null, so
     * arguments are read and listeners attached once per fragment instance, and later onCreateView
     * calls return this same view.
     */
    private View view;
    /**
     * Set in onAttach and read by most methods for strings, colors, toasts, dialogs and
     * broadcasts.
     */
    private Context ctx;
    /**
     * Host activity seen through the Communicator interface; the cast in onAttach throws
     * ClassCastException when the host does not implement it, so this fragment can only be
     * attached to such an activity.
     */
    private Communicator communicator;

    private RecyclerView rvAttachments;
    private final List<AttachmentModel> list = new ArrayList<>();
    private RvDetailsAttachmentAdapter adapter;

    private LinearLayout rootLayout;
    private TextView tvStatus, tvTitle, tvTeacher, tvDateOfAssignment, tvDateOfSubmission,
            tvChapter, tvPage, tvTopic, tvDescription,
            tvLike, tvComment;
    private ImageView btEdit, ivLike, ivComment, ivPin, ivDelete;
    private LinearLayout likeLayout, commentLayout, layoutPin;
    private LinearLayout btHomeworkDone;
    private final boolean completeFlag = false;
    /**
     * Homework shown on screen. It starts as the HomeWorkModel argument, and getSingleHomeWork
     * overwrites its fields in place, so every view reads this one object, and actions such as
     * like and pin change it before calling initUI.
     */
    private HomeworkModel model;

    /**
     * Index into model's attachment list of the attachment whose download waits for the storage
     * permission; downloadClick sets it and onRequestPermissionsResult reads it.
     */
    private int attachPos = 0;
    /**
     * List position from the pos argument, 0 when absent; it is sent back unchanged in the
     * HOMEWORK_SEEN broadcast after a refresh.
     */
    private int hwIndex = 0;

    /**
     * Request handles: a method that uses one of these cancels the call stored there, if it is not
     * already cancelled, before storing and executing its new call, so only the latest request of
     * that kind reports back.
     */
    private AsyncCall postCommentCall;
    private AsyncCall showWhoLikedCall;
    private AsyncCall completedHwCall;
    private AsyncCall addHomeWorkLikeCall;
    private AsyncCall hwStatusChangeCall;
    private AsyncCall postPinCall;
    private AsyncCall removePinCall;
    private AsyncCall approvalStatusChangeCall;
    private AsyncCall deleteHwCall;

    /**
     * fromApproval holds the FROM_APPROVAL argument; the value yes, in any case, turns the status
     * label into an approve button for roles other than student/parent and subject teacher. hwId
     * holds the hwId argument and is the id reloaded after a submission activity returns. When
     * arguments exist but a key is missing, getString returns null and replaces the empty default.
     */
    private String from = "", hwId = "", fromApproval = "";
    private String todayDate = "";
    private AsyncCall singleHomeworkCall;
    private TextView tvHwDone, tvHomeworkClassCode, btSubmitHomework;
    /**
     * Request codes for the two activities started from the submit button; onActivityResult
     * reloads only for these two codes.
     */
    private final int RC_VIEW_HOMEWORK = 101;
    private final int RC_SUBMIT_EDIT_HOMEWORK = 202;
    private TextView approvedByTv;
    private TextView tvDeadline;
    /**
     * Handle of the refresh request made by getSingleHomeWork for every role; a new refresh
     * cancels one still pending.
     */
    private AsyncCall singleHomeworkEditCallTeacher;

    /**
     * Empty public constructor so the framework can recreate the fragment; data arrives only
     * through the arguments bundle.
     */
    public HomeworkDetails() {
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
        this.communicator = (Communicator) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Action bar and drawer settings are applied on every onCreateView, including when the
        // cached view is returned, so the host shows this screen's title each time the view is
        // recreated.
        communicator.setActionBarType(1);
        communicator.setActionBarText(ctx.getString(R.string.home_work));
        communicator.setDrawerEnabled(false);
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_homework_details, container, false);
            // Arguments are read only when the view is first built. Without a HomeWorkModel
            // argument model stays null, and both initUI just below and onViewCreated dereference
            // it, so the caller must supply it.
            Bundle bundle = getArguments();
            if (bundle != null) {
                model = (HomeworkModel) bundle.getSerializable("HomeWorkModel");
                hwId = bundle.getString("hwId");
                hwIndex = bundle.getInt("pos", 0);
                from = bundle.getString("from");
                fromApproval = bundle.getString("FROM_APPROVAL");
            }
            // Today's date as dd-MM-yyyy in the default locale; the deadline logic in initUI
            // builds its own today value instead.
            todayDate = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(new Date());
            // These three steps run in this order because initUI writes into the views initViews
            // looks up, and initClicks attaches listeners to those same views. initUI here draws
            // from the model as passed in, before the server reply arrives.
            initViews(view);
            initUI();
            initClicks();

        }
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Starts the server refresh whenever a view is handed out, including the reused cached
        // view, so coming back to this screen reloads the homework. model.getId() needs the model
        // argument to have been supplied.
        getSingleHomeWork(model.getId());
    }

    /**
     * Looks up every view the screen uses in the inflated layout; it must run before initUI and
     * initClicks, which use these fields without null checks.
     */
    private void initViews(View view) {
        rootLayout = view.findViewById(R.id.rootLayout);
        rvAttachments = view.findViewById(R.id.rvAttachments);
        tvStatus = view.findViewById(R.id.tvHomeworkStatus);
        btEdit = view.findViewById(R.id.btEdit);
        tvTitle = view.findViewById(R.id.tvTitle);
        tvTeacher = view.findViewById(R.id.tvTeacher);
        tvDateOfAssignment = view.findViewById(R.id.tvDateOfAssignment);
        tvDateOfSubmission = view.findViewById(R.id.tvDateOfSubmission);
        tvChapter = view.findViewById(R.id.tvChapter);
        tvPage = view.findViewById(R.id.tvPage);
        tvTopic = view.findViewById(R.id.tvTopic);
        approvedByTv = view.findViewById(R.id.approvedByTv);
        tvDescription = view.findViewById(R.id.tvDescription);
        tvDeadline = view.findViewById(R.id.tvDeadline);
        tvLike = view.findViewById(R.id.tvLike);
        tvComment = view.findViewById(R.id.tvComment);
        ivLike = view.findViewById(R.id.ivLike);
        ivComment = view.findViewById(R.id.ivComment);
        likeLayout = view.findViewById(R.id.likeLayout);
        commentLayout = view.findViewById(R.id.commentLayout);
        btHomeworkDone = view.findViewById(R.id.btHomeworkDone);
        layoutPin = view.findViewById(R.id.layoutPin);
        ivPin = view.findViewById(R.id.ivPin);
        tvHwDone = view.findViewById(R.id.tvHwDone);
        tvHomeworkClassCode = view.findViewById(R.id.tvHomeworkClassCode);
        btSubmitHomework = view.findViewById(R.id.btSubmitHomework);
        ivDelete = view.findViewById(R.id.ivDelete);
    }


    /**
     * Returns whole days from the first argument to the second (second minus first), both parsed
     * with the pattern day-month-year hour:minute AM/PM in English. TimeUnit.convert truncates
     * toward zero, so a gap of 36 hours gives 1 and minus 36 hours gives -1. If either string
     * fails to parse, the difference stays 0 and the result is 0.
     */
    private long getDifferenceBetweenDates(String startDate, String todayDate) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH);
        long differenceDates = 0;
        try {
            Date startdate = simpleDateFormat.parse(startDate);
            Date enddate = simpleDateFormat.parse(todayDate);
            long difference = enddate.getTime() - startdate.getTime();
            differenceDates = difference;

        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("School eDiary", "getDifferenceBetweenDates: ", e);
        }
        return TimeUnit.DAYS.convert(differenceDates, TimeUnit.MILLISECONDS);
    }

    /**
     * Parses the same day-month-year hour:minute AM/PM pattern with the US locale, so AM and PM
     * markers are read in English; unparsable input gives Date(0), the epoch, instead of an
     * exception or null.
     */
    private Date parseDate(String date) {
        final String inputFormat = "dd-MM-yyyy hh:mm a";
        SimpleDateFormat inputParser = new SimpleDateFormat(inputFormat, Locale.US);
        try {
            return inputParser.parse(date);
        } catch (java.text.ParseException e) {
            return new Date(0);
        }
    }

    /**
     * Redraws the whole screen from model and the logged-in role, so it is called again after each
     * local model change. Visibility and text follow the current flags, turning views both on and
     * off, so a repeat call reflects the latest model.
     */
    private void initUI() {
        // Student/parent view: teacher-only controls are hidden, and a deadline message is
        // computed from the submission date. This role check is case-sensitive, while the teacher
        // check below ignores case.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            approvedByTv.setVisibility(View.GONE);
            btEdit.setVisibility(View.GONE);
            tvStatus.setVisibility(View.GONE);
            btHomeworkDone.setVisibility(View.GONE);
            tvStatus.setClickable(false);
            tvHomeworkClassCode.setVisibility(View.GONE);
            // An empty submitted-homework id means nothing has been submitted yet. This text is
            // provisional, because the submit button block further down sets the text again for
            // students.
            if (model.getStudent_homework_id().equalsIgnoreCase("")) {
                btSubmitHomework.setText(ctx.getString(R.string.submit_homework));
            } else {
                btSubmitHomework.setText(ctx.getString(R.string.view_submitted_homework));
            }


            // formattedDate is used only by the fallback in the catch block.
            Calendar calender = Calendar.getInstance();
            Date c = calender.getTime();
            SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
            String formattedDate = df.format(c);

            try {
                Date submission_date = null;
                // Only the part before the first space of the submission date is parsed, so a date
                // followed by a time still reads as day-month-year. df.parse throws ParseException
                // when that part does not match, which switches to the catch path.
                submission_date = df.parse(model.getSubmissionDate().trim().split(" ")[0].trim());
                Calendar cl_todays = Calendar.getInstance();
                // Today is rebuilt from its day, month and year and parsed back, which gives
                // midnight today; Calendar.MONTH counts from 0, hence the +1. Both values are then
                // midnights, so their difference is a whole number of days apart from
                // daylight-saving shifts.
                Date current_date = df.parse(Calendar.getInstance().get(Calendar.DAY_OF_MONTH) + "-" +
                        (Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" +
                        Calendar.getInstance().get(Calendar.YEAR));
                cl_todays.setTime(current_date);
                long diff = submission_date.getTime() - current_date.getTime();
                // Milliseconds to hours, then integer division by 24. Example: a submission date
                // two days after today gives 172800000 ms, 48 hours, daysLeft 2; the day before
                // today gives -1.
                int daysLeft = (int) (diff / (1000 * 60 * 60) / 24);
                Log.e("School eDiary", "initUI: number of days = " + daysLeft);
                // Negative means the date has passed, zero means today is the last day, and any
                // positive count is shown as the days remaining.
                if (daysLeft < 0) {
                    tvDeadline.setText("Sorry! submission date is over!");
                } else if (daysLeft == 0) {
                    tvDeadline.setText("Today is the last submission date!");
                } else {
                    tvDeadline.setText(daysLeft + " " + "days are left for submission.");
                }

                // The deadline line is hidden once the homework is marked complete (value 1),
                // whatever the day count.
                if (model.getIsHomeworkComplete() == 1) {
                    tvDeadline.setVisibility(View.GONE);
                } else {
                    tvDeadline.setVisibility(View.VISIBLE);
                }
            } catch (ParseException e) {
                // Fallback when the first token of the submission date is not day-month-year.
                // getDifferenceBetweenDates receives today's date in formattedDate and the full
                // submission string, and 1 is added to its day count after a round trip through
                // String.format and parseInt to get an int. If either string fails to parse, it
                // returns 0, so daysLeft becomes 1 and the message says today is the last day.
                long dates = getDifferenceBetweenDates(formattedDate, model.getSubmissionDate());
                String daysLeft = String.valueOf(Integer.parseInt(String.format(Locale.ENGLISH, "%d", dates))+1);
                Log.e("School eDiary", "initUI: " + daysLeft);

                // The sign is read from the text: a minus sign means overdue, and exactly 1 means
                // today, because 1 was added above; other values are shown as days left.
                if (daysLeft.contains("-")) {

                    tvDeadline.setText("Sorry! submission date is over!");

                } else if (daysLeft.equalsIgnoreCase("1")) {
                    tvDeadline.setText("Today is the last submission date!");

                } else {
                    tvDeadline.setText(daysLeft + " " + "days are left for submission.");

                }

                if (model.getIsHomeworkComplete() == 1) {
                    tvDeadline.setVisibility(View.GONE);
                } else {
                    tvDeadline.setVisibility(View.VISIBLE);
                }
                e.printStackTrace();
                Log.e("School eDiary", "initUI: ", e);

            }

        } else if (Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
            // Subject teacher view: the status label is read-only and shows approved or pending.
            // Editing is offered only while the approved value is not 1.
            if (model.getApproved().equalsIgnoreCase("1")) {
                btEdit.setVisibility(View.GONE);
                tvStatus.setText(ctx.getString(R.string.approved));
                tvStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
            } else {
                tvStatus.setText(ctx.getString(R.string.pending));
                btEdit.setVisibility(View.VISIBLE);
                tvStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
            }
            // The white background replaces any green approve-now styling the label may have had.
            tvStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
            // The approver line's text is always set, but the line shows only when approved is
            // exactly 1.
            approvedByTv.setVisibility(model.getApproved().equals("1") ? View.VISIBLE : View.GONE);
            approvedByTv.setText(String.format(Locale.getDefault(), "%s : %s", ctx.getString(R.string.approved_by), model.getApprovedBy()));
            tvStatus.setVisibility(View.VISIBLE);
            tvStatus.setClickable(false);
            btHomeworkDone.setVisibility(View.VISIBLE);
            tvHomeworkClassCode.setVisibility(View.VISIBLE);
        } else {
            // Any other role. When opened from approval (fromApproval yes), the status label
            // becomes a green approve-now button that onClick recognises by its text. Otherwise it
            // behaves like the subject teacher view. fromApproval must be non-null on this path.
            approvedByTv.setVisibility(model.getApproved().equals("1") ? View.VISIBLE : View.GONE);
            approvedByTv.setText(String.format(Locale.getDefault(), "%s : %s", ctx.getString(R.string.approved_by), model.getApprovedBy()));
            if (fromApproval.equalsIgnoreCase("yes")) {
                tvStatus.setClickable(true);
                tvStatus.setText(ctx.getString(R.string.approveNow));
                tvStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                tvStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
                btEdit.setVisibility(View.VISIBLE);
                tvStatus.setVisibility(View.VISIBLE);
                btHomeworkDone.setVisibility(View.VISIBLE);
                tvHomeworkClassCode.setVisibility(View.VISIBLE);
                approvedByTv.setVisibility(View.GONE);
            } else {
                if (model.getApproved().equalsIgnoreCase("1")) {
                    btEdit.setVisibility(View.GONE);
                    tvStatus.setText(ctx.getString(R.string.approved));
                    tvStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
                    tvStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                } else {
                    tvStatus.setText(ctx.getString(R.string.pending));
                    btEdit.setVisibility(View.VISIBLE);
                    tvStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.purpleLight, null));
                    tvStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                }
                tvStatus.setClickable(false);
                tvStatus.setVisibility(View.VISIBLE);
                btHomeworkDone.setVisibility(View.VISIBLE);
                tvHomeworkClassCode.setVisibility(View.VISIBLE);
            }
        }
        Log.e("fromApproval", fromApproval);
        // Fields shown for every role; assignment and submission dates are printed as received,
        // without parsing.
        tvTitle.setText(model.getSubject());
        tvTeacher.setText(model.getGivenBy());
        tvDateOfAssignment.setText(String.format("Date Of Assignment: %s", model.getAssignmentDate()));
        tvDateOfSubmission.setText(String.format("Date Of Submission: %s", model.getSubmissionDate()));
        tvChapter.setText(String.format("Chapter: %s", model.getChapterNo()));
        tvPage.setText(String.format("Page: %s", model.getPageNo()));
        tvTopic.setText(model.getTopic());
        tvDescription.setText(model.getDescription());
        // Concatenating with an empty string turns the like count into text; a bare int passed to
        // setText would be taken as a string resource id.
        tvLike.setText("" + model.getTotalLike());
        tvComment.setText(model.getCommentCount());
        if (model.getIsUserLiked() == 1) {
            ivLike.setImageResource(R.drawable.ic_liked);
        } else {
            ivLike.setImageResource(R.drawable.ic_like);
        }
        // Comments can be turned off per homework; with comment_enable 0 the whole comment control
        // disappears, so taps on it normally arrive only while it is 1.
        if (model.getCommentEnable() == 1) {
            commentLayout.setVisibility(View.VISIBLE);
        } else {
            commentLayout.setVisibility(View.GONE);
        }
        // Pin and comment icons, like the like icon above, reflect the user's own state from the
        // model, so local changes after pin or like requests show once initUI runs.
        if (model.getIsPined() == 0) {
            ivPin.setImageResource(R.drawable.ic_push_pin);
        } else {
            ivPin.setImageResource(R.drawable.ic_pin_added);
        }
        if (model.getIsUserComment() == 0) {
            ivComment.setImageResource(R.drawable.ic_comment);
        } else {
            ivComment.setImageResource(R.drawable.ic_commented);
        }
        // Final submit button state for students and parents, most specific first: complete value
        // 1 shows view submitted, value 2 asks to resubmit, otherwise student_homework_status 1
        // shows view submitted and anything else asks to submit. onClick later compares the button
        // text with these same strings to choose which screen to open, so label and action stay
        // tied.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
            if (model.getIsHomeworkComplete() == 1) {

                btSubmitHomework.setText(ctx.getString(R.string.view_submitted_homework));
                btSubmitHomework.setBackgroundResource(R.drawable.bg_bt_complete);
                btSubmitHomework.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));

            } else {
                if (model.getIsHomeworkComplete() == 2) {
                    btSubmitHomework.setText(ctx.getString(R.string.resubmit));
                    btSubmitHomework.setBackgroundResource(R.drawable.bg_bt_incomplete);
                    btSubmitHomework.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.redPrimary, null));
                } else {
                    if (model.getStudent_homework_status() == 1) {

                        btSubmitHomework.setText(ctx.getString(R.string.view_submitted_homework));
                        btSubmitHomework.setBackgroundResource(R.drawable.bg_bt_complete);
                        btSubmitHomework.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                    } else {
                        btSubmitHomework.setText(ctx.getString(R.string.submit_homework));
                        btSubmitHomework.setBackgroundResource(R.drawable.bg_bt_incomplete);
                        btSubmitHomework.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.redPrimary, null));

                    }
                }

            }
        } else {
            // Other roles always get the view-submitted label, which onClick turns into the list
            // of student submissions.
            btSubmitHomework.setText(ctx.getString(R.string.view_submitted_homework));
            btSubmitHomework.setBackgroundResource(R.drawable.bg_bt_complete);
            btSubmitHomework.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
        }
        // The button appears only for approved homework (approved exactly 1); both inner branches
        // make it visible, whatever the role.
        if (model.getApproved().equals("1")) {
            if(Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")){
                btSubmitHomework.setVisibility(View.VISIBLE);
            }
            else{
                btSubmitHomework.setVisibility(View.VISIBLE);
            }

        } else {
            btSubmitHomework.setVisibility(View.GONE);
        }
        // Must run after the role branches above because it reads btEdit's visibility: delete
        // shows for drafts or whenever editing is offered.
        if (model.getIsDraft() == 1 || btEdit.getVisibility() == View.VISIBLE) {
            ivDelete.setVisibility(View.VISIBLE);
        } else {
            ivDelete.setVisibility(View.GONE);
        }
    }


    /**
     * Routes every tappable control to onClick; tvStatus is wired too but has an effect only while
     * its text is the approve-now string.
     */
    private void initClicks() {
        btEdit.setOnClickListener(this);
        likeLayout.setOnClickListener(this);
        commentLayout.setOnClickListener(this);
        tvStatus.setOnClickListener(this);
        layoutPin.setOnClickListener(this);
        btHomeworkDone.setOnClickListener(this);
        btSubmitHomework.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id; each case matches one view registered in initClicks.
        int id = v.getId();
        switch (id) {
            case R.id.btEdit:
                // Before the model goes into the edit fragment's arguments, the encoded string of
                // every attachment is set empty; this changes the shared model object itself. The
                // edit screen receives the model and from set to hwDetails.
                CreateHomework cHP_btEdit = new CreateHomework();
                Bundle b_btEdit = new Bundle();
                for (int a = 0; a < model.getAttachmentList().size(); a++) {
                    model.getAttachmentList().get(a).setEncodedString("");
                }
                b_btEdit.putSerializable("model", model);
                b_btEdit.putString("from", "hwDetails");
                cHP_btEdit.setArguments(b_btEdit);
                communicator.openFragment(cHP_btEdit, "Homework_Diary");
                break;

            case R.id.likeLayout:
                // Chooses add or remove from the current like flag; offline taps do nothing and
                // show no message. The flag and count change only after the server confirms.
                if (model.getIsUserLiked() == 0) {
                    if (Constants.isOnline(ctx)) {
                        addHomeWorkLike(model, "ADD_LIKE");
                    }
                } else {
                    if (Constants.isOnline(ctx)) {
                        addHomeWorkLike(model, "REMOVE_LIKE");
                    }
                }
                break;
            case R.id.commentLayout:
                // With can_comment 1 the user writes a new comment in a dialog; otherwise the
                // comment list fragment opens with this model and page source DRAWER_HOMEWORK.
                if (model.getCommentEnable() == 1) {
                    commentLayout.setVisibility(View.VISIBLE);
                    if (model.getCanComment() == 1) {
                        showCommentDialog(model);
                    } else {
                        CTComments cTComments = new CTComments();
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("model", model);
                        bundle.putString("PAGE_FROM", "DRAWER_HOMEWORK");
                        cTComments.setArguments(bundle);
                        communicator.openFragment(cTComments, "CTComments");
                    }

                } else {
                    commentLayout.setVisibility(View.GONE);
                }
                break;

            case R.id.tvHomeworkStatus:
                // Only the approve-now label starts approval; the approved and pending labels
                // share this view, and comparing the localised text makes taps on them do nothing.
                if (tvStatus.getText().toString().equalsIgnoreCase(ctx.getString(R.string.approveNow))) {
                    hwApprovalStatusChange(model);
                }
                break;
            case R.id.layoutPin:
                // Draft homework cannot be pinned; for other homework the current pin flag picks
                // pin or unpin.
                if (model.getIsDraft() == 0) {

                    if (model.getIsPined() == 0) {
                        addToPin(model);
                    } else {
                        removeFromPin(model);
                    }
                } else {
                    Toast.makeText(ctx, ctx.getString(R.string.canNotPinDraftHw), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btHomeworkDone:
                // Opens the list of students who completed the homework; nothing happens when
                // offline.
                getCompletedHomeworkList();
                break;
            case R.id.btSubmitHomework:

                // The action follows the label initUI set. Submit or resubmit opens
                // HomeworkSubmitEdit, a student/parent seeing the view label opens
                // ViewSubmittedHomework, and any other role opens the submissions list fragment.
                // Results from the two activities come back to onActivityResult.
                if (ctx.getString(R.string.submit_homework).equalsIgnoreCase(btSubmitHomework.getText().toString().trim())) {
                    startActivityForResult(new Intent(getActivity(), HomeworkSubmitEdit.class).putExtra("model", model), RC_SUBMIT_EDIT_HOMEWORK);
                } else if (ctx.getString(R.string.resubmit).equalsIgnoreCase(btSubmitHomework.getText().toString().trim())) {
                    startActivityForResult(new Intent(getActivity(), HomeworkSubmitEdit.class).putExtra("model", model), RC_SUBMIT_EDIT_HOMEWORK);
                } else if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {
                    startActivityForResult(new Intent(getActivity(), ViewSubmittedHomework.class).putExtra("model", model), RC_VIEW_HOMEWORK);
                } else {
                    HomeworkListWithImages cHP_btEdit2 = new HomeworkListWithImages();
                    Bundle bs = new Bundle();
                    bs.putSerializable("model", model);
                    cHP_btEdit2.setArguments(bs);
                    communicator.openFragment(cHP_btEdit2, "HomeworkListWithImages");
                }
                break;
            case R.id.ivDelete:
                showDeleteDialog();
                break;

        }
    }

    /**
     * Asks for confirmation in a dialog that neither the back key nor an outside tap dismisses.
     * Yes starts the delete request and closes the dialog at once; no just closes it.
     */
    public void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_delete_account, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final TextView tvText = view.findViewById(R.id.tvText);
        final TextView btYes = view.findViewById(R.id.btYes);
        final TextView btNo = view.findViewById(R.id.btNo);
        tvText.setText(ctx.getString(R.string.deleteHwText));
        btYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteHomework(model);
                dialog.dismiss();
            }
        });
        btNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts the homework id to the delete endpoint, and does nothing when offline. On error 0 the
     * user is told, the host navigates back, and list screens are told to reload. Otherwise the
     * server's errmsg, or a generic message, is shown.
     */
    private void deleteHomework(HomeworkModel model) {
        if (Constants.isOnline(ctx)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("hid", model.getId());
                if (deleteHwCall != null && !deleteHwCall.isCancelled()) {
                    deleteHwCall.cancel(true);
                }
                // The progress dialog is shown only while the activity exists and is not
                // finishing; both callbacks dismiss it only if it is showing, so the skipped case
                // needs no extra handling.
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if ((getActivity() != null) && (!getActivity().isFinishing())) {
                    dialog.show();
                }
                deleteHwCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String resp = response.getResponseBody();
                            try {
                                JSONObject object = new JSONObject(resp);
                                // A reply without an integer error field throws JSONException,
                                // which is only logged, so the user sees no message.
                                int errorCode = object.getInt("error");
                                if (errorCode == 0) {
                                    Toast.makeText(ctx, "Homework successfully deleted!", Toast.LENGTH_SHORT).show();
                                    communicator.goBack();
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_LIST_UPDATED"));
                                } else {
                                    String errorMsg;
                                    if (object.has("errmsg")) {
                                        errorMsg = object.getString("errmsg");
                                    } else {
                                        errorMsg = ctx.getString(R.string.something_went_wrong);
                                    }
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
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
                deleteHwCall.execute(BackEnd.DELETE_HOMEWORK_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "deleteJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Sends the homework id to one like endpoint for both adding and removing; action is not sent
     * and only tells the success handler which way to move the local count. No progress dialog is
     * shown.
     */
    private void addHomeWorkLike(final HomeworkModel homeworkModel, final String action) {
        JSONObject object = new JSONObject();
        try {
            object.put("hid", homeworkModel.getId());
            Log.e("School eDiary", "addHomeworkLike: " + object.toString() + " URl: " + BackEnd.ADD_HOME_WORK_LIKE_URL());
            if (addHomeWorkLikeCall != null && !addHomeWorkLikeCall.isCancelled()) {
                addHomeWorkLikeCall.cancel(true);
            }
            addHomeWorkLikeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String resp = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(resp);
                            int errorCode = object.getInt("error");
                            if (errorCode == 0) {
                                // Local state changes only when response equals success. The count
                                // then moves by one, the flag flips, initUI redraws, and lists are
                                // told to reload. Example: total 4 and not liked becomes 5 and
                                // liked; total 5 and liked becomes 4 and not liked.
                                String status = object.getString("response");
                                if (status.equals("success")) {
                                    if (action.equalsIgnoreCase("ADD_LIKE")) {
                                        homeworkModel.setTotalLike(homeworkModel.getTotalLike() + 1);
                                        homeworkModel.setIsUserLiked(1);
                                    } else {
                                        homeworkModel.setTotalLike(homeworkModel.getTotalLike() - 1);
                                        homeworkModel.setIsUserLiked(0);
                                    }
                                    initUI();
                                    LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_LIST_UPDATED"));
                                }
                            } else {
                                String errorMsg;
                                if (object.has("errmsg")) {
                                    errorMsg = object.getString("errmsg");
                                } else {
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                }
                                // When the error message equals the onlyStudentCanLike string, the
                                // list of who liked is fetched and shown instead of a toast, so
                                // roles that cannot like get that list from the same tap.
                                if (errorMsg.equalsIgnoreCase(ctx.getString(R.string.onlyStudentCanLike))) {
                                    showWhoLiked();
                                } else {
                                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (JSONException e) {
                            // Parse errors here are only printed; the screen stays unchanged.
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                }
            });
            addHomeWorkLikeCall.execute(BackEnd.ADD_HOME_WORK_LIKE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for a comment in a dialog that only its buttons close. OK with empty text does nothing
     * and keeps the dialog open; otherwise, after 240 ms, the trimmed text is posted and the
     * dialog closed. Cancel also closes after 240 ms.
     */
    private void showCommentDialog(final HomeworkModel model) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = getLayoutInflater().inflate(R.layout.dialog_comment, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final EditText etComment = view.findViewById(R.id.etComment);
        TextView btOk = view.findViewById(R.id.btOk);
        TextView btCancel = view.findViewById(R.id.btCancel);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(etComment.getText())) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            postComment(model, etComment.getText().toString().trim());
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                    }, 240);
                }

            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                    }
                }, 240);
            }
        });

    }

    /**
     * The comment is URL-encoded as UTF-8 before going into the JSON body, so spaces become plus
     * signs and non-ASCII characters become percent escapes; for example a b becomes a+b. The
     * UnsupportedEncodingException branch cannot be reached for UTF-8, which every Java platform
     * supports.
     */
    private void postComment(HomeworkModel model, String comment) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hid", model.getId());
            jsonObject.put("description", URLEncoder.encode(comment, "UTF-8"));
            if (postCommentCall != null && !postCommentCall.isCancelled()) {
                postCommentCall.cancel(true);
            }
            Log.e("School eDiary", "postCommentJson" + jsonObject.toString() + " " + "postCommentUrl:" + BackEnd.postCommentToNoticeUrl());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                dialog.show();
            }
            postCommentCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String resp = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(resp);
                            int errorCode = object.getInt("error");
                            if (errorCode == 0) {
                                Toast.makeText(ctx, "Comment posted successfully", Toast.LENGTH_SHORT).show();
                                // After a successful post the homework is reloaded rather than
                                // patched locally, which brings back the new comment count and the
                                // user's comment icon. It uses the fragment's model id; onClick
                                // passes that same object as the parameter.
                                getSingleHomeWork(HomeworkDetails.this.model.getId());
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_LIST_UPDATED"));
                            } else {
                                String errorMsg;
                                if (object.has("errmsg")) {
                                    errorMsg = object.getString("errmsg");
                                } else {
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                }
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
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postCommentCall.execute(BackEnd.ADD_COMMENT_HOME_WORK_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void downloadClick(AttachmentModel attachmentModel, int position) {
        attachPos = position;
        // The request code must match the check in onRequestPermissionsResult. attachPos remembers
        // which attachment to download once permission is granted.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        } else {
            // With permission held, a PDF already on the device (isPdfFileDownloaded non-null) is
            // opened directly, while other PDFs and all other types are downloaded. The check is a
            // case-insensitive contains, so any extension containing pdf counts.
            if (attachmentModel.getExtension().toLowerCase().contains("pdf")) {
                if (Constants.isPdfFileDownloaded(attachmentModel.getFileUrl()) != null) {
                    Constants.openFile(Constants.isPdfFileDownloaded(attachmentModel.getFileUrl()), ctx);
                } else {
                    Constants.downloadFile(ctx, attachmentModel);
                }
            } else {
                Constants.downloadFile(ctx, attachmentModel);
            }
        }
    }

    @Override
    public void onItemClicked(int position) {
        // A negative position such as -1 is ignored.
        if (position > -1) {
            String ext = model.getAttachmentList().get(position).getExtension();
            if (ext.equalsIgnoreCase(".jpeg") || ext.equalsIgnoreCase(".jpg") || ext.equalsIgnoreCase(".png")) {
                List<AttachmentModel> list1 = new ArrayList<>();
                for (int b = 0; b < model.getAttachmentList().size(); b++) {
                    String ext1 = model.getAttachmentList().get(b).getExtension();
                    if (ext1.equalsIgnoreCase(".jpeg") || ext1.equalsIgnoreCase(".jpg") || ext1.equalsIgnoreCase(".png")) {
                        list1.add(model.getAttachmentList().get(b));
                    }
                }
                if (list1.size() > 0) {
                    startActivity(new Intent(ctx, AttachmentPhotoViewer.class).putExtra("list", (Serializable) list1).putExtra("pos", list1.indexOf(model.getAttachmentList().get(position))));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Constants.downloadFile(ctx, model.getAttachmentList().get(attachPos));
            } else {
                Toast.makeText(ctx, R.string.download_write_permission_denied, Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Pins the homework for the active session by posting section homework, its id and status 1.
     * removeFromPin posts the same body with status 0 to the same URL. Success sets the model's
     * pin flag and redraws.
     */
    private void addToPin(final HomeworkModel model) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("section", "homework");
            jsonObject.put("section_id", model.getId());
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("status", "1");
            if (postPinCall != null && !postPinCall.isCancelled()) {
                postPinCall.cancel(true);
            }
            Log.e("School eDiary", "addToPinJson: " + jsonObject.toString() + " addToPinUrl: " + BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                dialog.show();
            }
            postPinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String resp = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(resp);
                            int errorCode = object.getInt("error");
                            if (errorCode == 0) {
                                // The flag is set before initUI so the redraw shows the pinned
                                // icon.
                                model.setIsPined(1);
                                initUI();
                                Toast.makeText(ctx, "Homework pined successfully", Toast.LENGTH_SHORT).show();
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_LIST_UPDATED"));
                            } else {
                                String errorMsg;
                                if (object.has("errmsg")) {
                                    errorMsg = object.getString("errmsg");
                                } else {
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                }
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

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            postPinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "addToPinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Mirror of addToPin with status 0; on success the flag returns to 0 and initUI shows the
     * unpinned icon.
     */
    private void removeFromPin(final HomeworkModel model) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("section", "homework");
            jsonObject.put("section_id", model.getId());
            jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
            jsonObject.put("status", "0");
            if (removePinCall != null && !removePinCall.isCancelled()) {
                removePinCall.cancel(true);
            }
            Log.e("School eDiary", "removePinJson: " + jsonObject.toString() + " removePinUrl: " + BackEnd.ADD_TO_PIN_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                dialog.show();
            }
            removePinCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String resp = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(resp);
                            int errorCode = object.getInt("error");
                            if (errorCode == 0) {
                                Toast.makeText(ctx, "Homework unpin successfully", Toast.LENGTH_SHORT).show();
                                model.setIsPined(0);
                                initUI();
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_LIST_UPDATED"));
                            } else {
                                String errorMsg;
                                if (object.has("errmsg")) {
                                    errorMsg = object.getString("errmsg");
                                } else {
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                }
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
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            removePinCall.execute(BackEnd.ADD_TO_PIN_URL());
        } catch (JSONException e) {
            Log.i("School eDiary", "removePinJSonEx: " + e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    /**
     * Approves the homework by posting its id with status 1. Success changes only the status label
     * and hides edit; model's approved value stays as it was. A later initUI call therefore draws
     * from that stored value until the next refresh replaces it.
     */
    private void hwApprovalStatusChange(final HomeworkModel model) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hid", model.getId());
            jsonObject.put("status", "1");
            if (approvalStatusChangeCall != null && !approvalStatusChangeCall.isCancelled()) {
                approvalStatusChangeCall.cancel(true);
            }
            Log.e("School eDiary", "approvalStatusJson" + jsonObject.toString() + " " + "postCommentUrl:" + BackEnd.CT_HW_APPROVAL_STATUS_CHANGE_URL());
            final Dialog dialog = Constants.getProgressDialog(ctx, "");
            if ((getActivity() != null) && (!getActivity().isFinishing())) {
                dialog.show();
            }
            approvalStatusChangeCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onSuccess: " + response.toString());
                        String resp = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(resp);
                            int errorCode = object.getInt("error");
                            if (errorCode == 0) {
                                Toast.makeText(ctx, "Homework successfully approved!", Toast.LENGTH_SHORT).show();
                                // The label keeps its click listener, but onClick ignores it once
                                // the text is no longer the approve-now string.
                                tvStatus.setText(ctx.getString(R.string.approved));
                                tvStatus.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.lightGreenDark, null));
                                tvStatus.setBackgroundColor(ResourcesCompat.getColor(ctx.getResources(), R.color.white, null));
                                btEdit.setVisibility(View.GONE);
                                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_LIST_UPDATED"));
                            } else {
                                String errorMsg;
                                if (object.has("errmsg")) {
                                    errorMsg = object.getString("errmsg");
                                } else {
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                }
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
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            approvalStatusChangeCall.execute(BackEnd.CT_HW_APPROVAL_STATUS_CHANGE_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "postCommentJsonEx: " + e.getLocalizedMessage());
        }
    }

    // Loads the full homework details and refreshes the screen
    private void getSingleHomeWork(String hid) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("hid", hid);

            // Each call replaces a pending refresh, so quick successive reloads, such as one after
            // a comment and one after a returning activity, leave only the last one reporting.
            if (singleHomeworkEditCallTeacher != null && !singleHomeworkEditCallTeacher.isCancelled()) {
                singleHomeworkEditCallTeacher.cancel(true);
            }
            singleHomeworkEditCallTeacher = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    if (response != null) {
                        String resp = response.getResponseBody();
                        try {
                            JSONObject object = new JSONObject(resp);
                            int error = object.getInt("error");
                            // Fields are copied one by one into the existing model. Each getString
                            // or getInt throws JSONException when its key is missing, which stops
                            // parsing midway: fields already copied stay changed, initUI is not
                            // called, and no HOMEWORK_SEEN broadcast is sent.
                            if (error == 0) {
                                JSONObject object1 = object.getJSONObject("response");
                                model.setId(object1.getString("id"));
                                model.setIsPined(object1.getInt("pin_enabled"));
                                model.setAssignmentDate(object1.getString("assignment_date"));
                                model.setSubmissionDate(object1.getString("submission_date"));
                                model.setClassCode(object1.getString("class_code"));
                                model.setSubject(object1.getString("subject"));
                                model.setPageNo(object1.getString("page_no"));
                                model.setChapterNo(object1.getString("chapter_no"));
                                model.setDescription(object1.getString("description"));
                                model.setGivenBy(object1.getString("created_by"));
                                model.setTopic(object1.getString("topic"));
                                model.setApproved(object1.getString("approved"));
                                model.setApprovedBy(object1.getString("approve_by"));
                                model.setCanApprove(object1.getInt("can_approve"));
                                model.setHwAssignementEditDate(object1.getString("assigment_date_edit"));
                                model.setHwSubmissionEditDate(object1.getString("submission_date_edit"));
                                model.setStudent_homework_id(object1.getString("homework_submitted_id"));
                                model.setIsHomeworkComplete(object1.getInt("is_homework_complete"));
                                model.setStudent_homework_status(object1.getInt("student_homework_status"));


                                // getString turns a JSON null into the text null, so that case is
                                // stored as not a draft (0); otherwise is_draft must parse as an
                                // integer.
                                if (!object1.getString("is_draft").equalsIgnoreCase("null")) {
                                    model.setIsDraft(object1.getInt("is_draft"));
                                } else {
                                    model.setIsDraft(0);

                                }
                                // Attachments are rebuilt from documents, replacing the earlier
                                // list, with name, extension and file URL only.
                                List<AttachmentModel> attachmentModels = new ArrayList<>();
                                JSONArray attachmentArr = object1.getJSONArray("documents");
                                Log.e("attachmentArr", "" + attachmentArr.length());
                                int count = attachmentArr.length();
                                if (count != 0) {
                                    for (int b = 0; b < count; b++) {
                                        AttachmentModel attachmentModel = new AttachmentModel();
                                        attachmentModel.setName(attachmentArr.getJSONObject(b).getString("oname"));
                                        attachmentModel.setExtension(attachmentArr.getJSONObject(b).getString("ext"));
                                        attachmentModel.setFileUrl(attachmentArr.getJSONObject(b).getString("file_url"));
                                        attachmentModels.add(attachmentModel);
                                    }
                                }
                                model.setAttachmentList(attachmentModels);
                                // Students are rebuilt with id and name only.
                                List<StudentModel> studentModels = new ArrayList<>();
                                JSONArray studentArr = object1.getJSONArray("students");
                                int cnt = studentArr.length();
                                for (int a = 0; a < cnt; a++) {
                                    JSONObject sJsonObject = studentArr.getJSONObject(a);
                                    StudentModel studentModel = new StudentModel();
                                    studentModel.setId(sJsonObject.getString("id"));
                                    studentModel.setName(sJsonObject.getString("name"));
                                    studentModels.add(studentModel);
                                }
                                model.setStudentList(studentModels);
                                model.setCommentEnable(object1.getInt("comment_enable"));
                                List<CommentModel> commentModels = new ArrayList<>();
                                JSONArray commentArr = object1.getJSONArray("comment");
                                Log.e("commentArr", "" + commentArr.length());
                                // Each comment carries its author, time, edit and delete
                                // permissions, and its replies.
                                for (int c = 0; c < commentArr.length(); c++) {
                                    JSONObject sJsonObject = commentArr.getJSONObject(c);

                                    CommentModel commentModel = new CommentModel();
                                    commentModel.setCommentId(sJsonObject.getString("id"));
                                    commentModel.setDescription(sJsonObject.getString("description"));
                                    commentModel.setUserId(sJsonObject.getJSONObject("user").getString("id"));
                                    commentModel.setUserName(sJsonObject.getJSONObject("user").getString("name"));
                                    commentModel.setTime(sJsonObject.getString("time"));
                                    commentModel.setCanCommentEdit(sJsonObject.getInt("can_comment_edit"));
                                    commentModel.setCanCommentDelete(sJsonObject.getInt("can_comment_delete"));

                                    JSONArray replyArr = sJsonObject.getJSONArray("reply");
                                    int count1 = replyArr.length();
                                    List<ReplyModel> replyModels = new ArrayList<>();
                                    Log.e("replyArr", "" + replyModels.size());

                                    for (int d = 0; d < count1; d++) {
                                        JSONObject replycJsonObject = replyArr.getJSONObject(d);
                                        ReplyModel replyModel = new ReplyModel();

                                        replyModel.setReplyId(replycJsonObject.getString("id"));
                                        replyModel.setReplyDescription(replycJsonObject.getString("description"));
                                        replyModel.setRepliedBy(replycJsonObject.getJSONObject("user").getString("name"));
                                        // setReplyTime is called twice, so the stored time is
                                        // updated_at.
                                        replyModel.setReplyTime(replycJsonObject.getString("created_at"));
                                        replyModel.setReplyTime(replycJsonObject.getString("updated_at"));
                                        replyModels.add(replyModel);
                                    }
                                    commentModel.setList(replyModels);
                                    commentModels.add(commentModel);
                                }
                                model.setCommentList(commentModels);

                                model.setCanReply(object1.getInt("can_reply"));
                                model.setTotalLike(object1.getInt("total_like"));
                                model.setIsUserLiked(object1.getInt("is_user_liked"));
                                model.setIsUserComment(object1.getInt("is_user_comment"));
                                model.setCanComment(object1.getInt("can_comment"));
                                model.setDocumentCount(object1.getString("documents_count"));
                                model.setCommentCount(object1.getString("comment_count"));

                                // These two labels are set only here, not in initUI, so they show
                                // the values from the latest refresh.
                                tvHwDone.setText(object1.getString("homework_completed_count"));
                                tvHomeworkClassCode.setText(object1.getString("class_code"));

                                // A new layout manager and adapter over the new attachment list
                                // are set on every refresh; the adapter reports taps back to this
                                // fragment.
                                rvAttachments.setLayoutManager(new LinearLayoutManager(ctx));
                                RvDetailsAttachmentAdapter adapter = new RvDetailsAttachmentAdapter(model.getAttachmentList(), HomeworkDetails.this);
                                rvAttachments.setAdapter(adapter);

                                // Redraw after the model is fully updated, so role-based controls
                                // and the deadline use server values.
                                initUI();


                            }
                            // Sent whenever the reply's error field could be read, even when it is
                            // non-zero, with the list position from the pos argument.
                            LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_SEEN").putExtra("pos", hwIndex));

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccess: JE " + e.getLocalizedMessage());
                        }

                    }
                }

                @Override
                public void onFailure(Response response) {
                    // A failure with a null response stays silent.
                    if (response != null) {
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                }
            });
            singleHomeworkEditCallTeacher.execute(BackEnd.GET_SINGLE_HOMEWORK_URL());
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("School eDiary", "getGetHomeWorkListJsonEx: " + e.getLocalizedMessage());
        }
    }

    /**
     * Fetches who liked this homework, sending type hw with the homework id and class code, and
     * shows the result in a dialog with the Like column header. Nothing happens when offline.
     */
    private void showWhoLiked() {
        if (Constants.isOnline(ctx)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("type", "hw");
                jsonObject.put("object_id", model.getId());
                jsonObject.put("class_code", model.getClassCode());
                Log.e("School eDiary", "showWhoLiked: " + jsonObject.toString() + " URl: " + BackEnd.SHOW_LIKED_STUDENT_URL());
                if (showWhoLikedCall != null && !showWhoLikedCall.isCancelled()) {
                    showWhoLikedCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if ((getActivity() != null) && (!getActivity().isFinishing())) {
                    dialog.show();
                }
                showWhoLikedCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String resp = response.getResponseBody();
                            try {
                                JSONObject object = new JSONObject(resp);
                                int errorCode = object.getInt("error");
                                if (errorCode == 0) {
                                    // Each entry maps to a WhoLikedModel; a missing key aborts the
                                    // whole list, which is only logged.
                                    JSONArray array = object.getJSONArray("response");
                                    int length = array.length();
                                    List<WhoLikedModel> list = new ArrayList<>();
                                    for (int a = 0; a < length; a++) {
                                        WhoLikedModel whoLikedModel = new WhoLikedModel();
                                        whoLikedModel.setId(array.getJSONObject(a).getString("id"));
                                        whoLikedModel.setClassName(array.getJSONObject(a).getString("class"));
                                        whoLikedModel.setSec(array.getJSONObject(a).getString("section"));
                                        whoLikedModel.setRoll(array.getJSONObject(a).getString("roll"));
                                        whoLikedModel.setName(array.getJSONObject(a).getString("name"));
                                        whoLikedModel.setIsLike(array.getJSONObject(a).getString("like"));
                                        whoLikedModel.setIsSeen(array.getJSONObject(a).getInt("is_seen"));
                                        list.add(whoLikedModel);
                                    }
                                    showWhoLikedDialog(list, "like");
                                } else {
                                    String errorMsg;
                                    if (object.has("errmsg")) {
                                        errorMsg = object.getString("errmsg");
                                    } else {
                                        errorMsg = ctx.getString(R.string.something_went_wrong);
                                    }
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
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
                showWhoLikedCall.execute(BackEnd.SHOW_LIKED_STUDENT_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addHWLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * Shows the students who submitted, reusing the who-liked dialog layout with its own header
     * and a Status column; both buttons just close it.
     */
    private void showWhoSubmittedHWDialog(List<WhoSubmittedHWModel> list) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_who_liked, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tvHeader = view.findViewById(R.id.tvHeader);
        tvHeader.setText(getString(R.string.submitted_homework_list));
        TextView tvLike = view.findViewById(R.id.tvLike);
        tvLike.setText("Status");
        RecyclerView rvWhoLiked = view.findViewById(R.id.rvWhoLiked);
        TextView btOk = view.findViewById(R.id.btOk);
        TextView btCancel = view.findViewById(R.id.btCancel);
        rvWhoLiked.setLayoutManager(new LinearLayoutManager(ctx));
        WhoSubmittedHWAdapter adapter = new WhoSubmittedHWAdapter(list, ctx);
        rvWhoLiked.setAdapter(adapter);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * type selects the column header: like, in any case, gives Like and anything else gives
     * Status; the same type is passed on to WhoLikedAdapter.
     */
    private void showWhoLikedDialog(List<WhoLikedModel> list, String type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = LayoutInflater.from(ctx).inflate(R.layout.dialog_who_liked, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        TextView tvLike = view.findViewById(R.id.tvLike);
        if (type.equalsIgnoreCase("like")) {
            tvLike.setText("Like");
        } else {
            tvLike.setText("Status");
        }
        RecyclerView rvWhoLiked = view.findViewById(R.id.rvWhoLiked);
        TextView btOk = view.findViewById(R.id.btOk);
        TextView btCancel = view.findViewById(R.id.btCancel);
        rvWhoLiked.setLayoutManager(new LinearLayoutManager(ctx));
        WhoLikedAdapter adapter = new WhoLikedAdapter(list, ctx, type);
        rvWhoLiked.setAdapter(adapter);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts the homework id and active session code and shows the returned student list; nothing
     * happens when offline.
     */
    private void getCompletedHomeworkList() {
        if (Constants.isOnline(ctx)) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("hid", model.getId());
                jsonObject.put("session_code", Constants.appData.getActiveSessionCode());
                Log.e("School eDiary", "showCompletedHw: " + jsonObject.toString() + " URl: " + BackEnd.GET_COMPLETED_HW_LIST_URL());
                if (completedHwCall != null && !completedHwCall.isCancelled()) {
                    completedHwCall.cancel(true);
                }
                final Dialog dialog = Constants.getProgressDialog(ctx, "");
                if ((getActivity() != null) && (!getActivity().isFinishing())) {
                    dialog.show();
                }
                completedHwCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", jsonObject.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (response != null) {
                            Log.e("School eDiary", "onSuccess: " + response.toString());
                            String resp = response.getResponseBody();
                            try {
                                JSONObject object = new JSONObject(resp);
                                int errorCode = object.getInt("error");
                                if (errorCode == 0) {
                                    JSONObject object1 = object.getJSONObject("response");
                                    // Each entry of studnet_list is converted by Gson, which fills
                                    // WhoSubmittedHWModel fields from JSON keys with matching
                                    // names unless the class maps them otherwise.
                                    JSONArray array = object1.getJSONArray("studnet_list");
                                    int length = array.length();
                                    List<WhoSubmittedHWModel> list = new ArrayList<>();
                                    for (int a = 0; a < length; a++) {
                                        Gson gson = new Gson();
                                        WhoSubmittedHWModel model1 = gson.fromJson(array.getJSONObject(a).toString(), WhoSubmittedHWModel.class);
                                        list.add(model1);
                                    }
                                    showWhoSubmittedHWDialog(list);
                                } else {
                                    String errorMsg;
                                    if (object.has("errmsg")) {
                                        errorMsg = object.getString("errmsg");
                                    } else {
                                        errorMsg = ctx.getString(R.string.something_went_wrong);
                                    }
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
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        Log.e("School eDiary", "onFailure: " + response.toString());
                        Toast.makeText(ctx, ctx.getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    }
                });
                completedHwCall.execute(BackEnd.GET_COMPLETED_HW_LIST_URL());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e("School eDiary", "addHWLikeJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when one of the two submission activities returns RESULT_OK; cancelled
        // returns change nothing. The reload uses hwId from the arguments rather than model's id,
        // so that argument must be set for this refresh.
        if (requestCode == RC_VIEW_HOMEWORK || requestCode == RC_SUBMIT_EDIT_HOMEWORK) {
            if (resultCode == Activity.RESULT_OK) {
                getSingleHomeWork(hwId);
                // Lists are told to reload too, since a submission changes the item's status
                // there.
                LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("HOMEWORK_LIST_UPDATED"));
            }
        }
    }
}
