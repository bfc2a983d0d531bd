package com.example.fredtechsystem.sync;

import com.example.fredtechsystem.database.InvoiceEntity;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Conversión entre filas locales y documentos remotos, y reglas de merge del sync.
 * Los mapas devueltos son nuevos y modificables.
 */
public final class SyncCodec {
    private SyncCodec() {}

    /** Columnas de pedidos que solo avanzan: el valor mayor gana. */
    public static final List<String> ORDER_MONOTONIC = Collections.unmodifiableList(Arrays.asList(
            "status", "closedAt", "paidParts", "paidCents", "tipCents", "stockDone"));
    /** Etapas de cocina y marcas de renglón que solo avanzan. */
    public static final List<String> ITEM_MONOTONIC = Collections.unmodifiableList(Arrays.asList(
            "kitchenStatus", "sentAt", "readyAt", "cancelled", "paid"));

    /** Anulación de una factura: lo único que otro dispositivo puede cambiarle. */
    private static final List<String> ANNUL = Arrays.asList("status", "annulledAt", "annulReason", "annulledBy");

    public static long asLong(Object v) {
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1L : 0L;
        if (v instanceof String) {
            try { return Long.parseLong(((String) v).trim()); } catch (NumberFormatException e) { return 0L; }
        }
        return 0L;
    }

    public static boolean asBool(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof String) return "true".equalsIgnoreCase((String) v) || asLong(v) != 0;
        return asLong(v) != 0;
    }

    /** Primer punto de emisión de 3 dígitos ("001"…"999") que nadie usa. */
    public static String nextPtoEmi(Set<String> used) {
        for (int i = 1; i <= 999; i++) {
            String p = String.format("%03d", i);
            if (used == null || !used.contains(p)) return p;
        }
        throw new IllegalStateException("No quedan puntos de emisión libres");
    }

    /** Sin dispositivo de origen el documento es de este equipo. */
    public static boolean isMine(String originDevice, String deviceId) {
        return originDevice == null || originDevice.isEmpty() || originDevice.equals(deviceId);
    }

    /** La fila sin sus columnas solo locales. */
    public static Map<String, Object> toDoc(SyncSchema.Table t, Map<String, Object> row) {
        Map<String, Object> doc = new LinkedHashMap<>(row);
        doc.keySet().removeAll(t.localOnly);
        return doc;
    }

    /** Factura propia: completa. De otro dispositivo: solo su anulación. */
    public static Map<String, Object> invoicePushDoc(Map<String, Object> row, boolean mine) {
        if (mine) return toDoc(SyncSchema.INVOICES, row);
        Map<String, Object> doc = new LinkedHashMap<>();
        for (String c : ANNUL) if (row.containsKey(c)) doc.put(c, row.get(c));
        return doc;
    }

    /** Renglón sin su id ni las columnas con ids locales. */
    public static Map<String, Object> itemToDoc(Map<String, Object> item, String... localCols) {
        Map<String, Object> doc = new LinkedHashMap<>(item);
        doc.remove("id");
        for (String c : localCols) doc.remove(c);
        return doc;
    }

    public static Map<String, Object> toRow(SyncSchema.Table t, Map<String, Object> doc, Set<String> cols) {
        return toRow(t.localOnly, doc, cols);
    }

    /** Solo las columnas que existen en la tabla y no son locales. */
    public static Map<String, Object> toRow(Set<String> localOnly, Map<String, Object> doc, Set<String> cols) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            if (cols.contains(e.getKey()) && !localOnly.contains(e.getKey())) row.put(e.getKey(), e.getValue());
        }
        return row;
    }

    /**
     * Columnas que cambian al aplicar el remoto: las monótonas solo si el remoto va más adelante;
     * las demás solo si la fila local no tiene cambios pendientes.
     */
    public static Map<String, Object> monotonicMerge(Map<String, Object> local, Map<String, Object> remote,
                                                     List<String> monotonic, boolean localDirty) {
        Map<String, Object> upd = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : remote.entrySet()) {
            String c = e.getKey();
            if (same(local.get(c), e.getValue())) continue;
            if (monotonic.contains(c)) {
                if (asLong(e.getValue()) > asLong(local.get(c))) upd.put(c, e.getValue());
            } else if (!localDirty) {
                upd.put(c, e.getValue());
            }
        }
        return upd;
    }

    /** Desempate que ambos lados calculan igual: gana el syncId menor. */
    public static boolean adoptRemoteId(String localSid, String remoteSid) {
        if (remoteSid == null) return false;
        return localSid == null || remoteSid.compareTo(localSid) < 0;
    }

    /**
     * Cambios de una factura remota sobre la local. La anulación entra siempre y no se deshace;
     * el resto solo lo manda el dispositivo que la emitió.
     */
    public static Map<String, Object> invoiceRemoteUpdate(Map<String, Object> local, Map<String, Object> remote,
                                                          boolean mine) {
        Map<String, Object> upd = new LinkedHashMap<>();
        boolean localAnnulled = asLong(local.get("status")) == InvoiceEntity.STATUS_ANNULLED;
        if (!localAnnulled && remote.containsKey("status")
                && asLong(remote.get("status")) == InvoiceEntity.STATUS_ANNULLED) {
            for (String c : ANNUL) if (remote.containsKey(c)) upd.put(c, remote.get(c));
        }
        if (!mine) {
            for (Map.Entry<String, Object> e : remote.entrySet()) {
                if (ANNUL.contains(e.getKey())) continue;
                if (!same(local.get(e.getKey()), e.getValue())) upd.put(e.getKey(), e.getValue());
            }
        }
        return upd;
    }

    private static final Set<Class<?>> NUMBERS = new HashSet<>(Arrays.asList(Long.class, Integer.class, Boolean.class));

    private static boolean same(Object a, Object b) {
        if (a != null && b != null && NUMBERS.contains(a.getClass()) && NUMBERS.contains(b.getClass())) {
            return asLong(a) == asLong(b);
        }
        return Objects.equals(a, b);
    }
}
