package com.velribex.desktop.cloud;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente mínimo de Firestore (REST v1) para ESCRITORIO — sin el SDK de
 * Android. Autenticación por ID token obtenido de {@link Tokens}.
 */
public final class Firestore {

  /** Fuente de ID tokens. */
  public interface Tokens {
    /**
     * Called by call() for every HTTP request, so it runs many times. If it throws, the request is
     * abandoned before anything is sent.
     */
    String idToken() throws IOException;
  }

  /** Timestamp Firestore. Orden cronológico real (seg + nanos). */
  public static final class Ts implements Comparable<Ts> {
    /**
     * Whole seconds since the Unix epoch, which may be negative.
     */
    public final long seconds;
    /**
     * Fraction within the second; parse and ofMillis keep it in 0..999_999_999.
     */
    public final int nanos;

    public Ts(long seconds, int nanos) {
      this.seconds = seconds;
      this.nanos = nanos;
    }

    /**
     * Accepts the ISO-8601 instant strings Firestore returns as timestampValue; Instant.parse
     * throws DateTimeParseException on anything else.
     */
    public static Ts parse(String rfc3339) {
      Instant i = Instant.parse(rfc3339);
      return new Ts(i.getEpochSecond(), i.getNano());
    }

    /**
     * floorDiv and floorMod keep nanos non-negative before the epoch. For example, ms = -1 gives
     * seconds -1 and nanos 999_000_000, while plain division would give 0 and -1_000_000.
     */
    public static Ts ofMillis(long ms) {
      return new Ts(Math.floorDiv(ms, 1000), Math.floorMod(ms, 1000) * 1_000_000);
    }

    /**
     * Truncates to whole milliseconds, so seconds 5 and nanos 1_500_000 give 5001. Values built by
     * ofMillis come back unchanged.
     */
    public long millis() {
      return seconds * 1000 + nanos / 1_000_000;
    }

    /**
     * The ISO-8601 text is also what encode sends as timestampValue.
     */
    @Override public String toString() { return Instant.ofEpochSecond(seconds, nanos).toString(); }

    /**
     * Seconds decide first and nanos only break ties, which is chronological while nanos stays in
     * its normal range.
     */
    @Override public int compareTo(Ts o) {
      return seconds != o.seconds ? Long.compare(seconds, o.seconds)
          : Integer.compare(nanos, o.nanos);
    }

    /**
     * Equality follows compareTo, and hashCode uses the same two fields, so equal instants match
     * in hashed collections.
     */
    @Override public boolean equals(Object o) {
      return o instanceof Ts && compareTo((Ts) o) == 0;
    }

    @Override public int hashCode() { return Long.hashCode(seconds) * 31 + nanos; }
  }

  /** Documento: ruta relativa a {@link #root()}, id y mapa de campos. */
  public static final class Doc {
    /**
     * The last path segment: "customers/abc" gives "abc", and a path with no slash is its own id.
     */
    public final String id;
    public final String path;
    /**
     * Values as produced by decode: String, Long, Double, Boolean, Ts, byte[], nested Map, List or
     * null.
     */
    public final Map<String, Object> data;

    Doc(String path, Map<String, Object> data) {
      this.path = path;
      this.id = path.substring(path.lastIndexOf('/') + 1);
      this.data = data;
    }

    /**
     * Returns null both when the field is missing and when it holds a non-string value.
     */
    public String str(String field) {
      Object v = data.get(field);
      return v instanceof String ? (String) v : null;
    }

    /**
     * Same rule as str: a missing or non-timestamp field gives null.
     */
    public Ts ts(String field) {
      Object v = data.get(field);
      return v instanceof Ts ? (Ts) v : null;
    }
  }

  /** Escritura. mask = máscara exacta; merge=true sin mask = todos los campos dados;
   *  serverTime = campos a REQUEST_TIME (timestamp del servidor). */
  public static final class Write {
    final String path;
    final Map<String, Object> fields;
    final boolean merge;
    /**
     * Fields set to the server's request time. commit leaves them out of the sent fields and out
     * of the automatic mask.
     */
    final List<String> serverTime = new ArrayList<>();
    /**
     * When set, this is sent verbatim as updateMask and overrides merge. commit does not quote
     * these entries, so they must already be valid field paths.
     */
    List<String> mask;

    public Write(String path, Map<String, Object> fields, boolean merge) {
      this.path = path;
      this.fields = fields;
      this.merge = merge;
    }

