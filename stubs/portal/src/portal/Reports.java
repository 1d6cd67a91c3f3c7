// Stand-in for the school's server, written for the app's calls: the academic reports, marks and activity grades area.
// Exams (marks method, exam type, full marks), marks per student class id (cid), exam and subject, grades
// (id, value, lowest percentage) and activity grades live in the store; totals and percentages are worked out here.
package portal;

import static portal.Portal.API;
import static portal.Portal.ROUTES;
import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.route;
import static portal.Portal.school;
import static portal.Portal.str;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Reports {
    static final String RECORDS = "/private/api/exam/";

    static void register() {
        // shared with other areas: registered here only if no other area has
        // records host, GET with the query only
        route(RECORDS + "list", true, r -> !str(school().get("code")).equalsIgnoreCase(r.query.get("schoolCode"))
                ? obj("status", "false", "errmsg", "Invalid school code")
                : obj("status", "true", "data", obj("examArray", examList("exams"))));
        route(RECORDS + "tabulation", true, Reports::reportCard);
        api("exam-list", true, r -> ok(obj("list", examList("exams"))));
        api("exam-list-total-mask-by-class", true, Reports::classResults);
        api("exam-subject-mask-by-student", true, Reports::studentResult);
        api("exam-marks-tabulation-list", true, Reports::marksList);
        api("exam-marks-tabulation-update", true, Reports::marksUpdate);
        api("exam-list-activity", true, r -> ok(obj("data", obj("examArray", examList("activity_exams")))));
        api("exam-activity-tabulation-student-list", true, Reports::activityStudents);
        api("exam-activity-tabulation-list", true, Reports::activityList);
        api("exam-activity-tabulation-update", true, Reports::activityUpdate);
    }

    @SuppressWarnings("unchecked")
    static boolean teaches(Map<String, Object> staff, String classSec, Map<String, Object> subject) {
        if (staff == null || !staff.containsKey("subjects")) return false;
        if (classSec.equalsIgnoreCase(str(staff.get("class_teacher_of")))) return true;
        for (Object o : (List<Object>) staff.get("subjects")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (classSec.equalsIgnoreCase(str(m.get("class"))) && str(m.get("subject")).equalsIgnoreCase(str(subject.get("name")))) return true;
        }
        return false;
    }

    /** GET exam/tabulation?cid&exam...: one student's report card; type "2" = written only. */
    @SuppressWarnings("unchecked")
    static Object reportCard(Portal.Req r) {
        Map<String, Object> e = find("exams", "id", r.query.get("exam"));
        if (e == null) return obj("status", "false", "errmsg", "Please choose an examination");
        List<Object> rows = new ArrayList<>();
        for (Object o : list("subjects")) {
            Map<String, Object> sub = (Map<String, Object>) o, m = mark(r.query.get("cid"), e.get("id"), sub.get("id"));
            if (m == null) continue;
            boolean num = numbering(e);
            rows.add(obj("subject", sub.get("name"), "fullWritten", num ? e.get("full_written") : "-", "written", num ? m.get("written") : gradeName(m.get("grade")),
                    "fullOral", num ? e.get("full_oral") : "-", "oral", num ? m.get("oral") : "-",
                    "fullTotal", num ? fmt(full(e)) : "-", "total", num ? fmt(total(e, m)) : "-"));
        }
        return obj("status", "true", "data", obj("type", "written".equals(e.get("exam_type")) ? "2" : "1", "reportArray", rows));
    }

    /** {stdClass, stdSection, exam}: each student's total and percentage. */
    @SuppressWarnings("unchecked")
    static Object classResults(Portal.Req r) {
        Map<String, Object> e = find("exams", "id", r.str("exam"));
        if (e == null) return fail("Examination not found");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : students(r.str("stdClass"), r.str("stdSection"))) {
            double got = 0, max = 0;
            for (Object o : list("subjects")) {
                Map<String, Object> m = mark(s.get("student_class_id"), e.get("id"), ((Map<String, Object>) o).get("id"));
                if (m == null || !numbering(e)) continue;
                got += total(e, m);
                max += full(e);
            }
            rows.add(obj("stdRoll", s.get("std_roll"), "stdId", s.get("std_id"), "stdName", s.get("std_name"), "stdImageUrl", s.get("image_url"),
                    "totalMarks", numbering(e) ? fmt(got) : "-", "percentage", numbering(e) ? pct(got, max) : "-", "cid", s.get("student_class_id")));
        }
        return ok(obj("list", rows));
    }

    /** {cid, exam}: subject-wise total, percentage and grade of one student. */
    @SuppressWarnings("unchecked")
    static Object studentResult(Portal.Req r) {
        Map<String, Object> e = find("exams", "id", r.str("exam"));
        if (e == null || find("students", "student_class_id", r.str("cid")) == null) return fail("No result found");
        List<Object> rows = new ArrayList<>();
        for (Object o : list("subjects")) {
            Map<String, Object> sub = (Map<String, Object>) o, m = mark(r.str("cid"), e.get("id"), sub.get("id"));
            if (m == null) continue;
            if (!numbering(e)) {
                rows.add(obj("subject", sub.get("name"), "total", "-", "percentage", "-", "grade", gradeName(m.get("grade"))));
                continue;
            }
            double p = total(e, m) * 100 / full(e);
            rows.add(obj("subject", sub.get("name"), "total", fmt(total(e, m)), "percentage", pct(total(e, m), full(e)), "grade", gradeFor(p)));
        }
        return ok(obj("list", rows));
    }

    /** {classSection, examId, subjectId}: the class's students with their stored marks for that exam and subject. */
    static Object marksList(Portal.Req r) {
        Object err = checkMarks(r);
        if (err != null) return err;
        Map<String, Object> e = find("exams", "id", r.str("examId"));
        String[] cs = r.str("classSection").split("-", 2);
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : students(cs[0], cs[1])) {
            Map<String, Object> m = mark(s.get("student_class_id"), e.get("id"), r.str("subjectId"));
            rows.add(obj("classId", s.get("student_class_id"), "stdRoll", s.get("std_roll"), "stdName", s.get("std_name"),
                    "written", m == null ? "" : m.get("written"), "oral", m == null ? "" : m.get("oral"),
                    "value", m == null ? "" : m.get("grade"), "grade", m == null ? "" : gradeName(m.get("grade"))));
        }
        return ok(obj("data", obj("marksMethod", e.get("marks_method"), "examType", e.get("exam_type"), "gradingArray", grading(),
                "fullMarks", obj("written", e.get("full_written"), "oral", e.get("full_oral")), "students", rows)));
    }

    /** marksList's keys + form_data{marks[{classId, marksWritten, marksOral, marksGrade}]}: stores each student's marks. */
    @SuppressWarnings("unchecked")
    static Object marksUpdate(Portal.Req r) {
        Object err = checkMarks(r);
        if (err != null) return err;
        Object fd = r.json.get("form_data");
        List<Object> marks = fd instanceof Map ? (List<Object>) ((Map<String, Object>) fd).get("marks") : null;
        if (marks == null) return fail("No marks sent");
        for (Object o : marks) {
            Map<String, Object> in = (Map<String, Object>) o;
            Map<String, Object> s = find("students", "student_class_id", in.get("classId"));
            if (s == null || !(s.get("class") + "-" + s.get("section")).equalsIgnoreCase(r.str("classSection"))) return fail("Student not in this class");
        }
        for (Object o : marks) {
            Map<String, Object> in = (Map<String, Object>) o;
            Map<String, Object> m = mark(in.get("classId"), r.str("examId"), r.str("subjectId"));
            if (m == null) list("marks").add(m = obj("cid", str(in.get("classId")), "exam", r.str("examId"), "subject", r.str("subjectId")));
            m.put("written", str(in.get("marksWritten")));
            m.put("oral", str(in.get("marksOral")));
            m.put("grade", str(in.get("marksGrade")));
        }
        return ok(obj());
    }

    /** A term and a subject must be chosen, and the caller must teach that subject in that class. */
    static Object checkMarks(Portal.Req r) {
        if (find("exams", "id", r.str("examId")) == null) return fail("Please select a term");
        Map<String, Object> sub = find("subjects", "id", r.str("subjectId"));
        if (sub == null) return fail("Please select a subject");
        if (!r.str("classSection").contains("-") || !teaches(SignIn.person(r.account), r.str("classSection"), sub))
            return fail("You do not teach " + sub.get("name") + " in class " + r.str("classSection"));
        return null;
    }

    /** {stdClass, stdSection, exam}: the class teacher's students for activity grading. */
    static Object activityStudents(Portal.Req r) {
        if (find("activity_exams", "id", r.str("exam")) == null) return fail("Examination not found");
        if (!classTeacherOf(r, r.str("stdClass") + "-" + r.str("stdSection"))) return fail("Only the class teacher can grade activities");
        List<Object> rows = new ArrayList<>();
        for (Map<String, Object> s : students(r.str("stdClass"), r.str("stdSection")))
            rows.add(obj("roll", s.get("std_roll"), "stdId", s.get("std_id"), "stdName", s.get("std_name"), "stdImageUrl", s.get("image_url"), "cid", s.get("student_class_id")));
        return ok(obj("data", obj("activityArray", rows)));
    }

    /** {cid, examId}: the activity headings and items with the student's stored grades. */
    @SuppressWarnings("unchecked")
    static Object activityList(Portal.Req r) {
        Object err = checkActivity(r);
        if (err != null) return err;
        List<Object> out = new ArrayList<>();
        for (Object o : list("activity_items")) {
            Map<String, Object> a = (Map<String, Object>) o;
            List<Object> items = new ArrayList<>();
            for (Object i : (List<Object>) a.get("items")) {
                Map<String, Object> it = (Map<String, Object>) i, g = activityGrade(r.str("cid"), r.str("examId"), it.get("id"));
                String v = g == null ? "" : str(g.get("grade"));
                items.add(obj("id", it.get("id"), "label", it.get("label"), "value", v, "grade", gradeName(v)));
            }
            out.add(obj("heading", a.get("heading"), "items", items));
        }
        return ok(obj("data", obj("gradingArray", grading(), "activityArray", out)));
    }

    /** {cid, examId, form_data{activityArray[{items[{id, value}]}]}}: stores the student's activity grades. */
    @SuppressWarnings("unchecked")
    static Object activityUpdate(Portal.Req r) {
        Object err = checkActivity(r);
        if (err != null) return err;
        Object fd = r.json.get("form_data");
        if (!(fd instanceof Map) || !(((Map<String, Object>) fd).get("activityArray") instanceof List)) return fail("No grades sent");
        for (Object a : (List<Object>) ((Map<String, Object>) fd).get("activityArray")) {
            for (Object i : (List<Object>) ((Map<String, Object>) a).get("items")) {
                Map<String, Object> it = (Map<String, Object>) i;
                Map<String, Object> g = activityGrade(r.str("cid"), r.str("examId"), it.get("id"));
                if (g == null) list("activity_grades").add(g = obj("cid", r.str("cid"), "exam", r.str("examId"), "item", str(it.get("id"))));
                g.put("grade", str(it.get("value")));
            }
        }
        return ok(obj());
    }

    static Object checkActivity(Portal.Req r) {
        Map<String, Object> s = find("students", "student_class_id", r.str("cid"));
        if (s == null || find("activity_exams", "id", r.str("examId")) == null) return fail("Student or examination not found");
        return classTeacherOf(r, s.get("class") + "-" + s.get("section")) ? null : fail("Only the class teacher can grade activities");
    }

    static boolean classTeacherOf(Portal.Req r, String classSec) {
        Map<String, Object> p = SignIn.person(r.account);
        return p != null && classSec.equalsIgnoreCase(str(p.get("class_teacher_of")));
    }

    // ---- store look-ups ----

    @SuppressWarnings("unchecked")
    static List<Object> examList(String key) {
        List<Object> out = new ArrayList<>();
        for (Object o : list(key)) out.add(obj("id", ((Map<String, Object>) o).get("id"), "exam", ((Map<String, Object>) o).get("exam")));
        return out;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> students(String cls, String sec) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object o : list("students")) {
            Map<String, Object> s = (Map<String, Object>) o;
            if (cls.equalsIgnoreCase(str(s.get("class"))) && sec.equalsIgnoreCase(str(s.get("section")))) out.add(s);
        }
        out.sort((a, b) -> Integer.compare(Integer.parseInt(str(a.get("std_roll"))), Integer.parseInt(str(b.get("std_roll")))));
        return out;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> mark(Object cid, Object exam, Object subject) {
        for (Object o : list("marks")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (str(m.get("cid")).equals(str(cid)) && str(m.get("exam")).equals(str(exam)) && str(m.get("subject")).equals(str(subject))) return m;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> activityGrade(Object cid, Object exam, Object item) {
        for (Object o : list("activity_grades")) {
            Map<String, Object> g = (Map<String, Object>) o;
            if (str(g.get("cid")).equals(str(cid)) && str(g.get("exam")).equals(str(exam)) && str(g.get("item")).equals(str(item))) return g;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static List<Object> grading() {
        List<Object> out = new ArrayList<>();
        for (Object o : list("grades")) out.add(obj("id", ((Map<String, Object>) o).get("id"), "value", ((Map<String, Object>) o).get("value")));
        return out;
    }

    static String gradeName(Object id) {
        Map<String, Object> g = str(id).isEmpty() ? null : find("grades", "id", id);
        return g == null ? "" : str(g.get("value"));
    }

    /** The grade whose lowest percentage the given one reaches (grades are listed best first). */
    @SuppressWarnings("unchecked")
    static String gradeFor(double percent) {
        for (Object o : list("grades")) if (percent >= Double.parseDouble(str(((Map<String, Object>) o).get("min")))) return str(((Map<String, Object>) o).get("value"));
        return "";
    }

    static boolean numbering(Map<String, Object> exam) {
        return "numbering".equals(exam.get("marks_method"));
    }

    /** Written + oral full marks (oral counts only when the exam has it). */
    static double full(Map<String, Object> e) {
        return num(e.get("full_written"), Double.MAX_VALUE) + ("written".equals(e.get("exam_type")) ? 0 : num(e.get("full_oral"), Double.MAX_VALUE));
    }

    /** Marks above the full marks are codes (the app lets 111 and 222 through) and count as 0. */
    static double total(Map<String, Object> e, Map<String, Object> m) {
        return num(m.get("written"), num(e.get("full_written"), Double.MAX_VALUE))
                + ("written".equals(e.get("exam_type")) ? 0 : num(m.get("oral"), num(e.get("full_oral"), Double.MAX_VALUE)));
    }

    static double num(Object v, double max) {
        try {
            double d = Double.parseDouble(str(v));
            return d > max ? 0 : d;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String fmt(double d) {
        return BigDecimal.valueOf(d).stripTrailingZeros().toPlainString();
    }

    static String pct(double got, double max) {
        return String.format(Locale.US, "%.2f", max == 0 ? 0 : got * 100 / max);
    }

    private Reports() {
    }
}
