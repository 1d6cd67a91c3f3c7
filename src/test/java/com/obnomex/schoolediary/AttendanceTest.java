/*
 * Drives the attendance screens end to end against the in-process portal: it signs in as a
 * student, class teacher or subject teacher through AppTest, then taps drawer items, tabs, chooser
 * dialogs and calendar arrows. Each test checks what the portal was sent (Portal.sent) and what
 * the screens show: texts, laid-out list rows and the colours the decorators paint on calendar
 * cells. Expected dates are worked out from today by the date helpers, so they match the seed's
 * relative dates. Holiday totals are recounted from the live store, so holidays a test adds are
 * counted.
 */
package com.obnomex.schoolediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.obnomex.schoolediary.Fragments.CTStudentCalender;
import com.obnomex.schoolediary.Fragments.TakeAttendance;
import com.obnomex.schoolediary.Fragments.TeacherAttendance;
import com.obnomex.schoolediary.Fragments.ViewAttendance;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import portal.Portal;

/** Attendance: the seed's days are school days of last month (and leaves and holidays of this one), in a session around today. */
public class AttendanceTest extends AppTest {
    /**
     * ARGB colours the calendar decorators paint on day cells, as read back by mark; a cell
     * without a GradientDrawable background reads as 0, which matches none of these.
     */
    static final int PRESENT = 0xFF4CAF50, ABSENT = 0xFFF44336, LATE = 0xFFFF9800, HOLIDAY = 0xFF1E88E5, OFF_DAY = 0xFF9E9E9E, LEAVE = 0xFFFFEB3B;

    @Test
    public void studentSeesMonthMarksTotalsAndPagesMonths() throws Exception {
        Activity home = signIn(STUDENT);
        View v = drawer(home, R.id.btDrawerAttendance).getView();
        // A class-held count of 21 marks that the first month's answer has reached the screen;
        // reading before that would see the screen's initial values.
        waitFor(() -> "21".equals(text(v, R.id.tvClassHeld)));
        Map<String, Object> sent = Portal.sent("student-personal-attendance");
        // The first request is for the current month and carries the session code from the seed.
        assertEquals(Arrays.asList(month(0), year(0), "mobile", "S2627"), Arrays.asList(sent.get("month"), sent.get("year"), sent.get("mode"), sent.get("sid")));
        // This month has no present, absent or late marks yet; 90.48% is 19 of 21 rounded to two
        // places.
        assertEquals(Arrays.asList("0", "0", "0", holidays(0), "19", "90.48%"), Arrays.asList(text(v, R.id.tvPresent), text(v, R.id.tvAbsent),
                text(v, R.id.tvLate), text(v, R.id.tvHoliday), text(v, R.id.tvPresentDays), text(v, R.id.tvPercentage)));
        MaterialCalendarView cal = v.findViewById(R.id.materialCalendar);
        // For the current month: the first Sunday is an off day, the 10th school day a leave and
        // the 20th a holiday.
        assertEquals(Arrays.asList(OFF_DAY, LEAVE, HOLIDAY), Arrays.asList(mark(cal, sunday(0)), mark(cal, sd(0, 10)), mark(cal, sd(0, 20))));

        page(cal, 0);
        // Paging sends a new request, so the wait checks both the request's month and the
        // refreshed present count, so that the totals read are last month's.
        waitFor(() -> month(-1).equals(Portal.sent("student-personal-attendance").get("month")) && "18".equals(text(v, R.id.tvPresent)));
        assertEquals(Arrays.asList("2", "1", holidays(-1)), Arrays.asList(text(v, R.id.tvAbsent), text(v, R.id.tvLate), text(v, R.id.tvHoliday)));
        // Last month's 4th school day was absent, the 15th late, the 8th a holiday and the 3rd
        // present.
        assertEquals(Arrays.asList(ABSENT, LATE, HOLIDAY, PRESENT), Arrays.asList(mark(cal, sd(-1, 4)), mark(cal, sd(-1, 15)), mark(cal, sd(-1, 8)), mark(cal, sd(-1, 3))));
    }

