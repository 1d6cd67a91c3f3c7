// Stand-in for the school's server, written for the app's calls: the homework area (lists, details,
// likes, comments, pins, create/edit/delete, approval, student submissions and their review). Seed
// keys: "homework", "homework_submissions"; calls add "pins" and "uploads" (path -> base64 of a
// file served under /files/). Seeded dates are written relative to today (see Portal.resolve).
package portal;

import static portal.Portal.API;
import static portal.Portal.ROUTES;
import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.str;
import static portal.Portal.store;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

@SuppressWarnings("unchecked")
final class Homework {
    static final int PAGE = 3;
    static final String FILES = "https://portal.example";
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd-MM-yyyy"), YMD = DateTimeFormatter.ofPattern("y-M-d"),
            STAMP = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm a", Locale.ENGLISH);

    static void register() {
        api("get-all-homework", true, r -> page(r, visible(r).stream().filter(h -> matches(h, r)).collect(Collectors.toList())));
        api("get-single-homework", true, r -> withHomework(r, "hid", h -> {
            if (!staff(r)) addOnce((List<Object>) h.get("seen"), me(r).get("id"));
            return ok(detail(h, r));
        }));
        api("get-edit-homework", true, r -> withHomework(r, "hid", h -> editable(h, r) ? ok(detail(h, r)) : fail("This homework can't be edited")));
        api("add-homework-like", true, r -> withHomework(r, "hid", h -> {
            if (staff(r)) return fail("Only students can like");
            List<Object> likes = (List<Object>) h.get("likes");
            if (!likes.remove(me(r).get("id"))) likes.add(me(r).get("id"));
            return ok("success");
        }));
        api("add-homework-comment", true, r -> withHomework(r, "hid", h -> {
            if (!"1".equals(str(h.get("comment_enable")))) return fail("Comments are off for this homework");
            if (staff(r) || own(h, r) != null) return fail("You have already commented on this homework");
            ((List<Object>) h.get("comments")).add(obj("id", nextId(allComments()), "user", r.account.get("unique_id"),
                    "name", SignIn.name(me(r)), "description", dec(r.str("description")), "time", now(), "reply", new ArrayList<>()));
            return ok("success");
        }));
        api("edit-homework-comment", true, r -> {
            Map<String, Object> c = comment(r.str("hid"));
            if (c == null || !c.get("user").equals(r.account.get("unique_id"))) return fail("Comment not found");
            if (!((List<Object>) c.get("reply")).isEmpty()) return fail("A comment with replies can't be edited");
            c.put("description", dec(r.str("description")));
            c.put("time", now());
            return ok("success");
        });
        api("reply-homework-comment", true, r -> withHomework(r, "hid", h -> {
            Map<String, Object> c = comment(r.str("cid"));
            if (!staff(r) || c == null || !((List<Object>) h.get("comments")).contains(c)) return fail("You can't reply to this comment");
            ((List<Object>) c.get("reply")).add(obj("id", nextId(allReplies()), "user", r.account.get("unique_id"),
                    "name", SignIn.name(me(r)), "description", dec(r.str("description")), "time", now()));
            return ok("success");
        }));
        api("get-homework-subject-by-class-code", true, r -> ok(subjects(r.str("class_code"))));
        api("add-homework", true, Homework::save);
        api("remove-home-work", true, r -> withHomework(r, "hid", h -> {
            if (!editable(h, r)) return fail("This homework can't be deleted");
            list("homework").remove(h);
            list("pins").removeIf(p -> isPin((Map<String, Object>) p, "homework", h.get("id"), null));
            return ok("success");
        }));
        api("pending-approval-homework-list", true, r -> {
            String cls = str(me(r).get("class_teacher_of")), day = r.str("filterDate");
            return page(r, list("homework").stream().map(o -> (Map<String, Object>) o)
                    .filter(h -> !cls.isEmpty() && cls.equals(h.get("class_code")) && !draft(h) && !approved(h)
                            && (day.isEmpty() || day(h.get("assignment_date")).equals(day(day)))).collect(Collectors.toList()));
        });
        api("approve-homework", true, r -> withHomework(r, "hid", h -> {
            if (!str(me(r).get("class_teacher_of")).equals(h.get("class_code")) || draft(h)) return fail("Only the class teacher can approve this homework");
            h.put("approved", "1".equals(r.str("status")) ? "1" : "0");
            h.put("approve_by", me(r).get("id"));
            return ok("success");
        }));
        api("submitted-hw-student-list", true, r -> withHomework(r, "hid", h -> ok(obj("studnet_list", ((List<Object>) h.get("students")).stream().map(id -> {
            Map<String, Object> s = find("students", "student_class_id", id), sub = submission(h, s.get("id"));
            return obj("student_name", s.get("std_name"), "className", s.get("class"), "section", s.get("section"), "roll", s.get("std_roll"),
                    "is_submitted", sub == null ? "0" : "2".equals(sub.get("is_completed")) ? "2" : "1",
                    "is_student_seen", ((List<Object>) h.get("seen")).contains(s.get("id")) ? 1 : 0);
        }).collect(Collectors.toList())))));
        api("get-all-submitted-homework", true, r -> withHomework(r, "hid", h -> staff(r)
                ? paged(r, "homework_list", list("homework_submissions").stream().map(o -> (Map<String, Object>) o)
                .filter(s -> h.get("id").equals(s.get("homework_id"))).map(Homework::submissionJson).collect(Collectors.toList()))
                : fail("Only teachers can review submissions")));
        api("get-single-submitted-homework", true, r -> {
            Map<String, Object> s = find("homework_submissions", "id", r.str("stu_sub_hid"));
            boolean mine = s != null && s.get("student_id").equals(me(r).get("id"));
            return s != null && (mine || staff(r) && visible(r).contains(find("homework", "id", s.get("homework_id")))) ? ok(submissionJson(s)) : fail("Submission not found");
        });
        api("add-student-submitted-homework", true, Homework::submit);
        api("teacher-verify-submitted-homework", true, r -> {
            Map<String, Object> s = find("homework_submissions", "id", r.str("stu_sub_hid"));
            if (!staff(r) || s == null || !visible(r).contains(find("homework", "id", s.get("homework_id")))) return fail("Submission not found");
            if (dec(r.str("comment")).isEmpty()) return fail("Comment can't be empty");
            s.put("teacher_comment", dec(r.str("comment")));
            s.put("is_completed", r.str("status"));
            s.put("teacher_id", me(r).get("id"));
            return ok("success");
        });
        // calls shared with other areas: the homework kind is served here, other kinds go to the handler registered before
        share("add-pin-message", "section", "homework", r -> withHomework(r, "section_id", h -> {
            if (draft(h)) return fail("A draft homework can't be pinned");
            list("pins").removeIf(p -> isPin((Map<String, Object>) p, "homework", h.get("id"), r.account.get("unique_id")));
            if ("1".equals(r.str("status")))
                list("pins").add(obj("section", "homework", "section_id", h.get("id"), "user", r.account.get("unique_id"), "session_code", r.str("session_code")));
            return ok("success");
        }));
        share("get-student-like-by-type", "type", "hw", r -> withHomework(r, "object_id", h -> ok(((List<Object>) h.get("students")).stream().map(id -> {
            Map<String, Object> s = find("students", "student_class_id", id);
            return obj("id", s.get("id"), "class", s.get("class"), "section", s.get("section"), "roll", s.get("std_roll"), "name", s.get("std_name"),
                    "like", ((List<Object>) h.get("likes")).contains(s.get("id")) ? "1" : "0", "is_seen", ((List<Object>) h.get("seen")).contains(s.get("id")) ? 1 : 0);
        }).collect(Collectors.toList()))));
    }

