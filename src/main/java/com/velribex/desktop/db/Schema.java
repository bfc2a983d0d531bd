/*
 * Builds the ordered list of SQLite DDL statements that brings the database from its stored schema
 * version up to VERSION. migrations(from) joins the statement lists of each version step above
 * from, with v1 first and then v2, so later steps can rely on tables that earlier steps created.
 * Every CREATE written here uses IF NOT EXISTS, so replaying a step over tables that already exist
 * adds nothing and raises no error. Six v1 tables end their column list with the shared sync
 * columns (syncId, syncUpdatedAt, syncDirty), and both steps also append statements taken from
 * SyncSchema.
 */
package com.velribex.desktop.db;

import com.example.fredtechsystem.sync.SyncSchema;

import java.util.ArrayList;
import java.util.List;

/**
 * Tablas de la app en SQLite. Cada versión agrega las sentencias DDL que
 * faltan desde la versión de partida; una instalación nueva las ejecuta todas.
 * Convención: PK autoincremental `id`, nombres camelCase entre comillas;
 * los campos NOT NULL agregados llevan DEFAULT.
 */
final class Schema {
    /**
     * Matches the highest step in migrations: with from = 2 no check passes and the returned list
     * is empty, so raising this value goes together with a new `from < N` branch there.
     */
    static final int VERSION = 2;

    // Columnas de sync comunes a las tablas sincronizadas.
    private static final String SYNC_COLS =
            "`syncId` TEXT, "
            + "`syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, "
            + "`syncDirty` INTEGER NOT NULL DEFAULT 0";

    /**
     * Holds only static members and is never instantiated.
     */
    private Schema() {}

    /**
     * from is the version the database is at now, and 0 or any negative value means a fresh
     * install. For example, from = 0 returns v1's statements followed by v2's, from = 1 returns
     * only v2's, and from = 2 returns an empty list.
     */
    static List<String> migrations(int from) {
        var sql = new ArrayList<String>();
        // The checks run in ascending order, so every v1 table already exists when v2's statements
        // run after them.
        if (from < 1) sql.addAll(v1());
        if (from < 2) sql.addAll(v2());
        // A new list is built on each call, so changing it does not affect later calls.
        return sql;
    }

    /**
     * Version 2 adds quotes and their items, then the 28→29 sync statements. As in the rest of the
     * schema, amounts are integer cents and quotes.invoiceId is NOT NULL with default 0, whereas
     * invoices.customerId in v1 is nullable.
     */
    private static List<String> v2() {
        var s = new ArrayList<String>();

        // Cotizaciones y sus ítems.
        s.add("CREATE TABLE IF NOT EXISTS `quotes` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`number` INTEGER NOT NULL, " +
                "`createdAt` INTEGER NOT NULL, " +
                "`validDays` INTEGER NOT NULL DEFAULT 15, " +
                "`clientIdType` TEXT, " +
                "`clientDocument` TEXT, " +
                "`clientName` TEXT, " +
                "`clientEmail` TEXT, " +
                "`clientPhone` TEXT, " +
                "`clientAddress` TEXT, " +
                "`note` TEXT, " +
                "`status` INTEGER NOT NULL DEFAULT 0, " +
                "`invoiceId` INTEGER NOT NULL DEFAULT 0, " +
                "`sellerName` TEXT, " +
                "`subtotal0Cents` INTEGER NOT NULL DEFAULT 0, " +
                "`subtotalTaxedCents` INTEGER NOT NULL DEFAULT 0, " +
                "`discountCents` INTEGER NOT NULL DEFAULT 0, " +
                "`ivaCents` INTEGER NOT NULL DEFAULT 0, " +
                "`totalCents` INTEGER NOT NULL DEFAULT 0)");

        // No foreign key to quotes is declared, so deleting a quote leaves its quote_items rows in
        // place unless they are deleted separately.
        s.add("CREATE TABLE IF NOT EXISTS `quote_items` (" +
                "`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`quoteId` INTEGER NOT NULL, " +
                "`productId` INTEGER NOT NULL, " +
                "`productCode` TEXT, " +
                "`productName` TEXT NOT NULL, " +
                "`quantity` INTEGER NOT NULL, " +
                "`unitPriceCents` INTEGER NOT NULL, " +
                "`priceIncludesIva` INTEGER NOT NULL DEFAULT 0, " +
                "`ivaRate` INTEGER NOT NULL DEFAULT 0, " +
                "`discountType` INTEGER NOT NULL DEFAULT 0, " +
                "`discountValue` INTEGER NOT NULL DEFAULT 0, " +
                "`subtotalCents` INTEGER NOT NULL DEFAULT 0, " +
                "`ivaCents` INTEGER NOT NULL DEFAULT 0, " +
                "`totalCents` INTEGER NOT NULL DEFAULT 0)");

        // Speeds up loading a quote's items by quoteId.
        s.add("CREATE INDEX IF NOT EXISTS `index_quote_items_quoteId` "
                + "ON `quote_items` (`quoteId`)");

        // Migración de sync 28→29.
        s.addAll(SyncSchema.migration28To29());

        // The SyncSchema statements come last, after both quote tables; what they touch is defined
        // in SyncSchema.
        return s;
    }

