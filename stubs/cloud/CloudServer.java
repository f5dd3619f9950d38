/*
 * CloudServer: a stand-in for the Fenlalor cloud server, which can't be had here.
 *
 * It answers the app's FenlalorCloudClient at the same paths, for development and tests only:
 *  - accounts: register (the account stays unverified; the 6-digit e-mail code is PRINTED to
 *    stdout instead of mailed), verify_otp, login (a random token and a tenant id > 0), auth/me;
 *  - per-tenant sync storage: push rows keyed by table and sync_uid (the newer updated_at wins,
 *    ties go to the later push), pull since a server time (with server_time and cleared_tables),
 *    clear a table (remembered with the server time, so other devices clear it too);
 *  - ping and health;
 *  - /desktop_google.php?platform=android: a plain sign-in stand-in that redirects (302) to
 *    fenlalor://auth?payload=... for a fixed demo Google account with a tenant of its own.
 * Every licence answer (license/verify, license/status, the licence part of a login reply)
 * refuses: the stand-in activates nothing. State lives in memory and is lost when it stops.
 *
 * Run:  java stubs/cloud/CloudServer.java PORT     (listens on 127.0.0.1:PORT only)
 * The app reaches it at the server URL typed on the login screen: http://127.0.0.1:PORT
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Every request goes through one HttpServer context. handle calls route, turns an
 * IllegalArgumentException into a 400 reply and any other exception into a 500 reply, then writes
 * the Reply body as JSON, or sends no body when it is null. route answers the open paths first.
 * Any other path must be one of the four in knownAuthedRoute and carry a Bearer token found in
 * sessions; that token gives the Account whose tenantId picks the Tenant that push, pull and clear
 * work on. accounts, sessions, tenants and nextTenantId are static state shared by every handler.
 * The nested Json class both parses request bodies and writes replies.
 */
public class CloudServer {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String LICENSE_REFUSED = "التفعيل غير متاح على هذا الخادم البديل (License activation is not available on this stand-in server)";
    static final SecureRandom RNG = new SecureRandom();

    static class Account {
        String name = "", username = "", email = "", phone = "", password = "", otp = "";
        boolean verified;
        int tenantId;
    }

    static class Row {
        final Map<String, Object> data;
        final long received;
        Row(Map<String, Object> data, long received) { this.data = data; this.received = received; }
    }

    static class Tenant {
        final Map<String, LinkedHashMap<String, Row>> tables = new HashMap<>();
        final Map<String, Long> cleared = new HashMap<>();
    }

    static final List<Account> accounts = new ArrayList<>();
    static final Map<String, Account> sessions = new HashMap<>();
    static final Map<Integer, Tenant> tenants = new HashMap<>();
    static int nextTenantId = 1;

    static class Reply {
        int status = 200;
        Object body;
        String location;
        Reply(Object body) { this.body = body; }
        Reply(int status, Object body) { this.status = status; this.body = body; }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/cloud/CloudServer.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        // No executor: one dispatcher thread handles every request, so the state needs no locks.
        server.createContext("/", CloudServer::handle);
        server.start();
        log("listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void log(String line) {
        System.out.println("[CloudServer] " + line);
        System.out.flush();
    }

