/*
 * Drives one table order from opening, through adding plates with a note, sending to the kitchen
 * and marking ready, to a bill paid in two even parts. A second send to the kitchen must find
 * nothing new. Once one part is paid, the plates can no longer be changed or cancelled. The order
 * ends PAID, with stock down from 30 to 28.
 */
package com.velribex.desktop.service;

import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.TestApp;
import com.velribex.desktop.db.RestaurantRepo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RestaurantServiceTest {

    @TempDir Path dir;

    @Test
    void tableOrderGoesThroughTheKitchenAndIsPaidInTwoParts() throws Exception {
        AppServices app = TestApp.open(dir);
        ProductEntity soup = TestApp.product(app, "001", "Encebollado", 450, 30);
        String order = app.restaurant.openTable(1, 2);
        app.restaurant.addItem(order, soup.id, 2, List.of(), "sin cebolla");
        // A quantity of zero is refused.
        assertThrows(UserException.class, () -> app.restaurant.addItem(order, soup.id, 0, List.of(), null));
        assertEquals(1, app.restaurant.sendToKitchen(order).size());
        // Plates already sent are not sent again, so the second call returns an empty list.
        assertTrue(app.restaurant.sendToKitchen(order).isEmpty());
        app.restaurant.markReady(order);
        assertEquals(RestaurantRepo.K_READY, app.restaurant.repo.kitchenItems().get(0).kitchenStatus);

        // 2 x 4.50 with IVA inside, plus 10 % service on the base.
        long whole = app.restaurant.amountToCharge(order, null, 1, true);
        // With 2 parts, the amount to charge is one part. Adding the other even part of the same
        // bill must give back the whole amount, so no rounding cent is lost between the parts.
        long half = app.restaurant.amountToCharge(order, null, 2, true);
        assertEquals(whole, half + RestaurantService.evenPartAmount(
                RestaurantService.bill(app.restaurant.pending(order), true, 10), 2, 1));
        app.restaurant.charge(order, null, 2, true, null, null);
        // After the first part, the order stays open.
        assertTrue(app.restaurant.repo.bySyncId(order).isOpen());
        // With a part paid, the plates stay as they were charged.
        long plate = app.restaurant.pending(order).get(0).id;
        assertThrows(UserException.class, () -> app.restaurant.setQuantity(plate, 0));
        assertThrows(UserException.class, () -> app.restaurant.cancelItem(plate));
        // The second part settles the bill and closes the order as PAID.
        app.restaurant.charge(order, null, 2, true, null, null);
        assertEquals(RestaurantRepo.PAID, app.restaurant.repo.bySyncId(order).status);
        // The two plates sold take the stock from 30 to 28.
        assertEquals(28, app.products.byId(soup.id).stock);
    }
}