    /**
     * Version 1 creates the base tables, and the statements run in list order. Invoices and credit
     * notes copy client data into their own client* columns, with customerId nullable, so each row
     * keeps the client values it was written with even without a customers row.
     */
    private static List<String> v1() {
        var s = new ArrayList<String>();

        // ── productos ──────────────────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`userEmail` TEXT NOT NULL, `code` TEXT, `name` TEXT NOT NULL, `priceCents` INTEGER NOT NULL, " +
                "`priceIncludesIva` INTEGER NOT NULL DEFAULT 0, `ivaRate` INTEGER NOT NULL, " +
                "`stock` INTEGER NOT NULL, `costCents` INTEGER NOT NULL DEFAULT 0, `description` TEXT, " +
                "`photoUri` TEXT, `createdAt` INTEGER NOT NULL, `isService` INTEGER NOT NULL DEFAULT 0, " +
                "`category` TEXT, `optionsSpec` TEXT, `recipeSpec` TEXT, `unit` TEXT, " +
                "`minStock` INTEGER NOT NULL DEFAULT 0, " + SYNC_COLS + ")");
        // Most queries on products filter by owner through userEmail.
        s.add("CREATE INDEX IF NOT EXISTS `index_products_userEmail` ON `products` (`userEmail`)");
        // This is a plain index, not a unique one, so two products may share a code.
        s.add("CREATE INDEX IF NOT EXISTS `index_products_code` ON `products` (`code`)");

