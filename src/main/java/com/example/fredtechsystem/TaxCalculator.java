package com.example.fredtechsystem;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Calculadora única de cálculos tributarios (IVA Ecuador).
 *
 * Todo el dinero es ENTERO en centavos; las divisiones redondean a entero (HALF_UP)
 * de forma determinista.
 */
public final class TaxCalculator {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private TaxCalculator() {}

    /**
     * Immutable result of one priced line. totalCents always equals subtotalCents plus ivaCents.
     */
    public static final class Line {
        /** Base sin descuento (catálogo a esta cantidad). */
        public final long grossSubtotalCents;
        /** Descuento total aplicado a la base de la línea. */
        public final long discountCents;
        /** Base imponible real. */
        public final long subtotalCents;
        public final long ivaCents;
        public final long totalCents;
        /** Total sin descuento (catálogo a esta cantidad, con IVA). */
        public final long totalBeforeDiscountCents;
        /** Precio unitario SIN IVA en micros (centavos × 10000), redondeado a micro. */
        public final long unitPriceMicros;

        Line(long grossSubtotalCents, long discountCents, long subtotalCents, long ivaCents,
                long totalCents, long totalBeforeDiscountCents, long unitPriceMicros) {
            this.grossSubtotalCents = grossSubtotalCents;
            this.discountCents = discountCents;
            this.subtotalCents = subtotalCents;
            this.ivaCents = ivaCents;
            this.totalCents = totalCents;
            this.totalBeforeDiscountCents = totalBeforeDiscountCents;
            this.unitPriceMicros = unitPriceMicros;
        }

        /** Ahorro total = sin descuento − total a cobrar (0 si no hubo). */
        public long savingCents() { return totalBeforeDiscountCents - totalCents; }
    }

    /** Sin descuento (equivalente al de 6 argumentos con {@link #DISCOUNT_NONE}). */
    public static Line line(long priceCents, boolean priceIncludesIva, int ivaRate, int qty) {
        return line(priceCents, priceIncludesIva, ivaRate, qty, DISCOUNT_NONE, 0L);
    }

    /**
     * Calcula una línea: precio unitario (con o sin IVA) + tarifa + cantidad
     * + descuento opcional (uno de DISCOUNT_*, y su valor: % en BASIS POINTS —
     * 1000 = 10.00%— o monto total en centavos, descontado del total con IVA).
     */
    public static Line line(long priceCents, boolean priceIncludesIva, int ivaRate, int qty,
                            int discountType, long discountValue) {
        if (priceCents < 0) throw new IllegalArgumentException("precio negativo");
        if (qty < 0) throw new IllegalArgumentException("cantidad negativa");
        if (discountValue < 0) throw new IllegalArgumentException("descuento negativo");
        // A negative rate is treated as 0. At rate 0 the priceIncludesIva flag is ignored, so base
        // and total are the same amount.
        int rate = Math.max(0, ivaRate);
        boolean included = priceIncludesIva && rate > 0;
        // Line amount before any discount. It includes IVA when the price does and excludes it
        // otherwise.
        long lineTotal = Money.times(priceCents, qty);

        // Example: 1150 cents including IVA at 15%, quantity 1, gives base 115000 / 115 = 1000 and
        // total 1150.
        long grossBase = included ? baseFromTotal(lineTotal, rate) : lineTotal;
        long grossTotal = included
                ? lineTotal
                : Math.addExact(lineTotal, Money.iva(lineTotal, rate));
        long unit;
        if (included) {
            // Precio SIN IVA en micros, sin redondear a centavo.
            BigDecimal g = BigDecimal.valueOf(priceCents)
                    .multiply(BigDecimal.valueOf(10000L)).multiply(HUNDRED);
            // Keeps sub-cent precision. Example: 100 cents including IVA at 15% gives 100000000 /
            // 115 = 869565 micros.
            unit = g.divide(HUNDRED.add(BigDecimal.valueOf(rate)), 0, RoundingMode.HALF_UP)
                    .longValueExact();
        } else {
            unit = Math.multiplyExact(priceCents, 10000L);
        }

        long subtotal;
        long total;
        if (discountType == DISCOUNT_PERCENT && discountValue > 0) {
            // The cap keeps the discount at or below lineTotal, so afterDisc is never negative.
            long bp = Math.min(discountValue, 10000L); // tope 100.00%
            // The percentage applies to lineTotal: the IVA-inclusive amount when the price
            // includes IVA, the base otherwise. Example: 1000 bp of 1150 = 115.
            long discount = percentOf(lineTotal, bp);
            long afterDisc = lineTotal - discount;
            if (included) {
                total = afterDisc;
                subtotal = baseFromTotal(total, rate);
            } else {
                subtotal = afterDisc;
                total = Math.addExact(subtotal, Money.iva(subtotal, rate));
            }
        } else if (discountType == DISCOUNT_AMOUNT && discountValue > 0) {
            // The amount comes off the IVA-inclusive total and is clamped, so the total never
            // drops below 0.
            total = (grossTotal - Math.min(discountValue, grossTotal));
            subtotal = (rate == 0) ? total : baseFromTotal(total, rate);
        } else {
            subtotal = grossBase;
            total = grossTotal;
        }
        // IVA is the difference rather than a separately rounded value, so subtotal + IVA matches
        // the total exactly.
        long ivaCents = total - subtotal;
        // The discount is measured on the base. It is clamped at 0, so rounding can never report a
        // negative discount.
        long discountCents = Math.max(0, grossBase - subtotal);
        return new Line(grossBase, discountCents, subtotal, ivaCents, total, grossTotal, unit);
    }

    /** Base imponible desde un total que YA incluye IVA. */
    private static long baseFromTotal(long totalCents, int rate) {
        BigDecimal g = BigDecimal.valueOf(totalCents).multiply(HUNDRED);
        // Example: 1150 at 15% gives 115000 / 115 = 1000. HALF_UP rounds to whole cents.
        return g.divide(HUNDRED.add(BigDecimal.valueOf(rate)), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /** basisPoints de 100.00% = 10000 → porcentaje de amountCents, redondeado. */
    private static long percentOf(long amountCents, long basisPoints) {
        // Example: 999 cents at 1000 bp gives 99.9, which rounds to 100.
        return BigDecimal.valueOf(amountCents)
                .multiply(BigDecimal.valueOf(basisPoints))
                .divide(TEN_THOUSAND, 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /** Total final de UNA unidad. */
    public static long finalUnitPriceCents(long priceCents, boolean priceIncludesIva, int ivaRate) {
        // Quantity 1 with no discount.
        return line(priceCents, priceIncludesIva, ivaRate, 1).totalCents;
    }

    /** Precio base (sin IVA) de UNA unidad. */
    public static long baseUnitPriceCents(long priceCents, boolean priceIncludesIva, int ivaRate) {
        // Quantity 1 with no discount, so this is the rounded base of one unit.
        return line(priceCents, priceIncludesIva, ivaRate, 1).subtotalCents;
    }

    /** Descuento por ítem: ninguno (default), porcentaje o monto total. */
    public static final int DISCOUNT_NONE = 0;
    public static final int DISCOUNT_PERCENT = 1;
    public static final int DISCOUNT_AMOUNT = 2;

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);
    private static final BigDecimal TEN_THOUSAND = BigDecimal.valueOf(10000L);
}
