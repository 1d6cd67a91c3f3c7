/*
 * Robolectric tests that sign in as a student, a class teacher or a subject teacher through
 * AppTest's helpers, drive Home's drawer items and tiles, and check the profile and bus screens
 * against the records in portal.Portal's shared store. A test may seed or edit that store between
 * signing in and opening a screen, holding the store's lock while it does. It reads the app's
 * requests back from the store's "requests" list. SettingsTest reuses the static helpers open,
 * shows and row. Each waiting helper turns a fragment transaction or a portal reply into a
 * condition that waitFor polls on the virtual clock.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.schoolediary.Fragments.BusInfo;
import com.obnomex.schoolediary.Fragments.DriverInfo;
import com.obnomex.schoolediary.Fragments.Profile;
import com.obnomex.schoolediary.Fragments.StatusHistory;
import com.obnomex.schoolediary.Fragments.StatusToday;
import com.obnomex.schoolediary.Fragments.StudentProfile;
import com.obnomex.schoolediary.Fragments.StudentProfileList;
import com.obnomex.schoolediary.Fragments.TeacherProfile;
import com.prolificinteractive.materialcalendarview.CalendarDay;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Profiles (own, a class's students, a teacher's own) and the bus screens. */
public class ProfilesTest extends AppTest {

    /** Taps a drawer item or tile of Home (or of the fragment on show) and waits for the screen it opens. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(Activity home, int id, Class<T> screen) {
        // The id is looked up in the activity first, where drawer items are found. When it is
        // absent there, the search falls back to the view of the fragment on show, so callers wait
        // for that fragment's view before calling open.
        View v = home.findViewById(id);
        (v != null ? v : shown(home).getView().findViewById(id)).performClick();
        // Moves the virtual clock 300 ms so the drawer's delayed hand-off runs before the wait
        // starts.
        advance(300); // the drawer's item delay
        // Both checks are needed: a fragment becomes the shown one as soon as it is committed,
        // before its view is built, and callers go straight to getView().
        waitFor(() -> screen.isInstance(shown(home)) && shown(home).getView() != null);
        // The cast holds because the wait above checked isInstance on this same fragment.
        return (T) shown(home);
    }

    /**
     * Returns false for a fragment whose view is not built yet. List.contains compares whole
     * strings, so part of a longer text does not match.
     */
    static boolean shows(Fragment f, String text) {
        return f.getView() != null && texts(f.getView()).contains(text);
    }

    /** The child fragment of a pager page, once its view is made. */
    static <T extends Fragment> T page(Fragment host, Class<T> cls) {
        // A one-slot array carries the match out of the lambda, which cannot assign a local
        // variable.
        Object[] hit = {null};
        waitFor(() -> {
            // Pager pages are looked for among the host's child fragments, and only those that
            // already have a view count. When several match, the last one in the manager's list
            // wins.
            for (Fragment f : host.getChildFragmentManager().getFragments()) if (cls.isInstance(f) && f.getView() != null) hit[0] = f;
            return hit[0] != null;
        });
        return cls.cast(hit[0]);
    }

