/*
 * All sign-in and document state lives in memory on one loopback server and is lost when it stops,
 * and its tokens are opaque random strings that only this server recognises.
 */
package com.velribex.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for Google sign-in and for Firestore's REST API, on loopback.
 *
 * <p>Sign-in: the authorisation page answers at once for the one account the stand-in was
 * started with and redirects to the loopback address it was given; the token endpoints turn the
 * code into ID and refresh tokens for that account and refresh them.
 *
 * <p>Firestore: documents are kept in memory while it runs, seeded from a JSON file (path →
 * plain JSON fields; "@ts:" strings become timestamps). It serves get, runQuery (one field
 * filter EQUAL or GREATER_THAN, one orderBy, limit) and commit (update with updateMask, dotted
 * and back-quoted field paths, REQUEST_TIME transforms), and refuses calls without a live ID
 * token as Firestore does.
 */
public final class CloudStub {

    static final String ROOT_PREFIX = "/v1/projects/";
    private final HttpServer server;
    private final String uid, email;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    /** ID token → expiry in ms. */
    private final Map<String, Long> idTokens = new ConcurrentHashMap<>();
    /** Full document name → Firestore-encoded fields. */
    final Map<String, JSONObject> docs = new TreeMap<>();
    private Instant lastCommit = Instant.EPOCH;
    /** Lifetime of the ID tokens it gives. */
    private static final long ID_TOKEN_SECONDS = 3600;