    public Write mask(List<String> paths) { this.mask = paths; return this; }

    /**
     * Can be called repeatedly to add several server-time fields, and returns this for chaining.
     */
    public Write serverTime(String field) { this.serverTime.add(field); return this; }
  }

  /** Error HTTP de Firestore, con el status RPC ("PERMISSION_DENIED", …). */
  public static final class FirestoreException extends IOException {
    /**
     * The HTTP status code. status holds the RPC status parsed from the error body, or "" if none
     * was found.
     */
    public final int http;
    public final String status;

    FirestoreException(int http, String status, String message) {
      super(message);
      this.http = http;
      this.status = status;
    }

    /**
     * True on HTTP 403 even when the body had no status, and on PERMISSION_DENIED whatever the
     * code.
     */
    public boolean denied() { return http == 403 || "PERMISSION_DENIED".equals(status); }
  }

  /** Base de la API. */
  static String api = System.getProperty("firestore.api", "https://firestore.googleapis.com/v1/");

  private final String project;
  private final Tokens tokens;

  public Firestore(String project, Tokens tokens) {
    this.project = project;
    this.tokens = tokens;
  }

  /** Raíz REST de los documentos del proyecto. */
  public String root() {
    // Points at the "(default)" database. Relative paths are appended after a slash.
    return "projects/" + project + "/databases/(default)/documents";
  }

  /** Documento por ruta relativa; null si no existe. */
  public Doc get(String path) throws IOException {
    // Only a 404 turns into null. Any other FirestoreException or IOException propagates.
    try {
      JSONObject o = new JSONObject(call("GET", root() + "/" + path, null));
      return toDoc(o);
    } catch (FirestoreException e) {
      if (e.http == 404) return null;
      throw e;
    }
  }

  /** structuredQuery contra la colección padre (null = raíz de documentos). */
  public List<Doc> runQuery(String parent, JSONObject query) throws IOException {
    // A null or empty parent queries from the database root. Otherwise parent is a document path
    // whose subcollection is queried.
    String base = parent == null || parent.isEmpty() ? root() : root() + "/" + parent;
    // runQuery answers with a JSON array, one entry per result.
    JSONArray arr = new JSONArray(
        call("POST", base + ":runQuery", new JSONObject().put("structuredQuery", query).toString()));
    List<Doc> out = new ArrayList<>();
    for (int i = 0; i < arr.length(); i++) {
      // Entries without a "document" key are skipped; the server can send entries that carry only
      // a readTime. A query with no matches therefore gives an empty list.
      JSONObject d = arr.getJSONObject(i).optJSONObject("document");
      if (d != null) out.add(toDoc(d));
    }
    return out;
  }

  /** Docs con field > after, ascendente por field, max limit. */
  public List<Doc> changedSince(String parent, String collection, String field, Ts after, int limit)
      throws IOException {
    // A strict greater-than filter plus ascending order on the same field lets a caller page
    // forward by passing the last returned value as after. limit caps each page.
    JSONObject q = new JSONObject()
        .put("from", new JSONArray().put(new JSONObject().put("collectionId", collection)))
        .put("where", new JSONObject().put("fieldFilter", new JSONObject()
            .put("field", new JSONObject().put("fieldPath", field))
            .put("op", "GREATER_THAN").put("value", encode(after))))
        .put("orderBy", new JSONArray().put(new JSONObject()
            .put("field", new JSONObject().put("fieldPath", field))
            .put("direction", "ASCENDING")))
        .put("limit", limit);
    return runQuery(parent, q);
  }

  /** Docs de la colección con campo == value. */
  public List<Doc> where(String parent, String collection, String field, Object value,
      int limit) throws IOException {
    // Equality is tested on the encoded value, so Integer 5 and Long 5 both become integerValue
    // "5" and match the same documents. No order is requested.
    JSONObject q = new JSONObject()
        .put("from", new JSONArray().put(new JSONObject().put("collectionId", collection)))
        .put("where", new JSONObject().put("fieldFilter", new JSONObject()
            .put("field", new JSONObject().put("fieldPath", field))
            .put("op", "EQUAL").put("value", encode(value))))
        .put("limit", limit);
    return runQuery(parent, q);
  }

  /** Docs de la colección padre, sin orden ni filtro. */
  public List<Doc> list(String parent, String collection, int limit) throws IOException {
    JSONObject q = new JSONObject()
        .put("from", new JSONArray().put(new JSONObject().put("collectionId", collection)))
        .put("limit", limit);
    return runQuery(parent, q);
  }

