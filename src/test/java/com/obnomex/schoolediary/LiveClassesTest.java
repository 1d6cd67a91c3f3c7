/*
 * Robolectric tests that drive the live classes screens for student and teacher sign-ins against
 * the in-process Portal fake, whose stored classes and recorded requests they read and change
 * directly. Each test signs in, opens the live classes fragment, then works through the helpers at
 * the end: list switches the pager to a tab and waits for its first page, row, rows and subjects
 * read rendered rows, detail opens a row's detail fragment, and choose, pickDate and pickTime fill
 * the schedule form. Store edits made after a list has loaded only appear after a reload, so tests
 * that change a class either pull to refresh or rely on a refused action to reload. The setup
 * before each test keeps the run clear of the last minutes before midnight, so "today" names the
 * same date from start to end.
 */
package com.obnomex.schoolediary;

import static com.obnomex.schoolediary.TimetablesTest.map;
import static com.obnomex.schoolediary.TimetablesTest.open;
import static com.obnomex.schoolediary.TimetablesTest.pull;
import static com.obnomex.schoolediary.TimetablesTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.schoolediary.Fragments.LiveClassDetailSP;
import com.obnomex.schoolediary.Fragments.LiveClassDetailSTCT;
import com.obnomex.schoolediary.Fragments.LiveClasses;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import portal.Portal;

/** Live classes: the seed's classes are dated from today (see Portal.resolve); class 4 starts three minutes after the store is read. */
public class LiveClassesTest extends AppTest {
    /**
     * Formats dates the way the rows and the edit screen show them, with day, short month and
     * four-digit year; Locale.US keeps the month names the same whatever the device locale is.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd MMM yyyy", Locale.US);

    /** Today's class must start on today's date: near midnight, wait for the new day. */
    @Before
    public void awayFromMidnight() throws InterruptedException {
        LocalTime now = LocalTime.now();
        // LocalTime.isAfter is strict, so this only sleeps after 23:50:00. For example, at
        // 23:55:00 toSecondOfDay gives 86100, so the sleep is (86400 - 86100 + 5) * 1000 = 305000
        // ms, which ends five seconds into the next day.
        if (now.isAfter(LocalTime.of(23, 50))) Thread.sleep((24 * 3600 - now.toSecondOfDay() + 5) * 1000L);
    }

    @Test
    public void studentBrowsesPastTodayAndUpcomingByPages() throws Exception {
        // Ten extra active past classes dated 5 to 14 days back, with ids from 100 upward, so the
        // past tab has more rows than fit on its first page.
        for (int i = 0; i < 10; i++) {
            store("live_classes").add(map("id", String.valueOf(100 + i), "class_code", "V-A", "subject_id", "3", "staff_id", "12",
                    "date", LocalDate.now().minusDays(5 + i).toString(), "time", "09:00", "duration", "30", "remarks", "", "status", 1L));
        }
        Activity home = signIn(STUDENT);
        Fragment lc = open(home, R.id.llSpLiveClasses);
        ViewPager vp = lc.getView().findViewById(R.id.vp);
        // The pager opens on the Today tab, which is index 1.
        assertEquals(1, vp.getCurrentItem());
        // Students can't schedule classes, so the add icon must not be visible.
        assertTrue(lc.getView().findViewById(R.id.addClassIv).getVisibility() != View.VISIBLE);
        assertEquals(Collections.singletonList("English Meera Nair"), subjects(list(lc, 1)));
        assertEquals(Collections.singletonList("Mathematics Rohan Das"), subjects(list(lc, 2)));
        // Upcoming rows begin with their date in DAY format, and the first one falls on tomorrow.
        assertTrue(rows(list(lc, 2)).get(0).startsWith(LocalDate.now().plusDays(1).format(DAY)));

        RecyclerView past = list(lc, 0);
        // The first page of the past list holds 10 rows even though more classes exist, which is
        // what makes the next-page load below observable.
        assertEquals(10, past.getAdapter().getItemCount());
        assertEquals(Arrays.asList("English Meera Nair", "Mathematics Rohan Das", "Science Rohan Das"), subjects(past).subList(0, 3));
        assertTrue(rows(past).get(0).startsWith(LocalDate.now().minusDays(1).format(DAY)));
        // scrolled to the end, the list asks for the next page and adds it
        // (in the window's own layout, not the tall one the row helpers use)
        past.scrollToPosition(9);
        advance(100);
        past.smoothScrollBy(0, 50);
        // Polls in 100 ms steps until the appended page brings the count from 10 to 12.
        waitFor(() -> {
            advance(100);
            return past.getAdapter().getItemCount() == 12;
        });
        // The follow-up request asks for page 2, and for a student it sends an empty session code.
        assertEquals(2L, Portal.sent("student-past-live-class-list").get("page"));
        assertEquals("", Portal.sent("student-past-live-class-list").get("session_code"));
    }