    @Test
    public void studentOpensSessionHolidayList() throws Exception {
        Activity home = signIn(STUDENT);
        View v = drawer(home, R.id.btDrawerAttendance).getView();
        // The holiday list comes from its own call for the session; the tap waits for settle and a
        // short clock run so the dialog opens with the list filled.
        waitFor(() -> Portal.sent("get-holiday-list") != null);
        assertEquals("S2627", Portal.sent("get-holiday-list").get("session_code"));
        settle();
        advance(100);
        v.findViewById(R.id.tvHolidayList).performClick();
        List<String> rows = rows(dialog().findViewById(R.id.rvHolidayList));
        // Rows read serial, name, from and to dates, type and the inclusive day count; for a break
        // from the 20th to the 22nd school day the count is the calendar-day difference plus one.
        assertTrue(rows.toString(), rows.contains("1 Independence Day 2026-08-15\n2026-08-15 National 1"));
        assertTrue(rows.toString(), rows.contains("4 Winter break " + sd(0, 20) + "\n" + sd(0, 22) + " Vacation " + (sd(0, 22).getDayOfMonth() - sd(0, 20).getDayOfMonth() + 1)));
        // The list lays out five rows in all.
        assertEquals(5, rows.size());
    }

    @Test
    public void classTeacherTakesTodaysAttendance() throws Exception {
        // Today in the yyyy-MM-dd form the request and the stored records use, so both can be
        // matched against it.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // whatever the weekday, today is a school day here
        Portal.store().put("attendance_off_days", new ArrayList<>());
        Portal.store().put("holidays", new ArrayList<>());
        Activity home = signIn(CLASS_TEACHER);
        Fragment take = tab(drawer(home, R.id.btDrawerAttendance), 0);
        assertTrue(take instanceof TakeAttendance);
        RecyclerView rv = chooseClass(take, "V-A");
        assertEquals(Arrays.asList(today, "V", "A"), Arrays.asList(Portal.sent("get-student-attendance").get("attendance_date"),
                Portal.sent("get-student-attendance").get("sclass"), Portal.sent("get-student-attendance").get("sections")));
        // Each row shows roll number, name and the labels of its three status buttons.
        assertEquals(Arrays.asList("1 Aarav Sharma P A L", "2 Diya Patel P A L"), rows(rv));
        row(rv, 0).findViewById(R.id.rbPresent).performClick();
        // Present and then Late are tapped for the first student; the store ends with L, so the
        // later tap sets the status.
        row(rv, 0).findViewById(R.id.rbLate).performClick();
        row(rv, 1).findViewById(R.id.rbAbsent).performClick();
        row(rv, 1).findViewById(R.id.ivRemarks).performClick();
        // The remarks text is typed with spaces around it and is stored trimmed, as Fever.
        View remarks = dialog();
        ((TextView) remarks.findViewById(R.id.etRemarks)).setText(" Fever ");
        remarks.findViewById(R.id.btOk).performClick();
        take.getView().findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "Attendance successfully updated!".equals(ShadowToast.getTextOfLatestToast()));
        // The stored records are found by student id and date; 101 and 102 are the two students of
        // V-A.
        Map<String, Object> aarav = day("101", today), diya = day("102", today);
        assertEquals(Arrays.asList("L", "A", "Fever"), Arrays.asList(aarav.get("status"), diya.get("status"), diya.get("remarks")));

