/*
 * Builds the sales and inventory .xlsx workbooks in memory, unzips each one into a map from part
 * name to XML text, and searches that text. The sales test runs a shift with two kept sales and
 * one annulled sale. It builds today's SalesReport from invoices, items and credit notes, then
 * checks sheet names, numeric cells, XML escaping and date cells. The inventory test checks that
 * codes stay text and that a pane is frozen.
 */
package com.velribex.desktop.report;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.ReportPeriod;
import com.example.fredtechsystem.SalesReport;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.service.AppServices;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.jupiter.api.Assertions.*;

class DesktopExcelTest {

    @TempDir Path dir;

    /** Part name → XML text of an .xlsx. */
    static Map<String, String> parts(byte[] xlsx) throws Exception {
        // LinkedHashMap keeps the zip's entry order. Each entry is decoded as UTF-8.
        Map<String, String> m = new LinkedHashMap<>();
        try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(xlsx))) {
            // On a ZipInputStream, readAllBytes stops at the end of the current entry, so each map
            // value holds one part only.
            for (ZipEntry e; (e = z.getNextEntry()) != null; ) m.put(e.getName(), new String(z.readAllBytes(), StandardCharsets.UTF_8));
        }
        return m;
    }

    @Test
    void salesWorkbookHoldsEverySheetWithRealNumbers() throws Exception {
        AppServices app = TestApp.open(dir);
        // The &, < and > in the name test the XML escaping that is asserted on the Productos
        // sheet.
        ProductEntity p = TestApp.product(app, "001", "Arroz & <Sal>", 250, 50);
        app.shifts.open(2000);
        TestApp.sell(app, p, 2, "01", null);
        TestApp.sell(app, p, 1, "19", null);
        // The annulled sale must not count, which the salesCount of 2 below confirms.
        long annulled = TestApp.sell(app, p, 1, "01", null).invoice.id;
        app.sales.annul(annulled, "Error de cobro");
        // Closing the shift gives the "Cierres de caja" sheet a row.
        app.shifts.close(2575, "", "");

        ReportPeriod period = ReportPeriod.today(System.currentTimeMillis());
        SalesReport r = SalesReport.build(period, app.invoices.between(period.from, period.to),
                app.invoices.itemsBetween(period.from, period.to), app.creditNotes.list(period.from, period.to - 1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DesktopExcel.sales(out, app, r);
        Map<String, String> parts = parts(out.toByteArray());

        String book = parts.get("xl/workbook.xml");
        String[] names = {"Resumen", "Por día", "Ventas", "Productos", "Formas de pago", "Cierres de caja"};
        // Sheet i + 1 must exist for the i-th name, so the names are checked in workbook order.
        for (int i = 0; i < names.length; i++) {
            assertTrue(book.contains("name=\"" + names[i] + "\""), names[i]);
            assertTrue(parts.containsKey("xl/worksheets/sheet" + (i + 1) + ".xml"));
        }
        assertEquals(2, r.salesCount);
        String summary = parts.get("xl/worksheets/sheet1.xml");
        // The total must be a plain numeric cell value, not text.
        assertTrue(summary.contains("<v>" + Money.toPlain(r.totalCents) + "</v>"), summary);
        assertTrue(parts.get("xl/worksheets/sheet4.xml").contains("Arroz &amp; &lt;Sal&gt;"));
        // Dates are date-styled serial numbers, not text.
        assertTrue(parts.get("xl/worksheets/sheet3.xml").matches("(?s).*<c r=\"A2\" s=\"7\"><v>4\\d{4}\\.\\d+</v>.*"));
        // Custom number formats in .xlsx are numbered from 164 up, so ID 165 is a format the
        // workbook defines itself. A serial such as 45xxx.fraction is a day count, with the time
        // of day in the fraction.
        assertTrue(parts.get("xl/styles.xml").contains("numFmtId=\"165\""));
    }

    @Test
    void inventoryWorkbookListsGoodsWithCodesAsText() throws Exception {
        AppServices app = TestApp.open(dir);
        TestApp.product(app, "007", "Leche", 100, 12);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DesktopExcel.inventory(out, app);
        Map<String, String> parts = parts(out.toByteArray());
        assertTrue(parts.get("xl/workbook.xml").contains("name=\"Inventario\""));
        String sheet = parts.get("xl/worksheets/sheet1.xml");
        // Stored as an inline string with preserved spacing, "007" keeps its leading zeros; as a
        // number it would read 7.
        assertTrue(sheet.contains("t=\"inlineStr\"><is><t xml:space=\"preserve\">007</t>"), sheet);
        // Stock, by contrast, is a number cell.
        assertTrue(sheet.contains("<v>12</v>"));
        assertTrue(sheet.contains("state=\"frozen\""));
    }
}