    // ---- the homework a caller may see, and the list filters ----

    /** Students: approved homework they receive. Teachers: their own (drafts too) and their class's published homework. */
    static List<Map<String, Object>> visible(Portal.Req r) {
        Map<String, Object> p = me(r);
        return list("homework").stream().map(o -> (Map<String, Object>) o).filter(h -> !staff(r)
                ? !draft(h) && approved(h) && ((List<Object>) h.get("students")).contains(p.get("student_class_id"))
                : p.get("id").equals(h.get("created_by")) || !draft(h) && str(p.get("class_teacher_of")).equals(h.get("class_code")))
                .collect(Collectors.toList());
    }

    /** class_code, subject and filter_date (the assignment date, or the submission date with is_submission=1), each when given. */
    static boolean matches(Map<String, Object> h, Portal.Req r) {
        String day = r.str("filter_date");
        return (r.str("class_code").isEmpty() || r.str("class_code").equals(h.get("class_code")))
                && (r.str("subject").isEmpty() || r.str("subject").equalsIgnoreCase(subjectName(h)))
                && (day.isEmpty() || day(h.get("1".equals(r.str("is_submission")) ? "submission_date" : "assignment_date")).equals(day(day)));
    }

    static Object page(Portal.Req r, List<Map<String, Object>> hws) {
        hws.sort(Comparator.comparing((Map<String, Object> h) -> day(h.get("assignment_date"))).thenComparing(h -> Integer.parseInt(str(h.get("id")))).reversed());
        hws.sort(Comparator.comparing(h -> !pinned(h, r))); // the caller's pins on top
        return paged(r, "homework_list", hws.stream().map(h -> item(h, r)).collect(Collectors.toList()));
    }