    @Test
    public void studentJoinsTodaysClassOnceTheTeacherStartedIt() throws Exception {
        Activity home = signIn(STUDENT);
        Fragment lc = open(home, R.id.llSpLiveClasses);
        RecyclerView today = list(lc, 1);
        View row = row(today, 0);
        advance(1000);
        // within five minutes of the start: the countdown and an enabled button
        TextView joinIn = row.findViewById(R.id.joinInTv);
        assertTrue(joinIn.getText().toString(), joinIn.isShown() && joinIn.getText().toString().matches("Join in \\(0[0-4]:\\d\\d\\)"));
        assertTrue(row.findViewById(R.id.joinClassTv).isEnabled());
        row.findViewById(R.id.joinClassTv).performClick();
        // The button is enabled, but the join is refused while is_meeting_ready is unset.
        assertEquals("The teacher hasn't started the class yet", ShadowToast.getTextOfLatestToast());

        // The edits below go straight to the stored class, so the list only sees them after
        // refreshAndJoin pulls to refresh.
        Map<String, Object> c = Portal.find("live_classes", "id", "4");
        c.put("status", 0L);
        refreshAndJoin(lc, today);
        assertEquals("This class is inactive", ShadowToast.getTextOfLatestToast());
        // An inactive class is refused before any activity starts.
        assertNull(shadowOf(home).getNextStartedActivity());

        c.put("status", 1L);
        c.put("is_meeting_ready", "1"); // the teacher started it
        refreshAndJoin(lc, today);
        // Once the meeting is ready, joining starts an ACTION_VIEW intent carrying the class's
        // join link.
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://zoom.example/j/8100000004", view.getDataString());
        // Attendance is recorded after the link opens, so this polls until "101" appears in the
        // class's attended list.
        waitFor(() -> ((List<?>) c.get("attended")).contains("101"));
    }

    @Test
    public void aRefusedJoinReloadsTodaysClassesFromTheFirstPage() throws Exception {
        Activity home = signIn(STUDENT);
        Fragment lc = open(home, R.id.llSpLiveClasses);
        RecyclerView today = list(lc, 1);
        // The rendered row still holds the state from before this change, so the first tap below
        // is refused.
        Portal.find("live_classes", "id", "4").put("is_meeting_ready", "1"); // started after the list loaded
        // Snapshots the live-class request count, so waitFor can tell when the refusal has
        // triggered a reload.
        int n = requests();
        row(today, 0).findViewById(R.id.joinClassTv).performClick();
        assertEquals("The teacher hasn't started the class yet", ShadowToast.getTextOfLatestToast());
        waitFor(() -> requests() > n);
        // After the reload, row 0 carries the ready flag, and the same tap opens the join link.
        row(today, 0).findViewById(R.id.joinClassTv).performClick();
        assertEquals("https://zoom.example/j/8100000004", shadowOf(home).getNextStartedActivity().getDataString());
    }