    /**
     * Only the rows attached to the RecyclerView are searched, so a row scrolled out of view is
     * not found. A row matches when any one of its texts equals the given text.
     */
    static View row(RecyclerView rv, String text) {
        for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains(text)) return rv.getChildAt(i);
        // The failure message lists every text the list holds, to show what was there instead.
        throw new AssertionError("no row " + text + " in " + texts(rv));
    }

    @SuppressWarnings("unchecked")
    static int calls(String name) {
        // Reads under the store's own lock, the same one tests take when they seed data, so the
        // request list is not read while it is being changed.
        synchronized (portal.Portal.store()) {
            int n = 0;
            // A request counts only when its path is the portal's API prefix plus the name and its
            // status is 200, so refused or failed calls are left out; for example,
            // calls("bus-current-location") is 2 after the first request and one 20 s poll.
            for (Object o : (List<Object>) portal.Portal.store().get("requests"))
                if (((Map<String, Object>) o).get("path").equals(portal.Portal.API + name) && ((Map<String, Object>) o).get("status").equals(200)) n++;
            return n;
        }
    }

    static String dialled(Activity home) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next dial
        // only and successive taps are checked in the order they were made.
        Intent i = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, i.getAction());
        // The part of the data URI after its scheme is the dialled number.
        return i.getData().getSchemeSpecificPart();
    }

    /** The colour of the image Picasso put in the view, or 0 while it shows none (or a placeholder). */
    static int colour(android.widget.ImageView v) {
        android.graphics.drawable.Drawable d = v.getDrawable();
        // Only the top-left pixel is read, and any drawable that is not a BitmapDrawable counts as
        // no image.
        return d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap().getPixel(0, 0) : 0;
    }

    @Test
    public void studentSeesOwnProfile() throws Exception {
        Activity home = signIn(STUDENT);
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        waitFor(() -> colour(shown(home).getView().findViewById(R.id.ivImage)) == 0xff1b5e20); // the school's logo
        StudentProfile p = open(home, R.id.llSpMyProfile, StudentProfile.class);
        waitFor(() -> shows(p, "Rajesh Sharma") && colour(p.getView().findViewById(R.id.ivProfile)) == 0xff1565c0); // the student's photo
        List<String> t = texts(p.getView());
        assertTrue(t.containsAll(Arrays.asList("GVS/2026/101", "Aarav Sharma", "V", "A", "Male", "B+", "1234 5678 9012", "Sunita Sharma", "9876500202", "Kamrup Metro", "781028")));
        // The father call button on the student's own profile is INVISIBLE rather than GONE, so it
        // still takes its place in the layout.
        assertEquals(View.INVISIBLE, p.getView().findViewById(R.id.ivCallFather).getVisibility());
    }

    @Test
    public void homeHeaderTakesTheUsersNewInfoAfterAnotherScreen() throws Exception {
        Activity home = signIn(STUDENT);
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        open(home, R.id.llSpMyProfile, StudentProfile.class);
        // The name is changed in the store only after Home has drawn its header, so Home can show
        // the new name only by asking the portal again.
        portal.Portal.find("students", "id", "101").put("std_name", "Aarav K. Sharma");
        home.onBackPressed();
        // The wait passes only once Home is back on show and its name field holds the edited name.
        waitFor(() -> !(shown(home) instanceof StudentProfile) && "Aarav K. Sharma".equals(text(shown(home).getView(), R.id.tvName)));
    }

    @Test
    public void classTeacherOpensAStudentOfTheClassAndDialsAParent() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        assertEquals(View.GONE, home.findViewById(R.id.btBusInfo).getVisibility()); // the bus is for students
        Profile profile = open(home, R.id.btDrawerProfile, Profile.class);
        StudentProfileList list = page(profile, StudentProfileList.class);
        // The class chooser is opened only after the teacher's class and subject list has come
        // back once, so the dialog has rows to offer.
        waitFor(() -> calls("get-teacher-class-subject") == 1);
        // settle and a further 100 ms let the reply reach the screen before the button is tapped.
        settle();
        advance(100);
        list.getView().findViewById(R.id.btChooseClass).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // Pressing OK with no row selected is refused with a toast and leaves the dialog open for
        // the next steps.
        d.findViewById(R.id.btOk).performClick();
        assertEquals("Please select a class!", ShadowToast.getTextOfLatestToast());
        RecyclerView classes = d.findViewById(R.id.rvSelectExams);
        advance(100);
        row(classes, "V-A").findViewById(R.id.v).performClick(); // the row's tap overlay
        d.findViewById(R.id.btOk).performClick();
        RecyclerView students = list.getView().findViewById(R.id.rvStudentProfileList);
        waitFor(() -> texts(students).contains("Diya Patel"));
        // Only the class part of "V-A" is sent as sclass; portal.Portal.sent gives the parameters
        // of the latest request to that path.
        assertEquals("V", portal.Portal.sent("get-student-list-by-class").get("sclass"));
        assertFalse(texts(students).contains("Kabir Rao"));
        row(students, "Diya Patel").performClick();
        // Tapping a row opens that student's StudentProfile. The wait also needs a loaded text,
        // because the screen is shown before its data arrives.
        waitFor(() -> shown(home) instanceof StudentProfile && shows(shown(home), "Nikhil Patel"));
        View p = shown(home).getView();
        assertEquals("Female", text(p, R.id.tvGender));
        assertEquals(View.GONE, p.findViewById(R.id.ivCallMother).getVisibility()); // no mother's number
        p.findViewById(R.id.ivCallFather).performClick();
        assertEquals("9876500203", dialled(home));
    }

    @Test
    public void classTeacherOpensOwnProfileFromTheDrawerHeader() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Profile profile = open(home, R.id.btDrawerHeader, Profile.class);
        // Opened from the drawer header, the profile pager starts on page 1.
        assertEquals(1, ((ViewPager) profile.getView().findViewById(R.id.vpProfile)).getCurrentItem()); // the teacher profile
    }

    @Test
    public void teacherSeesOwnProfile() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        Profile profile = open(home, R.id.btDrawerProfile, Profile.class);
        TeacherProfile p = page(profile, TeacherProfile.class);
        // The email text and the photo colour arrive separately, so the wait needs both before the
        // other fields are checked.
        waitFor(() -> shows(p, "rohan.das@example.org") && colour(p.getView().findViewById(R.id.ivProfile)) == 0xff00838f);
        assertTrue(texts(p.getView()).containsAll(Arrays.asList("Rohan Das", "GVS-T-012", "Subject Teacher", "Single", "Amal Das", "Chandmari", "781003")));
        // A subject teacher gets no tab strip, so only the teacher page can be reached.
        assertEquals(View.GONE, profile.getView().findViewById(R.id.tabLayout).getVisibility());
    }

    /** The map cannot draw here (no Play services): the job is followed to the portal's location replies, polled every 20 s. */
    @Test
    public void busLocationIsPolledEvery20Seconds() throws Exception {
        Activity home = signIn(STUDENT);
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        BusInfo bus = open(home, R.id.llSpBusTracking, BusInfo.class);
        assertTrue(bus.getView().findViewById(R.id.map).isShown());
        // The first location request goes out when the screen opens.
        waitFor(() -> calls("bus-current-location") == 1);
        advance(19000);
        // Lets waitFor run once after the 19 s step, so any work that step released is done before
        // the count is read.
        waitFor(() -> true);
        assertEquals(1, calls("bus-current-location"));
        // The 20th second brings the second request: 19000 + 1000 ms is one full polling period
        // after the first.
        advance(1000);
        waitFor(() -> calls("bus-current-location") == 2);
        home.onBackPressed(); // polling stops when the screen goes
        // Two more periods pass after the screen has gone, and the count stays at 2.
        advance(40000);
        assertEquals(2, calls("bus-current-location"));
    }

    @Test
    public void todaysTripShowsWhatTheCrewLogged() throws Exception {
        Activity home = signIn(STUDENT);
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        // The store is changed under its lock. LocalDate.toString gives today in ISO yyyy-MM-dd
        // form for the trip's date.
        synchronized (portal.Portal.store()) {
            @SuppressWarnings("unchecked") List<Object> trips = (List<Object>) portal.Portal.store().get("bus_trips");
            Map<String, Object> t = new HashMap<>();
            t.put("student_id", "101");
            t.put("date", LocalDate.now().toString());
            t.put("reminder1", "7:02 AM");
            t.put("pickUp", "7:18 AM");
            // Only the first reminder and the pickup are logged, so the later steps must still
            // show as pending.
            trips.add(t);
        }
        BusInfo bus = open(home, R.id.btBusInfo, BusInfo.class);
        StatusToday today = page(bus, StatusToday.class);
        waitFor(() -> text(today, R.id.tvPickTime).equals("7:18 AM"));
        assertEquals("Picked up", text(today, R.id.tvPick));
        // Times that were not logged show "...", while the step labels are shown either way.
        assertEquals("...", text(today, R.id.tvAtSchoolTime));
        assertEquals("...", text(today, R.id.tvDropTime));
        assertEquals("Dropped", text(today, R.id.tvDrop));
    }

    @Test
    public void pastDateStatusFromTheCalendar() throws Exception {
        Activity home = signIn(STUDENT);
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        BusInfo bus = open(home, R.id.llSpBusTracking, BusInfo.class);
        // The history page is taken before the pager moves to it, because a ViewPager also builds
        // the page next to the current one.
        StatusHistory history = page(bus, StatusHistory.class);
        ((ViewPager) bus.getView().findViewById(R.id.viewPager)).setCurrentItem(1);
        // Showing the history page makes one status request before any day is chosen.
        waitFor(() -> calls("get-student-tracking-status-by-date") == 1);
        ViewGroup cal = history.getView().findViewById(R.id.cal2);
        LocalDate yesterday = LocalDate.now().minusDays(1); // the seeded trip's day ("{today-1}")
        CalendarDay day = CalendarDay.from(yesterday.getYear(), yesterday.getMonthValue(), yesterday.getDayOfMonth());
        while (find(cal, day) == null) ((ViewGroup) cal.getChildAt(0)).getChildAt(0).performClick(); // previous month
        find(cal, day).performClick();
        waitFor(() -> text(history, R.id.tvPickTime).equals("7:20 AM"));
        // The date sent is the CalendarDay's own fields joined with dashes and without zero
        // padding, and the app must send the chosen day in exactly that form.
        assertEquals(day.getYear() + "-" + day.getMonth() + "-" + day.getDay(), portal.Portal.sent("get-student-tracking-status-by-date").get("travel_date"));
        assertEquals("1:35 PM", text(history, R.id.tvToSchoolTime));
        assertEquals("2:10 PM", text(history, R.id.tvDropTime));
    }

    @Test
    public void driverHelpersAndEmergencyContactsCanBeDialled() throws Exception {
        Activity home = signIn(STUDENT);
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        BusInfo bus = open(home, R.id.llSpBusTracking, BusInfo.class);
        ((ViewPager) bus.getView().findViewById(R.id.viewPager)).setCurrentItem(2);
        // The driver page is looked for only after the pager has moved to index 2.
        DriverInfo driver = page(bus, DriverInfo.class);
        waitFor(() -> shows(driver, "Bikash Kalita"));
        assertTrue(texts(driver.getView()).containsAll(Arrays.asList("AS-01-BC-4321", "AS0120190012345", "Ramen Deka", "Emergency Contact", "Transport office")));
        driver.getView().findViewById(R.id.ivDriverCall).performClick();
        // Each call to dialled takes the next intent, so the driver, the helper and the emergency
        // contact are checked in the order they were tapped.
        assertEquals("9876500301", dialled(home));
        RecyclerView rv = driver.getView().findViewById(R.id.rvHelper);
        // Helpers and emergency contacts share one list, and each row has its own call button.
        row(rv, "Ramen Deka").findViewById(R.id.ivHelperCall).performClick();
        assertEquals("9876500302", dialled(home));
        row(rv, "Transport office").findViewById(R.id.ivHelperCall).performClick();
        assertEquals("9876500303", dialled(home));
    }

    @Test
    public void studentWithoutBusServiceIsTold() throws Exception {
        Activity home = signIn(STUDENT);
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        // Emptying the bus's student list in the store leaves this student on no bus before the
        // screen asks the portal.
        synchronized (portal.Portal.store()) {
            ((List<?>) ((Map<?, ?>) portal.Portal.store().get("bus")).get("students")).clear();
        }
        BusInfo bus = open(home, R.id.llSpBusTracking, BusInfo.class);
        StatusToday today = page(bus, StatusToday.class);
        // The refusal arrives as a toast, and the pickup time stays empty.
        waitFor(() -> "No bus service for this account".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(today, R.id.tvPickTime));
    }

    /**
     * Assumes the fragment's view exists and the id names a TextView; otherwise it throws.
     */
    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Searches nested groups depth-first by tag; with a CalendarDay as the tag it reaches a
     * calendar's day cell. A matching subtree is searched twice, once to test it and once to
     * return the view. Null means no view in the tree has that tag.
     */
    static View find(ViewGroup v, Object tag) {
        for (int i = 0; i < v.getChildCount(); i++) {
            View c = v.getChildAt(i);
            if (tag.equals(c.getTag())) return c;
            if (c instanceof ViewGroup && find((ViewGroup) c, tag) != null) return find((ViewGroup) c, tag);
        }
        return null;
    }
}
