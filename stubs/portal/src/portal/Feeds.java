// Stand-in for the school's server, written for the app's calls: the feeds and notifications area
// (daily feeds with images, links and polls, likes, comments and replies; the push-notification
// history). Feeds are kept in the store under "feeds" as posted; each reply is built for the caller.
// People are keyed "student:<id>" / "staff:<id>". Pages that link feeds point to are plain files
// under stubs/portal/files/pages; images the app uploads go to the store's "uploads".
package portal;

import static portal.Portal.api;
import static portal.Portal.dec;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.str;
import static portal.Portal.student;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("unchecked")
final class Feeds {
    static void register() {
        api("get-all-daily-feed", true, Feeds::page);
        api("get-single-daily-feed", true, r -> {
            Map<String, Object> f = feed(r.str("id"));
            return f == null || !visible(f, r.account) ? fail("Feed not found") : ok(view(f, r.account));
        });
        api("add-feed-like", true, Feeds::like);
        api("daily-feed-add", true, Feeds::save);
        api("delete-daily-feed", true, Feeds::delete);
        api("add-feed-answer", true, Feeds::answer);
        api("add-feed-comment", true, Feeds::comment);
        api("add-feed-comment-reply", true, Feeds::reply);
        // shared with the notice board, homework and class diary: feeds answer type "df" only
        Portal.Handler other = Portal.ROUTES.get(Portal.API + "get-student-like-by-type");
        api("get-student-like-by-type", true, r -> "df".equals(r.str("type")) ? whoLiked(r) : other != null ? other.handle(r) : fail("Unknown type"));
        api("get-push-notification", true, Feeds::notifications);
    }

    /** ?page=N {session_code}: the caller's feeds, newest first; a student gets approved ones only. Error 3090 = none. */
    static Object page(Portal.Req r) {
        List<Map<String, Object>> all = new ArrayList<>();
        for (Object o : list("feeds")) {
            Map<String, Object> f = (Map<String, Object>) o;
            if (r.str("session_code").equals(f.get("session_code")) && visible(f, r.account)
                    && (!student(r.account) || "1".equals(f.get("is_approved")))) all.add(0, f);
        }
        int size = ((Number) Portal.store().get("feed_page_size")).intValue(), last = Math.max(1, (all.size() + size - 1) / size);
        int current = Math.max(1, Integer.parseInt(r.query.getOrDefault("page", "1")));
        if (all.isEmpty() || current > last) return fail(3090, "No feed found");
        List<Object> out = new ArrayList<>();
        for (Map<String, Object> f : all.subList((current - 1) * size, Math.min(all.size(), current * size))) out.add(view(f, r.account));
        Map<String, Object> m = ok(out);
        m.put("paginationData", obj("current", current, "last", last, "record_per_page", size));
        return m;
    }

