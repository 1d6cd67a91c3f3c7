// Stand-in for the school's server, written for the app's calls: the sign-in area (login, OTP,
// password, user info, own profiles, sessions, push token, birthday card).
package portal;

import static portal.Portal.account;
import static portal.Portal.api;
import static portal.Portal.fail;
import static portal.Portal.find;
import static portal.Portal.list;
import static portal.Portal.map;
import static portal.Portal.obj;
import static portal.Portal.ok;
import static portal.Portal.school;
import static portal.Portal.str;
import static portal.Portal.token;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

final class SignIn {
    static void register() {
        api("login", false, SignIn::login);
        api("login-otp", false, SignIn::sendOtp);
        api("otp-verify", false, SignIn::verifyOtp);
        api("update-password", false, SignIn::updatePassword);
        api("get-session", true, r -> ok(list("sessions")));
        api("login-user-info", true, SignIn::userInfo);
        api("get-student-personal-details", true, SignIn::studentProfile);
        api("get-staff-personal-details", true, SignIn::staffProfile);
        api("add-user-token", true, r -> {
            map("device_tokens").put(str(r.account.get("unique_id")), r.json);
            return ok(obj());
        });
        api("check-birthday", true, SignIn::birthday);
        api("update-birthday-status", true, r -> {
            map("birthday_seen").put(r.str("id"), year());
            return ok(obj());
        });
    }

    /** {code, username, password} -> tokens and userType ("student" or "staff"). */
    static Object login(Portal.Req r) {
        if (!str(school().get("code")).equalsIgnoreCase(r.str("code"))) return fail("Invalid school code");
        Map<String, Object> a = account(r.str("code"), r.str("username"));
        if (a == null || !str(a.get("password")).equals(r.str("password"))) return fail("Invalid unique id or password");
        String res = token(), db = token();
        map("tokens").put(res, obj("unique_id", a.get("unique_id"), "code", school().get("code"), "dbtoken", db));
        return ok(obj("dbtoken", db, "restoken", res, "userType", "student".equals(a.get("type")) ? "student" : "staff"));
    }

    /** {type, login_id, code}: makes a 6-digit OTP and "sends" it (stdout) to the account's phone. */
    static Object sendOtp(Portal.Req r) {
        Map<String, Object> a = account(r.str("code"), r.str("login_id"));
        if (a == null) return fail("No account found for this school code and unique id");
        String otp = String.format("%06d", Portal.RND.nextInt(1000000)), mobile = str(a.get("mobile"));
        list("otps").add(obj("type", r.str("type"), "login_id", a.get("unique_id"), "code", school().get("code"),
                "mobile", mobile, "otp", otp, "verified", false));
        System.out.println("[portal SMS to " + mobile + "] " + otp + " is your OTP (" + r.str("type") + ")");
        return ok(obj("mobile", mobile));
    }

    /**
     * {type, login_id, code, otp}: checks the newest pending OTP of that type for the account.
     */
    @SuppressWarnings("unchecked")
    static Object verifyOtp(Portal.Req r) {
        String id = r.str("login_id"), otp = r.str("otp");
        Map<String, Object> hit = null;
        for (Object o : list("otps")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (Boolean.FALSE.equals(m.get("verified")) && r.str("type").equals(m.get("type"))
                    && id.equalsIgnoreCase(str(m.get("login_id"))) && r.str("code").equalsIgnoreCase(str(m.get("code")))) hit = m;
        }
        if (hit == null) return fail("Invalid OTP");
        if (!otp.equals(hit.get("otp"))) return fail("Invalid OTP");
        hit.put("verified", true);
        return ok(obj("login_id", hit.get("login_id"), "verified", "1"));
    }

    /** {login_id, code, password}: allowed with the account's own token, or after its reset-password OTP was verified. */
    @SuppressWarnings("unchecked")
    static Object updatePassword(Portal.Req r) {
        Map<String, Object> a = account(r.str("code"), r.str("login_id")), reset = null;
        if (a == null) return fail("No account found for this school code and unique id");
        for (Object o : list("otps")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if ("reset-password".equals(m.get("type")) && Boolean.TRUE.equals(m.get("verified")) && a.get("unique_id").equals(m.get("login_id"))) reset = m;
        }
        if (Portal.auth(r) != a && reset == null) {
            r.status = 401;
            return fail("Unauthorized");
        }
        if (r.str("password").isEmpty()) return fail("Password can not be blank");
        a.put("password", r.str("password"));
        if (reset != null) reset.put("verified", "used");
        return ok(obj("login_id", a.get("unique_id")));
    }

