// Stand-in for the school's server, written for the app's calls: the class diary and approvals area
// (paged list, details, likes, comments, pins, create/edit/delete, the class teacher's approvals).
// Entries live in the store's "class_diary" list; what the app sends is stored there.
package portal;

import static portal.Portal.API;
import static portal.Portal.ROUTES;
import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.store;
import static portal.Portal.str;
import static portal.Portal.student;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class ClassDiary {
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy"), YMD = DateTimeFormatter.ofPattern("y-M-d"),
            TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a", Locale.ENGLISH);
    /** The details screen opens "who liked" when a refused like carries exactly this text (its onlyStudentCanLike). */
    static final String ONLY_STUDENTS = "Only students can like";

    static void register() {
        api("get-all-classdiary", true, r -> page(r, r.str("filter_date"), false));
        api("pending-approval-classDiary-list", true, r -> page(r, r.str("filterDate"), true));
        api("get-single-classdiary", true, r -> detail(r, true));
        api("get-edit-classdiary", true, r -> detail(r, false));
        api("add-classdiary-like", true, ClassDiary::like);
        api("add-classdiary-comment", true, ClassDiary::comment);
        api("edit-classdiary-comment", true, r -> onComment(r, false));
        api("reply-classdiary-comment", true, r -> onComment(r, true));
        api("add-classdiary", true, ClassDiary::save);
        api("remove-classdiary", true, ClassDiary::remove);
        api("approve-classDiary", true, ClassDiary::approve);
        api("get-classdiary-subject-by-class-code", true, ClassDiary::subjects);
        // calls other areas make too: served here unless their area already serves them
        // one path for every area: this area answers its own section and hands the rest on
        chain("add-pin-message", "section", "class_diary", ClassDiary::pin);
        chain("get-student-like-by-type", "type", "cd", ClassDiary::whoLiked);
    }

    static void chain(String name, String key, String value, Portal.Handler h) {
        Portal.Handler prev = ROUTES.get(API + name);
        api(name, true, r -> value.equals(r.str(key)) ? h.handle(r) : prev != null ? prev.handle(r) : fail("Unknown " + key));
    }

    // ---- who the caller is ----

    static Map<String, Object> me(Portal.Req r) {
        return SignIn.person(r.account);
    }

    static String classOf(Map<String, Object> student) {
        return student.get("class") + "-" + student.get("section");
    }

    static boolean classTeacher(Portal.Req r, Map<String, Object> e) {
        return !student(r) && str(e.get("class_code")).equals(me(r).get("class_teacher_of"));
    }

    static boolean mine(Portal.Req r, Map<String, Object> e) {
        return !student(r) && str(e.get("by")).equals(me(r).get("id"));
    }

    /** Students see approved, published entries of their class meant for them; teachers their own and their class's. */
    static boolean sees(Portal.Req r, Map<String, Object> e) {
        if (!student(r)) return mine(r, e) || !draft(e) && classTeacher(r, e);
        Map<String, Object> s = me(r);
        return !draft(e) && approved(e) && classOf(s).equals(e.get("class_code"))
                && (ids(e, "students").isEmpty() || ids(e, "students").contains(str(s.get("student_class_id"))));
    }

    static boolean draft(Map<String, Object> e) {
        return "1".equals(str(e.get("is_draft")));
    }

    static boolean approved(Map<String, Object> e) {
        return "1".equals(str(e.get("approved")));
    }

    static boolean editable(Portal.Req r, Map<String, Object> e) {
        return mine(r, e) && (draft(e) || !approved(e)) || classTeacher(r, e);
    }

    /** A list field of an entry (created empty when the seed leaves it out). */
    @SuppressWarnings("unchecked")
    static List<Object> field(Map<String, Object> e, String key) {
        return (List<Object>) e.computeIfAbsent(key, k -> new ArrayList<>());
    }

    static List<String> ids(Map<String, Object> e, String key) {
        List<String> l = new ArrayList<>();
        for (Object o : field(e, key)) l.add(str(o));
        return l;
    }

    static Map<String, Object> entry(Portal.Req r, String id) {
        Map<String, Object> e = find("class_diary", "id", id);
        return e != null && sees(r, e) ? e : null;
    }

    static String seq() {
        long n = ((Number) store().getOrDefault("class_diary_seq", 1000L)).longValue() + 1;
        store().put("class_diary_seq", n);
        return String.valueOf(n);
    }

    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception x) {
            return s;
        }
    }

    static String staffName(Object id) {
        Map<String, Object> s = find("staff", "id", id);
        return s == null ? "" : str(s.get("staff_name"));
    }

    static String name(Map<String, Object> account) {
        return str(SignIn.name(SignIn.person(account)));
    }

    // ---- lists ----

    /** The list (or, for a class teacher, the entries waiting for approval), newest first, in pages. */
    @SuppressWarnings("unchecked")
    static Object page(Portal.Req r, String date, boolean pending) {
        String subject = r.str("subject"), cls = student(r) ? "" : r.str("class_code"), session = r.str(pending ? "scode" : "sid");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object o : list("class_diary")) {
            Map<String, Object> e = (Map<String, Object>) o;
            if (pending ? classTeacher(r, e) && !draft(e) && !approved(e) : sees(r, e))
                if ((session.isEmpty() || session.equals(e.get("session"))) && (date.isEmpty() || day(date).equals(day(e)))
                        && (subject.isEmpty() || subject.equalsIgnoreCase(subjectName(e))) && (cls.isEmpty() || cls.equals(e.get("class_code"))))
                    rows.add(e);
        }
        rows.sort(Comparator.comparing((Map<String, Object> e) -> day(e)).thenComparing(e -> Long.parseLong(str(e.get("id")))).reversed());
        rows.sort(Comparator.comparing(e -> !ids(e, "pins").contains(str(r.account.get("unique_id"))))); // the caller's pins on top
        int per = ((Number) store().getOrDefault("class_diary_per_page", 10L)).intValue(), last = Math.max(1, (rows.size() + per - 1) / per);
        int current = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        List<Object> out = new ArrayList<>();
        for (int i = (current - 1) * per; i < Math.min(rows.size(), current * per); i++) out.add(item(r, rows.get(i)));
        Map<String, Object> reply = ok(obj("classdiary_list", out));
        reply.put("paginationData", obj("current", current, "last", last, "record_per_page", per));
        return reply;
    }

    static LocalDate day(String ymd) {
        try {
            return LocalDate.parse(ymd.trim(), YMD);
        } catch (Exception x) {
            return LocalDate.MIN;
        }
    }

    static LocalDate day(Map<String, Object> e) {
        return day(str(e.get("date")));
    }

    static String subjectName(Map<String, Object> e) {
        Map<String, Object> s = find("subjects", "id", e.get("subject_id"));
        return s == null ? "" : str(s.get("name"));
    }

    /** A row of the list (CD_ITEM): flags the app reads with getInt are numbers, the rest strings. */
    static Map<String, Object> item(Portal.Req r, Map<String, Object> e) {
        String who = str(r.account.get("unique_id")), ref = str(me(r).get("id"));
        Map<String, Object> by = find("staff", "id", e.get("by"));
        boolean commented = false;
        for (Object c : field(e, "comments")) commented |= who.equals(((Map<?, ?>) c).get("by"));
        return obj("id", str(e.get("id")), "pin_enabled", ids(e, "pins").contains(who) ? 1 : 0, "assignment_date", day(e).format(DMY),
                "class_code", e.get("class_code"), "subject", subjectName(e), "given_by", staffName(e.get("by")),
                "created_by_image", by == null ? "" : by.get("image_url"), "topic", e.get("topic"), "is_draft", draft(e) ? 1 : 0,
                "is_student_seen", ids(e, "seen").contains(ref) && student(r) ? 1 : 0, "approved", approved(e) ? "1" : "0",
                "can_approve", classTeacher(r, e) && !approved(e) ? 1 : 0, "approve_by", staffName(e.get("approved_by")),
                "comment_enable", "1".equals(str(e.get("comment_enable"))) ? 1 : 0,
                "can_comment", "1".equals(str(e.get("comment_enable"))) && student(r) && !commented ? 1 : 0,
                "total_like", field(e, "likes").size(), "is_user_liked", student(r) && ids(e, "likes").contains(ref) ? 1 : 0,
                "is_user_comment", commented ? 1 : 0, "documents_count", str(field(e, "documents").size()),
                "comment_count", str(field(e, "comments").size()));
    }

    // ---- one entry ----

    /** CD_DETAIL; opening it (not for editing) marks it seen by a student. */
    @SuppressWarnings("unchecked")
    static Object detail(Portal.Req r, boolean open) {
        Map<String, Object> e = entry(r, r.str("cid"));
        if (e == null || !open && !editable(r, e)) return fail("Class diary not found");
        String ref = str(me(r).get("id"));
        if (open && student(r) && !ids(e, "seen").contains(ref)) field(e, "seen").add(ref);
        Map<String, Object> d = item(r, e);
        d.put("page_no", e.get("page_no"));
        d.put("chapter_no", e.get("chapter_no"));
        d.put("description", e.get("description"));
        d.put("assigment_date_edit", d.get("assignment_date"));
        d.put("can_reply", !student(r) ? 1 : 0);
        List<Object> docs = new ArrayList<>(), students = new ArrayList<>(), comments = new ArrayList<>();
        for (Object o : field(e, "documents")) {
            Map<String, Object> f = (Map<String, Object>) o;
            docs.add(obj("oname", f.get("oname"), "ext", f.get("ext"), "file_url", f.get("file_url"), "url", f.get("file_url")));
        }
        for (String id : ids(e, "students")) {
            Map<String, Object> s = find("students", "student_class_id", id);
            if (s != null) students.add(obj("id", id, "name", s.get("std_name")));
        }
        for (Object o : field(e, "comments")) {
            Map<String, Object> c = (Map<String, Object>) o;
            List<Object> replies = new ArrayList<>();
            for (Object x : field(c, "reply")) {
                Map<String, Object> y = (Map<String, Object>) x;
                replies.add(obj("id", y.get("id"), "description", y.get("text"), "user", obj("name", y.get("name"), "last_modified", y.get("time")),
                        "updated_at", y.get("time"), "created_at", y.get("time")));
            }
            boolean own = str(r.account.get("unique_id")).equals(c.get("by"));
            comments.add(obj("id", c.get("id"), "description", c.get("text"), "user", obj("id", c.get("by"), "name", c.get("name")),
                    "time", c.get("time"), "can_comment_edit", own ? 1 : 0, "can_comment_delete", own ? 1 : 0, "reply", replies));
        }
        d.put("documents", docs);
        d.put("students", students);
        d.put("comment", comments);
        return ok(d);
    }

    /** {cid}: one tap likes, the next unlikes; teachers are refused with the text the app compares. */
    static Object like(Portal.Req r) {
        Map<String, Object> e = entry(r, r.str("cid"));
        if (e == null) return fail("Class diary not found");
        if (!student(r)) return fail(ONLY_STUDENTS);
        String ref = str(me(r).get("id"));
        if (!field(e, "likes").remove(ref)) field(e, "likes").add(ref);
        return ok("success");
    }

    /** {cid, description(URL-encoded)}: a student's comment, one each. */
    static Object comment(Portal.Req r) {
        Map<String, Object> e = entry(r, r.str("cid"));
        if (e == null) return fail("Class diary not found");
        if (!"1".equals(str(item(r, e).get("can_comment")))) return fail("You can't comment on this class diary");
        if (dec(r.str("description")).trim().isEmpty()) return fail("Comment can't be empty");
        field(e, "comments").add(obj("id", seq(), "by", r.account.get("unique_id"), "name", name(r.account),
                "text", dec(r.str("description")), "time", LocalDateTime.now().format(TIME), "reply", new ArrayList<>()));
        return ok("success");
    }

    /** Edit {cid:<comment id>, description}: the author alone. Reply {cid:<comment id>, description}: teachers who see the entry. */
    @SuppressWarnings("unchecked")
    static Object onComment(Portal.Req r, boolean reply) {
        for (Object o : list("class_diary")) {
            Map<String, Object> e = (Map<String, Object>) o;
            for (Object x : field(e, "comments")) {
                Map<String, Object> c = (Map<String, Object>) x;
                if (!str(c.get("id")).equals(r.str("cid"))) continue;
                String text = dec(r.str("description")).trim();
                if (text.isEmpty()) return fail("Comment can't be empty");
                if (reply) {
                    if (student(r) || !sees(r, e)) return fail("You can't reply to this comment");
                    field(c, "reply").add(obj("id", seq(), "by", r.account.get("unique_id"), "name", name(r.account), "text", text,
                            "time", LocalDateTime.now().format(TIME)));
                } else {
                    if (!str(r.account.get("unique_id")).equals(c.get("by"))) return fail("You can edit only your own comment");
                    c.put("text", text);
                }
                return ok("success");
            }
        }
        return fail("Comment not found");
    }

    /** PIN {section:"class_diary", section_id, session_code, status "1"|"0"}: pins are kept per user. */
    static Object pin(Portal.Req r) {
        Map<String, Object> e = entry(r, r.str("section_id"));
        if (e == null) return fail("Class diary not found");
        if (draft(e)) return fail("A draft class diary can't be pinned");
        String who = str(r.account.get("unique_id"));
        field(e, "pins").remove(who);
        if ("1".equals(r.str("status"))) field(e, "pins").add(who);
        return ok("success");
    }

    /** WHO_LIKED {type:"cd", object_id, class_code}: the entry's students (its whole class when none were chosen). */
    @SuppressWarnings("unchecked")
    static Object whoLiked(Portal.Req r) {
        Map<String, Object> e = entry(r, r.str("object_id"));
        if (e == null) return fail("Class diary not found");
        List<Object> out = new ArrayList<>();
        for (Object o : list("students")) {
            Map<String, Object> s = (Map<String, Object>) o;
            if (classOf(s).equals(e.get("class_code")) && (ids(e, "students").isEmpty() || ids(e, "students").contains(str(s.get("student_class_id")))))
                out.add(obj("id", s.get("id"), "class", s.get("class"), "section", s.get("section"), "roll", s.get("std_roll"),
                        "name", s.get("std_name"), "like", ids(e, "likes").contains(str(s.get("id"))) ? "1" : "0",
                        "is_seen", ids(e, "seen").contains(str(s.get("id"))) ? 1 : 0));
        }
        return ok(out);
    }

    // ---- writing ----

    /** Create (cid "") or edit (cid = id), published or as a draft; an entry of the class teacher's own class needs no approval. */
    @SuppressWarnings("unchecked")
    static Object save(Portal.Req r) {
        if (student(r)) return fail("Only teachers can write the class diary");
        String cls = r.str("tclass"), cid = r.str("cid");
        if (!classesOf(me(r)).contains(cls)) return fail("Please select a class");
        if (find("subjects", "id", r.str("subject")) == null) return fail("Please select a subject");
        if (dec(r.str("topic")).trim().isEmpty() || dec(r.str("description")).trim().isEmpty()) return fail("Topic and details are required");
        if (day(r.str("assignment_date")).equals(LocalDate.MIN)) return fail("Invalid assignment date");
        Map<String, Object> sdata = (Map<String, Object>) r.json.getOrDefault("sdata", obj()), e;
        Set<Object> students = new LinkedHashSet<>();
        for (Object o : (List<Object>) sdata.getOrDefault("student_list", new ArrayList<>())) students.add(str(((Map<?, ?>) o).get("id")));
        if (students.isEmpty()) return fail("Please add recipients!");
        if (cid.isEmpty()) {
            e = obj("id", seq(), "session", r.str("sid"), "by", me(r).get("id"));
            list("class_diary").add(e);
        } else if ((e = entry(r, cid)) == null || !editable(r, e)) return fail("This class diary can't be edited");
        List<Object> docs = new ArrayList<>();
        for (Object o : (List<Object>) r.json.getOrDefault("multifile", new ArrayList<>())) {
            Map<String, Object> f = (Map<String, Object>) o;
            String file = str(f.get("file")).replaceAll("\\s", "");
            Map<String, Object> old = null;
            for (Object x : field(e, "documents"))
                if (str(((Map<?, ?>) x).get("oname")).equals(f.get("file_name")) && str(((Map<?, ?>) x).get("ext")).equals(f.get("ext"))) old = (Map<String, Object>) x;
            if (old != null && (file.isEmpty() || file.startsWith("http"))) docs.add(old); // kept from before
            else if (!file.isEmpty()) docs.add(obj("oname", f.get("file_name"), "ext", f.get("ext"),
                    "file_url", "https://portal.example" + Portal.upload("/files/classdiary/" + e.get("id") + "-" + seq() + f.get("ext"), file)));
        }
        e.putAll(obj("class_code", cls, "subject_id", r.str("subject"), "topic", dec(r.str("topic")).trim(), "chapter_no", r.str("chapter_no"),
                "page_no", r.str("page_no"), "description", dec(r.str("description")).trim(), "date", day(r.str("assignment_date")).toString(),
                "comment_enable", r.str("comment_enable"), "is_draft", "1".equals(r.str("is_draft")) ? "1" : "0", "students", new ArrayList<>(students),
                "documents", docs));
        boolean ct = cls.equals(me(r).get("class_teacher_of"));
        e.put("approved", ct ? "1" : "0");
        e.put("approved_by", ct ? me(r).get("id") : "");
        return ok("success");
    }

    static Object remove(Portal.Req r) {
        Map<String, Object> e = entry(r, r.str("cid"));
        if (e == null || !editable(r, e)) return fail("This class diary can't be deleted");
        list("class_diary").remove(e);
        return ok("success");
    }

    /** {cid, status:"1"}: the class teacher of the entry's class approves it. */
    static Object approve(Portal.Req r) {
        Map<String, Object> e = entry(r, r.str("cid"));
        if (e == null || !classTeacher(r, e) || draft(e)) return fail("Only the class teacher can approve this class diary");
        if (!"1".equals(r.str("status"))) return fail("Unknown status");
        e.put("approved", "1");
        e.put("approved_by", me(r).get("id"));
        return ok("success");
    }

    // ---- look-ups shared with other areas ----

    /** {sid, class_code}: the school's subjects for a class ("V-A", or "V" from a student's filter). */
    @SuppressWarnings("unchecked")
    static Object subjects(Portal.Req r) {
        String c = r.str("class_code");
        int dash = c.lastIndexOf('-');
        if (find("classes", "name", dash < 0 ? c : c.substring(0, dash)) == null) return fail("No subjects found for this class");
        List<Object> out = new ArrayList<>();
        for (Object o : list("subjects")) out.add(obj("id", ((Map<String, Object>) o).get("id"), "name", ((Map<String, Object>) o).get("name")));
        return ok(out);
    }

    static Set<String> classesOf(Map<String, Object> staff) {
        Set<String> out = new LinkedHashSet<>();
        if (!str(staff.get("class_teacher_of")).isEmpty()) out.add(str(staff.get("class_teacher_of")));
        for (Object o : (List<?>) staff.getOrDefault("subjects", new ArrayList<>())) out.add(str(((Map<?, ?>) o).get("class")));
        return out;
    }

    private ClassDiary() {
    }
}
