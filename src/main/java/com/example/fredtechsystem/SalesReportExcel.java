/*
 * Turns an already built SalesReport into an XLSX workbook with five sheets: summary, per day,
 * sales, products and payment methods. build creates one XlsxWriter and hands it to each sheet
 * method in a fixed sequence, and write just streams that finished workbook to the given output.
 * Every sheet reads the report's fields and rows, except the per-day sheet, which regroups the
 * report's invoice list by calendar day itself.
 */
package com.example.fredtechsystem;

import com.example.fredtechsystem.database.InvoiceEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Construye el Excel de ventas. Reutiliza el {@link SalesReport} ya armado, así los totales
 * no se recalculan.
 */
public final class SalesReportExcel {

    private SalesReportExcel() {}

    /**
     * The name depends only on the period's suffix, so two exports of the same period get the same
     * file name.
     */
    public static String fileName(SalesReport r) {
        return "Reporte_ventas_" + r.period.fileSuffix() + ".xlsx";
    }

    /**
     * The whole workbook is built in memory before anything is written, and any IOException from
     * the writer reaches the caller.
     */
    public static void write(OutputStream out, SalesReport r, String businessName) throws IOException {
        build(r, businessName).write(out);
    }

    /**
     * Each method below adds its own sheet to x, so this call sequence decides the order in which
     * the sheets are created.
     */
    public static XlsxWriter build(SalesReport r, String businessName) {
        XlsxWriter x = new XlsxWriter();
        summary(x, r, businessName);
        byDay(x, r);
        sales(x, r);
        products(x, r);
        payments(x, r);
        return x;
    }

