/*
 * Builds the post-login home screen: a grid of tiles whose visible panel and styling depend on the
 * role stored in Constants.appData, and whose taps open other fragments through the host's
 * Communicator. The root view is inflated once and cached, so setup, the session request, the
 * birthday check and the receiver registration happen once per fragment instance. The host's
 * drawer and action bar, however, are reset on every onCreateView. Taps go through onClick, which
 * checks per-feature permission flags against "1" and, for staff, may first show a view-or-create
 * or marks-entry dialog. The birthday flow chains checkBirthday, showBirthdayDialog and
 * updateBirthdayStatus, each request held in its own AsyncCall field.
 */
package com.obnomex.schoolediary.Fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.ClassDiaryModel;
import com.obnomex.schoolediary.Models.HomeworkModel;
import com.obnomex.schoolediary.Models.NoticeBoardModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for every tile and header icon wired in initClicks, so all navigation
 * from this screen passes through the single onClick switch on view id.
 */
public class FragNewHome extends Fragment implements View.OnClickListener {

    /**
     * Root view inflated on the first onCreateView and reused afterwards; a non-null value is what
     * stops the setup block from running again.
     */
    View view;
    /**
     * Host activity cast in onAttach; every navigation and action-bar change goes through it, and
     * the fragment lifecycle sets it before onCreateView runs.
     */
    Communicator comm;
    /**
     * Context captured in onAttach and used for toasts, dialogs, resources and the
     * LocalBroadcastManager lookups in onResume and onDestroy.
     */
    private Context ctx;
    private LinearLayout llNotice,llHw,llCd,llCtFeeds, llCtLeaveApplication, llCtProfile,llCtTimeTable,llCtAttendance, llCtMarksEntry, llCtApproval, llSpProfile,llSpTimeTable, llSpFees, llCtLiveClasses,llCtSt,llSp,llStdAttendance, llSpAcademicReport, llSpLIveClasses, llSpBusTracking,llSpFeeds,llSpApplyForLeave,llSpAttendance;
    private ImageView ivExit;
    private TextView tvName,tvSchoolName, tvApproval, tvMarksEntry;
    private ImageView ivImage,ivPin,ivNotification, ivMarksEntry, ivApproval;
    private final String selection = "";
    private RadioButton rb;
    /**
     * Set to true at the end of initView; the broadcast receiver checks it so updateUI never
     * touches view fields that are still null.
     */
    private boolean allViewInitiated = false;

