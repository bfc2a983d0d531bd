package com.example.fredtechsystem;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sumario de ventas de un período. Puro, sin Android: se calcula con los registros que ya
 * están en memoria, así que tampoco agrega consultas nuevas en la base.
 *
 * <p>Es un documento interno y NO reemplaza a los comprobantes autorizados por el SRI. Las
 * facturas anuladas se cuentan separadas y NO se suman a ningún total.</p>
 */
public final class SalesReport {

    /** Monto por forma de pago dentro del período (sin incluir anuladas). */
    public static final class PaymentRow {
        /**
         * The payment code is also the map key, so each code appears in at most one row; "01" is
         * the row that cashCents() reads as cash.
         */
        public final String code;
        public final String label;
        public int count;
        public long totalCents;

        PaymentRow(String code, String label) {
            this.code = code;
            this.label = label;
        }
    }

    /** Ventas de un vendedor dentro del período (sin incluir anuladas). */
    public static final class SellerRow {
        public final String name;
        public int count;
        public long totalCents;
        public long cashCents;

        SellerRow(String name) {
            this.name = name;
        }
    }

    /**
     * Invoices and credit notes count only if from <= createdAt < to. The end is excluded, so two
     * back-to-back periods never count the same record twice.
     */
    public final ReportPeriod period;

    /** Ventas activas del período. */
    public int salesCount;
    public long totalCents;
    public long subtotal0Cents;
    public long subtotalTaxedCents;
    public long ivaCents;
    public long discountCents;

    /** Costo y ganancia SIN IVA, calculados sobre las mismas ventas activas. */
    public long costCents;
    public long profitCents;

    /** Líneas vendidas sin costo registrado. Si hay alguna, la ganancia queda subestimada. */
    public int linesWithoutCost;
    public int unitsSold;

    public int annulledCount;
    public long annulledTotalCents;

    /**
     * Notas de crédito (devoluciones) emitidas en el período. No cambian {@link #totalCents}:
     * se restan aparte en {@link #netTotalCents()}.
     */
    public int creditNoteCount;
    public long creditNoteTotalCents;
    /** De las de arriba, las que son EFECTIVO: afectan la caja de forma directa. */
    public long creditNoteCashCents;

    public final List<PaymentRow> payments = new ArrayList<>();

    /** Ventas por vendedor. Vacío si ninguna venta del período trae vendedor. */
    public final List<SellerRow> sellers = new ArrayList<>();
    public static final String SELLER_UNKNOWN = "Sin usuario";

    /** Facturas del período (incluye anuladas), ordenadas por fecha y luego por número. */
    public final List<InvoiceEntity> invoices;
    /**
     * Filled once in buildSales. Readers get sorted copies through productsByQuantity() and
     * productsByAmount(), never this list itself.
     */
    private final List<ProductRow> products = new ArrayList<>();

    private SalesReport(ReportPeriod period, List<InvoiceEntity> invoices) {
        this.period = period;
        this.invoices = invoices;
    }

    /** Ventas netas del período: totales menos notas de crédito. */
    public long netTotalCents() {
        // Example: 50000 in active sales and 5000 in credit notes give 45000. Annulled invoices
        // are already outside totalCents.
        return totalCents - creditNoteTotalCents;
    }

    /** Un producto resumido sobre las facturas activas del período. */
    public static final class ProductRow {
        public long productId;
        public String code = "";
        public String name = "";
        public int quantity;
        public long subtotalCents;
        public long ivaCents;
        public long totalCents;
        public long discountCents;
        public long costCents;
        public long profitCents;
        public int linesWithoutCost;

        /** Costo completo solo si todas las líneas del producto lo tienen; si no, es parcial. */
        public boolean hasFullCost() {
            return linesWithoutCost == 0;
        }
    }

    public static SalesReport build(ReportPeriod period,
                                    List<InvoiceEntity> invoices,
                                    List<InvoiceItemEntity> items) {
        // Same as passing no credit notes: the credit-note counters stay at zero and
        // netTotalCents() equals totalCents.
        return build(period, invoices, items, null);
    }

