package com.example.fredtechsystem.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.Locale;

/**
 * Factura emitida. Snapshot del receptor (los datos del cliente se copian
 * aquí en el momento de la venta).
 * Montos finales en centavos enteros.
 */
@Entity(tableName = "invoices",
        indices = {@Index("userEmail"), @Index(value = {"userEmail", "deviceSeries", "sequential"}, unique = true),
                @Index(value = "syncId", unique = true)})
public class InvoiceEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;

    // sequential is unique together with userEmail and deviceSeries, so devices with different
    // series can reuse the same numbers.
    @NonNull public String userEmail = "";
    /** Correlativo local (se muestra con 6 dígitos, p. ej. 000001). */
    public int sequential;
    public long createdAt;

    /** Ficha usada (puede ser null). */
    public Long customerId;

    // --- Snapshot del receptor ---
    /** Código de tipo de identificación SRI (por defecto "07"). */
    @NonNull public String clientIdType = "07";
    @NonNull public String clientDocument = "";
    @NonNull public String clientName = "";
    public String clientEmail;
    public String clientPhone;
    public String clientAddress;

    // --- Totales (centavos) ---
    public long subtotal0Cents;
    public long subtotalTaxedCents;
    public long ivaCents;
    public long totalCents;
    @ColumnInfo(defaultValue = "0")
    public long discountCents;

    public String paymentMethod;

    /** Efectivo: el cobrado y el vuelto devuelto. 0 = no se registró. */
    @ColumnInfo(defaultValue = "0")
    public long amountReceivedCents;
    @ColumnInfo(defaultValue = "0")
    public long changeCents;

    // --- Estado (anulación) ---
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_ANNULLED = 1;

    @ColumnInfo(defaultValue = "0")
    public int status;
    @ColumnInfo(defaultValue = "0")
    public long annulledAt;
    public String annulReason;
    public String annulledBy;
    /** id del vendedor que registró la venta. 0 = sin vendedor. */
    @ColumnInfo(defaultValue = "0")
    public long sellerId;
    /** Nombre del vendedor en ese momento. Null = sin vendedor. */
    public String sellerName;

    // --- Estado SRI (facturación electrónica) ---
    public static final int SRI_NONE = 0;          // venta local normal (no electrónica)
    public static final int SRI_PENDING = 1;       // enviándose al SRI
    public static final int SRI_RECEIVED = 2;      // recibida por el SRI, esperando autorización
    public static final int SRI_AUTHORIZED = 3;    // autorizada por el SRI
    public static final int SRI_RETURNED = 4;      // devuelta por el SRI
    public static final int SRI_NOT_AUTHORIZED = 5;// rechazada por el SRI

    // 0 (SRI_NONE) marks a local, non-electronic sale.
    @ColumnInfo(defaultValue = "0")
    public int sriStatus;
    public String sriAccessKey;
    public String sriSeries;
    @ColumnInfo(defaultValue = "0")
    public int sriSequential;
    @ColumnInfo(defaultValue = "0")
    public int sriEnvironment;
    @ColumnInfo(defaultValue = "0")
    public long sriAuthorizedAt;
    public String sriMessage;
    @ColumnInfo(defaultValue = "0")
    public int sriAttempts;
    @ColumnInfo(defaultValue = "0")
    public long tipCents;
    /** syncId de la orden vinculada. */
    public String orderSyncId;

    /** Dispositivo que emitió la factura. */
    public String originDevice;

    // True for every SRI status except NONE, including returned and rejected invoices.
    public boolean isElectronic() { return sriStatus != SRI_NONE; }

    /** Número a mostrar: el oficial si es electrónica; si no, "SERIE-correlativo" si hay
     *  serie, o el correlativo solo. */
    public String displayNumber() {
        // An electronic invoice without a series falls back to local numbering. Example: 001-001
        // with 123 gives 001-001-000000123.
        if (isElectronic() && sriSeries != null) {
            return sriSeries + "-"
                    + String.format(Locale.US, "%09d", sriSequential);
        }
        String local = String.format(Locale.US, "%06d", sequential);
        // deviceSeries is non-null, so only emptiness is checked. Examples: 000042, or A-000042
        // when the series is A.
        return deviceSeries.isEmpty() ? local : deviceSeries + "-" + local;
    }

    public boolean isAnnulled() { return status == STATUS_ANNULLED; }

    // --- Identificación del dispositivo emisor ---
    /** Serie del dispositivo que precede al correlativo. Vacía = número plano. */
    @NonNull @ColumnInfo(defaultValue = "''") public String deviceSeries = "";

    // --- Sync con el cloud ---
    public String syncId;
    @ColumnInfo(defaultValue = "0")
    public long syncUpdatedAt;
    @ColumnInfo(defaultValue = "0")
    public int syncDirty;
}
