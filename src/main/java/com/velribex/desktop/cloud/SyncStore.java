package com.velribex.desktop.cloud;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.sync.SyncCodec;
import com.example.fredtechsystem.sync.SyncSchema;
import com.velribex.desktop.db.Db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Capa de acceso a la base local para el motor de sync, sobre JDBC/SQLite. Lee la base por nombre
 * de columna (SELECT *) para ser tolerante al esquema.
 *
 * <p>La identidad entre dispositivos es el syncId; el id autoincrement es solo local.
 */
final class SyncStore {

    /**
     * Supplies the XML text for an access key. pushDoc accepts a null XmlSource, and then no XML
     * is attached; a null result from read also leaves the document without XML.
     */
    interface XmlSource { String read(String accessKey); }

    /**
     * Pairs an access key with the XML text received in a pulled invoice or credit note; apply
     * collects these and returns them after its db.tx block has finished.
     */
    static final class PendingFile {
        final String accessKey, content;
        PendingFile(String accessKey, String content) { this.accessKey = accessKey; this.content = content; }
    }

    private final Db db;
    /**
     * Written as userEmail on every row inserted from sync, and used to filter the user-scoped
     * reads, tombstones and wipes.
     */
    private final String email;
    /**
     * Compared with a row's originDevice to decide whether this device created the record, and
     * written into the invoices and credit notes this device pushes as its own.
     */
    private final String deviceId;

    SyncStore(Db db, String email, String deviceId) {
        this.db = db; this.email = email; this.deviceId = deviceId;
    }

    // ── filas dinámicas (SELECT *, tolerante al esquema) ───────────────────

