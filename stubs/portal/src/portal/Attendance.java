// Stand-in for the school's server, written for the app's calls: the attendance area (student and
// staff month calendars, the holiday list, a teacher's classes, taking a class's attendance for a
// day, a session's months and a class's monthly totals). Day records hold one status each:
// P present, L present but late, A absent; a day without a record was not taken. Seeded dates are
// written relative to this month (see Portal.resolve).
package portal;

import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.str;
import static portal.Portal.student;

import com.google.gson.JsonParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

final class Attendance {
    static final DateTimeFormatter SESSION_DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy");

    static void register() {
        api("student-personal-attendance", true, Attendance::studentMonth);
        api("get-staff-personal-attendance", true, Attendance::staffMonth);
        api("get-holiday-list", true, Attendance::holidayList);
        api("get-student-attendance", true, Attendance::classDay);
        api("update-student-attendance", true, Attendance::takeAttendance);
        api("get-month-by-session", true, Attendance::sessionMonths);
        api("get-student-attendance-information-total", true, Attendance::classMonth);
    }

    /** {month, sid, year, mode} for the caller's own record; a teacher names the student with student_id (mode "1"). */
    static Object studentMonth(Portal.Req r) {
        Map<String, Object> s = r.json.containsKey("student_id") && !student(r) ? find("students", "id", r.str("student_id"))
                : student(r) ? SignIn.person(r.account) : null;
        Map<String, Object> ses = find("sessions", "code", r.str("sid"));
        if (s == null) return fail("Student not found");
        if (ses == null) return fail("Session not found");
        LocalDate first = firstOfMonth(r, ses), last = first.plusMonths(1).minusDays(1);
        List<Map<String, Object>> days = studentDays(s.get("id"), ses);
        Map<String, Object> m = marks(days, first, last);
        m.put("offDay", offDays(first, last));
        m.put("holiday", holidays(ses, first, last));
        m.put("approved_leave_list", leaves("student", s.get("id"), first, last));
        m.put("session_start", start(ses).toString());
        m.put("session_end", end(ses).toString());
        m.put("month_start_date", first.toString());
        m.put("month_end_date", last.toString());
        m.put("session_total", totals(days));
        return ok(m);
    }

    /** {month, sid, year, mode}: the signed-in teacher's own days. */
    @SuppressWarnings("unchecked")
    static Object staffMonth(Portal.Req r) {
        Map<String, Object> ses = find("sessions", "code", r.str("sid"));
        if (student(r)) return fail("Not a staff account");
        if (ses == null) return fail("Session not found");
        LocalDate first = firstOfMonth(r, ses), last = first.plusMonths(1).minusDays(1);
        List<Map<String, Object>> days = new ArrayList<>();
        for (Object o : list("staff_attendance")) {
            Map<String, Object> d = (Map<String, Object>) o;
            if (str(d.get("staff_id")).equals(str(r.account.get("ref"))) && inSession(d, ses)) days.add(d);
        }
        Map<String, Object> m = marks(days, first, last);
        m.put("holiday", obj("month_off_day", offDays(first, last), "holidays", holidays(ses, first, last),
                "session_start", start(ses).toString(), "session_end", end(ses).toString()));
        m.put("approved_leave_list", leaves("staff", r.account.get("ref"), first, last));
        m.put("start_date", first.toString());
        m.put("end_date", last.toString());
        m.put("session_total", totals(days));
        return ok(m);
    }

    /** {session_code} */
    @SuppressWarnings("unchecked")
    static Object holidayList(Portal.Req r) {
        List<Object> out = new ArrayList<>();
        for (Object o : list("holidays")) {
            Map<String, Object> h = (Map<String, Object>) o;
            if (!str(h.get("session")).equals(r.str("session_code"))) continue;
            long n = LocalDate.parse(str(h.get("from_date"))).until(LocalDate.parse(str(h.get("to_date")))).getDays() + 1;
            out.add(obj("id", h.get("id"), "holiday_name", h.get("holiday_name"), "from_date", h.get("from_date"),
                    "to_date", h.get("to_date"), "holiday_type", h.get("holiday_type"), "number_days", String.valueOf(n)));
        }
        return ok(out);
    }

