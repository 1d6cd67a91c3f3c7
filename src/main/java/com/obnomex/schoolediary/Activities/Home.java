/*
 * Runs a screen where a navigation drawer and an options menu open feature fragments into one
 * container. Each entry is gated by the user's role and by permission flags kept in the shared
 * Constants.appData store. Fragments call back through the Communicator methods to set the action
 * bar, badges and profile. postGetUserInfo and getProfile refresh that store from the server, and
 * updateUserInfo redraws the drawer headers from it. A local Database holds saved accounts, which
 * the account dialog lists and which onItemClick, checkMultiUser and updateIfExists read and write
 * by column index. onCreate wires views before clicks and role-specific UI, and starts a Play Core
 * flexible update check two seconds after creation.
 */
package com.obnomex.schoolediary.Activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.obnomex.schoolediary.Adapters.MultiUserAdapter;
import com.obnomex.schoolediary.Database.Database;
import com.obnomex.schoolediary.Fragments.AcademicReport;
import com.obnomex.schoolediary.Fragments.Attendance;
import com.obnomex.schoolediary.Fragments.BusInfo;
import com.obnomex.schoolediary.Fragments.CTAcademicReports;
import com.obnomex.schoolediary.Fragments.CTAttendance;
import com.obnomex.schoolediary.Fragments.ChangeLanguage;
import com.obnomex.schoolediary.Fragments.ClassDiary;
import com.obnomex.schoolediary.Fragments.ContactUs;
import com.obnomex.schoolediary.Fragments.Feedback;
import com.obnomex.schoolediary.Fragments.Feeds;
import com.obnomex.schoolediary.Fragments.FragNewHome;
import com.obnomex.schoolediary.Fragments.Homework;
import com.obnomex.schoolediary.Fragments.LiveClasses;
import com.obnomex.schoolediary.Fragments.MFragFees;
import com.obnomex.schoolediary.Fragments.MFragLeaveApplication;
import com.obnomex.schoolediary.Fragments.MFragStaffLeave;
import com.obnomex.schoolediary.Fragments.MFragStudentLeaves;
import com.obnomex.schoolediary.Fragments.MarksTabulation;
import com.obnomex.schoolediary.Fragments.NoticeBoard;
import com.obnomex.schoolediary.Fragments.Notifications;
import com.obnomex.schoolediary.Fragments.PinnedMessages;
import com.obnomex.schoolediary.Fragments.Profile;
import com.obnomex.schoolediary.Fragments.RateUs;
import com.obnomex.schoolediary.Fragments.SPTimeTable;
import com.obnomex.schoolediary.Fragments.Settings;
import com.obnomex.schoolediary.Fragments.StudentProfile;
import com.obnomex.schoolediary.Interfaces.Communicator;
import com.obnomex.schoolediary.Models.MultiUserModel;
import com.obnomex.schoolediary.R;
import com.obnomex.schoolediary.Utils.BackEnd;
import com.obnomex.schoolediary.Utils.Constants;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCall;
import com.obnomex.schoolediary.WebServiceHelper.AsyncCallListener;
import com.obnomex.schoolediary.WebServiceHelper.Response;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that hosts every fragment through the Communicator callbacks. It routes all its own
 * taps through one onClick switch and receives account-list events from MultiUserAdapter through
 * ClickHelper. Most of its state lives in Constants.appData rather than in fields, so changes made
 * here are seen by the fragments and by the next launch of this activity.
 */