    /** The FeedsModel keys (Gson), filled for this caller; is_user_comment is 1 for the poster too (who reads comments to reply). */
    static Map<String, Object> view(Map<String, Object> f, Map<String, Object> a) {
        String me = who(a);
        List<Object> likes = (List<Object>) f.get("likes"), comments = new ArrayList<>(), classes = new ArrayList<>();
        boolean commented = me.equals(f.get("posted_by"));
        for (Object o : (List<Object>) f.get("comments")) {
            Map<String, Object> c = (Map<String, Object>) o, rp = (Map<String, Object>) c.get("reply");
            commented |= me.equals(c.get("by"));
            comments.add(obj("id", c.get("id"), "feed_object_id", f.get("id"), "comment", c.get("comment"), "user_name", name(c.get("by")),
                    "user_image_url", image(c.get("by")), "created_at", c.get("created_at"), "reply", rp == null ? obj() :
                            obj("parent_id", c.get("id"), "comment", rp.get("comment"), "user_name", name(rp.get("by")), "created_at", rp.get("created_at"))));
        }
        for (Object c : (List<Object>) f.get("classes")) classes.add(obj("className", c));
        Map<String, Object> m = obj("id", f.get("id"), "type", f.get("type"), "name", f.get("name"), "description", f.get("description"),
                "link", f.get("link"), "user_name", name(f.get("posted_by")), "image_path", image(f.get("posted_by")),
                "created_at", f.get("created_at"), "is_approved", f.get("is_approved"), "is_liked", likes.contains(me) ? "1" : "0",
                "like_count", str(likes.size()), "comment_count", str(comments.size()), "comment_allowed", f.get("comment_allowed"),
                "is_user_comment", commented ? 1 : 0, "class_code", classes, "documents", f.get("documents"), "comments", comments);
        Map<String, Object> p = (Map<String, Object>) f.get("poll");
        if (p != null) {
            Map<String, Object> answers = (Map<String, Object>) p.get("answers");
            List<Object> analysis = new ArrayList<>();
            for (Object opt : (List<Object>) p.get("options")) {
                int n = 0;
                for (Object v : answers.values()) if (opt.equals(v)) n++;
                analysis.add(obj("option", str(n)));
            }
            m.put("poll_items", obj("id", p.get("id"), "to_date", p.get("to_date"), "end_time", p.get("end_time"),
                    "did_participate", answers.containsKey(me) ? "1" : "0", "question_list", java.util.Collections.singletonList(obj("option", p.get("options"))),
                    "poll_analysis", analysis));
            m.put("poll_answer", obj("answer", str(answers.get(me))));
        }
        return m;
    }

    /** {feed_poll_id, like "1"|"0"} */
    static Object like(Portal.Req r) {
        Map<String, Object> f = feed(r.str("feed_poll_id"));
        if (f == null || !visible(f, r.account)) return fail("Feed not found");
        List<Object> likes = (List<Object>) f.get("likes");
        likes.remove(who(r.account));
        if ("1".equals(r.str("like"))) likes.add(who(r.account));
        return ok(obj("like_count", str(likes.size())));
    }

    /** {type:"df", object_id}: the students who liked the feed. */
    static Object whoLiked(Portal.Req r) {
        Map<String, Object> f = feed(r.str("object_id"));
        if (f == null) return fail("Feed not found");
        List<Object> out = new ArrayList<>();
        for (Object k : (List<Object>) f.get("likes")) {
            Map<String, Object> s = person(k);
            if (str(k).startsWith("student:") && s != null) out.add(obj("id", s.get("id"), "class", s.get("class"), "section", s.get("section"),
                    "roll", s.get("std_roll"), "name", s.get("std_name"), "like", "1"));
        }
        return ok(out);
    }

