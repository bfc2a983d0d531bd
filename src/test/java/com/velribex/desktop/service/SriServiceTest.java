package com.velribex.desktop.service;

import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.sri.SriConfig;
import com.example.fredtechsystem.sri.SriRucLookup;
import com.velribex.desktop.TestApp;
import com.velribex.stubs.SriStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Against the SRI stand-in on the port the test properties name. */
class SriServiceTest {

    static SriStub sri;
    @TempDir Path dir;

    @BeforeAll
    static void start() throws Exception {
        sri = new SriStub(18091, Path.of("stubs/sri-catastro.json"));
        System.setProperty("sri.ws", "http://127.0.0.1:18091/");
    }

    @AfterAll
    static void stop() {
        sri.stop();
        System.clearProperty("sri.ws");
    }

    private static InvoiceEntity send(AppServices app, long id) throws Exception {
        CompletableFuture<InvoiceEntity> done = new CompletableFuture<>();
        app.sri.sendNow(id, done::complete);
        // The 30-second timeout makes a callback that never fires fail the test instead of hanging
        // it.
        return done.get(30, TimeUnit.SECONDS);
    }

    private AppServices shop() throws Exception {
        AppServices app = TestApp.open(dir);
        TestApp.enableSri(app);
        return app;
    }

    @Test
    void saleEndsAuthorizedWithItsXml() throws Exception {
        AppServices app = shop();
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        InvoiceEntity sent = send(app, TestApp.sell(app, p, 2, "01", null).invoice.id);
        // Status 3 is authorized. The SRI message becomes the failure text.
        assertEquals(3, sent.sriStatus, sent.sriMessage);
        assertTrue(sent.sriAuthorizedAt > 0);
        String xml = Files.readString(app.sri.store.authorizedXml(sent.sriAccessKey).toPath());
        assertTrue(xml.contains("<estado>AUTORIZADO</estado>") && xml.contains(sent.sriAccessKey));
        assertTrue(sri.received.get(sent.sriAccessKey).contains("ds:SignatureValue"));
    }

    @Test
    void creditNoteOnAnAuthorizedSaleEndsAuthorized() throws Exception {
        AppServices app = shop();
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        InvoiceEntity local = TestApp.sell(app, p, 1, "01", null).invoice;
        long localLine = app.invoices.items(local.id).get(0).id;
        // Only an authorised invoice takes a credit note.
        assertThrows(UserException.class, () -> app.creditNoteService.create(local.id, Map.of(localLine, 1), "Dañado", true));
        InvoiceEntity inv = send(app, TestApp.sell(app, p, 3, "01", TestApp.customer(null)).invoice.id);
        long line = app.invoices.items(inv.id).get(0).id;
        // Crediting one of three units returns it to stock: 10 − 1 − 3 + 1 = 7.
        CreditNoteService.Result r = app.creditNoteService.create(inv.id, Map.of(line, 1), "Dañado", true);
        assertEquals(7, app.products.byId(p.id).stock);
        // Only two units of that line remain uncredited, so a credit for three is refused.
        assertThrows(UserException.class, () -> app.creditNoteService.create(inv.id, Map.of(line, 3), "Otra", true));
        CompletableFuture<CreditNoteEntity> done = new CompletableFuture<>();
        app.sri.sendCreditNow(r.note.id, done::complete);
        CreditNoteEntity sent = done.get(30, TimeUnit.SECONDS);
        assertEquals(3, sent.sriStatus, sent.sriMessage);
        assertTrue(sri.received.get(sent.sriAccessKey).contains("<notaCredito"));
    }

    @Test
    void alreadyRegisteredCountsAsReceived() throws Exception {
        AppServices app = shop();
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        InvoiceEntity inv = TestApp.sell(app, p, 1, "01", null).invoice;
        // A reply that got lost: SRI already holds the document under this key.
        sri.received.put(inv.sriAccessKey, "<factura/>");
        // When SRI already holds the key, the send must count it as received and end at status 3.
        assertEquals(3, send(app, inv.id).sriStatus);
    }

    @Test
    void returnedDocumentShowsSriMessage() throws Exception {
        AppServices app = shop();
        SriConfig c = app.sri.store.load();
        c.ruc = "1710034065001";          // valid, but not an active taxpayer at SRI
        app.sri.store.save(c);
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        InvoiceEntity back = send(app, TestApp.sell(app, p, 1, "01", null).invoice.id);
        assertEquals(4, back.sriStatus);
        assertTrue(back.sriMessage.startsWith("Devuelto: 2: RUC DEL EMISOR NO SE ENCUENTRA ACTIVO"), back.sriMessage);
    }

    @Test
    void salesMadeOfflineGoOutWithThePendingQueue() throws Exception {
        AppServices app = shop();
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        InvoiceEntity inv;
        System.setProperty("sri.ws", "http://127.0.0.1:9/");
        try {
            inv = send(app, TestApp.sell(app, p, 1, "01", null).invoice.id);
            assertEquals(1, inv.sriStatus);
            assertTrue(inv.sriMessage.startsWith("Sin conexión"));
        } finally {
            System.setProperty("sri.ws", "http://127.0.0.1:18091/");
        }
        // "Enviar pendientes al SRI" and the auto-retry run the same queue.
        CompletableFuture<Void> done = new CompletableFuture<>();
        // kick runs the pending queue, and the callback fires once that run ends. The queued
        // invoice must then be authorized.
        app.sri.kick(() -> done.complete(null));
        done.get(30, TimeUnit.SECONDS);
        assertEquals(3, app.invoices.byId(inv.id).sriStatus);
    }

    @Test
    void taxpayerRegistryLookup() throws Exception {
        SriRucLookup.Result r = SriRucLookup.fetch("1712345678001");
        assertEquals("PEREZ LOPEZ MARIA JOSE", r.razonSocial);
        assertEquals(SriConfig.REGIME_RIMPE_NEGOCIO_POPULAR, r.regime);
        assertEquals("001", r.matriz().code);
        assertEquals(1, SriRucLookup.fetch("1790012345001").openEstablishments().size());
        assertThrows(SriRucLookup.LookupException.class, () -> SriRucLookup.fetch("1710034065001"));
    }
}