  /** Commit en lote. */
  public void commit(List<Write> writes) throws IOException {
    // An empty batch sends no request at all.
    if (writes.isEmpty()) return;
    JSONArray arr = new JSONArray();
    for (Write w : writes) {
      JSONObject fields = new JSONObject();
      List<String> mask = new ArrayList<>();
      for (Map.Entry<String, Object> e : w.fields.entrySet()) {
        // A server-time field is skipped even when a value was given, so only the transform sets
        // it.
        if (w.serverTime.contains(e.getKey())) continue;
        fields.put(e.getKey(), encode(e.getValue()));
        // The automatic mask collects the quoted name of every sent field. It is used only when
        // merge is true and no explicit mask was set.
        mask.add(quote(e.getKey()));
      }
      JSONObject write = new JSONObject().put("update",
          new JSONObject().put("name", root() + "/" + w.path).put("fields", fields));
      // There are three cases. An explicit mask wins. merge without a mask touches only the given
      // fields. Without either, no updateMask is sent, so the stored document is replaced by
      // exactly these fields plus any server-time transforms.
      if (w.mask != null) {
        write.put("updateMask", new JSONObject().put("fieldPaths", new JSONArray(w.mask)));
      } else if (w.merge) {
        write.put("updateMask", new JSONObject().put("fieldPaths", new JSONArray(mask)));
      }
      // Each transform is attached to the same write as its update.
      if (!w.serverTime.isEmpty()) {
        JSONArray tr = new JSONArray();
        for (String f : w.serverTime) {
          tr.put(new JSONObject().put("fieldPath", quote(f)).put("setToServerValue", "REQUEST_TIME"));
        }
        write.put("updateTransforms", tr);
      }
      arr.put(write);
    }
    // All writes travel in one commit request, so an error response fails the whole batch with one
    // FirestoreException.
    call("POST", root() + ":commit", new JSONObject().put("writes", arr).toString());
  }

  /** Field path backticked solo si contiene caracteres especiales. */
  static String quote(String field) {
    // Simple identifiers pass unchanged. Anything else, such as "a.b" or "my-field", is wrapped in
    // backticks with backslashes and backticks escaped, so a dot is not read as a nested path.
    if (field.matches("[A-Za-z_][A-Za-z0-9_]*")) return field;
    return "`" + field.replace("\\", "\\\\").replace("`", "\\`") + "`";
  }

