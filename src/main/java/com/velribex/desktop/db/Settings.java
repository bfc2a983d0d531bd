/*
 * Key/value preferences stored in the settings table and mirrored in a ConcurrentHashMap that the
 * constructor fills once. Reads consult only the map. Writes run the SQL first and update the map
 * only after it returns, so an SQLException leaves the map unchanged. Typed accessors store
 * booleans as "1"/"0" and numbers as decimal strings, and return the caller's default for missing
 * keys.
 */
package com.velribex.desktop.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Preferencias de la app vía tabla settings (clave/valor). Cacheadas en memoria
 * para lecturas síncronas; cada escritura actualiza la BD y la caché.
 */
public final class Settings {
    // ── Claves ────────────────────────────────────────────────────
    public static final String BUSINESS_NAME = "business.name";
    public static final String BUSINESS_RUC = "business.ruc";
    public static final String BUSINESS_ADDRESS = "business.address";
    public static final String BUSINESS_PHONE = "business.phone";
    public static final String TICKET_FOOTER = "ticket.footer";
    public static final String OWNER_EMAIL = "owner.email";
    public static final String IVA_EXEMPT = "tax.ivaExempt";

    public static final String PRINTER = "printer.name";
    public static final String PAPER = "printer.paper";
    public static final String CODEPAGE = "printer.codepage";
    public static final String METHOD = "printer.method";
    public static final String DRAWER_PIN = "drawer.pin";
    public static final String AUTO_PRINT = "printer.autoPrint";          // 1/0

    public static final String DRAWER_ON_CASH = "drawer.onCash";
    public static final String ALLOW_NO_STOCK = "sale.allowNoStock";
    public static final String CONFIRM_FINAL_CONSUMER = "sri.confirmFinalConsumer";
    public static final String LOW_STOCK_DEFAULT = "stock.lowDefault";

    private final Db db;
    /**
     * Holds only non-null values, so a key reads as unset both when it has no row and when its row
     * holds NULL.
     */
    private final Map<String, String> cache = new ConcurrentHashMap<>();

    public Settings(Db db) throws SQLException {
        this.db = db;
        // Rows whose value is NULL are not cached and therefore read as the default.
        db.query("SELECT `key`, `value` FROM settings", rs -> {
            String v = rs.getString(2);
            return v == null ? null : cache.put(rs.getString(1), v);
        });
    }

    public String get(String key, String def) {
        String v = cache.get(key);
        return v == null ? def : v;
    }

    public boolean getBool(String key, boolean def) {
        String v = cache.get(key);
        // Only the exact string "1" is true: "0", "true" or any other stored text reads false, and
        // only a missing key yields def.
        return v == null ? def : "1".equals(v);
    }

    public int getInt(String key, int def) {
        // A missing key passes null to parseInt, which throws, so both absent and non-numeric
        // values return def; the same holds for values outside the int range.
        try { return Integer.parseInt(cache.get(key)); } catch (Exception e) { return def; }
    }

    public void put(String key, String value) throws SQLException {
        // Upserts on the key primary key. A null value is stored as NULL and removed from the
        // cache, which matches how the constructor skips NULL rows.
        db.update("INSERT INTO settings (`key`, `value`) VALUES (?, ?) "
                + "ON CONFLICT(`key`) DO UPDATE SET `value` = excluded.`value`", key, value);
        if (value == null) cache.remove(key); else cache.put(key, value);
    }

    /** Borra las claves de la tabla y de la caché, una sentencia por clave. */
    public void remove(String... keys) throws SQLException {
        for (String k : keys) {
            db.update("DELETE FROM settings WHERE `key` = ?", k);
            cache.remove(k);
        }
    }

    /** Borra todas las claves que empiecen por el prefijo. */
    public void removePrefix(String prefix) throws SQLException {
        // Iterates over a copy of the cached keys because remove changes the cache. Keys whose
        // only row holds NULL are not in the cache, so they are not deleted.
        for (String k : new ArrayList<>(cache.keySet())) {
            if (k.startsWith(prefix)) remove(k);
        }
    }

    public long getLong(String key, long def) {
        try { return Long.parseLong(cache.get(key)); } catch (Exception e) { return def; }
    }

    public void putLong(String key, long value) throws SQLException {
        put(key, String.valueOf(value));
    }

    public void putBool(String key, boolean value) throws SQLException {
        put(key, value ? "1" : "0");
    }

    /** Correo del dueño; "local" si no está configurado. */
    public String ownerEmail() {
        return get(OWNER_EMAIL, "local");
    }

    public String businessName() {
        return get(BUSINESS_NAME, "Mi negocio");
    }
}