    /**
     * Each field keeps the most recent request of its kind, so the matching method can cancel an
     * earlier unfinished one before starting a new one.
     */
    private AsyncCall postGetSessionCall, birthdayCall, updateBirthdayCall;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        // The cast throws ClassCastException at attach time if the host does not implement
        // Communicator, instead of failing later at the first tap.
        comm = (Communicator) context;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent on every resume, including each return from a fragment opened here; whatever
        // handles this action is registered elsewhere.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("CHECK_IF_USER_IS_BLOCKED"));
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        // The receiver is registered once, with the cached view, so it stays until the fragment
        // is destroyed.
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(receiver);
        super.onDestroy();
    }

    /**
     * The framework needs a public no-argument constructor to recreate the fragment after a
     * configuration change or process restart.
     */
    public FragNewHome() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (view==null)
        {
            // attachToRoot is false because the fragment manager adds the returned view to the
            // container itself.
            view = inflater.inflate(R.layout.fragment_frag_new_home, container, false);
            initView();
            initClicks();
            Log.e("fcmToken",Constants.appData.getFcmToken());
            // When offline, the session request is skipped and any session name, code and rcode
            // stored earlier stay as they are; the birthday check below is sent regardless of
            // connectivity.
            if (Constants.isOnline(ctx)){
                postGetSession();
            }
            // Only STUDENT_PARENT sends userType "student"; every other role, for example
            // CLASS_TEACHER or SUBJECT_TEACHER, sends "staff".
            if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")){
                checkBirthday("student");
            }else {
                checkBirthday("staff");
            }
            // Must run after initView, which fills every view field this method reads.
            updateUI();
            // Registered after updateUI, so later USER_INFO_UPDATED broadcasts refresh the name,
            // school and role styling.
            LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter("USER_INFO_UPDATED"));
        }
        // These run on every onCreateView, not just the first, so coming back to the cached view
        // still restores the drawer, action bar type 0 and the home title on the host.
        comm.setDrawerEnabled(true);
        comm.setActionBarType(0);
        comm.setActionBarText(getString(R.string.home));

        return view;
    }

    /**
     * Shows one of two tile panels by role: llSp for STUDENT_PARENT, llCtSt for every other role.
     * It then styles the marks-entry and approval tiles and fills the header. It is called from
     * onCreateView and again from the receiver, and a repeated call gives the same result because
     * it only sets visibility, text and images.
     */
    private void updateUI(){
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")){
            llSp.setVisibility(View.VISIBLE);
            llCtSt.setVisibility(View.GONE);
        }else {
            llSp.setVisibility(View.GONE);
            llCtSt.setVisibility(View.VISIBLE);

            // A SUBJECT_TEACHER gets only the marks-entry styling here; other staff roles also get
            // an approval style, which the role check further down sets again.
            if (Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")){
                ivMarksEntry.setImageResource(R.drawable.ic_marks_entry);
                tvMarksEntry.setTextColor(ctx.getResources().getColor(R.color.blueGreyPrimary));
            }else {
                ivApproval.setImageResource(R.drawable.bg_at_late);
                tvApproval.setTextColor(ctx.getResources().getColor(R.color.blueGreyPrimary));

                ivMarksEntry.setImageResource(R.drawable.ic_marks_entry);
                tvMarksEntry.setTextColor(ctx.getResources().getColor(R.color.blueGreyPrimary));
            }
        }

        tvName.setText(Constants.appData.getName());
        tvSchoolName.setText(Constants.appData.getSchoolName());
        // An empty school image string skips loading and leaves ivImage as it is; a failed load
        // shows ic_school_place_holder.
        if (!Constants.appData.getSchoolImage().equalsIgnoreCase(""))
            Picasso.get().load(Constants.appData.getSchoolImage()).error(R.drawable.ic_school_place_holder).into(ivImage);

        // Runs for every role, including STUDENT_PARENT, and fixes the approval tile's final look:
        // greyed ic_approval_disable with blueGreyLight text for SUBJECT_TEACHER, matching onClick
        // ignoring that tile for this role, and ic_feedback with blueGreyPrimary text for all
        // others.
        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
            ivApproval.setImageResource(R.drawable.ic_approval_disable);
            tvApproval.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.blueGreyLight, null));

        }else {
            ivApproval.setImageResource(R.drawable.ic_feedback);
            tvApproval.setTextColor(ResourcesCompat.getColor(ctx.getResources(), R.color.blueGreyPrimary, null));
        }
    }

    /**
     * Looks up the tiles of both panels regardless of role, because updateUI only toggles panel
     * visibility and may switch it later when user info changes.
     */
    private void initView(){
        tvName = view.findViewById(R.id.tvName);
        tvSchoolName = view.findViewById(R.id.tvSchoolName);

        ivImage = view.findViewById(R.id.ivImage);
        llNotice = view.findViewById(R.id.llNotice);

        llCtFeeds = view.findViewById(R.id.llCtFeeds);
        llCtLeaveApplication = view.findViewById(R.id.llCtLeaveApplication);
        llCtProfile = view.findViewById(R.id.llCtProfile);
        llHw = view.findViewById(R.id.llHw);
        llCd = view.findViewById(R.id.llCd);

        llCtSt = view.findViewById(R.id.llCtSt);
        llSp = view.findViewById(R.id.llSp);
        llCtLiveClasses=view.findViewById(R.id.llCtLiveClasses);
        llCtAttendance = view.findViewById(R.id.llCtAttendance);
        llStdAttendance = view.findViewById(R.id.llStdAttendance);
        llCtTimeTable = view.findViewById(R.id.llCtTimeTable);
        llCtMarksEntry = view.findViewById(R.id.llCtMarksEntry);
        llCtApproval = view.findViewById(R.id.llCtApproval);

        llSpProfile = view.findViewById(R.id.llSpMyProfile);
        llSpTimeTable = view.findViewById(R.id.llSpTimeTable);
        llSpAttendance = view.findViewById(R.id.llSpAttendance);
        llSpFees = view.findViewById(R.id.llSpFees);
        llSpAcademicReport = view.findViewById(R.id.llSpAcademicReport);
        llSpLIveClasses = view.findViewById(R.id.llSpLiveClasses);
        llSpFeeds = view.findViewById(R.id.llSpFeeds);
        llSpApplyForLeave = view.findViewById(R.id.llSpApplyForLeave);
        llSpBusTracking = view.findViewById(R.id.llSpBusTracking);

        ivPin = view.findViewById(R.id.ivPin);
        ivNotification = view.findViewById(R.id.ivNotification);
        ivExit = view.findViewById(R.id.ivExit);
        ivApproval = view.findViewById(R.id.ivApproval);
        ivMarksEntry = view.findViewById(R.id.ivMarksEntry);
        tvApproval = view.findViewById(R.id.tvApproval);
        tvMarksEntry = view.findViewById(R.id.tvMarksEntry);

        allViewInitiated = true;
    }
    /**
     * Tiles in the hidden panel keep their listener but cannot be tapped while their panel is
     * GONE.
     */
    private void initClicks(){
        llNotice.setOnClickListener(this);
        llHw.setOnClickListener(this);
        llCd.setOnClickListener(this);

        llCtLiveClasses.setOnClickListener(this);
        llCtFeeds.setOnClickListener(this);
        llCtProfile.setOnClickListener(this);
        llCtLeaveApplication.setOnClickListener(this);
        llCtAttendance.setOnClickListener(this);
        llStdAttendance.setOnClickListener(this);
        llCtTimeTable.setOnClickListener(this);
        llCtMarksEntry.setOnClickListener(this);
        llCtApproval.setOnClickListener(this);

        llSpProfile.setOnClickListener(this);
        llSpTimeTable.setOnClickListener(this);
        llSpAcademicReport.setOnClickListener(this);
        llSpBusTracking.setOnClickListener(this);
        llSpApplyForLeave.setOnClickListener(this);
        llSpAttendance.setOnClickListener(this);
        llSpFees.setOnClickListener(this);
        llSpFeeds.setOnClickListener(this);
        llSpLIveClasses.setOnClickListener(this);

        ivPin.setOnClickListener(this);
        ivNotification.setOnClickListener(this);
        ivExit.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){

            case R.id.llNotice:
                // Permission flags are strings compared case-insensitively with "1"; any other
                // value, such as "0", shows the permission-disabled toast instead of navigating.
                if (Constants.appData.getNoticeBoardPermission().equalsIgnoreCase("1")){
                    // STUDENT_PARENT and SUBJECT_TEACHER go straight to the notice list; any other
                    // role, for example CLASS_TEACHER, gets the view-or-create dialog with View
                    // preselected.
                    if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT") || Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")){
                        comm.openFragment(new NoticeBoard(),"Notice Board");
                    }else {
                        showDialog("notice");
                    }
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llHw:
                if (Constants.appData.getHomeworkPermission().equalsIgnoreCase("1")){
                    // Unlike notices, every staff role including SUBJECT_TEACHER gets the dialog
                    // here, with Create preselected; the class diary case below follows the same
                    // rule.
                    if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")){
                        comm.openFragment(new Homework(),"Homework");
                    }else {
                        showDialog("homework");
                    }
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llCd:
                if (Constants.appData.getClassDiaryPermission().equalsIgnoreCase("1")){
                    if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")){
                        comm.openFragment(new ClassDiary(),"Class Diary");
                    }else {
                        showDialog("classDiary");
                    }
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llCtLiveClasses:
                // Live classes and feeds open without any permission check, from both the staff
                // and the student panel.
                comm.openFragment(new LiveClasses(),"LIVE_CLASSES");
                break;
           case R.id.llCtFeeds:
                    comm.openFragment(new Feeds(),"FEEDS");

                break;
            case R.id.llCtProfile:
                if (Constants.appData.getStudentProfilePermission().equalsIgnoreCase("1")){
                    comm.openFragment(new Profile(),"Profiles");
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.llCtTimeTable:
                if (Constants.appData.getTimeTablePermission().equalsIgnoreCase("1")){
                    comm.openFragment(new CTTimeTable(),"Time Table");
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llCtAttendance:
                if (Constants.appData.getAttendancePermission().equalsIgnoreCase("1")){
                    // Opens attendance with selection "myAtt"; llStdAttendance opens the same
                    // fragment with an empty selection and no permission check.
                    Bundle mBundle = new Bundle();
                    CTAttendance dfrag = new CTAttendance();
                    mBundle.putString("selection","myAtt");
                    dfrag.setArguments(mBundle);
                    comm.openFragment(dfrag,"DrawerCTAttendance");
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llCtLeaveApplication:
                if (Constants.appData.getLeaveApplicationPermission().equalsIgnoreCase("1")){
                    comm.openFragment(new MFragLeaveApplication(),"Leave Applications");
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.llCtMarksEntry:

                if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                    comm.openFragment(new AcademicReport(), "AcademicReports");
                }else {
                    // An activity grade flag of "0" skips the choice and opens MarksTabulation
                    // with selection MARKS_TABULATION; any other value shows
                    // showMarksEntryOptionDialog, which can also open it with MARKS_ACTIVITY.
                    if (Constants.appData.getActivityGradeEnable().equalsIgnoreCase("0")){
                        Bundle mBundleClient = new Bundle();
                        MarksTabulation marksTabulation = new MarksTabulation();
                        mBundleClient.putString("selection", "MARKS_TABULATION");
                        marksTabulation.setArguments(mBundleClient);
                        comm.openFragment(marksTabulation, "MARKS_TABULATION");
                    }else {
                        showMarksEntryOptionDialog();
                    }
                }
                break;
            case R.id.llCtApproval:
                // SUBJECT_TEACHER taps are ignored, matching the disabled styling updateUI gives
                // this tile for that role.
                if (!Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
                    comm.openFragment(new CTApproval(), "Approval");
                }
                break;
            case R.id.llSpMyProfile:
                Bundle mBadgeBundleClient = new Bundle();
                StudentProfile studentProfile = new StudentProfile();
                mBadgeBundleClient.putString("stdId","");
                mBadgeBundleClient.putString("PAGE_FROM","");
                studentProfile.setArguments(mBadgeBundleClient);
                comm.openFragment(studentProfile,"STUDENT_PROFILE");
                break;
            case R.id.llSpTimeTable:
                if (Constants.appData.getTimeTablePermission().equalsIgnoreCase("1")) {
                    comm.openFragment(new SPTimeTable(), "SPTimeTable");
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llSpAcademicReport:
                if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                    comm.openFragment(new AcademicReport(), "AcademicReports");
                } else if (Constants.appData.getLoggedInAs().equals("CLASS_TEACHER")) {

                }
                break;
            case R.id.ivPin:
                comm.openFragment(new PinnedMessages(), "OptionsPinnedMessages");
                break;
            case R.id.ivNotification:
                comm.openFragment(new Notifications(), "OptionsNotifications");
                break;
            case R.id.llStdAttendance:
                Bundle mBundle = new Bundle();
                CTAttendance dfrag = new CTAttendance();
                mBundle.putString("selection", "");
                dfrag.setArguments(mBundle);
                comm.openFragment(dfrag, "DrawerCTAttendance");
                break;
            case R.id.llSpAttendance:
                // Passes the current calendar year from the device clock as a decimal string under
                // "year".
                String year = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                Bundle mAttBundle = new Bundle();
                mAttBundle.putString("year",year);
                Attendance attendance = new Attendance();
                attendance.setArguments(mAttBundle);
                comm.openFragment(attendance, "DrawerAttendance");
                break;
            case R.id.llSpApplyForLeave:
                if (Constants.appData.getApplyForLeavePermission().equalsIgnoreCase("1")){
                    comm.openFragment(new ApplyForLeave(), "Apply For Leave");
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llSpFeeds:
                    comm.openFragment(new Feeds(),"Feeds");
                    break;
            case R.id.llSpFees:
                if (Constants.appData.getFeesPermission().equalsIgnoreCase("1")){
                    comm.openFragment(new MFragFees(), "Fees");

                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llSpBusTracking:
                if (Constants.appData.getBusInfoPermission().equalsIgnoreCase("1")){
                    comm.openFragment(new BusInfo(),"Bus Tracking");
                }else {
                    Toast.makeText(ctx, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.llSpLiveClasses:
                comm.openFragment(new LiveClasses(),"LIVE_CLASSES");
                break;
            case R.id.ivExit:

                // The exit confirmation cannot be dismissed by back press or an outside touch, so
                // only its two buttons close it.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                // This local is the dialog layout and shadows the fragment's root view field
                // within this case.
                View view = getLayoutInflater().inflate(R.layout.dialog_exit, null);
                builder.setView(view);
                builder.setCancelable(false);
                final Dialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                final TextView okButton = (TextView) view.findViewById(R.id.btYes);
                final TextView cancelBtn = (TextView) view.findViewById(R.id.btNo);


                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Ends the whole process with status 0 after dismissing, rather than
                        // finishing only the activity.
                        System.exit(0);

                    }
                });

                cancelBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                break;
        }
    }

    /**
     * Created with the fragment, registered in onCreateView and unregistered in onDestroy; it acts
     * only on the USER_INFO_UPDATED action and ignores null intents or actions.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("USER_INFO_UPDATED")) {
                        // The flag keeps updateUI from running before initView has assigned the
                        // views.
                        if (allViewInitiated)
                            updateUI();
                    }
                }
            }
        }
    };

    /**
     * Fetches the session list with an empty POST body and stores the entry marked active; an
     * unfinished earlier session call is cancelled first so only the newest request stays pending.
     */
    private void postGetSession(){
        if (postGetSessionCall!=null && !postGetSessionCall.isCancelled()){
            postGetSessionCall.cancel(true);
        }

        Log.e("School eDiary","postGetSession: "+ Constants.appData.getAuthToken());

        postGetSessionCall = new AsyncCall(true, Constants.appData.getAuthToken(),true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (response != null) {
                    String responseBodyString = response.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(responseBodyString);
                        // A missing "error" key or a non-JSON body throws JSONException, which the
                        // catch below only logs; an "error" other than "0" is ignored without any
                        // message.
                        if (jsonObject.getString("error").equals("0")) {
                            if (jsonObject.has("response")){
                                JSONArray jsonArray = jsonObject.getJSONArray("response");

                                // Every entry with active_status "1" overwrites the stored session
                                // name, code and rcode, so the last active entry in the array wins
                                // and none active changes nothing. For statuses "0", "1", "0",
                                // only the second entry's values are stored.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                                    if (jsonObject1.getString("active_status").equals("1")) {
                                        Constants.appData.setActiveSessionName(jsonObject1.getString("session_name"));
                                        Constants.appData.setActiveSessionCode(jsonObject1.getString("code"));
                                        Constants.appData.setRcode(jsonObject1.getString("rcode"));
                                        Log.e("School eDiary", "onSuccess: " + Constants.appData.getActiveSessionCode());

                                    }
                                }
                            }else {
                                // Reached only when error is "0" but "response" is absent; the
                                // server's errmsg is shown when present, otherwise the generic
                                // string resource.
                                String errorMsg;
                                if (jsonObject.has("errmsg")){
                                    errorMsg = jsonObject.getString("errmsg");
                                }else {
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                }
                                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                // Failures are only logged here, with no toast, unlike the two birthday calls.
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                }
            }
        });
        // Started on AsyncTask.THREAD_POOL_EXECUTOR with the session URL as its argument, whereas
        // the birthday calls use plain execute.
        postGetSessionCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.postGetSessionUrl());
    }

