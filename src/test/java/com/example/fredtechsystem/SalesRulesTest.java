/*
 * Unit checks of pure rules: parsing and printing cents, splitting IVA, the cart's stock and
 * discount limits, document detection, the access-key check digit, report periods and backup
 * rotation. CartManager and TaxRegime keep static state, so reset runs after each test and leaves
 * an empty cart and the normal IVA regime for the next one.
 */
package com.example.fredtechsystem;

import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.sri.AccessKey;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/** The money, tax, cart, document, access-key, period and backup rules the jobs rest on. */
class SalesRulesTest {

    @AfterEach
    void reset() {
        CartManager.clearCart();
        TaxRegime.setIvaExempt(false);
    }

    @Test
    void moneyParsesAndPrints() {
        assertEquals(1999, Money.parseToCents("19.99"));
        // A comma is accepted as the decimal separator, and a single decimal digit means tenths:
        // "19,5" is 1950 cents.
        assertEquals(1950, Money.parseToCents("19,5"));
        assertThrows(NumberFormatException.class, () -> Money.parseToCents("abc"));
        assertEquals("$1,234.50", Money.format(123450));
        // Negative amounts keep their sign and two decimals: -5 cents prints as -0.05.
        assertEquals("-0.05", Money.toPlain(-5));
        assertEquals(15, Money.iva(100, 15));
        assertEquals(0, Money.iva(100, 0));
    }

    @Test
    void taxSplitsPricesWithAndWithoutIva() {
        // Price plus IVA: 2 units at 1000 give a subtotal of 2000, IVA of 300 at 15 %, and a total
        // of 2300.
        TaxCalculator.Line plus = TaxCalculator.line(1000, false, 15, 2);
        assertEquals(2000, plus.subtotalCents);
        assertEquals(300, plus.ivaCents);
        assertEquals(2300, plus.totalCents);
        // Price with IVA included: 1150 is split back to 1000 net, and the total stays 1150.
        TaxCalculator.Line inside = TaxCalculator.line(1150, true, 15, 1);
        assertEquals(1150, inside.totalCents);
        assertEquals(1000, inside.subtotalCents);
        // The exempt regime charges no IVA on new cart lines.
        TaxRegime.setIvaExempt(true);
        assertEquals(0, TaxRegime.effectiveRate(15));
    }

    @Test
    void cartRespectsStockAndDiscounts() {
        ProductEntity p = new ProductEntity();
        p.id = 1; p.name = "Arroz"; p.priceCents = 1000; p.ivaRate = 15; p.stock = 3;
        assertEquals(CartManager.AddResult.ADDED, CartManager.addProduct(p, 2));
        // With stock 3 and 2 already in the cart, adding 2 more would make 4. The add is refused
        // and the cart keeps 2.
        assertEquals(CartManager.AddResult.EXCEEDS_STOCK, CartManager.addProduct(p, 2));
        assertEquals(2, CartManager.quantityInCart(1));
        CartManager.setDiscount(1, TaxCalculator.DISCOUNT_PERCENT, 1000);   // 10 %, in basis points
        CartManager.Totals t = CartManager.calculateTotals(CartManager.snapshot());
        // Two units at 1000 less 10 % give 1800, plus 15 % IVA of 270.
        assertEquals(1800 + 270, t.totalCents);
        p.stock = 0;
        ProductEntity q = new ProductEntity();
        q.id = 2; q.stock = 0;
        // q has stock 0 and is not in the cart, so the result is OUT_OF_STOCK rather than
        // EXCEEDS_STOCK.
        assertEquals(CartManager.AddResult.OUT_OF_STOCK, CartManager.addProduct(q, 1));
    }

    @Test
    void documentsAreCheckedByTheirAlgorithm() {
        // The dash is tolerated. Changing the last digit to 4 makes the check fail, and 13 digits
        // are read as a RUC.
        assertEquals(DocumentValidator.TYPE_CEDULA, DocumentValidator.detect("171003406-5").type);
        assertFalse(DocumentValidator.detect("1710034064").valid);
        assertEquals(DocumentValidator.TYPE_RUC, DocumentValidator.detect("1790012345001").type);
        // Empty input means a final consumer, and letters make the document a passport.
        assertEquals(DocumentValidator.TYPE_CONSUMIDOR_FINAL, DocumentValidator.detect("").type);
        assertEquals(DocumentValidator.TYPE_PASAPORTE, DocumentValidator.detect("AB12345").type);
        assertEquals("Debe tener 10 dígitos (cédula) o 13 (RUC)", DocumentValidator.detect("12345").error);
    }

    @Test
    void accessKeyHasItsCheckDigit() {
        String key = AccessKey.build(0L, "01", "1790012345001", 1, "001", "002", 42, "12345678");
        assertEquals(49, key.length());
        assertTrue(AccessKey.isValid(key));
        // Swaps the check digit for the next digit modulo 10, so the key differs only there and
        // must fail.
        assertFalse(AccessKey.isValid(key.substring(0, 48) + ((key.charAt(48) - '0' + 1) % 10)));
        // A RUC shorter than 13 digits is refused when the key is built.
        assertThrows(IllegalArgumentException.class,
                () -> AccessKey.build(0L, "01", "179", 1, "001", "002", 42, "12345678"));
    }

    @Test
    void periodsCoverWholeDays() {
        long now = System.currentTimeMillis();
        ReportPeriod today = ReportPeriod.today(now);
        // today is a half-open range [from, to) that holds now, and yesterday ends exactly where
        // today starts.
        assertTrue(today.from <= now && now < today.to);
        assertEquals(today.from, ReportPeriod.yesterday(now).to);
    }

    @Test
    void backupsRotateOnlyAutomaticCopies() {
        long h = 60L * 60 * 1000;
        // No previous backup (time 0) makes an automatic backup due.
        assertTrue(BackupPolicy.isAutoDue(0, 1000));
        // 10 h after the last backup it is not due, 20 h after it is, and a last time later than
        // now also counts as due.
        assertFalse(BackupPolicy.isAutoDue(10 * h, 20 * h));
        assertTrue(BackupPolicy.isAutoDue(10 * h, 30 * h));
        assertTrue(BackupPolicy.isAutoDue(10 * h, 5 * h));          // clock set back
        assertFalse(BackupPolicy.isEmailReminderDue(0, 1000, false));
        List<String> names = new ArrayList<>();
        // Of nine automatic daily copies, the two oldest are returned, 01-02 before 01-01; the
        // manual copy is not among them.
        for (int d = 1; d <= 9; d++) names.add(BackupPolicy.AUTO_PREFIX + "2026-01-0" + d + ".zip");
        names.add(BackupPolicy.MANUAL_PREFIX + "2025-01-01_1000.zip");
        assertEquals(List.of(BackupPolicy.AUTO_PREFIX + "2026-01-02.zip", BackupPolicy.AUTO_PREFIX + "2026-01-01.zip"),
                BackupPolicy.autoToDelete(names));
        assertTrue(BackupPolicy.isBackupName(BackupPolicy.manualName(0)));
    }
}
