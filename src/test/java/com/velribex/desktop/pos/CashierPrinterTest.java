package com.velribex.desktop.pos;

import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.SaleService;
import com.velribex.stubs.PrinterStub;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import static org.junit.jupiter.api.Assertions.*;

/** Through the CUPS queue POS-80 (stubs/cups-printer.sh) to the printer stand-in on 9100. */
class CashierPrinterTest {

    @TempDir Path dir;

    @Test
    void cashSaleTicketAndDrawerPulseReachThePrinter() throws Exception {
        Path jobs = dir.resolve("jobs");
        PrinterStub device = new PrinterStub(9100, jobs);
        try {
            AppServices app = TestApp.open(dir);
            app.settings.put("printer.name", "POS-80");
            app.settings.put("printer.method", "JAVA");
            ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
            // Two units at 250 cents give the 575-cent total that the ticket must show as 5.75.
            SaleService.Result sale = TestApp.sell(app, p, 2, "01", null);

            CashierPrinter printer = new CashierPrinter(app.settings);
            assertTrue(RawPrinter.installed().contains("POS-80"));
            CompletableFuture<String> error = new CompletableFuture<>();
            printer.print(SaleTicket.build(app.settings, printer.paper(), sale.invoice, sale.items, false),
                    true, "Venta", error::complete);
            Path text = jobs.resolve("job-1.txt");
            // Polls up to 100 times at 100 ms, about 10 s at most. It stops early once the file
            // exists or the error callback has completed the future.
            for (int i = 0; i < 100 && !Files.exists(text) && !error.isDone(); i++) Thread.sleep(100);
            // The message is supplied lazily, so the printer's error text appears only when an
            // error was reported.
            assertFalse(error.isDone(), () -> error.join());
            String ticket = Files.readString(text);
            assertTrue(ticket.contains("Arroz"), ticket);
            assertTrue(ticket.contains("5.75"), ticket);
            // The ticket text must also carry the drawer marker, which ties the drawer pulse to
            // this print job.
            assertTrue(ticket.contains("[GAVETA]"), ticket);
        } finally {
            device.stop();
        }
    }
}
