package com.example.fredtechsystem.database;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * Línea de la nota de crédito. unitPriceMicros = precio SIN IVA en micros;
 * ivaRate = tarifa del ORIGINAL.
 *
 * invoiceItemLine apunta por posición a la línea del comprobante original;
 * -1 = sin vínculo.
 */
@Entity(tableName = "credit_note_items",
        indices = @Index("creditNoteId"))
public class CreditNoteItemEntity {

    @PrimaryKey(autoGenerate = true)
    public long id;

    /**
     * Indexed but no foreign key is declared, so deleting a note does not remove its items.
     */
    public long creditNoteId;

    /** Línea del ORIGINAL. */
    public long invoiceItemId;

    public long productId;
    public String productCode;
    @NonNull public String productName = "";

    public int quantity;
    /**
     * Cents × 10000, not rounded to a cent.
     */
    public long unitPriceMicros;
    public int ivaRate;

    public long discountCents;
    public long subtotalCents;
    public long ivaCents;
    public long totalCents;

    /** Posición en el comprobante original; -1 = sin vínculo. */
    @ColumnInfo(defaultValue = "-1")
    public int invoiceItemLine = -1;
}
