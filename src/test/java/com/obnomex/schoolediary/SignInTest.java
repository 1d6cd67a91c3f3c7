/*
 * Drives the app's sign-in screens under Robolectric against the Portal store, checking which
 * screen each step opens and what the portal received. Most tests begin with signIn or launch,
 * take each newly started activity through next or follow, enter text with type and the digit
 * boxes with typeDigits, and let the main looper run with advance, settle or waitFor. Tests change
 * Portal records before the app reads them, then check the results through Constants.appData, the
 * portal's recorded requests, toasts, shown dialogs and the local Database. The private helpers at
 * the end find views inside dialogs, fragments and the saved-accounts list.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.schoolediary.Activities.ForgotPasswordVerify;
import com.obnomex.schoolediary.Activities.Home;
import com.obnomex.schoolediary.Activities.NewPassword;
import com.obnomex.schoolediary.Activities.Otp;
import com.obnomex.schoolediary.Activities.Pin;
import com.obnomex.schoolediary.Activities.Register;
import com.obnomex.schoolediary.Activities.SetPin;
import com.obnomex.schoolediary.Database.Database;
import com.obnomex.schoolediary.Utils.Constants;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import portal.Portal;

public class SignInTest extends AppTest {

    /**
     * Ids of the OTP screen's entry boxes, et1 to et6, handed to typeDigits along with the code
     * from Portal.lastOtp.
     */
    private static final int[] OTP_BOXES = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6};
    /**
     * Eight boxes on the PIN screens: SetPin reads the first four as the PIN and the last four as
     * its confirmation, so 13571357 sets 1357 while 97310000 is refused. The Pin screen is given
     * only the four-digit PIN.
     */
    private static final int[] PIN_BOXES = {R.id.et1, R.id.et2, R.id.et3, R.id.et4, R.id.et5, R.id.et6, R.id.et7, R.id.et8};

    // ---- sign-in and Home by role ----

    @Test
    public void studentSignsInToHome() throws Exception {
        // the school's menu without fees, for this account only
        List<Object> menu = new ArrayList<>((List<?>) ((Map<?, ?>) Portal.store().get("school")).get("school_menu"));
        // The menu is copied into a new list, so removing "fe" changes only this account's menu
        // and leaves the school's list as it was.
        menu.remove("fe");
        // Set before signing in, so the reduced menu is already in place when the app first reads
        // the account.
        Portal.find("accounts", "unique_id", STUDENT).put("school_menu", menu);
        Activity home = signIn(STUDENT);
        assertTrue(home instanceof Home);
        // verified with the OTP the gateway sent to the student's phone
        assertEquals(Portal.lastOtp(STUDENT), Portal.sent("otp-verify").get("otp"));
        // Home fills in its texts after loading, so the test waits for the name instead of reading
        // it at once.
        waitFor(() -> texts(home.getWindow().getDecorView()).contains("Aarav Sharma"));
        // A student gets no PIN screen; the stored PIN is this fixed value.
        assertEquals("0000", Constants.appData.getPin());
        assertTrue(texts(home.findViewById(R.id.layoutSpHeader)).containsAll(Arrays.asList("Class - V", "Section - A", "Roll - 1")));
        // For a student, the student header, the fees and bus entries and the llSp tiles are
        // visible, and each teacher-only control listed next is hidden.
        assertShown(home, true, R.id.layoutSpHeader, R.id.btDrawerFees, R.id.btBusInfo, R.id.btDrawerAcademicReport, R.id.btDrawerFeedback, R.id.llSp);
        assertShown(home, false, R.id.layoutTeacherHeader, R.id.btMarksEntry, R.id.btDrawerLeaveApplication, R.id.llResetPin, R.id.llCtSt);
        // a menu code the school did not give: the drawer item and the tile refuse
        home.findViewById(R.id.btDrawerFees).performClick();
        // The drawer item is visible but refuses with the permissionDisabled toast, because its
        // code is missing from the account's menu.
        assertEquals(home.getString(R.string.permissionDisabled), ShadowToast.getTextOfLatestToast());
        // Cleared so the tile check below cannot pass on the drawer's toast.
        ShadowToast.reset();
        home.findViewById(R.id.llSpFees).performClick();
        assertEquals(home.getString(R.string.permissionDisabled), ShadowToast.getTextOfLatestToast());
        // An item whose code is still in the menu opens its fragment; advance lets the transaction
        // run, and top reads the newest back-stack name.
        home.findViewById(R.id.btDrawerNoticeBoard).performClick();
        advance(300);
        assertEquals("NoticeBoard", top(home));
    }

    @Test
    public void classTeacherSignsInWithOtpAndPin() throws Exception {
        // For a staff account, signIn also takes the OTP and PIN steps before returning Home.
        Activity home = signIn(CLASS_TEACHER);
        assertTrue(home instanceof Home);
        waitFor(() -> texts(home.getWindow().getDecorView()).contains("Meera Nair"));
        assertTrue(texts(home.findViewById(R.id.layoutTeacherHeader)).containsAll(Arrays.asList("Designation - Class Teacher", "Staff ID - GVS-T-011")));
        assertShown(home, true, R.id.layoutTeacherHeader, R.id.btMarksEntry, R.id.btDrawerLeaveApplication, R.id.llResetPin, R.id.btDrawerAcademicReport, R.id.llCtSt);
        assertShown(home, false, R.id.layoutSpHeader, R.id.btDrawerFees, R.id.btBusInfo, R.id.llSp);
        // A class teacher's approval label uses the primary colour, and clicking the tile pushes
        // the Approval fragment.
        assertEquals(home.getColor(R.color.blueGreyPrimary), ((TextView) home.findViewById(R.id.tvApproval)).getCurrentTextColor());
        home.findViewById(R.id.llCtApproval).performClick();
        waitFor(() -> "Approval".equals(top(home)));
    }

    @Test
    public void subjectTeacherHomeHidesAcademicReportAndApproval() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        waitFor(() -> texts(home.findViewById(R.id.layoutTeacherHeader)).contains("Staff ID - GVS-T-012"));
        assertShown(home, true, R.id.layoutTeacherHeader, R.id.btMarksEntry, R.id.llResetPin, R.id.llCtSt);
        assertShown(home, false, R.id.btDrawerAcademicReport, R.id.btDrawerFees, R.id.btBusInfo, R.id.llSp);
        // A subject teacher's label uses the light colour, and the click leaves HOME_FRAG on top,
        // so nothing is opened.
        assertEquals(home.getColor(R.color.blueGreyLight), ((TextView) home.findViewById(R.id.tvApproval)).getCurrentTextColor());
        home.findViewById(R.id.llCtApproval).performClick();
        advance(300);
        assertEquals("HOME_FRAG", top(home));
    }

    // ---- the rules the sign-in screens and the portal enforce ----

    @Test
    public void signInRefusesEmptyFieldsWrongPasswordAndUnknownId() throws Exception {
        // With no stored session, launch opens Register.
        Activity register = launch();
        type(register, R.id.etSchoolCode, SCHOOL);
        type(register, R.id.etUniqueId, STUDENT);
        // With the password blank, the screen refuses before sending anything, so the portal
        // records no login request.
        register.findViewById(R.id.btNext).performClick();
        assertNull(Portal.sent("login"));
        type(register, R.id.etPassword, "wrong");
        register.findViewById(R.id.btNext).performClick();
        waitFor(() -> "Invalid unique id or password".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login starts no activity.
        assertNull(shadowOf(register).getNextStartedActivity());
        // a disabled account is refused after the password and OTP checks
        type(register, R.id.etUniqueId, "GVS1003");
        type(register, R.id.etPassword, "green1003");
        register.findViewById(R.id.btNext).performClick();
        Activity otp = next(register);
        typeDigits(otp, Portal.lastOtp("GVS1003"), OTP_BOXES);
        // This refusal comes only after the OTP is accepted, as a toast containing "disabled", and
        // the OTP screen starts nothing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("disabled"));
        assertNull(shadowOf(otp).getNextStartedActivity());

        // The same Register activity is used again for the forgot-password path.
        register.findViewById(R.id.btForgotPassword).performClick();
        Activity verify = follow(register);
        type(verify, R.id.etSchoolCode, SCHOOL);
        verify.findViewById(R.id.btNext).performClick();
        // A school code alone is refused by the screen with the blank-field toast.
        assertEquals("Unique Code can not be left blank!", ShadowToast.getTextOfLatestToast());
        type(verify, R.id.etUniqueId, "GVS9999");
        verify.findViewById(R.id.btNext).performClick();
        // An unknown id reaches the portal, which answers with a "No account found" message, and
        // the verify screen stays open.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("No account found"));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    // ---- resend OTP (and a stale OTP refused) ----

    @Test
    public void otpCanBeResentAfterTwoMinutes() throws Exception {
        Activity register = launch();
        fill(register, CLASS_TEACHER, "teach011");
        Activity otp = next(register);
        assertTrue(otp instanceof Otp);
        View resend = otp.findViewById(R.id.btResend);
        // Resend starts out disabled and becomes enabled once the two-minute countdown ends, which
        // advance(120_000) runs through in one step.
        assertFalse(resend.isEnabled());
        String first = Portal.lastOtp(CLASS_TEACHER);
        advance(120_000);
        assertTrue(resend.isEnabled());
        // Clicking resend disables it again and sends a second login-otp request.
        resend.performClick();
        waitFor(() -> !resend.isEnabled());
        assertEquals(2, requests("login-otp"));
        // The resend replaced the first OTP, so the old code gets "Invalid OTP" and only the
        // newest code is accepted.
        typeDigits(otp, first, OTP_BOXES);
        waitFor(() -> "Invalid OTP".equals(ShadowToast.getTextOfLatestToast()));
        typeDigits(otp, Portal.lastOtp(CLASS_TEACHER), OTP_BOXES);
        // A first sign-in on a staff account goes on to SetPin.
        assertTrue(next(otp) instanceof SetPin);
    }

    // ---- a later start routes by the stored PIN; a staff PIN unlocks ----

    @Test
    public void staffUnlocksWithPinOnLaterStart() throws Exception {
        // signIn stores a staff PIN, so the second launch opens Pin, not Register.
        signIn(CLASS_TEACHER);
        Activity pin = launch();
        assertTrue(pin instanceof Pin);
        // 1111 is not the stored PIN, so the screen shows "Wrong Pin" and starts nothing.
        typeDigits(pin, "1111", PIN_BOXES);
        assertEquals("Wrong Pin", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pin).getNextStartedActivity());
        typeDigits(pin, PIN, PIN_BOXES);
        Activity home = next(pin);
        assertTrue(home instanceof Home);
        assertEquals("CLASS_TEACHER", Constants.appData.getLoggedInAs());
    }

    // ---- "0000" goes straight to Home, whose dashboard refreshes the active session ----

    @Test
    public void studentLaterStartGoesHomeAndRefreshesActiveSession() throws Exception {
        signIn(STUDENT);
        // After sign-in, the active session comes from the sessions record marked active, S2627
        // here.
        assertEquals("S2627", Constants.appData.getActiveSessionCode());
        // Swapping the active flags in the store makes the next dashboard load report S2526 and
        // its name.
        Portal.find("sessions", "code", "S2627").put("active_status", "0");
        Portal.find("sessions", "code", "S2526").put("active_status", "1");
        Activity home = launch();
        assertTrue(home instanceof Home);
        // Home refreshes the session while it loads, so the new code shows up only after a wait.
        waitFor(() -> "S2526".equals(Constants.appData.getActiveSessionCode()));
        assertEquals("2025-2026", Constants.appData.getActiveSessionName());
    }

    // ---- forgot password ----

    @Test
    public void forgotPasswordSetsANewOneThatSignsIn() throws Exception {
        Activity register = launch();
        register.findViewById(R.id.btForgotPassword).performClick();
        Activity verify = follow(register);
        assertTrue(verify instanceof ForgotPasswordVerify);
        type(verify, R.id.etSchoolCode, SCHOOL);
        type(verify, R.id.etUniqueId, STUDENT);
        verify.findViewById(R.id.btNext).performClick();
        // Verifying an existing id sends an OTP to that account, and the OTP screen opened from
        // here goes on to NewPassword, not SetPin or Home.
        Activity otp = next(verify);
        typeDigits(otp, Portal.lastOtp(STUDENT), OTP_BOXES);
        Activity newPassword = next(otp);
        assertTrue(newPassword instanceof NewPassword);
        // The OTP check carries the login id and school code entered on the verify screen.
        Map<String, Object> sent = Portal.sent("otp-verify");
        assertEquals(STUDENT, sent.get("login_id"));
        assertEquals(SCHOOL, sent.get("code"));
        type(newPassword, R.id.etNewPassword, "fresh2026");
        // A confirmation that differs is refused by the screen before anything is sent.
        type(newPassword, R.id.etConfirmPassword, "fresh2027");
        newPassword.findViewById(R.id.btSubmit).performClick();
        assertEquals("Passwords are not matching, please check!", ShadowToast.getTextOfLatestToast());
        type(newPassword, R.id.etConfirmPassword, "fresh2026");
        newPassword.findViewById(R.id.btSubmit).performClick();
        // A successful reset goes back to Register, and the new password must then pass the normal
        // login and OTP steps.
        Activity again = next(newPassword);
        assertTrue(again instanceof Register);
        fill(again, STUDENT, "fresh2026");
        Activity registerOtp = next(again);
        typeDigits(registerOtp, Portal.lastOtp(STUDENT), OTP_BOXES);
        assertTrue(next(registerOtp) instanceof Home);
    }

    // ---- forgot PIN ----

    @Test
    public void forgotPinSetsANewPinAfterOtp() throws Exception {
        // Signing in first leaves a stored PIN, so launch opens Pin.
        signIn(CLASS_TEACHER);
        Activity pin = launch();
        pin.findViewById(R.id.btForgotPin).performClick();
        Activity otp = next(pin);
        // Forgot PIN requests an OTP of type reset-password from the portal.
        assertEquals("reset-password", Portal.sent("login-otp").get("type"));
        typeDigits(otp, Portal.lastOtp(CLASS_TEACHER), OTP_BOXES);
        Activity setPin = next(otp);
        typeDigits(setPin, "13571357", PIN_BOXES);
        assertTrue(next(setPin) instanceof Home);
        // The new PIN is written both to appData and to this account's row in the local Database.
        assertEquals("1357", Constants.appData.getPin());
        assertEquals("1357", savedPin(CLASS_TEACHER));
    }

    // ---- change PIN from Home's options ----

    @Test
    public void teacherChangesPinFromOptions() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        // btEnd opens Home's options; after the click on the reset-PIN entry, advance lets Home
        // start the PIN screen.
        home.findViewById(R.id.btEnd).performClick();
        home.findViewById(R.id.btOptionsResetPin).performClick();
        advance(300);
        // The current PIN must be entered before a new one can be set.
        Activity pin = follow(home);
        typeDigits(pin, PIN, PIN_BOXES);
        Activity setPin = next(pin);
        typeDigits(setPin, "97310000", PIN_BOXES);
        // 97310000 splits into 9731 and 0000, which differ, so SetPin refuses.
        assertEquals("Pin and Confirm Pin should be same", ShadowToast.getTextOfLatestToast());
        typeDigits(setPin, "97319731", PIN_BOXES);
        assertTrue(next(setPin) instanceof Home);
        assertEquals("9731", Constants.appData.getPin());
        assertEquals("9731", savedPin(CLASS_TEACHER));
    }

    // ---- change password from Home's options (a teacher confirms with the PIN) ----

    @Test
    public void teacherChangesPasswordAfterPin() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        home.findViewById(R.id.btEnd).performClick();
        home.findViewById(R.id.btOptionsChangePassword).performClick();
        advance(300);
        Activity pin = follow(home);
        typeDigits(pin, PIN, PIN_BOXES);
        Activity newPassword = next(pin);
        type(newPassword, R.id.etNewPassword, "maths2026");
        type(newPassword, R.id.etConfirmPassword, "maths2026");
        newPassword.findViewById(R.id.btSubmit).performClick();
        // A changed password sends the user back to Register, the portal's account record holds
        // the new password, and the local PIN is cleared so the next start does not open Pin.
        assertTrue(next(newPassword) instanceof Register);
        assertEquals("maths2026", Portal.find("accounts", "unique_id", SUBJECT_TEACHER).get("password"));
        assertEquals("", Constants.appData.getPin());
    }

    // ---- add an account, switch between saved accounts, delete one ----

    @Test
    public void savedAccountsCanBeAddedSwitchedAndDeleted() throws Exception {
        Activity home = signIn(STUDENT);
        // accounts opens the saved-accounts dialog, and its btOk starts Register to add another
        // account.
        accounts(home).findViewById(R.id.btOk).performClick();
        Activity register = follow(home);
        assertTrue(register instanceof Register);
        fill(register, CLASS_TEACHER, "teach011");
        Activity otp = next(register);
        typeDigits(otp, Portal.lastOtp(CLASS_TEACHER), OTP_BOXES);
        Activity setPin = next(otp);
        // PIN + PIN fills all eight boxes with a matching PIN and confirmation.
        typeDigits(setPin, PIN + PIN, PIN_BOXES);
        // When an account is added, SetPin is followed by the Pin screen before Home.
        Activity pin = next(setPin);
        typeDigits(pin, PIN, PIN_BOXES);
        Activity teacherHome = next(pin);
        assertEquals("CLASS_TEACHER", Constants.appData.getLoggedInAs());
        // Both the student and the teacher now have rows in the local Database.
        assertEquals(2, savedAccounts());

        // a student row switches in place, once the teacher's Home has loaded
        settle();
        // Row 0 is the student, who was saved first, and row 1 is the teacher. Switching to a
        // student needs no PIN and opens a new Home.
        row(accounts(teacherHome), 0, R.id.llRow).performClick();
        Activity studentHome = next(teacherHome);
        assertEquals(STUDENT, Constants.appData.getUniqueCode());
        assertEquals("STUDENT_PARENT", Constants.appData.getLoggedInAs());
        // a staff row asks for that account's PIN
        row(accounts(studentHome), 1, R.id.llRow).performClick();
        Activity teacherPin = follow(studentHome);
        typeDigits(teacherPin, PIN, PIN_BOXES);
        Activity back = next(teacherPin);
        assertTrue(back instanceof Home);
        assertEquals(CLASS_TEACHER, Constants.appData.getUniqueCode());
        assertEquals("CLASS_TEACHER", Constants.appData.getLoggedInAs());

        // Deleting a row asks for confirmation in a second dialog, found by its btYes view.
        row(accounts(back), 0, R.id.ivDelete).performClick();
        dialogWith(R.id.btYes).findViewById(R.id.btYes).performClick();
        assertEquals("Account successfully deleted!", ShadowToast.getTextOfLatestToast());
        // Only the teacher's row is left.
        assertEquals(1, savedAccounts());
    }

    // ---- birthday card ----

    @Test
    public void birthdayCardShowsOnceUntilClosed() throws Exception {
        // Today's day and month with a past year make this student's birthday fall on the day the
        // test runs.
        Portal.find("students", "id", "101").put("std_birth_date", new SimpleDateFormat("dd-MM").format(new Date()) + "-2015");
        signIn(STUDENT);
        // Time is moved forward and the test then waits for the card dialog, found by its close
        // button.
        advance(1000);
        waitFor(() -> dialogWith(R.id.ivClose) != null);
        Dialog card = dialogWith(R.id.ivClose);
        assertTrue(texts(card.getWindow().getDecorView()).containsAll(Arrays.asList("Aarav Sharma", "Green Valley School")));
        card.findViewById(R.id.ivClose).performClick();
        assertFalse(card.isShowing());
        // Closing the card sends one update-birthday-status request.
        waitFor(() -> requests("update-birthday-status") == 1);
        // a later start asks again, and the portal says it was seen
        launch();
        advance(1000);
        // Waiting for the second check-birthday request ties the check below to the later start's
        // own answer.
        waitFor(() -> requests("check-birthday") == 2);
        settle();
        assertNull(dialogWith(R.id.ivClose));
    }

    // ---- the blocked-account check ----

    @Test
    public void disabledAccountClearsDataAndShowsDialog() throws Exception {
        Activity home = signIn(STUDENT);
        // The account is flagged in the store after sign-in; clicking btStart then makes Home
        // check the account again.
        Portal.find("accounts", "unique_id", STUDENT).put("disabled", true);
        home.findViewById(R.id.btStart).performClick();
        waitFor(() -> dialogWith(R.id.exitTv) != null);
        // The check clears the stored PIN and unique code while the dialog is still showing.
        assertEquals("", Constants.appData.getPin());
        assertEquals("", Constants.appData.getUniqueCode());
        dialogWith(R.id.exitTv).findViewById(R.id.exitTv).performClick();
        assertTrue(home.isFinishing());
        // With that data cleared, a new start opens Register.
        assertTrue(launch() instanceof Register);
    }

    // ---- Home registers the push token; the update check finds none and shows nothing ----

    @Test
    public void homeSendsPushTokenAndShowsNoUpdate() throws Exception {
        Activity home = signIn(STUDENT);
        // The token is sent in the background after Home opens, so the test waits for the request.
        waitFor(() -> Portal.sent("add-user-token") != null);
        Map<String, Object> sent = Portal.sent("add-user-token");
        assertEquals(STUDENT, sent.get("login_id"));
        assertEquals("1.5.5", sent.get("version_name"));
        // The portal keeps the request body it received as the device token record for the
        // student's id.
        assertEquals(sent, ((Map<?, ?>) Portal.store().get("device_tokens")).get(STUDENT));
        // Once the update check has had time to answer, its progress card is gone, no dialog with
        // posBtn is showing and no activity has started.
        advance(2500);
        settle();
        assertEquals(View.GONE, home.findViewById(R.id.progressCv).getVisibility());
        assertNull(dialogWith(R.id.posBtn));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // ---- exit ----

    @Test
    public void exitAsksThenEndsTheProcess() throws Exception {
        Activity home = signIn(STUDENT);
        // The exit icon is in the home fragment's view, so it is found through the fragment
        // manager rather than the activity's layout.
        View exit = ((AppCompatActivity) home).getSupportFragmentManager().findFragmentByTag("HOME_FRAG").getView().findViewById(R.id.ivExit);
        exit.performClick();
        // Answering No closes the confirmation and leaves the app running.
        dialogWith(R.id.btNo).findViewById(R.id.btNo).performClick();
        assertNull(dialogWith(R.id.btNo));
        home.findViewById(R.id.tvExit).performClick();
        // The app ends the process with System.exit, so a SecurityManager records the exit code
        // and throws instead. checkPermission allows everything else, so the rest of the run is
        // not affected.
        SecurityManager before = System.getSecurityManager();
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing stops the exit; the exception comes out of the click below.
                throw new SecurityException("exit");
            }
        });
        try {
            dialogWith(R.id.btYes).findViewById(R.id.btYes).performClick();
        } catch (SecurityException expected) {
            // System.exit(0) was called
        } finally {
            // Restored in finally, so later tests run with the original manager.
            System.setSecurityManager(before);
        }
        // status stays -1 if exit was never called, so this shows that exit was requested with
        // code 0.
        assertEquals(0, status[0]);
    }

    // ---- helpers ----

    private static void fill(Activity register, String uniqueId, String password) {
        type(register, R.id.etSchoolCode, SCHOOL);
        type(register, R.id.etUniqueId, uniqueId);
        type(register, R.id.etPassword, password);
        register.findViewById(R.id.btNext).performClick();
    }

    /**
     * Uses each id's resource entry name as the failure message, so a failure names the view; GONE
     * and INVISIBLE both count as not shown.
     */
    private static void assertShown(Activity a, boolean shown, int... ids) {
        for (int id : ids)
            assertEquals(a.getResources().getResourceEntryName(id), shown, a.findViewById(id).getVisibility() == View.VISIBLE);
    }

    private static String top(Activity home) {
        androidx.fragment.app.FragmentManager fm = ((AppCompatActivity) home).getSupportFragmentManager();
        // Pending transactions run first, so a fragment that was just pushed is counted. An empty
        // back stack makes the lookup fail.
        fm.executePendingTransactions();
        return fm.getBackStackEntryAt(fm.getBackStackEntryCount() - 1).getName();
    }

    /** How many requests reached this BASE_URL name. */
    private static int requests(String name) {
        int n = 0;
        // The request list is read under the store's lock, so nothing is added to it during the
        // count by code that also holds that lock.
        synchronized (Portal.store()) {
            for (Object o : (List<?>) Portal.store().get("requests"))
                if (((Map<?, ?>) o).get("path").equals(Portal.API + name)) n++;
        }
        return n;
    }

    private static Dialog accounts(Activity home) {
        home.findViewById(R.id.btActionBarUser).performClick();
        // Lets the dialog show before the search among shown dialogs.
        advance(100);
        return dialogWith(R.id.rvMultiUser);
    }

    /** The newest showing dialog that holds this view, or null. */
    private static Dialog dialogWith(int id) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from newest to oldest, so a dialog shown on top of another is found first.
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i).isShowing() && shown.get(i).findViewById(id) != null) return shown.get(i);
        return null;
    }

    private static View row(Dialog accounts, int position, int id) {
        RecyclerView rv = accounts.findViewById(R.id.rvMultiUser);
        // Only rows that the RecyclerView has laid out have a holder; any other position gives
        // null, and the lookup throws.
        return rv.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static int savedAccounts() {
        // Opens a new Database on each call, and try-with-resources closes the cursor; the count
        // covers every saved account row.
        try (Cursor c = new Database(org.robolectric.RuntimeEnvironment.getApplication()).getAllData()) {
            return c.getCount();
        }
    }

    private static String savedPin(String uniqueId) {
        try (Cursor c = new Database(org.robolectric.RuntimeEnvironment.getApplication()).getDataByOneField(uniqueId, "UNIQUE_ID", SCHOOL, "SCHOOL_CODE")) {
            // Returns the second column of the first matching row, the value compared with the PIN
            // in the tests, or null when no row matches.
            return c.moveToNext() ? c.getString(1) : null;
        }
    }
}
