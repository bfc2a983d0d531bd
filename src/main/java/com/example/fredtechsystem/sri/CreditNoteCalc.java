package com.example.fredtechsystem.sri;

import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Cálculo de UNA línea de devolución, proporcional a las unidades devueltas. La fuente de verdad
 * son los centavos exactos de la línea VENDIDA ({@code InvoiceItemEntity}): una devolución total
 * los REUSA tal cual, y las parciales se prorratean con aritmética entera. Las devoluciones de una
 * misma línea se acumulan y no pueden superar la cantidad vendida ni la base e IVA facturados.
 */
public final class CreditNoteCalc {

    private CreditNoteCalc() { }

    /** Montos a devolver por una línea. */
    public static final class Line {
        public final int quantity;       // unidades devueltas ahora
        public final long discountCents; // descuento devuelto
        public final long subtotalCents; // base devuelta
        public final long ivaCents;      // IVA devuelto
        public final long totalCents;    // total a devolver al cliente

        Line(int quantity, long discountCents, long subtotalCents, long ivaCents) {
            this.quantity = quantity;
            this.discountCents = discountCents;
            this.subtotalCents = subtotalCents;
            this.ivaCents = ivaCents;
            this.totalCents = subtotalCents + ivaCents;
        }
    }

    /** Lo ya devuelto antes por esta misma línea (cantidad y montos acumulados). */
    public static final class Returned {
        public int quantity;
        public long discountCents;
        public long subtotalCents;
        public long ivaCents;
    }

    /** Unidades que todavía se pueden devolver de esta línea. */
    public static int remaining(InvoiceItemEntity it, Returned prev) {
        // Never negative, even if the returned quantity already exceeds the sold quantity.
        return Math.max(0, it.quantity - (prev != null ? prev.quantity : 0));
    }

    /**
     * Calcula la devolución de {@code quantity} unidades de la línea.
     * @throws IllegalArgumentException si la cantidad es <=0 o excede lo devolvible.
     */
    public static Line line(InvoiceItemEntity it, int quantity, Returned prev) {
        int left = remaining(it, prev);
        if (quantity <= 0 || quantity > left) {
            throw new IllegalArgumentException("Cantidad a devolver inválida");
        }
        // Exact cents are reused only when nothing was returned before and every unit is returned
        // now. A full return after earlier partial ones goes through the proration and the caps
        // below.
        boolean first = prev == null || prev.quantity == 0;
        if (first && quantity == it.quantity) {
            // Devolución total: reusar los centavos exactos de la línea vendida.
            return new Line(quantity, it.discountCents, it.subtotalCents, it.ivaCents);
        }
        // Falls back to cents × 10000 when no micro price is stored. 1234567 micros × 3 units /
        // 10000 gives 370.3701, which rounds to 370 cents.
        long micros = it.unitPriceMicros > 0 ? it.unitPriceMicros : it.unitPriceCents * 10_000L;
        long gross = BigDecimal.valueOf(micros).multiply(BigDecimal.valueOf(quantity))
                .divide(BigDecimal.valueOf(10_000L), 0, RoundingMode.HALF_UP).longValueExact();
        // The discount is prorated by units: 100 cents over 3 sold, with 1 returned, gives 33.
        long disc = it.quantity == 0 ? 0
                : BigDecimal.valueOf(it.discountCents).multiply(BigDecimal.valueOf(quantity))
                        .divide(BigDecimal.valueOf(it.quantity), 0, RoundingMode.HALF_UP).longValueExact();
        // Capping the discount at the gross amount keeps the base from going negative.
        disc = Math.min(disc, gross);
        long sub = gross - disc;
        // Tope: las acumuladas nunca superan lo vendido (deriva de redondeo del prorrateo).
        long subLeft = it.subtotalCents - (prev != null ? prev.subtotalCents : 0);
        if (sub > subLeft) {
            sub = Math.max(0, subLeft);
            // The amount cut from the base moves into the discount, so discount + base still
            // equals gross.
            disc = gross - sub;
        }
        // IVA is recomputed on the returned base (370 at 15 gives 55.5, so 56), then capped at the
        // IVA not yet returned.
        long iva = BigDecimal.valueOf(sub).multiply(BigDecimal.valueOf(it.ivaRate))
                .divide(BigDecimal.valueOf(100L), 0, RoundingMode.HALF_UP).longValueExact();
        long ivaLeft = it.ivaCents - (prev != null ? prev.ivaCents : 0);
        return new Line(quantity, disc, sub, Math.max(0, Math.min(iva, ivaLeft)));
    }
}