    @Test
    public void studentOpensClassDetailsAndRefreshes() throws Exception {
        Activity home = signIn(STUDENT);
        Fragment lc = open(home, R.id.llSpLiveClasses);
        row(list(lc, 0), 0).performClick();
        // The detail fragment can become shown before its view exists, so the wait checks both.
        waitFor(() -> shown(home) instanceof LiveClassDetailSP && shown(home).getView() != null);
        View d = shown(home).getView();
        // The detail screen drops the year, unlike DAY; the scheduled time is shown in 12-hour
        // form.
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.ofPattern("dd MMM", Locale.US));
        assertEquals(Arrays.asList("English", "Meera Nair", yesterday + ", 10:00 AM", "45 min", "Poems, chapter 4"),
                Arrays.asList(text(d, R.id.subjectTv), text(d, R.id.teacherNameTv), text(d, R.id.scheduledAtTv), text(d, R.id.durationTv), text(d, R.id.remarksTv)));
        // A past class offers no join button.
        assertFalse(d.findViewById(R.id.joinClassTv).isShown());

        Portal.find("live_classes", "id", "1").put("remarks", "Poems, chapter 4 and 5");
        pull(d.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> "Poems, chapter 4 and 5".equals(text(d, R.id.remarksTv)));
        // A pull to refresh re-requests the detail by the class's id, so the edited remarks
        // appear.
        assertEquals("1", Portal.sent("live-class-detail").get("id"));

        // a class the teacher deleted meanwhile
        store("live_classes").remove(Portal.find("live_classes", "id", "1"));
        // After the class is removed from the store, the refresh answers with a "not found" toast.
        pull(d.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> "Live class not found".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void studentOpensAnUpcomingClassThatCannotBeJoinedYet() throws Exception {
        Activity home = signIn(STUDENT);
        Fragment lc = open(home, R.id.llSpLiveClasses);
        row(list(lc, 2), 0).performClick();
        waitFor(() -> shown(home) instanceof LiveClassDetailSP && shown(home).getView() != null);
        View join = shown(home).getView().findViewById(R.id.joinClassTv);
        assertTrue(join.isShown());
        // An upcoming class shows its join button but keeps it disabled.
        assertFalse(join.isEnabled());
    }

    @Test
    public void teacherBrowsesTheClassesTheyTeach() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment lc = open(home, R.id.btDrawerLiveClasses);
        // Teachers get the add icon, and their rows also show the class-section, which subjects
        // appends as a third part.
        assertTrue(lc.getView().findViewById(R.id.addClassIv).isShown());
        RecyclerView today = list(lc, 1);
        assertEquals(Collections.singletonList("English Meera Nair V-A"), subjects(today));
        // attendedTv reads attended over total, so "0 / 2" means neither of the two students has
        // joined yet.
        assertEquals("0 / 2", text(row(today, 0), R.id.attendedTv));
        RecyclerView past = list(lc, 0);
        assertEquals(Arrays.asList("English Meera Nair V-A", "English Meera Nair VI-A"), subjects(past));
        assertEquals(Arrays.asList("1 / 2", "1 / 1"), Arrays.asList(text(row(past, 0), R.id.attendedTv), text(row(past, 1), R.id.attendedTv)));
        assertEquals(Collections.singletonList("English Meera Nair VI-A"), subjects(list(lc, 2)));
        // For teachers, the past list request carries a session code while the upcoming request
        // sends an empty one.
        assertEquals("S2627", Portal.sent("past-live-class-list").get("session_code"));
        assertEquals("", Portal.sent("upcoming-live-class-list").get("session_code"));
    }