    /** {sid, sclass, sections, attendance_date}: the class's students with what was taken that day. */
    static Object classDay(Portal.Req r) {
        String date = r.str("attendance_date");
        Map<String, Object> ses = find("sessions", "code", r.str("sid"));
        if (ses == null) return fail("Session not found");
        if (!classTeacher(r, r.str("sclass") + "-" + r.str("sections"))) return fail("Only the class teacher takes this class's attendance");
        if (holiday(ses, date)) return fail("Attendance can not be taken on a holiday");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : classStudents(r.str("sclass"), r.str("sections"))) {
            Map<String, Object> d = day(s.get("id"), date);
            String st = d == null ? "" : str(d.get("status"));
            out.add(obj("student_class_id", s.get("student_class_id"), "student_id", s.get("id"), "student_name", s.get("std_name"),
                    "present_status", flag(st.equals("P") || st.equals("L")), "absent_status", flag(st.equals("A")),
                    "late_status", flag(st.equals("L")), "attendance_remarks", d == null ? "" : d.get("remarks"),
                    "student_attendance_id", d == null ? "" : d.get("id"), "roll_no", s.get("std_roll"), "image_url", s.get("image_url")));
        }
        return ok(out);
    }

    /** {attendance_date, data: JSON text of the rows}: a row with no status drops that day's record. */
    @SuppressWarnings("unchecked")
    static Object takeAttendance(Portal.Req r) {
        String date = r.str("attendance_date");
        Map<String, Object> ses = find("sessions", "active_status", "1");
        if (holiday(ses, date)) return fail("Attendance can not be taken on a holiday");
        List<Object> rows = (List<Object>) Portal.plain(JsonParser.parseString(r.str("data")));
        for (Object o : rows) {
            Map<String, Object> s = find("students", "id", ((Map<String, Object>) o).get("student_id"));
            if (s == null) return fail("Student not found");
            if (!classTeacher(r, s.get("class") + "-" + s.get("section"))) return fail("Only the class teacher takes this class's attendance");
        }
        for (Object o : rows) {
            Map<String, Object> row = (Map<String, Object>) o, d = day(row.get("student_id"), date);
            String st = "1".equals(row.get("absent_status")) ? "A" : !"1".equals(row.get("present_status")) ? ""
                    : "1".equals(row.get("late_status")) ? "L" : "P";
            if (st.isEmpty()) {
                list("student_attendance").remove(d);
                continue;
            }
            if (d == null) {
                d = obj("id", "SA-" + Portal.token().substring(0, 8), "date", date, "student_id", row.get("student_id"));
                list("student_attendance").add(d);
            }
            d.put("status", st);
            d.put("remarks", str(row.get("attendance_remarks")));
        }
        return ok(obj());
    }

    /** {sessionCode: the session's name}: its months, id = month number. */
    static Object sessionMonths(Portal.Req r) {
        Map<String, Object> ses = find("sessions", "session_name", r.str("sessionCode"));
        if (ses == null) return fail("Session not found");
        List<Object> out = new ArrayList<>();
        for (LocalDate m = start(ses).withDayOfMonth(1); !m.isAfter(end(ses)); m = m.plusMonths(1))
            out.add(obj("id", String.valueOf(m.getMonthValue()), "month", m.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH) + "-" + m.getYear()));
        return ok(obj("data", out));
    }

    /** {sid, sclass, sections, month}: days present in the month and in the session, and the session's percentage. */
    static Object classMonth(Portal.Req r) {
        Map<String, Object> ses = find("sessions", "code", r.str("sid"));
        if (ses == null) return fail("Session not found");
        LocalDate first = firstOfMonth(r, ses), last = first.plusMonths(1).minusDays(1);
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : classStudents(r.str("sclass"), r.str("sections"))) {
            List<Map<String, Object>> days = studentDays(s.get("id"), ses);
            long month = days.stream().filter(d -> present(d) && within(d, first, last)).count();
            out.add(obj("persent_month", String.valueOf(month), "persent_year", String.valueOf(days.stream().filter(Attendance::present).count()),
                    "name", s.get("std_name"), "roll", s.get("std_roll"), "percent", totals(days).get("overall_percent") + "%",
                    "student_id", s.get("id"), "profile_image", s.get("image_url")));
        }
        return ok(out);
    }

    // ---- helpers ----

    static boolean classTeacher(Portal.Req r, String classSection) {
        return !student(r) && str(SignIn.person(r.account).get("class_teacher_of")).equalsIgnoreCase(classSection);
    }

    static LocalDate start(Map<String, Object> ses) {
        return LocalDate.parse(str(ses.get("session_start")), SESSION_DATE);
    }

    static LocalDate end(Map<String, Object> ses) {
        return LocalDate.parse(str(ses.get("session_end")), SESSION_DATE);
    }

    /** The asked month; without a year, the session's year that holds that month. */
    static LocalDate firstOfMonth(Portal.Req r, Map<String, Object> ses) {
        int month = Integer.parseInt(r.str("month"));
        if (!r.str("year").isEmpty()) return LocalDate.of(Integer.parseInt(r.str("year")), month, 1);
        LocalDate m = LocalDate.of(start(ses).getYear(), month, 1);
        return m.isBefore(start(ses).withDayOfMonth(1)) ? m.plusYears(1) : m;
    }

    static boolean within(Map<String, Object> d, LocalDate from, LocalDate to) {
        LocalDate x = LocalDate.parse(str(d.get("date")));
        return !x.isBefore(from) && !x.isAfter(to);
    }

    static boolean inSession(Map<String, Object> d, Map<String, Object> ses) {
        return within(d, start(ses), end(ses));
    }

    static boolean present(Map<String, Object> d) {
        return !"A".equals(d.get("status"));
    }

    static String flag(boolean b) {
        return b ? "1" : "0";
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> studentDays(Object studentId, Map<String, Object> ses) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list("student_attendance")) {
            Map<String, Object> d = (Map<String, Object>) o;
            if (str(d.get("student_id")).equals(str(studentId)) && inSession(d, ses)) out.add(d);
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> day(Object studentId, String date) {
        for (Object o : list("student_attendance")) {
            Map<String, Object> d = (Map<String, Object>) o;
            if (str(d.get("student_id")).equals(str(studentId)) && str(d.get("date")).equals(date)) return d;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> classStudents(String cls, String section) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list("students")) {
            Map<String, Object> s = (Map<String, Object>) o;
            if (str(s.get("class")).equalsIgnoreCase(cls) && str(s.get("section")).equalsIgnoreCase(section)) out.add(s);
        }
        out.sort(Comparator.comparingInt(s -> Integer.parseInt(str(s.get("std_roll")))));
        return out;
    }

    /** present (on time), absent and late dates of the month. */
    static Map<String, Object> marks(List<Map<String, Object>> days, LocalDate first, LocalDate last) {
        Map<String, Object> m = obj("present", dates(days, first, last, "P"), "absent", dates(days, first, last, "A"));
        m.put("late", dates(days, first, last, "L"));
        return m;
    }

    static List<Object> dates(List<Map<String, Object>> days, LocalDate first, LocalDate last, String status) {
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> d : days) if (status.equals(d.get("status")) && within(d, first, last)) out.add(d.get("date"));
        out.sort(Comparator.comparing(Portal::str));
        return out;
    }

    static Map<String, Object> totals(List<Map<String, Object>> days) {
        long held = days.size(), present = days.stream().filter(Attendance::present).count();
        String pc = held == 0 ? "0" : BigDecimal.valueOf(present * 100).divide(BigDecimal.valueOf(held), 2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        return obj("classes_held", String.valueOf(held), "present", String.valueOf(present), "overall_percent", pc);
    }

    static List<Object> each(LocalDate from, LocalDate to, Predicate<LocalDate> keep) {
        List<Object> out = new ArrayList<>();
        for (LocalDate d = from; !d.isAfter(to); d = d.plusDays(1)) if (keep.test(d)) out.add(d.toString());
        return out;
    }

    static List<Object> offDays(LocalDate first, LocalDate last) {
        return each(first, last, d -> list("attendance_off_days").contains(d.getDayOfWeek().name()));
    }

    @SuppressWarnings("unchecked")
    static List<Object> holidays(Map<String, Object> ses, LocalDate first, LocalDate last) {
        return each(first, last, d -> {
            for (Object o : list("holidays")) {
                Map<String, Object> h = (Map<String, Object>) o;
                if (str(h.get("session")).equals(str(ses.get("code"))) && !d.isBefore(LocalDate.parse(str(h.get("from_date"))))
                        && !d.isAfter(LocalDate.parse(str(h.get("to_date"))))) return true;
            }
            return false;
        });
    }

    static boolean holiday(Map<String, Object> ses, String date) {
        LocalDate d = LocalDate.parse(date);
        return !holidays(ses, d, d).isEmpty() || !offDays(d, d).isEmpty();
    }

    @SuppressWarnings("unchecked")
    static List<Object> leaves(String userType, Object ref, LocalDate first, LocalDate last) {
        return each(first, last, d -> {
            for (Object o : list("attendance_leaves")) {
                Map<String, Object> l = (Map<String, Object>) o;
                if (userType.equals(l.get("user_type")) && str(ref).equals(str(l.get("ref"))) && !d.isBefore(LocalDate.parse(str(l.get("from_date"))))
                        && !d.isAfter(LocalDate.parse(str(l.get("to_date"))))) return true;
            }
            return false;
        });
    }

    private Attendance() {
    }
}