/**
 * Lets staff choose between viewing and creating for notices, homework or class diary. clickFrom
 * is matched case-insensitively against "notice", "homework" and "classDiary", and any other value
 * makes OK just dismiss.
 */
private void showDialog(String clickFrom){
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    View view = getLayoutInflater().inflate(R.layout.dialog_view_or_create, null);
    builder.setView(view);
    builder.setCancelable(false);
    final Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();
    final RadioGroup radioGroup = view.findViewById(R.id.radioGrp);
    final RadioButton rbView = view.findViewById(R.id.rbView);
    final RadioButton rbCreate = view.findViewById(R.id.rbCreate);
    final TextView okButton = (TextView) view.findViewById(R.id.btOk);
    final TextView cancelBtn = (TextView) view.findViewById(R.id.btCancel);

    // Preselects View for notices and Create for homework and class diary, so a button is already
    // checked when the dialog opens.
    if (clickFrom.equalsIgnoreCase("notice")){
        radioGroup.check(R.id.rbView);
    }else {
        radioGroup.check(R.id.rbCreate);
    }

    okButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any checked id other than rbView, including none, is treated as Create.
            boolean isViewSelected = radioGroup.getCheckedRadioButtonId() == R.id.rbView;
            if (clickFrom.equalsIgnoreCase("notice")){
                if (isViewSelected){
                    comm.openFragment(new NoticeBoard(), "Notice Board");
                }else {
                    Bundle mBundle = new Bundle();
                    CreateNotice createNotice = new CreateNotice();
                    // Create screens receive a fresh empty model; notices also get editMode "no",
                    // while homework and class diary get a "from" string naming the source.
                    mBundle.putSerializable("NoticeBoardModel", new NoticeBoardModel());
                    mBundle.putString("editMode", "no");
                    createNotice.setArguments(mBundle);
                    comm.openFragment(createNotice, "CreateNotice");
                }
            }else if (clickFrom.equalsIgnoreCase("homework")){
                if (isViewSelected){
                    comm.openFragment(new Homework(), "Notice Board");
                }else {
                    CreateHomework createHomework = new CreateHomework();
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("model", new HomeworkModel());
                    mBundle.putString("from", "homeWork");
                    createHomework.setArguments(mBundle);
                    comm.openFragment(createHomework, "CreateHomework");
                }
            }else if (clickFrom.equalsIgnoreCase("classDiary")){
                if (isViewSelected){
                    comm.openFragment(new ClassDiary(), "Class Diary");
                }else {
                    CreateClassDiary createClassDiary = new CreateClassDiary();
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("model", new ClassDiaryModel());
                    mBundle.putString("from", "classDiary");
                    createClassDiary.setArguments(mBundle);
                    comm.openFragment(createClassDiary, "createClassDiary");
                }
            }

            // Dismissed after navigation in every branch, including an unmatched clickFrom.
            dialog.dismiss();
        }
    });

    cancelBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }
    });
}
    /**
     * Lets staff pick between marks tabulation and activity marks when activity grades are
     * enabled; both choices open MarksTabulation under the same tag and differ only in the
     * selection argument.
     */
    private void showMarksEntryOptionDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        View view = getLayoutInflater().inflate(R.layout.dialog_marks_entry_option, null);
        builder.setView(view);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        final RadioGroup radioGroup = view.findViewById(R.id.radioGrp);
        final TextView okButton = view.findViewById(R.id.btOk);
        final TextView cancelBtn = view.findViewById(R.id.btCancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only rbTabulation gives MARKS_TABULATION; any other checked id, or none, gives
                // MARKS_ACTIVITY.
                if (radioGroup.getCheckedRadioButtonId() == R.id.rbTabulation){
                    Bundle mBundle = new Bundle();
                    MarksTabulation marksTabulation = new MarksTabulation();
                    mBundle.putString("selection", "MARKS_TABULATION");
                    marksTabulation.setArguments(mBundle);
                    comm.openFragment(marksTabulation, "MARKS_TABULATION");
                }else {
                    Bundle mBundle = new Bundle();
                    MarksTabulation marksActivity = new MarksTabulation();
                    mBundle.putString("selection", "MARKS_ACTIVITY");
                    marksActivity.setArguments(mBundle);
                    comm.openFragment(marksActivity, "MARKS_TABULATION");
                }

                dialog.dismiss();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }


