// Stand-in for the school's server, written for the app's calls: the profiles, bus, settings, contact, feedback and rating area.
// (Own profiles and the contact details come with SignIn's personal-details and user-info replies, from student_details,
// staff_details and school_contact.)
package portal;

import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.map;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.str;
import static portal.Portal.student;

import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Profiles {
    static void register() {
        api("bus-current-location", true, r -> onBus(r) ? ok(obj("latitude", bus().get("latitude"), "longitude", bus().get("longitude"))) : notOnBus());
        api("get-student-tracking-status", true, r -> trip(r, LocalDate.now().toString()));
        api("get-student-tracking-status-by-date", true, r -> trip(r, r.str("travel_date")));
        api("get-convey-driver-profile", true, Profiles::driver);
        api("get-bus-reminder-setting", true, r -> ok(reminders(r)));
        api("add-bus-reminder-setting", true, Profiles::setReminders);
        api("get-bus-notification-setting", true, r -> ok(obj("push_notification_setting", notifications(r))));
        api("add-bus-notification-setting", true, Profiles::setNotifications);
        api("add-edit-feedback", true, Profiles::feedback);
        api("add-app-rating", true, Profiles::rating);
    }

    /** Extra personal details of a student or staff member (SignIn's profile replies carry them). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> details(String key, Object id) {
        Object d = map(key).get(str(id));
        return d == null ? new LinkedHashMap<>() : (Map<String, Object>) d;
    }

    /** The stages of one day's trip for the calling student: the stage names from the bus, the times the crew logged ("..." = not yet). */
    @SuppressWarnings("unchecked")
    static Object trip(Portal.Req r, String day) {
        if (!onBus(r)) return notOnBus();
        LocalDate date;
        try {
            date = LocalDate.parse(day, DateTimeFormatter.ofPattern("y-M-d"));
        } catch (RuntimeException e) {
            return fail("Invalid travel date");
        }
        Map<String, Object> log = new LinkedHashMap<>(), stages = (Map<String, Object>) bus().get("stages"), out = new LinkedHashMap<>();
        for (Object o : list("bus_trips")) {
            Map<String, Object> t = (Map<String, Object>) o;
            if (str(t.get("student_id")).equals(str(r.account.get("ref"))) && date.equals(Homework.day(t.get("date")))) log = t;
        }
        for (Map.Entry<String, Object> e : stages.entrySet()) {
            Map<String, Object> s = new LinkedHashMap<>((Map<String, Object>) e.getValue());
            if (e.getKey().equals("atSchool")) {
                s.put("fromTime", logged(log, "atSchoolFrom"));
                s.put("toTime", logged(log, "atSchoolTo"));
            } else {
                s.put("time", logged(log, e.getKey()));
            }
            out.put(e.getKey(), s);
        }
        return ok(out);
    }

    static Object logged(Map<String, Object> log, String key) {
        return str(log.get(key)).isEmpty() ? "..." : log.get(key);
    }

    /** {travel_date}: the bus's driver, vehicle, helpers and emergency contacts. */
    @SuppressWarnings("unchecked")
    static Object driver(Portal.Req r) {
        if (!onBus(r)) return notOnBus();
        Map<String, Object> d = new LinkedHashMap<>((Map<String, Object>) bus().get("driver"));
        d.put("helpers", bus().get("helpers"));
        d.put("emergencyContact", bus().get("emergency_contacts"));
        return ok(d);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> reminders(Portal.Req r) {
        return (Map<String, Object>) map("bus_reminders").computeIfAbsent(str(r.account.get("unique_id")),
                k -> obj("bus_reminder_pickup_time", "", "bus_reminder_drop_time", ""));
    }

    /** {pickTime, dropTime} ("h:mm a"). */
    static Object setReminders(Portal.Req r) {
        if (!onBus(r)) return notOnBus();
        Map<String, Object> m = reminders(r);
        m.put("bus_reminder_pickup_time", r.str("pickTime"));
        m.put("bus_reminder_drop_time", r.str("dropTime"));
        return ok(m);
    }

    /** The categories with this user's choices over their defaults. */
    @SuppressWarnings("unchecked")
    static List<Object> notifications(Portal.Req r) {
        Object mine = map("notification_settings").get(str(r.account.get("unique_id")));
        List<Object> out = new ArrayList<>();
        for (Object o : list("notification_categories")) {
            Map<String, Object> c = new LinkedHashMap<>((Map<String, Object>) o);
            if (mine != null && ((Map<String, Object>) mine).containsKey(c.get("name"))) c.put("value", ((Map<String, Object>) mine).get(c.get("name")));
            out.add(c);
        }
        return out;
    }

    /** {notification:[{name, value}]}: values "0"/"1" of known categories. */
    @SuppressWarnings("unchecked")
    static Object setNotifications(Portal.Req r) {
        Map<String, Object> mine = (Map<String, Object>) map("notification_settings").computeIfAbsent(str(r.account.get("unique_id")), k -> new LinkedHashMap<>());
        if (!(r.json.get("notification") instanceof List)) return fail("No notification settings sent");
        for (Object o : (List<Object>) r.json.get("notification")) {
            Map<String, Object> n = (Map<String, Object>) o;
            if (find("notification_categories", "name", n.get("name")) == null) return fail("Unknown notification: " + n.get("name"));
            if (!str(n.get("value")).matches("[01]")) return fail("Invalid value for " + n.get("name"));
            mine.put(str(n.get("name")), str(n.get("value")));
        }
        return ok(obj("push_notification_setting", notifications(r)));
    }

    /** {sid, subject, description (both URL-encoded), image:[{ext, file_name, file (base64)}]}. */
    @SuppressWarnings("unchecked")
    static Object feedback(Portal.Req r) throws Exception {
        String subject = URLDecoder.decode(r.str("subject"), "UTF-8"), description = URLDecoder.decode(r.str("description"), "UTF-8");
        if (subject.trim().isEmpty() || description.trim().isEmpty()) return fail("Subject and description are required");
        List<Object> images = new ArrayList<>();
        if (r.json.get("image") instanceof List) for (Object o : (List<Object>) r.json.get("image")) {
            Map<String, Object> i = (Map<String, Object>) o;
            byte[] b = Base64.getDecoder().decode(str(i.get("file")));
            if (b.length > 0) images.add(obj("file_name", str(i.get("file_name")) + str(i.get("ext")), "bytes", b.length));
        }
        list("feedbacks").add(obj("user", r.account.get("unique_id"), "session", r.str("sid"), "subject", subject, "description", description, "images", images));
        return ok("success");
    }

    /** {sid, rating ("1.0" to "5.0"), comment (URL-encoded)}. */
    static Object rating(Portal.Req r) throws Exception {
        double stars;
        try {
            stars = Double.parseDouble(r.str("rating"));
        } catch (NumberFormatException e) {
            return fail("Invalid rating");
        }
        if (stars <= 0 || stars > 5) return fail("Invalid rating");
        list("app_ratings").add(obj("user", r.account.get("unique_id"), "session", r.str("sid"), "rating", stars,
                "comment", URLDecoder.decode(r.str("comment"), "UTF-8")));
        return ok("success");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> bus() {
        return (Map<String, Object>) Portal.store().get("bus");
    }

    @SuppressWarnings("unchecked")
    static boolean onBus(Portal.Req r) {
        return student(r) && ((List<Object>) bus().get("students")).contains(str(r.account.get("ref")));
    }

    static Object notOnBus() {
        return fail("No bus service for this account");
    }

    private Profiles() {
    }
}