    public CloudStub(int port, String uid, String email, Path seed) throws IOException {
        this.uid = uid;
        this.email = email;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/auth/", this::auth);
        server.createContext("/v1/", this::firestore);
        server.start();
        if (seed != null) {
            JSONObject s = new JSONObject(Files.readString(seed));
            for (String path : s.keySet()) {
                // Seeded documents always go under this fixed project path, so a client must
                // request that same project id to see them.
                docs.put("projects/YOUR_FIREBASE_PROJECT_ID/databases/(default)/documents/" + path,
                        encodeFields(s.getJSONObject(path)));
            }
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** Base for the cloud.auth property. */
    public String authBase() { return "http://127.0.0.1:" + port() + "/auth/"; }

    /** Base for the firestore.api property. */
    public String firestoreBase() { return "http://127.0.0.1:" + port() + "/v1/"; }

    // ── sign-in ─────────────────────────────────────────────────────────

    private void auth(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/auth/".length());
        if (path.equals("o/oauth2/v2/auth")) {
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String code = UUID.randomUUID().toString();
            // The code_challenge is stored but never compared with a code_verifier at the token
            // endpoint, unlike Google, which rejects a PKCE exchange whose verifier does not
            // match.
            codes.put(code, q.getOrDefault("code_challenge", ""));
            // Redirects at once with no sign-in or consent page and sends the code to whatever
            // redirect_uri was given, unlike Google, which only redirects to a registered address.
            ex.getResponseHeaders().set("Location", q.get("redirect_uri") + "?state="
                    + q.get("state") + "&code=" + code);
            ex.sendResponseHeaders(302, -1);
            ex.close();
            return;
        }
        String body = SriStub.body(ex.getRequestBody());
        if (path.equals("token")) {                       // Google: code → Google ID token
            Map<String, String> f = form(body);
            if (codes.remove(f.getOrDefault("code", "")) == null) { error(ex, 400, "INVALID_GRANT", "invalid_grant"); return; }
            // The ID token is the plain string "google." plus the uid, not a signed JWT as Google
            // returns.
            json(ex, 200, new JSONObject().put("id_token", "google." + uid).put("expires_in", 3600));
        } else if (path.equals("v1/accounts:signInWithIdp")) {   // Google ID token → Firebase session
            // Only looks for that token string inside postBody, while Firebase verifies the
            // provider's token.
            if (!new JSONObject(body).getString("postBody").contains("id_token=google." + uid)) {
                error(ex, 400, "INVALID_IDP_RESPONSE", "INVALID_IDP_RESPONSE"); return;
            }
            String refresh = UUID.randomUUID().toString();
            refreshTokens.put(refresh, uid);
            json(ex, 200, new JSONObject().put("localId", uid).put("email", email)
                    .put("idToken", issue()).put("refreshToken", refresh).put("expiresIn", String.valueOf(ID_TOKEN_SECONDS)));
        } else if (path.equals("v1/token")) {             // refresh
            String refresh = form(body).getOrDefault("refresh_token", "");
            if (!refreshTokens.containsKey(refresh)) { error(ex, 400, "INVALID_REFRESH_TOKEN", "INVALID_REFRESH_TOKEN"); return; }
            json(ex, 200, new JSONObject().put("id_token", issue()).put("refresh_token", refresh)
                    .put("expires_in", String.valueOf(ID_TOKEN_SECONDS)).put("user_id", uid));
        } else {
            error(ex, 404, "NOT_FOUND", "no such endpoint");
        }
    }

    /** Ends every session: refresh tokens and ID tokens stop working. */
    public void revokeSessions() {
        refreshTokens.clear();
        idTokens.clear();
    }

    private String issue() {
        String t = "id." + UUID.randomUUID();
        idTokens.put(t, System.currentTimeMillis() + ID_TOKEN_SECONDS * 1000);
        return t;
    }

    // ── Firestore ───────────────────────────────────────────────────────

    private void firestore(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Long exp = auth == null ? null : idTokens.get(auth.replace("Bearer ", ""));
        if (exp == null || exp < System.currentTimeMillis()) {
            error(ex, 401, "UNAUTHENTICATED", "Request had invalid authentication credentials.");
            return;
        }
        String raw = ex.getRequestURI().getRawPath();
        String path = URLDecoder.decode(raw.substring("/v1/".length()), StandardCharsets.UTF_8);
        try {
            synchronized (this) {
                if ("GET".equals(ex.getRequestMethod())) {
                    JSONObject f = docs.get(path);
                    if (f == null) error(ex, 404, "NOT_FOUND", "Document \"" + path + "\" not found.");
                    else json(ex, 200, new JSONObject().put("name", path).put("fields", f));
                } else if (path.endsWith(":runQuery")) {
                    JSONObject q = new JSONObject(SriStub.body(ex.getRequestBody())).getJSONObject("structuredQuery");
                    json(ex, 200, runQuery(path.substring(0, path.length() - ":runQuery".length()), q));
                } else if (path.endsWith(":commit")) {
                    json(ex, 200, commit(new JSONObject(SriStub.body(ex.getRequestBody())).getJSONArray("writes")));
                } else {
                    error(ex, 404, "NOT_FOUND", "Unknown call");
                }
            }
        } catch (IllegalArgumentException | org.json.JSONException e) {
            error(ex, 400, "INVALID_ARGUMENT", String.valueOf(e.getMessage()));
        }
    }

    private JSONArray runQuery(String parent, JSONObject q) {
        String collection = q.getJSONArray("from").getJSONObject(0).getString("collectionId");
        String prefix = parent + "/" + collection + "/";
        JSONObject filter = q.has("where") ? q.getJSONObject("where").getJSONObject("fieldFilter") : null;
        // Only the first orderBy entry is used, and any further ones are ignored, whereas
        // Firestore sorts by all of them.
        JSONObject order = q.has("orderBy") ? q.getJSONArray("orderBy").getJSONObject(0) : null;
        List<Map.Entry<String, JSONObject>> hits = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : docs.entrySet()) {
            if (!e.getKey().startsWith(prefix) || e.getKey().substring(prefix.length()).contains("/")) continue;
            if (filter != null) {
                Object v = get(e.getValue(), filter.getJSONObject("field").getString("fieldPath"));
                if (v == null) continue;
                int c = compare((JSONObject) v, filter.getJSONObject("value"));
                String op = filter.getString("op");
                // Any operator other than EQUAL or GREATER_THAN throws and becomes a 400, while
                // Firestore also supports LESS_THAN, IN, ARRAY_CONTAINS and others.
                if (op.equals("EQUAL") ? c != 0 : op.equals("GREATER_THAN") ? c <= 0 : true) {
                    if (!op.equals("EQUAL") && !op.equals("GREATER_THAN")) throw new IllegalArgumentException("op " + op);
                    continue;
                }
            }
            if (order != null && get(e.getValue(), order.getJSONObject("field").getString("fieldPath")) == null) continue;
            hits.add(e);
        }
        if (order != null) {
            String f = order.getJSONObject("field").getString("fieldPath");
            Comparator<Map.Entry<String, JSONObject>> cmp =
                    (a, b) -> compare((JSONObject) get(a.getValue(), f), (JSONObject) get(b.getValue(), f));
            hits.sort("DESCENDING".equals(order.optString("direction")) ? cmp.reversed() : cmp);
        }
        int limit = q.optInt("limit", Integer.MAX_VALUE);
        JSONArray out = new JSONArray();
        for (Map.Entry<String, JSONObject> e : hits.subList(0, Math.min(limit, hits.size()))) {
            out.put(new JSONObject().put("document", new JSONObject().put("name", e.getKey()).put("fields", e.getValue()))
                    .put("readTime", Instant.now().toString()));
        }
        if (out.isEmpty()) out.put(new JSONObject().put("readTime", Instant.now().toString()));
        return out;
    }

    private JSONObject commit(JSONArray writes) {
        Instant now = Instant.now();
        // Commit times only go forward, so "su > cursor" never misses a write.
        if (!now.isAfter(lastCommit)) now = lastCommit.plusNanos(1000);
        lastCommit = now;
        JSONArray results = new JSONArray();
        for (int i = 0; i < writes.length(); i++) {
            JSONObject w = writes.getJSONObject(i);
            // Every write must be an update; a delete write has no "update" object and fails with
            // a 400, unlike Firestore.
            JSONObject upd = w.getJSONObject("update");
            String name = upd.getString("name");
            JSONObject given = upd.optJSONObject("fields");
            if (given == null) given = new JSONObject();
            JSONObject target;
            if (w.has("updateMask")) {
                target = docs.containsKey(name) ? docs.get(name) : new JSONObject();
                JSONArray mask = w.getJSONObject("updateMask").getJSONArray("fieldPaths");
                for (int m = 0; m < mask.length(); m++) {
                    List<String> p = fieldPath(mask.getString(m));
                    Object v = get(given, p);
                    if (v == null) remove(target, p); else set(target, p, v);
                }
            } else {
                target = new JSONObject(given.toString());
            }
            JSONArray tr = w.optJSONArray("updateTransforms");
            for (int t = 0; tr != null && t < tr.length(); t++) {
                JSONObject x = tr.getJSONObject(t);
                // Only REQUEST_TIME is accepted, so increment or array transforms that Firestore
                // supports are refused here with a 400.
                if (!"REQUEST_TIME".equals(x.optString("setToServerValue"))) throw new IllegalArgumentException("transform");
                set(target, fieldPath(x.getString("fieldPath")), new JSONObject().put("timestampValue", now.toString()));
            }
            docs.put(name, target);
            results.put(new JSONObject().put("updateTime", now.toString()));
        }
        return new JSONObject().put("writeResults", results).put("commitTime", now.toString());
    }

    /** "a.b", "`x.y`.z" → segments. */
    static List<String> fieldPath(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quoted && c == '\\' && i + 1 < s.length()) cur.append(s.charAt(++i));
            else if (c == '`') quoted = !quoted;
            else if (c == '.' && !quoted) { out.add(cur.toString()); cur.setLength(0); }
            else cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }

    private static Object get(JSONObject fields, String path) { return get(fields, fieldPath(path)); }

    private static Object get(JSONObject fields, List<String> p) {
        JSONObject cur = fields;
        for (int i = 0; i < p.size(); i++) {
            JSONObject v = cur.optJSONObject(p.get(i));
            if (v == null) return null;
            if (i == p.size() - 1) return v;
            JSONObject map = v.optJSONObject("mapValue");
            if (map == null) return null;
            cur = map.optJSONObject("fields");
            if (cur == null) return null;
        }
        return null;
    }

    private static JSONObject parentOf(JSONObject fields, List<String> p, boolean create) {
        JSONObject cur = fields;
        for (String seg : p.subList(0, p.size() - 1)) {
            JSONObject v = cur.optJSONObject(seg);
            if (v == null || !v.has("mapValue")) {
                if (!create) return null;
                v = new JSONObject().put("mapValue", new JSONObject().put("fields", new JSONObject()));
                cur.put(seg, v);
            }
            JSONObject map = v.getJSONObject("mapValue");
            if (!map.has("fields")) map.put("fields", new JSONObject());
            cur = map.getJSONObject("fields");
        }
        return cur;
    }

    private static void set(JSONObject fields, List<String> p, Object v) {
        parentOf(fields, p, true).put(p.get(p.size() - 1), v);
    }