    static void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            r = route(ex);
        } catch (IllegalArgumentException e) {
            r = new Reply(400, fail("طلب غير صالح: " + e.getMessage()));
        } catch (Exception e) {
            r = new Reply(500, fail("خطأ في الخادم: " + e));
        }
        if (r.location != null) ex.getResponseHeaders().set("Location", r.location);
        byte[] out = r.body == null ? new byte[0] : Json.write(r.body).getBytes(StandardCharsets.UTF_8);
        if (r.body != null) ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(r.status, out.length == 0 ? -1 : out.length);
        if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        ex.close();
    }

    static Reply route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Map<String, Object> body = new HashMap<>();
        if (method.equals("POST")) {
            String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!text.isBlank()) {
                Object parsed = Json.parse(text);
                if (!(parsed instanceof Map)) throw new IllegalArgumentException("JSON object expected");
                body = cast(parsed);
            }
        }
        String route = method + " " + path;
        switch (route) {
            case "GET /api/ping": return new Reply(ok().with("server", "CloudServer stand-in").with("server_time", now()));
            case "GET /api/health": return health();
            case "POST /api/auth/register": return register(body);
            case "POST /api/auth/verify_otp": return verifyOtp(body);
            case "POST /api/auth/login": return login(body);
            case "GET /desktop_google.php": return google();
            case "POST /api/license/verify":
            case "GET /api/license/status":
                return new Reply(new Obj().with("ok", false).with("status", "refused").with("code", "activation_unavailable")
                        .with("activated", false).with("message", LICENSE_REFUSED));
            default: break;
        }
        if (!knownAuthedRoute(route)) return new Reply(404, fail("المسار غير موجود: " + route));
        Account a = sessions.get(bearer(ex));
        if (a == null) return new Reply(401, fail("جلسة غير صالحة أو منتهية، سجّل الدخول مجدداً"));
        Tenant t = tenants.computeIfAbsent(a.tenantId, k -> new Tenant());
        switch (route) {
            case "GET /api/auth/me":
                return new Reply(ok().with("username", a.username).with("email", a.email).with("tenant_id", a.tenantId));
            case "POST /api/sync/push": return push(t, body);
            case "GET /api/sync/pull": return pull(t, query);
            default: return clear(t, body);
        }
    }

    static boolean knownAuthedRoute(String route) {
        return route.equals("GET /api/auth/me") || route.equals("POST /api/sync/push")
                || route.equals("GET /api/sync/pull") || route.equals("POST /api/sync/clear");
    }

    // ── accounts ──

    static Reply register(Map<String, Object> b) {
        String email = str(b.get("email")).trim();
        String username = str(b.get("username")).trim();
        String password = str(b.get("password"));
        if (username.isEmpty()) username = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        if (!email.contains("@") || password.isEmpty()) return new Reply(fail("البريد الإلكتروني وكلمة المرور مطلوبان"));
        if (!password.equals(str(b.get("confirm_password")))) return new Reply(fail("كلمتا المرور غير متطابقتين"));
        Account a = null;
        for (Account o : accounts) {
            boolean sameEmail = o.email.equalsIgnoreCase(email);
            if (sameEmail && !o.verified) { a = o; continue; }
            if (sameEmail || o.username.equalsIgnoreCase(username)) return new Reply(fail("البريد الإلكتروني أو اسم المستخدم مسجّل من قبل"));
        }
        if (a == null) { a = new Account(); accounts.add(a); }
        a.name = str(b.get("name")).trim();
        a.username = username;
        a.email = email;
        a.phone = str(b.get("phone")).trim();
        a.password = password;
        a.otp = String.format("%06d", RNG.nextInt(1_000_000));
        log("e-mail code for " + email + ": " + a.otp);
        return new Reply(ok().with("unverified", true).with("email", email)
                .with("message", "تم إنشاء الحساب. أدخل رمز التحقق المرسل إلى " + email));
    }

    static Reply verifyOtp(Map<String, Object> b) {
        Account a = find(str(b.get("email")).trim());
        if (a == null) return new Reply(fail("لا يوجد حساب بهذا البريد الإلكتروني"));
        if (a.verified) return new Reply(fail("الحساب مؤكد من قبل؛ سجّل الدخول بكلمة المرور"));
        if (!a.otp.equals(str(b.get("code")).trim())) return new Reply(fail("رمز التحقق غير صحيح"));
        a.verified = true;
        a.otp = "";
        a.tenantId = nextTenantId++;
        log("verified " + a.email + " (tenant " + a.tenantId + ")");
        return new Reply(loginReply(a));
    }

    static Reply login(Map<String, Object> b) {
        Account a = find(str(b.get("username")).trim());
        if (a == null || !a.password.equals(str(b.get("password")))) {
            return new Reply(401, fail("اسم المستخدم أو كلمة المرور غير صحيحة"));
        }
        if (!a.verified) {
            return new Reply(403, fail("لم يتم تأكيد البريد الإلكتروني بعد؛ أدخل رمز التحقق").with("unverified", true).with("email", a.email));
        }
        return new Reply(loginReply(a));
    }

    static Account find(String usernameOrEmail) {
        for (Account a : accounts) {
            if (a.email.equalsIgnoreCase(usernameOrEmail) || a.username.equalsIgnoreCase(usernameOrEmail)) return a;
        }
        return null;
    }

    /** A new session: a random token, the tenant, and a licence part that is never activated. */
    static Obj loginReply(Account a) {
        byte[] raw = new byte[16];
        RNG.nextBytes(raw);
        StringBuilder token = new StringBuilder();
        for (byte x : raw) token.append(String.format("%02x", x));
        sessions.put(token.toString(), a);
        return ok().with("token", token.toString()).with("tenant_id", a.tenantId).with("username", a.username)
                .with("display_name", a.name.isEmpty() ? a.username : a.name).with("email", a.email)
                .with("role", "admin").with("balance", 0.0)
                .with("license", new Obj().with("activated", false).with("message", LICENSE_REFUSED));
    }

    /** The Google sign-in stand-in: no Google at all, just the demo account's login reply. */
    static Reply google() {
        Account a = find("google.demo@example.com");
        if (a == null) {
            a = new Account();
            a.name = "Google Demo";
            a.username = "google_demo";
            a.email = "google.demo@example.com";
            a.password = Long.toHexString(RNG.nextLong());
            a.verified = true;
            a.tenantId = nextTenantId++;
            accounts.add(a);
        }
        String payload = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(Json.write(loginReply(a)).getBytes(StandardCharsets.UTF_8));
        Reply r = new Reply(302, null);
        r.location = "fenlalor://auth?payload=" + payload;
        return r;
    }

    // ── sync storage ──

    static Reply push(Tenant t, Map<String, Object> b) {
        if (!(b.get("tables") instanceof Map)) return new Reply(400, fail("tables مفقودة"));
        Map<String, Object> tables = cast(b.get("tables"));
        long received = System.currentTimeMillis();
        int applied = 0;
        for (Map.Entry<String, Object> e : tables.entrySet()) {
            if (!(e.getValue() instanceof List)) continue;
            LinkedHashMap<String, Row> rows = t.tables.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
            for (Object o : (List<?>) e.getValue()) {
                if (!(o instanceof Map)) continue;
                Map<String, Object> row = cast(o);
                String uid = str(row.get("sync_uid")).trim();
                if (uid.isEmpty()) continue;
                Row old = rows.get(uid);
                if (old != null && str(old.data.get("updated_at")).compareTo(str(row.get("updated_at"))) > 0) continue;
                rows.remove(uid);
                rows.put(uid, new Row(row, received));
                applied++;
            }
        }
        return new Reply(ok().with("applied", applied).with("server_time", now()));
    }

    static Reply pull(Tenant t, Map<String, String> q) {
        long since = parseTime(q.getOrDefault("since", ""));
        int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : 0;
        List<Map.Entry<String, Row>> found = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<String, Row>> e : t.tables.entrySet()) {
            for (Row r : e.getValue().values()) if (r.received >= since) found.add(Map.entry(e.getKey(), r));
        }
        found.sort((x, y) -> Long.compare(x.getValue().received, y.getValue().received));
        String serverTime = now();
        if (limit > 0 && found.size() > limit) {
            found = new ArrayList<>(found.subList(0, limit));
            // The next pull starts at the last row sent; rows of that same second come again.
            serverTime = format(found.get(limit - 1).getValue().received);
        }
        Obj tables = new Obj();
        for (Map.Entry<String, Row> e : found) {
            tables.computeIfAbsent(e.getKey(), k -> new ArrayList<Object>());
            @SuppressWarnings("unchecked") List<Object> list = (List<Object>) tables.get(e.getKey());
            list.add(e.getValue().data);
        }
        Obj cleared = new Obj();
        for (Map.Entry<String, Long> e : t.cleared.entrySet()) {
            if (e.getValue() >= since) cleared.put(e.getKey(), format(e.getValue()));
        }
        return new Reply(ok().with("server_time", serverTime).with("tables", tables).with("cleared_tables", cleared));
    }

    static Reply clear(Tenant t, Map<String, Object> b) {
        String table = str(b.get("table")).trim();
        if (table.isEmpty()) return new Reply(400, fail("اسم الجدول مطلوب"));
        long at = System.currentTimeMillis();
        t.tables.remove(table);
        t.cleared.put(table, at);
        return new Reply(ok().with("table", table).with("cleared_at", format(at)));
    }

    // ── health ──

    static Reply health() {
        List<Object> services = new ArrayList<>();
        long t0 = System.nanoTime();
        int sessionsCount = sessions.size();
        services.add(service("api", "واجهة البرمجة", "API", true, false, t0, "HTTP JSON API"));
        long t1 = System.nanoTime();
        int verified = 0;
        for (Account a : accounts) if (a.verified) verified++;
        services.add(service("auth", "الحسابات وتسجيل الدخول", "Accounts", true, false, t1,
                verified + " verified accounts, " + sessionsCount + " sessions"));
        long t2 = System.nanoTime();
        int rows = 0;
        for (Tenant t : tenants.values()) for (Map<String, Row> m : t.tables.values()) rows += m.size();
        services.add(service("sync", "المزامنة السحابية", "Sync storage", true, false, t2,
                tenants.size() + " tenants, " + rows + " rows in memory"));
        services.add(service("license", "التراخيص", "Licensing", true, true, System.nanoTime(),
                "refuses every activation (stand-in)"));
        return new Reply(ok().with("status", "online").with("server_time", now()).with("services", services));
    }

    static Obj service(String key, String nameAr, String nameEn, boolean ok, boolean degraded, long startNs, String detail) {
        return new Obj().with("key", key).with("name_ar", nameAr).with("name_en", nameEn).with("ok", ok)
                .with("degraded", degraded).with("latency_ms", (System.nanoTime() - startNs) / 1_000_000).with("detail", detail);
    }

    // ── helpers ──

    static class Obj extends LinkedHashMap<String, Object> {
        Obj with(String k, Object v) { put(k, v); return this; }
    }

    static Obj ok() { return new Obj().with("ok", true); }

    static Obj fail(String error) { return new Obj().with("ok", false).with("error", error); }

    static String str(Object o) { return o == null ? "" : o.toString(); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) { return (Map<String, Object>) o; }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : "";
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null) return m;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            m.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Server times are local "yyyy-MM-dd HH:mm:ss", the form the app writes in updated_at. */
    static String now() { return format(System.currentTimeMillis()); }

    static String format(long ms) { return TIME.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZoneId.systemDefault())); }

    static long parseTime(String s) {
        try {
            return LocalDateTime.parse(s.trim(), TIME).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0L;
        }
    }

    /** A small JSON reader and writer (the JDK has none): objects, arrays, strings, numbers. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        static Object parse(String text) {
            Json p = new Json(text);
            Object v = p.value();
            p.ws();
            if (p.i != text.length()) throw new IllegalArgumentException("trailing characters in JSON");
            return v;
        }

        private void ws() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private boolean eat(char c) {
            ws();
            if (i < s.length() && s.charAt(i) == c) { i++; return true; }
            return false;
        }

        private void expect(char c) { if (!eat(c)) throw new IllegalArgumentException("'" + c + "' expected at " + i); }

        private Object value() {
            ws();
            if (i >= s.length()) throw new IllegalArgumentException("unexpected end of JSON");
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<>();
                if (eat('}')) return m;
                do {
                    ws();
                    String k = string();
                    expect(':');
                    m.put(k, value());
                } while (eat(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<>();
                if (eat(']')) return l;
                do { l.add(value()); } while (eat(','));
                expect(']');
                return l;
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("unexpected '" + c + "' at " + start);
            if (n.contains(".") || n.contains("e") || n.contains("E")) return Double.parseDouble(n);
            try {
                return Long.parseLong(n);
            } catch (NumberFormatException e) {
                return Double.parseDouble(n);
            }
        }

        private String string() {
            if (i >= s.length() || s.charAt(i) != '"') throw new IllegalArgumentException("string expected at " + i);
            i++;
            StringBuilder b = new StringBuilder();
            while (true) {
                if (i >= s.length()) throw new IllegalArgumentException("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'n': b.append('\n'); break;
                    case 'r': b.append('\r'); break;
                    case 't': b.append('\t'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static String write(Object v) {
            StringBuilder b = new StringBuilder();
            write(b, v);
            return b.toString();
        }

        private static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof String) {
                b.append('"');
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof List) {
                b.append('[');
                boolean first = true;
                for (Object o : (List<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite())) {
                b.append("null");
            } else {
                b.append(v);
            }
        }
    }
}