/**
 * Shows the birthday card with the name, school and image from the server; the card can only be
 * closed through ivClose, and closing it calls updateBirthdayStatus.
 */
private void showBirthdayDialog(final String userType, final String bId, String userImage, String userName, String schoolName){
    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
    View view = getLayoutInflater().inflate(R.layout.dialog_birthday_card, null, false);
    builder.setView(view);
    builder.setCancelable(false);

    final Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(false);
    dialog.show();

    // Looked up on the dialog after show(), once its content is installed; these locals are the
    // card's own views and shadow the header fields tvName and tvSchoolName.
    final ImageView ivClose = dialog.findViewById(R.id.ivClose);
    final CircleImageView ivImg = dialog.findViewById(R.id.ivImg);
    final TextView tvName = dialog.findViewById(R.id.tvName);
    final TextView tvSchoolName = dialog.findViewById(R.id.tvSchoolName);

    // An empty userImage keeps the layout's default image; a failed load shows ic_user.
    if (!userImage.equalsIgnoreCase("")){
        Picasso.get().load(userImage).error(R.drawable.ic_user).into(ivImg);
    }
    tvName.setText(userName);
    tvSchoolName.setText(schoolName);

    ivClose.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dialog.dismiss();
            // Called on close rather than on show, so the status update is sent only after the
            // user has dismissed the card.
            updateBirthdayStatus(userType, bId);
        }
    });
}