  /** Valor Java → tipo Firestore JSON. */
  static JSONObject encode(Object v) {
    JSONObject o = new JSONObject();
    // Boolean is checked before the numeric types. Any type not listed, including String and
    // BigDecimal, falls through to stringValue via String.valueOf.
    if (v == null) o.put("nullValue", JSONObject.NULL);
    else if (v instanceof Boolean) o.put("booleanValue", v);
    else if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
      // The integer goes out as a decimal string, so Integer 42 becomes "42". decode turns it back
      // into a Long, not an Integer.
      o.put("integerValue", String.valueOf(((Number) v).longValue()));
    } else if (v instanceof Double || v instanceof Float) o.put("doubleValue", ((Number) v).doubleValue());
    else if (v instanceof Ts) o.put("timestampValue", v.toString());
    else if (v instanceof byte[]) o.put("bytesValue", Base64.getEncoder().encodeToString((byte[]) v));
    else if (v instanceof Map) {
      // Map keys become strings via String.valueOf, and each value is encoded recursively.
      JSONObject f = new JSONObject();
      for (Map.Entry<?, ?> e : (Set<Map.Entry<?, ?>>) ((Map) v).entrySet()) {
        f.put(String.valueOf(e.getKey()), encode(e.getValue()));
      }
      o.put("mapValue", new JSONObject().put("fields", f));
    } else if (v instanceof List) {
      // Each list element is encoded recursively, in list order.
      JSONArray a = new JSONArray();
      for (Object x : (List<?>) v) a.put(encode(x));
      o.put("arrayValue", new JSONObject().put("values", a));
    } else o.put("stringValue", String.valueOf(v));
    return o;
  }

  /** Tipo Firestore JSON → valor Java. */
  static Object decode(JSONObject v) {
    // Keys are checked in a fixed order and the first match wins. Integers always come back as
    // Long, and both stringValue and referenceValue come back as String.
    if (v.has("stringValue")) return v.getString("stringValue");
    if (v.has("integerValue")) return Long.parseLong(String.valueOf(v.get("integerValue")));
    if (v.has("doubleValue")) return v.getDouble("doubleValue");
    if (v.has("booleanValue")) return v.getBoolean("booleanValue");
    if (v.has("timestampValue")) return Ts.parse(v.getString("timestampValue"));
    // An empty map may arrive without "fields"; fields(null) then returns an empty map.
    if (v.has("mapValue")) return fields(v.getJSONObject("mapValue").optJSONObject("fields"));
    if (v.has("arrayValue")) {
      List<Object> out = new ArrayList<>();
      JSONArray a = v.getJSONObject("arrayValue").optJSONArray("values");
      // Likewise, an empty array has no "values" and decodes to an empty list.
      if (a != null) for (int i = 0; i < a.length(); i++) out.add(decode(a.getJSONObject(i)));
      return out;
    }
    if (v.has("bytesValue")) return Base64.getDecoder().decode(v.getString("bytesValue"));
    if (v.has("referenceValue")) return v.getString("referenceValue");
    return null; // nullValue y tipos no soportados
  }

  /** Mapa de campos REST → mapa Java. */
  static Map<String, Object> fields(JSONObject f) {
    // LinkedHashMap keeps keys in the order the JSON object's iterator yields them.
    Map<String, Object> m = new LinkedHashMap<>();
    // A null input, as for a document with no fields, gives an empty mutable map.
    if (f == null) return m;
    Iterator<String> it = f.keys();
    while (it.hasNext()) {
      String k = it.next();
      m.put(k, decode(f.getJSONObject(k)));
    }
    return m;
  }

  private Doc toDoc(JSONObject d) {
    String name = d.getString("name");
    String prefix = root() + "/";
    // Names under this project's root become relative paths. Any other name is kept whole.
    String path = name.startsWith(prefix) ? name.substring(prefix.length()) : name;
    return new Doc(path, fields(d.optJSONObject("fields")));
  }

  private String call(String method, String path, String body) throws IOException {
    // The api base ends with "/" and every path starts with "projects/", so together they form the
    // full URL.
    HttpURLConnection con = (HttpURLConnection) new URL(api + path).openConnection();
    try {
      // Allows 15 s to connect and 30 s for each read.
      con.setConnectTimeout(15000);
      con.setReadTimeout(30000);
      con.setRequestMethod(method);
      // A fresh token is requested on every call.
      con.setRequestProperty("Authorization", "Bearer " + tokens.idToken());
      // Only requests with a body set Content-Type and write output. get passes null and so sends
      // a plain GET.
      if (body != null) {
        con.setDoOutput(true);
        con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream os = con.getOutputStream()) {
          os.write(body.getBytes(StandardCharsets.UTF_8));
        }
      }
      // getResponseCode sends the request if it has not gone out yet.
      int code = con.getResponseCode();
      // An error response's body comes on the error stream, which can be null; read turns null
      // into "".
      String text = read(code >= 400 ? con.getErrorStream() : con.getInputStream());
      if (code >= 400) {
        String status = "", msg = "Error " + code;
        try {
          // runQuery errors can come back as a JSON array, so its first element is used.
          JSONObject o = text.trim().startsWith("[") ? new JSONArray(text).getJSONObject(0)
              : new JSONObject(text);
          JSONObject err = o.optJSONObject("error");
          if (err != null) {
            status = err.optString("status", "");
            msg = err.optString("message", msg);
          }
        } catch (Exception ignored) {
          // cuerpo no JSON → mensaje genérico por código HTTP
        }
        // A 403 whose JSON body has status PERMISSION_DENIED gives FirestoreException(403,
        // "PERMISSION_DENIED", server message). A non-JSON body gives status "" and message "Error
        // 403".
        throw new FirestoreException(code, status, msg);
      }
      return text;
    } finally {
      // Runs after both success and failure.
      con.disconnect();
    }
  }

  static String read(InputStream in) throws IOException {
    // Closes the stream when done and decodes the collected bytes as UTF-8.
    if (in == null) return "";
    try (InputStream i = in) {
      ByteArrayOutputStream b = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int n;
      while ((n = i.read(buf)) > 0) b.write(buf, 0, n);
      return b.toString(StandardCharsets.UTF_8);
    }
  }
}
