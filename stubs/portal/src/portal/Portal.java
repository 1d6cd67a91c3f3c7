// Stand-in for the school's server, written for the app's calls: an HTTPS server on 127.0.0.1:443
// serving both hosts' paths from an in-memory store seeded from seed.json. Each area registers its
// paths in its own class (see the static block).
package portal;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Portal {
    public interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** One request: JSON body as plain maps, multipart file names, the caller's account once the token is checked. */
    public static final class Req {
        public String method, path, body;
        public Headers headers;
        public final Map<String, String> query = new HashMap<>();
        public Map<String, Object> json = new LinkedHashMap<>();
        public final List<String> files = new ArrayList<>();
        public Map<String, Object> account;
        public int status = 200;

        public String str(String key) {
            return Portal.str(json.get(key));
        }
    }

    public static final String API = "/api/public/api/", STORE = "portal.store";
    static final Map<String, Handler> ROUTES = new HashMap<>();
    static final Set<String> OPEN = new HashSet<>();
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    static final SecureRandom RND = new SecureRandom();

    static {
        SignIn.register();
        Notices.register();
        Homework.register();
        ClassDiary.register();
        Feeds.register();
        Attendance.register();
        Leave.register();
        Fees.register();
        Reports.register();
        Timetables.register();
        Profiles.register();
    }

    /** A path under BackEnd.BASE_URL; auth = the call must carry a token issued by login. */
    static void api(String name, boolean auth, Handler h) {
        route(API + name, auth, h);
    }

    static void route(String path, boolean auth, Handler h) {
        ROUTES.put(path, h);
        if (!auth) OPEN.add(path);
    }

    /** Starts the server once per JVM (the flag and the store live in the system properties, shared by every class loader). */
    public static void start() {
        synchronized (System.getProperties().computeIfAbsent("portal.lock", k -> new Object())) {
            if (System.getProperty("portal.started") != null) return;
            System.getProperties().put(STORE, seed());
            Exception[] err = {null};
            // started from a daemon thread so that the server's own threads are daemons too
            Thread t = new Thread(() -> {
                try {
                    listen();
                } catch (Exception e) {
                    err[0] = e;
                }
            });
            t.setDaemon(true);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            if (err[0] != null) throw new IllegalStateException("portal: " + err[0], err[0]);
            System.setProperty("portal.started", "true");
        }
    }

    static void listen() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Portal.class.getResourceAsStream("/server.p12")) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(java.net.InetAddress.getByName("portal.example"), 443), 0); // 127.0.0.1 by the hosts file
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Portal::serve);
        s.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread th = new Thread(r, "portal");
            th.setDaemon(true);
            return th;
        }));
        s.start();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> seed() {
        String f = System.getProperty("portal.seed");
        try (InputStream in = f != null ? new FileInputStream(f) : Portal.class.getResourceAsStream("/seed.json")) {
            Map<String, Object> m = (Map<String, Object>) plain(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            for (String k : new String[]{"tokens", "device_tokens", "birthday_seen"}) m.putIfAbsent(k, new LinkedHashMap<>());
            for (String k : new String[]{"otps", "requests"}) m.putIfAbsent(k, new ArrayList<>());
            resolve(m, LocalDateTime.now(), (List<?>) m.getOrDefault("attendance_off_days", new ArrayList<>()));
            return m;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static final Pattern WHEN = Pattern.compile("\\{(today|now|M)([+-]\\d+)?(?:/(\\d+))?(?::([^}]+))?}");

    /**
     * Seeded dates written relative to the clock, made absolute once when the store is read: "{today-3}" (days from today),
     * "{M-1/5}" (the 5th school day, off days skipped, of the month before this one; "{M+6/0}": the day before month M+6),
     * "{now+3}" (minutes from now); each as yyyy-MM-dd (now: yyyy-MM-dd HH:mm), or in the pattern after a colon: "{today:dd-MM-yyyy}".
     */
    @SuppressWarnings("unchecked")
    static Object resolve(Object v, LocalDateTime now, List<?> offDays) {
        if (v instanceof Map) for (Map.Entry<String, Object> e : ((Map<String, Object>) v).entrySet()) e.setValue(resolve(e.getValue(), now, offDays));
        if (v instanceof List) ((List<Object>) v).replaceAll(o -> resolve(o, now, offDays));
        if (!(v instanceof String)) return v;
        Matcher m = WHEN.matcher((String) v);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            long n = m.group(2) == null ? 0 : Long.parseLong(m.group(2));
            LocalDateTime t = m.group(1).equals("now") ? now.plusMinutes(n) : now.toLocalDate().plusDays(n).atStartOfDay();
            if (m.group(1).equals("M")) {
                LocalDate d = now.toLocalDate().withDayOfMonth(1).plusMonths(n).minusDays(1);
                for (int k = Integer.parseInt(m.group(3)); k > 0; ) if (!offDays.contains((d = d.plusDays(1)).getDayOfWeek().name())) k--;
                t = d.atStartOfDay();
            }
            String pattern = m.group(4) != null ? m.group(4) : m.group(1).equals("now") ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd";
            m.appendReplacement(out, Matcher.quoteReplacement(t.format(DateTimeFormatter.ofPattern(pattern, Locale.ENGLISH))));
        }
        return m.appendTail(out).toString();
    }

    static void serve(HttpExchange x) throws IOException {
        Req r = new Req();
        Object reply;
        try {
            r.method = x.getRequestMethod();
            r.path = x.getRequestURI().getPath();
            r.headers = x.getRequestHeaders();
            String q = x.getRequestURI().getRawQuery();
            if (q != null) for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                r.query.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
            }
            // file parts come one byte a char (DataOutputStream.writeBytes), the JSON as UTF-8
            r.body = new String(readAll(x.getRequestBody()), StandardCharsets.ISO_8859_1);
            if (r.path.startsWith("/files/")) {
                file(x, r.path);
                return;
            }
            parseBody(r, r.headers.getFirst("Content-Type"));
            Map<String, Object> st = store();
            synchronized (st) {
                Handler h = ROUTES.get(r.path);
                if (h == null) {
                    r.status = 404;
                    reply = fail("Not found: " + r.path);
                } else if (!OPEN.contains(r.path) && (r.account = auth(r)) == null) {
                    r.status = 401;
                    reply = fail("Unauthorized");
                } else {
                    reply = h.handle(r);
                }
                list("requests").add(obj("path", r.path, "query", r.query, "json", r.json, "files", r.files,
                        "user", r.account == null ? "" : r.account.get("unique_id"), "status", r.status));
            }
        } catch (Exception e) {
            e.printStackTrace();
            r.status = 500;
            reply = fail(String.valueOf(e));
        }
        byte[] out = GSON.toJson(reply).getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        x.sendResponseHeaders(r.status, out.length);
        try (OutputStream o = x.getResponseBody()) {
            o.write(out);
        }
    }

    /** JSON body; for multipart (AsyncCall with files) the file parts' names are kept and the "json" part is read. */
    @SuppressWarnings("unchecked")
    static void parseBody(Req r, String type) {
        String b = r.body;
        if (type != null && type.startsWith("multipart/")) {
            String end = "--" + type.substring(type.indexOf("boundary=") + 9) + "--";
            Matcher m = Pattern.compile("name=\"([^\"]*)\"; filename=\"([^\"]*)\"").matcher(b);
            while (m.find()) r.files.add(m.group(2));
            int i = b.indexOf("name=\"json\""), j = b.indexOf("\r\n\r\n", i), k = b.lastIndexOf("\r\n" + end);
            b = i < 0 || j < 0 || k < j ? "" : b.substring(j + 4, k);
        }
        b = new String(b.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8).trim();
        if (b.startsWith("{")) r.json = (Map<String, Object>) plain(JsonParser.parseString(b));
    }

    /** A file of stubs/portal/files, or one the app uploaded (base64 in the store's "uploads" map, keyed by path). */
    static void file(HttpExchange x, String path) throws IOException {
        try (InputStream in = path.contains("..") ? null : Portal.class.getResourceAsStream(path)) {
            byte[] b = in == null ? uploaded(path) : readAll(in);
            x.sendResponseHeaders(b == null ? 404 : 200, b == null || b.length == 0 ? -1 : b.length);
            if (b != null) x.getResponseBody().write(b);
            x.close();
        }
    }

    /** Keeps a file the app uploaded (its base64) in the store's "uploads" map, served under this path; returns the path. */
    @SuppressWarnings("unchecked")
    static String upload(String path, Object base64) {
        ((Map<String, Object>) store().computeIfAbsent("uploads", k -> new LinkedHashMap<>())).put(path, base64);
        return path;
    }

    /** A file the app uploaded: the store's "uploads" map holds its path and base64 bytes; null when there is none. */
    static byte[] uploaded(String path) {
        synchronized (store()) {
            Object u = store().get("uploads"), b = u instanceof Map ? ((Map<?, ?>) u).get(path) : null;
            return b == null ? null : java.util.Base64.getMimeDecoder().decode(str(b));
        }
    }

    /** The account whose login issued the "Bearer" Authorization and DBAuth tokens, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> auth(Req r) {
        String a = r.headers.getFirst("Authorization"), d = r.headers.getFirst("DBAuth");
        if (a == null || !a.startsWith("Bearer ")) return null;
        Map<String, Object> t = (Map<String, Object>) map("tokens").get(a.substring(7));
        return t == null || !str(t.get("dbtoken")).equals(d) ? null : account(str(t.get("code")), str(t.get("unique_id")));
    }

    // ---- store helpers (plain JDK types only, so any class loader can read them) ----

    @SuppressWarnings("unchecked")
    public static Map<String, Object> store() {
        return (Map<String, Object>) System.getProperties().get(STORE);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(String key) {
        return (Map<String, Object>) store().get(key);
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(String key) {
        return (List<Object>) store().get(key);
    }

    /** The first item of a top-level list whose field equals value (ignoring case), or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> find(String listKey, String field, Object value) {
        for (Object o : list(listKey)) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (str(m.get(field)).equalsIgnoreCase(str(value))) return m;
        }
        return null;
    }

    static Map<String, Object> school() {
        return map("school");
    }

    /** The account with this unique id at the school with this code, or null. */
    static Map<String, Object> account(String code, String uniqueId) {
        return str(school().get("code")).equalsIgnoreCase(code) ? find("accounts", "unique_id", uniqueId) : null;
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object response) {
        return obj("error", 0, "errmsg", "", "response", response);
    }

    static Map<String, Object> fail(String msg) {
        return fail(1, msg);
    }

    static Map<String, Object> fail(int code, String msg) {
        return obj("error", code, "errmsg", msg);
    }

    public static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static String token() {
        byte[] b = new byte[20];
        RND.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    // ---- for tests ----

    /** The newest OTP the "SMS gateway" sent to this unique id or phone number, or null. */
    @SuppressWarnings("unchecked")
    public static String lastOtp(String uniqueIdOrPhone) {
        synchronized (store()) {
            List<Object> l = list("otps");
            for (int i = l.size() - 1; i >= 0; i--) {
                Map<String, Object> m = (Map<String, Object>) l.get(i);
                if (str(m.get("login_id")).equalsIgnoreCase(uniqueIdOrPhone) || str(m.get("mobile")).equals(uniqueIdOrPhone)) return str(m.get("otp"));
            }
            return null;
        }
    }

    /** The JSON body of the newest request to this path (a BASE_URL name such as "login", or a full path), or null. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> sent(String name) {
        synchronized (store()) {
            List<Object> l = list("requests");
            for (int i = l.size() - 1; i >= 0; i--) {
                Map<String, Object> m = (Map<String, Object>) l.get(i);
                if (m.get("path").equals(name) || m.get("path").equals(API + name)) return (Map<String, Object>) m.get("json");
            }
            return null;
        }
    }

    /** Puts the store back to the seed (issued tokens and OTPs are dropped). */
    public static void reset() {
        Map<String, Object> s = store();
        synchronized (s) {
            s.clear();
            s.putAll(seed());
        }
    }

    // ---- plumbing ----

    static Object plain(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> en : e.getAsJsonObject().entrySet()) m.put(en.getKey(), plain(en.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(plain(x));
            return l;
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (!p.isNumber()) return p.getAsString();
        BigDecimal d = p.getAsBigDecimal();
        try {
            return d.longValueExact();
        } catch (ArithmeticException x) {
            return d.doubleValue();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        return b.toByteArray();
    }

    /** The caller of this request, or the account given, is a student/parent. */
    static boolean student(Req r) {
        return student(r.account);
    }

    static boolean student(Map<String, Object> account) {
        return "student".equals(account.get("type"));
    }

    static String dec(String s) throws IOException {
        return URLDecoder.decode(s, "UTF-8");
    }

    private Portal() {
    }
}