/**
 * Asks the server whether a birthday card is pending for the logged-in user and shows it when
 * is_visited is "0"; an earlier unfinished birthday call is cancelled first.
 */
private void checkBirthday(final String userType){
    try {
        // The body is a JSON object with userType and the encrypted user id; a JSONException here
        // skips the request entirely and is only logged.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userType", userType);
        jsonObject.put("id", Constants.appData.getUserEncryptedId());

        if (birthdayCall!=null && !birthdayCall.isCancelled()){
            birthdayCall.cancel(true);
        }
        birthdayCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST",
                jsonObject.toString(), new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (response != null) {
                    String responseBodyString = response.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(responseBodyString);
                        // The response must be an object holding id, userName, schoolName,
                        // userImage and is_visited; a missing key throws JSONException, so no card
                        // is shown and the error is only logged.
                        if (jsonObject.getString("error").equals("0")) {
                            if (jsonObject.has("response")){
                                JSONObject responseObject = jsonObject.getJSONObject("response");
                                String bId = responseObject.getString("id");
                                String userName = responseObject.getString("userName");
                                String schoolName = responseObject.getString("schoolName");
                                String userImage = responseObject.getString("userImage");
                                // Only the string "0" counts as not visited; "1" or any other
                                // value shows nothing.
                                boolean notVisited = responseObject.getString("is_visited").equals("0");
                                if (notVisited){
                                    showBirthdayDialog(userType, bId, userImage,
                                            userName, schoolName);
                                }
                            }else {
                                String errorMsg;
                                if (jsonObject.has("errmsg")){
                                    errorMsg = jsonObject.getString("errmsg");
                                }else {
                                    errorMsg = ctx.getString(R.string.something_went_wrong);
                                }
                                Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                // A failed request shows a generic toast as well as logging it.
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The Handler is created on the main thread during onCreateView, so the request starts
        // from the main thread one second after setup.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Reads the birthdayCall field when the delay ends, so it runs whichever call the
                // field holds at that moment.
                birthdayCall.execute(BackEnd.GET_BIRTHDAY_MESSAGE_URL());
            }
        }, 1000L);

    } catch (JSONException e) {
        Log.e("birthdayJsonEx", e.getLocalizedMessage());
    }
}

