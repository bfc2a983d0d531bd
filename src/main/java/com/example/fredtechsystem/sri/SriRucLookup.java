/*
 * Looks up a taxpayer on the SRI catastro. fetch makes two GETs through get, one for the
 * consolidated taxpayer record and one for its establishments, then hands both bodies to parse.
 * parse builds a Result without any network access. A failed establishments request degrades to an
 * empty list, but a failed taxpayer request or an unparseable response ends in LookupException.
 */
package com.example.fredtechsystem.sri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Looks up a taxpayer on the SRI's public taxpayer registry (catastro) through
 * its REST JSON service. Only the RUC travels as a parameter.
 */
public final class SriRucLookup {

    /**
     * Read once when the class loads; the system property overrides the default. Paths are
     * appended directly, so the value must end with a slash.
     */
    private static final String BASE = System.getProperty("sri.catastro",
            "https://srienlinea.sri.gob.ec/sri-catastro-sujeto-servicio-internet/rest/");

    /**
     * Applies separately to connect and read on each of the two requests, so one fetch can take
     * longer than this.
     */
    private static final int TIMEOUT_MS = 15000;

    private SriRucLookup() {
    }

    /**
     * Carries only a user-facing message; the underlying cause is not attached.
     */
    public static final class LookupException extends Exception {
        public LookupException(String message) {
            super(message);
        }
    }

    /**
     * Every String field starts empty, and parse fills them through str, which never returns null.
     */
    public static final class Result {
        public String ruc = "";
        public String razonSocial = "";
        public String estado = "";            // ACTIVO / INACTIVO
        public String regimenText = "";       // raw SRI label
        public String actividad = "";
        /** RUC classification the app cares about (matches SriConfig.REGIME_*). */
        public int regime = SriConfig.REGIME_GENERAL;
        public boolean obligadoContabilidad;
        public boolean agenteRetencion;
        public boolean contribuyenteEspecial;
        public final List<Establishment> establishments = new ArrayList<>();

        /**
         * Case-insensitive comparison, so "activo" also counts as active.
         */
        public boolean isActive() {
            return "ACTIVO".equalsIgnoreCase(estado);
        }

        public List<Establishment> openEstablishments() {
            List<Establishment> out = new ArrayList<>();
            for (Establishment e : establishments) if (e.open) out.add(e);
            return out;
        }

        /**
         * Returns the establishment flagged as matriz, otherwise the first one; returns null only
         * when the list is empty.
         */
        public Establishment matriz() {
            for (Establishment e : establishments) if (e.matriz) return e;
            return establishments.isEmpty() ? null : establishments.get(0);
        }
    }

    public static final class Establishment {
        public String code = "";              // 3-digit SRI establishment code
        public String name = "";
        public String address = "";
        public boolean matriz;
        public boolean open;

        public String label() {
            // An empty name drops the separator, e.g. code "001" with no name gives "001", a
            // newline, then the address.
            return code + (name.isEmpty() ? "" : " · " + name) + "\n" + address;
        }
    }

    /** Blocking network call: run off the main thread. */
    public static Result fetch(String ruc) throws LookupException {
        // Any failure here propagates, because without taxpayer data there is nothing to return.
        String contrib = get(BASE + "ConsolidadoContribuyente/obtenerPorNumerosRuc?&ruc=" + ruc);
        String estab;
        try {
            estab = get(BASE + "Establecimiento/consultarPorNumeroRuc?numeroRuc=" + ruc);
        } catch (LookupException e) {
            // Branches are optional detail: a missing list must not discard the
            // taxpayer data that already arrived.
            estab = "[]";
        }
        try {
            // A LookupException from parse, such as an unregistered RUC, passes through unchanged;
            // only malformed JSON is turned into the generic message.
            return parse(contrib, estab);
        } catch (JSONException e) {
            throw new LookupException("El SRI respondió algo inesperado. Llena los datos a mano.");
        }
    }

    // ── Pure parsing, unit-testable without network ──