        // opened again, the list shows what was stored
        rv = chooseClass(tab(drawer(home, R.id.btDrawerAttendance), 0), "V-A");
        // A stored L shows with both Present and Late checked, and a stored A with only Absent.
        assertTrue(checked(row(rv, 0), R.id.rbPresent) && checked(row(rv, 0), R.id.rbLate) && !checked(row(rv, 0), R.id.rbAbsent));
        assertTrue(checked(row(rv, 1), R.id.rbAbsent) && !checked(row(rv, 1), R.id.rbPresent));
    }

    @Test
    public void subjectTeacherViewsClassMonthlyPercentages() throws Exception {
        Activity home = signIn(SUBJECT_TEACHER);
        Fragment att = drawer(home, R.id.btDrawerAttendance);
        TabLayout tabs = att.getView().findViewById(R.id.tabLayout);
        // The subject teacher gets two tabs, with no take-attendance tab, so index 0 here is View
        // Attendance.
        assertEquals(2, tabs.getTabCount());
        assertEquals(Arrays.asList("View Attendance", "My Attendance"), Arrays.asList(String.valueOf(tabs.getTabAt(0).getText()), String.valueOf(tabs.getTabAt(1).getText())));
        Fragment view = tab(att, 0);
        assertTrue(view instanceof ViewAttendance);
        RecyclerView rv = viewClass(view, "V-A", label(-1));
        Map<String, Object> sent = Portal.sent("get-student-attendance-information-total");
        assertEquals(Arrays.asList("S2627", "V", "A", month(-1)), Arrays.asList(sent.get("sid"), sent.get("sclass"), sent.get("sections"), sent.get("month")));
        // Each row shows roll number, name, two counts and the percentage for the chosen month.
        assertEquals(Arrays.asList("1 Aarav Sharma 19 19 90.48%", "2 Diya Patel 12 12 85.71%"), rows(rv));
    }

    @Test
    public void teacherOpensStudentCalendarAndPagesMonths() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        // For the class teacher, tab 1 is View Attendance, since tab 0 is Take Attendance.
        RecyclerView rv = viewClass(tab(drawer(home, R.id.btDrawerAttendance), 1), "V-A", label(-1));
        // Tapping a row replaces the shown fragment with that student's calendar, opened at the
        // month chosen in the list.
        row(rv, 0).findViewById(R.id.llRow).performClick();
        waitFor(() -> shown(home) instanceof CTStudentCalender && "21".equals(text(shown(home).getView(), R.id.tvClassHeld)));
        View v = shown(home).getView();
        assertEquals("Aarav Sharma (Roll no: 1)", text(v, R.id.studentNameTv));
        Map<String, Object> sent = Portal.sent("student-personal-attendance");
        // For a teacher, the request names the student and uses mode 1, unlike the student's own
        // request, which sends mode mobile and the session id.
        assertEquals(Arrays.asList("101", month(-1), year(-1), "1"), Arrays.asList(sent.get("student_id"), sent.get("month"), sent.get("year"), sent.get("mode")));
        MaterialCalendarView cal = v.findViewById(R.id.materialCalendar);
        assertEquals(Arrays.asList(ABSENT, LATE, "90.48%"), Arrays.asList(mark(cal, sd(-1, 4)), mark(cal, sd(-1, 15)), text(v, R.id.tvPercentage)));

        // Arrow 2 pages forward, back to the current month, where the present count is 0.
        page(cal, 2);
        waitFor(() -> month(0).equals(Portal.sent("student-personal-attendance").get("month")) && "0".equals(text(v, R.id.tvPresent)));
        assertEquals("101", Portal.sent("student-personal-attendance").get("student_id"));
        assertEquals(Arrays.asList(HOLIDAY, OFF_DAY), Arrays.asList(mark(cal, sd(0, 20)), mark(cal, sunday(0))));
    }

    @Test
    public void aMonthTappedAndCancelledStillOpensAStudentsCalendar() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        View v = tab(drawer(home, R.id.btDrawerAttendance), 1).getView();
        // The month is tapped and the chooser closed with Cancel; the request checked at the end
        // still carries last month.
        choose(v, R.id.btChooseMonth, label(-1), R.id.btCancel);
        choose(v, R.id.btChooseClass, "V-A", R.id.btOk);
        RecyclerView rv = v.findViewById(R.id.rvViewAttendance);
        waitFor(() -> rv.getAdapter() instanceof com.obnomex.schoolediary.Adapters.RvViewAttendanceAdapter && !rows(rv).isEmpty());
        row(rv, 0).findViewById(R.id.llRow).performClick();
        waitFor(() -> shown(home) instanceof CTStudentCalender && "21".equals(text(shown(home).getView(), R.id.tvClassHeld)));
        assertEquals(Arrays.asList(month(-1), year(-1)), Arrays.asList(Portal.sent("student-personal-attendance").get("month"), Portal.sent("student-personal-attendance").get("year")));
    }

    @Test
    public void teacherSeesOwnCalendarTotalsAndHolidayList() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        // The home card opens the tabbed attendance screen directly; tab 2 there is the teacher's
        // own attendance.
        home.findViewById(R.id.llCtAttendance).performClick();
        waitFor(() -> shown(home) != null && shown(home).getView() != null);
        Fragment mine = tab(shown(home), 2);
        assertTrue(mine instanceof TeacherAttendance);
        View v = mine.getView();
        waitFor(() -> "13".equals(text(v, R.id.tvClassHeld)));
        assertEquals(month(0), Portal.sent("get-staff-personal-attendance").get("month"));
        MaterialCalendarView cal = v.findViewById(R.id.materialCalendar);
        page(cal, 0);
        waitFor(() -> month(-1).equals(Portal.sent("get-staff-personal-attendance").get("month")) && "11".equals(text(v, R.id.tvPresent)));
        // 92.31% is 12 of 13 rounded to two places.
        assertEquals(Arrays.asList("1", "1", holidays(-1), "12", "92.31%"), Arrays.asList(text(v, R.id.tvAbsent),
                text(v, R.id.tvLate), text(v, R.id.tvHoliday), text(v, R.id.tvPresentDays), text(v, R.id.tvOverallAttendance)));
        assertEquals(Arrays.asList(LATE, ABSENT, LEAVE, OFF_DAY, HOLIDAY), Arrays.asList(mark(cal, sd(-1, 2)), mark(cal, sd(-1, 6)), mark(cal, sd(-1, 13)), mark(cal, sunday(-1)), mark(cal, sd(-1, 8))));

        waitFor(() -> Portal.sent("get-holiday-list") != null);
        advance(100);
        v.findViewById(R.id.tvHolidayList).performClick();
        // Diwali runs from last month's 7th to 9th school day, and its count is calendar days
        // inclusive.
        assertTrue(rows(dialog().findViewById(R.id.rvHolidayList)).contains("3 Diwali " + sd(-1, 7) + "\n" + sd(-1, 9) + " Festival " + (sd(-1, 9).getDayOfMonth() - sd(-1, 7).getDayOfMonth() + 1)));
    }

    @Test
    public void attendanceNeedsTheSchoolsPermission() throws Exception {
        // A copy of the school's menu without att is set on the student's account, so the school
        // entry itself stays as seeded.
        List<Object> menu = new ArrayList<>((List<?>) ((Map<?, ?>) Portal.store().get("school")).get("school_menu"));
        menu.remove("att");
        Portal.find("accounts", "unique_id", STUDENT).put("school_menu", menu);
        Activity home = signIn(STUDENT);
        Fragment before = shown(home);
        home.findViewById(R.id.btDrawerAttendance).performClick();
        advance(300);
        assertEquals("Permission disabled", ShadowToast.getTextOfLatestToast());
        // The same fragment object is still shown, so the refused tap changed nothing.
        assertTrue(shown(home) == before);
    }

    @Test
    public void takingAttendanceNeedsAClassAndASchoolDay() throws Exception {
        Activity home = signIn(CLASS_TEACHER);
        Fragment take = tab(drawer(home, R.id.btDrawerAttendance), 0);
        take.getView().findViewById(R.id.btChooseClass).performClick();
        // Pressing OK with nothing picked only shows a toast.
        dialog().findViewById(R.id.btOk).performClick();
        assertEquals("Select class", ShadowToast.getTextOfLatestToast());

        // the portal refuses a day that is a holiday
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        @SuppressWarnings("unchecked")
        List<Object> holidays = (List<Object>) Portal.store().get("holidays");
        Map<String, Object> sportsDay = new java.util.HashMap<>();
        // A one-day holiday on today is added to the live store list, so the portal sees it on the
        // next request.
        for (String[] kv : new String[][]{{"id", "9"}, {"session", "S2627"}, {"holiday_name", "Sports day"}, {"from_date", today}, {"to_date", today}, {"holiday_type", "School"}}) sportsDay.put(kv[0], kv[1]);
        holidays.add(sportsDay);
        take.getView().findViewById(R.id.btChooseClass).performClick();
        View d = dialog();
        // Picks the first class in the chooser.
        row(d.findViewById(R.id.rvSelectExams), 0).findViewById(R.id.v).performClick();
        d.findViewById(R.id.btOk).performClick();
        waitFor(() -> "Attendance can not be taken on a holiday".equals(ShadowToast.getTextOfLatestToast()));
        // After the refusal, the submit button is not shown.
        assertFalse(take.getView().findViewById(R.id.btnSubmit).isShown());
    }

    // ---- helpers ----

    /** Taps a drawer item and returns the fragment it opens. */
    static Fragment drawer(Activity home, int id) {
        // Comparing with the fragment shown before the tap makes the wait hold out for a new
        // fragment, not the screen that was already up.
        Fragment before = shown(home);
        home.findViewById(id).performClick();
        // The clock is run so that work the tap posts with a delay can happen.
        advance(300);
        waitFor(() -> shown(home) != before && shown(home) != null && shown(home).getView() != null);
        return shown(home);
    }

    /** Taps a tab of a tabbed screen and returns that page's fragment once it has a view. */
    static Fragment tab(Fragment host, int index) {
        TabLayout tabs = host.getView().findViewById(R.id.tabLayout);
        // A tab is matched by title because the pager can keep other pages' fragments; only a
        // shown fragment of the type that title maps to is taken.
        tabs.getTabAt(index).view.performClick();
        layout(host.getView());
        String title = String.valueOf(tabs.getTabAt(index).getText());
        // A one-slot array, so the lambda can hand back the fragment it found.
        Fragment[] f = {null};
        waitFor(() -> {
            layout(host.getView());
            for (Fragment c : host.getChildFragmentManager().getFragments()) {
                if (c.getView() != null && c.getView().isShown() && isPage(c, title)) f[0] = c;
            }
            return f[0] != null;
        });
        return f[0];
    }

    static boolean isPage(Fragment f, String title) {
        // Titles starting with Take map to TakeAttendance, with View to ViewAttendance, and any
        // other title to TeacherAttendance.
        return title.startsWith("Take") ? f instanceof TakeAttendance : title.startsWith("View") ? f instanceof ViewAttendance : f instanceof TeacherAttendance;
    }

    /** Picks a class in the take-attendance screen and waits for its students. */
    static RecyclerView chooseClass(Fragment take, String classSection) {
        View v = take.getView();
        // The chooser is reopened until its class list has rows, because the classes arrive from a
        // background call; an empty chooser is dismissed before the next try.
        waitFor(() -> {
            v.findViewById(R.id.btChooseClass).performClick();
            RecyclerView list = dialog().findViewById(R.id.rvSelectExams);
            if (list.getAdapter().getItemCount() > 0) return true;
            ShadowDialog.getLatestDialog().dismiss();
            return false;
        });
        View d = dialog();
        pick(d.findViewById(R.id.rvSelectExams), classSection);
        d.findViewById(R.id.btOk).performClick();
        RecyclerView rv = v.findViewById(R.id.rvTakeAttendance);
        // Waits until the submit button shows, the student adapter is set and at least one row is
        // laid out.
        waitFor(() -> v.findViewById(R.id.btnSubmit).isShown() && rv.getAdapter() instanceof com.obnomex.schoolediary.Adapters.RvTakeAttendanceAdapter && !rows(rv).isEmpty());
        return rv;
    }

    /** Picks a class and a month in the view-attendance screen and waits for the list. */
    static RecyclerView viewClass(Fragment view, String classSection, String month) {
        View v = view.getView();
        choose(v, R.id.btChooseClass, classSection, R.id.btOk);
        choose(v, R.id.btChooseMonth, month, R.id.btOk);
        RecyclerView rv = v.findViewById(R.id.rvViewAttendance);
        waitFor(() -> rv.getAdapter() instanceof com.obnomex.schoolediary.Adapters.RvViewAttendanceAdapter && !rows(rv).isEmpty());
        return rv;
    }

    /** Opens a chooser of the view-attendance screen, taps the row with this label and closes it with OK or Cancel. */
    static void choose(View v, int button, String want, int close) {
        // Retries until the wanted label is among the chooser's laid-out rows, dismissing each
        // chooser that lacks it.
        waitFor(() -> {
            v.findViewById(button).performClick();
            if (rows(dialog().findViewById(R.id.rvSelectExams)).contains(want)) return true;
            ShadowDialog.getLatestDialog().dismiss();
            return false;
        });
        View d = dialog();
        pick(d.findViewById(R.id.rvSelectExams), want);
        d.findViewById(close).performClick();
    }

    static void pick(RecyclerView list, String label) {
        List<String> rows = rows(list);
        // The label must be among the laid-out rows; choose checks this before calling.
        row(list, rows.indexOf(label)).findViewById(R.id.v).performClick();
    }

    static boolean checked(View row, int id) {
        return ((android.widget.CompoundButton) row.findViewById(id)).isChecked();
    }

    /** Taps the calendar's previous (0) or next (2) arrow. */
    static void page(MaterialCalendarView cal, int arrow) {
        ((ViewGroup) cal.getChildAt(0)).getChildAt(arrow).performClick();
    }

    /** The colour a decorator painted on a day of the shown month (0 when none). */
    static int mark(MaterialCalendarView cal, LocalDate day) {
        for (View cell : cells(cal, new ArrayList<>())) {
            // Day cells carry their CalendarDay as the tag, which is also how cells finds them.
            if (CalendarDay.from(day.getYear(), day.getMonthValue(), day.getDayOfMonth()).equals(cell.getTag())) {
                return cell.getBackground() instanceof GradientDrawable ? ((GradientDrawable) cell.getBackground()).getColor().getDefaultColor() : 0;
            }
        }
        // A day outside the shown month's cells fails the test rather than reading as unmarked.
        throw new AssertionError("day not shown: " + day);
    }

    /** The n-th school day (Sundays skipped) of the month `months` from this one, as the seed writes "{M-1/5}". */
    static LocalDate sd(int months, int n) {
        // Starts on the last day of the previous month, so the first step lands on the 1st, and
        // each non-Sunday step counts one; if the 1st is a Sunday, sd(0, 1) is the 2nd.
        LocalDate d = LocalDate.now().withDayOfMonth(1).plusMonths(months).minusDays(1);
        while (n > 0) if ((d = d.plusDays(1)).getDayOfWeek() != DayOfWeek.SUNDAY) n--;
        return d;
    }

    static LocalDate sunday(int months) {
        // The first Sunday on or after the 1st of that month.
        LocalDate d = LocalDate.now().withDayOfMonth(1).plusMonths(months);
        while (d.getDayOfWeek() != DayOfWeek.SUNDAY) d = d.plusDays(1);
        return d;
    }

    static String month(int months) {
        // The month number without a leading zero, for example "3"; plusMonths clamps the day (31
        // March minus one month gives 28 or 29 February), so the month is right.
        return String.valueOf(LocalDate.now().plusMonths(months).getMonthValue());
    }

    static String year(int months) {
        return String.valueOf(LocalDate.now().plusMonths(months).getYear());
    }

    /** The month's label in the view-attendance month list, as "November-2026". */
    static String label(int months) {
        LocalDate d = LocalDate.now().plusMonths(months);
        // Example: "November-2026", with the English month name.
        return d.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + "-" + d.getYear();
    }

    /** How many days of the month `months` from this one the store's holidays cover. */
    static String holidays(int months) {
        // Counts days, not holidays: the break makes a day covered by two holidays count once.
        // Dates compare as yyyy-MM-dd strings, whose text order is date order; a holiday from the
        // 20th to the 22nd adds 3.
        LocalDate first = LocalDate.now().withDayOfMonth(1).plusMonths(months);
        int n = 0;
        for (LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays(1)) {
            for (Object o : (List<?>) Portal.store().get("holidays")) {
                Map<?, ?> h = (Map<?, ?>) o;
                if (d.toString().compareTo(String.valueOf(h.get("from_date"))) >= 0 && d.toString().compareTo(String.valueOf(h.get("to_date"))) <= 0) {
                    n++;
                    break;
                }
            }
        }
        return String.valueOf(n);
    }

    static List<View> cells(View v, List<View> out) {
        // Collects every view tagged with a CalendarDay, walking all children depth first.
        if (v.getTag() instanceof CalendarDay) out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) cells(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> day(String studentId, String date) {
        // Returns the first record for that student and date, or null when there is none.
        for (Object o : (List<Object>) Portal.store().get("student_attendance")) {
            Map<String, Object> d = (Map<String, Object>) o;
            if (studentId.equals(d.get("student_id")) && date.equals(d.get("date"))) return d;
        }
        return null;
    }
}
