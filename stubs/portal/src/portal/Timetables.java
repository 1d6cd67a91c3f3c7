// Stand-in for the school's server, written for the app's calls: the timetables and live classes area.
// Timetables are answered on the records host from the seed's "timetable" periods. Live classes live
// in "live_classes", their seeded dates and times written relative to now (see Portal.resolve).
package portal;

import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.route;
import static portal.Portal.school;
import static portal.Portal.str;
import static portal.Portal.student;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Timetables {
    static final DateTimeFormatter AMPM = DateTimeFormatter.ofPattern("hh:mm a", Locale.ENGLISH),
            DATE = DateTimeFormatter.ofPattern("dd-MM-yyyy"), HHMM = DateTimeFormatter.ofPattern("HH:mm");
    static final int PAGE = 10;

    static void register() {
        route("/private/api/routine/by/class/section", false, r -> routine(r, "class", r.query.get("classSection")));
        route("/private/api/routine/by/teacher", false, r -> routine(r, "staff_id", r.query.get("staffId")));
        for (String w : new String[]{"past", "today", "upcoming"}) {
            api("student-" + w + "-live-class-list", true, r -> classList(r, w));
            api(w + "-live-class-list", true, r -> classList(r, w));
        }
        api("live-class-detail", true, r -> {
            Map<String, Object> c = mine(r, r.str("id"));
            return c == null ? fail("Live class not found") : ok(obj("liveClassModel", view(c, r.account)));
        });
        api("live-class-create", true, r -> save(r, null));
        api("live-class-update", true, r -> {
            Map<String, Object> c = mine(r, r.str("id"));
            return c == null ? obj("status", "failed", "message", "Live class not found") : save(r, c);
        });
        api("live-class-delete", true, r -> {
            Map<String, Object> c = mine(r, r.str("id"));
            if (c == null || student(r)) return fail("Live class not found");
            classes().remove(c);
            return obj("error", 0, "errmsg", "Live class deleted successfully", "message", "Live class deleted successfully");
        });
        api("live-class-status", true, Timetables::status);
        api("live-class-started", true, Timetables::startClass);
        api("student-live-class-activity-update", true, Timetables::join);
        api("student-live-class-attended-list", true, Timetables::attendedList);
    }

    // ---- timetables (records host) ----

    /** Monday to Saturday, each with its periods (by start time) for the class-section or the teacher. */
    @SuppressWarnings("unchecked")
    static Object routine(Portal.Req r, String field, String value) {
        if (str(r.query.get("token")).isEmpty() || !str(school().get("code")).equalsIgnoreCase(r.query.get("schoolCode")))
            return obj("status", "false", "errmsg", "Invalid school code or token");
        if (find("sessions", "session_name", r.query.get("sessionCode")) == null) return obj("status", "false", "errmsg", "Session not found");
        List<Object> days = new ArrayList<>();
        boolean any = false;
        for (DayOfWeek d = DayOfWeek.MONDAY; d != DayOfWeek.SUNDAY; d = d.plus(1)) {
            String day = d.getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            List<Map<String, Object>> periods = new ArrayList<>();
            for (Object o : list("timetable")) {
                Map<String, Object> p = (Map<String, Object>) o;
                if (day.equals(p.get("day")) && str(p.get("staff_id".equals(field) ? "staff_id" : "class")).equals(value)) periods.add(p);
            }
            periods.sort(Comparator.comparing(p -> LocalTime.parse(str(p.get("from")), AMPM)));
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> p : periods) {
                out.add(obj("subject", p.get("subject"), "teacher", find("staff", "id", p.get("staff_id")).get("staff_name"),
                        "classSection", p.get("class"), "timeFrom", p.get("from"), "timeTo", p.get("to")));
            }
            any |= !out.isEmpty();
            days.add(obj("day", day, "periods", out));
        }
        if (!any) return obj("status", "false", "errmsg", "No routine found");
        return obj("status", "true", "data", obj("routineArray", obj("dayArray", days)));
    }

    // ---- live classes ----

    /** The store's classes, with what the seed leaves out. */
    @SuppressWarnings("unchecked")
    static List<Object> classes() {
        List<Object> l = list("live_classes");
        for (Object o : l) {
            Map<String, Object> c = (Map<String, Object>) o;
            c.putIfAbsent("session_code", find("sessions", "active_status", "1").get("code"));
            c.putIfAbsent("is_meeting_ready", "0");
            c.putIfAbsent("attended", new ArrayList<>());
        }
        return l;
    }

    static LocalDateTime start(Map<String, Object> c) {
        return LocalDate.parse(str(c.get("date"))).atTime(LocalTime.parse(str(c.get("time"))));
    }

    /** A student's classes are their class-section's; a teacher's are the ones they teach. */
    static boolean isMine(Portal.Req r, Map<String, Object> c) {
        if (!student(r)) return str(c.get("staff_id")).equals(str(r.account.get("ref")));
        Map<String, Object> s = SignIn.person(r.account);
        return str(c.get("class_code")).equals(s.get("class") + "-" + s.get("section"));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> mine(Portal.Req r, String id) {
        for (Object o : classes()) {
            Map<String, Object> c = (Map<String, Object>) o;
            if (str(c.get("id")).equals(id) && isMine(r, c)) return c;
        }
        return null;
    }

    /** {session_code, page, ...}: past (newest first), today's or upcoming classes, ten a page. */
    @SuppressWarnings("unchecked")
    static Object classList(Portal.Req r, String when) {
        LocalDate today = LocalDate.now();
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object o : classes()) {
            Map<String, Object> c = (Map<String, Object>) o;
            int cmp = LocalDate.parse(str(c.get("date"))).compareTo(today);
            boolean in = "past".equals(when) ? cmp < 0 : "today".equals(when) ? cmp == 0 : cmp > 0;
            if (in && isMine(r, c) && (r.str("session_code").isEmpty() || r.str("session_code").equals(c.get("session_code")))) all.add(c);
        }
        all.sort("past".equals(when) ? Comparator.comparing(Timetables::start).reversed() : Comparator.comparing(Timetables::start));
        int page = r.json.get("page") instanceof Number ? ((Number) r.json.get("page")).intValue() : 1;
        List<Object> out = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i >= 0 && i < Math.min(all.size(), page * PAGE); i++) out.add(view(all.get(i), r.account));
        return obj("error", 0, "errmsg", "", "response", obj("liveClassList", out),
                "paginationData", obj("currentPage", page, "lastPage", Math.max(1, (all.size() + PAGE - 1) / PAGE)));
    }

    /** A class as LiveClassModel reads it, for this caller. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> view(Map<String, Object> c, Map<String, Object> account) {
        LocalDateTime s = start(c);
        Map<String, Object> sub = find("subjects", "id", c.get("subject_id")), t = find("staff", "id", c.get("staff_id"));
        List<Object> attended = (List<Object>) c.get("attended");
        boolean student = "student".equals(account.get("type"));
        String zoom = String.valueOf(8100000000L + Long.parseLong(str(c.get("id"))));
        return obj("id", str(c.get("id")), "zoom_id", zoom, "live_class_name", sub.get("name") + " (" + c.get("class_code") + ")",
                "class_code", c.get("class_code"), "subject_id", c.get("subject_id"), "subject_name", sub.get("name"),
                "live_class_date", s.format(DATE), "start_time", s.format(AMPM),
                "end_time", s.plusMinutes(Long.parseLong(str(c.get("duration")))).format(AMPM), "duration", str(c.get("duration")),
                "teacher_start_url", student ? "" : "https://zoom.example/s/" + zoom + "?role=host", "join_url", "https://zoom.example/j/" + zoom,
                "is_meeting_ready", str(c.get("is_meeting_ready")), "totalAttend", attended.size(), "total_students", students(str(c.get("class_code"))).size(),
                "is_student_attend", student && attended.contains(account.get("ref")) ? 1 : 0, "remarks", str(c.get("remarks")),
                "teacher_img", t.get("image_url"), "teacher_name", t.get("staff_name"), "status", c.get("status"));
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> students(String classSection) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list("students")) {
            Map<String, Object> s = (Map<String, Object>) o;
            if (classSection.equals(s.get("class") + "-" + s.get("section"))) out.add(s);
        }
        return out;
    }

    /** Create (c null) or update: {id?, session_code, class_code, subject_code(id), class_date, class_start_time, class_duration, remarks, status}. */
    @SuppressWarnings("unchecked")
    static Object save(Portal.Req r, Map<String, Object> c) {
        if (student(r)) return obj("status", "failed", "message", "Not a staff account");
        Map<String, Object> cls = (Map<String, Object>) ((Map<String, Object>) Notices.teacherClasses(r)).get("response");
        if (!((List<Object>) cls.get("as_class_teacher")).contains(r.str("class_code")) && !((List<Object>) cls.get("as_subject_teacher")).contains(r.str("class_code")))
            return obj("status", "failed", "message", "You don't teach " + r.str("class_code"));
        if (find("subjects", "id", r.str("subject_code")) == null) return obj("status", "failed", "message", "Select a subject");
        LocalDate date;
        LocalTime time;
        try {
            date = LocalDate.parse(r.str("class_date"));
            time = LocalTime.parse(r.str("class_start_time"));
        } catch (RuntimeException e) {
            return obj("status", "failed", "message", "Invalid date or time");
        }
        if (!(r.json.get("class_duration") instanceof Number) || ((Number) r.json.get("class_duration")).intValue() <= 0)
            return obj("status", "failed", "message", "Invalid duration");
        boolean created = c == null;
        if (created) {
            long id = 0;
            for (Object o : classes()) id = Math.max(id, Long.parseLong(str(((Map<String, Object>) o).get("id"))));
            c = obj("id", String.valueOf(id + 1), "staff_id", r.account.get("ref"), "is_meeting_ready", "0", "attended", new ArrayList<>());
            classes().add(c);
        }
        c.put("session_code", r.str("session_code"));
        c.put("class_code", r.str("class_code"));
        c.put("subject_id", r.str("subject_code"));
        c.put("date", date.toString());
        c.put("time", time.format(HHMM));
        c.put("duration", String.valueOf(((Number) r.json.get("class_duration")).intValue()));
        c.put("remarks", r.str("remarks"));
        c.put("status", r.json.get("status") instanceof Number ? ((Number) r.json.get("status")).longValue() : 1L);
        return obj("status", "success", "message", created ? "Live class scheduled successfully" : "Live class updated successfully");
    }

    /** {live_class_id, status}: the class's new status, 1 active or 0 inactive. */
    static Object status(Portal.Req r) {
        Map<String, Object> c = student(r) ? null : mine(r, r.str("live_class_id"));
        if (c == null) return obj("status", "failed", "message", "Live class not found");
        long now = "1".equals(r.str("status")) ? 1 : 0;
        c.put("status", now);
        return obj("status", "success", "message", now == 1 ? "Live class activated" : "Live class deactivated");
    }

    /** {live_class_id, status:1}: the teacher opens the meeting, from five minutes before the start until the end. */
    static Object startClass(Portal.Req r) {
        Map<String, Object> c = student(r) ? null : mine(r, r.str("live_class_id"));
        if (c == null) return obj("status", "failed", "message", "Live class not found");
        if (!"1".equals(str(c.get("status")))) return obj("status", "failed", "message", "This class is inactive");
        LocalDateTime s = start(c), now = LocalDateTime.now();
        if (now.isBefore(s.minusMinutes(5)) || now.isAfter(s.plusMinutes(Long.parseLong(str(c.get("duration"))))))
            return obj("status", "failed", "message", "The class can be started from five minutes before its time until its end");
        c.put("is_meeting_ready", "1");
        return obj("status", "success", "message", "Class started");
    }

    /** {live_class_id}: a student joined a started class; counted once. */
    @SuppressWarnings("unchecked")
    static Object join(Portal.Req r) {
        Map<String, Object> c = student(r) ? mine(r, r.str("live_class_id")) : null;
        if (c == null) return fail("Live class not found");
        if (!"1".equals(c.get("is_meeting_ready"))) return fail("The teacher hasn't started the class yet");
        List<Object> a = (List<Object>) c.get("attended");
        if (!a.contains(r.account.get("ref"))) a.add(r.account.get("ref"));
        return ok(obj());
    }

    /** {id}: the class-section's students, each marked whether they joined. */
    @SuppressWarnings("unchecked")
    static Object attendedList(Portal.Req r) {
        Map<String, Object> c = student(r) ? null : mine(r, r.str("id"));
        if (c == null) return fail("Live class not found");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> s : students(str(c.get("class_code")))) {
            out.add(obj("studentName", s.get("std_name"), "studentImageUrl", s.get("image_url"), "roll", s.get("std_roll"),
                    "className", s.get("class"), "section", s.get("section"), "isClassAttended", ((List<Object>) c.get("attended")).contains(s.get("id")) ? 1 : 0));
        }
        return ok(obj("studentList", out));
    }

    private Timetables() {
    }
}
