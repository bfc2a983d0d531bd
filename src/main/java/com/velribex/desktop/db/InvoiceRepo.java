/*
 * Stores invoices and their line items through Db and reads them back as InvoiceEntity and
 * InvoiceItemEntity objects via map and mapItem. Each statement that touches the invoices table
 * also filters or stamps the owner given at construction, so one Db can hold several users' data.
 * Item statements key only on invoiceId, the id that insert assigns to the invoice. SRI work runs
 * through sriQueue, updateSri and countSri. annul moves an invoice from active to annulled.
 */
package com.velribex.desktop.db;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Repositorio de facturas y sus items, incluido el estado tributario SRI,
 * filtrado por el usuario propietario.
 */
public final class InvoiceRepo {

    private final Db db;
    private final String owner;

    public InvoiceRepo(Db db, String owner) { this.db = db; this.owner = owner; }

    // ── Facturas ──

    static InvoiceEntity map(ResultSet rs) throws SQLException {
        // Columns are read by name, so every SELECT feeding this mapper must return all of them.
        // Only customerId goes through nLong and keeps NULL as null; the other numeric getters
        // turn NULL into 0. shiftId is written by insert but never read back here.
        InvoiceEntity v = new InvoiceEntity();
        v.id = rs.getLong("id");
        v.userEmail = rs.getString("userEmail");
        v.sequential = rs.getInt("sequential");
        v.createdAt = rs.getLong("createdAt");
        v.customerId = Db.nLong(rs, "customerId");
        v.clientIdType = rs.getString("clientIdType");
        v.clientDocument = rs.getString("clientDocument");
        v.clientName = rs.getString("clientName");
        v.clientEmail = rs.getString("clientEmail");
        v.clientPhone = rs.getString("clientPhone");
        v.clientAddress = rs.getString("clientAddress");
        v.subtotal0Cents = rs.getLong("subtotal0Cents");
        v.subtotalTaxedCents = rs.getLong("subtotalTaxedCents");
        v.ivaCents = rs.getLong("ivaCents");
        v.totalCents = rs.getLong("totalCents");
        v.discountCents = rs.getLong("discountCents");
        v.paymentMethod = rs.getString("paymentMethod");
        v.amountReceivedCents = rs.getLong("amountReceivedCents");
        v.changeCents = rs.getLong("changeCents");
        v.status = rs.getInt("status");
        v.annulledAt = rs.getLong("annulledAt");
        v.annulReason = rs.getString("annulReason");
        v.annulledBy = rs.getString("annulledBy");
        v.sellerId = rs.getLong("sellerId");
        v.sellerName = rs.getString("sellerName");
        v.sriStatus = rs.getInt("sriStatus");
        v.sriAccessKey = rs.getString("sriAccessKey");
        v.sriSeries = rs.getString("sriSeries");
        v.sriSequential = rs.getInt("sriSequential");
        v.sriEnvironment = rs.getInt("sriEnvironment");
        v.sriAuthorizedAt = rs.getLong("sriAuthorizedAt");
        v.sriMessage = rs.getString("sriMessage");
        v.sriAttempts = rs.getInt("sriAttempts");
        v.tipCents = rs.getLong("tipCents");
        v.orderSyncId = rs.getString("orderSyncId");
        v.originDevice = rs.getString("originDevice");
        v.deviceSeries = rs.getString("deviceSeries");
        v.syncId = rs.getString("syncId");
        return v;
    }

    static InvoiceItemEntity mapItem(ResultSet rs) throws SQLException {
        InvoiceItemEntity i = new InvoiceItemEntity();
        i.id = rs.getLong("id");
        i.invoiceId = rs.getLong("invoiceId");
        i.productId = rs.getLong("productId");
        i.productCode = rs.getString("productCode");
        i.productName = rs.getString("productName");
        i.quantity = rs.getInt("quantity");
        i.unitPriceCents = rs.getLong("unitPriceCents");
        // Db.prepare stores Booleans as 1 or 0, and any nonzero value reads back as true.
        i.priceIncludesIva = rs.getInt("priceIncludesIva") != 0;
        i.unitPriceMicros = rs.getLong("unitPriceMicros");
        i.ivaRate = rs.getInt("ivaRate");
        i.unitCostCents = rs.getLong("unitCostCents");
        i.grossSubtotalCents = rs.getLong("grossSubtotalCents");
        i.discountCents = rs.getLong("discountCents");
        i.discountType = rs.getInt("discountType");
        i.discountValue = rs.getLong("discountValue");
        i.subtotalCents = rs.getLong("subtotalCents");
        i.ivaCents = rs.getLong("ivaCents");
        i.totalCents = rs.getLong("totalCents");
        return i;
    }

