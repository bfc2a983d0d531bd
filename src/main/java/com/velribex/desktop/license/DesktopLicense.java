/*
 * Decides whether the desktop app may run by combining a signed license key held in settings, a
 * local trial clock and flags pushed by a remote panel. status() is the central read: it checks
 * the block flag first, then a license bound to this machine's install code, then the trial
 * window, all measured on a clock that does not move backwards. refresh() posts a usage report,
 * and applyServer() writes the reply back as block state, revocations, new keys, a server-adjusted
 * trial end and any pending update. These land in the same "lic." settings keys that status() and
 * update() read, so server changes apply on the next call to either.
 */
package com.velribex.desktop.license;

import com.example.fredtechsystem.license.LicenseCrypto;
import com.velribex.desktop.db.Settings;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cliente de licencias de la app de escritorio: licencia firmada que se
 * valida localmente, prueba de 15 días ajustada con el reloj del
 * servidor, bloqueos/revocaciones que manda el panel y aviso de
 * actualización. El id del equipo sale del registro de Windows.
 */
public final class DesktopLicense {

    public static final String API = "https://licencias.example/api/api_velribex.php";
    public static final String WHATSAPP = "593990000000";
    public static final String WEB_PRECIOS = "https://licencias.example/velribex.php#precios";
    public static final String WEB_COMPRAR = "https://licencias.example/comprar.php?app=velribex&codigo=";

    public static final int TRIAL_DAYS = 15;

    /** Versión del .jar (version.properties). */
    public static final String VERSION = readVersion();
    /**
     * Version code used for comparisons; for example "1.4.2" goes ((0*100+1)*100+4)*100+2 = 10402.
     */
    public static final int VERSION_CODE = versionCode(VERSION);
    /**
     * Falls back to "1.2.0" when the resource is missing or unreadable, or when its value is not
     * one to three dot-separated numbers, so versionCode always gets digits.
     */
    static String readVersion() {
        try (InputStream in = DesktopLicense.class.getResourceAsStream("/com/velribex/desktop/version.properties")) {
            if (in != null) {
                Properties p = new Properties();
                p.load(in);
                String v = p.getProperty("version", "").trim();
                if (v.matches("\\d+(\\.\\d+){0,2}")) return v;
            }
        } catch (Exception ignored) { }
        return "1.2.0";
    }

    /** "1.4.2" → 10402. */
    static int versionCode(String v) {
        // Each part is assumed to fit in two decimal digits; a part of 100 or more carries into
        // the part on its left.
        String[] p = v.split("\\.");
        int code = 0;
        for (int i = 0; i < 3; i++) {
            int n = 0;
            // Missing or non-numeric parts count as 0, so "2" gives 20000.
            try { if (i < p.length) n = Integer.parseInt(p[i]); } catch (NumberFormatException ignored) { }
            code = code * 100 + n;
        }
        return code;
    }

    /**
     * One day in milliseconds, the unit for trial, expiry and offline arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Minimum gap between automatic server contacts, enforced in refreshIfDue.
     */
    private static final long REFRESH_EVERY = DAY / 4; // 6 h
    /**
     * Prefix of every settings key this class reads or writes.
     */
    private static final String P = "lic.";

    /**
     * Only ACTIVE and TRIAL allow use; see Status.canUse.
     */
    public enum State { ACTIVE, TRIAL, TRIAL_ENDED, EXPIRED, NEEDS_CHECK, BLOCKED }

    public static final class Status {
        public State state;
        public String plan = "";
        public String expires = "";
        public String client = "";
        public int daysLeft;
        public String message = "";

        public boolean canUse() { return state == State.ACTIVE || state == State.TRIAL; }

        public String shortText() {
            switch (state) {
                // daysLeft is -1 when the license has no usable expiry date, so no count is shown.
                case ACTIVE: return daysLeft >= 0
                        ? "Licencia " + plan + " (" + daysLeft + " días)" : "Licencia " + plan;
                case TRIAL: return "Prueba: " + daysLeft + (daysLeft == 1 ? " día" : " días");
                case TRIAL_ENDED: return "Prueba terminada";
                case EXPIRED: return "Licencia vencida";
                case NEEDS_CHECK: return "Conéctate a internet";
                default: return "Bloqueado";
            }
        }
    }

