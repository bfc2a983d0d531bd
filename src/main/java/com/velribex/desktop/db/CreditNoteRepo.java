/*
 * Stores and reads SRI credit notes for the owner fixed at construction: a header row in
 * credit_notes and line rows in credit_note_items. Header queries filter on userEmail = owner,
 * while items link to a header only through creditNoteId. A header must therefore be inserted
 * first to obtain the id its items reference. Rows become entities through map and mapItem, which
 * are passed to Db's query helpers as method references. insert starts each note's attempts and
 * authorization time at zero, sriQueue selects notes in the pending or received SRI states, and
 * updateSri records each result.
 */
package com.velribex.desktop.db;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;
import com.example.fredtechsystem.database.InvoiceEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Notas de crédito SRI (cabecera + detalle) del dueño. */
public final class CreditNoteRepo {

  private final Db db;
  /**
   * Stamped into every inserted header and used to scope every header query.
   */
  private final String owner;

  public CreditNoteRepo(Db db, String owner) {
    this.db = db;
    this.owner = owner;
  }

  /**
   * Reads every column by name, so SELECT * works whatever the column order.
   */
  static CreditNoteEntity map(ResultSet rs) throws SQLException {
    CreditNoteEntity n = new CreditNoteEntity();
    n.id = rs.getLong("id");
    n.userEmail = rs.getString("userEmail");
    n.invoiceId = rs.getLong("invoiceId");
    n.invoiceNumber = rs.getString("invoiceNumber");
    n.invoiceDate = rs.getLong("invoiceDate");
    n.paymentMethod = rs.getString("paymentMethod");
    n.createdAt = rs.getLong("createdAt");
    n.reason = rs.getString("reason");
    n.clientIdType = rs.getString("clientIdType");
    n.clientDocument = rs.getString("clientDocument");
    n.clientName = rs.getString("clientName");
    n.clientEmail = rs.getString("clientEmail");
    n.clientAddress = rs.getString("clientAddress");
    n.subtotal0Cents = rs.getLong("subtotal0Cents");
    n.subtotalTaxedCents = rs.getLong("subtotalTaxedCents");
    n.ivaCents = rs.getLong("ivaCents");
    n.totalCents = rs.getLong("totalCents");
    // Stored as an integer flag; any non-zero value reads as true.
    n.returnedStock = rs.getInt("returnedStock") != 0;
    n.createdBy = rs.getString("createdBy");
    n.sriStatus = rs.getInt("sriStatus");
    n.sriAccessKey = rs.getString("sriAccessKey");
    n.sriSeries = rs.getString("sriSeries");
    n.sriSequential = rs.getInt("sriSequential");
    n.sriEnvironment = rs.getInt("sriEnvironment");
    n.sriAuthorizedAt = rs.getLong("sriAuthorizedAt");
    n.sriMessage = rs.getString("sriMessage");
    n.sriAttempts = rs.getInt("sriAttempts");
    n.originDevice = rs.getString("originDevice");
    n.invoiceSyncId = rs.getString("invoiceSyncId");
    return n;
  }

  /**
   * Also used by returnedItems, whose join selects only the item columns (i.*), so the column
   * names stay unambiguous.
   */
  static CreditNoteItemEntity mapItem(ResultSet rs) throws SQLException {
    CreditNoteItemEntity i = new CreditNoteItemEntity();
    i.id = rs.getLong("id");
    i.creditNoteId = rs.getLong("creditNoteId");
    i.invoiceItemId = rs.getLong("invoiceItemId");
    i.productId = rs.getLong("productId");
    i.productCode = rs.getString("productCode");
    i.productName = rs.getString("productName");
    i.quantity = rs.getInt("quantity");
    i.unitPriceMicros = rs.getLong("unitPriceMicros");
    i.ivaRate = rs.getInt("ivaRate");
    i.discountCents = rs.getLong("discountCents");
    i.subtotalCents = rs.getLong("subtotalCents");
    i.ivaCents = rs.getLong("ivaCents");
    i.totalCents = rs.getLong("totalCents");
    i.invoiceItemLine = rs.getInt("invoiceItemLine");
    return i;
  }

