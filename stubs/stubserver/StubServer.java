/*
 * Test stand-in for the SDK's back-end server, which can't be had here.
 * It keeps what it receives in memory and computes each answer from the request
 * (see the wire protocol table). Plain JDK only: com.sun.net.httpserver and a tiny JSON reader/writer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** In-memory HTTP stub of the analytics back end, for tests. */
public final class StubServer {
    static final String ACCESS_KEY = "analysis-layer-access";
    static final String SECRET_KEY = "analysis-layer-secret";
    static final String PAY_LAYER = "PAY_USER_LAYER_OUT_V1";
    static final String AD_LAYER = "AD_USER_LAYER_OUT_V1";

    private static final Object NOT_FOUND = new Object();

    private final HttpServer server;
    private final ExecutorService executor;

    // State; every access is guarded by 'this'.
    private final Map<String, String> users = new LinkedHashMap<>();     // device key -> user id
    private final Map<String, Object> devices = new LinkedHashMap<>();   // user id -> decoded device_data
    private final List<Object> events = new ArrayList<>();
    private final List<Object> reports = new ArrayList<>();
    private final List<Object> installs = new ArrayList<>();
    private final List<Object> firebaseIds = new ArrayList<>();
    private final List<Object> afids = new ArrayList<>();
    private final Map<String, Object> abGroups = new LinkedHashMap<>();  // "userId|key" -> group
    private final List<Object> conversions = new ArrayList<>();
    private final List<Object> deepLinks = new ArrayList<>();

