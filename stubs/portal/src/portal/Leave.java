// Stand-in for the school's server, written for the app's calls: the leave area. Leaves live in the
// seed's "leaves" list: a student's goes to the class teacher of the student's class, a staff
// member's to the principal. Lists are paged, newest first; uploaded documents are written beside
// the seeded files so that /files/ serves them.
package portal;

import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.str;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

final class Leave {
    static final int PAGE = 5;
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("d-M-yyyy");

    static void register() {
        api("add-leave-request", true, r -> apply(r, "student"));
        api("add-leave-request-staff", true, r -> apply(r, "staff"));
        api("get-all-signin-student-leave", true, r -> page(r, l -> own(r, l)));
        api("get-all-staff-leave-request", true, r -> page(r, l -> own(r, l)));
        api("get-single-student-leave-request", true, Leave::details);
        api("get-single-staff-leave-request", true, Leave::details);
        api("get-all-leave-request", true, r -> staff(r) ? page(r, l -> "student".equals(l.get("kind")) && l.get("applied_to_id").equals(ref(r))) : fail("Not a staff account"));
        api("update-approval-leave-request", true, Leave::approve);
        api("add-forward-leave-request-admin", true, Leave::forward);
    }

    /** {leave_id, session_code, date_from, date_to, subject, description (both URL-encoded), comment_enable, leave_docs[{file_name, ext, file}]} */
    @SuppressWarnings("unchecked")
    static Object apply(Portal.Req r, String kind) throws Exception {
        if (staff(r) != "staff".equals(kind)) return fail("This call is for " + kind + " accounts");
        String subject = URLDecoder.decode(r.str("subject"), "UTF-8").trim(), desc = URLDecoder.decode(r.str("description"), "UTF-8").trim();
        if (subject.isEmpty() || desc.isEmpty()) return fail("Subject and details are required");
        if (days(r.str("date_from"), r.str("date_to")) < 1) return fail("Invalid leave dates");
        Map<String, Object> me = person(kind, ref(r));
        Object[] to = {"0", "Principal"};
        if (!staff(r)) for (Object o : list("staff")) {
            Map<String, Object> t = (Map<String, Object>) o;
            if (str(t.get("class_teacher_of")).equals(me.get("class") + "-" + me.get("section"))) to = new Object[]{t.get("id"), t.get("staff_name")};
        }
        String id = nextId(list("leaves"));
        List<Object> docs = new ArrayList<>();
        for (Object o : (List<Object>) r.json.getOrDefault("leave_docs", new ArrayList<>())) {
            Map<String, Object> d = (Map<String, Object>) o;
            String name = str(d.get("file_name")).replaceAll("[^A-Za-z0-9._-]", "_");
            docs.add(obj("fileName", d.get("file_name"), "ext", d.get("ext"),
                    "file_url", save("uploads/leave/" + id + "/" + name, Base64.getMimeDecoder().decode(str(d.get("file"))))));
        }
        list("leaves").add(0, obj("id", id, "kind", kind, "person", ref(r), "applied_to_id", to[0], "applied_to", to[1],
                "session_code", r.str("session_code"), "date_from", r.str("date_from"), "date_to", r.str("date_to"), "subject", subject,
                "description", desc, "status", "pending", "approved_by_id", "", "approved_by", "", "is_forwarded", "0",
                "forward_by_user_id", "", "forward_by_user_name", "", "documents", docs, "comments", new ArrayList<>()));
        return ok(obj("id", id));
    }

    /** {id}: the leave with its documents and comments, for its applicant or the staff it went to. A student sees a forwarded leave's comments once the principal replied. */
    @SuppressWarnings("unchecked")
    static Object details(Portal.Req r) {
        Map<String, Object> l = find("leaves", "id", r.str("id"));
        if (l == null || !own(r, l) && !l.get("applied_to_id").equals(staff(r) ? ref(r) : null)) return fail("Leave not found");
        Map<String, Object> m = row(l);
        List<Object> comments = new ArrayList<>();
        for (Object c : (List<Object>) l.get("comments")) {
            if (!staff(r) && "1".equals(l.get("is_forwarded")) && ((List<Object>) ((Map<String, Object>) c).get("replied")).isEmpty()) continue;
            comments.add(c);
        }
        m.put("documents", l.get("documents"));
        m.put("comments", comments);
        return ok(m);
    }

    /** {id, status ("1" approves), comment} by the teacher the application went to, while it is pending and not forwarded. */
    static Object approve(Portal.Req r) {
        Map<String, Object> l = mine(r);
        if (l == null) return fail("Leave not found");
        if (!"pending".equals(l.get("status")) || "1".equals(l.get("is_forwarded"))) return fail("This leave is no longer pending");
        Map<String, Object> me = person("staff", ref(r));
        l.put("status", "1".equals(r.str("status")) ? "approved" : "rejected");
        l.put("approved_by_id", me.get("id"));
        l.put("approved_by", me.get("staff_name"));
        comment(l, r.str("comment"), me);
        return ok(obj("id", l.get("id"), "status", l.get("status")));
    }