    /** Actualización vigente del panel. */
    public static final class Update {
        public String version = "";
        public String notes = "";
        public String url = "";
        public boolean mandatory;
    }

    /** null = no hay versión más nueva que la instalada. */
    public Update update() {
        int code;
        try {
            // An unreadable stored code means no update is offered.
            code = Integer.parseInt(settings.get(P + "upd.code", "0"));
        } catch (NumberFormatException e) {
            return null;
        }
        // Only a strictly newer code counts; applyServer stores "0" when the panel reports
        // nothing, and that never passes this test.
        if (code <= VERSION_CODE) return null;
        Update u = new Update();
        u.version = settings.get(P + "upd.version", "");
        u.notes = settings.get(P + "upd.notes", "");
        u.url = settings.get(P + "upd.url", "https://licencias.example/descargar-velribex.php?so=windows");
        u.mandatory = settings.getBool(P + "upd.mandatory", false);
        return u;
    }

    /** Licencia leída del token firmado. */
    static final class Lic {
        /**
         * Filled by parse() from the verified token's fields "i", "p", "v", "c" and "o".
         */
        String code, plan, expires, client;
        int offlineDays;
    }

    /**
     * Backing store for every piece of license state, under keys starting with P.
     */
    private final Settings settings;
    /** Inyectable; si es null se lee del registro de Windows. */
    private final String deviceId;

    /** Mensaje del último intento fallido de contactar al servidor
     *  ("" si salió bien). */
    private volatile String lastError = "";

    public DesktopLicense(Settings settings) {
        this(settings, null);
    }

    /**
     * A non-null deviceId replaces the registry lookup, which keeps the install code fixed for a
     * given id.
     */
    public DesktopLicense(Settings settings, String deviceId) {
        this.settings = settings;
        this.deviceId = deviceId;
    }

    /** Código de instalación de este equipo. */
    public String installCode() {
        // parse() compares a token's code with this value, so a key only validates on the machine
        // whose code it carries.
        return LicenseCrypto.installCode("win:" + deviceId());
    }

    /**
     * Resolution order: the injected id, then the registry GUID lowercased so letter case in the
     * output cannot change the code, then a stored random UUID.
     */
    private String deviceId() {
        if (deviceId != null) return deviceId;
        String guid = machineGuid();
        if (guid == null || guid.isEmpty()) {
            // Último recurso: un uuid propio guardado.
            String fb = settings.get(P + "fallbackId", null);
            if (fb == null) {
                fb = UUID.randomUUID().toString();
                // Stored so later calls and restarts reuse it; if the write fails, the next call
                // draws a fresh UUID and the install code changes.
                put(P + "fallbackId", fb);
            }
            return fb;
        }
        return guid.toLowerCase(Locale.ROOT);
    }