    private static Map<String, Object> rowOf(ResultSet rs) throws SQLException {
        // Turns one result row into a map keyed by column label, in column order. Smaller integer
        // types are widened to Long and Float to Double so that callers can cast numeric values
        // straight to Long or Double.
        ResultSetMetaData md = rs.getMetaData();
        Map<String, Object> row = new LinkedHashMap<>();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            Object v = rs.getObject(i);
            // For example, if the driver returns Integer 5 for an id, 5L is stored, which is what
            // makes casts such as (Long) row.get("id") elsewhere work.
            if (v instanceof Integer || v instanceof Short || v instanceof Byte) v = ((Number) v).longValue();
            else if (v instanceof Float) v = ((Float) v).doubleValue();
            else if (v instanceof byte[]) v = null;   // blobs no se usan en sync
            // The label, not the column name, is used, so aliases such as AS pid in photoQueue
            // become the map keys.
            row.put(md.getColumnLabel(i), v);
        }
        return row;
    }

    private List<Map<String, Object>> query(String sql, Object... args) throws SQLException {
        return db.query(sql, SyncStore::rowOf, args);
    }

    /**
     * Returns the first mapped row, or null when the query matches nothing; any further rows are
     * ignored.
     */
    private Map<String, Object> one(String sql, Object... args) throws SQLException {
        List<Map<String, Object>> r = query(sql, args);
        return r.isEmpty() ? null : r.get(0);
    }

    private Long longOf(String sql, Object... args) throws SQLException {
        // getLong yields 0 for SQL NULL, so wasNull is checked to return null instead. Callers
        // such as isGone and applyMovement treat a null result as no match.
        return db.queryOne(sql, rs -> { long v = rs.getLong(1); return rs.wasNull() ? null : v; }, args);
    }

    private String stringOf(String sql, Object... args) throws SQLException {
        return db.queryOne(sql, rs -> rs.getString(1), args);
    }

    private static final class ColumnInfo {
        final String type; final boolean notNull, hasDefault;
        ColumnInfo(String type, boolean notNull, boolean hasDefault) {
            this.type = type; this.notNull = notNull; this.hasDefault = hasDefault;
        }
    }
    /**
     * Per-table column cache, filled on first use and never refreshed, so a table keeps the column
     * set it had when this SyncStore first read it.
     */
    private final Map<String, Map<String, ColumnInfo>> columns = new HashMap<>();
    private Map<String, ColumnInfo> columnInfo(String table) throws SQLException {
        Map<String, ColumnInfo> m = columns.get(table);
        if (m == null) {
            Map<String, ColumnInfo> out = new LinkedHashMap<>();
            db.query("PRAGMA table_info(`" + table + "`)", rs -> {
                // dflt_value NULL: la columna no tiene DEFAULT
                rs.getString("dflt_value");
                // wasNull refers to the last value read, so the dflt_value read just above must
                // stay immediately before this check.
                boolean hasDefault = !rs.wasNull();
                out.put(rs.getString("name"),
                        new ColumnInfo(rs.getString("type"), rs.getInt("notnull") == 1, hasDefault));
                return null;
            });
            columns.put(table, out);
            m = out;
        }
        return m;
    }
    /**
     * Column names in declaration order; every call to SyncCodec.toRow in this class receives them
     * for the target table.
     */
    private Set<String> cols(String table) throws SQLException { return columnInfo(table).keySet(); }

    // ── consultas sync ──────────────────────────────────────────────────────

    Long idOf(String table, String syncId) throws SQLException {
        // Resolves a remote syncId to this user's local autoincrement id. A null syncId returns
        // null without a query, and callers treat null as not present locally.
        if (syncId == null) return null;
        return longOf("SELECT id FROM `" + table + "` WHERE syncId = ? AND userEmail = ?", syncId, email);
    }

    String syncIdOf(String table, Long id) throws SQLException {
        // Null and 0 both mean no reference, because unresolved local foreign keys such as
        // productId are stored as 0 by applyMovement and the item inserts.
        if (id == null || id == 0) return null;
        return stringOf("SELECT syncId FROM `" + table + "` WHERE id = ?", id);
    }

    private boolean isGone(String syncId) throws SQLException {
        // sync_gone holds syncIds that were deleted here or dropped by customer dedupe, and the
        // pull handlers check it so those records are not created again.
        return syncId != null && longOf("SELECT 1 FROM sync_gone WHERE syncId = ?", syncId) != null;
    }

    private void markGone(String syncId) throws SQLException {
        // INSERT OR IGNORE skips the row instead of failing when a constraint on sync_gone rejects
        // a repeated syncId.
        if (syncId != null) db.update("INSERT OR IGNORE INTO sync_gone (syncId) VALUES (?)", syncId);
    }

    /** Filas con cambios locales pendientes de subir. Las filas sin syncId no salen. */
    List<Map<String, Object>> dirty(SyncSchema.Table t, int limit) throws SQLException {
        // Ordered by local id, so batches come out in creation order. The limit is appended to the
        // SQL as text rather than bound.
        return query("SELECT * FROM `" + t.name + "` WHERE userEmail = ? AND syncDirty = 1"
                + " AND syncId IS NOT NULL ORDER BY id LIMIT " + limit, email);
    }

    int pendingCount() throws SQLException {
        // Sums this user's dirty rows over every sync table, this user's tombstones and the whole
        // photo queue, which is not filtered by user. For example, 3 dirty products, 1 tombstone
        // and 2 queued photos give 6.
        long n = 0;
        for (SyncSchema.Table t : SyncSchema.TABLES) {
            n += db.queryLong("SELECT COUNT(*) FROM `" + t.name + "` WHERE userEmail = ? AND syncDirty = 1", email);
        }
        n += db.queryLong("SELECT COUNT(*) FROM sync_tombstones WHERE userEmail = ?", email);
        n += db.queryLong("SELECT COUNT(*) FROM sync_photo_queue");
        return (int) n;
    }

    private List<Map<String, Object>> invoiceItems(long invoiceId) throws SQLException {
        // Lines are read in id order, so pushed items keep their local order; lineOf and
        // linkCreditItems rely on that same order for line ordinals.
        return query("SELECT * FROM invoice_items WHERE invoiceId = ? ORDER BY id", invoiceId);
    }
    private List<Map<String, Object>> creditItems(long creditNoteId) throws SQLException {
        return query("SELECT * FROM credit_note_items WHERE creditNoteId = ? ORDER BY id", creditNoteId);
    }
    /** Ordinal de la línea dentro de su factura: referencia portable a invoice_items. */
    private int lineOf(long invoiceId, long invoiceItemId) throws SQLException {
        return db.queryInt(
                "SELECT COUNT(*) FROM invoice_items WHERE invoiceId = ? AND id < ?", invoiceId, invoiceItemId);
    }

    /**
     * Each entry is {table, syncId} for this user, up to limit rows with no ordering;
     * dropTombstone removes an entry by the same pair.
     */
    List<String[]> tombstones(int limit) throws SQLException { // [tabla, syncId]
        List<String[]> out = new ArrayList<>();
        for (Map<String, Object> r : query(
                "SELECT tbl, syncId FROM sync_tombstones WHERE userEmail = ? LIMIT " + limit, email)) {
            out.add(new String[]{(String) r.get("tbl"), (String) r.get("syncId")});
        }
        return out;
    }

    // ── escrituras ──────────────────────────────────────────────────────────

    void markClean(String table, long id, long version) throws SQLException {
        // Matching syncUpdatedAt makes this a compare-and-clear: if the row's version no longer
        // equals the one that was pushed, nothing is updated and the row stays dirty for the next
        // push.
        db.update("UPDATE `" + table + "` SET syncDirty = 0 WHERE id = ? AND syncUpdatedAt = ?", id, version);
    }

    void dropTombstone(String table, String syncId) throws SQLException {
        db.update("DELETE FROM sync_tombstones WHERE tbl = ? AND syncId = ?", table, syncId);
    }

    // ── convertir fila local a doc remoto (push) ────────────────────────────

    Map<String, Object> pushDoc(SyncSchema.Table t, Map<String, Object> row, XmlSource xml) throws SQLException {
        // Invoices from another device are still pushed, but only with what
        // SyncCodec.invoicePushDoc returns for that case. Invoices created here also get
        // originDevice, their lines with product syncIds and, when authorized, the XML.
        if (t == SyncSchema.INVOICES) {
            boolean mine = SyncCodec.isMine((String) row.get("originDevice"), deviceId);
            Map<String, Object> doc = SyncCodec.invoicePushDoc(row, mine);
            if (!mine) return doc;   // factura de otro dispositivo: sin ítems ni XML
            doc.put("originDevice", deviceId);
            List<Map<String, Object>> items = new ArrayList<>();
            // The (Long) cast works because rowOf widened integer ids to Long.
            for (Map<String, Object> it : invoiceItems((Long) row.get("id"))) {
                Map<String, Object> d = SyncCodec.itemToDoc(it, "invoiceId", "productId");
                // The local productId is replaced by the product's syncId, since local ids differ
                // between devices; an unresolved productId of 0 or null gives a null
                // productSyncId.
                d.put("productSyncId", syncIdOf("products", (Long) it.get("productId")));
                items.add(d);
            }
            doc.put("items", items);
            putXml(doc, row, xml);
            return doc;
        }
        if (t == SyncSchema.CREDIT_NOTES) {
            // Unlike invoices, credit notes from another device are not pushed at all: null is
            // returned and no document is built.
            if (!SyncCodec.isMine((String) row.get("originDevice"), deviceId)) return null;
            Map<String, Object> doc = SyncCodec.toDoc(t, row);
            doc.put("originDevice", deviceId);
            long invoiceId = SyncCodec.asLong(row.get("invoiceId"));
            // An invoiceSyncId already on the document is kept. Otherwise it is looked up from the
            // local invoiceId, and an invoiceId of 0 yields null.
            if (doc.get("invoiceSyncId") == null) doc.put("invoiceSyncId", syncIdOf("invoices", invoiceId));
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> it : creditItems((Long) row.get("id"))) {
                Map<String, Object> d = SyncCodec.itemToDoc(it, "creditNoteId", "invoiceItemId", "productId");
                d.put("productSyncId", syncIdOf("products", (Long) it.get("productId")));
                if (SyncCodec.asLong(it.get("invoiceItemLine")) < 0 && invoiceId > 0) {
                    d.put("invoiceItemLine", (long) lineOf(invoiceId, SyncCodec.asLong(it.get("invoiceItemId"))));
                }
                items.add(d);
            }
            doc.put("items", items);
            putXml(doc, row, xml);
            return doc;
        }
        // Every other table is a plain column conversion; stock movements also swap their local
        // product and invoice ids for syncIds.
        Map<String, Object> doc = SyncCodec.toDoc(t, row);
        if (t == SyncSchema.MOVEMENTS) {
            doc.put("productSyncId", syncIdOf("products", (Long) row.get("productId")));
            if (doc.get("invoiceSyncId") == null) {
                // Only a Long invoiceId is resolved, so a movement with a NULL invoiceId sends a
                // null invoiceSyncId.
                Object inv = row.get("invoiceId");
                doc.put("invoiceSyncId", inv instanceof Long ? syncIdOf("invoices", (Long) inv) : null);
            }
        }
        return doc;
    }

    private static void putXml(Map<String, Object> doc, Map<String, Object> row, XmlSource xml) {
        Object key = row.get("sriAccessKey");
        // The XML is attached only when the document is authorized, the access key is a String and
        // a reader was given.
        if (xml != null && SyncCodec.asLong(row.get("sriStatus")) == InvoiceEntity.SRI_AUTHORIZED
                && key instanceof String) {
            // A null result from read leaves the document without an xml key, rather than sending
            // a null value.
            String content = xml.read((String) key);
            if (content != null) doc.put("xml", content);
        }
    }

    // ── aplicar docs remotos (pull) ─────────────────────────────────────────

    List<PendingFile> apply(SyncSchema.Table t, List<Map<String, Object>> docs) throws SQLException {
        // Applies one pulled batch for a table and returns the XML files found in it. The applying
        // flag in sync_meta row 1 is set for the whole batch and reset in the finally block, even
        // when an error aborts the loop.
        List<PendingFile> files = new ArrayList<>();
        db.tx(conn -> {
            db.update("UPDATE sync_meta SET applying = 1 WHERE id = 1");
            try {
                for (Map<String, Object> doc : docs) {
                    // Savepoint por doc: un error de constraint descarta solo ese doc y no
                    // aborta la transacción entera.
                    db.exec("SAVEPOINT sync_doc");
                    try {
                        applyOne(t, doc, files);
                        db.exec("RELEASE sync_doc");
                    } catch (SQLException e) {
                        // ROLLBACK TO undoes this document's writes but keeps the savepoint open,
                        // so RELEASE is still needed before the next SAVEPOINT with the same name.
                        db.exec("ROLLBACK TO sync_doc");
                        db.exec("RELEASE sync_doc");
                        // Only errors whose message contains CONSTRAINT are logged and skipped.
                        // Any other error is rethrown out of the loop after the rollback, so the
                        // documents that follow are not applied.
                        if (!isConstraint(e)) throw e;
                        System.err.println("No se aplicó " + t.collection + "/" + doc.get("_id")
                                + ": " + e.getMessage());
                    }
                }
            } finally {
                db.update("UPDATE sync_meta SET applying = 0 WHERE id = 1");
            }
            return null;
        });
        return files;
    }

    private static boolean isConstraint(SQLException e) {
        // String.valueOf turns a null message into the text null, so an exception without a
        // message counts as not a constraint error.
        String m = String.valueOf(e.getMessage()).toUpperCase(Locale.ROOT);
        return m.contains("CONSTRAINT");
    }

    private void applyOne(SyncSchema.Table t, Map<String, Object> doc, List<PendingFile> files) throws SQLException {
        // Tables with their own rules get a dedicated handler. Any other table falls back to
        // applySimple, where the remote version replaces only local rows with no unsent changes.
        if (t == SyncSchema.MOVEMENTS) applyMovement(doc);
        else if (t == SyncSchema.INVOICES) applyInvoice(doc, files);
        else if (t == SyncSchema.CREDIT_NOTES) applyCreditNote(doc, files);
        else if (t == SyncSchema.CUSTOMERS) applyCustomer(doc);
        // Estado operativo: merge monótono.
        else if (t == SyncSchema.ORDERS) applyMonotonic(t, doc, SyncCodec.ORDER_MONOTONIC);
        else if (t == SyncSchema.ORDER_ITEMS) applyOrderItem(doc);
        else applySimple(t, doc);
    }

    /** Merge monótono (SyncCodec.monotonicMerge); fila nueva = insert directo. */
    private void applyMonotonic(SyncSchema.Table t, Map<String, Object> doc, List<String> monotonic)
            throws SQLException {
        // A missing local row is inserted unless its syncId is in sync_gone. An existing row
        // receives only the columns that SyncCodec.monotonicMerge returns, given the local row,
        // the converted remote row, the monotonic column list and whether the local row is dirty.
        String sid = (String) doc.get("_id");
        Map<String, Object> row = SyncCodec.toRow(t, doc, cols(t.name));
        Map<String, Object> local = one("SELECT * FROM `" + t.name + "` WHERE syncId = ?", sid);
        if (local == null) {
            if (isGone(sid)) return;
            row.put("userEmail", email); insert(t.name, row, sid);
        } else {
            Map<String, Object> upd = SyncCodec.monotonicMerge(local, row, monotonic, SyncCodec.asLong(local.get("syncDirty")) != 0);
            if (!upd.isEmpty()) update(t.name, (Long) local.get("id"), upd);
        }
    }

    private void applyOrderItem(Map<String, Object> doc) throws SQLException {
        // The product is resolved before the merge, and productId is written afterwards by syncId,
        // so the local id replaces whatever toRow produced; an unknown product stores 0. If the
        // item was skipped because its syncId is gone, this UPDATE matches no row.
        Object psid = doc.get("productSyncId");
        Long pid = psid instanceof String ? idOf("products", (String) psid) : null;
        applyMonotonic(SyncSchema.ORDER_ITEMS, new LinkedHashMap<>(doc), SyncCodec.ITEM_MONOTONIC);
        // El productId local se resuelve a partir del productSyncId.
        db.update("UPDATE order_items SET productId = ? WHERE syncId = ?",
                pid != null ? pid : 0L, doc.get("_id"));
    }

    private void applySimple(SyncSchema.Table t, Map<String, Object> doc) throws SQLException {
        String sid = (String) doc.get("_id");
        Map<String, Object> local = one("SELECT id, syncDirty FROM `" + t.name + "` WHERE syncId = ?", sid);
        if (SyncCodec.asBool(doc.get("deleted"))) {   // el borrado gana
            // The deletion wins even over unsent local changes. The syncId goes into sync_gone
            // whether or not a local row existed, so a later copy of the document cannot create it
            // again.
            if (local != null) delete(t.name, (Long) local.get("id"));
            markGone(sid);
            return;
        }
        Map<String, Object> row = SyncCodec.toRow(t, doc, cols(t.name));
        if (local == null) {
            if (isGone(sid)) return;   // borrado: no resucitar
            row.put("userEmail", email);
            if (t == SyncSchema.PRODUCTS) row.put("stock", 0L);   // solo movimientos mueven stock
            insert(t.name, row, sid);
            // This runs only after the insert because attachPendingPhoto updates products by
            // syncId and needs the new row to exist.
            if (t == SyncSchema.PRODUCTS) attachPendingPhoto(sid);
        } else if (SyncCodec.asLong(local.get("syncDirty")) == 0) {
            update(t.name, (Long) local.get("id"), row);   // remoto entra solo si local está limpio
        }
    }

    /** Dedupe por documento: un mismo cliente puede nacer en dos PCs con syncId distinto. Si se
     *  adopta el syncId remoto, el syncId local pasa a tombstone y se marca como borrado. */
    private void applyCustomer(Map<String, Object> doc) throws SQLException {
        String sid = (String) doc.get("_id");
        Map<String, Object> local = one("SELECT id, syncDirty FROM customers WHERE syncId = ?", sid);
        // Known syncIds and deletions take the normal applySimple path; only a customer whose
        // syncId is new here is matched against this user's customers by document number.
        if (local != null || SyncCodec.asBool(doc.get("deleted"))) { applySimple(SyncSchema.CUSTOMERS, doc); return; }
        if (isGone(sid)) return;
        Map<String, Object> row = SyncCodec.toRow(SyncSchema.CUSTOMERS, doc, cols("customers"));
        // If the converted document value is null, the SQL comparison document = ? matches
        // nothing, so the remote customer is inserted as a new row.
        Map<String, Object> same = one("SELECT id, syncId, syncDirty FROM customers WHERE userEmail = ? AND document = ?",
                email, row.get("document"));
        if (same == null) { row.put("userEmail", email); insert("customers", row, sid); return; }
        String localSid = (String) same.get("syncId");
        // SyncCodec.adoptRemoteId chooses which syncId survives. When the remote one wins, the
        // local syncId is queued as this user's tombstone, so tombstones() lists it for push, and
        // it is also added to sync_gone.
        if (SyncCodec.adoptRemoteId(localSid, sid)) {
            if (localSid != null) {
                db.update("INSERT OR REPLACE INTO sync_tombstones (tbl, syncId, userEmail) VALUES ('customers', ?, ?)",
                        localSid, email);
                markGone(localSid);
            }
            // A dirty local row only has its syncId changed, so its unsent edits survive; a clean
            // row also takes the remote values. Example: a clean local customer with syncId a and
            // a remote one with syncId b for the same document, when b is adopted, ends as one row
            // with syncId b, a tombstone for a and a in sync_gone.
            Map<String, Object> upd = SyncCodec.asLong(same.get("syncDirty")) == 0 ? row : new HashMap<>();
            upd.put("syncId", sid);
            update("customers", (Long) same.get("id"), upd);
        } else {
            markGone(sid);   // se conserva el syncId local; el doc remoto se ignora
        }
    }

    /** Movimiento de stock: dedupe por syncId; se inserta una sola vez y ajusta el stock del
     *  producto según quantityDelta. */
    private void applyMovement(Map<String, Object> doc) throws SQLException {
        String sid = (String) doc.get("_id");
        // Each movement syncId is applied at most once: a second copy returns here before any
        // stock change, so the same delta is never added twice.
        if (longOf("SELECT 1 FROM stock_movements WHERE syncId = ?", sid) != null) return;
        Long productId = resolveProduct((String) doc.get("productSyncId"), (String) doc.get("productName"));
        String invoiceSid = (String) doc.get("invoiceSyncId");
        Map<String, Object> row = SyncCodec.toRow(SyncSchema.MOVEMENTS, doc, cols("stock_movements"));
        row.put("userEmail", email);
        row.put("productId", productId != null ? productId : 0L);
        // idOf gives null for an unknown or null invoiceSyncId, which leaves invoiceId NULL;
        // linkInvoice looks for exactly that state (invoiceId IS NULL).
        row.put("invoiceId", idOf("invoices", invoiceSid));
        row.put("invoiceSyncId", invoiceSid);   // enlace tardío si la factura llega después
        insert("stock_movements", row, sid);
        long delta = SyncCodec.asLong(doc.get("quantityDelta"));
        // Products inserted from sync start with stock 0, and each movement adds its delta here.
        // Example: movements of +10 and -3 on a new product leave its stock at 7. A movement whose
        // product could not be resolved changes no stock.
        if (productId != null && delta != 0) {
            db.update("UPDATE products SET stock = stock + ? WHERE id = ?", delta, productId);
        }
    }

    /** Producto que aún no existe localmente: se crea un esqueleto con su syncId, salvo que esté
     *  marcado como borrado. */
    private Long resolveProduct(String productSid, String name) throws SQLException {
        // Returns the local id for a product syncId. An unknown syncId that is not gone gets a new
        // minimal row, named from the document or "Producto" and with zero price and stock. A gone
        // product or a null syncId gives null, which callers store as productId 0.
        if (productSid == null) return null;
        Long id = idOf("products", productSid);
        if (id == null && !isGone(productSid)) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("userEmail", email);
            p.put("name", name != null ? name : "Producto");
            p.put("priceCents", 0L);
            p.put("ivaRate", 15L);
            p.put("stock", 0L);
            p.put("createdAt", System.currentTimeMillis());
            // insert sets syncDirty to 0, so this row is not pushed back. Because the row is
            // clean, applySimple overwrites it when the product document itself is pulled.
            long newId = insert("products", p, productSid);
            attachPendingPhoto(productSid);
            return newId;
        }
        return id;
    }

    // ── foto de producto ──────────────────────────────────────────────────────

    /** {productId (local), productSyncId, uri} de las fotos encoladas. */
    List<Object[]> photoQueue(int limit) throws SQLException {
        // The LEFT JOIN keeps queue entries whose product row no longer exists; for those, sid and
        // uri are null in the returned triple.
        List<Object[]> out = new ArrayList<>();
        for (Map<String, Object> r : query(
                "SELECT q.productId AS pid, p.syncId AS sid, p.photoUri AS uri, p.userEmail AS mail "
                + "FROM sync_photo_queue q LEFT JOIN products p ON p.id = q.productId LIMIT " + limit)) {
            out.add(new Object[]{r.get("pid"), r.get("sid"), r.get("uri")});
        }
        return out;
    }

    void dropPhotoQueue(long productId) throws SQLException {
        db.update("DELETE FROM sync_photo_queue WHERE productId = ?", productId);
    }

    /**
     * Asigna la foto recibida al producto con la guarda applying activa; si el producto aún no
     * existe, la URI queda pendiente. Devuelve la URI anterior.
     */
    String applyPhoto(String productSid, String uri) throws SQLException {
        // Both branches return the value being replaced, which may be null: the product's previous
        // photoUri, or an earlier pending uri that INSERT OR REPLACE overwrites. The applying flag
        // is reset in finally on both return paths.
        return db.tx(conn -> {
            db.update("UPDATE sync_meta SET applying = 1 WHERE id = 1");
            try {
                Map<String, Object> p = one("SELECT id, photoUri FROM products WHERE syncId = ?", productSid);
                if (p == null) {
                    String old = stringOf("SELECT uri FROM sync_photo_pending WHERE syncId = ?", productSid);
                    db.update("INSERT OR REPLACE INTO sync_photo_pending (syncId, uri) VALUES (?, ?)",
                            productSid, uri);
                    return old;
                }
                db.update("UPDATE products SET photoUri = ? WHERE id = ?", uri, p.get("id"));
                return (String) p.get("photoUri");
            } finally {
                db.update("UPDATE sync_meta SET applying = 0 WHERE id = 1");
            }
        });
    }

    /** Aplica la foto pendiente cuando el producto aparece por sync. */
    private void attachPendingPhoto(String productSid) throws SQLException {
        // Called right after a product row is inserted from sync. The pending entry is deleted
        // once it has been copied, so it is applied only once.
        String uri = stringOf("SELECT uri FROM sync_photo_pending WHERE syncId = ?", productSid);
        if (uri == null) return;
        db.update("UPDATE products SET photoUri = ? WHERE syncId = ?", uri, productSid);
        db.update("DELETE FROM sync_photo_pending WHERE syncId = ?", productSid);
    }

    private void applyInvoice(Map<String, Object> doc, List<PendingFile> files) throws SQLException {
        String sid = (String) doc.get("_id");
        Map<String, Object> row = SyncCodec.toRow(SyncSchema.INVOICES, doc, cols("invoices"));
        // shiftId no es portable entre dispositivos: el remoto se ignora.
        row.remove("shiftId");
        Map<String, Object> local = one("SELECT * FROM invoices WHERE syncId = ?", sid);

        if (local == null) {
            // Factura nueva de otro dispositivo: se crea con sus ítems y el customerId se resuelve
            // por documento.
            if (!row.containsKey("totalCents")) return;   // doc incompleto
            // sellerId is set to 0. customerId is looked up by the client document among this
            // user's customers, and an unknown document leaves it null.
            row.put("userEmail", email);
            row.put("sellerId", 0L);
            row.put("customerId", longOf("SELECT id FROM customers WHERE userEmail = ? AND document = ?",
                    email, row.get("clientDocument")));
            // Lines are written with insertPlain, not insert, so they get no syncId or sync flags.
            // ITEM_LOCAL is passed to toRow in place of a table, and the keys it names are then
            // set here: invoiceId and productId explicitly, and id is removed by insertPlain.
            long invoiceId = insert("invoices", row, sid);
            Object items = doc.get("items");
            if (items instanceof List) {
                for (Object o : (List<?>) items) {
                    if (!(o instanceof Map<?, ?>)) continue;
                    @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) o;
                    Map<String, Object> line = SyncCodec.toRow(ITEM_LOCAL, item, cols("invoice_items"));
                    line.put("invoiceId", invoiceId);
                    Long pid = resolveProduct((String) item.get("productSyncId"), (String) item.get("productName"));
                    line.put("productId", pid != null ? pid : 0L);
                    insertPlain("invoice_items", line);
                }
            }
            // This runs after the lines are inserted so that linkCreditItems can find invoice
            // lines by their ordinal.
            linkInvoice(invoiceId, sid);
        } else {
            // For an existing invoice, SyncCodec.invoiceRemoteUpdate decides which fields the
            // remote may change, depending on whether this device created it.
            boolean mine = SyncCodec.isMine((String) local.get("originDevice"), deviceId);
            Map<String, Object> upd = SyncCodec.invoiceRemoteUpdate(local, row, mine);
            if (!upd.isEmpty()) update("invoices", (Long) local.get("id"), upd);
        }

        // XML is collected for both new and updated invoices, keyed by the access key in the
        // converted row. An incomplete new document returned earlier and contributes no file.
        Object xml = doc.get("xml");
        Object key = row.get("sriAccessKey");
        if (xml instanceof String && key instanceof String) files.add(new PendingFile((String) key, (String) xml));
    }

    /**
     * Key sets passed to SyncCodec.toRow when converting invoice and credit-note lines; they name
     * the local id columns that this class fills in itself.
     */
    private static final Set<String> ITEM_LOCAL = new HashSet<>(Arrays.asList("id", "invoiceId", "productId"));
    private static final Set<String> CREDIT_ITEM_LOCAL =
            new HashSet<>(Arrays.asList("id", "creditNoteId", "invoiceItemId", "productId"));

    /** Re-enlace de registros que llegaron antes que la factura: movimientos (por invoiceSyncId),
     *  notas de crédito y sus ítems (ordinal portable → id local). */
    private void linkInvoice(long invoiceId, String invoiceSid) throws SQLException {
        // Movements that arrived before their invoice were stored with invoiceId NULL plus its
        // invoiceSyncId, and credit notes with invoiceId 0. Both are now pointed at the new local
        // invoice, and then each such credit note's lines are linked by ordinal.
        db.update("UPDATE stock_movements SET invoiceId = ? WHERE invoiceSyncId = ? AND invoiceId IS NULL",
                invoiceId, invoiceSid);
        for (Map<String, Object> nc : query(
                "SELECT id FROM credit_notes WHERE invoiceSyncId = ? AND invoiceId = 0", invoiceSid)) {
            long ncId = (Long) nc.get("id");
            db.update("UPDATE credit_notes SET invoiceId = ? WHERE id = ?", invoiceId, ncId);
            linkCreditItems(ncId, invoiceId);
        }
    }

    private void linkCreditItems(long creditNoteId, long invoiceId) throws SQLException {
        // Lines with a negative invoiceItemLine carry no ordinal and are left unlinked.
        for (Map<String, Object> it : query(
                "SELECT id, invoiceItemLine FROM credit_note_items WHERE creditNoteId = ? AND invoiceItemLine >= 0",
                creditNoteId)) {
            Long itemId = longOf("SELECT id FROM invoice_items WHERE invoiceId = ? ORDER BY id LIMIT 1 OFFSET ?",
                    invoiceId, it.get("invoiceItemLine"));
            if (itemId != null) db.update("UPDATE credit_note_items SET invoiceItemId = ? WHERE id = ?",
                    itemId, it.get("id"));
        }
    }

    private void applyCreditNote(Map<String, Object> doc, List<PendingFile> files) throws SQLException {
        String sid = (String) doc.get("_id");
        Map<String, Object> row = SyncCodec.toRow(SyncSchema.CREDIT_NOTES, doc, cols("credit_notes"));
        Map<String, Object> local = one("SELECT id, originDevice FROM credit_notes WHERE syncId = ?", sid);
        // A new note links to its invoice if that invoice is already local; otherwise it stores
        // invoiceId 0, so linkInvoice can set it when the invoice is pulled.
        if (local == null) {
            Long invoiceId = idOf("invoices", (String) row.get("invoiceSyncId"));
            row.put("userEmail", email);
            row.put("invoiceId", invoiceId != null ? invoiceId : 0L);
            long ncId = insert("credit_notes", row, sid);
            Object items = doc.get("items");
            if (items instanceof List) {
                for (Object o : (List<?>) items) {
                    if (!(o instanceof Map<?, ?>)) continue;
                    @SuppressWarnings("unchecked") Map<String, Object> item = (Map<String, Object>) o;
                    Map<String, Object> line = SyncCodec.toRow(CREDIT_ITEM_LOCAL, item, cols("credit_note_items"));
                    line.put("creditNoteId", ncId);
                    // Lines start unlinked with invoiceItemId 0; linkCreditItems fills it from
                    // invoiceItemLine, either below or later from linkInvoice.
                    line.put("invoiceItemId", 0L);
                    Long pid = resolveProduct((String) item.get("productSyncId"), (String) item.get("productName"));
                    line.put("productId", pid != null ? pid : 0L);
                    insertPlain("credit_note_items", line);
                }
            }
            if (invoiceId != null) linkCreditItems(ncId, invoiceId);
        } else if (!SyncCodec.isMine((String) local.get("originDevice"), deviceId)) {
            update("credit_notes", (Long) local.get("id"), row);
        }
        Object xml = doc.get("xml");
        Object key = row.get("sriAccessKey");
        if (xml instanceof String && key instanceof String) files.add(new PendingFile((String) key, (String) xml));
    }

    // ── inserción/actualización dinámica ────────────────────────────────────

    private long insert(String table, Map<String, Object> row, String syncId) throws SQLException {
        // Pulled rows are stored as already in sync: syncDirty 0 keeps them out of dirty(), and
        // syncUpdatedAt starts at 0.
        row.put("syncId", syncId);
        row.put("syncDirty", 0L);
        row.put("syncUpdatedAt", 0L);
        return insertPlain(table, row);
    }

    private long insertPlain(String table, Map<String, Object> row) throws SQLException {
        row.remove("id");   // autoincrement: el id remoto no se usa
        // Columnas NOT NULL sin DEFAULT que no vengan en el doc: se rellenan con "" (TEXT) o 0.
        // `id` se salta por nombre, ya que PRAGMA table_info no indica AUTOINCREMENT.
        for (Map.Entry<String, ColumnInfo> c : columnInfo(table).entrySet()) {
            ColumnInfo ci = c.getValue();
            // Example: a missing NOT NULL TEXT column without a default gets "", and a missing NOT
            // NULL INTEGER one gets 0. Nullable or defaulted columns are left out of the INSERT
            // when absent, and are inserted as null when present with a null value.
            if (ci.notNull && !ci.hasDefault && !"id".equals(c.getKey()) && row.get(c.getKey()) == null) {
                row.put(c.getKey(), (ci.type != null && ci.type.toUpperCase(Locale.ROOT).contains("TEXT"))
                        ? "" : 0L);
            }
        }
        StringBuilder names = new StringBuilder(), marks = new StringBuilder();
        List<Object> args = new ArrayList<>();
        // Column names come from the row's keys in iteration order, each with a placeholder bound
        // through sqlValue, so the INSERT covers only the keys present.
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (names.length() > 0) { names.append(", "); marks.append(", "); }
            names.append('`').append(e.getKey()).append('`'); marks.append('?');
            args.add(sqlValue(e.getValue()));
        }
        return db.insert("INSERT INTO `" + table + "` (" + names + ") VALUES (" + marks + ")", args.toArray());
    }

    private void update(String table, long id, Map<String, Object> row) throws SQLException {
        row.remove("id"); row.remove("userEmail");   // la propiedad por usuario no se reasigna
        // When only id or userEmail was given, nothing is left to set and no statement is run.
        if (row.isEmpty()) return;
        StringBuilder set = new StringBuilder();
        List<Object> args = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            if (set.length() > 0) set.append(", ");
            set.append('`').append(e.getKey()).append("` = ?");
            args.add(sqlValue(e.getValue()));
        }
        args.add(id);
        db.update("UPDATE `" + table + "` SET " + set + " WHERE id = ?", args.toArray());
    }

    private void delete(String table, long id) throws SQLException {
        db.update("DELETE FROM `" + table + "` WHERE id = ?", id);
    }

    private static Object sqlValue(Object v) {
        // Prepares values for binding: null, Long, Double and String pass through, booleans become
        // 1 or 0, other numbers go through longValue, and anything else, such as a nested list, is
        // bound as its String.valueOf text.
        if (v == null || v instanceof Long || v instanceof Double || v instanceof String) return v;
        if (v instanceof Boolean) return ((boolean) v) ? 1L : 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        return String.valueOf(v);
    }

    // ── sesión ───────────────────────────────────────────────────────────────

    /** Borra todos los datos locales del usuario y la cola de fotos. */
    void wipeScope() throws SQLException {
        // Child lines are deleted first because they are selected through their parent's
        // userEmail, so the parents must still exist at that point. The photo queue is emptied for
        // every user, sync_gone and sync_photo_pending are left as they are, and the applying flag
        // is raised while the deletes run.
        db.tx(conn -> {
            db.update("UPDATE sync_meta SET applying = 1 WHERE id = 1");
            try {
                db.update("DELETE FROM credit_note_items WHERE creditNoteId IN "
                        + "(SELECT id FROM credit_notes WHERE userEmail = ?)", email);
                db.update("DELETE FROM credit_notes WHERE userEmail = ?", email);
                db.update("DELETE FROM invoice_items WHERE invoiceId IN "
                        + "(SELECT id FROM invoices WHERE userEmail = ?)", email);
                db.update("DELETE FROM stock_movements WHERE userEmail = ?", email);
                db.update("DELETE FROM invoices WHERE userEmail = ?", email);
                db.update("DELETE FROM products WHERE userEmail = ?", email);
                db.update("DELETE FROM customers WHERE userEmail = ?", email);
                db.update("DELETE FROM staff WHERE userEmail = ?", email);
                db.update("DELETE FROM order_items WHERE userEmail = ?", email);
                db.update("DELETE FROM restaurant_orders WHERE userEmail = ?", email);
                db.update("DELETE FROM notes WHERE userEmail = ?", email);
                db.update("DELETE FROM sync_tombstones WHERE userEmail = ?", email);
                db.update("DELETE FROM sync_photo_queue");
            } finally {
                db.update("UPDATE sync_meta SET applying = 0 WHERE id = 1");
            }
            return null;
        });
    }

    /** Asigna syncId a las filas que no lo tienen y marca todas las filas del usuario como
     *  pendientes de subir. */
    void markAllDirty() throws SQLException {
        // Rows without a syncId get a random 32-character lowercase hex id from randomblob(16).
        // Then every row of the user is marked dirty with syncUpdatedAt raised by one, so a
        // markClean that still carries the old version no longer clears it.
        for (SyncSchema.Table t : SyncSchema.TABLES) {
            db.update("UPDATE `" + t.name + "` SET syncId = lower(hex(randomblob(16))) "
                    + "WHERE userEmail = ? AND syncId IS NULL", email);
            db.update("UPDATE `" + t.name + "` SET syncDirty = 1, syncUpdatedAt = syncUpdatedAt + 1 "
                    + "WHERE userEmail = ?", email);
        }
    }
}