public class Home extends AppCompatActivity implements Communicator, View.OnClickListener, PopupMenu.OnMenuItemClickListener,
        MultiUserAdapter.ClickHelper {
    public static final int APP_UPDATE_SUPPORT_TYPE = 0;
    private static final String TAG = "Home";
    /**
     * Stays null until the delayed checkForUpdate runs. The downloaded-update dialog calls
     * completeUpdate on it, and onDestroy unregisters the install listener from it.
     */
    private AppUpdateManager appUpdateManager;
    /**
     * Listens on LocalBroadcastManager, so only broadcasts sent inside this app reach it. It is
     * registered at the end of onCreate and unregistered in onDestroy, and it is active only
     * between those two calls.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent or action that is null is ignored. Any action other than
            // "CHECK_IF_USER_IS_BLOCKED" does nothing.
            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals("CHECK_IF_USER_IS_BLOCKED")) {
                    // Re-fetches the current user's info with isMulti false, so no progress dialog
                    // is shown. An error code of 3090 in the reply clears app data and opens the
                    // account-disabled dialog.
                    postGetUserInfo(Constants.appData.getAuthToken(), Constants.appData.getDbToken(),
                            Constants.appData.getSchoolCode(), Constants.appData.getUniqueCode(), false);
                }
            }
        }
    };
    private DrawerLayout drawerLayout;
    private NestedScrollView drawer;
    /**
     * btStart carries a tag of "menu" or "back", set by setActionBarType. onClick reads that tag
     * to decide between toggling the drawer and going back.
     */
    private ImageView btStart, btEnd;
    private CircleImageView btActionBarUser;
    private TextView tvActionBarText;
    /**
     * Fragments set these drawer badge counts through the setNoticeBadgeCount,
     * setHomeWorkBadgeCount and setClassDiaryBadgeCount callbacks.
     */
    private TextView tvNoticeBadge, tvHomeWorkBadge, tvClassDiaryBadge;
    private TextView tvUserName, tvClass, tvSection, tvRollNo;
    private CircleImageView ivDrawerUser;
    private LinearLayout btDrawerHeader, btDrawerHome, btDrawerProfile, btDrawerNoticeBoard, btDrawerHomeWork, btDrawerClassDiary, liveClassesD,
            btDrawerAttendance, btDrawerApplyLeave, btDrawerTimeTable, btDrawerAcademicReport, btDrawerFees, btBusInfo,
            btMarksEntry, btDrawerFeedback, btDrawerContactUs, btDrawerRateUs, btFeedsD, btDrawerLeaveApplication;
    private TextView btDrawerSyncNow;
    private CardView llOptionsMenu;
    private RelativeLayout btOptionsNotifications, btOptionsPinnedMessages;
    private LinearLayout llResetPin;
    private TextView btOptionResetPin, btOptionChangePassword;
    private FrameLayout flRoot;
    private TextView btChangeLanguage;
    private LinearLayout fragmentContainer;
    /**
     * Only one of these two headers is visible at a time. initUI picks it by role, while
     * updateUserInfo fills the text of both.
     */
    private LinearLayout layoutSpHeader, layoutTeacherHeader;
    private TextView tvTeacherName, tvDesignation, tvStaffId;
    private FrameLayout optionMenuBg;
    private TextView btOptionSettings;
    private TextView tvExit;
    private TextView liveClassBadgeTvD;
    /**
     * Each field keeps the last request of its kind. Starting a new request first cancels the one
     * before, so only the latest reply is acted on.
     */
    private AsyncCall profileCall, updateTokenCall;

    /**
     * These request codes let onActivityResult tell the immediate update flow from the flexible
     * one.
     */
    private final int RC_IN_APP_UPDATE_IMMEDIATE = 111;
    private final int RC_IN_APP_UPDATE_FLEXIBLE = 222;

    private CardView progressCv;
    private TextView progressTv;
    /**
     * Set when the marks-entry dialog's OK is pressed. It holds the radio button that was checked
     * in that dialog.
     */
    private RadioButton rb;
    /**
     * Supports the double-back-to-exit gesture. It turns true on the first back press at the root
     * and returns to false 2000 ms later.
     */
    private boolean exit = false;
    private AsyncCall postGetUserInfoCall;
    /**
     * Local store of saved accounts. Cursors from it are read by fixed column positions, so the
     * column order in checkMultiUser, onItemClick and showMultiUserDialog must match that table.
     */
    private Database mydb;
    private MultiUserAdapter multiUserAdapter;
    private Dialog multiDialog;
    /**
     * Backs the account list adapter. It is cleared and refilled from the database each time the
     * account dialog opens, and deleteAccountClick removes entries from it by adapter position.
     */
    private final List<MultiUserModel> multiUserList = new ArrayList<>();
    /**
     * True between onPause and onResume. onBackPressed uses it to finish the activity instead of
     * popping a fragment while paused.
     */
    private boolean isPause = false;
    /**
     * Receives Play Core install-state updates once checkForUpdate registers it. While downloading
     * it shows the progress card and percentage. Once downloaded it hides the card and offers a
     * dialog that must be answered. Other install states are ignored.
     */
    private final InstallStateUpdatedListener listener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState downloadState) {

            if (downloadState.installStatus() == InstallStatus.DOWNLOADING) {
                long bytesDownloaded = downloadState.bytesDownloaded();
                long totalBytesToDownload = downloadState.totalBytesToDownload();

                // The percent uses whole-number long division after multiplying by 100. So 512 of
                // 2048 bytes logs 25, and 999 of 1000 logs 99. A total of 0 logs 0 rather than
                // dividing by zero.
                Log.e(TAG, "onStateUpdate: update progress => " + (totalBytesToDownload > 0 ? (bytesDownloaded * 100L) / totalBytesToDownload : 0L) + "%");

                progressCv.setVisibility(View.VISIBLE);
                updateProgressView(bytesDownloaded, totalBytesToDownload, true);

            } else if (downloadState.installStatus() == InstallStatus.DOWNLOADED) {
                // With isDownloading false, the byte counts are ignored. The 100/100 values only
                // make the call read naturally; the card is hidden and the text reset.
                updateProgressView(100L, 100L, false);
                // The dialog is built only while the activity is not finishing, because showing a
                // dialog on a finishing activity's window can fail.
                if (!isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Home.this);

                    View dialogView = LayoutInflater.from(Home.this).inflate(R.layout.layout_update_downloaded, null);
                    builder.setView(dialogView);

                    AlertDialog dialog = builder.create();

                    if (dialog.getWindow() != null) {
                        // A transparent window background lets the inflated layout draw its own
                        // shape instead of the default dialog frame.
                        dialog.getWindow().setBackgroundDrawableResource(R.drawable.transparent_bg);
                    }

                    Button posBtn = dialogView.findViewById(R.id.posBtn);
                    Button negBtn = dialogView.findViewById(R.id.negBtn);

                    posBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // completeUpdate hands control to Play Core to install the downloaded
                            // update, which restarts the app.
                            appUpdateManager.completeUpdate();
                        }
                    });

                    negBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Dismissing without calling completeUpdate leaves the downloaded
                            // update uninstalled for now.
                            dialog.dismiss();
                        }
                    });

                    // Back and outside taps are both disabled, so one of the two buttons must be
                    // pressed to close the dialog.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);

                    dialog.show();
                }
            }
        }
    };

    /**
     * Shows download progress on the progress card. The percentage is computed as a whole number
     * before the cast to float, so 1 of 3 bytes gives 33 and prints as "33.0%", with the default
     * locale's decimal separator. A zero total prints "0.0%". With isDownloading false the card is
     * hidden and the text reset to "0%" for any later download.
     */
    private void updateProgressView(long bytesDownloaded, long totalBytesToDownload, boolean isDownloading) {
        if (isDownloading) {
            progressTv.setText(String.format(Locale.getDefault(), "%.1f%%", (float) (totalBytesToDownload > 0 ? (bytesDownloaded * 100L) / totalBytesToDownload : 0L)));
        } else {
            progressCv.setVisibility(View.GONE);
            progressTv.setText("0%");
        }
    }

    /**
     * Creates the update manager and registers the install listener before querying, so progress
     * from a flexible flow started here reaches the listener. Only UPDATE_AVAILABLE starts a flow;
     * every other availability is just logged. The query is asynchronous, so onSuccess runs later
     * on the main thread.
     */
    private void checkForUpdate() {
        appUpdateManager = AppUpdateManagerFactory.create(Home.this);

        appUpdateManager.registerListener(listener);

        Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();

        appUpdateInfoTask.addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
            @Override
            public void onSuccess(AppUpdateInfo appUpdateInfo) {

                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                    try {
                        // A flexible update downloads in the background while the user keeps
                        // working. Its progress arrives at the listener, and its dialog result
                        // arrives at onActivityResult with RC_IN_APP_UPDATE_FLEXIBLE.
                        startFlexibleUpdate(appUpdateManager, appUpdateInfo);

                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                        Log.e(TAG, "IntentSender.SendIntentException", e);
                    }

                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    Log.e(TAG, "onSuccess: Update not available.");

                } else {
                    Log.e(TAG, "onSuccess: Update is already in progress.");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared on every resume, so back presses pop fragments normally again.
        isPause = false;
    }

    @Override
    protected void onPause() {
        // Set before super.onPause, so any back press handled during the pause path already sees
        // the paused state.
        isPause = true;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // the update manager is only created once the delayed update check has run
        if (appUpdateManager != null) {
            appUpdateManager.unregisterListener(listener);
        }

        // Matches the registerReceiver call at the end of onCreate. Without it the local broadcast
        // manager would keep a reference to this finished activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);

        super.onDestroy();
    }

    /**
     * Starts the blocking, full-screen update flow. Its outcome returns to onActivityResult under
     * RC_IN_APP_UPDATE_IMMEDIATE, where it is only logged.
     */
    private void startImmediateUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) throws IntentSender.SendIntentException {
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.IMMEDIATE, this, RC_IN_APP_UPDATE_IMMEDIATE);
    }

    /**
     * Starts the background flow used by checkForUpdate. Play Core shows its own consent dialog
     * and reports the answer to onActivityResult.
     */
    private void startFlexibleUpdate(AppUpdateManager appUpdateManager, AppUpdateInfo appUpdateInfo) throws IntentSender.SendIntentException {
        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, this, RC_IN_APP_UPDATE_FLEXIBLE);
    }

    /**
     * Both branches only log, except a flexible RESULT_OK. There the progress card is shown at
     * once, before the listener reports its first DOWNLOADING state, and it keeps the text it last
     * had.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == RC_IN_APP_UPDATE_IMMEDIATE) {
            if (resultCode == RESULT_OK) {
                Log.e(TAG, "onActivityResult: Immediate Update successful.");
            } else {
                Log.e(TAG, "onActivityResult: Immediate Update cancelled by user.");
            }
        }

        if (requestCode == RC_IN_APP_UPDATE_FLEXIBLE) {
            if (resultCode == RESULT_OK) {
                progressCv.setVisibility(View.VISIBLE);

                Log.e(TAG, "onActivityResult: Flexible Update successful.");
            } else {
                Log.e(TAG, "onActivityResult: Flexible Update cancelled by user.");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The update check is posted on the main thread 2000 ms after creation rather than run
        // inline. appUpdateManager therefore stays null until then, which onDestroy accounts for.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForUpdate();
                Log.e(TAG, "run: checkForUpdate()");
            }
        }, 2000);

        // initViews must run first: initClicks and initUI dereference the view fields it assigns,
        // and initViews also reads the feedback and bus-tracking flags from app data.
        initViews();

        initClicks();
        initUI();

        // HOME_FRAG becomes the first back-stack entry. onBackPressed treats a stack of exactly
        // one entry as the exit point, and the drawer's Home entry pops back to this name.
        openFragment(new FragNewHome(), "HOME_FRAG");

        // When the options card loses focus, it fades out over 240 ms and is then set to GONE. The
        // animator listener is cleared at the end so later animations on the same view do not run
        // this handler again.
        llOptionsMenu.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.e(TAG, "onFocusChange: ");
                if (!hasFocus) {
                    llOptionsMenu.animate().translationY(0).alpha(0.0f).setDuration(240).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            llOptionsMenu.setVisibility(View.GONE);
                            llOptionsMenu.animate().setListener(null);
                        }
                    });
                }
            }
        });

        // Only student/parent accounts fetch the class, section and roll profile. Teachers get
        // their header data from postGetUserInfo and the stored record.
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            getProfile();
        }

        updateUserInfo();

        // Registered last, after the views exist, because the receiver calls postGetUserInfo,
        // which ends in updateUserInfo and touches those views.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver,
                new IntentFilter("CHECK_IF_USER_IS_BLOCKED"));

    }

    /**
     * Looks up every view this activity uses and applies the two visibility rules that depend on
     * app data. Feedback is hidden when its flag is "0". Bus info is hidden when tracking is "0"
     * or the role is either teacher role. For example, a student at a school with tracking "1"
     * sees bus info, but a class teacher never does.
     */
    private void initViews() {
        drawerLayout = findViewById(R.id.drawerLayout);
        drawer = findViewById(R.id.drawer);

        btStart = findViewById(R.id.btStart);
        btEnd = findViewById(R.id.btEnd);
        progressCv = findViewById(R.id.progressCv);
        progressTv = findViewById(R.id.progressTv);

        btActionBarUser = findViewById(R.id.btActionBarUser);
        tvActionBarText = findViewById(R.id.tvActionBarText);

        tvNoticeBadge = findViewById(R.id.tvDrawerNoticeBadge);
        tvHomeWorkBadge = findViewById(R.id.tvDrawerHomeWorkBadge);
        tvClassDiaryBadge = findViewById(R.id.tvDrawerClassDiaryBadge);

        ivDrawerUser = findViewById(R.id.ivProfile);
        tvUserName = findViewById(R.id.tvProfileName);
        tvClass = findViewById(R.id.tvClass);
        tvSection = findViewById(R.id.tvSection);
        tvRollNo = findViewById(R.id.tvRollNo);

        btDrawerHeader = findViewById(R.id.btDrawerHeader);
        btDrawerHome = findViewById(R.id.btDrawerHome);
        liveClassesD = findViewById(R.id.btDrawerLiveClasses);
        liveClassBadgeTvD = findViewById(R.id.tvLiveClassesBadge);
        btDrawerProfile = findViewById(R.id.btDrawerProfile);
        btDrawerNoticeBoard = findViewById(R.id.btDrawerNoticeBoard);
        btDrawerHomeWork = findViewById(R.id.btDrawerHomeWork);
        btDrawerClassDiary = findViewById(R.id.btDrawerClassDiary);
        btDrawerAttendance = findViewById(R.id.btDrawerAttendance);
        btDrawerApplyLeave = findViewById(R.id.btDrawerApplyLeave);

        btDrawerLeaveApplication = findViewById(R.id.btDrawerLeaveApplication);

        btDrawerTimeTable = findViewById(R.id.btDrawerTimeTable);
        btDrawerAcademicReport = findViewById(R.id.btDrawerAcademicReport);
        btDrawerFees = findViewById(R.id.btDrawerFees);
        btBusInfo = findViewById(R.id.btBusInfo);
        btMarksEntry = findViewById(R.id.btMarksEntry);
        btDrawerFeedback = findViewById(R.id.btDrawerFeedback);
        btDrawerContactUs = findViewById(R.id.btDrawerContactUs);
        btDrawerRateUs = findViewById(R.id.btDrawerRateUs);
        btDrawerSyncNow = findViewById(R.id.btOptionsSyncNow);

        llOptionsMenu = findViewById(R.id.llOptionsMenu);
        btOptionsNotifications = findViewById(R.id.btOptionsNotifications);
        btOptionsPinnedMessages = findViewById(R.id.btOptionsPinnedMessages);
        llResetPin = findViewById(R.id.llResetPin);
        btOptionResetPin = findViewById(R.id.btOptionsResetPin);
        btOptionChangePassword = findViewById(R.id.btOptionsChangePassword);
        btChangeLanguage = findViewById(R.id.btChangeLanguage);
        fragmentContainer = findViewById(R.id.fragmentContainer);
        flRoot = findViewById(R.id.flRoot);
        layoutSpHeader = findViewById(R.id.layoutSpHeader);
        layoutTeacherHeader = findViewById(R.id.layoutTeacherHeader);
        tvTeacherName = findViewById(R.id.tvTeacherName);
        tvStaffId = findViewById(R.id.tvStaffId);
        tvDesignation = findViewById(R.id.tvDesignation);
        optionMenuBg = findViewById(R.id.optionMenuBg);
        btOptionSettings = findViewById(R.id.btOptionSettings);
        btFeedsD = findViewById(R.id.btFeedsD);
        tvExit = findViewById(R.id.tvExit);
        if (Constants.appData.getFeedbackEnable().equalsIgnoreCase("0")) {
            btDrawerFeedback.setVisibility(View.GONE);
        } else {
            btDrawerFeedback.setVisibility(View.VISIBLE);
        }
        if (Constants.appData.getIsBusTrackingEnable().equalsIgnoreCase("0") ||
                Constants.appData.getLoggedInAs().equalsIgnoreCase("CLASS_TEACHER") ||
                Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
            btBusInfo.setVisibility(View.GONE);
        } else {
            btBusInfo.setVisibility(View.VISIBLE);
        }

        // The database helper is created here, so the account dialog, onItemClick, updateIfExists
        // and checkMultiUser all depend on initViews having run.
        mydb = new Database(this);
    }

    /**
     * Splits the drawer by role. Student/parent gets fees and the student header, with marks
     * entry, reset PIN and leave application hidden. Every other role gets the reverse. Sync now
     * is hidden in both branches. It finishes by refreshing the headers and sending the
     * push-notification token.
     */
    private void initUI() {
        if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
            btDrawerSyncNow.setVisibility(View.GONE);
            btDrawerFees.setVisibility(View.VISIBLE);
            layoutSpHeader.setVisibility(View.VISIBLE);
            layoutTeacherHeader.setVisibility(View.GONE);
            btMarksEntry.setVisibility(View.GONE);
            llResetPin.setVisibility(View.GONE);
            btDrawerLeaveApplication.setVisibility(View.GONE);
        } else {
            btDrawerSyncNow.setVisibility(View.GONE);
            btDrawerFees.setVisibility(View.GONE);
            btMarksEntry.setVisibility(View.VISIBLE);
            layoutSpHeader.setVisibility(View.GONE);
            layoutTeacherHeader.setVisibility(View.VISIBLE);
            llResetPin.setVisibility(View.VISIBLE);
            btDrawerLeaveApplication.setVisibility(View.VISIBLE);
        }

        updateUserInfo();
        updateFcmToken();
    }

    /**
     * Every listener is this activity, so each tap lands in onClick and is told apart by view id.
     * A view added to the layout needs both a line here and a case there.
     */
    private void initClicks() {
        btStart.setOnClickListener(this);
        btEnd.setOnClickListener(this);
        btActionBarUser.setOnClickListener(this);

        btDrawerHeader.setOnClickListener(this);
        btDrawerHome.setOnClickListener(this);
        btDrawerProfile.setOnClickListener(this);
        btDrawerNoticeBoard.setOnClickListener(this);
        btDrawerHomeWork.setOnClickListener(this);
        btDrawerClassDiary.setOnClickListener(this);
        liveClassesD.setOnClickListener(this);
        btFeedsD.setOnClickListener(this);
        btDrawerAttendance.setOnClickListener(this);
        btDrawerApplyLeave.setOnClickListener(this);
        btDrawerLeaveApplication.setOnClickListener(this);
        btDrawerTimeTable.setOnClickListener(this);
        btDrawerAcademicReport.setOnClickListener(this);
        btDrawerFees.setOnClickListener(this);
        btBusInfo.setOnClickListener(this);
        btMarksEntry.setOnClickListener(this);
        btDrawerFeedback.setOnClickListener(this);
        btDrawerContactUs.setOnClickListener(this);
        btDrawerRateUs.setOnClickListener(this);
        btDrawerSyncNow.setOnClickListener(this);

        btOptionsNotifications.setOnClickListener(this);
        btOptionsPinnedMessages.setOnClickListener(this);
        btOptionResetPin.setOnClickListener(this);
        btOptionChangePassword.setOnClickListener(this);
        btChangeLanguage.setOnClickListener(this);
        fragmentContainer.setOnClickListener(this);
        flRoot.setOnClickListener(this);
        optionMenuBg.setOnClickListener(this);
        btOptionSettings.setOnClickListener(this);
        tvExit.setOnClickListener(this);
    }

    /**
     * Single dispatcher for all taps. Most drawer entries check a permission flag equal to "1",
     * set by postGetUserInfo, and show the permission-disabled toast otherwise. The fragment
     * change and drawer close are usually posted 240 ms later, the same length as the menu fades
     * here. Apply leave, leave application, bus info, marks entry, change language and settings
     * act at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.drawerLayout:
                Log.e(TAG, "onClick: drawerLayoutClicked");
                break;

            // A tap on the root dismisses the options card if it is showing. It fades over 240 ms,
            // then is hidden, loses focus and has its animator listener cleared.
            case R.id.flRoot:
                Log.e(TAG, "onClick: rootLayoutClicked");
                if (llOptionsMenu.getVisibility() == View.VISIBLE) {
                    llOptionsMenu.animate().translationY(0).alpha(0.0f).setDuration(240).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            llOptionsMenu.setVisibility(View.GONE);
                            llOptionsMenu.clearFocus();
                            llOptionsMenu.animate().setListener(null);
                        }
                    });
                }
                Log.e(TAG, "onClick: drawerLayoutClicked");
                break;

            case R.id.fragmentContainer:
                Log.e(TAG, "onClick: containerClicked");
                break;

            // The tag set by setActionBarType decides the action. "back" behaves like the system
            // back key. Any other tag refreshes user info, and the profile for students, and then
            // toggles the drawer.
            case R.id.btStart: {
                if (btStart.getTag().toString().equals("back")) {
                    onBackPressed();
                } else {
                    // Each tap on the menu icon silently re-fetches user info, so permission and
                    // role changes made on the server show up without restarting.
                    postGetUserInfo(Constants.appData.getAuthToken(), Constants.appData.getDbToken(), Constants.appData.getSchoolCode(),
                            Constants.appData.getUniqueCode(), false);
                    if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                        getProfile();
                    }
                    if (drawerLayout.isDrawerOpen(drawer)) {
                        drawerLayout.closeDrawer(drawer);
                    } else {
                        drawerLayout.openDrawer(drawer);
                    }
                }
            }
            break;

            // The header opens the user's own profile without a permission check, unlike the
            // Profile entry below. Students get StudentProfile with empty "stdId" and "PAGE_FROM";
            // other roles get Profile with selection "myProfile".
            case R.id.btDrawerHeader: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {

                            Bundle bundle = new Bundle();
                            bundle.putString("stdId", "");
                            bundle.putString("PAGE_FROM", "");
                            StudentProfile fragment = new StudentProfile();
                            fragment.setArguments(bundle);

                            openFragment(fragment, "STUDENT_PROFILE");
                        } else {

                            Bundle bundle = new Bundle();
                            Profile fragment = new Profile();
                            bundle.putString("selection", "myProfile");
                            fragment.setArguments(bundle);
                            openFragment(fragment, "DrawerProfile");
                        }
                        drawerLayout.closeDrawer(drawer);
                    }
                }, 240);
            }
            break;

            case R.id.btActionBarUser:
                showMultiUserDialog();
                break;

            // Returns to the home fragment by popping every entry above the last "HOME_FRAG"
            // entry. Flag 0 keeps that entry itself. With one entry or fewer there is nothing
            // above home, so only the drawer closes.
            case R.id.btDrawerHome: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentManager fm = getSupportFragmentManager();
                        int count = fm.getBackStackEntryCount();
                        if (count > 1) {
                            fm.popBackStack("HOME_FRAG", 0);
                        }
                        drawerLayout.closeDrawer(drawer);

                    }
                }, 240);

            }
            break;

            case R.id.btDrawerLiveClasses: {

                // This flag is written by the "lc" case in postGetUserInfo through
                // setLiveClassPermission and read here through getLiveClassesPermission.
                if (Constants.appData.getLiveClassesPermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            LiveClasses fragment = new LiveClasses();
                            fragment.setArguments(bundle);
                            openFragment(fragment, "LIVE_CLASSES");

                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Teachers always reach Profile with an empty selection. Other roles need the student
            // profile flag ("sp"). The drawer closes in both cases, even after the toast.
            case R.id.btDrawerProfile: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Constants.appData.getLoggedInAs().equals("CLASS_TEACHER") ||
                                Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
                            Bundle bundle = new Bundle();
                            Profile fragment = new Profile();
                            bundle.putString("selection", "");
                            fragment.setArguments(bundle);
                            openFragment(fragment, "DrawerProfile");
                        } else {
                            if (Constants.appData.getStudentProfilePermission().equalsIgnoreCase("1")) {
                                Bundle bundle = new Bundle();
                                bundle.putString("stdId", "");
                                bundle.putString("PAGE_FROM", "");
                                StudentProfile fragment = new StudentProfile();
                                fragment.setArguments(bundle);

                                openFragment(fragment, "STUDENT_PROFILE");
                            } else {
                                Toast.makeText(Home.this, R.string.permissionDisabled, Toast.LENGTH_SHORT).show();
                            }
                        }
                        drawerLayout.closeDrawer(drawer);
                    }
                }, 240);
            }
            break;

            case R.id.btDrawerNoticeBoard: {
                if (Constants.appData.getNoticeBoardPermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFragment(new NoticeBoard(), "NoticeBoard");
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }

            }
            break;

            case R.id.btDrawerHomeWork: {
                if (Constants.appData.getHomeworkPermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFragment(new Homework(), "Homework");
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.btDrawerClassDiary: {
                if (Constants.appData.getClassDiaryPermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFragment(new ClassDiary(), "ClassDiary");
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.btFeedsD: {
                if (Constants.appData.getFeedsPermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFragment(new Feeds(), "DrawerFeeds");
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Students get Attendance with the current calendar year passed as a string under
            // "year". Class and subject teachers get CTAttendance with an empty selection. Any
            // other role opens nothing, but the drawer still closes.
            case R.id.btDrawerAttendance: {
                if (Constants.appData.getAttendancePermission().equalsIgnoreCase("1")) {

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                                Calendar calendar = Calendar.getInstance();
                                int yearCal = calendar.get(Calendar.YEAR);
                                String Year=String.valueOf(yearCal);
                                Bundle bundle = new Bundle();
                                bundle.putString("year",Year);
                                Attendance fragment = new Attendance();
                                fragment.setArguments(bundle);
                                openFragment(fragment, "DrawerAttendance");
                            } else if (Constants.appData.getLoggedInAs().equals("CLASS_TEACHER") ||
                                    Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {

                                Bundle bundle = new Bundle();
                                CTAttendance fragment = new CTAttendance();
                                bundle.putString("selection", "");
                                fragment.setArguments(bundle);
                                openFragment(fragment, "DrawerCTAttendance");
                            }
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Runs without the 240 ms delay. Student/parent and subject teachers share
            // MFragStudentLeaves, while any other role, such as class teacher, gets
            // MFragStaffLeave.
            case R.id.btDrawerApplyLeave: {
                if (Constants.appData.getApplyForLeavePermission().equalsIgnoreCase("1")) {

                    if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT") ||
                            Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {

                        openFragment(new MFragStudentLeaves(), "MFragStudentLeaves");
                        drawerLayout.closeDrawer(drawer);

                    } else {

                        openFragment(new MFragStaffLeave(), "MFRAG_STAFF_LEAVE_");
                        drawerLayout.closeDrawer(drawer);

                    }

                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Shown only to non-student roles by initUI. It opens immediately when the "la" flag
            // is "1".
            case R.id.btDrawerLeaveApplication: {
                if (Constants.appData.getLeaveApplicationPermission().equalsIgnoreCase("1")) {

                    openFragment(new MFragLeaveApplication(), "MFRAG_LEAVE_APPLICATION");
                    drawerLayout.closeDrawer(drawer);

                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }

            }
            break;

            case R.id.btDrawerTimeTable: {
                if (Constants.appData.getTimeTablePermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFragment(new SPTimeTable(), "SPTimeTable");
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Students get AcademicReport and class teachers get CTAcademicReports. A subject
            // teacher would get nothing, and updateUserInfo hides this entry for that role.
            case R.id.btDrawerAcademicReport: {
                if (Constants.appData.getAcademicReportPermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                                openFragment(new AcademicReport(), "AcademicReports");
                            } else if (Constants.appData.getLoggedInAs().equals("CLASS_TEACHER")) {
                                openFragment(new CTAcademicReports(), "CTAcademicReports");
                            }
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.btDrawerFees: {
                if (Constants.appData.getFeesPermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFragment(new MFragFees(), "Fees");
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);

                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Opens immediately. initViews already hides this entry for teachers and for schools
            // with tracking "0".
            case R.id.btBusInfo: {
                if (Constants.appData.getBusInfoPermission().equalsIgnoreCase("1")) {
                    openFragment(new BusInfo(), "BusInfo");
                    drawerLayout.closeDrawer(drawer);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            // Has no permission check. With activity grades "0" it goes straight to tabulation;
            // any other value asks first through showMarksEntryOptionDialog. The drawer closes at
            // once either way, before the dialog is answered.
            case R.id.btMarksEntry: {

                if (Constants.appData.getActivityGradeEnable().equalsIgnoreCase("0")) {

                    Bundle bundle = new Bundle();
                    bundle.putString("selection", "MARKS_TABULATION");

                    MarksTabulation fragment = new MarksTabulation();
                    fragment.setArguments(bundle);
                    openFragment(fragment, "MARKS_TABULATION");
                } else {
                    showMarksEntryOptionDialog();
                }

                drawerLayout.closeDrawer(drawer);
            }
            break;

            case R.id.btDrawerFeedback: {
                if (Constants.appData.getFeedbackPermission().equalsIgnoreCase("1")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openFragment(new Feedback(), "Feedback");
                            drawerLayout.closeDrawer(drawer);
                        }
                    }, 240);
                } else {
                    Toast.makeText(this, getString(R.string.permissionDisabled), Toast.LENGTH_SHORT).show();
                }
            }
            break;

            case R.id.btDrawerContactUs: {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openFragment(new ContactUs(), "ContactUs");
                        drawerLayout.closeDrawer(drawer);
                    }
                }, 240);

            }
            break;

            case R.id.btDrawerRateUs: {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openFragment(new RateUs(), "RateUs");
                        drawerLayout.closeDrawer(drawer);
                    }
                }, 240);

            }
            break;

            // The back-stack tag is the localized label, so its name differs per language.
            // showMenu then toggles the options card, which here closes it because the card is
            // open when this button is tapped.
            case R.id.btChangeLanguage: {
                openFragment(new ChangeLanguage(), getString(R.string.change_language));
                showMenu();
            }
            break;

            // The end icon toggles the options card. Whether it opens or closes depends on the
            // background overlay's visibility, which showMenu uses as its state.
            case R.id.btEnd: {
                showMenu();
            }
            break;

            // Like the other option items, this waits 240 ms, opens its fragment and then toggles
            // the card closed.
            case R.id.btOptionsNotifications: {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openFragment(new Notifications(), "OptionsNotifications");
                        showMenu();
                    }
                }, 240);


            }
            break;

            case R.id.btOptionsPinnedMessages: {

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        openFragment(new PinnedMessages(), "OptionsPinnedMessages");
                        showMenu();
                    }
                }, 240);

            }
            break;

            // Only shows a toast; initUI hides this button for every role.
            case R.id.btOptionsSyncNow: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(Home.this, "Sync Now", Toast.LENGTH_SHORT).show();
                        showMenu();
                    }
                }, 240);

            }
            break;

            // Opens the Pin screen for the current account with Reason "Reset". The account is
            // identified by its unique code and school code.
            case R.id.btOptionsResetPin: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        Intent intent = new Intent(Home.this, Pin.class)
                                .putExtra("PAGE_FROM", "home")
                                .putExtra("uniqueId", Constants.appData.getUniqueCode())
                                .putExtra("SCHOOL_CODE", Constants.appData.getSchoolCode());
                        intent.putExtra("Reason", "Reset");
                        startActivity(intent);
                        showMenu();
                    }
                }, 240);
            }
            break;

            // Students change their password on NewPassword with Reason "Change". Other roles go
            // through Pin with Reason "changePassword", passing the same account identifiers as
            // reset PIN.
            case R.id.btOptionsChangePassword: {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("STUDENT_PARENT")) {

                            Intent intent = new Intent(Home.this, NewPassword.class);
                            intent.putExtra("Reason", "Change");
                            startActivity(intent);
                            showMenu();

                        } else {

                            Intent intent = new Intent(Home.this, Pin.class)
                                    .putExtra("PAGE_FROM", "home")
                                    .putExtra("uniqueId", Constants.appData.getUniqueCode())
                                    .putExtra("SCHOOL_CODE", Constants.appData.getSchoolCode());
                            intent.putExtra("Reason", "changePassword");
                            startActivity(intent);
                            showMenu();

                        }


                    }
                }, 240);

            }
            break;

            case R.id.btOptionSettings:
                openFragment(new Settings(), "SETTINGS_FRAG");
                showMenu();
                break;

            // Asks for confirmation in a dialog that cannot be cancelled by back or outside taps.
            case R.id.tvExit: {
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

                LayoutInflater inflater = getLayoutInflater();
                View convertView = inflater.inflate(R.layout.dialog_exit, null);
                alertDialog.setView(convertView);
                alertDialog.setCancelable(false);
                final Dialog dialog = alertDialog.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();

                TextView yes = (TextView) convertView.findViewById(R.id.btYes);
                TextView no = (TextView) convertView.findViewById(R.id.btNo);

                yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // System.exit ends the whole process at once, not just this task's
                        // activities as finishAffinity does elsewhere.
                        System.exit(0);
                    }
                });

                no.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();

                    }
                });
            }
            break;

            // Tapping the dimmed background fades the options card to transparent and then hides
            // the background overlay. This returns showMenu's state to closed.
            case R.id.optionMenuBg: {


                if (optionMenuBg.getVisibility() == View.VISIBLE) {

                    llOptionsMenu.animate().translationY(0).alpha(0.0f).setDuration(240).setListener(new AnimatorListenerAdapter() {

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            optionMenuBg.setVisibility(View.GONE);
                            optionMenuBg.clearFocus();
                            optionMenuBg.animate().setListener(null);
                        }
                    });
                }
            }
            break;

        }
    }

    /**
     * Fetches the student's class details with a POST that has an empty body and uses the stored
     * auth and db tokens. Any earlier profile request is cancelled first. On error 0 it stores
     * class id, class, section, roll, image and name, then calls updateProfile, which writes the
     * record to the database and redraws the header. Other error codes are ignored, and malformed
     * JSON is only logged.
     */
    private void getProfile() {

        Log.e(TAG, "profile: \n Url: " + BackEnd.PROFILE_URL());

        if (profileCall != null && !profileCall.isCancelled()) {
            profileCall.cancel(true);
        }

        profileCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", "", new AsyncCallListener() {
            @Override
            public void onSuccess(Response response) {

                String responseBody;

                if (response != null) {

                    responseBody = response.getResponseBody();

                    try {
                        JSONObject mainObject = new JSONObject(responseBody);

                        // getInt and the nested getJSONObject calls throw JSONException when a key
                        // is missing. That aborts the whole update, so no field is stored unless
                        // every one is present.
                        if (mainObject.getInt("error") == 0) {
                            JSONObject detailsObject = mainObject.getJSONObject("response");
                            JSONObject classObject = detailsObject.getJSONObject("student_class");
                            String imageUrl = detailsObject.getString("image_url");

                            String stdClass = classObject.getString("std_class");
                            String stdSection = classObject.getString("std_section");
                            String stdRoll = classObject.getString("std_roll");

                            Constants.appData.setClassId(classObject.getString("id"));
                            Constants.appData.setSpClass(stdClass);
                            Constants.appData.setSpSection(stdSection);
                            Constants.appData.setSpRoll(stdRoll);
                            Constants.appData.setUserImage(imageUrl);
                            Constants.appData.setName(detailsObject.getString("std_name"));

                            // updateProfile leads to updateIfExists, which saves all app data to
                            // the local record and then calls updateUserInfo.
                            updateProfile();
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e(TAG, "onSuccessJsonEx: " + e.getLocalizedMessage());
                    }
                }
            }

            @Override
            public void onFailure(Response response) {
                if (response != null) {
                    Log.e(TAG, "onFailure: " + response.toString());
                }
            }
        });

        // Started with plain execute, unlike postGetUserInfo, which passes
        // AsyncTask.THREAD_POOL_EXECUTOR.
        profileCall.execute(BackEnd.PROFILE_URL());


    }

    /**
     * Toggles the options card, with optionMenuBg's visibility as the open flag. Opening makes the
     * card visible and fades it in over 240 ms, then shows the background and gives it focus.
     * Closing fades the card to transparent and then hides the background, so the next call opens
     * it again.
     */
    private void showMenu() {

        if (optionMenuBg.getVisibility() == View.GONE) {
            llOptionsMenu.setVisibility(View.VISIBLE);
            llOptionsMenu.animate().translationY(0).alpha(1.0f).setDuration(240).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    optionMenuBg.setVisibility(View.VISIBLE);
                    optionMenuBg.requestFocus();
                    optionMenuBg.animate().setListener(null);
                }
            });
        } else {
            llOptionsMenu.animate().translationY(0).alpha(0.0f).setDuration(240).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    optionMenuBg.setVisibility(View.GONE);
                    optionMenuBg.clearFocus();
                    optionMenuBg.animate().setListener(null);
                }
            });
        }

    }

    /**
     * Handles four popup item ids by showing their label as a toast and returning true. Any other
     * id returns false, leaving it unconsumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.options_reset_pin:
                Toast.makeText(this, getString(R.string.reset_pin), Toast.LENGTH_SHORT).show();
                return true;

            case R.id.options_change_password:
                Toast.makeText(this, getString(R.string.change_password), Toast.LENGTH_SHORT).show();
                return true;

            case R.id.options_notifications:
                Toast.makeText(this, getString(R.string.notifications), Toast.LENGTH_SHORT).show();
                return true;

            case R.id.options_pinned_messages:
                Toast.makeText(this, getString(R.string.pinned_messages), Toast.LENGTH_SHORT).show();
                return true;

            default:
                return false;
        }
    }

    /**
     * Type 0 shows the menu icon with tag "menu", and type 1 shows the back arrow with tag "back".
     * Any other value changes nothing, so the previous icon and tag stay.
     */
    @Override
    public void setActionBarType(int type) {
        switch (type) {
            case 0:
                btStart.setImageResource(R.drawable.ic_menu_black_24dp);
                btStart.setTag("menu");
                break;
            case 1:
                btStart.setImageResource(R.drawable.ic_arrow_back_black_24dp);
                btStart.setTag("back");
                break;
        }
    }

    @Override
    public void setActionBarText(String text) {
        tvActionBarText.setText(text);
    }

    /**
     * Replaces the container's fragment and records the transaction under the same name as the
     * fragment tag. Each call adds one back-stack entry, which onBackPressed counts and
     * btDrawerHome pops by name.
     */
    @Override
    public void openFragment(Fragment fragment, String tag) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragmentContainer, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    /**
     * LOCK_MODE_LOCKED_CLOSED closes the drawer if it is open and blocks swiping it open.
     * Unlocking restores normal gestures.
     */
    @Override
    public void setDrawerEnabled(boolean enabled) {
        if (enabled) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void setNoticeBadgeCount(int count) {
        // Formatting with Locale.ENGLISH keeps the digits ASCII whatever language the app is set
        // to.
        tvNoticeBadge.setText(String.format(Locale.ENGLISH, "%d", count));
    }

    @Override
    public void setHomeWorkBadgeCount(int count) {
        tvHomeWorkBadge.setText(String.format(Locale.ENGLISH, "%d", count));
    }

    @Override
    public void setClassDiaryBadgeCount(int count) {
        tvClassDiaryBadge.setText(String.format(Locale.ENGLISH, "%d", count));
    }

    /**
     * Fragments call this after changing profile data in app data, so the local record and headers
     * follow.
     */
    @Override
    public void updateProfile() {
        updateIfExists();
    }

    /**
     * At exactly one back-stack entry (home), a first press shows a toast and arms exit for 2000
     * ms, and a second press within that window finishes the task. Otherwise it pops normally, or
     * finishes if the activity is paused. Exceptions are logged rather than thrown. With zero
     * entries it reaches super.onBackPressed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                if (exit) {
                    finishAffinity();
                } else {
                    Toast.makeText(this, "Press back again to exit app.", Toast.LENGTH_SHORT).show();
                    exit = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Disarms the exit gesture, so a second press after 2 seconds shows
                            // the toast again instead of closing.
                            exit = false;
                        }
                    }, 2 * 1000);
                }
            } else {
                if (!isPause) {
                    super.onBackPressed();
                } else {
                    finish();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "onBackPressed: ", e);
        }
    }

    /**
     * Redraws both headers from app data. An empty image string uses the stock icon. Otherwise
     * Picasso loads the URL into the action bar and drawer avatars, with the icon on error and no
     * placeholder. It hides academic reports for subject teachers and ends by broadcasting
     * "USER_INFO_UPDATED" locally so other listeners can refresh.
     */
    public void updateUserInfo() {
        if (Constants.appData.getUserImage().equalsIgnoreCase("")) {
            btActionBarUser.setImageResource(R.drawable.ic_user);
            ivDrawerUser.setImageResource(R.drawable.ic_user);
        } else {
            Picasso.get().load(Constants.appData.getUserImage())
                    .error(R.drawable.ic_user)
                    .noPlaceholder()
                    .into(btActionBarUser);

            Picasso.get().load(Constants.appData.getUserImage())
                    .error(R.drawable.ic_user)
                    .noPlaceholder()
                    .into(ivDrawerUser);
        }

        // Student and teacher texts are both set whatever the role. initUI has already hidden
        // whichever header does not apply.
        tvUserName.setText(Constants.appData.getName());
        tvClass.setText(getString(R.string.class_) + " - " + Constants.appData.getSpClass());
        tvSection.setText(getString(R.string.section) + " - " + Constants.appData.getSpSection());
        tvRollNo.setText(getString(R.string.roll) + " - " + Constants.appData.getSpRoll());

        tvTeacherName.setText((Constants.appData.getName()));
        tvDesignation.setText(getString(R.string.designation) + " - " + Constants.appData.getTeacherDesignation());
        tvStaffId.setText(getString(R.string.staff_id) + " - " + Constants.appData.getStaffSchoolId());

        if (Constants.appData.getLoggedInAs().equalsIgnoreCase("SUBJECT_TEACHER")) {
            btDrawerAcademicReport.setVisibility(View.GONE);
        } else {
            btDrawerAcademicReport.setVisibility(View.VISIBLE);
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("USER_INFO_UPDATED"));
    }

    /**
     * Sends the stored push token for this login to the server when online. The body holds the
     * login id, token, a fixed version name and a device string, and the reply is ignored.
     * Offline, nothing is sent and nothing retries later in this activity.
     */
    private void updateFcmToken() {
        if (Constants.isOnline(this)) {
            JSONObject object;
            try {

                object = new JSONObject();
                object.put("login_id", Constants.appData.getUniqueCode());
                object.put("token", Constants.appData.getFcmToken());
                object.put("version_name", "1.5.5");
                // The device string joins the three Build fields with ", ", for example "maker,
                // brand, model".
                object.put("brand_model", Build.MANUFACTURER + ", "
                        + Build.BRAND + ", "
                        + Build.MODEL);

                // Cancels a token update still in flight, so repeated initUI calls send only the
                // latest request.
                if (updateTokenCall != null && !updateTokenCall.isCancelled()) {
                    updateTokenCall.cancel(true);
                }

                updateTokenCall = new AsyncCall(true, Constants.appData.getAuthToken(), true, Constants.appData.getDbToken(), "POST", object.toString(), new AsyncCallListener() {
                    @Override
                    public void onSuccess(Response response) {

                    }

                    @Override
                    public void onFailure(Response response) {

                    }
                });
                updateTokenCall.execute(BackEnd.UPDATE_FCM_TOKEN_URL());

            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "updateFcmTokenJsonEx: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * outState is cleared before super runs. Entries that super writes afterwards, such as
     * fragment manager state, are still saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.clear();
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        // Clears both bundles before the super call. As above, anything super adds afterwards is
        // still stored.
        outState.clear();
        outPersistentState.clear();
        super.onSaveInstanceState(outState, outPersistentState);
    }

    /**
     * Rebuilds the account dialog each time, dismissing any earlier one first. It lists every
     * saved row using column 7 as name, 6 as image, 4 as unique id and 5 as school code, and shows
     * the current user on top. OK goes to Register to add an account and closes the task behind
     * it; Cancel only dismisses. An empty table shows a toast, but the dialog still opens with an
     * empty list.
     */
    private void showMultiUserDialog() {

        if (multiDialog != null)
            multiDialog.dismiss();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_multi_user, null);
        alertDialog.setView(convertView);
        alertDialog.setCancelable(false);
        multiDialog = alertDialog.create();
        multiDialog.setCanceledOnTouchOutside(false);

        Cursor res = mydb.getAllData();
        multiUserList.clear();
        if (Database.isTableEmpty(res)) {
            Toast.makeText(Home.this, "No user found!", Toast.LENGTH_SHORT).show();
        } else {

            while (res.moveToNext()) {
                MultiUserModel model = new MultiUserModel();
                model.setName(res.getString(7));
                model.setImage(res.getString(6));
                model.setUniqueId(res.getString(4));
                model.setSchoolCode(res.getString(5));

                multiUserList.add(model);
            }
        }

        // The cursor is closed after reading whether or not rows were found, so it does not stay
        // open while the dialog is shown.
        res.close();

        CircleImageView civUser = (CircleImageView) convertView.findViewById(R.id.ivImage);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
        if (!Constants.appData.getUserImage().equalsIgnoreCase("")) {
            Picasso.get().load(Constants.appData.getUserImage())
                    .error(R.drawable.ic_user)
                    .into(civUser);
        } else {
            civUser.setImageResource(R.drawable.ic_user);
        }
        tvName.setText(Constants.appData.getName());
        RecyclerView rvMultiUser = (RecyclerView) convertView.findViewById(R.id.rvMultiUser);
        TextView tvCancel = (TextView) convertView.findViewById(R.id.btCancel);
        TextView tvOk = (TextView) convertView.findViewById(R.id.btOk);
        // This activity is passed as the adapter's ClickHelper. Taps on a row arrive at
        // onItemClick, and delete taps arrive at deleteAccountClick.
        multiUserAdapter = new MultiUserAdapter(Home.this, multiUserList, this);

        rvMultiUser.setAdapter(multiUserAdapter);
        rvMultiUser.setLayoutManager(new LinearLayoutManager(this));

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiDialog.dismiss();
                startActivity(new Intent(Home.this, Register.class));
                finishAffinity();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                multiDialog.dismiss();
            }
        });

        // The dialog is shown only while the activity is not finishing, so a late call after
        // finish does nothing visible.
        if (!isFinishing()) {
            multiDialog.show();
        }
    }

    /**
     * Looks up the tapped account by unique id and school code, reading column 1 as PIN, 9 as
     * role, 2 as db token and 3 as auth token. An empty PIN, including no matching row, shows "No
     * value found!". Students switch directly through postGetUserInfo with isMulti true. Other
     * roles must confirm on the Pin screen with Reason "accChange".
     */
    @Override
    public void onItemClick(int pos, String uniqueID, String schCode) {
        Cursor pin_get = mydb.getDataByOneField(uniqueID, "UNIQUE_ID", schCode, "SCHOOL_CODE");
        String PIN = "", ROLE = "", DB_TOKEN = "", AUTH_TOKEN = "";

        if (pin_get.moveToNext()) {
            PIN = pin_get.getString(1);
            ROLE = pin_get.getString(9);
            DB_TOKEN = pin_get.getString(2);
            AUTH_TOKEN = pin_get.getString(3);
        }
        pin_get.close();


        // Logs only whether an auth token was found, never the token itself.
        Log.e(TAG, "onItemClick: authToken " + (AUTH_TOKEN == null || AUTH_TOKEN.isEmpty() ? "missing" : "found"));

        if (!PIN.equalsIgnoreCase("")) {
            if (multiDialog.isShowing())
                multiDialog.dismiss();

            if (ROLE.equalsIgnoreCase("STUDENT_PARENT")) {
                // isMulti true shows the progress dialog and, on success, calls checkMultiUser.
                // That reloads the stored record and restarts this activity as the chosen account.
                postGetUserInfo(AUTH_TOKEN, DB_TOKEN, schCode, uniqueID, true);

            } else {
                startActivity(new Intent(Home.this, Pin.class)
                        .putExtra("PAGE_FROM", "home")
                        .putExtra("uniqueId", uniqueID)
                        .putExtra("Reason", "accChange")
                        .putExtra("SCHOOL_CODE", schCode));
            }

        } else {
            Toast.makeText(this, "No value found!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks before deleting. Yes removes the database row, drops the list entry at pos and
     * refreshes the adapter and headers. pos must still be the entry's index in multiUserList,
     * since the row is removed by id and the list entry by position.
     */
    @Override
    public void deleteAccountClick(int pos, String uniqueId, String schoolCode) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_delete_account, null);
        alertDialog.setView(convertView);
        alertDialog.setCancelable(false);
        final Dialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        TextView tvYes = (TextView) convertView.findViewById(R.id.btYes);
        TextView tvNo = (TextView) convertView.findViewById(R.id.btNo);

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                mydb.deleteRow(uniqueId, schoolCode);
                multiUserList.remove(pos);
                multiUserAdapter.notifyDataSetChanged();
                updateUserInfo();
                Toast.makeText(Home.this, "Account successfully deleted!", Toast.LENGTH_SHORT).show();
            }
        });

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


    }

    /**
     * Lets the user pick tabulation or activity marks before opening MarksTabulation. OK decides
     * by the checked button's text: "Tabulation" in any case gives selection "MARKS_TABULATION",
     * and any other text gives "MARKS_ACTIVITY". Both open under the tag "MARKS_TABULATION".
     * Cancel just closes.
     */
    private void showMarksEntryOptionDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View convertView = inflater.inflate(R.layout.dialog_marks_entry_option, null);
        alertDialog.setView(convertView);
        alertDialog.setCancelable(false);
        final Dialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        RadioGroup radioGroup = (RadioGroup) convertView.findViewById(R.id.radioGrp);
        RadioButton radio_ta = (RadioButton) convertView.findViewById(R.id.rbTabulation);
        RadioButton radio_activity = (RadioButton) convertView.findViewById(R.id.rbActivities);
        TextView tvOk = (TextView) convertView.findViewById(R.id.btOk);
        TextView tvCancel = (TextView) convertView.findViewById(R.id.btCancel);

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                int selectId = radioGroup.getCheckedRadioButtonId();
                // The checked id is resolved inside the dialog's own view tree, where the radio
                // buttons were inflated.
                rb = dialog.findViewById(selectId);
                if (rb.getText().toString().equalsIgnoreCase("Tabulation")) {

                    Bundle bundle = new Bundle();
                    bundle.putString("selection", "MARKS_TABULATION");

                    MarksTabulation fragment = new MarksTabulation();
                    fragment.setArguments(bundle);
                    openFragment(fragment, "MARKS_TABULATION");
                } else {

                    Bundle bundle = new Bundle();
                    bundle.putString("selection", "MARKS_ACTIVITY");

                    MarksTabulation fragment = new MarksTabulation();
                    fragment.setArguments(bundle);
                    openFragment(fragment, "MARKS_TABULATION");
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches the user's server record with the given tokens and applies it to app data. Any
     * request in flight is cancelled first. A progress dialog is shown only for account switches
     * (isMulti). When offline nothing happens and no message is shown. The same path serves the
     * block check, the menu tap and account switching, so role, permissions and school settings
     * are all refreshed here.
     */
    private void postGetUserInfo(String authToken, String dbToken, String schCode, String uniQuecode, boolean isMulti) {
        if (Constants.isOnline(this)) {
            if (postGetUserInfoCall != null && !postGetUserInfoCall.isCancelled()) {
                postGetUserInfoCall.cancel(true);
            }

            // The dialog is always created, even when it is not shown, because both callbacks
            // dismiss it unconditionally.
            Dialog dialog = Constants.getProgressDialog(this, "");

            if (!isFinishing() && isMulti) {
                dialog.show();
            }

            postGetUserInfoCall = new AsyncCall(true, authToken, true, dbToken, "POST", "", new AsyncCallListener() {
                @Override
                public void onSuccess(Response response) {
                    dialog.dismiss();
                    if (response != null) {
                        String responseBody = response.getResponseBody();

                        try {

                            JSONObject mainObject = new JSONObject(responseBody);

                            if (mainObject.getInt("error") == 0) {

                                JSONObject detailsObject = mainObject.getJSONObject("response");

                                // The tokens passed in, not those already stored, become current,
                                // so an account switch uses the new credentials from this point.
                                Constants.appData.setAuthToken(authToken);
                                Constants.appData.setDBToken(dbToken);
                                // After an account switch, checkMultiUser reloads the stored
                                // record and restarts Home, so the drawer is rebuilt for the new
                                // role. It runs before the fields below are set, so this
                                // response's values win over the stored ones.
                                if (isMulti) {
                                    checkMultiUser(uniQuecode, schCode);
                                }
                                Constants.appData.setUserImage(detailsObject.getString("image_url"));
                                Constants.appData.setName(detailsObject.getString("name"));
                                Constants.appData.setUserRefId(detailsObject.getString("reference_id"));

                                Constants.appData.setUserEncryptedId(detailsObject.getString("id"));
                                Constants.appData.setUserPhoneNo(detailsObject.getString("mobile"));
                                Constants.appData.setFeedbackEnable(detailsObject.getString("feedback"));

                                detailsObject.getString("feedback");

                                Constants.appData.setSchoolName(detailsObject.getJSONObject("school_information").getString("sch_name"));
                                Constants.appData.setSchoolImage(detailsObject.getJSONObject("school_image").getString("school_logo"));

                                // "school_menu" is a list of short codes. Only codes matched in
                                // the switch below turn on a flag, and unknown codes are skipped.
                                JSONArray roleJsonArray = detailsObject.getJSONObject("school_information").getJSONArray("school_menu");
                                int length = roleJsonArray.length();
                                // All flags are reset to "0" before the loop, so any feature
                                // missing from the list ends up disabled. For example, a list of
                                // ["nb", "att"] leaves only the notice board and attendance flags
                                // at "1".
                                resetPermissions();
                                for (int i = 0; i < length; i++) {

                                    switch (roleJsonArray.getString(i)) {
                                        case "nb":
                                            Constants.appData.setNoticeBoardPermission("1");
                                            break;
                                        case "hw":
                                            Constants.appData.setHomeworkPermission("1");
                                            break;
                                        case "cd":
                                            Constants.appData.setClassDiaryPermission("1");
                                            break;
                                        case "df":
                                            Constants.appData.setFeedsPermission("1");
                                            break;
                                        case "lc":
                                            Constants.appData.setLiveClassPermission("1");
                                            break;
                                        case "sp":
                                            Constants.appData.setStudentProfilePermission("1");
                                            break;
                                        case "tp":
                                            Constants.appData.setTeacherProfilePermission("1");
                                            break;
                                        case "att":
                                            Constants.appData.setAttendancePermission("1");
                                            break;
                                        case "tt":
                                            Constants.appData.setTimeTablePermission("1");
                                            break;
                                        case "ar":
                                            Constants.appData.setAcademicReportPermission("1");
                                            break;
                                        case "fe":
                                            Constants.appData.setFeesPermission("1");
                                            break;
                                        case "bt":
                                            Constants.appData.setBusInfoPermission("1");
                                            break;
                                        case "fb":
                                            Constants.appData.setFeedbackPermission("1");
                                            break;
                                        case "ap":
                                            Constants.appData.setApprovalPermission("1");
                                            break;
                                        case "afl":
                                            Constants.appData.setApplyForLeavePermission("1");
                                            break;
                                        case "la":
                                            Constants.appData.setLeaveApplicationPermission("1");
                                            break;
                                        case "me":
                                            Constants.appData.setMarksEntryPermission("1");
                                            break;

                                    }
                                }

                                // "activity_exam" is optional. When it is absent, the stored
                                // activity-grade flag keeps its previous value.
                                if (detailsObject.has("activity_exam")) {
                                    Constants.appData.setActivityGradeEnable(detailsObject.getString("activity_exam"));
                                }

                                Constants.appData.setSchoolLat(detailsObject.getJSONObject("school_information").getString("latitude"));
                                Constants.appData.setSchoolLng(detailsObject.getJSONObject("school_information").getString("longitude"));

                                Constants.appData.setIsBusTrackingEnable(detailsObject.getJSONObject("school_information").getString("bus_tracking"));
                                Constants.appData.setOnlinePaymentEnable(detailsObject.getJSONObject("school_information").getString("online_payment"));

                                Constants.appData.setSessionStartDate(detailsObject.getString("session_start"));
                                Constants.appData.setSessionEndDate(detailsObject.getString("session_end"));

                                // Maps the server type to a role: "student" gives STUDENT_PARENT,
                                // "ct" gives CLASS_TEACHER and "st" gives SUBJECT_TEACHER. Any
                                // other type keeps the previous role.
                                if (detailsObject.getString("type").equals("student")) {
                                    Constants.appData.setLoggedInAs("STUDENT_PARENT");
                                } else if (detailsObject.getString("type").equals("ct")) {
                                    Constants.appData.setLoggedInAs("CLASS_TEACHER");
                                } else if (detailsObject.getString("type").equals("st")) {
                                    Constants.appData.setLoggedInAs("SUBJECT_TEACHER");
                                }

                                // Teachers save the record through updateProfile, which also
                                // redraws the headers, and return early. Students fall through to
                                // updateUserInfo only; their record is written later by
                                // getProfile's updateProfile call.
                                if (!Constants.appData.getLoggedInAs().equals("STUDENT_PARENT")) {
                                    updateProfile();
                                    return;
                                }

                            } else if (mainObject.getInt("error") == 3090) {
                                // This code wipes stored app data before showing a dialog whose
                                // only button closes the task.
                                Constants.appData.clearAppData();
                                showAccountDisabledDialog();
                            }
                            // Reached after a student update, the 3090 case and any other non-zero
                            // error. It redraws the headers from whatever app data now holds.
                            updateUserInfo();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("School eDiary", "onSuccessJsonEx: " + e.getLocalizedMessage());
                            // A malformed reply shows the parser's message in a toast as well as
                            // logging it.
                            Toast.makeText(Home.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onFailure(Response response) {
                    // Failure closes the progress dialog and, when a response exists, shows its
                    // message.
                    dialog.dismiss();
                    if (response != null) {
                        Toast.makeText(Home.this, response.getResponseMessage(), Toast.LENGTH_SHORT).show();
                        Log.e("School eDiary", "onFailure: " + response.toString());
                    }
                }
            });
            // The thread pool executor lets this request run in parallel with other tasks rather
            // than waiting behind them on the default serial executor.
            postGetUserInfoCall.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, BackEnd.postGetUserInfoUrl());
        }
    }

    /**
     * Shows a dialog that back and outside taps cannot close. Its only button closes this activity
     * and those below it in the task.
     */
    private void showAccountDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View convertView = inflater.inflate(R.layout.dialog_account_disabled, null, false);
        builder.setView(convertView);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.create();

        TextView exitTv = convertView.findViewById(R.id.exitTv);

        exitTv.setOnClickListener(v -> {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            finishAffinity();
        });


        // Skipped when the activity is already finishing, since the dialog needs a live window.
        if (!isFinishing()) {
            dialog.show();
        }

    }

    /**
     * Writes every app data field to the local account record through updateUserData, then redraws
     * the headers. The argument order matches the column order that checkMultiUser reads back: PIN
     * first, then tokens, ids, profile, school, class, staff fields and session. The user image
     * appears in two positions, mirroring columns 6 and 22.
     */
    private void updateIfExists() {
        mydb.updateUserData(Constants.appData.getPin(), Constants.appData.getDbToken(), Constants.appData.getAuthToken(),
                Constants.appData.getUniqueCode(), Constants.appData.getSchoolCode(), Constants.appData.getUserImage(),
                Constants.appData.getName(), Constants.appData.getUserRefId(), Constants.appData.getLoggedInAs(),
                Constants.appData.getUserEncryptedId(), Constants.appData.getPhoneNo(), Constants.appData.getFeedbackEnable(),
                Constants.appData.getSchoolName(), Constants.appData.getSchoolImage(), Constants.appData.getSpClass(),
                Constants.appData.getSpSection(), Constants.appData.getSpRoll(), Constants.appData.getClassId(),
                Constants.appData.getStaffId(), Constants.appData.getStaffSchoolId(), Constants.appData.getTeacherDesignation(),
                Constants.appData.getUserImage(), Constants.appData.getActiveSessionName(), Constants.appData.getActiveSessionCode());

        updateUserInfo();
    }

    /**
     * If a record exists for the pair, copies columns 1 to 24 into app data in the order
     * updateIfExists writes them. Whether or not it exists, it then starts a new Home and finishes
     * this one, so onCreate and initUI rebuild the drawer for the loaded role.
     */
    public void checkMultiUser(String uniqueCode, String schCode) {
        Cursor res = mydb.checkUserExist(uniqueCode, schCode);

        if (res.moveToFirst()) {
            //already exist
            Log.e("check", "exist");
            // A second query fetches the full row. The existence check only proves there is a
            // match.
            Cursor pin_get = mydb.getDataByOneField(uniqueCode, "UNIQUE_ID", schCode, "SCHOOL_CODE");
            if (pin_get.moveToNext()) {
                Constants.appData.setPin(pin_get.getString(1));
                Constants.appData.setDBToken(pin_get.getString(2));
                Constants.appData.setAuthToken(pin_get.getString(3));
                Constants.appData.setUniqueCode(pin_get.getString(4));
                Constants.appData.setSchoolCode(pin_get.getString(5));
                Constants.appData.setUserImage(pin_get.getString(6));
                Constants.appData.setName(pin_get.getString(7));
                Constants.appData.setUserRefId(pin_get.getString(8));
                Constants.appData.setLoggedInAs(pin_get.getString(9));
                Constants.appData.setUserEncryptedId(pin_get.getString(10));
                Constants.appData.setPhoneNo(pin_get.getString(11));
                Constants.appData.setFeedbackEnable(pin_get.getString(12));
                Constants.appData.setSchoolName(pin_get.getString(13));
                Constants.appData.setSchoolImage(pin_get.getString(14));
                Constants.appData.setClassName(pin_get.getString(15));
                Constants.appData.setSpSection(pin_get.getString(16));
                Constants.appData.setSpRoll(pin_get.getString(17));
                Constants.appData.setClassId(pin_get.getString(18));
                Constants.appData.setStaffId(pin_get.getString(19));
                Constants.appData.setStaffSchoolId(pin_get.getString(20));
                Constants.appData.setTeacherDesignation(pin_get.getString(21));
                Constants.appData.setUserImage(pin_get.getString(22));
                Constants.appData.setActiveSessionName(pin_get.getString(23));
                Constants.appData.setActiveSessionCode(pin_get.getString(24));
            }
            // Both cursors are closed before the restart, so none stays open after this activity
            // finishes.
            pin_get.close();
        }

        res.close();
        // The new instance reads the freshly loaded app data in onCreate. Finishing this one stops
        // two Home screens from staying stacked.
        startActivity(new Intent(Home.this, Home.class));
        finish();
    }

    /**
     * Sets all 17 permission flags to "0". Each has a matching menu code in postGetUserInfo's
     * switch, so a new flag needs both a reset here and a case there.
     */
    public void resetPermissions() {
        Constants.appData.setNoticeBoardPermission("0");
        Constants.appData.setHomeworkPermission("0");
        Constants.appData.setClassDiaryPermission("0");
        Constants.appData.setFeedsPermission("0");
        Constants.appData.setLiveClassPermission("0");
        Constants.appData.setStudentProfilePermission("0");
        Constants.appData.setTeacherProfilePermission("0");
        Constants.appData.setAttendancePermission("0");
        Constants.appData.setTimeTablePermission("0");
        Constants.appData.setAcademicReportPermission("0");
        Constants.appData.setFeesPermission("0");
        Constants.appData.setBusInfoPermission("0");
        Constants.appData.setFeedbackPermission("0");
        Constants.appData.setApprovalPermission("0");
        Constants.appData.setApplyForLeavePermission("0");
        Constants.appData.setLeaveApplicationPermission("0");
        Constants.appData.setMarksEntryPermission("0");
    }

}