    /** Max(sequential) de la serie del dispositivo indicado. */
    public int maxSequential(String deviceSeries) throws SQLException {
        // COALESCE gives 0 when the owner has no invoices in that device series, instead of a NULL
        // row. Numbering is tracked separately per deviceSeries.
        return db.queryInt(
            "SELECT COALESCE(MAX(sequential), 0) FROM invoices WHERE userEmail = ? AND deviceSeries = ?",
            owner, deviceSeries);
    }

    /**
     * The SRI counter is separate for each series and environment pair, so the same series in two
     * environments advances independently.
     */
    public int maxSriSequential(String series, int environment) throws SQLException {
        return db.queryInt("SELECT COALESCE(MAX(sriSequential), 0) FROM invoices " +
            "WHERE userEmail = ? AND sriSeries = ? AND sriEnvironment = ?", owner, series, environment);
    }

    public long insert(InvoiceEntity v, long shiftId) throws SQLException {
        // The caller's userEmail is always replaced by owner, so an invoice cannot be saved under
        // another user.
        v.userEmail = owner;
        // Columns absent from this list, such as annulledAt, sriAuthorizedAt, sriAttempts and
        // syncId, take the table's defaults. The id comes from last_insert_rowid and is written
        // back into v.
        v.id = db.insert("INSERT INTO invoices (userEmail, sequential, createdAt, customerId, clientIdType, " +
            "clientDocument, clientName, clientEmail, clientPhone, clientAddress, subtotal0Cents, " +
            "subtotalTaxedCents, ivaCents, totalCents, discountCents, paymentMethod, amountReceivedCents, " +
            "changeCents, status, sellerId, sellerName, sriStatus, sriAccessKey, sriSeries, sriSequential, " +
            "sriEnvironment, sriMessage, tipCents, orderSyncId, originDevice, deviceSeries, shiftId) VALUES " +
            "(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            owner, v.sequential, v.createdAt, v.customerId, v.clientIdType,
            v.clientDocument, v.clientName, v.clientEmail, v.clientPhone, v.clientAddress, v.subtotal0Cents,
            v.subtotalTaxedCents, v.ivaCents, v.totalCents, v.discountCents, v.paymentMethod,
            v.amountReceivedCents, v.changeCents, v.status, v.sellerId, v.sellerName, v.sriStatus,
            v.sriAccessKey, v.sriSeries, v.sriSequential, v.sriEnvironment, v.sriMessage, v.tipCents,
            v.orderSyncId, v.originDevice, v.deviceSeries, shiftId);
        return v.id;
    }

    public void insertItem(InvoiceItemEntity i) throws SQLException {
        // The new row id is stored in i.id, so the caller's object matches the database afterward.
        i.id = db.insert("INSERT INTO invoice_items (invoiceId, productId, productCode, productName, quantity, " +
            "unitPriceCents, priceIncludesIva, unitPriceMicros, ivaRate, unitCostCents, grossSubtotalCents, " +
            "discountCents, discountType, discountValue, subtotalCents, ivaCents, totalCents) " +
            "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            i.invoiceId, i.productId, i.productCode, i.productName, i.quantity,
            i.unitPriceCents, i.priceIncludesIva, i.unitPriceMicros, i.ivaRate, i.unitCostCents,
            i.grossSubtotalCents, i.discountCents, i.discountType, i.discountValue, i.subtotalCents,
            i.ivaCents, i.totalCents);
    }

    public InvoiceEntity byId(long id) throws SQLException {
        // The owner condition makes an id belonging to another user behave like a missing one and
        // return null.
        return db.queryOne("SELECT * FROM invoices WHERE id = ? AND userEmail = ?",
            InvoiceRepo::map, id, owner);
    }

    public List<InvoiceItemEntity> items(long invoiceId) throws SQLException {
        // No owner check here; ordering by id returns items in insertion order.
        return db.query("SELECT * FROM invoice_items WHERE invoiceId = ? ORDER BY id",
            InvoiceRepo::mapItem, invoiceId);
    }

