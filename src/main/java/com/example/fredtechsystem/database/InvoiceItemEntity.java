package com.example.fredtechsystem.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/** Línea de la factura. Snapshot del producto (nombre/código/tarifa se copian). */
@Entity(tableName = "invoice_items",
        foreignKeys = @ForeignKey(entity = InvoiceEntity.class, parentColumns = "id",
                childColumns = "invoiceId", onDelete = ForeignKey.CASCADE),
        indices = @Index("invoiceId"))
public class InvoiceItemEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Cascade: deleting an invoice deletes its items.
     */
    public long invoiceId;
    public long productId;
    public String productCode;
    @NonNull public String productName = "";
    public int quantity;
    /**
     * Read together with priceIncludesIva to know whether this amount already contains IVA.
     */
    public long unitPriceCents;
    /** Precios con IVA incluido; unitPriceMicros = precio unitario sin IVA en micros. */
    @ColumnInfo(defaultValue = "0")
    public boolean priceIncludesIva;
    @ColumnInfo(defaultValue = "0")
    public long unitPriceMicros;
    /**
     * Copied at sale time, so later catalog changes do not alter the line.
     */
    public int ivaRate;
    @ColumnInfo(defaultValue = "0")
    public long unitCostCents;
    /** Descuentos por ítem. grossSubtotalCents = base sin descuento;
     *  subtotal/iva/total son el NETO. */
    @ColumnInfo(defaultValue = "0")
    public long grossSubtotalCents;
    @ColumnInfo(defaultValue = "0")
    public long discountCents;
    /** 0 = ninguno, 1 = porcentaje (basis points), 2 = monto único (centavos). */
    @ColumnInfo(defaultValue = "0")
    public int discountType;
    /**
     * Basis points when discountType is 1, cents when it is 2; ignored when it is 0.
     */
    @ColumnInfo(defaultValue = "0")
    public long discountValue;
    public long subtotalCents;
    public long ivaCents;
    /** Total final de la línea con IVA. */
    @ColumnInfo(defaultValue = "0")
    public long totalCents;
}