    /** {error, errmsg, response{key: one page}, paginationData{current, last}} */
    static Object paged(Portal.Req r, String key, List<?> all) {
        int page = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1"))), last = Math.max(1, (all.size() + PAGE - 1) / PAGE);
        Map<String, Object> m = ok(obj(key, all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE))));
        m.put("paginationData", obj("current", page, "last", last));
        return m;
    }

    // ---- the JSON the app reads ----

    static Map<String, Object> item(Map<String, Object> h, Portal.Req r) {
        Map<String, Object> creator = find("staff", "id", h.get("created_by")), approver = find("staff", "id", h.get("approve_by")), p = me(r);
        Map<String, Object> sub = staff(r) ? null : submission(h, p.get("id"));
        List<Object> likes = (List<Object>) h.get("likes"), comments = (List<Object>) h.get("comments");
        return obj("id", h.get("id"), "pin_enabled", pinned(h, r) ? 1 : 0, "assignment_date", day(h.get("assignment_date")).format(DMY),
                "submission_date", day(h.get("submission_date")).format(DMY), "class_code", h.get("class_code"), "subject", subjectName(h),
                "topic", h.get("topic"), "is_homework_complete", sub == null ? 0 : Integer.parseInt(str(sub.get("is_completed"))),
                "is_student_seen", ((List<Object>) h.get("seen")).contains(p.get("id")) ? 1 : 0,
                "created_by", creator.get("staff_name"), "created_by_image", creator.get("image_url"), "approved", approved(h) ? "1" : "0",
                "approve_by", approver == null ? "" : approver.get("staff_name"),
                "can_approve", !approved(h) && !draft(h) && str(p.get("class_teacher_of")).equals(h.get("class_code")) ? 1 : 0,
                "is_draft", draft(h) ? 1 : 0, "comment_enable", Integer.parseInt(str(h.get("comment_enable"))),
                "can_comment", !staff(r) && "1".equals(str(h.get("comment_enable"))) && own(h, r) == null ? 1 : 0,
                "total_like", likes.size(), "is_user_liked", likes.contains(p.get("id")) ? 1 : 0, "is_user_comment", own(h, r) == null ? 0 : 1,
                "documents_count", str(((List<Object>) h.get("documents")).size()), "comment_count", str(comments.size()));
    }

    static Map<String, Object> detail(Map<String, Object> h, Portal.Req r) {
        Map<String, Object> m = item(h, r), sub = staff(r) ? null : submission(h, me(r).get("id"));
        m.putAll(obj("page_no", h.get("page_no"), "chapter_no", h.get("chapter_no"), "description", h.get("description"),
                "assigment_date_edit", m.get("assignment_date"), "submission_date_edit", m.get("submission_date"),
                "homework_submitted_id", sub == null ? "" : sub.get("id"), "student_homework_status", sub == null ? 0 : 1,
                "can_reply", staff(r) ? 1 : 0, "homework_completed_count", str(submissions(h).size()),
                "documents", ((List<Object>) h.get("documents")).stream().map(d -> document((Map<String, Object>) d)).collect(Collectors.toList()),
                "students", ((List<Object>) h.get("students")).stream().map(id -> obj("id", id, "name", find("students", "student_class_id", id).get("std_name")))
                        .collect(Collectors.toList()),
                "comment", ((List<Object>) h.get("comments")).stream().map(o -> {
                    Map<String, Object> c = (Map<String, Object>) o;
                    boolean mine = c.get("user").equals(r.account.get("unique_id"));
                    return obj("id", c.get("id"), "description", c.get("description"), "user", obj("id", c.get("user"), "name", c.get("name")),
                            "time", c.get("time"), "can_comment_edit", mine ? 1 : 0, "can_comment_delete", 0,
                            "reply", ((List<Object>) c.get("reply")).stream().map(x -> {
                                Map<String, Object> y = (Map<String, Object>) x;
                                return obj("id", y.get("id"), "description", y.get("description"),
                                        "user", obj("name", y.get("name"), "last_modified", y.get("time")), "created_at", y.get("time"), "updated_at", y.get("time"));
                            }).collect(Collectors.toList()));
                }).collect(Collectors.toList())));
        return m;
    }

    /** A stored file {id, oname, ext, file(path under /files/)} as the app reads it: url is the stored path, file_url the address. */
    static Map<String, Object> document(Map<String, Object> d) {
        return obj("id", d.get("id"), "oname", d.get("oname"), "ext", d.get("ext"), "url", d.get("file"), "file_url", FILES + d.get("file"));
    }

    static Map<String, Object> submissionJson(Map<String, Object> s) {
        Map<String, Object> h = find("homework", "id", s.get("homework_id")), st = find("students", "id", s.get("student_id"));
        Map<String, Object> t = find("staff", "id", str(s.get("teacher_id")).isEmpty() ? h.get("created_by") : s.get("teacher_id"));
        List<Object> docs = (List<Object>) s.get("documents");
        return obj("id", s.get("id"), "session_code", h.get("session_code"), "homework_id", h.get("id"), "homework_topic", h.get("topic"),
                "homework_class", h.get("class_code"), "homework_subject", subjectName(h), "homework_description", h.get("description"),
                "student_id", st.get("id"), "student_name", st.get("std_name"), "student_image_url", st.get("image_url"),
                "teacher_image", t.get("image_url"), "teacher_id", t.get("id"), "teacher_name", t.get("staff_name"),
                "submitted_date", LocalDateTime.parse(str(s.get("submitted_at"))).format(STAMP), "student_description", s.get("description"),
                "is_comment", str(s.get("teacher_comment")).isEmpty() ? "0" : "1", "teacher_comment", s.get("teacher_comment"),
                "is_completed", s.get("is_completed"), "documents_count", str(docs.size()),
                "documents", docs.stream().map(d -> document((Map<String, Object>) d)).collect(Collectors.toList()));
    }

    // ---- writes ----

    /** Create (hid empty) or update: {topic, description (URL-encoded), page_no, chapter_no, subject(id), tclass, assignment_date, submission_date (y-m-d), comment_enable, sid, is_draft, hid, sdata{student_list[]{id,name}}, multifile[]{file_name, ext, file}} */
    static Object save(Portal.Req r) throws Exception {
        if (!staff(r)) return fail("Only teachers can give homework");
        Map<String, Object> t = me(r), h = r.str("hid").isEmpty() ? null : find("homework", "id", r.str("hid")), subject = find("subjects", "id", r.str("subject"));
        if (h == null && !r.str("hid").isEmpty() || h != null && !editable(h, r)) return fail("This homework can't be edited");
        String topic = dec(r.str("topic")), cls = r.str("tclass");
        boolean draft = "1".equals(r.str("is_draft")), classTeacher = cls.equals(t.get("class_teacher_of"));
        if (topic.isEmpty()) return fail("Topic can't be left blank");
        if (!classTeacher && !taught(t).contains(cls)) return fail("Please select a class");
        if (subject == null) return fail("Please select a subject");
        LocalDate from = day(r.str("assignment_date")), to = day(r.str("submission_date"));
        if (to.isBefore(from)) return fail("Submission date can not before assignment date!");
        List<Object> students = ((List<Object>) ((Map<String, Object>) r.json.getOrDefault("sdata", obj())).getOrDefault("student_list", new ArrayList<>()))
                .stream().map(s -> ((Map<String, Object>) s).get("id")).collect(Collectors.toList());
        if (students.isEmpty() && !draft) return fail("Please add recipients!");
        boolean wasPublished = h != null && !draft(h);
        if (h == null) {
            h = obj("id", nextId(list("homework")), "created_by", t.get("id"), "session_code", r.str("sid"), "approve_by", "",
                    "likes", new ArrayList<>(), "seen", new ArrayList<>(), "comments", new ArrayList<>(), "documents", new ArrayList<>());
            list("homework").add(h);
        }
        List<Object> kept = new ArrayList<>(), old = (List<Object>) h.get("documents");
        for (Object o : (List<Object>) r.json.getOrDefault("multifile", new ArrayList<>())) {
            Map<String, Object> f = (Map<String, Object>) o;
            Object same = old.stream().filter(d -> str(f.get("file")).isEmpty() ? ((Map<String, Object>) d).get("oname").equals(f.get("file_name"))
                    && ((Map<String, Object>) d).get("ext").equals(f.get("ext")) : ((Map<String, Object>) d).get("file").equals(f.get("file"))).findFirst().orElse(null);
            if (same != null) kept.add(same);
            else if (!str(f.get("file")).isEmpty())
                kept.add(upload("homework/" + h.get("id"), str(f.get("file_name")), str(f.get("ext")), str(f.get("file"))));
        }
        h.putAll(obj("class_code", cls, "subject_id", subject.get("id"), "topic", topic, "description", dec(r.str("description")),
                "page_no", r.str("page_no"), "chapter_no", r.str("chapter_no"), "assignment_date", from.toString(), "submission_date", to.toString(),
                "comment_enable", str(r.json.get("comment_enable")), "is_draft", draft ? "1" : "0", "students", students, "documents", kept));
        if (draft || !wasPublished) {
            h.put("approved", !draft && classTeacher ? "1" : "0");
            h.put("approve_by", !draft && classTeacher ? t.get("id") : "");
        }
        return ok("success");
    }

    /** A student's first submission or a resubmission: {session_code, hid, description (URL-encoded), image_files[]{extension, file}}. */
    static Object submit(Portal.Req r) throws Exception {
        return withHomework(r, "hid", h -> {
            if (staff(r)) return fail("Only students can submit homework");
            if (dec(r.str("description")).isEmpty()) return fail("Description cannot be empty");
            List<Object> files = (List<Object>) r.json.getOrDefault("image_files", new ArrayList<>());
            if (files.size() > 5) return fail("Maximum 5 images allowed");
            Map<String, Object> s = submission(h, me(r).get("id"));
            if (s == null) {
                s = obj("id", nextId(list("homework_submissions")), "homework_id", h.get("id"), "student_id", me(r).get("id"), "teacher_comment", "", "teacher_id", "");
                list("homework_submissions").add(s);
            }
            List<Object> docs = new ArrayList<>(), old = (List<Object>) s.getOrDefault("documents", new ArrayList<>());
            for (Object o : files) {
                Map<String, Object> f = (Map<String, Object>) o;
                Object same = old.stream().filter(d -> ((Map<String, Object>) d).get("file").equals(f.get("file"))).findFirst().orElse(null);
                docs.add(same != null ? same : upload("submissions/" + s.get("id"), "photo" + (docs.size() + 1), "." + f.get("extension"), str(f.get("file"))));
            }
            s.putAll(obj("description", dec(r.str("description")), "documents", docs, "submitted_at", LocalDateTime.now().withNano(0).toString(), "is_completed", "0"));
            return ok("success");
        });
    }

    /** Keeps an uploaded file in the store and returns its document record. */
    static Map<String, Object> upload(String dir, String name, String ext, String base64) {
        String path = Portal.upload("/files/uploads/" + dir + "/" + (((Map<?, ?>) store().getOrDefault("uploads", new java.util.LinkedHashMap<>())).size() + 1) + ext, base64);
        return obj("id", path, "oname", name, "ext", ext, "file", path);
    }

    // ---- helpers ----

    interface HwHandler {
        Object handle(Map<String, Object> h) throws Exception;
    }

    /** Runs h with the homework named by the request field, when the caller may see it. */
    static Object withHomework(Portal.Req r, String field, HwHandler h) throws Exception {
        Map<String, Object> hw = find("homework", "id", r.str(field));
        return hw != null && visible(r).contains(hw) ? h.handle(hw) : fail("Homework not found");
    }

    static void share(String name, String field, String value, Portal.Handler h) {
        Portal.Handler before = ROUTES.get(API + name);
        api(name, true, r -> value.equals(r.str(field)) ? h.handle(r) : before != null ? before.handle(r) : fail("Unknown " + field));
    }

    static boolean staff(Portal.Req r) {
        return !"student".equals(r.account.get("type"));
    }

    static Map<String, Object> me(Portal.Req r) {
        return SignIn.person(r.account);
    }

    /** The creator, or the class teacher, while it is a draft or not yet approved. */
    static boolean editable(Map<String, Object> h, Portal.Req r) {
        return staff(r) && (draft(h) || !approved(h)) && (me(r).get("id").equals(h.get("created_by")) || me(r).get("class_teacher_of").equals(h.get("class_code")));
    }

    static boolean draft(Map<String, Object> h) {
        return "1".equals(str(h.get("is_draft")));
    }

    static boolean approved(Map<String, Object> h) {
        return "1".equals(str(h.get("approved")));
    }

    static boolean pinned(Map<String, Object> h, Portal.Req r) {
        return list("pins").stream().anyMatch(p -> isPin((Map<String, Object>) p, "homework", h.get("id"), r.account.get("unique_id")));
    }

    static boolean isPin(Map<String, Object> p, String section, Object id, Object user) {
        return section.equals(p.get("section")) && str(id).equals(str(p.get("section_id"))) && (user == null || user.equals(p.get("user")));
    }

    static Set<String> taught(Map<String, Object> t) {
        Set<String> out = new LinkedHashSet<>();
        for (Object o : (List<Object>) t.get("subjects")) out.add(str(((Map<String, Object>) o).get("class")));
        return out;
    }

    /** The subjects taught in a class ("V-A"), or in any section of it ("V"). */
    static List<Object> subjects(String cls) {
        Set<String> names = new LinkedHashSet<>();
        for (Object t : Portal.list("staff"))
            for (Object o : (List<Object>) ((Map<String, Object>) t).get("subjects")) {
                String c = str(((Map<String, Object>) o).get("class"));
                if (c.equals(cls) || c.substring(0, c.lastIndexOf('-')).equals(cls)) names.add(str(((Map<String, Object>) o).get("subject")));
            }
        return names.stream().map(n -> find("subjects", "name", n)).map(s -> obj("id", s.get("id"), "name", s.get("name"))).collect(Collectors.toList());
    }

    static String subjectName(Map<String, Object> h) {
        return str(find("subjects", "id", h.get("subject_id")).get("name"));
    }

    static Map<String, Object> own(Map<String, Object> h, Portal.Req r) {
        for (Object c : (List<Object>) h.get("comments")) if (((Map<String, Object>) c).get("user").equals(r.account.get("unique_id"))) return (Map<String, Object>) c;
        return null;
    }

    static List<Object> allComments() {
        List<Object> out = new ArrayList<>();
        for (Object h : list("homework")) out.addAll((List<Object>) ((Map<String, Object>) h).get("comments"));
        return out;
    }

    static List<Object> allReplies() {
        List<Object> out = new ArrayList<>();
        for (Object c : allComments()) out.addAll((List<Object>) ((Map<String, Object>) c).get("reply"));
        return out;
    }

    static Map<String, Object> comment(String id) {
        for (Object c : allComments()) if (str(((Map<String, Object>) c).get("id")).equals(id)) return (Map<String, Object>) c;
        return null;
    }

    static List<Map<String, Object>> submissions(Map<String, Object> h) {
        return list("homework_submissions").stream().map(o -> (Map<String, Object>) o).filter(s -> h.get("id").equals(s.get("homework_id"))).collect(Collectors.toList());
    }

    static Map<String, Object> submission(Map<String, Object> h, Object studentId) {
        return submissions(h).stream().filter(s -> s.get("student_id").equals(studentId)).findFirst().orElse(null);
    }

    /** "yyyy-MM-dd" (or y-M-d as the form sends it). */
    static LocalDate day(Object v) {
        return LocalDate.parse(str(v), YMD);
    }

    static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    static String nextId(List<Object> items) {
        int max = 0;
        for (Object o : items) max = Math.max(max, Integer.parseInt(str(((Map<String, Object>) o).get("id"))));
        return str(max + 1);
    }

    static void addOnce(List<Object> l, Object v) {
        if (!l.contains(v)) l.add(v);
    }

    static List<Object> list(String key) {
        return (List<Object>) store().computeIfAbsent(key, k -> new ArrayList<>());
    }

    static String dec(String s) throws java.io.IOException {
        return Portal.dec(s).trim();
    }

    private Homework() {
    }
}