    /** HKLM\SOFTWARE\Microsoft\Cryptography\MachineGuid — por máquina.
     *  null si no se pudo leer. */
    static String machineGuid() {
        // On other systems this returns null, sending deviceId to the UUID path.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) return null;
        try {
            Process p = new ProcessBuilder("reg", "query",
                    "HKLM\\SOFTWARE\\Microsoft\\Cryptography", "/v", "MachineGuid")
                    .redirectErrorStream(true).start();
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    p.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = r.readLine()) != null) {
                    if (line.contains("MachineGuid")) {
                        // The matching output line holds the value name, its type and the value
                        // separated by whitespace, so the last token is the GUID.
                        String[] parts = line.trim().split("\\s+");
                        return parts[parts.length - 1];
                    }
                }
            }
        } catch (Exception ignored) { }
        return null;
    }

    // ── Reloj ──────────────────────────────────────────────────────────
    private long now() {
        // Returns the larger of the system clock and the highest time seen before, saving new
        // highs; with maxSeen 1000 and a clock reading 900 it returns 1000, so winding the clock
        // back cannot extend a trial or license.
        long t = System.currentTimeMillis();
        long max = getLong(P + "maxSeen");
        if (t > max) {
            put(P + "maxSeen", String.valueOf(t));
            return t;
        }
        return max;
    }

    private long firstRun(long now) {
        long f = getLong(P + "firstRun");
        // Zero means unset, so the first call without a valid license starts the trial clock.
        if (f == 0L) {
            f = now;
            put(P + "firstRun", String.valueOf(f));
        }
        return f;
    }

    // ── Estado ─────────────────────────────────────────────────────────
    public Status status() {
        long now = now();
        Status st = new Status();

        // The block flag wins over both a valid license and the trial.
        if (settings.getBool(P + "blocked", false)) {
            st.state = State.BLOCKED;
            st.message = settings.get(P + "blockMsg", "");
            return st;
        }

        // A missing key, a bad signature or a key for another machine all give null and fall
        // through to the trial path.
        Lic lic = parse(settings.get(P + "key", null), installCode());
        if (lic != null) {
            st.plan = lic.plan;
            st.expires = lic.expires;
            st.client = lic.client;
            if (!lic.expires.isEmpty()) {
                long end = endOfDay(lic.expires);
                // endOfDay returns 0 for an unparseable date; that case is treated as no expiry
                // and gives daysLeft -1.
                if (end > 0 && now > end) {
                    st.state = State.EXPIRED;
                    return st;
                }
                // Floors whole days, so 36 hours left shows 1.
                st.daysLeft = end > 0 ? (int) Math.max(0, (end - now) / DAY) : -1;
            } else {
                st.daysLeft = -1;
            }
            long lastOk = getLong(P + "lastOk");
            // The token sets how long the license works without a server confirmation, defaulting
            // to 30 days when that value is zero or negative; lastOk of 0 skips this check.
            int offline = lic.offlineDays > 0 ? lic.offlineDays : 30;
            if (lastOk > 0 && now - lastOk > offline * DAY) {
                st.state = State.NEEDS_CHECK;
                return st;
            }
            st.state = State.ACTIVE;
            return st;
        }

        // The trial ends at the earlier of the first local run plus TRIAL_DAYS and the end derived
        // from the server.
        long trialEnd = firstRun(now) + TRIAL_DAYS * DAY;
        long serverEnd = getLong(P + "serverTrialEnd");
        if (serverEnd > 0) trialEnd = Math.min(trialEnd, serverEnd);
        if (now >= trialEnd) {
            st.state = State.TRIAL_ENDED;
            return st;
        }
        st.state = State.TRIAL;
        // Rounds up with a floor of 1, so 1 hour left shows 1 day and 25 hours show 2.
        st.daysLeft = (int) Math.max(1L, (trialEnd - now + DAY - 1) / DAY);
        return st;
    }

    public boolean canUse() {
        return status().canUse();
    }

    /** "" si el último contacto con el servidor salió bien. */
    public String lastError() {
        return lastError;
    }

    // ── Token ──────────────────────────────────────────────────────────
    /** Valida firma y código. null si no sirve. */
    static Lic parse(String key, String myCode) {
        // A null result means the key failed verification or could not be read.
        String json = LicenseCrypto.verifiedJson(key);
        if (json == null) return null;
        try {
            JSONObject o = new JSONObject(json);
            Lic l = new Lic();
            l.code = o.optString("i");
            // Compared ignoring case against this machine's install code.
            if (!l.code.equalsIgnoreCase(myCode)) return null; // licencia de otra PC
            l.plan = o.optString("p");
            l.expires = o.optString("v");
            l.client = o.optString("c");
            // A token without "o" allows 30 offline days.
            l.offlineDays = o.optInt("o", 30);
            return l;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Last second of the given date in the default time zone, or 0 if the text does not parse.
     */
    private static long endOfDay(String ymd) {
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
                    .parse(ymd + " 23:59:59");
            return d != null ? d.getTime() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    /** Guarda una licencia tecleada a mano. null = aplicada. */
    public String applyKey(String key) {
        // Whitespace is removed so a key pasted across several lines still verifies.
        String clean = key == null ? "" : key.replaceAll("\\s+", "");
        // Checking the signature before the machine binding lets the two failures get different
        // messages.
        if (LicenseCrypto.verifiedJson(clean) == null) {
            return "La clave no es válida. Cópiala completa, desde FTL1-.";
        }
        if (parse(clean, installCode()) == null) {
            return "Esa clave es de otra PC. Pide la clave para el código " + installCode() + ".";
        }
        put(P + "key", clean);
        // Saving the key counts as a confirmation and starts the offline window.
        put(P + "lastOk", String.valueOf(System.currentTimeMillis()));
        return null;
    }

    // ── Servidor ───────────────────────────────────────────────────────
    public void refreshIfDue(boolean force, String businessName, String ruc,
                             String address, int invoices) {
        long last = getLong(P + "lastTry");
        // force skips the throttle; otherwise at most one attempt per REFRESH_EVERY measured from
        // the last attempt, successful or not.
        if (!force && System.currentTimeMillis() - last < REFRESH_EVERY) return;
        refresh(businessName, ruc, address, invoices);
    }

    /** Reporta al panel. Fallo de red = intento fallido (la prueba local
     *  sigue contando; la licencia vigente vale un tiempo offline). */
    public void refresh(String businessName, String ruc, String address, int invoices) {
        // Stamped before any network work, so failed attempts are throttled too.
        put(P + "lastTry", String.valueOf(System.currentTimeMillis()));
        HttpURLConnection con = null;
        try {
            String code = installCode();
            String key = settings.get(P + "key", "");
            // status() runs now() and, without a license, firstRun(), so reporting can itself
            // start the trial clock.
            Status st = status();
            JSONObject body = new JSONObject();
            body.put("codigo", code);
            body.put("empresa", nz(businessName));
            body.put("ruc", nz(ruc));
            body.put("direccion", nz(address));
            body.put("correo", "");
            body.put("equipo", computerName());
            body.put("windows", System.getProperty("os.name", "Windows")
                    + " " + System.getProperty("os.version", ""));
            body.put("version", VERSION);
            body.put("version_code", VERSION_CODE);
            body.put("licencia_estado", panelState(st.state));
            body.put("licencia_plan", st.plan);
            body.put("licencia_vence", st.expires);
            // Only a hash of the key is sent; applyServer matches the revocation list against the
            // same hash.
            body.put("licencia_hash", key.isEmpty() ? "" : LicenseCrypto.hash(key));
            body.put("facturas_total", invoices);

            con = (HttpURLConnection) new URL(API).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(20000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            con.setRequestProperty("X-Velribex-App", "velribex-windows");
            try (OutputStream os = con.getOutputStream()) {
                os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int http = con.getResponseCode();
            // On HTTP errors the error body is still parsed; a null stream reads as "{}", which
            // has no "ok" and so throws below.
            InputStream in = http >= 400 ? con.getErrorStream() : con.getInputStream();
            JSONObject r = new JSONObject(read(in));
            if (!r.optBoolean("ok")) {
                throw new IllegalStateException(r.optString("error", "Respuesta " + http));
            }
            applyServer(r, code, key);
            // Reached only after applyServer finishes without throwing.
            lastError = "";
        } catch (Exception ex) {
            // Fallo de red: la prueba local sigue contando.
            lastError = "No se pudo conectar con licencias.example. Revisa tu internet.";
        } finally {
            if (con != null) con.disconnect();
        }
    }

    void applyServer(JSONObject r, String code, String key) {
        long serverNow = parseServerTime(r.optString("hora"));
        long serverTrialEnd = parseServerTime(r.optString("prueba_fin"));
        if (serverNow > 0 && serverTrialEnd > 0) {
            // The remaining trial time is the difference of two server timestamps added to local
            // time, so a wrong local clock or time zone does not move the end; "hora" at 10:00
            // with "prueba_fin" three days later stores local now plus three days.
            long remaining = serverTrialEnd - serverNow;
            put(P + "serverTrialEnd", String.valueOf(System.currentTimeMillis() + remaining));
        }

        // Rewritten on every successful reply, so an unblock from the panel also takes effect.
        put(P + "blocked", r.optBoolean("bloqueada") ? "1" : "0");
        put(P + "blockMsg", r.optString("mensaje", ""));

        // Revocación: sin licencia vuelve a la prueba.
        JSONArray rev = r.optJSONArray("revocadas");
        // A revoked key is erased and the local copy cleared, so lastOk is not refreshed unless
        // the reply also carries a replacement.
        if (rev != null && !key.isEmpty()) {
            String h = LicenseCrypto.hash(key);
            for (int i = 0; i < rev.length(); i++) {
                if (h.equals(rev.optString(i))) {
                    put(P + "key", "");
                    key = "";
                }
            }
        }

        // Licencia entregada o renovada por el servidor; null o "" dejan
        // la actual.
        String nueva = r.isNull("licencia") ? "" : r.optString("licencia", "");
        // A delivered key is accepted only if it verifies and is bound to this machine's code.
        if (!nueva.isEmpty() && parse(nueva, code) != null) {
            put(P + "key", nueva);
            key = nueva;
        }
        // Refreshing lastOk resets the offline window checked in status().
        if (!key.isEmpty()) put(P + "lastOk", String.valueOf(System.currentTimeMillis()));

        // Actualización vigente.
        JSONObject up = r.optJSONObject("actualizacion");
        if (up != null) {
            put(P + "upd.code", String.valueOf(up.optInt("version_code", 0)));
            put(P + "upd.version", up.optString("version", ""));
            put(P + "upd.notes", up.optString("notas", ""));
            String url = up.optString("url", "");
            // Que una respuesta alterada no pueda mandar al usuario a un
            // sitio ajeno.
            put(P + "upd.url", url.startsWith("https://licencias.example/")
                    ? url : "https://licencias.example/descargar-velribex.php?so=windows");
            put(P + "upd.mandatory", up.optBoolean("obligatoria") ? "1" : "0");
        } else {
            // Clears any earlier pending update.
            put(P + "upd.code", "0"); // ya no hay versión pendiente
        }
    }

    /**
     * Values sent as "licencia_estado" in the report.
     */
    private static String panelState(State state) {
        switch (state) {
            case ACTIVE: return "activa";
            case TRIAL: return "prueba";
            case TRIAL_ENDED: return "prueba_vencida";
            case EXPIRED: return "vencida";
            case NEEDS_CHECK: return "sin_verificar";
            default: return "bloqueada";
        }
    }

    private static String computerName() {
        // "PC" is used when the environment variable is unset or empty.
        String n = System.getenv("COMPUTERNAME");
        return (n != null && !n.isEmpty() ? n : "PC") + " (Windows)";
    }

    /** Reloj del servidor ("yyyy-MM-dd HH:mm:ss") → epoch. */
    private static long parseServerTime(String v) {
        // Zero means unknown; applyServer adjusts the trial only when both timestamps are
        // positive.
        if (v == null || v.isEmpty()) return 0L;
        try {
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(v);
            return d != null ? d.getTime() : 0L;
        } catch (Exception e) {
            return 0L;
        }
    }

    private static String read(InputStream in) throws IOException {
        if (in == null) return "{}";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    private long getLong(String key) {
        // A missing or non-numeric value reads as 0, which callers treat as never set.
        try { return Long.parseLong(settings.get(key, "0")); } catch (NumberFormatException e) { return 0L; }
    }

    private void put(String key, String value) {
        // Write failures are dropped, so the caller continues and the value is simply not saved.
        try { settings.put(key, value); } catch (Exception ignored) { }
    }

    private static String nz(String v) { return v == null ? "" : v; }
}