    /**
     * Arma el sumario del período INCLUYENDO las notas de crédito emitidas en él (las
     * devoluciones). Una NC cuenta según la fecha en que se emitió.
     */
    public static SalesReport build(ReportPeriod period,
                                    List<InvoiceEntity> invoices,
                                    List<InvoiceItemEntity> items,
                                    List<CreditNoteEntity> creditNotes) {
        // Sales are built first. Credit notes only add to their own counters and never touch the
        // sales, payment or seller figures.
        SalesReport r = buildSales(period, invoices, items);
        if (creditNotes != null) {
            for (CreditNoteEntity n : creditNotes) {
                if (n == null) continue;
                // Una NC cuenta si se EMITIÓ en el período (cuando la devolución pegó en caja),
                // no la fecha de su factura origen: una devolución de hoy sobre una venta de
                // otro día sí es plata de hoy.
                if (n.createdAt < period.from || n.createdAt >= period.to) continue;
                // Returned and not-authorized notes are left out of the count and out of both
                // credit-note totals.
                if (n.sriStatus == InvoiceEntity.SRI_RETURNED
                        || n.sriStatus == InvoiceEntity.SRI_NOT_AUTHORIZED) continue;

                r.creditNoteCount++;
                r.creditNoteTotalCents += n.totalCents;
                // Efecto INMEDIATO en la caja: con "01" (o sin forma de pago) sale plata de la
                // caja. Con cualquier otra forma, la caja no se toca.
                if (n.paymentMethod == null || n.paymentMethod.isEmpty()
                        || PaymentMethods.CASH.equals(n.paymentMethod)) {
                    // The cash part is always a subset of creditNoteTotalCents, so
                    // expectedCashCents() never subtracts more than the notes add up to.
                    r.creditNoteCashCents += n.totalCents;
                }
            }
        }
        return r;
    }

    private static SalesReport buildSales(ReportPeriod period,
                                          List<InvoiceEntity> invoicesIn,
                                          List<InvoiceItemEntity> itemsIn) {
        // A filtered copy, so the caller's list is never modified. Null entries and invoices
        // outside the period are dropped here.
        List<InvoiceEntity> invoices = new ArrayList<>();
        if (invoicesIn != null) {
            for (InvoiceEntity inv : invoicesIn) {
                if (inv == null) continue;
                if (inv.createdAt >= period.from && inv.createdAt < period.to) {
                    invoices.add(inv);
                }
            }
        }
        // Ties on createdAt are broken by sequential, so two invoices from the same millisecond
        // keep a stable order in the report and the sheets.
        Collections.sort(invoices, (a, b) -> a.createdAt != b.createdAt
                ? Long.compare(a.createdAt, b.createdAt)
                : Integer.compare(a.sequential, b.sequential));

        SalesReport r = new SalesReport(period, invoices);

        // Formas de pago: primero todas las conocidas (en cero), así una que no se usó en el
        // período se sigue mostrando.
        Map<String, PaymentRow> pay = new LinkedHashMap<>();
        // A LinkedHashMap keeps the ALL_CODES order, and any unknown code found later goes after
        // the known ones.
        for (String code : PaymentMethods.ALL_CODES) {
            pay.put(code, new PaymentRow(code, PaymentMethods.label(code)));
        }
        // Ventas por vendedor: en el mismo recorrido de abajo, según corresponda a cada una.
        Map<String, SellerRow> bySeller = new LinkedHashMap<>();
        boolean anySeller = false;

        // Ids of non-annulled invoices only. The product loop below uses them to drop lines of
        // annulled or out-of-period invoices.
        Set<Long> activeIds = new HashSet<>();
        for (InvoiceEntity inv : invoices) {
            // Annulled invoices feed only the two annulled counters and are then skipped. They
            // never reach totals, payments, sellers or products.
            if (inv.isAnnulled()) {
                r.annulledCount++;
                r.annulledTotalCents += inv.totalCents;
                continue;
            }

            activeIds.add(inv.id);
            r.salesCount++;
            r.totalCents += inv.totalCents;
            r.subtotal0Cents += inv.subtotal0Cents;
            r.subtotalTaxedCents += inv.subtotalTaxedCents;
            r.ivaCents += inv.ivaCents;
            r.discountCents += inv.discountCents;

            // A missing or empty payment method is treated as "01". The byDay sheet in
            // SalesReportExcel applies the same rule, so both cash figures match.
            String code = (inv.paymentMethod == null || inv.paymentMethod.isEmpty())
                    ? PaymentMethods.CASH : inv.paymentMethod;
            PaymentRow row = pay.get(code);
            if (row == null) {
                row = new PaymentRow(code, PaymentMethods.label(code));
                pay.put(code, row);
            }
            row.count++;
            row.totalCents += inv.totalCents;

            // Por vendedor. Las ventas que no traen usuario se agrupan bajo un nombre neutro,
            // así no rompen la columna.
            boolean hasSeller = inv.sellerName != null && !inv.sellerName.trim().isEmpty();
            // This stays true once any invoice has a seller. After that, sales without a seller
            // still show up as the SELLER_UNKNOWN row.
            anySeller |= hasSeller;
            String seller = hasSeller ? inv.sellerName.trim() : SELLER_UNKNOWN;
            SellerRow sr = bySeller.get(seller);
            if (sr == null) {
                sr = new SellerRow(seller);
                bySeller.put(seller, sr);
            }
            sr.count++;
            sr.totalCents += inv.totalCents;
            // Uses the normalized code, so a sale with no payment method also counts as this
            // seller's cash.
            if (PaymentMethods.CASH.equals(code)) sr.cashCents += inv.totalCents;
        }
        r.payments.addAll(pay.values());
        // Solo se muestra la parte de vendedores si alguna venta trae vendedor.
        if (anySeller) {
            r.sellers.addAll(bySeller.values());
            // Highest total first. Collections.sort is stable, so sellers with equal totals keep
            // the order in which they first appeared.
            Collections.sort(r.sellers, (a, b) -> Long.compare(b.totalCents, a.totalCents));
        }

        // Productos: agrupación por producto a partir de las líneas de las facturas activas.
        Map<String, ProductRow> byProduct = new LinkedHashMap<>();
        if (itemsIn != null) {
            for (InvoiceItemEntity it : itemsIn) {
                // Lines whose invoiceId is not among the active ids are skipped, and that includes
                // lines of annulled invoices.
                if (it == null || !activeIds.contains(it.invoiceId)) continue;
                // With no productId (0 or less), lines are grouped by code plus name. The same
                // text under a positive id never merges with those lines.
                String key = it.productId > 0
                        ? "id:" + it.productId
                        : "c:" + it.productCode + "|" + it.productName;
                ProductRow p = byProduct.get(key);
                if (p == null) {
                    p = new ProductRow();
                    p.productId = it.productId;
                    byProduct.put(key, p);
                }
                // Code and name are overwritten on each line, so the last line of the group sets
                // what is shown.
                p.code = it.productCode != null ? it.productCode : "";
                p.name = it.productName;
                p.quantity += it.quantity;
                p.subtotalCents += it.subtotalCents;
                p.ivaCents += it.ivaCents;
                p.totalCents += it.totalCents;
                p.discountCents += it.discountCents;
                // A unit cost of zero or less means no cost is known. The line adds no cost and no
                // profit, and is only counted in linesWithoutCost.
                if (it.unitCostCents > 0) {
                    long cost = Money.times(it.unitCostCents, it.quantity);
                    p.costCents += cost;
                    // Sin IVA por construcción: se compara contra el subtotal, no contra el total.
                    p.profitCents += it.subtotalCents - cost;
                } else {
                    p.linesWithoutCost++;
                }
                // Units count on every active line, whether or not it has a cost.
                r.unitsSold += it.quantity;
            }
        }
        // Report cost, profit and costless lines are the sums over the product rows, so the Excel
        // totals row matches the product rows.
        for (ProductRow p : byProduct.values()) {
            r.costCents += p.costCents;
            r.profitCents += p.profitCents;
            r.linesWithoutCost += p.linesWithoutCost;
            r.products.add(p);
        }
        return r;
    }

