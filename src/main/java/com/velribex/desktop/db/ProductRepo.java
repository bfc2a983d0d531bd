/*
 * Reads and writes products for a single owner, and every statement here binds `owner` to
 * `userEmail`, so one instance never sees or changes another owner's rows. Each query that selects
 * `COLS` turns its rows into `ProductEntity` objects through `map`. Writes pass free text through
 * `blankToNull`, so the stored values are trimmed or null. `update` leaves stock alone, and stock
 * changes only through `decrementStock` and `addStock`.
 */
package com.velribex.desktop.db;

import com.example.fredtechsystem.database.ProductEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Acceso a productos (inventario / catálogo) sobre la base desktop. */
public final class ProductRepo {

    /**
     * Shared column list for every SELECT that feeds `map`, which reads columns by name, so a
     * field added to `map` must also be added here.
     */
    private static final String COLS =
            "id, userEmail, code, name, priceCents, priceIncludesIva, ivaRate, stock, costCents, "
                    + "description, photoUri, createdAt, isService, category, optionsSpec, recipeSpec, "
                    + "unit, minStock, syncId, syncUpdatedAt, syncDirty";

    private final Db db;
    private final String owner;

    public ProductRepo(Db db, String owner) {
        this.db = db;
        this.owner = owner;
    }

    /**
     * Flags are stored as integers, and any nonzero value reads as true; under JDBC a SQL NULL
     * read through getInt or getLong yields 0.
     */
    static ProductEntity map(final ResultSet rs) throws SQLException {
        final ProductEntity p = new ProductEntity();
        p.id = rs.getLong("id");
        p.userEmail = rs.getString("userEmail");
        p.code = rs.getString("code");
        p.name = rs.getString("name");
        p.priceCents = rs.getLong("priceCents");
        p.priceIncludesIva = rs.getInt("priceIncludesIva") != 0;
        p.ivaRate = rs.getInt("ivaRate");
        p.stock = rs.getInt("stock");
        p.costCents = rs.getLong("costCents");
        p.description = rs.getString("description");
        p.photoUri = rs.getString("photoUri");
        p.createdAt = rs.getLong("createdAt");
        p.isService = rs.getInt("isService") != 0;
        p.category = rs.getString("category");
        p.optionsSpec = rs.getString("optionsSpec");
        p.recipeSpec = rs.getString("recipeSpec");
        p.unit = rs.getString("unit");
        p.minStock = rs.getInt("minStock");
        p.syncId = rs.getString("syncId");
        p.syncUpdatedAt = rs.getLong("syncUpdatedAt");
        p.syncDirty = rs.getInt("syncDirty");
        return p;
    }

    // ---------- Consultas ----------

    public List<ProductEntity> search(final String text, final int limit) throws SQLException {
        // A null text is treated like an empty one, and surrounding spaces never affect matching.
        final String q = text == null ? "" : text.trim();
        if (q.isEmpty()) {
            // With no text, this returns the first `limit` products by name, ignoring case.
            return db.query("SELECT " + COLS
                            + " FROM products WHERE userEmail = ? ORDER BY name COLLATE NOCASE LIMIT ?",
                    ProductRepo::map, owner, limit);
        }
        // Removes `%` and `_` so user text cannot act as a LIKE wildcard, so "ca_fe" becomes the
        // pattern "%cafe%". The result matches on name, code or category.
        final String like = "%" + q.replace("%", "").replace("_", "") + "%";
        // Primero el código exacto, luego los nombres que empiezan por el texto, luego el resto.
        return db.query("SELECT " + COLS
                        + " FROM products WHERE userEmail = ? "
                        + "AND (name LIKE ? OR code LIKE ? OR category LIKE ?) "
                        + "ORDER BY CASE WHEN code = ? THEN 0 WHEN name LIKE ? THEN 1 ELSE 2 END, "
                        + "name COLLATE NOCASE LIMIT ?",
                ProductRepo::map, owner, like, like, like, q, q + "%", limit);
    }

    /** Producto por su identidad de nube. */
    public ProductEntity bySyncId(final String syncId) throws SQLException {
        // A null syncId returns null without touching the database.
        if (syncId == null) {
            return null;
        }
        // The owner filter keeps a syncId that belongs to another owner from matching.
        return db.queryOne("SELECT " + COLS + " FROM products WHERE syncId = ? AND userEmail = ?",
                ProductRepo::map, syncId, owner);
    }

    public ProductEntity byId(final long id) throws SQLException {
        return db.queryOne("SELECT " + COLS + " FROM products WHERE id = ? AND userEmail = ?",
                ProductRepo::map, id, owner);
    }

    public ProductEntity byCode(final String code) throws SQLException {
        // A blank code returns null. Otherwise the code is trimmed the same way insert and update
        // store it, so "  A1 " finds the row saved as "A1".
        if (code == null || code.trim().isEmpty()) {
            return null;
        }
        return db.queryOne("SELECT " + COLS
                        + " FROM products WHERE userEmail = ? AND code = ? LIMIT 1",
                ProductRepo::map, owner, code.trim());
    }

    /**
     * `exceptId` leaves the product being edited out of the check. Editing product 7, whose code
     * is already "A1", counts 0 rows and returns false, while a new product passes an id that
     * matches no row.
     */
    public boolean codeTaken(final String code, final long exceptId) throws SQLException {
        if (code == null || code.trim().isEmpty()) {
            return false;
        }
        final long count = db.queryLong(
                "SELECT COUNT(*) FROM products WHERE userEmail = ? AND code = ? AND id <> ?",
                owner, code.trim(), exceptId);
        return count > 0;
    }

    // ---------- Escritura ----------