  /** Inserta cabecera; fija {@code n.id}. */
  public long insert(CreditNoteEntity n) throws SQLException {
    // The entity's userEmail is overwritten with the owner, so every note is saved under this
    // repo's owner.
    n.userEmail = owner;
    // sriAuthorizedAt and sriAttempts are literal 0 in VALUES, so the entity's values for them are
    // not used. The 26 parameters fill the other 26 of the 28 columns, in the same order as the
    // column list.
    n.id = db.insert(
        "INSERT INTO credit_notes (userEmail, invoiceId, invoiceNumber, invoiceDate, paymentMethod,"
            + " createdAt, reason, clientIdType, clientDocument, clientName, clientEmail, clientAddress,"
            + " subtotal0Cents, subtotalTaxedCents, ivaCents, totalCents, returnedStock, createdBy,"
            + " sriStatus, sriAccessKey, sriSeries, sriSequential, sriEnvironment, sriAuthorizedAt,"
            + " sriMessage, sriAttempts, originDevice, invoiceSyncId) VALUES (?, ?, ?, ?, ?, ?, ?, ?,"
            + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, 0, ?, ?)",
        owner, n.invoiceId, n.invoiceNumber, n.invoiceDate, n.paymentMethod, n.createdAt, n.reason,
        n.clientIdType, n.clientDocument, n.clientName, n.clientEmail, n.clientAddress, n.subtotal0Cents,
        n.subtotalTaxedCents, n.ivaCents, n.totalCents, n.returnedStock, n.createdBy, n.sriStatus,
        n.sriAccessKey, n.sriSeries, n.sriSequential, n.sriEnvironment, n.sriMessage, n.originDevice,
        n.invoiceSyncId);
    return n.id;
  }

  public void insertItem(CreditNoteItemEntity i) throws SQLException {
    // creditNoteId must be an id returned by insert. The generated id is written back into i.id.
    i.id = db.insert(
        "INSERT INTO credit_note_items (creditNoteId, invoiceItemId, productId, productCode, productName,"
            + " quantity, unitPriceMicros, ivaRate, discountCents, subtotalCents, ivaCents, totalCents,"
            + " invoiceItemLine) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
        i.creditNoteId, i.invoiceItemId, i.productId, i.productCode, i.productName, i.quantity,
        i.unitPriceMicros, i.ivaRate, i.discountCents, i.subtotalCents, i.ivaCents, i.totalCents,
        i.invoiceItemLine);
  }

  public CreditNoteEntity byId(long id) throws SQLException {
    // Scoped by owner, so an id that belongs to another user finds no row.
    return db.queryOne("SELECT * FROM credit_notes WHERE id = ? AND userEmail = ?", CreditNoteRepo::map, id, owner);
  }

  public List<CreditNoteItemEntity> items(long creditNoteId) throws SQLException {
    return db.query("SELECT * FROM credit_note_items WHERE creditNoteId = ? ORDER BY id",
        CreditNoteRepo::mapItem, creditNoteId);
  }

  /** Todas las NC de una factura (cualquier estado). */
  public List<CreditNoteEntity> byInvoice(long invoiceId) throws SQLException {
    // Returns notes in every SRI state, oldest id first.
    return db.query("SELECT * FROM credit_notes WHERE userEmail = ? AND invoiceId = ? ORDER BY id",
        CreditNoteRepo::map, owner, invoiceId);
  }

  /** Todos los ítems devueltos ya en alguna NC de esta factura. */
  public List<CreditNoteItemEntity> returnedItems(long invoiceId) throws SQLException {
    // Owner and invoice scoping come from the joined header. Items of every note for the invoice
    // are returned whatever their SRI status, so quantities can be summed per invoiceItemId.
    return db.query(
        "SELECT i.* FROM credit_note_items i JOIN credit_notes n ON n.id = i.creditNoteId"
            + " WHERE n.userEmail = ? AND n.invoiceId = ?",
        CreditNoteRepo::mapItem, owner, invoiceId);
  }

  public int maxSequential(String series, int environment) throws SQLException {
    // COALESCE gives 0 instead of NULL when this series and environment have no notes yet. Each
    // series and environment pair is counted on its own.
    return db.queryInt(
        "SELECT COALESCE(MAX(sriSequential), 0) FROM credit_notes"
            + " WHERE userEmail = ? AND sriSeries = ? AND sriEnvironment = ?",
        owner, series, environment);
  }

  /** NC en estado SRI 1 o 2, emitidas en este equipo o sin equipo de origen, por id. */
  public List<CreditNoteEntity> sriQueue(String device) throws SQLException {
    // A null or empty origin device counts as matching any device, so such notes appear in every
    // device's queue.
    return db.query(
        "SELECT * FROM credit_notes WHERE userEmail = ? AND sriStatus IN (?, ?)"
            + " AND (originDevice IS NULL OR originDevice = '' OR originDevice = ?) ORDER BY id",
        CreditNoteRepo::map, owner, InvoiceEntity.SRI_PENDING, InvoiceEntity.SRI_RECEIVED, device);
  }

  /** Resultado de envío al SRI en la NC; el contador de intentos sube en SQL. */
  public void updateSri(long id, int status, String accessKey, String message, long authorizedAt,
      int addAttempt) throws SQLException {
    // authorizedAt is bound twice, once for the test and once as the value, so 0 or less keeps the
    // stored time. addAttempt is added to the stored count: 2 attempts plus addAttempt 1 gives 3,
    // and passing 0 records a result without counting an attempt.
    db.update(
        "UPDATE credit_notes SET sriStatus = ?, sriAccessKey = ?, sriMessage = ?,"
            + " sriAuthorizedAt = CASE WHEN ? > 0 THEN ? ELSE sriAuthorizedAt END,"
            + " sriAttempts = sriAttempts + ? WHERE id = ? AND userEmail = ?",
        status, accessKey, message, authorizedAt, authorizedAt, addAttempt, id, owner);
  }

  public List<CreditNoteEntity> list(long from, long to) throws SQLException {
    // BETWEEN includes both from and to, and results come newest first.
    return db.query("SELECT * FROM credit_notes WHERE userEmail = ? AND createdAt BETWEEN ? AND ?"
        + " ORDER BY createdAt DESC", CreditNoteRepo::map, owner, from, to);
  }
}