    /** Una fila por día del período: cuántas ventas, cuánto entró y cómo. */
    private static void byDay(XlsxWriter x, SalesReport r) {
        XlsxWriter.Sheet s = x.sheet("Por día")
                .widths(14, 10, 15, 15, 12, 15).freeze(1);
        s.row();
        for (String h : new String[]{"Día", "Ventas", "Efectivo", "Otras formas", "IVA", "Total"}) {
            s.text(h, 4);
        }

        // The TreeMap keeps the rows in ascending date order whatever order the invoices arrive
        // in, and a day with no active sale gets no row at all.
        TreeMap<LocalDate, long[]> days = new TreeMap<>();
        // Days follow the device's default time zone, so a sale made just after local midnight
        // belongs to the new day.
        ZoneId zone = ZoneId.systemDefault();
        for (InvoiceEntity inv : r.invoices) {
            // Annulled invoices are skipped so the day totals add up to the report's totals for
            // active sales.
            if (inv.isAnnulled()) continue;
            LocalDate d = Instant.ofEpochMilli(inv.createdAt).atZone(zone).toLocalDate();
            // [ventas, efectivo, otras formas, iva, total]
            long[] v = days.computeIfAbsent(d, k -> new long[5]);
            // For example, an active card sale of 1250 cents adds 1 to v[0] and 1250 to v[2] and
            // v[4], so on every day v[1] + v[2] equals v[4].
            v[0]++;
            // Sin forma de pago cuenta como efectivo, igual que en SalesReport.
            if (inv.paymentMethod == null || inv.paymentMethod.isEmpty()
                    || PaymentMethods.CASH.equals(inv.paymentMethod)) {
                v[1] += inv.totalCents;
            } else {
                v[2] += inv.totalCents;
            }
            v[3] += inv.ivaCents;
            v[4] += inv.totalCents;
        }

        long[] t = new long[5];
        for (Map.Entry<LocalDate, long[]> e : days.entrySet()) {
            long[] v = e.getValue();
            s.row().text(e.getKey().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")))
                    .number(v[0]).money(v[1]).money(v[2]).money(v[3]).money(v[4]);
            // The footer sums the same active invoices, so t[0] matches salesCount and t[4]
            // matches totalCents.
            for (int i = 0; i < 5; i++) t[i] += v[i];
        }
        s.row().text("Total", 1).number(t[0])
                .moneyBold(t[1]).moneyBold(t[2]).moneyBold(t[3]).moneyBold(t[4]);
    }

    private static void summary(XlsxWriter x, SalesReport r, String businessName) {
        XlsxWriter.Sheet s = x.sheet("Resumen").widths(30, 18);
        s.row().text("Reporte de ventas", 6);
        if (businessName != null && !businessName.trim().isEmpty()) {
            s.row().text(businessName.trim(), 1);
        }
        s.row().text("Periodo").text(r.period.label);
        s.row();

        s.row().text("Ventas (sin anuladas)").number(r.salesCount);
        s.row().text("Unidades vendidas").number(r.unitsSold);
        // The average is rounded half up to whole cents and is 0 when there are no sales.
        s.row().text("Ticket promedio").money(r.averageTicketCents());
        s.row();

        s.row().text("Subtotal 0%").money(r.subtotal0Cents);
        s.row().text("Subtotal gravado").money(r.subtotalTaxedCents);
        s.row().text("Descuentos (sin IVA)").money(r.discountCents);
        s.row().text("IVA").money(r.ivaCents);
        s.row().text("Total vendido", 1).moneyBold(r.totalCents);

        // Devoluciones del período: se muestran y se restan para llegar al total neto.
        if (r.creditNoteCount > 0) {
            // The amount is written as a negative value so that it reads as a subtraction from the
            // total sold above it.
            s.row().text("Devoluciones (" + r.creditNoteCount + " notas de crédito)")
                    .money(-r.creditNoteTotalCents);
            s.row().text("Total neto", 1).moneyBold(r.netTotalCents());
        }
        s.row();

        s.row().text("Costo de lo vendido").money(r.costCents);
        s.row().text("Ganancia (sin IVA)", 1).moneyBold(r.profitCents);
        // The margin is profit over profit plus cost, and lines with no cost recorded count in
        // neither part.
        s.row().text("Margen").percent(r.marginPercent());
        // This note appears only when some line had no cost, which is the case where profit and
        // margin leave part of the sales out.
        if (r.linesWithoutCost > 0) {
            s.row().text("Nota").text(r.linesWithoutCost
                    + " línea(s) vendida(s) sin costo registrado no entran en la ganancia");
        }
        s.row();
        s.row().text("Ventas anuladas").number(r.annulledCount);
        s.row().text("Monto anulado (no suma)").money(r.annulledTotalCents);
        s.row();
        // El XLSX es un documento interno: lleva la aclaración legal.
        s.row().text("Documento interno. No reemplaza a los comprobantes autorizados por el SRI.");
    }

    private static void sales(XlsxWriter x, SalesReport r) {
        XlsxWriter.Sheet s = x.sheet("Ventas")
                .widths(17, 10, 28, 16, 18, 13, 15, 12, 12, 13, 10, 26, 18)
                .freeze(1);
        s.row();
        for (String h : new String[]{"Fecha", "N°", "Cliente", "Identificación", "Forma de pago",
                "Subtotal 0%", "Subtotal gravado", "Descuento", "IVA", "Total", "Estado", "Motivo de anulación",
                "Vendedor"}) {
            s.text(h, 4);
        }
        // The invoice list also holds annulled sales, which are listed with their status, so a
        // plain column sum can be larger than the footer, which counts active sales only.
        for (InvoiceEntity inv : r.invoices) {
            s.row()
                    .date(inv.createdAt)
                    .text(inv.displayNumber())
                    .text(inv.clientName)
                    .text(inv.clientDocument)
                    .text(PaymentMethods.label(inv.paymentMethod))
                    .money(inv.subtotal0Cents)
                    .money(inv.subtotalTaxedCents)
                    .money(inv.discountCents)
                    .money(inv.ivaCents)
                    .money(inv.totalCents)
                    .text(inv.isAnnulled() ? "Anulada" : "Activa")
                    .text(inv.isAnnulled() && inv.annulReason != null ? inv.annulReason : "")
                    .text(inv.sellerName != null ? inv.sellerName : "");
        }
        // The four empty cells fill the number, client, ID and payment columns, so the amounts
        // line up under their headers.
        s.row().text("Total (sin anuladas)", 1).empty().empty().empty().empty()
                .moneyBold(r.subtotal0Cents)
                .moneyBold(r.subtotalTaxedCents)
                .moneyBold(r.discountCents)
                .moneyBold(r.ivaCents)
                .moneyBold(r.totalCents);
    }

    private static void products(XlsxWriter x, SalesReport r) {
        XlsxWriter.Sheet s = x.sheet("Productos")
                .widths(6, 16, 32, 10, 15, 12, 13, 13, 13, 10)
                .freeze(1);
        s.row();
        for (String h : new String[]{"#", "Código", "Producto", "Cantidad", "Venta sin IVA", "IVA",
                "Total", "Costo", "Ganancia", "Margen"}) {
            s.text(h, 4);
        }

        int i = 1;
        // Rows follow the quantity ranking, with ties broken by amount, and are numbered from 1.
        for (SalesReport.ProductRow p : r.productsByQuantity()) {
            s.row().number(i++).text(p.code).text(p.name).number(p.quantity)
                    .money(p.subtotalCents)
                    .money(p.ivaCents)
                    .money(p.totalCents);
            // A product with no cost at all shows Sin costo in the Costo column and leaves
            // Ganancia and Margen empty.
            if (p.costCents <= 0 && !p.hasFullCost()) {
                s.text("Sin costo").empty().empty();
                continue;
            }
            // El margen se calcula sobre la misma base que la ganancia: venta sin IVA.
            long base = p.profitCents + p.costCents;
            s.money(p.costCents).money(p.profitCents);
            if (base > 0) s.percent(p.profitCents * 100d / base); else s.empty();
            // A partial cost still shows its figures, and the label goes in an extra cell to the
            // right of Margen.
            if (!p.hasFullCost()) s.text("Costo incompleto");
        }

        // The two empty cells sit under # and Código, and the pre-IVA total is the sum of the two
        // subtotals.
        s.row().empty().empty().text("Total", 1).number(r.unitsSold)
                .moneyBold(r.subtotalTaxedCents + r.subtotal0Cents)
                .moneyBold(r.ivaCents)
                .moneyBold(r.totalCents)
                .moneyBold(r.costCents)
                .moneyBold(r.profitCents);
    }

    private static void payments(XlsxWriter x, SalesReport r) {
        XlsxWriter.Sheet s = x.sheet("Formas de pago")
                .widths(24, 10, 15, 15).freeze(1);
        s.row().text("Forma de pago", 4).text("Ventas", 4)
                .text("Total", 4);
        // Every known payment code is listed, even one with zero sales in the period.
        for (SalesReport.PaymentRow p : r.payments) {
            s.row().text(p.label).number(p.count).money(p.totalCents);
        }
        // Each active sale falls under exactly one payment row, so the rows add up to this footer.
        s.row().text("Total", 1).number(r.salesCount).moneyBold(r.totalCents);

        // Por vendedor solo si alguna venta trae vendedor.
        if (!r.sellers.isEmpty()) {
            s.row(); // línea en blanco entre las dos tablas
            s.row().text("Vendedor", 4).text("Ventas", 4)
                    .text("Total", 4).text("En efectivo", 4);
            for (SalesReport.SellerRow v : r.sellers) {
                s.row().text(v.name).number(v.count).money(v.totalCents).money(v.cashCents);
            }
        }
    }
}