    public long insert(final ProductEntity p) throws SQLException {
        // The owner always wins over whatever `userEmail` the caller set.
        p.userEmail = owner;
        // A createdAt of 0 means unset and is filled with the current time, while a nonzero value
        // is kept.
        if (p.createdAt == 0) {
            p.createdAt = System.currentTimeMillis();
        }
        // The sync columns are not listed, so the table's defaults apply to them. The generated
        // key is written back into `p.id` and also returned.
        p.id = db.insert("INSERT INTO products (userEmail, code, name, priceCents, priceIncludesIva, "
                        + "ivaRate, stock, costCents, description, photoUri, createdAt, isService, category, "
                        + "optionsSpec, recipeSpec, unit, minStock) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                owner, blankToNull(p.code), p.name, p.priceCents, p.priceIncludesIva,
                p.ivaRate, p.stock, p.costCents, blankToNull(p.description), p.photoUri,
                p.createdAt, p.isService, blankToNull(p.category), p.optionsSpec,
                p.recipeSpec, blankToNull(p.unit), p.minStock);
        return p.id;
    }

    /** Actualiza metadatos: el stock se mueve por flujos propios, no aquí. */
    public void update(final ProductEntity p) throws SQLException {
        // Only these metadata columns change, and stock, photoUri, optionsSpec, recipeSpec,
        // createdAt and the sync columns stay as stored. An id owned by someone else updates no
        // row and raises nothing.
        db.update("UPDATE products SET code = ?, name = ?, priceCents = ?, priceIncludesIva = ?, "
                        + "ivaRate = ?, costCents = ?, description = ?, isService = ?, category = ?, "
                        + "unit = ?, minStock = ? "
                        + "WHERE id = ? AND userEmail = ?",
                blankToNull(p.code), p.name, p.priceCents, p.priceIncludesIva, p.ivaRate,
                p.costCents, blankToNull(p.description), p.isService, blankToNull(p.category),
                blankToNull(p.unit), p.minStock, p.id, owner);
    }

    public void delete(final long id) throws SQLException {
        db.update("DELETE FROM products WHERE id = ? AND userEmail = ?", id, owner);
    }

    /** Descuenta stock. No baja de cero salvo {@code allowNegative}; los servicios no se validan. */
    public boolean decrementStock(final long id, final int qty, final boolean allowNegative)
            throws SQLException {
        // Without `allowNegative`, a service always passes, and a good needs enough stock. With
        // stock 3 and qty 5 no row matches, so stock stays 3 and the result is false; with
        // `allowNegative` the stock becomes -2.
        final String guard = allowNegative ? "" : " AND (isService = 1 OR stock >= ?)";
        // The order must match the placeholders: qty for SET, then id and owner, then qty again
        // for the guard.
        final Object[] args = allowNegative
                ? new Object[]{qty, id, owner}
                : new Object[]{qty, id, owner, qty};
        // False covers both a failed stock guard and an id that is missing or not this owner's.
        return db.update("UPDATE products SET stock = stock - ? "
                        + "WHERE id = ? AND userEmail = ?" + guard, args) > 0;
    }

    /**
     * `delta` may be negative, and no lower bound is checked here.
     */
    public void addStock(final long id, final int delta) throws SQLException {
        db.update("UPDATE products SET stock = stock + ? WHERE id = ? AND userEmail = ?",
                delta, id, owner);
    }

    public void setCost(final long id, final long costCents) throws SQLException {
        db.update("UPDATE products SET costCents = ? WHERE id = ? AND userEmail = ?",
                costCents, id, owner);
    }

    public int stock(final long id) throws SQLException {
        return db.queryInt("SELECT stock FROM products WHERE id = ? AND userEmail = ?", id, owner);
    }

    // ---------- Vistas calculadas ----------

    /** Productos cuyo stock está en o por debajo de su umbral (o del umbral global). */
    public List<ProductEntity> lowStock(final int defaultMin) throws SQLException {
        // A product's own `minStock` applies when it is above 0, otherwise `defaultMin` does. With
        // defaultMin 5, stock 4 and minStock 0 the product is listed; with minStock 2 it is not.
        // Lowest stock comes first.
        return db.query("SELECT " + COLS + " FROM products "
                        + "WHERE userEmail = ? AND isService = 0 "
                        + "AND stock <= CASE WHEN minStock > 0 THEN minStock ELSE ? END "
                        + "ORDER BY stock, name COLLATE NOCASE",
                ProductRepo::map, owner, defaultMin);
    }

    /** Categorías existentes. */
    public List<String> categories() throws SQLException {
        // Null and empty categories are excluded, and each name appears once.
        return db.query("SELECT DISTINCT category FROM products "
                        + "WHERE userEmail = ? AND category IS NOT NULL AND category <> '' "
                        + "ORDER BY category COLLATE NOCASE",
                rs -> rs.getString(1), owner);
    }

    public long count() throws SQLException {
        return db.queryLong("SELECT COUNT(*) FROM products WHERE userEmail = ?", owner);
    }

    /** Valor del inventario a costo: suma de stock × costo (servicios no cuentan). */
    public long inventoryValueCents() throws SQLException {
        // COALESCE gives 0 when no row qualifies, and stock at or below 0 adds nothing. For
        // example, 3 units at 1500 cents plus a service add up to 4500.
        return db.queryLong("SELECT COALESCE(SUM(stock * costCents), 0) FROM products "
                + "WHERE userEmail = ? AND isService = 0 AND stock > 0", owner);
    }

    /**
     * Returns the trimmed text, or null for null or whitespace-only input.
     */
    static String blankToNull(final String s) {
        return s == null || s.trim().isEmpty() ? null : s.trim();
    }
}