    public List<InvoiceEntity> list(long from, long to, String text, int limit) throws SQLException {
        // A null or blank text means no text filter, and the date-only query runs instead.
        String q = text == null ? "" : text.trim();
        if (q.isEmpty()) {
            return db.query("SELECT * FROM invoices WHERE userEmail = ? AND createdAt BETWEEN ? AND ? " +
                "ORDER BY createdAt DESC LIMIT ?", InvoiceRepo::map, owner, from, to, limit);
        }
        // The text is matched as a substring of clientName or clientDocument.
        String like = "%" + q + "%";
        // BETWEEN includes both from and to, unlike the half-open ranges in itemsBetween and
        // between. The sequential match strips leading zeros first, so typing "000123" finds
        // invoice 123 through CAST(sequential AS TEXT) = "123".
        return db.query("SELECT * FROM invoices WHERE userEmail = ? AND createdAt BETWEEN ? AND ? AND " +
            "(clientName LIKE ? OR clientDocument LIKE ? OR CAST(sequential AS TEXT) = ?) " +
            "ORDER BY createdAt DESC LIMIT ?", InvoiceRepo::map, owner, from, to,
            like, like, q.replaceFirst("^0+", ""), limit);
    }

    public List<InvoiceItemEntity> itemsBetween(long from, long to) throws SQLException {
        // The join lets items be filtered by their invoice's owner and date, using the half-open
        // range from <= createdAt < to.
        return db.query("SELECT i.* FROM invoice_items i JOIN invoices v ON v.id = i.invoiceId " +
            "WHERE v.userEmail = ? AND v.createdAt >= ? AND v.createdAt < ? ORDER BY i.id",
            InvoiceRepo::mapItem, owner, from, to);
    }

    public List<InvoiceEntity> between(long from, long to) throws SQLException {
        // The range is half-open, so back-to-back windows like [day, nextDay) never count an
        // invoice twice. Results are sorted oldest first.
        return db.query("SELECT * FROM invoices WHERE userEmail = ? AND createdAt >= ? AND createdAt < ? " +
            "ORDER BY createdAt", InvoiceRepo::map, owner, from, to);
    }

    public List<InvoiceEntity> byShift(long shiftId) throws SQLException {
        // Returns invoices tagged with that shiftId at insert, oldest first.
        return db.query("SELECT * FROM invoices WHERE userEmail = ? AND shiftId = ? ORDER BY createdAt",
            InvoiceRepo::map, owner, shiftId);
    }

    /** Facturas activas con sriStatus 1 o 2 originadas en este dispositivo (o sin origen). */
    public List<InvoiceEntity> sriQueue(String device) throws SQLException {
        // Invoices with a null or empty originDevice are also picked up, so any device can process
        // them. Ordering by id handles them oldest first.
        return db.query("SELECT * FROM invoices WHERE userEmail = ? AND status = ? AND sriStatus IN (?, ?) " +
            "AND (originDevice IS NULL OR originDevice = '' OR originDevice = ?) ORDER BY id",
            InvoiceRepo::map, owner, InvoiceEntity.STATUS_ACTIVE,
            InvoiceEntity.SRI_PENDING, InvoiceEntity.SRI_RECEIVED, device);
    }

    public void updateSri(long id, int status, String accessKey, String message,
                          long authorizedAt, int addAttempt) throws SQLException {
        // sriStatus, sriAccessKey and sriMessage are always overwritten, including with null.
        // sriAuthorizedAt changes only when authorizedAt > 0, so passing 0 keeps an earlier
        // authorization time. addAttempt is added to the counter: 1 records a try, 0 leaves it
        // unchanged.
        db.update("UPDATE invoices SET sriStatus = ?, sriAccessKey = ?, sriMessage = ?, " +
            "sriAuthorizedAt = CASE WHEN ? > 0 THEN ? ELSE sriAuthorizedAt END, " +
            "sriAttempts = sriAttempts + ? WHERE id = ? AND userEmail = ?",
            status, accessKey, message, authorizedAt, authorizedAt, addAttempt, id, owner);
    }

    public int countSri(int sriStatus) throws SQLException {
        // Annulled invoices are excluded, so the count matches what sriQueue would select for the
        // same status.
        return db.queryInt(
            "SELECT COUNT(*) FROM invoices WHERE userEmail = ? AND status = ? AND sriStatus = ?",
            owner, InvoiceEntity.STATUS_ACTIVE, sriStatus);
    }

    public boolean annul(long id, String reason, String by) throws SQLException {
        // The status = ACTIVE condition makes annulment one-shot. A second call, an unknown id or
        // another owner's id updates 0 rows and returns false. annulledAt is the local clock in
        // milliseconds.
        return db.update("UPDATE invoices SET status = ?, annulledAt = ?, annulReason = ?, annulledBy = ? " +
            "WHERE id = ? AND userEmail = ? AND status = ?",
            InvoiceEntity.STATUS_ANNULLED, System.currentTimeMillis(), reason, by, id, owner,
            InvoiceEntity.STATUS_ACTIVE) > 0;
    }
}
