/*
 * Runs three PCs, each with its own database in a temp directory, against one CloudStub on port
 * 18093 seeded from stubs/cloud-seed.json. CloudService.noThread is on for the whole class and off
 * again at the end. Every exchange in the tests goes through explicit cycle(true) calls, so the
 * order of pushes and pulls is the order written. Sign-in goes through the real CloudAuth.signIn
 * flow, with browser acting as the owner's browser.
 */
package com.velribex.desktop.cloud;

import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.db.RestaurantRepo;
import com.velribex.desktop.service.AppServices;
import com.velribex.stubs.CloudStub;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** Two PCs of one business through the sign-in and Firestore stand-in, as CloudService runs them. */
class CloudSyncTest {

    static CloudStub cloud;
    @TempDir Path one;
    @TempDir Path two;
    @TempDir Path three;

    @BeforeAll
    static void start() throws Exception {
        cloud = new CloudStub(18093, "uid-dueno-demo", "dueno@demo.ec", Path.of("stubs/cloud-seed.json"));
        CloudService.noThread = true;
    }

    @AfterAll
    static void stop() {
        cloud.stop();
        CloudService.noThread = false;
    }

    /** The owner's browser: follows the sign-in page to the program's loopback address. */
    static void browser(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Asking for the response code sends the request and follows redirects, which
            // HttpURLConnection does by default between http URLs.
            c.getResponseCode();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static AppServices connect(Path dir) throws Exception {
        AppServices app = TestApp.open(dir);
        CloudService.Existing found = app.cloud.signInAndFind(CloudSyncTest::browser);
        assertEquals("Minimarket Demo", found.name);
        // false joins without starting over; the third PC below passes true to start over from the
        // cloud.
        app.cloud.connect(found, false);
        return app;
    }

    /** The id on {@code b} of invoice {@code id} of {@code a}, matched by syncId. */
    static long same(AppServices a, AppServices b, long id) throws Exception {
        // Row ids differ between PCs, so syncId is the key the two databases share.
        String sid = a.db.queryOne("SELECT syncId FROM invoices WHERE id = ?", rs -> rs.getString(1), id);
        return b.db.queryOne("SELECT id FROM invoices WHERE syncId = ?", rs -> rs.getLong(1), sid);
    }

    @Test
    void twoPcsShareTheBusiness() throws Exception {
        AppServices a = connect(one);
        a.cloud.cycle(true);
        AppServices b = connect(two);
        assertTrue(a.cloud.isConnected() && b.cloud.isConnected());
        assertNotEquals(a.sri.store.load().ptoEmi, b.sri.store.load().ptoEmi);
        assertNotEquals("001", b.sri.store.load().ptoEmi);
        assertNotEquals(a.cloud.series(), b.cloud.series());
        // The business settings of the cloud arrived.
        assertEquals("Av. Amazonas N24-03, Quito", a.settings.get("business.address", ""));

        ProductEntity rice = TestApp.product(a, "001", "Arroz", 250, 20);
        ProductEntity gone = TestApp.product(a, "002", "Fideo", 120, 5);
        // More products than one page of the pull, all in one commit with one server time.
        for (int i = 0; i < 350; i++) TestApp.product(a, "9" + i, "Producto " + i, 100, 0);
        InvoiceEntity sale = TestApp.sell(a, rice, 3, "01", TestApp.customer("juan@correo.ec")).invoice;
        // The second sale has no customer (final consumer) and is annulled before the next cycle.
        InvoiceEntity annulled = TestApp.sell(a, rice, 1, "01", null).invoice;
        a.sales.annul(annulled.id, "Error");
        a.notes.add("Viene el proveedor a las 3", 0, 0);
        String order = a.restaurant.openTable(4, 2);
        a.restaurant.addItem(order, rice.id, 2, List.of(), null);
        a.restaurant.sendToKitchen(order);
        // The deletion happens after the first push, so b must apply it as a removal of a product
        // that was already in the cloud.
        a.cloud.cycle(true);
        a.inventory.deleteProduct(gone.id);
        a.cloud.cycle(true);

        b.cloud.cycle(true);
        ProductEntity there = b.products.byCode("001");
        assertEquals("Arroz", there.name);
        assertEquals(a.products.byCode("001").stock, there.stock);
        // 20 less the 3 sold gives 17. The unit from the annulled sale has come back, and the 2 on
        // the open table are not taken from stock.
        assertEquals(17, there.stock);
        assertNull(b.products.byCode("002"));
        assertEquals(350, b.db.queryInt("SELECT COUNT(*) FROM products WHERE name LIKE 'Producto %'"));
        assertEquals(3, b.invoices.items(same(a, b, sale.id)).get(0).quantity);
        assertEquals(1, b.invoices.byId(same(a, b, annulled.id)).status);
        assertEquals("Viene el proveedor a las 3", b.notes.active().get(0).text);
        assertEquals(1, b.customers.search("1710034065", 5).size());
        List<RestaurantRepo.Item> kitchen = b.restaurant.repo.kitchenItems();
        assertEquals(RestaurantRepo.K_SENT, kitchen.get(0).kitchenStatus);

        // The kitchen on the second PC moves the dish forward; it never goes back on the first.
        b.restaurant.markReady(order);
        // b pushes the ready mark first, then a pulls it.
        b.cloud.cycle(true);
        a.cloud.cycle(true);
        assertEquals(RestaurantRepo.K_READY, a.restaurant.repo.kitchenItems().get(0).kitchenStatus);

        // A PC that starts over from the cloud keeps none of its own tabs or notes.
        AppServices c = TestApp.open(three);
        String local = c.restaurant.openTable(9, 1);
        c.notes.add("Solo en esta PC", 0, 0);
        // The tab and note were made before connecting, so they never reached the cloud and are
        // gone after the reset.
        c.cloud.connect(c.cloud.signInAndFind(CloudSyncTest::browser), true);
        assertNull(c.restaurant.repo.bySyncId(local));
        assertTrue(c.notes.active().isEmpty());

        a.cloud.disconnect();
        assertFalse(a.cloud.isConnected());
    }

    @Test
    void startingOverFromTheCloudBringsBackWhatThisPcSent() throws Exception {
        AppServices a = connect(one);
        ProductEntity flour = TestApp.product(a, "501", "Harina Pan 1kg", 180, 8);
        // Selling 3 of 8 leaves 5, the stock expected back after the reset.
        TestApp.sell(a, flour, 3, "01", null);
        a.notes.add("Pedir más harina", 0, 0);
        a.cloud.cycle(true);

        a.cloud.disconnect();
        // Reconnecting with true clears local data; the product is missing until the next cycle
        // pulls it again.
        a.cloud.connect(a.cloud.signInAndFind(CloudSyncTest::browser), true);
        assertNull(a.products.byCode("501"));
        a.cloud.cycle(true);
        assertEquals(5, a.products.byCode("501").stock);
        assertTrue(a.notes.active().stream().anyMatch(n -> n.text.equals("Pedir más harina")));
        a.cloud.stop();
    }

    @Test
    void expiredSessionAsksToConnectAgain() throws Exception {
        AppServices a = connect(one);
        cloud.revokeSessions();
        try {
            CloudAuth.AuthException e = assertThrows(CloudAuth.AuthException.class, () -> new CloudAuth("sin-sesion").idToken());
            // After revokeSessions the refresh is refused with a 4xx answer, which CloudAuth
            // reports as an expired session.
            assertTrue(e.getMessage().contains("venció"));
            AppServices again = TestApp.open(one);
            // A new set of services over the same database also fails its first cycle with
            // AuthException.
            assertThrows(CloudAuth.AuthException.class, () -> again.cloud.cycle(true));
            // A null refresh token fails before any request, with the reconnect message rather
            // than the expired one.
            assertThrows(CloudAuth.AuthException.class, () -> new CloudAuth(null).idToken());
        } finally {
            // Stopped in finally, so a's cloud service stops even when an assertion fails.
            a.cloud.stop();
        }
    }
}