    private StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1; port 0 picks a free port. */
    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.server.start();
        return s;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---- dispatch ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String devKey = ex.getRequestHeaders().getFirst("X-Device-Key");
            boolean post = List.of("/v1/layer", "/v1/conversion", "/v1/dl", "/v1/events").contains(path);
            if (!ex.getRequestMethod().equals(post ? "POST" : "GET")) {
                send(ex, 405, null);
                return;
            }
            Object answer = switch (path) {
                case "/v1/user/device" -> registerDevice(devKey, q);
                case "/v1/user/short" -> shortLookup(devKey);
                case "/v1/firebase" -> firebase(q);
                case "/v1/afid" -> afid(q);
                case "/v1/layer" -> layer(q);
                case "/v1/conversion" -> conversion(q, body, "campaign", "SCTYPE_CAMPAIGN_OUT", conversions);
                case "/v1/dl" -> conversion(q, body, "deep_link_value", "DL_PARAMS", deepLinks);
                case "/v1/abtest" -> abtest(q);
                case "/v1/install" -> store(installs, q);
                case "/v1/events" -> events(body);
                case "/p/ggdirect" -> report(q);
                case "/stub/stored" -> stored();
                default -> NOT_FOUND;
            };
            if (answer == NOT_FOUND) {
                send(ex, 404, null);
            } else {
                send(ex, answer == null ? 400 : 200, answer == null ? null : Json.write(answer, new StringBuilder()).toString());  // null: bad events
            }
        } catch (RuntimeException e) {
            send(ex, 500, null);
        }
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] out = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- endpoints ----

    private synchronized Object registerDevice(String devKey, Map<String, String> q) {
        if (isEmpty(devKey) || isEmpty(q.get("device_id")) || isEmpty(q.get("signature"))) {
            return map("success", false, "status", 400);
        }
        String userId = users.computeIfAbsent(devKey, k -> "user-" + (users.size() + 1));
        String data = q.get("device_data");
        if (data != null) {
            String text = Objects.requireNonNullElse(decodeBase64(data), data);
            Object parsed = Json.tryParse(text);
            devices.put(userId, parsed != null ? parsed : text);  // not JSON: keep the text
        }
        return map("success", true, "userId", userId, "status", 200);
    }

    private synchronized Object shortLookup(String devKey) {
        String userId = devKey == null ? null : users.get(devKey);
        return userId == null ? map("success", false, "status", 404)
                : map("success", true, "userId", userId, "status", 200);
    }

    private synchronized Object firebase(Map<String, String> q) {
        if (isEmpty(q.get("firebaseId"))) {
            return map("code", 400);
        }
        return store(firebaseIds, map("firebaseId", q.get("firebaseId"), "pid", q.get("pid")));
    }

    private synchronized Object afid(Map<String, String> q) {
        if (!isEmpty(q.get("afid"))) {
            afids.add(map("afid", q.get("afid"), "pid", q.get("pid"), "uid", q.get("uid")));
        }
        return map("code", 200);
    }

    private synchronized Object layer(Map<String, String> q) {
        String sign = q.get("sign");
        if (isEmpty(sign) || !ACCESS_KEY.equals(q.get("access_key")) || !sign.equals(sign(q, SECRET_KEY))) {
            return map("code", 401);
        }
        String token = q.get("token");
        if (!users.containsValue(token)) {
            return map("code", 404);
        }
        String keys = q.get("ubt_keys");
        Map<String, Object> data = new LinkedHashMap<>();
        for (String name : (keys == null ? PAY_LAYER + "," + AD_LAYER : keys).split(",")) {
            name = name.trim();
            if (name.isEmpty()) {
                continue;
            }
            // PAY* layers count "pay..." events, AD* layers "ad_..." events; others get 0
            String prefix = name.startsWith("PAY") ? "pay" : name.startsWith("AD") ? "ad_" : null;
            data.put(name, map("val", String.valueOf(prefix == null ? 0 : countEvents(token, prefix))));
        }
        return map("code", 200, "data", data);
    }

    /** Sign as the SDK computes it: sorted params minus sign/net, secret last, MD5 hex upper case. */
    static String sign(Map<String, String> params, String secret) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
            if (!e.getKey().equals("sign") && !e.getKey().equals("net")) {
                sb.append(e.getKey()).append('=').append(e.getValue()).append('&');
            }
        }
        sb.append("secret_key=").append(secret);
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().withUpperCase().formatHex(d);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private int countEvents(String userId, String prefix) {
        int n = 0;
        for (Object o : events) {
            Map<?, ?> e = (Map<?, ?>) o;
            if (userId.equals(e.get("userId")) && String.valueOf(e.get("key")).startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /** /v1/conversion and /v1/dl: needs af_status and the given field, echoes that field back; keeps body and query. */
    private synchronized Object conversion(Map<String, String> q, String body, String field, String outName, List<Object> into) {
        String text = decodeBase64(body);
        if (!(Json.tryParse(text == null ? "" : text) instanceof Map<?, ?> m) || m.get("af_status") == null || m.get(field) == null) {
            return map("code", 400);
        }
        into.add(map("body", m, "query", q));
        return map("code", 200, "data", map(outName, map("val", String.valueOf(m.get(field)))));
    }

    private synchronized Object abtest(Map<String, String> q) {
        String token = q.get("token");
        if (!users.containsValue(token)) {
            return map("code", 404);
        }
        String key = q.getOrDefault("key", "");
        // chosen from a hash of "userId|key", then kept
        Object group = abGroups.computeIfAbsent(token + "|" + key, k -> (k.hashCode() & 1) == 0 ? "A" : "B");
        return map("code", 200, "data", map("ab", group, "key", key));
    }

    private synchronized Object store(List<Object> into, Map<String, ?> params) {
        into.add(new LinkedHashMap<>(params));
        return map("code", 200);
    }

    /** Returns null (HTTP 400, empty body) for a body without userId or events array. */
    private synchronized Object events(String body) {
        if (!(Json.tryParse(body) instanceof Map<?, ?> m) || m.get("userId") == null || !(m.get("events") instanceof List<?> list)) {
            return null;
        }
        int n = 0;
        for (Object o : list) {
            Map<?, ?> e = o instanceof Map<?, ?> em ? em : Map.of();
            String value = e.get("value") == null ? null : String.valueOf(e.get("value"));
            events.add(map("userId", String.valueOf(m.get("userId")), "customerId", m.get("customerId"),
                    "key", e.get("key"), "type", e.get("type"), "level", e.get("level"),
                    "value", value == null ? null : Objects.requireNonNullElse(decodeBase64(value), value),
                    "date", e.get("date"), "time", e.get("time")));
            n++;
        }
        return map("code", 200, "received", n);
    }

    private synchronized Object report(Map<String, String> q) {
        if (isEmpty(q.get("suid"))) {
            return map("message", "refused: no suid");
        }
        reports.add(new LinkedHashMap<>(q));
        return map("message", "ok");
    }

    private synchronized Object stored() {
        // Json.write runs later, so hand out copies
        return map("users", new LinkedHashMap<>(users), "devices", new LinkedHashMap<>(devices),
                "events", new ArrayList<>(events), "reports", new ArrayList<>(reports),
                "installs", new ArrayList<>(installs), "firebaseIds", new ArrayList<>(firebaseIds),
                "afids", new ArrayList<>(afids), "abGroups", new LinkedHashMap<>(abGroups),
                "conversions", new ArrayList<>(conversions), "deepLinks", new ArrayList<>(deepLinks));
    }

    // ---- helpers ----

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = (pair.indexOf('=') < 0 ? pair + "=" : pair).split("=", 2);
                q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    /** Base64 to UTF-8 text, or null when it is not Base64. */
    private static String decodeBase64(String s) {
        try {
            return new String(Base64.getDecoder().decode(s.trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** Minimal JSON: parses to Map/List/String/Long/Double/Boolean/null and writes them back. */
    static final class Json {
        private String s;
        private int i;

        /** Parsed value, or null when the text is not JSON (or is JSON null). */
        static Object tryParse(String text) {
            Json j = new Json();
            j.s = text;
            try {
                Object v = j.value();
                j.ws();
                return j.i == text.length() ? v : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        private Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{' || c == '[') {
                boolean obj = c == '{';
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                if (!peek(obj ? '}' : ']')) {
                    do {
                        if (obj) {
                            String k = str();
                            expect(':');
                            m.put(k, value());
                        } else {
                            l.add(value());
                        }
                    } while (peek(','));
                    expect(obj ? '}' : ']');
                }
                return obj ? m : l;
            }
            if (c == '"') {
                return str();
            }
            for (String lit : new String[] {"true", "false", "null"}) {
                if (s.startsWith(lit, i)) {
                    i += lit.length();
                    return lit.equals("null") ? null : Boolean.valueOf(lit);
                }
            }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String num = s.substring(start, i);  // empty -> NumberFormatException
            try {
                return Long.parseLong(num);
            } catch (NumberFormatException e) {
                return Double.parseDouble(num);
            }
        }

        private String str() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {  // throws when unterminated
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                int k = "bfnrt".indexOf(e);
                if (k >= 0) {
                    sb.append("\b\f\n\r\t".charAt(k));
                } else if (e == 'u') {
                    sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    sb.append(e);  // \" \\ \/
                }
            }
            return sb.toString();
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private boolean peek(char c) {
            ws();
            boolean hit = i < s.length() && s.charAt(i) == c;
            i += hit ? 1 : 0;
            return hit;
        }

        private void expect(char c) {
            if (!peek(c)) {
                throw new IllegalArgumentException("expected '" + c + "' at " + i);
            }
        }

        static StringBuilder write(Object v, StringBuilder sb) {
            if (v == null || v instanceof Boolean || v instanceof Number) {
                return sb.append(v);
            }
            if (v instanceof Map<?, ?> m) {
                sb.append('{');
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    write(String.valueOf(e.getKey()), sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ","));
                    write(e.getValue(), sb.append(':'));
                }
                return sb.append('}');
            }
            if (v instanceof List<?> l) {
                sb.append('[');
                for (Object o : l) {
                    write(o, sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ","));
                }
                return sb.append(']');
            }
            sb.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else {
                    sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return sb.append('"');
        }
    }
}