    static Object userInfo(Portal.Req r) {
        Map<String, Object> a = r.account, p = person(a), s = school(), ses = find("sessions", "active_status", "1");
        if (Boolean.TRUE.equals(a.get("disabled"))) return fail(3090, "Your account has been disabled. Please contact the school.");
        Map<String, Object> info = obj("sch_name", s.get("name"),
                "school_menu", a.containsKey("school_menu") ? a.get("school_menu") : s.get("school_menu"),
                "latitude", s.get("latitude"), "longitude", s.get("longitude"),
                "bus_tracking", s.get("bus_tracking"), "online_payment", s.get("online_payment"));
        info.putAll(map("school_contact")); // the contact details and visiting hours (Contact Us reads them here)
        return ok(obj("type", a.get("type"), "image_url", p.get("image_url"), "name", name(p), "reference_id", p.get("id"),
                "id", encId(a), "mobile", a.get("mobile"), "feedback", s.get("feedback"),
                "school_information", info,
                "school_image", obj("school_logo", s.get("logo")), "activity_exam", s.get("activity_exam"),
                "session_start", ses.get("session_start"), "session_end", ses.get("session_end")));
    }

    /** Own record for a student; a teacher names the student with student_id. */
    static Object studentProfile(Portal.Req r) {
        Map<String, Object> p = r.json.containsKey("student_id") ? find("students", "id", r.str("student_id"))
                : "student".equals(r.account.get("type")) ? person(r.account) : null;
        if (p == null) return fail("Student not found");
        Map<String, Object> m = new LinkedHashMap<>(p);
        m.putAll(Profiles.details("student_details", p.get("id")));
        m.put("student_class", obj("id", p.get("student_class_id"), "std_class", p.get("class"), "std_section", p.get("section"), "std_roll", p.get("std_roll")));
        return ok(m);
    }

    static Object staffProfile(Portal.Req r) {
        if ("student".equals(r.account.get("type"))) return fail("Not a staff account");
        Map<String, Object> m = new LinkedHashMap<>(person(r.account));
        m.putAll(Profiles.details("staff_details", m.get("id")));
        return ok(m);
    }

    /** {userType, id(encrypted id)}: a card when today is the person's birthday; error 1 (silent in the app) otherwise. */
    @SuppressWarnings("unchecked")
    static Object birthday(Portal.Req r) {
        Map<String, Object> a = null;
        for (Object o : list("accounts")) if (encId((Map<String, Object>) o).equals(r.str("id"))) a = (Map<String, Object>) o;
        if (a == null) return fail("User not found");
        Map<String, Object> p = person(a);
        String dob = str(p.containsKey("std_birth_date") ? p.get("std_birth_date") : p.get("birth_date"));
        if (!dob.startsWith(new SimpleDateFormat("dd-MM").format(new Date()))) return fail("No birthday today");
        return ok(obj("id", r.str("id"), "userName", name(p), "schoolName", school().get("name"), "userImage", p.get("image_url"),
                "is_visited", year().equals(map("birthday_seen").get(r.str("id"))) ? "1" : "0"));
    }

    static Map<String, Object> person(Map<String, Object> a) {
        return find("student".equals(a.get("type")) ? "students" : "staff", "id", a.get("ref"));
    }

    static Object name(Map<String, Object> p) {
        return p.containsKey("std_name") ? p.get("std_name") : p.get("staff_name");
    }

    /** The user-info "id" (USER_ENCRYPTED_ID in the app). */
    static String encId(Map<String, Object> a) {
        return Base64.getEncoder().withoutPadding().encodeToString(str(a.get("unique_id")).getBytes(StandardCharsets.UTF_8));
    }

    static String year() {
        return new SimpleDateFormat("yyyy").format(new Date());
    }

    private SignIn() {
    }
}
