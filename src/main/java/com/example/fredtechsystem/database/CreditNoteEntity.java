package com.example.fredtechsystem.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Locale;

/**
 * Nota de crédito CABECERA — snapshot del comprobante (mismo patrón que InvoiceEntity).
 *
 * SRI Ecuador: la nota electrónica tiene secuencial y clave de acceso propios y
 * referencia al comprobante original (campos sri* e invoice*).
 *
 * Toda nota lleva userEmail.
 */
@Entity(tableName = "credit_notes",
        indices = {@Index("userEmail"), @Index("invoiceId"), @Index(value = "syncId", unique = true)})
public class CreditNoteEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;

    // Indexed. The empty default keeps the column non-null.
    @NonNull public String userEmail = "";

    /** Comprobante al que restituye (id local). */
    public long invoiceId;
    /** Número del comprobante original (display). */
    @NonNull public String invoiceNumber = "";
    /** Fecha del original. */
    public long invoiceDate;
    /** Método de pago del ORIGINAL. */
    public String paymentMethod;

    public long createdAt;
    @NonNull public String reason = "";

    /** Snapshot del receptor (igual que la factura). */
    @NonNull public String clientIdType = ""; // códigos SRI
    @NonNull public String clientDocument = "";
    @NonNull public String clientName = "";
    public String clientEmail;
    /** Dirección del receptor copiada del original. */
    public String clientAddress;

    /** Totales del crédito (centavos). */
    public long subtotal0Cents;
    public long subtotalTaxedCents;
    public long ivaCents;
    public long totalCents;

    /** true = los ítems devolvieron stock. */
    public boolean returnedStock;
    public String createdBy;

    // --- SRI ---
    public int sriStatus; // InvoiceEntity.SRI_*
    public String sriAccessKey; // de la NOTA, distinta a la de la factura
    public String sriSeries;
    public int sriSequential;
    public int sriEnvironment;
    public long sriAuthorizedAt;
    public String sriMessage;
    public int sriAttempts;

    // --- Sync ---
    public String originDevice;
    /** syncId del comprobante al que pertenece. */
    public String invoiceSyncId;
    // Unique index. SQLite accepts several rows with a null syncId under it.
    public String syncId;
    // This default belongs to the column in the schema; inserts from this entity always write the
    // field.
    @ColumnInfo(defaultValue = "0" )
    public long syncUpdatedAt;
    @ColumnInfo(defaultValue = "0")
    public int syncDirty;

    /** Identificación impresa de la nota: serie-secuencial (001-001 si no hay serie). */
    public String displayNumber() {
        // Only null falls back to 001-001; an empty series is kept as is. Example: series 001-002
        // with sequential 42 gives 001-002-000000042.
        String s = sriSeries != null ? sriSeries : "001-001";
        return s + "-" + String.format(Locale.US, "%09d", sriSequential);
    }
}