        // ── clientes ───────────────────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `customers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`userEmail` TEXT NOT NULL, `idType` TEXT NOT NULL, `document` TEXT NOT NULL, " +
                "`name` TEXT NOT NULL, `email` TEXT, `phone` TEXT, `address` TEXT, " + SYNC_COLS + ")");
        // Unique per owner and document. A second customer with the same document under the same
        // userEmail fails with a constraint error, while different owners may share a document.
        s.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_customers_userEmail_document` "
                + "ON `customers` (`userEmail`, `document`)");

        // ── personal ───────────────────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `staff` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`userEmail` TEXT NOT NULL, `name` TEXT NOT NULL, `role` INTEGER NOT NULL, " +
                "`pinHash` TEXT NOT NULL, `pinSalt` TEXT NOT NULL, `canDiscount` INTEGER NOT NULL DEFAULT 0, " +
                "`createdAt` INTEGER NOT NULL, " + SYNC_COLS + ")");
        // StaffRepo filters every query by userEmail.
        s.add("CREATE INDEX IF NOT EXISTS `index_staff_userEmail` ON `staff` (`userEmail`)");

        // ── facturas ───────────────────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `invoices` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`userEmail` TEXT NOT NULL, `sequential` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, " +
                "`customerId` INTEGER, `clientIdType` TEXT NOT NULL, `clientDocument` TEXT NOT NULL, " +
                "`clientName` TEXT NOT NULL, `clientEmail` TEXT, `clientPhone` TEXT, `clientAddress` TEXT, " +
                "`subtotal0Cents` INTEGER NOT NULL, `subtotalTaxedCents` INTEGER NOT NULL, " +
                "`ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, " +
                "`discountCents` INTEGER NOT NULL DEFAULT 0, `paymentMethod` TEXT, " +
                "`amountReceivedCents` INTEGER NOT NULL DEFAULT 0, `changeCents` INTEGER NOT NULL DEFAULT 0, " +
                "`status` INTEGER NOT NULL DEFAULT 0, `annulledAt` INTEGER NOT NULL DEFAULT 0, " +
                "`annulReason` TEXT, `annulledBy` TEXT, `sellerId` INTEGER NOT NULL DEFAULT 0, " +
                "`sellerName` TEXT, `sriStatus` INTEGER NOT NULL DEFAULT 0, `sriAccessKey` TEXT, " +
                "`sriSeries` TEXT, `sriSequential` INTEGER NOT NULL DEFAULT 0, " +
                "`sriEnvironment` INTEGER NOT NULL DEFAULT 0, `sriAuthorizedAt` INTEGER NOT NULL DEFAULT 0, " +
                "`sriMessage` TEXT, `sriAttempts` INTEGER NOT NULL DEFAULT 0, " +
                "`tipCents` INTEGER NOT NULL DEFAULT 0, `orderSyncId` TEXT, `originDevice` TEXT, " +
                "`deviceSeries` TEXT NOT NULL DEFAULT '', `shiftId` INTEGER NOT NULL DEFAULT 0, " +
                SYNC_COLS + ")");
        // Serves per-owner invoice listings.
        s.add("CREATE INDEX IF NOT EXISTS `index_invoices_userEmail` ON `invoices` (`userEmail`)");
        // A given sequential may appear once per owner and deviceSeries. For example, sequential
        // 10 can exist under series A and under series B, but a second row with series A and 10
        // for the same owner is rejected.
        s.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_invoices_userEmail_deviceSeries_sequential` "
                + "ON `invoices` (`userEmail`, `deviceSeries`, `sequential`)");
        // Supports date-range filtering and ordering on createdAt.
        s.add("CREATE INDEX IF NOT EXISTS `index_invoices_createdAt` ON `invoices` (`createdAt`)");

        // ── ítems de factura (FK CASCADE + índice) ─────────────
        s.add("CREATE TABLE IF NOT EXISTS `invoice_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`invoiceId` INTEGER NOT NULL, `productId` INTEGER NOT NULL, `productCode` TEXT, " +
                "`productName` TEXT NOT NULL, `quantity` INTEGER NOT NULL, " +
                "`unitPriceCents` INTEGER NOT NULL, `priceIncludesIva` INTEGER NOT NULL DEFAULT 0, " +
                "`unitPriceMicros` INTEGER NOT NULL DEFAULT 0, `ivaRate` INTEGER NOT NULL, " +
                "`unitCostCents` INTEGER NOT NULL DEFAULT 0, " +
                "`grossSubtotalCents` INTEGER NOT NULL DEFAULT 0, `discountCents` INTEGER NOT NULL DEFAULT 0, " +
                "`discountType` INTEGER NOT NULL DEFAULT 0, `discountValue` INTEGER NOT NULL DEFAULT 0, " +
                "`subtotalCents` INTEGER NOT NULL, `ivaCents` INTEGER NOT NULL, " +
                "`totalCents` INTEGER NOT NULL DEFAULT 0, " +
                "FOREIGN KEY(`invoiceId`) REFERENCES `invoices`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE)");
        // ON DELETE CASCADE removes an invoice's items when the invoice row is deleted, as long as
        // foreign key enforcement is enabled on the SQLite connection. This index serves both that
        // cascade and loading items by invoiceId.
        s.add("CREATE INDEX IF NOT EXISTS `index_invoice_items_invoiceId` ON `invoice_items` (`invoiceId`)");

        // ── movimientos de stock ───────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `stock_movements` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`userEmail` TEXT NOT NULL, `productId` INTEGER NOT NULL, `productName` TEXT NOT NULL, " +
                "`type` INTEGER NOT NULL, `quantityDelta` INTEGER NOT NULL, `stockAfter` INTEGER NOT NULL, " +
                "`unitCostCents` INTEGER NOT NULL, `note` TEXT, `invoiceId` INTEGER, " +
                "`createdAt` INTEGER NOT NULL, `userName` TEXT, `invoiceSyncId` TEXT, " + SYNC_COLS + ")");
        // Matches StockRepo.list when it filters by owner and product.
        s.add("CREATE INDEX IF NOT EXISTS `index_stock_movements_userEmail_productId` "
                + "ON `stock_movements` (`userEmail`, `productId`)");
        // Matches the owner plus createdAt range filter and the newest-first ordering in
        // StockRepo.list.
        s.add("CREATE INDEX IF NOT EXISTS `index_stock_movements_userEmail_createdAt` "
                + "ON `stock_movements` (`userEmail`, `createdAt`)");

        // ── notas de crédito ───────────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `credit_notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`userEmail` TEXT NOT NULL, `invoiceId` INTEGER NOT NULL, `invoiceNumber` TEXT NOT NULL, " +
                "`invoiceDate` INTEGER NOT NULL, `paymentMethod` TEXT, `createdAt` INTEGER NOT NULL, " +
                "`reason` TEXT NOT NULL, `clientIdType` TEXT NOT NULL, `clientDocument` TEXT NOT NULL, " +
                "`clientName` TEXT NOT NULL, `clientEmail` TEXT, `clientAddress` TEXT, " +
                "`subtotal0Cents` INTEGER NOT NULL, `subtotalTaxedCents` INTEGER NOT NULL, " +
                "`ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, " +
                "`returnedStock` INTEGER NOT NULL, `createdBy` TEXT, `sriStatus` INTEGER NOT NULL, " +
                "`sriAccessKey` TEXT, `sriSeries` TEXT, `sriSequential` INTEGER NOT NULL, " +
                "`sriEnvironment` INTEGER NOT NULL, `sriAuthorizedAt` INTEGER NOT NULL, " +
                "`sriMessage` TEXT, `sriAttempts` INTEGER NOT NULL, `originDevice` TEXT, " +
                "`invoiceSyncId` TEXT, " + SYNC_COLS + ")");
        // Serves per-owner credit note listings.
        s.add("CREATE INDEX IF NOT EXISTS `index_credit_notes_userEmail` ON `credit_notes` (`userEmail`)");
        // Finds the credit notes issued against a given invoice.
        s.add("CREATE INDEX IF NOT EXISTS `index_credit_notes_invoiceId` ON `credit_notes` (`invoiceId`)");

        // ── ítems de nota de crédito ───────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `credit_note_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`creditNoteId` INTEGER NOT NULL, `invoiceItemId` INTEGER NOT NULL, `productId` INTEGER NOT NULL, " +
                "`productCode` TEXT, `productName` TEXT NOT NULL, `quantity` INTEGER NOT NULL, " +
                "`unitPriceMicros` INTEGER NOT NULL, `ivaRate` INTEGER NOT NULL, " +
                "`discountCents` INTEGER NOT NULL, `subtotalCents` INTEGER NOT NULL, " +
                "`ivaCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, " +
                "`invoiceItemLine` INTEGER NOT NULL DEFAULT -1)");
        // Speeds up loading a credit note's items; like quote_items, this table declares no
        // foreign key.
        s.add("CREATE INDEX IF NOT EXISTS `index_credit_note_items_creditNoteId` "
                + "ON `credit_note_items` (`creditNoteId`)");

        // ── migración de sync 27→28: solo las sentencias CREATE ──
        for (String q : SyncSchema.migration27To28()) {
            // Only statements whose text starts with exactly the uppercase "CREATE" are kept.
            // Every other statement from that migration is dropped, and so is one written in
            // lowercase or with leading whitespace.
            if (q.startsWith("CREATE")) s.add(q);
        }

        // ── settings ───────────────────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `settings` (`key` TEXT PRIMARY KEY NOT NULL, `value` TEXT)");

        // ── turnos de caja ─────────────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `cash_shifts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`openedAt` INTEGER NOT NULL, `openedBy` TEXT, `openingCents` INTEGER NOT NULL DEFAULT 0, " +
                "`closedAt` INTEGER NOT NULL DEFAULT 0, `closedBy` TEXT, " +
                "`expectedCents` INTEGER NOT NULL DEFAULT 0, `countedCents` INTEGER NOT NULL DEFAULT 0, " +
                "`countDetail` TEXT, `note` TEXT)");

        // ── movimientos de caja ────────────────────────────────
        s.add("CREATE TABLE IF NOT EXISTS `cash_moves` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`shiftId` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `type` INTEGER NOT NULL, " +
                "`amountCents` INTEGER NOT NULL DEFAULT 0, `reason` TEXT, `userName` TEXT)");
        // Loads the moves of a cash shift by shiftId; no foreign key to cash_shifts is declared.
        s.add("CREATE INDEX IF NOT EXISTS `index_cash_moves_shiftId` ON `cash_moves` (`shiftId`)");

        // Order matters here: invoices is created before invoice_items, whose foreign key
        // references it.
        return s;
    }
}
