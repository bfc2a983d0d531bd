/*
 * Builds spreadsheet exports for the desktop app and writes each finished workbook to the caller's
 * stream. sales takes the shared sales workbook, appends a cash-closing sheet for the report's
 * period and then writes it, so the extra sheet must be added before write. inventory builds a
 * standalone stock sheet from every non-service product. Both read the business name and settings
 * through AppServices, and nz turns null text fields into empty cells.
 */
package com.velribex.desktop.report;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.SalesReport;
import com.example.fredtechsystem.SalesReportExcel;
import com.example.fredtechsystem.XlsxWriter;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.ShiftService;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

/** Excel workbook builders for the desktop app; each writes the .xlsx to the given stream. */
public final class DesktopExcel {
    private DesktopExcel() {}

    /** The shared sales workbook plus a Cash-closing sheet for the same period. */
    public static void sales(OutputStream out, AppServices app, SalesReport r) throws IOException, SQLException {
        // The shift sheet is added to this same writer, so it lands after the sheets the shared
        // builder creates.
        XlsxWriter x = SalesReportExcel.build(r, app.settings.businessName());
        shifts(x, app, app.shifts.between(r.period.from, r.period.to));
        x.write(out);
    }

    /** The Cash-closing sheet: one row per shift, then a totals row. */
    static void shifts(XlsxWriter x, AppServices app, List<ShiftService.Shift> list) throws SQLException {
        // Column headers, in order: opening, closing, opened by, closed by, float, sales, cash
        // sales, cash in, cash out, expected, counted, difference/note; every data row must fill
        // cells in this order.
        XlsxWriter.Sheet s = x.sheet("Cierres de caja")
                .widths(17, 17, 16, 16, 13, 13, 13, 13, 13, 13, 13, 30).freeze(1);
        s.row();
        for (String h : new String[]{"Apertura", "Cierre", "Abrió", "Cerró", "Fondo", "Ventas",
                "Efectivo", "Ingresos", "Retiros", "Esperado", "Contado", "Diferencia / nota"}) {
            s.text(h, 4);
        }
        // tv sums sales for every shift, open ones included, while tdiff only sums the difference
        // of closed shifts, because an open shift has no counted amount yet.
        long tv = 0, tdiff = 0;
        for (ShiftService.Shift sh : list) {
            ShiftService.Summary sum = app.shifts.summary(sh);
            s.row().date(sh.openedAt);
            if (sh.isOpen()) s.text("Abierto"); else s.date(sh.closedAt);
            s.text(nz(sh.openedBy)).text(nz(sh.closedBy))
                    .money(sh.openingCents).money(sum.salesTotalCents).money(sum.cashSalesCents)
                    .money(sum.cashInCents).money(sum.cashOutCents);
            if (sh.isOpen()) {
                // An open shift shows the expected cash computed from the summary, leaves the
                // counted cell blank and is marked as not closed.
                s.money(sum.expectedCashCents()).empty().text("Turno sin cerrar");
            } else {
                long d = sh.differenceCents();
                // The note cell joins the balance and any note; for example d = -150 gives "Falta
                // " plus Money.format(150), d = 0 gives "Cuadra", and a non-empty note is appended
                // after " · ".
                s.money(sh.expectedCents).money(sh.countedCents)
                        .text((d == 0 ? "Cuadra" : (d > 0 ? "Sobra " : "Falta ") + Money.format(Math.abs(d)))
                                + (sh.note == null || sh.note.isEmpty() ? "" : " · " + sh.note));
                tdiff += d;
            }
            tv += sum.salesTotalCents;
        }
        if (list.isEmpty()) {
            s.row().text("No hubo turnos de caja en este periodo.");
        } else {
            // The empty() calls pad the row so the sales total sits under the Ventas column and
            // the difference total under the last column.
            s.row().text("Total", 1).empty().empty().empty().empty()
                    .moneyBold(tv).empty().empty().empty().empty().text("Diferencia total")
                    .moneyBold(tdiff);
        }
    }

    /** The inventory export; services are skipped. */
    public static void inventory(OutputStream out, AppServices app) throws IOException, SQLException {
        XlsxWriter x = new XlsxWriter();
        XlsxWriter.Sheet s = x.sheet("Inventario")
                .widths(16, 34, 18, 10, 10, 13, 13, 15, 15, 12).freeze(2);
        s.row().text("Inventario de " + app.settings.businessName(), 6);
        s.row();
        for (String h : new String[]{"Código", "Producto", "Categoría", "Stock", "Mínimo",
                "Costo", "Precio", "Valor a costo", "Valor a precio", "Alerta"}) {
            s.text(h, 4);
        }
        long tc = 0, tp = 0; int units = 0, low = 0;
        int defMin = app.settings.getInt(Settings.LOW_STOCK_DEFAULT, 5);
        // Products with negative stock count as zero in both valuations and in units, but still
        // raise the low-stock alert because stock <= min; for example cost 250 cents with stock 4
        // gives vc = 1000, while stock -3 gives vc = 0.
        for (ProductEntity p : app.products.search("", 100000)) {
            if (p.isService) continue;
            long vc = p.costCents * Math.max(0, p.stock);
            long vp = p.priceCents * Math.max(0, p.stock);
            // A minStock of zero or less falls back to the LOW_STOCK_DEFAULT setting, which is 5
            // when unset.
            int min = p.minStock > 0 ? p.minStock : defMin;
            s.row().text(nz(p.code)).text(p.name).text(nz(p.category)).number(p.stock).number(min)
                    .money(p.costCents).money(p.priceCents).money(vc).money(vp);
            if (p.stock <= min) { s.text("Stock bajo"); low++; }
            tc += vc; tp += vp; units += Math.max(0, p.stock);
        }
        s.row().text("Total", 1).empty().empty().number(units).empty().empty()
                .empty().moneyBold(tc).moneyBold(tp);
        s.row().text(low + " producto(s) con stock bajo");
        x.write(out);
    }

    private static String nz(String s) { return s == null ? "" : s; }

    /** Payment-method label for a method code. */
    static String method(String code) { return PaymentMethods.label(code); }
}