    @Test
    public void teacherSchedulesLiveClass() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        Fragment lc = open(home, R.id.btDrawerLiveClasses);
        lc.getView().findViewById(R.id.addClassIv).performClick();
        // The add icon starts a separate activity, and next(home) returns it.
        Activity add = next(home);
        assertEquals("Add Live Class", text(add.getWindow().getDecorView(), R.id.pageTitleTv));
        choose(add, R.id.classSp, "V-A");
        choose(add, R.id.subjectSp, "Mathematics");
        LocalDate day = LocalDate.now().plusDays(2);
        // The date is picked before the time because the form refuses a time without a date, as
        // scheduleFormChecksItsFields shows.
        pickDate(add, day);
        pickTime(add, 10, 15);
        ((Spinner) add.findViewById(R.id.durationSp)).setSelection(2);
        type(add, R.id.remarksEt, "Quiz: \"fractions\"");
        add.findViewById(R.id.submitBtn).performClick();
        waitFor(add::isFinishing);
        assertEquals("Live class scheduled successfully", ShadowToast.getTextOfLatestToast());
        Map<String, Object> c = Portal.find("live_classes", "id", "8");
        // The new class is stored with id "8". Duration spinner position 2 saved "30", and the
        // session code and active status 1L are filled in without being typed.
        assertEquals(Arrays.asList("V-A", "2", "12", day.toString(), "10:15", "30", "Quiz: \"fractions\"", "S2627", 1L), Arrays.asList(c.get("class_code"),
                c.get("subject_id"), c.get("staff_id"), c.get("date"), c.get("time"), c.get("duration"), c.get("remarks"), c.get("session_code"), c.get("status")));