    private static void remove(JSONObject fields, List<String> p) {
        JSONObject parent = parentOf(fields, p, false);
        if (parent != null) parent.remove(p.get(p.size() - 1));
    }

    /** Order of Firestore values of the same kind (numbers, strings, timestamps, booleans). */
    private static int compare(JSONObject a, JSONObject b) {
        if (a.has("timestampValue") && b.has("timestampValue"))
            return Instant.parse(a.getString("timestampValue")).compareTo(Instant.parse(b.getString("timestampValue")));
        if (a.has("stringValue") && b.has("stringValue")) return a.getString("stringValue").compareTo(b.getString("stringValue"));
        if (a.has("booleanValue") && b.has("booleanValue")) return Boolean.compare(a.getBoolean("booleanValue"), b.getBoolean("booleanValue"));
        Double x = number(a), y = number(b);
        if (x != null && y != null) return Double.compare(x, y);
        // Values of different kinds sort by the name of their value key, so a stringValue sorts
        // before a timestampValue, while Firestore's fixed type order puts timestamps before
        // strings.
        return a.keys().next().compareTo(b.keys().next());   // different kinds: by type name
    }

    private static Double number(JSONObject v) {
        if (v.has("integerValue")) return Double.parseDouble(String.valueOf(v.get("integerValue")));
        if (v.has("doubleValue")) return v.getDouble("doubleValue");
        return null;
    }

    // ── seed file ↔ Firestore values ───────────────────────────────────

    static JSONObject encodeFields(JSONObject plain) {
        JSONObject f = new JSONObject();
        for (String k : plain.keySet()) f.put(k, encode(plain.get(k)));
        return f;
    }

    private static JSONObject encode(Object v) {
        if (v == null || v == JSONObject.NULL) return new JSONObject().put("nullValue", JSONObject.NULL);
        if (v instanceof Boolean) return new JSONObject().put("booleanValue", v);
        if (v instanceof Integer || v instanceof Long) return new JSONObject().put("integerValue", String.valueOf(v));
        if (v instanceof Number) return new JSONObject().put("doubleValue", ((Number) v).doubleValue());
        if (v instanceof JSONObject) return new JSONObject().put("mapValue", new JSONObject().put("fields", encodeFields((JSONObject) v)));
        if (v instanceof JSONArray) {
            JSONArray a = new JSONArray();
            for (Object o : (JSONArray) v) a.put(encode(o));
            return new JSONObject().put("arrayValue", new JSONObject().put("values", a));
        }
        String s = String.valueOf(v);
        if (s.startsWith("@ts:")) return new JSONObject().put("timestampValue", s.substring(4));
        return new JSONObject().put("stringValue", s);
    }

    // ── HTTP helpers ────────────────────────────────────────────────────

    /** a=1&b=2 (query or form body) → decoded map. */
    static Map<String, String> form(String s) {
        Map<String, String> m = new TreeMap<>();
        if (s == null) return m;
        for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (i > 0) m.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static void json(HttpExchange ex, int code, Object body) throws IOException {
        SriStub.send(ex, code, "application/json; charset=utf-8", body.toString());
    }

    private static void error(HttpExchange ex, int code, String status, String message) throws IOException {
        json(ex, code, new JSONObject().put("error", new JSONObject()
                .put("code", code).put("message", message).put("status", status)));
    }
}