    /**
     * Create (feed_id "") or edit (the poster's own unapproved feed). Texts come URL-encoded; images
     * come as file_list[]{ext, file_name, file(base64)}, an empty file keeping the stored image of that
     * name; a poll's to_date (dd-MM-yyyy) and poll_time (HH:mm:ss) are kept when sent blank.
     */
    static Object save(Portal.Req r) throws Exception {
        if (student(r.account)) return fail("Only staff can post feeds");
        Map<String, Object> f;
        if (r.str("feed_id").isEmpty()) {
            int id = 0;
            for (Object o : list("feeds")) id = Math.max(id, Integer.parseInt(str(((Map<String, Object>) o).get("id"))));
            f = obj("id", str(id + 1), "session_code", r.str("session_code"), "type", r.str("type"), "posted_by", who(r.account),
                    "created_at", new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).format(new Date()), "is_approved", "0",
                    "documents", new ArrayList<>(), "likes", new ArrayList<>(), "comments", new ArrayList<>());
        } else {
            f = feed(r.str("feed_id"));
            if (f == null || !who(r.account).equals(f.get("posted_by")) || !"0".equals(f.get("is_approved")))
                return fail("Only the poster can edit a feed that is not approved yet");
        }
        List<Object> classes = new ArrayList<>();
        for (Object o : (List<Object>) r.json.get("selectedClass")) classes.add(((Map<String, Object>) o).get("class"));
        if (classes.isEmpty()) return fail("Select at least one class");
        f.put("classes", classes);
        f.put("name", dec(r.str("name")));
        f.put("description", dec(r.str("description")));
        f.put("link", r.str("link"));
        f.put("comment_allowed", r.str("allow_comment"));
        if ("image".equals(f.get("type"))) {
            List<Object> docs = new ArrayList<>(), old = (List<Object>) f.get("documents");
            for (Object o : (List<Object>) r.json.get("file_list")) {
                Map<String, Object> d = (Map<String, Object>) o;
                String name = d.get("file_name") + (str(d.get("file_name")).endsWith(str(d.get("ext"))) ? "" : str(d.get("ext")));
                if (str(d.get("file")).isEmpty()) {
                    for (Object k : old) if (name.equals(((Map<String, Object>) k).get("fileName"))) docs.add(k);
                    continue;
                }
                docs.add(obj("fileName", name, "ext", d.get("ext"), "file_url", "https://portal.example" + Portal.upload("/files/feeds/" + f.get("id") + "/" + name, d.get("file"))));
            }
            if (docs.isEmpty()) return fail("Add at least one image");
            f.put("documents", docs);
        }
        if ("poll".equals(f.get("type"))) {
            Map<String, Object> q = (Map<String, Object>) ((List<Object>) r.json.get("poll_list")).get(0), p = (Map<String, Object>) f.get("poll");
            List<Object> options = new ArrayList<>();
            for (Object o : (List<Object>) q.get("option")) options.add(dec(str(o)));
            if (p == null) f.put("poll", p = obj("id", f.get("id") + "1", "answers", new LinkedHashMap<>()));
            p.put("options", options);
            if (!r.str("to_date").isEmpty()) {
                p.put("to_date", new SimpleDateFormat("yyyy-MM-dd").format(new SimpleDateFormat("dd-MM-yyyy").parse(r.str("to_date"))));
                p.put("end_time", r.str("poll_time"));
            }
            if (str(p.get("to_date")).isEmpty()) return fail("Select the poll's end date and time");
        }
        if (!list("feeds").contains(f)) list("feeds").add(f);
        return ok(obj("id", f.get("id")));
    }

    /** {id}: the poster's own unapproved feed. */
    static Object delete(Portal.Req r) {
        Map<String, Object> f = feed(r.str("id"));
        if (f == null || !who(r.account).equals(f.get("posted_by")) || !"0".equals(f.get("is_approved")))
            return fail("Only the poster can delete a feed that is not approved yet");
        list("feeds").remove(f);
        return ok(obj());
    }

    /** {feed_poll_id (the poll's id), answer (an option's text)}: once, while the poll is open. */
    static Object answer(Portal.Req r) {
        for (Object o : list("feeds")) {
            Map<String, Object> f = (Map<String, Object>) o, p = (Map<String, Object>) f.get("poll");
            if (p == null || !r.str("feed_poll_id").equals(p.get("id")) || !visible(f, r.account)) continue;
            Map<String, Object> answers = (Map<String, Object>) p.get("answers");
            if (!student(r.account)) return fail("Only students can answer a poll");
            if ((p.get("to_date") + " " + p.get("end_time")).compareTo(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())) <= 0)
                return fail("This poll has ended");
            if (answers.containsKey(who(r.account))) return fail("You have already answered this poll");
            if (!((List<Object>) p.get("options")).contains(r.str("answer"))) return fail("Choose one of the poll's options");
            answers.put(who(r.account), r.str("answer"));
            return ok(obj());
        }
        return fail("Poll not found");
    }

    /** {feed_object_id, type, comment(enc)[, feed_comment_id]}: a new comment (once a feed), or an edit of one's own. */
    static Object comment(Portal.Req r) throws Exception {
        Map<String, Object> f = feed(r.str("feed_object_id"));
        if (f == null || !visible(f, r.account)) return fail("Feed not found");
        String me = who(r.account), text = dec(r.str("comment"));
        if (text.trim().isEmpty()) return fail("Comment can't be empty");
        List<Object> comments = (List<Object>) f.get("comments");
        if (!r.str("feed_comment_id").isEmpty()) {
            Map<String, Object> c = comment(f, r.str("feed_comment_id"));
            if (c == null || !me.equals(c.get("by"))) return fail("You can edit only your own comment");
            c.put("comment", text);
            return ok(obj());
        }
        if ("0".equals(f.get("comment_allowed"))) return fail("Comments are turned off for this feed");
        int id = 0;
        for (Object o : list("feeds")) for (Object c : (List<Object>) ((Map<String, Object>) o).get("comments")) {
            if (f == o && me.equals(((Map<String, Object>) c).get("by"))) return fail("You can comment once only");
            id = Math.max(id, Integer.parseInt(str(((Map<String, Object>) c).get("id"))));
        }
        comments.add(obj("id", str(id + 1), "by", me, "comment", text, "created_at", now(), "reply", null));
        return ok(obj());
    }

    /** {feed_object_id, type, comment(enc), feed_comment_id}: one reply to another person's comment. */
    static Object reply(Portal.Req r) throws Exception {
        Map<String, Object> f = feed(r.str("feed_object_id")), c = f == null ? null : comment(f, r.str("feed_comment_id"));
        if (c == null || !visible(f, r.account)) return fail("Comment not found");
        if (c.get("reply") != null) return fail("This comment already has a reply");
        if (who(r.account).equals(c.get("by"))) return fail("You can not reply to your own comment");
        c.put("reply", obj("by", who(r.account), "comment", dec(r.str("comment")), "created_at", now()));
        return ok(obj());
    }

    /** No body: the caller's push-notification history, newest first. */
    static Object notifications(Portal.Req r) {
        List<Object> out = new ArrayList<>();
        for (Object o : list("notifications")) {
            Map<String, Object> n = (Map<String, Object>) o;
            if (((List<Object>) n.get("users")).contains(r.account.get("unique_id")))
                out.add(0, obj("id", n.get("id"), "type", n.get("type"), "subject", n.get("subject"), "details", n.get("details"), "date", n.get("date")));
        }
        return ok(out);
    }

    // ---- helpers ----

    static Map<String, Object> feed(String id) {
        return id.isEmpty() ? null : find("feeds", "id", id);
    }

    static Map<String, Object> comment(Map<String, Object> f, String id) {
        for (Object c : (List<Object>) f.get("comments")) if (id.equals(((Map<String, Object>) c).get("id"))) return (Map<String, Object>) c;
        return null;
    }

    /** A student sees the feeds of their class; staff see their own and those of the classes they teach. */
    static boolean visible(Map<String, Object> f, Map<String, Object> a) {
        Map<String, Object> p = SignIn.person(a);
        List<Object> classes = (List<Object>) f.get("classes");
        if (student(a)) return classes.contains(p.get("class") + "-" + p.get("section"));
        if (who(a).equals(f.get("posted_by")) || classes.contains(p.get("class_teacher_of"))) return true;
        for (Object s : (List<Object>) p.get("subjects")) if (classes.contains(((Map<String, Object>) s).get("class"))) return true;
        return false;
    }

    static String who(Map<String, Object> a) {
        return (student(a) ? "student:" : "staff:") + a.get("ref");
    }

    static Map<String, Object> person(Object key) {
        String k = str(key);
        return find(k.startsWith("student:") ? "students" : "staff", "id", k.substring(k.indexOf(':') + 1));
    }

    static String name(Object key) {
        Map<String, Object> p = person(key);
        return p == null ? "" : str(SignIn.name(p));
    }

    static String image(Object key) {
        Map<String, Object> p = person(key);
        return p == null ? "" : str(p.get("image_url"));
    }

    static String now() {
        return new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).format(new Date());
    }

    private Feeds() {
    }
}