    static Result parse(String contribJson, String estabJson) throws JSONException, LookupException {
        String trimmed = contribJson == null ? "" : contribJson.trim();
        // null, empty, "[]" and "null" all mean the RUC is not registered; get returns "[]" for
        // 404 and 204, so those responses end here too.
        if (trimmed.isEmpty() || trimmed.equals("[]") || trimmed.equals("null")) {
            throw new LookupException("El SRI no tiene registrado ese RUC. Revisa los 13 dígitos.");
        }
        JSONArray arr = new JSONArray(trimmed);
        if (arr.length() == 0) {
            throw new LookupException("El SRI no tiene registrado ese RUC. Revisa los 13 dígitos.");
        }
        // Only the first record of the array is read.
        JSONObject o = arr.getJSONObject(0);

        Result r = new Result();
        r.ruc = str(o, "numeroRuc");
        r.razonSocial = str(o, "razonSocial");
        r.estado = str(o, "estadoContribuyenteRuc");
        r.actividad = str(o, "actividadEconomicaPrincipal");
        String regimen = str(o, "regimen");
        String categoria = str(o, "categoria");
        r.regime = regimeFrom(regimen, categoria);
        // Combines both labels, e.g. "RIMPE" and "EMPRENDEDOR" give "RIMPE EMPRENDEDOR"; an empty
        // categoria leaves just the regimen.
        r.regimenText = (regimen + (categoria.isEmpty() ? "" : " " + categoria)).trim();
        r.obligadoContabilidad = yes(str(o, "obligadoLlevarContabilidad"));
        r.agenteRetencion = yes(str(o, "agenteRetencion"));
        r.contribuyenteEspecial = yes(str(o, "contribuyenteEspecial"));

        String e = estabJson == null ? "" : estabJson.trim();
        // Establishments are parsed only when the body is a JSON array; anything else leaves the
        // list empty.
        if (e.startsWith("[")) {
            JSONArray es = new JSONArray(e);
            for (int i = 0; i < es.length(); i++) {
                JSONObject x = es.getJSONObject(i);
                Establishment est = new Establishment();
                est.code = str(x, "numeroEstablecimiento");
                est.name = str(x, "nombreFantasiaComercial");
                est.address = str(x, "direccionCompleta");
                // A branch counts as matriz if either the yes/no flag or the "MAT" type says so.
                est.matriz = yes(str(x, "matriz")) || "MAT".equalsIgnoreCase(str(x, "tipoEstablecimiento"));
                est.open = "ABIERTO".equalsIgnoreCase(str(x, "estado"));
                // Numeric codes of up to three digits are zero-padded, e.g. "1" becomes "001";
                // other values are kept as they are.
                if (est.code.matches("\\d{1,3}")) {
                    est.code = String.format(Locale.US, "%03d", Integer.parseInt(est.code));
                }
                r.establishments.add(est);
            }
        }
        return r;
    }

    /** "POPULAR" wins; "RIMPE" or "EMPRENDEDOR" means emprendedor; anything else is general. */
    static int regimeFrom(String regimen, String categoria) {
        String all = (regimen + " " + categoria).toUpperCase(Locale.ROOT);
        // "POPULAR" is checked first, so "RIMPE NEGOCIO POPULAR" maps to negocio popular, not
        // emprendedor.
        if (all.contains("POPULAR")) return SriConfig.REGIME_RIMPE_NEGOCIO_POPULAR;
        if (all.contains("RIMPE") || all.contains("EMPRENDEDOR")) return SriConfig.REGIME_RIMPE_EMPRENDEDOR;
        return SriConfig.REGIME_GENERAL;
    }

    private static boolean yes(String s) {
        // Accepts SI, SÍ and S in any case; everything else, including empty, is false.
        return "SI".equalsIgnoreCase(s) || "SÍ".equalsIgnoreCase(s) || "S".equalsIgnoreCase(s);
    }

    /** JSONObject.optString turns JSON null into the literal "null": avoid that. */
    private static String str(JSONObject o, String key) {
        // isNull is true for both a missing key and an explicit JSON null, so either becomes "".
        if (o.isNull(key)) return "";
        Object v = o.opt(key);
        // Non-string values such as numbers are turned into text, e.g. 1 becomes "1".
        return v == null ? "" : String.valueOf(v).trim();
    }

    // ── HTTP ──

    private static String get(String url) throws LookupException {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestProperty("Accept", "application/json");
            int code = con.getResponseCode();
            // Not-found and no-content responses become an empty array, which parse treats as an
            // unregistered RUC or an empty branch list.
            if (code == 404 || code == 204) return "[]";
            if (code != 200) {
                throw new LookupException("El SRI no respondió (código " + code
                        + "). Intenta más tarde o llena los datos a mano.");
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                // Bounded read.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    // Reading stops once more than two million bytes have been collected, and the
                    // truncated text goes on to parsing.
                    if (out.size() > 2_000_000) break;
                }
                // The body is always decoded as UTF-8, whatever charset the response declares.
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            // Covers connection errors and timeouts alike.
            throw new LookupException("No se pudo conectar con el SRI. Revisa tu internet o llena los datos a mano.");
        } finally {
            // Runs on every path, including the early returns and thrown exceptions.
            if (con != null) con.disconnect();
        }
    }
}
