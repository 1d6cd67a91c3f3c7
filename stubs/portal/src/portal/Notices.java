// Stand-in for the school's server, written for the app's calls: the notice board, pinned messages and attachments area.
// Seed keys: notice_categories, notices (likes and seen hold students' student_class_id, comments their author's unique id),
// pins ({user, section, section_id} for every section) and uploads (path -> base64 of files the app sent, served under /files/).
package portal;

import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.str;
import static portal.Portal.student;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Notices {
    static final int PAGE = 5;
    static final String ONLY_STUDENTS = "Only students can like"; // the app's R.string.onlyStudentCanLike

    static void register() {
        api("get-all-notice-board-information", true, Notices::page);
        api("get-single-notice-board-information", true, Notices::detail);
        api("get-edit-notice-board-information", true, Notices::detail);
        api("get-notice-board-category", true, r -> ok(list("notice_categories")));
        api("add-notice-board-like", true, Notices::like);
        api("add-notice-board-comment", true, Notices::comment);
        api("edit-notice-board-comment", true, Notices::editComment);
        api("add-notice-board-comment-reply", true, Notices::reply);
        api("add-pin-message", true, Notices::pin);
        api("get-student-like-by-type", true, Notices::whoLiked);
        api("add-notice-board", true, Notices::save);
        api("remove-noticeboard", true, Notices::delete);
        api("get-teacher-class-subject", true, Notices::teacherClasses);
        api("get-student-list-by-class", true, Notices::classStudents);
    }

    /** {scode, filter_date, category} and ?page=N&filter_date=yyyy-MM-dd&category=name: the caller's notices, newest first. */
    static Object page(Portal.Req r) {
        String date = or(r.query.get("filter_date"), r.str("filter_date")), cat = or(r.query.get("category"), r.str("category"));
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> n : notices())
            if (visible(n, r.account) && str(n.get("session_code")).equals(r.str("scode")) && (date.isEmpty() || str(n.get("posted")).startsWith(date))
                    && (cat.isEmpty() || cat.equalsIgnoreCase(str(category(n).get("name"))))) found.add(n);
        found.sort((a, b) -> str(b.get("posted")).compareTo(str(a.get("posted"))));
        found.sort(Comparator.comparing(n -> !pinned(n, r.account))); // the caller's pins on top
        int page = Math.max(1, Integer.parseInt(or(r.query.get("page"), "1"))), last = Math.max(1, (found.size() + PAGE - 1) / PAGE);
        List<Object> rows = new ArrayList<>();
        for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) rows.add(item(found.get(i), r.account));
        Map<String, Object> m = ok(obj("noticeinfo", rows));
        m.put("paginationData", obj("current", page, "last", last, "record_per_page", PAGE));
        return m;
    }

    /** {nid, session_code}: the notice with its documents, comments and recipients; a student's read marks it seen. */
    static Object detail(Portal.Req r) {
        Map<String, Object> n = notice(r.str("nid"), r.account);
        if (n == null) return fail("Notice not found");
        if (student(r.account) && !ids(n, "seen").contains(me(r.account))) ids(n, "seen").add(me(r.account));
        Map<String, Object> m = item(n, r.account);
        m.remove("is_student_seen");
        m.remove("published_by_image");
        List<Object> comments = new ArrayList<>(), students = new ArrayList<>();
        for (Map<String, Object> c : maps(n, "comments")) {
            List<Object> replies = new ArrayList<>();
            for (Map<String, Object> p : maps(c, "replies"))
                replies.add(obj("id", p.get("id"), "description", p.get("description"), "user", obj("name", p.get("name"), "last_modified", p.get("time")), "updated_at", p.get("time")));
            comments.add(obj("id", c.get("id"), "description", c.get("description"), "user", obj("id", c.get("by"), "name", c.get("name")), "time", c.get("time"),
                    "can_comment_edit", c.get("by").equals(r.account.get("unique_id")) ? 1 : 0, "can_comment_delete", 0, "reply", replies));
        }
        for (Object id : ids(n, "students")) students.add(obj("id", id, "name", find("students", "student_class_id", id).get("std_name")));
        m.put("description", n.get("description"));
        m.put("document", n.get("documents"));
        m.put("comment", comments);
        m.put("staff", new ArrayList<>());
        m.put("student", students);
        return ok(m);
    }

    /** {nid, status "1"|"0"}: students only; the refusal text is the one the app compares with. */
    static Object like(Portal.Req r) {
        if (!student(r.account)) return fail(ONLY_STUDENTS);
        Map<String, Object> n = notice(r.str("nid"), r.account);
        if (n == null) return fail("Notice not found");
        ids(n, "likes").remove(me(r.account));
        if ("1".equals(r.str("status"))) ids(n, "likes").add(me(r.account));
        return ok("success");
    }

    /** {nid, description(enc)}: one comment per student, while the publisher allows comments. */
    static Object comment(Portal.Req r) {
        Map<String, Object> n = notice(r.str("nid"), r.account);
        String text = dec(r.str("description"));
        if (n == null) return fail("Notice not found");
        if (!"1".equals(n.get("comment_enable"))) return fail("Comments are disabled by publisher");
        if (commented(n, r.account) && student(r.account)) return fail("You have already commented on this notice");
        if (text.isEmpty()) return fail("Comment can't be empty");
        maps(n, "comments").add(obj("id", nextId("comments"), "by", r.account.get("unique_id"), "name", SignIn.name(SignIn.person(r.account)),
                "description", text, "time", now("dd-MM-yyyy hh:mm a"), "replies", new ArrayList<>()));
        return ok("success");
    }

    /** {nid: comment id, description(enc)}: the author's own comment. */
    static Object editComment(Portal.Req r) {
        Map<String, Object> c = findComment(r.str("nid"));
        if (c == null || !c.get("by").equals(r.account.get("unique_id"))) return fail("Comment not found");
        if (dec(r.str("description")).isEmpty()) return fail("Comment can't be empty");
        c.put("description", dec(r.str("description")));
        return ok("success");
    }

    /** {nid, cid, description(enc)}: teachers reply to a comment on a notice they can read. */
    static Object reply(Portal.Req r) {
        Map<String, Object> n = notice(r.str("nid"), r.account), c = findComment(r.str("cid"));
        if (n == null || c == null || !maps(n, "comments").contains(c)) return fail("Comment not found");
        if (student(r.account)) return fail("Only teachers can reply");
        if (dec(r.str("description")).isEmpty()) return fail("Reply can't be empty");
        maps(c, "replies").add(obj("id", nextId("replies"), "name", SignIn.name(SignIn.person(r.account)), "description", dec(r.str("description")),
                "time", now("dd-MM-yyyy hh:mm a")));
        return ok("success");
    }

    /** {section, section_id, session_code, status}: pins are kept per user for every section; notices are checked here. */
    @SuppressWarnings("unchecked")
    static Object pin(Portal.Req r) {
        if ("notice_board".equals(r.str("section"))) {
            Map<String, Object> n = notice(r.str("section_id"), r.account);
            if (n == null) return fail("Notice not found");
            if (((Number) n.get("is_draft")).intValue() == 1) return fail("A draft notice can't be pinned");
        }
        List<Object> pins = list("pins");
        pins.removeIf(o -> isPin((Map<String, Object>) o, r.account, r.str("section"), r.str("section_id")));
        if ("1".equals(r.str("status")))
            pins.add(obj("user", r.account.get("unique_id"), "section", r.str("section"), "section_id", r.str("section_id"), "session_code", r.str("session_code")));
        return ok("success");
    }

    /** {type "nb", object_id}: each recipient with whether they liked and saw the notice. */
    static Object whoLiked(Portal.Req r) {
        if (!"nb".equals(r.str("type"))) return fail("Unknown type");
        Map<String, Object> n = notice(r.str("object_id"), r.account);
        if (n == null || student(r.account)) return fail("Notice not found");
        List<Object> out = new ArrayList<>();
        for (Object id : ids(n, "students")) {
            Map<String, Object> s = find("students", "student_class_id", id);
            out.add(obj("id", s.get("id"), "class", s.get("class"), "section", s.get("section"), "roll", s.get("std_roll"), "name", s.get("std_name"),
                    "like", ids(n, "likes").contains(id) ? "1" : "0", "is_seen", ids(n, "seen").contains(id) ? 1 : 0));
        }
        return ok(out);
    }

    /**
     * Create (edit_mode "") or edit (edit_mode = id, own notice still pending or a draft). A published notice waits for the
     * school's approval. sdata sets the class and students (an edit may leave it out); multifile replaces the documents,
     * an entry without "file" keeps the document of that name.
     */
    @SuppressWarnings("unchecked")
    static Object save(Portal.Req r) {
        if (student(r.account)) return fail("Only teachers can publish notices");
        String subject = dec(r.str("subject")), description = dec(r.str("description")), edit = r.str("edit_mode");
        Map<String, Object> cat = find("notice_categories", "id", r.str("category")), n;
        if (subject.isEmpty() || description.isEmpty()) return fail("Subject and description can't be left blank");
        if (cat == null) return fail("Select a category");
        if (edit.isEmpty()) {
            n = obj("id", nextId("notices"), "session_code", r.str("session_id"), "staff", r.account.get("ref"), "approved", "0", "approved_by", "",
                    "class_code", "", "students", new ArrayList<>(), "likes", new ArrayList<>(), "seen", new ArrayList<>(), "comments", new ArrayList<>(), "documents", new ArrayList<>());
        } else {
            n = notice(edit, r.account);
            if (n == null || !mine(n, r.account) || "1".equals(n.get("approved"))) return fail("This notice can no longer be edited");
        }
        Map<String, Object> sdata = (Map<String, Object>) r.json.get("sdata");
        if (sdata != null) {
            List<Object> students = new ArrayList<>();
            for (Object s : (List<Object>) sdata.get("student_list")) students.add(str(((Map<String, Object>) s).get("id")));
            if (students.isEmpty()) return fail("Select at least one student");
            n.put("class_code", sdata.get("class_code"));
            n.put("students", students);
        }
        List<Object> docs = new ArrayList<>();
        for (Object o : (List<Object>) r.json.getOrDefault("multifile", new ArrayList<>())) {
            Map<String, Object> f = (Map<String, Object>) o;
            String name = str(f.get("file_name")), ext = str(f.get("ext")), path = "/files/uploads/notices/" + n.get("id") + "/" + name + ext;
            if (!str(f.get("file")).isEmpty()) {
                docs.add(obj("oname", name, "ext", ext, "file_url", "https://portal.example" + Portal.upload(path, f.get("file"))));
            } else {
                for (Map<String, Object> d : maps(n, "documents")) if (name.equals(d.get("oname")) && ext.equals(d.get("ext"))) docs.add(d);
            }
        }
        n.put("documents", docs);
        n.put("category", cat.get("id"));
        n.put("subject", subject);
        n.put("description", description);
        n.put("comment_enable", "1".equals(r.str("comment_enable")) ? "1" : "0");
        n.put("is_draft", "1".equals(r.str("is_draft")) ? 1 : 0);
        n.put("posted", now("yyyy-MM-dd HH:mm"));
        if (edit.isEmpty()) notices().add(n);
        return ok("success");
    }

    /** {nid, session_code}: the publisher deletes a draft or a notice still pending. */
    @SuppressWarnings("unchecked")
    static Object delete(Portal.Req r) {
        Map<String, Object> n = notice(r.str("nid"), r.account);
        if (n == null || !mine(n, r.account) || "1".equals(n.get("approved"))) return fail("This notice can't be deleted");
        notices().remove(n);
        list("pins").removeIf(o -> "notice_board".equals(((Map<String, Object>) o).get("section")) && n.get("id").equals(((Map<String, Object>) o).get("section_id")));
        return ok("success");
    }

    /** {session_code, tid}: the class the teacher is class teacher of, and the classes they teach a subject in. */
    @SuppressWarnings("unchecked")
    static Object teacherClasses(Portal.Req r) {
        Map<String, Object> t = find("staff", "id", r.str("tid"));
        if (t == null) t = student(r.account) ? null : SignIn.person(r.account);
        if (t == null) return fail("Teacher not found");
        List<Object> ct = new ArrayList<>(), st = new ArrayList<>();
        if (!str(t.get("class_teacher_of")).isEmpty()) ct.add(t.get("class_teacher_of"));
        for (Object o : (List<Object>) t.get("subjects")) if (!st.contains(((Map<String, Object>) o).get("class"))) st.add(((Map<String, Object>) o).get("class"));
        return ok(obj("as_class_teacher", ct, "as_subject_teacher", st, "role", ct.isEmpty() ? "st" : "ct"));
    }

    /** {sid, sclass, sections}: the students of that class and section. */
    @SuppressWarnings("unchecked")
    static Object classStudents(Portal.Req r) {
        List<Object> out = new ArrayList<>();
        for (Object o : list("students")) {
            Map<String, Object> s = (Map<String, Object>) o;
            if (str(s.get("class")).equals(r.str("sclass")) && str(s.get("section")).equals(r.str("sections")))
                out.add(obj("student_class_id", s.get("student_class_id"), "student_id", s.get("id"), "student_name", s.get("std_name"),
                        "image_url", s.get("image_url"), "roll_no", s.get("std_roll")));
        }
        return ok(out);
    }

    /** A row of the list (NB_ITEM) as this caller sees it. */
    static Map<String, Object> item(Map<String, Object> n, Map<String, Object> a) {
        Map<String, Object> c = category(n), by = find("staff", "id", n.get("staff"));
        boolean student = student(a), commented = commented(n, a);
        return obj("id", n.get("id"), "pin_enabled", pinned(n, a) ? 1 : 0, "posted_on", shown(n), "subject", n.get("subject"),
                "posted_on_edit", str(n.get("posted")).substring(0, 10), "comment_enable", n.get("comment_enable"),
                "category", c.get("name"), "category_bg_color", c.get("color"), "session_code", n.get("session_code"),
                "is_student_seen", student && ids(n, "seen").contains(me(a)) ? 1 : 0,
                "can_comment", student && "1".equals(n.get("comment_enable")) && !commented ? 1 : 0,
                "total_like", ids(n, "likes").size(), "is_user_liked", student && ids(n, "likes").contains(me(a)) ? 1 : 0,
                "is_user_comment", commented ? 1 : 0, "published_by", by.get("staff_name"), "published_by_image", by.get("image_url"),
                "approved_by", n.get("approved_by"), "approved", n.get("approved"), "can_reply", student ? 0 : 1, "is_draft", n.get("is_draft"),
                "documents_count", str(maps(n, "documents").size()), "comment_count", str(maps(n, "comments").size()));
    }

    /** Students read approved notices sent to them; staff read every published notice and their own drafts. */
    static boolean visible(Map<String, Object> n, Map<String, Object> a) {
        boolean draft = ((Number) n.get("is_draft")).intValue() == 1;
        if (student(a)) return !draft && "1".equals(n.get("approved")) && ids(n, "students").contains(me(a));
        return !draft || mine(n, a);
    }

    static Map<String, Object> notice(String id, Map<String, Object> a) {
        Map<String, Object> n = find("notices", "id", id);
        return n != null && visible(n, a) ? n : null;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> notices() {
        return (List<Map<String, Object>>) (List<?>) list("notices");
    }

    @SuppressWarnings("unchecked")
    static List<Object> ids(Map<String, Object> m, String key) {
        return (List<Object>) m.get(key);
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> maps(Map<String, Object> m, String key) {
        return (List<Map<String, Object>>) m.get(key);
    }

    static Map<String, Object> category(Map<String, Object> n) {
        return find("notice_categories", "id", n.get("category"));
    }

    /** A student is named in notices by the id the class list gives (student_class_id). */
    static String me(Map<String, Object> a) {
        return student(a) ? str(SignIn.person(a).get("student_class_id")) : "";
    }

    static boolean mine(Map<String, Object> n, Map<String, Object> a) {
        return !student(a) && str(n.get("staff")).equals(str(a.get("ref")));
    }

    static boolean commented(Map<String, Object> n, Map<String, Object> a) {
        for (Map<String, Object> c : maps(n, "comments")) if (c.get("by").equals(a.get("unique_id"))) return true;
        return false;
    }

    @SuppressWarnings("unchecked")
    static boolean pinned(Map<String, Object> n, Map<String, Object> a) {
        for (Object o : list("pins")) if (isPin((Map<String, Object>) o, a, "notice_board", str(n.get("id")))) return true;
        return false;
    }

    static boolean isPin(Map<String, Object> p, Map<String, Object> a, String section, String id) {
        return p.get("user").equals(a.get("unique_id")) && section.equals(p.get("section")) && id.equals(str(p.get("section_id")));
    }

    static Map<String, Object> findComment(String id) {
        for (Map<String, Object> n : notices()) for (Map<String, Object> c : maps(n, "comments")) if (str(c.get("id")).equals(id)) return c;
        return null;
    }

    /** The next id after the highest notice, comment or reply id in the store. */
    static String nextId(String kind) {
        long max = 0;
        for (Map<String, Object> n : notices()) {
            if (kind.equals("notices")) max = Math.max(max, Long.parseLong(str(n.get("id"))));
            for (Map<String, Object> c : maps(n, "comments")) {
                if (kind.equals("comments")) max = Math.max(max, Long.parseLong(str(c.get("id"))));
                for (Map<String, Object> p : maps(c, "replies")) if (kind.equals("replies")) max = Math.max(max, Long.parseLong(str(p.get("id"))));
            }
        }
        return String.valueOf(max + 1);
    }

    /** "yyyy-MM-dd HH:mm" in the store, "dd-MM-yyyy hh:mm a" in replies. */
    static String shown(Map<String, Object> n) {
        try {
            return new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).format(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH).parse(str(n.get("posted"))));
        } catch (ParseException e) {
            return str(n.get("posted"));
        }
    }

    static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(new Date());
    }

    /** The app URL-encodes subjects, descriptions and comments inside the JSON. */
    static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8").trim();
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s.trim();
        }
    }

    static String or(String a, String b) {
        return a == null || a.isEmpty() ? b : a;
    }

    private Notices() {
    }
}
