package com.example.fredtechsystem.sync;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Esquema de sincronización: lista de tablas sincronizadas, migraciones que
 * añaden las columnas {@code syncId/syncUpdatedAt/syncDirty} y triggers SQL
 * que marcan como pendiente de subir cualquier cambio local.
 *
 * Añadir una tabla nueva = añadir una fila a {@link #TABLES}; los triggers
 * de {@link #onOpen()} se regeneran a partir de esa lista en cada apertura.
 *
 * Convenciones:
 *  - {@code syncId}: id aleatorio generado localmente (ver {@link #NEW_ID}).
 *  - {@code syncDirty}: 1 = cambio local pendiente de subir.
 *  - {@code syncUpdatedAt}: correlativo local, MAX(anterior + 1, ahora en ms).
 *
 * El trigger de INSERT conserva el syncId si ya viene fijado.
 */
public final class SyncSchema {
    private SyncSchema() {}

    /** Una tabla que participa en la sincronización. */
    public static final class Table {
        /** Nombre SQL exacto de la entidad. */
        public final String name;
        /** Nombre de la colección remota. */
        public final String collection;
        /** True si los borrados generan tombstone (trigger sync2_del_). */
        public final boolean deletable;
        /** Columnas cuyo cambio cuenta como cambio de datos en el trigger
         *  de UPDATE. null = cualquier cambio. */
        public final List<String> watched;
        /** Columnas solo locales: id, userEmail, syncUpdatedAt y syncDirty
         *  más las propias de la tabla. */
        public final Set<String> localOnly;

        Table(String name, String collection, boolean deletable, List<String> watched, String... localOnly) {
            this.name = name;
            this.collection = collection;
            this.deletable = deletable;
            this.watched = watched;
            // Every table treats id, userEmail, syncUpdatedAt and syncDirty as local-only. The
            // varargs only add columns to that set.
            Set<String> s = new HashSet<>(Arrays.asList("id", "userEmail", COL_VERSION, COL_DIRTY));
            s.addAll(Arrays.asList(localOnly));
            this.localOnly = Collections.unmodifiableSet(s);
        }
    }

    public static final String COL_ID = "syncId";
    /** Correlativo local de versión. */
    public static final String COL_VERSION = "syncUpdatedAt";
    /** 1 = cambio local pendiente de subir; 0 = sin cambios pendientes. */
    public static final String COL_DIRTY = "syncDirty";

    /** watched: columnas de datos de productos; stock y photoUri quedan fuera. */
    public static final Table PRODUCTS = new Table("products", "products", true,
            Arrays.asList("code", "name", "priceCents", "priceIncludesIva", "ivaRate",
                    "costCents", "description", "isService", "category", "optionsSpec",
                    "recipeSpec", "unit", "minStock"),
            "stock", "photoUri");
    public static final Table CUSTOMERS = new Table("customers", "customers", true, null);
    public static final Table STAFF = new Table("staff", "staff", true, null);
    /**
     * Non-deletable tables get no sync2_del trigger, so local deletes of their rows are never
     * recorded as tombstones.
     */
    public static final Table INVOICES = new Table("invoices", "invoices", false, null,
            "customerId", "sellerId");
    public static final Table MOVEMENTS = new Table("stock_movements", "movements", false, null,
            "productId", "invoiceId");
    public static final Table CREDIT_NOTES = new Table("credit_notes", "creditNotes", false, null,
            "invoiceId");
    /** Comandas del restaurante (migración 27 → 28). */
    public static final Table ORDERS = new Table("restaurant_orders", "orders", false, null);
    public static final Table ORDER_ITEMS = new Table("order_items", "orderItems", false, null,
            "productId");
    public static final Table NOTES = new Table("notes", "notes", true, null);
    /**
     * This order is the order in which the migration and onOpen statements are emitted.
     */
    public static final List<Table> TABLES = Collections.unmodifiableList(Arrays.asList(
            PRODUCTS, CUSTOMERS, STAFF, INVOICES, CREDIT_NOTES, MOVEMENTS,
            ORDERS, ORDER_ITEMS, NOTES));

    /** Tabla sincronizada con esa colección, o null si no hay ninguna. */
    public static Table byCollection(String collection) {
        // This is a linear scan over TABLES. PHOTOS_COLLECTION matches no table, so it returns
        // null.
        for (Table t : TABLES) if (t.collection.equals(collection)) return t;
        return null;
    }

    /** Migración 26 → 27: columnas de sync + backfill de las filas
     *  existentes, con índice único por syncId. */
    public static List<String> migration26To27() {
        List<String> sql = new ArrayList<>();
        for (Table t : TABLES) {
            // Orders, their items and notes don't exist at 26; 27 → 28 and 28 → 29 create them
            // with these columns.
            if (t == ORDERS || t == ORDER_ITEMS || t == NOTES) continue;
            sql.add("ALTER TABLE `" + t.name + "` ADD COLUMN `" + COL_ID + "` TEXT");
            sql.add("ALTER TABLE `" + t.name + "` ADD COLUMN `" + COL_VERSION + "` INTEGER NOT NULL DEFAULT 0");
            sql.add("ALTER TABLE `" + t.name + "` ADD COLUMN `" + COL_DIRTY + "` INTEGER NOT NULL DEFAULT 0");
            // NEW_ID is evaluated per row, so each existing row gets its own id. Every row is
            // marked pending with version 1, so all existing data is queued for upload.
            sql.add("UPDATE `" + t.name + "` SET `" + COL_ID + "` = " + NEW_ID + ", `" + COL_DIRTY + "` = 1, `" + COL_VERSION + "` = 1");
            // The unique index is built only after the backfill has filled every syncId.
            sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_" + t.name + "_" + COL_ID + "` ON `" + t.name + "` (`" + COL_ID + "`)");
        }
        // Serie de facturas por dispositivo.
        sql.add("ALTER TABLE `invoices` ADD COLUMN `originDevice` TEXT");
        // Existing invoices all fall into the '' series, so the new unique index keeps their old
        // numbering distinct.
        sql.add("ALTER TABLE `invoices` ADD COLUMN `deviceSeries` TEXT NOT NULL DEFAULT ''");
        // The old unique index on (userEmail, sequential) must go first. Otherwise it would still
        // reject equal sequentials from different device series.
        sql.add("DROP INDEX IF EXISTS `index_invoices_userEmail_sequential`");
        sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_invoices_userEmail_deviceSeries_sequential` ON `invoices` (`userEmail`, `deviceSeries`, `sequential`)");
        // Referencias por syncId a la factura.
        sql.add("ALTER TABLE `credit_notes` ADD COLUMN `originDevice` TEXT");
        sql.add("ALTER TABLE `credit_notes` ADD COLUMN `invoiceSyncId` TEXT");
        sql.add("ALTER TABLE `credit_note_items` ADD COLUMN `invoiceItemLine` INTEGER NOT NULL DEFAULT -1");
        sql.add("ALTER TABLE `stock_movements` ADD COLUMN `invoiceSyncId` TEXT");
        return sql;
    }

    /**
     * Migración 27 → 28: restaurante. Columnas nuevas de products e invoices
     * y tablas de comandas y sus líneas.
     */
    public static List<String> migration27To28() {
        List<String> sql = new ArrayList<>();
        sql.add("ALTER TABLE `products` ADD COLUMN `isService` INTEGER NOT NULL DEFAULT 0");
        sql.add("ALTER TABLE `products` ADD COLUMN `category` TEXT");
        sql.add("ALTER TABLE `products` ADD COLUMN `optionsSpec` TEXT");
        sql.add("ALTER TABLE `products` ADD COLUMN `recipeSpec` TEXT");
        sql.add("ALTER TABLE `products` ADD COLUMN `unit` TEXT");
        sql.add("ALTER TABLE `products` ADD COLUMN `minStock` INTEGER NOT NULL DEFAULT 0");
        sql.add("ALTER TABLE `invoices` ADD COLUMN `tipCents` INTEGER NOT NULL DEFAULT 0");
        sql.add("ALTER TABLE `invoices` ADD COLUMN `orderSyncId` TEXT");

        // Tables created after 26 → 27 declare the sync columns inline, with the same types and
        // defaults as the ALTERs above. Their triggers come from TABLES in onOpen.
        sql.add("CREATE TABLE IF NOT EXISTS `restaurant_orders` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `tableNumber` INTEGER NOT NULL DEFAULT 0, `label` TEXT, `guests` INTEGER NOT NULL DEFAULT 0, `status` INTEGER NOT NULL DEFAULT 0, `waiterName` TEXT, `openedAt` INTEGER NOT NULL DEFAULT 0, `closedAt` INTEGER NOT NULL DEFAULT 0, `splitParts` INTEGER NOT NULL DEFAULT 0, `paidParts` INTEGER NOT NULL DEFAULT 0, `paidCents` INTEGER NOT NULL DEFAULT 0, `tipCents` INTEGER NOT NULL DEFAULT 0, `stockDone` INTEGER NOT NULL DEFAULT 0, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        sql.add("CREATE INDEX IF NOT EXISTS `index_restaurant_orders_userEmail_status` ON `restaurant_orders` (`userEmail`, `status`)");
        sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_restaurant_orders_syncId` ON `restaurant_orders` (`syncId`)");
        sql.add("CREATE TABLE IF NOT EXISTS `order_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `orderSyncId` TEXT NOT NULL, `productSyncId` TEXT, `productId` INTEGER NOT NULL DEFAULT 0, `productName` TEXT NOT NULL, `options` TEXT, `note` TEXT, `quantity` INTEGER NOT NULL DEFAULT 1, `unitPriceCents` INTEGER NOT NULL DEFAULT 0, `priceIncludesIva` INTEGER NOT NULL DEFAULT 0, `ivaRate` INTEGER NOT NULL DEFAULT 0, `costCents` INTEGER NOT NULL DEFAULT 0, `kitchenStatus` INTEGER NOT NULL DEFAULT 0, `sentAt` INTEGER NOT NULL DEFAULT 0, `readyAt` INTEGER NOT NULL DEFAULT 0, `cancelled` INTEGER NOT NULL DEFAULT 0, `paid` INTEGER NOT NULL DEFAULT 0, `waiterName` TEXT, `createdAt` INTEGER NOT NULL DEFAULT 0, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        sql.add("CREATE INDEX IF NOT EXISTS `index_order_items_userEmail_orderSyncId` ON `order_items` (`userEmail`, `orderSyncId`)");
        sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_order_items_syncId` ON `order_items` (`syncId`)");
        return sql;
    }

    /**
     * Migración 28 → 29: tabla de notas.
     */
    public static List<String> migration28To29() {
        List<String> sql = new ArrayList<>();
        sql.add("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userEmail` TEXT NOT NULL, `text` TEXT NOT NULL, `color` INTEGER NOT NULL DEFAULT 0, `remindAt` INTEGER NOT NULL DEFAULT 0, `done` INTEGER NOT NULL DEFAULT 0, `createdAt` INTEGER NOT NULL DEFAULT 0, `createdBy` TEXT, `syncId` TEXT, `syncUpdatedAt` INTEGER NOT NULL DEFAULT 0, `syncDirty` INTEGER NOT NULL DEFAULT 0)");
        sql.add("CREATE INDEX IF NOT EXISTS `index_notes_userEmail` ON `notes` (`userEmail`)");
        sql.add("CREATE UNIQUE INDEX IF NOT EXISTS `index_notes_syncId` ON `notes` (`syncId`)");
        return sql;
    }

    // Flags guardados como filas de sync_meta: mientras la fila 1 o la 2
    // tengan applying = 1, los triggers no marcan cambios. La fila 2 la
    // activan los propios triggers durante su UPDATE para no re-dispararse.
    private static final String NOT_APPLYING =
            "(SELECT applying FROM sync_meta WHERE id = 1) = 0 AND "
                    + "(SELECT applying FROM sync_meta WHERE id = 2) = 0";
    /**
     * The row-2 flag is raised before a trigger's own UPDATE of the same table, so that nested
     * write fails NOT_APPLYING and does not fire sync2_ins or sync2_upd again. UNLOCK must close
     * every body that uses LOCK. Otherwise all later local changes go untracked until onOpen
     * resets the flag.
     */
    private static final String LOCK =
            "UPDATE sync_meta SET applying = 1 WHERE id = 2; ";
    private static final String UNLOCK =
            "UPDATE sync_meta SET applying = 0 WHERE id = 2; ";

    // Milisegundos epoch actuales calculados en SQLite.
    static final String NOW_MS = "CAST((julianday('now') - 2440587.5) * 86400000 AS INTEGER)";

    /** Prefijos de triggers de versiones anteriores; se borran en cada apertura. */
    private static final String[] OLD_PREFIXES = {"sync1_ins_", "sync1_upd_", "sync1_keep_", "sync1_del_"};

    /** Id aleatorio de 32 caracteres hexadecimales generado en SQL. */
    private static final String NEW_ID = "lower(hex(randomblob(16)))";

    public static final String PHOTOS_COLLECTION = "productPhotos";

    /** Crea las tablas auxiliares, reinicia los flags y regenera los
     *  triggers de sync (todo idempotente). */
    public static List<String> onOpen() {
        List<String> sql = new ArrayList<>();
        // INSERT OR IGNORE keeps rows already present, so running this again does not duplicate
        // flags.
        sql.add("CREATE TABLE IF NOT EXISTS sync_meta (id INTEGER PRIMARY KEY, applying INTEGER NOT NULL DEFAULT 0)");
        sql.add("INSERT OR IGNORE INTO sync_meta (id, applying) VALUES (1, 0)");
        sql.add("INSERT OR IGNORE INTO sync_meta (id, applying) VALUES (2, 0)");
        // A process that stops while row 1 or 2 is still set would leave every trigger silenced.
        // This reset clears both flags on each open.
        sql.add("UPDATE sync_meta SET applying = 0 WHERE id IN (1, 2)"); // reinicia flags que quedaran activos
        sql.add("CREATE TABLE IF NOT EXISTS sync_tombstones (tbl TEXT NOT NULL, syncId TEXT NOT NULL, userEmail TEXT NOT NULL, PRIMARY KEY (tbl, syncId))");
        // syncIds borrados localmente.
        sql.add("CREATE TABLE IF NOT EXISTS sync_gone (syncId TEXT PRIMARY KEY NOT NULL)");
        for (Table t : TABLES) {
            // The sync2 triggers are created with IF NOT EXISTS, so an existing database keeps the
            // old body. Changing a trigger's SQL therefore needs a new prefix, with the previous
            // one added to OLD_PREFIXES so it gets dropped here.
            for (String p : OLD_PREFIXES) sql.add("DROP TRIGGER IF EXISTS " + p + t.name);
            sql.addAll(triggers(t));
        }
        sql.addAll(photoTriggers());
        return sql;
    }

    /** Cola de productos cuya foto se ha fijado o cambiado localmente. */
    static List<String> photoTriggers() {
        List<String> sql = new ArrayList<>();
        sql.add("CREATE TABLE IF NOT EXISTS sync_photo_queue (productId INTEGER PRIMARY KEY NOT NULL)");
        sql.add("CREATE TABLE IF NOT EXISTS sync_photo_pending (syncId TEXT PRIMARY KEY NOT NULL, uri TEXT)");
        // These triggers write only to sync_photo_queue, so they need no LOCK. The productId key
        // merges repeated changes into one entry. An insert with a NULL photoUri is not queued.
        sql.add("CREATE TRIGGER IF NOT EXISTS sync2_photo_ins AFTER INSERT ON `products` "
                + "WHEN " + NOT_APPLYING + " AND NEW.photoUri IS NOT NULL BEGIN "
                + "INSERT OR REPLACE INTO sync_photo_queue (productId) VALUES (NEW.id); END");
        // This fires only when photoUri is in the SET list and actually differs. Clearing the
        // photo to NULL is also queued.
        sql.add("CREATE TRIGGER IF NOT EXISTS sync2_photo_upd AFTER UPDATE OF photoUri ON `products` "
                + "WHEN " + NOT_APPLYING + " AND NEW.photoUri IS NOT OLD.photoUri BEGIN "
                + "INSERT OR REPLACE INTO sync_photo_queue (productId) VALUES (NEW.id); END");
        return sql;
    }

    /** Todos los triggers de sync de una tabla. */
    static List<String> triggers(Table t) {
        String n = t.name;
        // sync2_keep checks only row 2, not row 1. It therefore restores a cleared syncId even
        // while row 1 is set.
        List<String> sql = new ArrayList<>();
        // INSERT: conserva el syncId si ya viene fijado; siempre queda pendiente.
        sql.add("CREATE TRIGGER IF NOT EXISTS sync2_ins_" + n + " AFTER INSERT ON `" + n
                + "` WHEN " + NOT_APPLYING + " BEGIN " + LOCK
                + "UPDATE `" + n + "` SET syncId = COALESCE(NEW.syncId, " + NEW_ID + "), syncDirty = 1, "
                + "syncUpdatedAt = MAX(NEW.syncUpdatedAt + 1, " + NOW_MS + ") WHERE id = NEW.id; "
                + UNLOCK + "END");

        // Con watched, el UPDATE solo cuenta si cambia alguna columna vigilada.
        StringBuilder changed = new StringBuilder();
        // IS NOT compares NULL as a value, so NULL to 'x' counts as a change. With two watched
        // columns the clause is " AND (NEW.code IS NOT OLD.code OR NEW.name IS NOT OLD.name)". An
        // empty list would yield " AND ()", which is invalid SQL.
        if (t.watched != null) {
            changed.append(" AND (");
            for (int i = 0; i < t.watched.size(); i++) {
                String c = t.watched.get(i);
                if (i > 0) changed.append(" OR ");
                changed.append("NEW.").append(c).append(" IS NOT OLD.").append(c);
            }
            // The change clause is appended after the syncDirty test, so both conditions must
            // hold. The write must not be a bare syncDirty flip with syncUpdatedAt unchanged, and
            // some watched column must differ. For PRODUCTS, a write that changes only stock or
            // photoUri is not marked.
            changed.append(")");
        }
        // UPDATE: marca pendiente salvo las escrituras que solo cambian
        // syncDirty sin tocar syncUpdatedAt; conserva el syncId anterior.
        sql.add("CREATE TRIGGER IF NOT EXISTS sync2_upd_" + n + " AFTER UPDATE ON `" + n
                + "` WHEN " + NOT_APPLYING
                + " AND (NEW.syncDirty = OLD.syncDirty OR NEW.syncUpdatedAt IS NOT OLD.syncUpdatedAt)"
                + changed + " BEGIN "
                + LOCK + "UPDATE `" + n + "` SET syncId = COALESCE(NEW.syncId, OLD.syncId), syncDirty = 1, "
                + "syncUpdatedAt = MAX(OLD.syncUpdatedAt + 1, " + NOW_MS + ") WHERE id = NEW.id; "
                + UNLOCK + "END");

        // Impide que un syncId ya asignado vuelva a NULL.
        sql.add("CREATE TRIGGER IF NOT EXISTS sync2_keep_" + n + " AFTER UPDATE OF syncId ON `" + n
                + "` WHEN NEW.syncId IS NULL AND OLD.syncId IS NOT NULL AND (SELECT applying FROM sync_meta WHERE id = 2) = 0 BEGIN "
                + LOCK + "UPDATE `" + n + "` SET syncId = OLD.syncId WHERE id = NEW.id; " + UNLOCK + "END");

        // Solo tablas deletable: tombstone y registro del syncId borrado.
        if (t.deletable) {
            // Rows deleted while row 1 or 2 is set, and rows without a syncId, leave no tombstone.
            // Deleting the same syncId again replaces the tombstone's userEmail, and sync_gone
            // keeps a single entry.
            sql.add("CREATE TRIGGER IF NOT EXISTS sync2_del_" + n + " AFTER DELETE ON `" + n
                    + "` WHEN " + NOT_APPLYING + " AND OLD.syncId IS NOT NULL BEGIN "
                    + "INSERT OR REPLACE INTO sync_tombstones (tbl, syncId, userEmail) VALUES ('" + n + "', OLD.syncId, OLD.userEmail); "
                    + "INSERT OR IGNORE INTO sync_gone (syncId) VALUES (OLD.syncId); END");
        }
        return sql;
    }
}