    public long averageTicketCents() {
        // With no active sales it returns 0 instead of dividing by zero.
        if (salesCount == 0) return 0;
        // Rounds half up to whole cents. Example: 1001 over 2 sales gives 500.5, which becomes
        // 501.
        return BigDecimal.valueOf(totalCents)
                .divide(BigDecimal.valueOf(salesCount), 0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /** Margen de ganancia: ganancia s/IVA ÷ (ganancia + costo). 0 si no hay base. */
    public double marginPercent() {
        // Profit plus cost equals the subtotal without VAT of the lines that have a cost. Lines
        // without a cost are not in the base.
        long revenueWithCost = profitCents + costCents;
        if (revenueWithCost <= 0) return 0d;
        // Example: subtotal 1000 and cost 600 give profit 400, and 400 × 100 / 1000 is 40.0.
        return profitCents * 100d / revenueWithCost;
    }

    /** Importe cobrado en efectivo dentro del período. */
    public long cashCents() {
        // Returns 0 if no row has the code "01".
        for (PaymentRow p : payments) {
            if (PaymentMethods.CASH.equals(p.code)) return p.totalCents;
        }
        return 0L;
    }

    /** Productos por cantidad vendida (desempate por monto). */
    public List<ProductRow> productsByQuantity() {
        // A copy, so the two sort orders never disturb each other or the stored list.
        List<ProductRow> list = new ArrayList<>(products);
        Collections.sort(list, (a, b) -> a.quantity != b.quantity
                ? Integer.compare(b.quantity, a.quantity)
                : Long.compare(b.totalCents, a.totalCents));
        return list;
    }

    /** Productos por monto vendido (desempate por cantidad). */
    public List<ProductRow> productsByAmount() {
        List<ProductRow> list = new ArrayList<>(products);
        Collections.sort(list, (a, b) -> a.totalCents != b.totalCents
                ? Long.compare(b.totalCents, a.totalCents)
                : Integer.compare(b.quantity, a.quantity));
        return list;
    }

    /** Efectivo que debería haber en caja: fondo inicial + ventas en efectivo del período,
     *  MENOS las devoluciones en efectivo: esa plata salió de la caja. Sin restarla, cada
     *  devolución se vería como un "faltante" que no es. */
    public long expectedCashCents(long openingCents) {
        // Example: opening 10000, cash sales 50000 and cash credit notes 2000 give 58000.
        return openingCents + cashCents() - creditNoteCashCents;
    }

    /** Diferencia contada contra lo esperado. Positiva = sobrante, negativa = faltante. */
    public long cashDifferenceCents(long openingCents, long countedCents) {
        // Example: expected 58000 and counted 57500 give -500, a shortage.
        return countedCents - expectedCashCents(openingCents);
    }

    /** Etiqueta legible de la diferencia de caja. */
    public static String differenceLabel(long diffCents) {
        if (diffCents == 0) return "La caja cuadra";
        // The shortage is negated before formatting, so the label always shows a positive amount.
        return diffCents > 0
                ? "Sobrante: " + Money.format(diffCents)
                : "Faltante: " + Money.format(-diffCents);
    }

    /**
     * Texto del cierre del período. Los números salen de los mismos sumarios ya calculados,
     * no se recalculan consultando la base otra vez.
     *
     * @param countedCents efectivo contado en el arqueo; {@code null} si no se hizo.
     */
    public String closingText(String businessName, long openingCents, Long countedCents) {
        StringBuilder sb = new StringBuilder();
        sb.append("CIERRE DE CAJA");
        if (businessName != null && !businessName.trim().isEmpty()) {
            sb.append(" - ").append(businessName.trim());
        }
        sb.append('\n').append(period.label).append("\n\n");

        sb.append("Ventas: ").append(salesCount)
                .append(" | Total: ").append(Money.format(totalCents)).append('\n');
        sb.append("Subtotal 0%: ").append(Money.format(subtotal0Cents)).append('\n');
        sb.append("Subtotal gravado: ").append(Money.format(subtotalTaxedCents)).append('\n');
        sb.append("IVA: ").append(Money.format(ivaCents)).append('\n');
        if (discountCents > 0) {
            sb.append("Descuentos: ").append(Money.format(discountCents)).append('\n');
        }

        sb.append("\nPor forma de pago:\n");
        for (PaymentRow p : payments) {
            // The cash row is always printed, even with no sales. Any other method is printed only
            // if it was used.
            if (p.count == 0 && !PaymentMethods.CASH.equals(p.code)) continue;
            sb.append("- ").append(p.label).append(" (").append(p.count).append("): ")
                    .append(Money.format(p.totalCents)).append('\n');
        }

        // sellers stays empty when no sale in the period has a seller, so the whole section is
        // left out.
        if (!sellers.isEmpty()) {
            sb.append("\nPor vendedor:\n");
            for (SellerRow s : sellers) {
                sb.append("- ").append(s.name).append(" (").append(s.count).append("): ")
                        .append(Money.format(s.totalCents));
                if (s.cashCents > 0) {
                    sb.append(" · efectivo ").append(Money.format(s.cashCents));
                }
                sb.append('\n');
            }
        }

        if (annulledCount > 0) {
            sb.append("\nAnuladas: ").append(annulledCount)
                    .append(" (").append(Money.format(annulledTotalCents)).append(", no suman)\n");
        }

        // Las devoluciones van visibles y NETEADAS del total, no escondidas: con ventas
        // brutas sin más, el cierre de caja y la caja real no se explican entre sí.
        if (creditNoteCount > 0) {
            sb.append("\nDevoluciones (notas de crédito): ").append(creditNoteCount)
                    .append(" | -").append(Money.format(creditNoteTotalCents)).append('\n');
            if (creditNoteCashCents > 0) {
                sb.append("- En efectivo: -").append(Money.format(creditNoteCashCents)).append('\n');
            }
            sb.append("Total neto: ").append(Money.format(netTotalCents())).append('\n');
        }

        sb.append("\nFondo inicial: ").append(Money.format(openingCents)).append('\n');
        sb.append("Efectivo esperado en caja: ").append(Money.format(expectedCashCents(openingCents))).append('\n');

        // Without a cash count there is neither a counted line nor a difference line. The expected
        // cash line is still printed.
        if (countedCents != null) {
            sb.append("Efectivo contado: ").append(Money.format(countedCents)).append('\n');
            sb.append(differenceLabel(cashDifferenceCents(openingCents, countedCents))).append('\n');
        }
        return sb.toString();
    }

}