        // back on the list, the new class shows among the upcoming ones
        RecyclerView upcoming = list(lc, 2);
        // The upcoming count is taken before the result is delivered, so the new row is expected
        // at index before.
        int before = upcoming.getAdapter().getItemCount();
        // Delivering RESULT_OK for the add screen's intent to home is what makes the list reload.
        shadowOf(home).receiveResult(add.getIntent(), Activity.RESULT_OK, null);
        waitFor(() -> upcoming.getAdapter().getItemCount() == before + 1);
        assertTrue(rows(upcoming).get(before).contains("Mathematics Rohan Das V-A " + day.format(DateTimeFormatter.ofPattern("dd MMM", Locale.US)) + ", 10:15 AM 30 min"));
    }

    @Test
    public void scheduleFormChecksItsFields() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        open(home, R.id.btDrawerLiveClasses).getView().findViewById(R.id.addClassIv).performClick();
        Activity add = next(home);
        // Waits until the class spinner has its adapter, so the first submit meets the real empty
        // form.
        waitFor(() -> ((Spinner) add.findViewById(R.id.classSp)).getAdapter() != null);
        View submit = add.findViewById(R.id.submitBtn);
        // Each submit stops at the first missing field, in this order: class, subject, date, time,
        // duration.
        submit.performClick();
        assertEquals("Select a class", ShadowToast.getTextOfLatestToast());
        choose(add, R.id.classSp, "VI-A");
        submit.performClick();
        assertEquals("Select a subject", ShadowToast.getTextOfLatestToast());
        choose(add, R.id.subjectSp, "Science");
        submit.performClick();
        assertEquals("Set the date", ShadowToast.getTextOfLatestToast());
        pickTime(add, 23, 59);
        // Picking a time while no date is set is rejected with a toast.
        assertEquals("Please select date before time", ShadowToast.getTextOfLatestToast());
        pickDate(add, LocalDate.now());
        // Skipped at hour 0, where hour - 1 would be -1. At 14:20, for example, it picks 13:00,
        // which is already past on today's date.
        if (LocalTime.now().getHour() > 0) {
            pickTime(add, LocalTime.now().getHour() - 1, 0);
            assertEquals("A past time can't be set", ShadowToast.getTextOfLatestToast());
        }
        submit.performClick();
        assertEquals("Set the time", ShadowToast.getTextOfLatestToast());
        pickTime(add, 23, 59);
        ((Spinner) add.findViewById(R.id.durationSp)).setSelection(0);
        submit.performClick();
        assertEquals("Set the class duration", ShadowToast.getTextOfLatestToast());
        // No create request was sent, so Portal.sent returns null for it.
        assertNull(Portal.sent("live-class-create"));
    }

    @Test
    public void teacherEditsLiveClass() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        // Tab 2, row 0 is the class teacher's upcoming class, which is class 7 in the store.
        View d = detail(home, open(home, R.id.btDrawerLiveClasses), 2, 0);
        d.findViewById(R.id.editBtn).performClick();
        Activity edit = next(home);
        View e = edit.getWindow().getDecorView();
        // The edit screen fills its spinners in stages, so this waits until the subject spinner
        // shows the class's stored subject.
        waitFor(() -> ((Spinner) edit.findViewById(R.id.subjectSp)).getAdapter() != null
                && "English".equals(label(((Spinner) edit.findViewById(R.id.subjectSp)).getSelectedItem())));
        String date = LocalDate.now().plusDays(3).format(DAY);
        assertEquals(Arrays.asList("Edit Live Class", "VI-A", date, "11:30 AM", "30 min", "Letter writing"), Arrays.asList(text(e, R.id.pageTitleTv),
                label(((Spinner) edit.findViewById(R.id.classSp)).getSelectedItem()), text(e, R.id.dateTv), text(e, R.id.timeTv),
                String.valueOf(((Spinner) edit.findViewById(R.id.durationSp)).getSelectedItem()), text(e, R.id.remarksEt)));
        // The edit changes remarks and duration; position 3 is expected to save "45".
        type(edit, R.id.remarksEt, "Formal letters");
        ((Spinner) edit.findViewById(R.id.durationSp)).setSelection(3);
        edit.findViewById(R.id.submitBtn).performClick();
        waitFor(edit::isFinishing);
        assertEquals("Live class updated successfully", ShadowToast.getTextOfLatestToast());
        Map<String, Object> c = Portal.find("live_classes", "id", "7");
        assertEquals(Arrays.asList("Formal letters", "45", "11:30", "VI-A", "1", 0L), Arrays.asList(c.get("remarks"), c.get("duration"), c.get("time"),
                c.get("class_code"), c.get("subject_id"), c.get("status")));

        // the details screen reloads the class
        shadowOf(home).receiveResult(edit.getIntent(), Activity.RESULT_OK, null);
        // Once the edit result is delivered, the details screen reloads and shows the new remarks
        // and duration.
        waitFor(() -> "Formal letters".equals(text(d, R.id.remarksTv)));
        assertEquals("45 min", text(d, R.id.durationTv));
    }

    @Test
    public void teacherDeletesLiveClass() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment lc = open(home, R.id.btDrawerLiveClasses);
        View d = detail(home, lc, 2, 0);
        d.findViewById(R.id.deleteIv).performClick();
        // The delete icon asks for confirmation first; btYes confirms, and the app returns to the
        // LiveClasses list.
        dialog().findViewById(R.id.btYes).performClick();
        waitFor(() -> shown(home) instanceof LiveClasses);
        assertEquals("Live class deleted successfully", ShadowToast.getTextOfLatestToast());
        // Portal.find returns null once the class is gone from the store.
        assertNull(Portal.find("live_classes", "id", "7"));
    }

    @Test
    public void teacherDeactivatesAndActivatesClassThenStartsItFromDetails() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        // Tab 1, row 0 is today's class 4, which starts out active.
        View d = detail(home, open(home, R.id.btDrawerLiveClasses), 1, 0);
        Map<String, Object> c = Portal.find("live_classes", "id", "4");
        android.widget.CompoundButton sw = d.findViewById(R.id.statusSw);
        assertTrue(sw.isChecked());
        sw.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The doubled spaces are part of the message as the app builds it.
        assertEquals("Do you want to  deactivate  this class?", text(dialog(), R.id.tvText));
        dialog().findViewById(R.id.btYes).performClick();
        waitFor(() -> !confirm.isShowing());
        assertEquals(0L, c.get("status"));
        // the app sends the class's new status
        assertEquals(0L, Portal.sent("live-class-status").get("status"));
        // live_class_id is sent here as a long, while live-class-started sends it as the string
        // "4".
        assertEquals(4L, Portal.sent("live-class-status").get("live_class_id"));
        assertFalse(sw.isChecked());
        advance(1000);
        d.findViewById(R.id.startBtn).performClick();
        // A deactivated class can't be started; the app shows a toast instead.
        assertEquals("Activate the class before starting it", ShadowToast.getTextOfLatestToast());

        sw.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        dialog().findViewById(R.id.btYes).performClick();
        waitFor(() -> !again.isShowing());
        assertEquals(1L, c.get("status"));
        assertTrue(sw.isChecked());
        assertEquals(1L, Portal.sent("live-class-status").get("status"));
        advance(1000);
        assertTrue(d.findViewById(R.id.startBtn).isEnabled());
        d.findViewById(R.id.startBtn).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        // The host link is opened, and starting sets is_meeting_ready to "1", the flag the
        // student's join checks.
        assertEquals("https://zoom.example/s/8100000004?role=host", shadowOf(home).getNextStartedActivity().getDataString());
        assertEquals("1", c.get("is_meeting_ready"));
    }

    @Test
    public void teacherStartsTodaysClassFromFiveMinutesBefore() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        RecyclerView today = list(open(home, R.id.btDrawerLiveClasses), 1);
        View row = row(today, 0);
        advance(1000);
        TextView startsIn = row.findViewById(R.id.startsInTv);
        // The teacher's countdown follows the same five-minute window as the student's join
        // countdown.
        assertTrue(startsIn.getText().toString(), startsIn.isShown() && startsIn.getText().toString().matches("Starts in \\(0[0-4]:\\d\\d\\)"));
        assertTrue(row.findViewById(R.id.startBtn).isEnabled());
        row.findViewById(R.id.startBtn).performClick();
        waitFor(() -> shadowOf(home).peekNextStartedActivity() != null);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://zoom.example/s/8100000004?role=host", view.getDataString());
        assertEquals("1", Portal.find("live_classes", "id", "4").get("is_meeting_ready"));
        // Starting the class reports its id in the live-class-started request.
        assertEquals("4", Portal.sent("live-class-started").get("live_class_id"));
    }

    @Test
    public void teacherSeesWhoAttendedPastClass() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        View d = detail(home, open(home, R.id.btDrawerLiveClasses), 0, 0);
        // A past class hides the action area, leaving only the attendance list.
        assertFalse(d.findViewById(R.id.actionLL).isShown());
        d.findViewById(R.id.viewListBtn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.rv) != null);
        RecyclerView rv = dialog().findViewById(R.id.rv);
        assertEquals(Arrays.asList("1 Aarav Sharma V A 1", "2 Diya Patel V A 2"), rows(rv));
        // Only the first student attended; attended reads this from the row icon's tint.
        assertEquals(Arrays.asList(true, false), Arrays.asList(attended(row(rv, 0)), attended(row(rv, 1))));
    }

    static boolean attended(View row) {
        // The tint is compared with greenDark, so any other tint colour counts as not attended.
        int green = row.getResources().getColor(R.color.greenDark, null);
        return ((ImageView) row.findViewById(R.id.attendedIv)).getImageTintList().getDefaultColor() == green;
    }

    /** Pulls the Today list to refresh, then taps the row's join button. */
    static void refreshAndJoin(Fragment lc, RecyclerView today) throws Exception {
        // Takes the request count before the pull, so the wait below needs a fresh request and not
        // an earlier one.
        int n = requests();
        pull(pageView(lc, 1).findViewById(R.id.swipeRefreshLayout));
        // Waits both for a new request and for the spinner to stop, so the row has been rebound
        // with the new state before the tap.
        waitFor(() -> requests() > n && !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) pageView(lc, 1).findViewById(R.id.swipeRefreshLayout)).isRefreshing());
        row(today, 0).findViewById(R.id.joinClassTv).performClick();
    }

    static int requests() {
        // Counts the requests recorded under the "live-class" key, using TimetablesTest's counter.
        return TimetablesTest.requests("live-class");
    }

    /** Opens the details of a row of a tab. */
    static View detail(Activity home, Fragment lc, int tab, int index) {
        row(list(lc, tab), index).performClick();
        // A detail opened from a list row is the teacher variant LiveClassDetailSTCT, and its view
        // can arrive after the fragment does.
        waitFor(() -> shown(home) instanceof LiveClassDetailSTCT && shown(home).getView() != null);
        return shown(home).getView();
    }

    static View pageView(Fragment lc, int tab) {
        ViewPager vp = lc.getView().findViewById(R.id.vp);
        // Reaches the tab's fragment through the adapter and returns its view, which is null until
        // the pager has built that page.
        return ((FragmentStatePagerAdapter) vp.getAdapter()).getItem(tab).getView();
    }

    /** The list of a tab (0 past, 1 today, 2 upcoming) once its first page came. */
    static RecyclerView list(Fragment lc, int tab) {
        ViewPager vp = lc.getView().findViewById(R.id.vp);
        // Selecting the tab makes the pager build that page.
        vp.setCurrentItem(tab);
        waitFor(() -> pageView(lc, tab) != null);
        View page = pageView(lc, tab);
        RecyclerView rv = page.findViewById(R.id.rv);
        // Returns once rows arrive or the empty layout shows, so tabs with no classes don't hang
        // here.
        waitFor(() -> rv.getAdapter().getItemCount() > 0 || page.findViewById(R.id.noDataLayout).getVisibility() == View.VISIBLE);
        return rv;
    }

    /** Each row's subject, teacher and (when shown) class-section. */
    static List<String> subjects(RecyclerView rv) {
        List<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View r = row(rv, i);
            // Stops at the first row that row() can't return, so the list may be shorter than the
            // adapter count.
            if (r == null) break;
            TextView cs = r.findViewById(R.id.classSectionTv);
            // The class-section is added only when shown, which gives "English Meera Nair V-A" for
            // teachers and two parts for students.
            out.add(text(r, R.id.subjectTv) + " " + text(r, R.id.teacherNameTv) + (cs.isShown() ? " " + cs.getText() : ""));
        }
        return out;
    }

    /** Picks the spinner item with this label once the screen's calls have filled it, and sees it stay picked. */
    static void choose(Activity a, int id, String label) {
        Spinner sp = a.findViewById(id);
        // The counter lives in an array so the lambda can change it.
        int[] steady = {0};
        waitFor(() -> {
            int at = -1;
            for (int i = 0; sp.getAdapter() != null && i < sp.getAdapter().getCount(); i++) if (label.equals(label(sp.getAdapter().getItem(i)))) at = i;
            // The screen's calls can refill the spinner and reset its selection, so the match must
            // hold for more than 10 polls in a row before this returns.
            if (at >= 0 && sp.getSelectedItemPosition() == at) return ++steady[0] > 10;
            steady[0] = 0;
            // When the label is present but not selected, this re-selects it and lets 50 ms pass
            // before checking again.
            if (at >= 0) sp.setSelection(at);
            advance(50);
            return false;
        });
    }

    static String label(Object item) {
        // Spinner items are either name-and-id models, shown by their name, or plain values such
        // as duration labels.
        return item instanceof com.obnomex.schoolediary.Models.ModelForNameAndId ? ((com.obnomex.schoolediary.Models.ModelForNameAndId) item).getName() : String.valueOf(item);
    }

    static void pickDate(Activity a, LocalDate day) {
        a.findViewById(R.id.dateTv).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog counts months from zero, so June, month value 6, is passed as 5.
        d.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
    }

    static void pickTime(Activity a, int hour, int minute) {
        a.findViewById(R.id.timeTv).performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour uses the 24-hour clock, so 23 and 59 sets 11:59 PM.
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        advance(10);
    }

}
