/*
 * Runs the shop's core jobs, each on a fresh database in a temporary directory: selling and
 * annulling, receiving goods and counting stock, closing a shift, notes and quotes, backup and
 * restore. CartManager is used through static calls, so each test clears it after use to keep
 * leftover lines out of later sales.
 */
package com.velribex.desktop.service;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.db.Db;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The counter, stock, shift, notes, quotes and backups on a fresh database. */
class ShopJobsTest {

    @TempDir Path dir;

    @Test
    void saleTakesStockAndAnnulmentGivesItBack() throws Exception {
        AppServices app = TestApp.open(dir);
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        InvoiceEntity inv = TestApp.sell(app, p, 2, "01", null).invoice;
        // Two units at 250 cents come to a 575-cent total.
        assertEquals(575, inv.totalCents);
        assertEquals(8, app.products.byId(p.id).stock);
        // Annulling puts the two units back: stock goes from 8 to 10.
        app.sales.annul(inv.id, "Error");
        assertEquals(10, app.products.byId(p.id).stock);
        assertTrue(app.invoices.byId(inv.id).isAnnulled());

        // A sale with an empty cart is refused.
        assertThrows(UserException.class, () -> app.sales.performSale(null, null, List.of()));
        CartManager.addProduct(app.products.byId(p.id), 1);
        SaleService.Payment short_ = new SaleService.Payment();
        // One unit in the cart costs more than the 100 cents received, so the payment falls short
        // and the sale is refused.
        short_.receivedCents = 100;
        assertThrows(UserException.class, () -> app.sales.performSale(null, short_, CartManager.snapshot()));
        CartManager.clearCart();
        // Stock that another sale took in the meantime rolls the whole sale back.
        ProductEntity stale = app.products.byId(p.id);
        // The cart holds a product read when stock was 10 and asks for all 10. The sale below
        // drops real stock to 9, so this sale must fail as a whole and leave the stock at 9.
        CartManager.addProduct(stale, 10);
        TestApp.sell(app, p, 1, "01", null);
        assertThrows(UserException.class, () -> app.sales.performSale(null, null, CartManager.snapshot()));
        CartManager.clearCart();
        assertEquals(9, app.products.byId(p.id).stock);
        // A commit that fails leaves the next transactions whole: their failure still rolls back.
        app.db.exec("CREATE TABLE held (p INTEGER REFERENCES products(id) DEFERRABLE INITIALLY DEFERRED)");
        // The deferred foreign key is checked only at commit, and product 999 does not exist. The
        // commit itself therefore fails inside tx.
        assertThrows(SQLException.class, () -> app.db.tx(db -> db.update("INSERT INTO held VALUES (999)")));
        // The NULL row passes the foreign key, so only the thrown exception can undo it. A count
        // of 0 shows the earlier failed commit did not stop this rollback.
        assertThrows(SQLException.class, () -> app.db.tx(db -> {
            db.update("INSERT INTO held VALUES (NULL)");
            throw new SQLException("falla");
        }));
        assertEquals(0, app.db.queryInt("SELECT COUNT(*) FROM held"));
    }

    @Test
    void goodsReceivedAverageTheCostAndACountSetsStock() throws Exception {
        AppServices app = TestApp.open(dir);
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);   // cost 125
        // Ten units at 125 and ten at 200 put the exact average at 162.5 cents. The test compares
        // against weightedAverageCost, so any rounding comes from that method.
        app.inventory.registerPurchase(p.id, 10, 200, "Proveedor");
        ProductEntity after = app.products.byId(p.id);
        assertEquals(20, after.stock);
        assertEquals(InventoryService.weightedAverageCost(10, 125, 10, 200), after.costCents);
        assertTrue(after.costCents > 125 && after.costCents < 200);
        assertThrows(UserException.class, () -> app.inventory.registerPurchase(p.id, 0, 200, ""));
        // A count replaces the stock instead of adjusting it: 20 becomes 7.
        app.inventory.setStock(p.id, 7, "Conteo");
        assertEquals(7, app.products.byId(p.id).stock);
    }

    @Test
    void shiftCloseComparesTheCountWithTheDrawer() throws Exception {
        AppServices app = TestApp.open(dir);
        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        app.shifts.open(2000);
        TestApp.sell(app, p, 2, "01", null);           // 5.75 cash
        TestApp.sell(app, p, 1, "19", null);           // card: not in the drawer
        app.shifts.addMove(ShiftService.MOVE_IN, 500, "Cambio");
        app.shifts.addMove(ShiftService.MOVE_OUT, 300, "Hielo");
        // Expected cash is 2000 + 575 + 500 − 300 = 2775; the card sale is left out. A count of
        // 2700 gives a difference of −75, counted minus expected.
        ShiftService.Shift closed = app.shifts.close(2700, "", "");
        assertEquals(2000 + 575 + 500 - 300, closed.expectedCents);
        assertEquals(-75, closed.differenceCents());
        assertNull(app.shifts.current());
        // With no shift open, a second close is refused.
        assertThrows(UserException.class, () -> app.shifts.close(0, "", ""));
    }

    @Test
    void notesAndQuotes() throws Exception {
        AppServices app = TestApp.open(dir);
        long note = app.notes.add("Llamar al proveedor", 1, 0);
        app.notes.update(note, "Llamar al proveedor de hielo", 1, 0);
        assertEquals("Llamar al proveedor de hielo", app.notes.byId(note).text);
        app.notes.remove(note);
        assertTrue(app.notes.active().isEmpty());

        ProductEntity p = TestApp.product(app, "001", "Arroz", 250, 10);
        CartManager.addProduct(app.products.byId(p.id), 3);
        // The cart is cleared before loading, so the three units found afterwards can only come
        // from the quote.
        QuoteService.Quote q = app.quotes.create(CartManager.snapshot(), TestApp.customer("a@b.ec"), 15, "");
        CartManager.clearCart();
        // Neither the product nor its stock changed between create and load, so no warnings are
        // expected.
        assertTrue(app.quotes.loadIntoCart(q.id).warnings.isEmpty());
        assertEquals(3, CartManager.quantityInCart(p.id));
        CartManager.clearCart();
        app.quotes.cancel(q.id);
        // A cancelled quote can no longer be loaded.
        assertThrows(UserException.class, () -> app.quotes.loadIntoCart(q.id));
    }

    @Test
    void backupRestoresOnNextStart() throws Exception {
        AppServices app = TestApp.open(dir);
        TestApp.product(app, "001", "Arroz", 250, 10);
        File copy = app.backup.backupNow();
        // check is given the fresh copy, and passes, before any restore is prepared.
        BackupService.check(copy);
        TestApp.product(app, "002", "Fideo", 120, 5);
        // Product 002 is created after the backup, so it must be gone once the restore is applied.
        app.backup.prepareRestore(copy);
        // The database is closed first, because the restore works on the file itself.
        app.db.close();
        File file = dir.resolve("velribex.db").toFile();
        // applyPendingRestore runs before Db.open, as on the next start.
        BackupService.applyPendingRestore(file);
        AppServices restored = new AppServices(Db.open(file.getPath()));
        assertNotNull(restored.products.byCode("001"));
        assertNull(restored.products.byCode("002"));
    }
}
