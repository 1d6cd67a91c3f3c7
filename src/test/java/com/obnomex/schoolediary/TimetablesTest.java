/*
 * Tests of the timetable screens that drive the app through its activities and check the rendered
 * lists against rows rebuilt straight from the portal store's "timetable" list. Each test signs in
 * as a role, taps a drawer or dashboard control through open, and then compares the tabs, the
 * pager position and the RecyclerView rows with what expected() derives for that day. The helpers
 * read the store's "requests" list to count calls to a path and to pick out query parameters, so
 * the tests also check what the app sent. Some tests change the store (adding or removing periods,
 * or narrowing an account's menu) before or during the flow, so that the screen shows the new
 * data.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Fragments.SPTimeTable;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import portal.Portal;

public class TimetablesTest extends AppTest {
    /**
     * The tab labels in pager order, Monday first; their indexes are the same dayIndex values that
     * expected() and todayIndex() use.
     */
    static final List<String> TABS = Arrays.asList("MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN");

    @Test
    public void studentSeesWeekByDayTabsOpeningOnToday() throws Exception {
        Activity home = signIn(STUDENT);
        Fragment tt = open(home, R.id.btDrawerTimeTable);
        ViewPager pager = tt.getView().findViewById(R.id.pager);
        // The adapter is set only once the routine has arrived, so reading tabs or pages before
        // this point would see an empty pager.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(TABS, tabs(tt));
        // Sunday has no periods: the pager stays on Monday
        assertEquals(todayIndex(), pager.getCurrentItem());
        assertEquals(expected("class", "V-A", todayIndex()), rows(page(tt, todayIndex())));
        // This picks a weekday other than today within 0..5, so it never lands on the Sunday tab:
        // on Saturday (5) it gives (5 + 1) % 6 = 0, which is Monday.
        int other = (todayIndex() + 1) % 6;
        pager.setCurrentItem(other);
        assertEquals(expected("class", "V-A", other), rows(page(tt, other)));
        assertEquals(Arrays.asList("GVS01", "2026-2027", "V-A"), Arrays.asList(query("class/section", "schoolCode"),
                query("class/section", "sessionCode"), query("class/section", "classSection")));
    }

    @Test
    public void studentLeavesBeforeTheTimetableArrives() throws Exception {
        Activity home = signIn(STUDENT);
        settle();
        // Both the click and the back press run inside this block, so the timetable screen is
        // already closed when the lock is released.
        synchronized (Portal.store()) { // the portal answers once the screen is gone
            home.findViewById(R.id.btDrawerTimeTable).performClick();
            advance(300);
            assertTrue(shown(home) instanceof SPTimeTable);
            home.onBackPressed();
            advance(300);
        }
        // After the lock is released, the delayed answer can land; the last check is that it does
        // not bring the timetable back.
        settle();
        assertFalse(shown(home) instanceof SPTimeTable);
    }

    @Test
    public void teacherSeesWeeklyTeachingTimetable() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        Fragment tt = open(home, R.id.btDrawerTimeTable);
        ViewPager pager = tt.getView().findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(TABS, tabs(tt));
        assertEquals(todayIndex(), pager.getCurrentItem());
        // This checks today and a second weekday three ahead modulo 6; for example, on Thursday
        // (3) the second day is (3 + 3) % 6 = 0, Monday.
        for (int day : new int[]{todayIndex(), (todayIndex() + 3) % 6}) {
            pager.setCurrentItem(day);
            assertEquals(expected("staff_id", "12", day), rows(page(tt, day)));
        }
        assertEquals("12", query("teacher", "staffId"));
    }

    @Test
    public void teacherSeesTodaysPeriodsAndPullsToRefresh() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment ct = open(home, R.id.llCtTimeTable);
        RecyclerView rv = ct.getView().findViewById(R.id.rvCtTimetable);
        // Unlike todayIndex(), Sunday stays 6 here (getValue 7 - 1), which is how the Sunday case
        // below is told apart.
        int today = LocalDate.now().getDayOfWeek().getValue() - 1;
        // Sunday shows nothing
        List<String> want = today == 6 ? new ArrayList<>() : expected("staff_id", "11", today);
        // The wait ends only after the first teacher fetch is recorded and the latest dialog has
        // closed, so the rows are read once loading is over.
        waitFor(() -> requests("routine/by/teacher") == 1 && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(want, rows(rv));

        String day = LocalDate.now().getDayOfWeek().getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH);
        // This adds a period for today's English weekday name, taught by staff 11, so the next
        // fetch has one row more than before.
        store("timetable").add(map("class", "V-B", "day", day, "subject", "English", "staff_id", "11", "from", "11:00 AM", "to", "11:45 AM"));
        pull(ct.getView().findViewById(R.id.refreshLayout));
        waitFor(() -> requests("routine/by/teacher") == 2);
        // On a weekday the new period is expected as the last row, numbered one past the current
        // count; with three rows already shown, it reads "4 V-B English 11:00 AM 11:45 AM".
        if (today < 6) want.add((want.size() + 1) + " V-B English 11:00 AM 11:45 AM");
        waitFor(() -> rows(rv).size() == want.size());
        assertEquals(want, rows(rv));
    }

    @Test
    public void timetableNeedsThePermission() throws Exception {
        // This replaces the student's menu with a list that the test expects to leave the
        // timetable out of, so the tap is refused before anything is fetched.
        Portal.find("accounts", "unique_id", STUDENT).put("school_menu", Arrays.asList("nb", "hw", "lc"));
        Activity home = signIn(STUDENT);
        home.findViewById(R.id.btDrawerTimeTable).performClick();
        assertEquals("Permission disabled", ShadowToast.getTextOfLatestToast());
        // "routine/" matches by substring, so this asserts that no routine path of any kind was
        // requested.
        assertEquals(0, requests("routine/"));
    }

    @Test
    public void classWithoutRoutineIsTold() throws Exception {
        // This removes every V-A period, so the student's class has no routine at all.
        store("timetable").removeIf(p -> "V-A".equals(((Map<?, ?>) p).get("class")));
        Activity home = signIn(STUDENT);
        Fragment tt = open(home, R.id.btDrawerTimeTable);
        waitFor(() -> "No routine found".equals(ShadowToast.getTextOfLatestToast()));
        // The adapter stays null because the pager is only filled when a routine arrives.
        assertEquals(null, ((ViewPager) tt.getView().findViewById(R.id.pager)).getAdapter());
    }

    /**
     * A pull to refresh: the layout shows its spinner and, once the spinner's animation ends, calls
     * the screen's listener. Robolectric does not draw, so the animation never ends: the listener is
     * called here, as that end would.
     */
    static void pull(SwipeRefreshLayout srl) throws Exception {
        // The spinner is set first, so the layout is in the refreshing state that a real pull
        // leaves it in before the listener runs.
        srl.setRefreshing(true);
        // SwipeRefreshLayout does not expose its listener, so it is read through its private
        // field; renaming that field in the library would make this throw NoSuchFieldException.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
    }

    /** The rows a day's page should show, from the store's periods, by start time. */
    @SuppressWarnings("unchecked")
    static List<String> expected(String field, String value, int dayIndex) {
        // dayIndex 0 maps to DayOfWeek.MONDAY and so to "Monday", the same English full name the
        // stored periods carry in "day".
        String day = DayOfWeek.of(dayIndex + 1).getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.ENGLISH);
        List<Map<String, Object>> ps = new ArrayList<>();
        for (Object o : store("timetable")) {
            Map<String, Object> p = (Map<String, Object>) o;
            if (day.equals(p.get("day")) && value.equals(p.get(field))) ps.add(p);
        }
        // The sort uses the parsed 12-hour time, not the text: "01:00 PM" comes before "09:00 AM"
        // as a string, but after it as a time.
        ps.sort(java.util.Comparator.comparing(p -> java.time.LocalTime.parse((String) p.get("from"), java.time.format.DateTimeFormatter.ofPattern("hh:mm a", java.util.Locale.ENGLISH))));
        List<String> out = new ArrayList<>();
        for (Map<String, Object> p : ps) {
            // A class view row shows the subject and the teacher's staff_name looked up by
            // staff_id, while a teacher view row shows the class and the subject.
            String who = "class".equals(field) ? p.get("subject") + " " + Portal.find("staff", "id", p.get("staff_id")).get("staff_name") : p.get("class") + " " + p.get("subject");
            // Rows are numbered from 1 in time order, so the first one reads "1 <who> <from>
            // <to>".
            out.add((out.size() + 1) + " " + who + " " + p.get("from") + " " + p.get("to"));
        }
        return out;
    }

    /**
     * This builds the map from alternating keys and values and keeps insertion order; an odd
     * number of arguments throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new java.util.LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @SuppressWarnings("unchecked")
    static List<Object> store(String key) {
        return (List<Object>) Portal.store().get(key);
    }

    /** How many requests reached paths containing this text. */
    @SuppressWarnings("unchecked")
    static int requests(String path) {
        // This locks the same object that the leave-early test holds, so counting waits until that
        // block has ended.
        synchronized (Portal.store()) {
            int n = 0;
            // The match is a substring match: "routine/by/teacher" counts only teacher fetches,
            // while "routine/" counts all of them.
            for (Object o : store("requests")) if (((String) ((Map<String, Object>) o).get("path")).contains(path)) n++;
            return n;
        }
    }

    /** A query parameter of the newest request to a routine path. */
    @SuppressWarnings("unchecked")
    static String query(String path, String key) {
        // Later matches overwrite earlier ones, so the newest request ending with the path wins;
        // null means no such request was made. Unlike requests(), the match here is on the end of
        // the path.
        String v = null;
        for (Object o : store("requests")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (((String) m.get("path")).endsWith(path)) v = (String) ((Map<String, Object>) m.get("query")).get(key);
        }
        return v;
    }

    static int todayIndex() {
        DayOfWeek d = LocalDate.now().getDayOfWeek();
        // Monday to Saturday map to 0..5, and Sunday also maps to 0; for example, Wednesday (3)
        // gives 2.
        return d == DayOfWeek.SUNDAY ? 0 : d.getValue() - 1;
    }

    static List<String> tabs(Fragment f) {
        TabLayout t = f.getView().findViewById(R.id.tabLayout);
        List<String> out = new ArrayList<>();
        // A tab with no text is added as the string "null".
        for (int i = 0; i < t.getTabCount(); i++) out.add(String.valueOf(t.getTabAt(i).getText()));
        return out;
    }

    /** The list on the shown page of the day pager. */
    static RecyclerView page(Fragment tt, int index) {
        ViewPager pager = tt.getView().findViewById(R.id.pager);
        Fragment p = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index);
        // A page's view exists only once the pager has created that page, so the list is looked up
        // after waiting.
        waitFor(() -> p.getView() != null);
        return p.getView().findViewById(R.id.rvTimeTable);
    }

    /** Taps a drawer item or dashboard tile and returns the fragment it opens. */
    static Fragment open(Activity home, int id) {
        // The fragment shown before the tap is kept, so the wait ends only when a different
        // fragment that has a view is shown.
        Fragment before = shown(home);
        home.findViewById(id).performClick();
        advance(300);
        waitFor(() -> shown(home) != before && shown(home) != null && shown(home).getView() != null);
        return shown(home);
    }

}