    /** {id, comment}: hands a pending application to the principal. */
    static Object forward(Portal.Req r) {
        Map<String, Object> l = mine(r);
        if (l == null) return fail("Leave not found");
        if (!"pending".equals(l.get("status")) || "1".equals(l.get("is_forwarded"))) return fail("This leave is no longer pending");
        Map<String, Object> me = person("staff", ref(r));
        l.put("is_forwarded", "1");
        l.put("forward_by_user_id", me.get("id"));
        l.put("forward_by_user_name", me.get("staff_name"));
        comment(l, r.str("comment"), me);
        return ok(obj("id", l.get("id"), "is_forwarded", "1"));
    }

    @SuppressWarnings("unchecked")
    static void comment(Map<String, Object> l, String text, Map<String, Object> by) {
        List<Object> all = new ArrayList<>();
        for (Object o : list("leaves")) all.addAll((List<Object>) ((Map<String, Object>) o).get("comments"));
        ((List<Object>) l.get("comments")).add(obj("id", nextId(all), "comment", text, "comment_user_id", by.get("id"),
                "comment_user_name", by.get("staff_name"), "date", new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date()), "replied", new ArrayList<>()));
    }

    /** A student application addressed to the calling teacher, or null. */
    static Map<String, Object> mine(Portal.Req r) {
        Map<String, Object> l = find("leaves", "id", r.str("id"));
        return l != null && staff(r) && "student".equals(l.get("kind")) && l.get("applied_to_id").equals(ref(r)) ? l : null;
    }

    @SuppressWarnings("unchecked")
    static Object page(Portal.Req r, Predicate<Map<String, Object>> keep) {
        List<Object> all = new ArrayList<>();
        for (Object o : list("leaves")) if (keep.test((Map<String, Object>) o)) all.add(row((Map<String, Object>) o));
        int last = Math.max(1, (all.size() + PAGE - 1) / PAGE), p;
        try {
            p = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            p = 1;
        }
        List<Object> rows = p > last ? new ArrayList<>() : all.subList((p - 1) * PAGE, Math.min(all.size(), p * PAGE));
        Map<String, Object> m = ok(rows);
        m.put("paginationData", obj("current", p, "last", last));
        return m;
    }

    /** The list row (every key the lists and details read); a staff leave has no class or roll. */
    static Map<String, Object> row(Map<String, Object> l) {
        Map<String, Object> p = person(str(l.get("kind")), str(l.get("person")));
        boolean st = "student".equals(l.get("kind"));
        Object status = l.get("status");
        return obj("id", l.get("id"), "user_id", l.get("person"), "user_name", SignIn.name(p),
                "class_section", st ? p.get("class") + "-" + p.get("section") : "", "roll_no", st ? p.get("std_roll") : "",
                "image_path", p.get("image_url"), "date_from", l.get("date_from"), "date_to", l.get("date_to"),
                "total_days", String.valueOf(days(str(l.get("date_from")), str(l.get("date_to")))), "subject", l.get("subject"),
                "description", l.get("description"), "is_forwarded", l.get("is_forwarded"), "forward_by_user_id", l.get("forward_by_user_id"),
                "forward_by_user_name", l.get("forward_by_user_name"), "applied_to_id", l.get("applied_to_id"), "applied_to", l.get("applied_to"),
                "is_approved", "approved".equals(status) ? "1" : "rejected".equals(status) ? "2" : "0", "status", status,
                "approved_by_id", l.get("approved_by_id"), "approved_by", l.get("approved_by"));
    }

    static boolean own(Portal.Req r, Map<String, Object> l) {
        return l.get("kind").equals(staff(r) ? "staff" : "student") && l.get("person").equals(ref(r));
    }

    static boolean staff(Portal.Req r) {
        return !"student".equals(r.account.get("type"));
    }

    static String ref(Portal.Req r) {
        return str(r.account.get("ref"));
    }

    static Map<String, Object> person(String kind, String id) {
        return find("student".equals(kind) ? "students" : "staff", "id", id);
    }

    /** Days from the first to the last date, both counted; 0 when they do not parse or are reversed. */
    static long days(String from, String to) {
        try {
            return Math.max(0, ChronoUnit.DAYS.between(LocalDate.parse(from, DAY), LocalDate.parse(to, DAY)) + 1);
        } catch (RuntimeException e) {
            return 0;
        }
    }

    @SuppressWarnings("unchecked")
    static String nextId(List<Object> items) {
        long max = 0;
        for (Object o : items) max = Math.max(max, Long.parseLong(str(((Map<String, Object>) o).get("id"))));
        return String.valueOf(max + 1);
    }

    /** Writes a file beside the seeded ones (the classpath folder /files/ is served from) and returns its URL. */
    static String save(String path, byte[] bytes) throws Exception {
        File f = new File(new File(Portal.class.getResource("/seed.json").toURI()).getParentFile(), "files/" + path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), bytes);
        return "https://portal.example/files/" + path;
    }

    private Leave() {
    }
}