/**
 * Reports that the birthday card was closed, using the same userType and encrypted id body as
 * checkBirthday; an earlier unfinished update call is cancelled first.
 */
private void updateBirthdayStatus(String userType, String bId){
    try {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("userType", userType);
        jsonObject.put("id", Constants.appData.getUserEncryptedId());

        if (updateBirthdayCall!=null && !updateBirthdayCall.isCancelled()){
            updateBirthdayCall.cancel(true);
        }
        updateBirthdayCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST",
                jsonObject.toString(), new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {
                if (response != null) {
                    String responseBodyString = response.getResponseBody();
                    try {
                        JSONObject jsonObject = new JSONObject(responseBodyString);
                        // Only the error path is handled: an "error" other than "0" shows errmsg
                        // or the generic message, while success changes nothing on screen.
                        if (!jsonObject.getString("error").equals("0")) {
                            String errorMsg;
                            if (jsonObject.has("errmsg")){
                                errorMsg = jsonObject.getString("errmsg");
                            }else {
                                errorMsg = ctx.getString(R.string.something_went_wrong);
                            }
                            Toast.makeText(ctx, errorMsg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                        Log.e("School eDiary", "onSuccessJsonEx: " + ex.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (response != null) {
                    Log.e("School eDiary", "onFailure: " + response.toString());
                    Toast.makeText(ctx, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        });


            // Started with plain execute and no delay, as soon as the card is closed.
            updateBirthdayCall.execute(BackEnd.UPDATE_BIRTHDAY_STATUS_URL());


    } catch (JSONException e) {
        Log.e("birthdayJsonEx", e.getLocalizedMessage());
    }

}

}
