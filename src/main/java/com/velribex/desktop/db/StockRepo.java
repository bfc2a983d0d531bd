/*
 * Appends and lists stock_movements rows for a single owner, which is fixed at construction.
 * Callers compute the quantity change and the resulting stock themselves, and log only records
 * them with the current time. list reads rows back into Movement objects newest-first, and
 * typeLabel turns the stored type code into a Spanish label.
 */
package com.velribex.desktop.db;

import java.sql.SQLException;
import java.util.List;

/**
 * Historial de movimientos de inventario: stock inicial, entradas, ventas,
 * anulaciones, ajustes y devoluciones.
 */
public final class StockRepo {
    /**
     * These values are stored in the type column, and typeLabel has a case for each one.
     */
    public static final int TYPE_INITIAL = 0, TYPE_PURCHASE = 1, TYPE_SALE = 2,
            TYPE_ANNUL = 3, TYPE_ADJUST = 4, TYPE_RETURN = 5;

    public static final class Movement {
        public long id;
        public long productId;
        public String productName;
        public int type;
        public int quantityDelta;
        public int stockAfter;
        public long unitCostCents;
        public String note;
        /**
         * Boxed so that movements with no invoice carry null, matching the nullable column.
         */
        public Long invoiceId;
        public long createdAt;
        public String userName;         // usuario que registró el movimiento
    }

    private final Db db;
    private final String owner;

    public StockRepo(Db db, String owner) { this.db = db; this.owner = owner; }

    /**
     * Codes outside 0–5 fall back to the generic "Movimiento".
     */
    public static String typeLabel(int type) {
        switch (type) {
            case TYPE_INITIAL: return "Stock inicial";
            case TYPE_PURCHASE: return "Entrada / compra";
            case TYPE_SALE: return "Venta";
            case TYPE_ANNUL: return "Venta anulada (devolución)";
            case TYPE_ADJUST: return "Ajuste manual";
            case TYPE_RETURN: return "Devolución (nota de crédito)";
            default: return "Movimiento";
        }
    }

    /** Registra un movimiento; {@code stockAfter} es el stock resultante tras aplicarlo. */
    public void log(long productId, String productName, int type, int delta, int stockAfter,
                    long unitCostCents, String note, Long invoiceId, String userName) throws SQLException {
        // createdAt is taken when the call is made rather than passed in; delta and stockAfter are
        // stored exactly as given.
        db.insert("INSERT INTO stock_movements (userEmail, productId, productName, type, quantityDelta, "
                        + "stockAfter, unitCostCents, note, invoiceId, createdAt, userName) "
                        + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                owner, productId, productName, type, delta, stockAfter, unitCostCents,
                note, invoiceId, System.currentTimeMillis(), userName);
    }

    /** Historial en rango de fechas, filtrable por producto (0 = todos), más reciente primero. */
    public List<Movement> list(long productId, long from, long to, int limit) throws SQLException {
        // Only a positive productId adds the filter, so 0 or a negative value lists every product.
        // The id is a long and is appended as its decimal text.
        String byProduct = productId > 0 ? " AND productId = " + productId : "";
        // BETWEEN includes both from and to. Rows with the same createdAt are ordered by id
        // descending, so the later insert comes first, and limit caps how many rows are returned.
        return db.query("SELECT * FROM stock_movements WHERE userEmail = ? AND createdAt BETWEEN ? AND ?"
                        + byProduct + " ORDER BY createdAt DESC, id DESC LIMIT ?",
                rs -> {
                    var m = new Movement();
                    m.id = rs.getLong("id");
                    m.productId = rs.getLong("productId");
                    m.productName = rs.getString("productName");
                    m.type = rs.getInt("type");
                    m.quantityDelta = rs.getInt("quantityDelta");
                    m.stockAfter = rs.getInt("stockAfter");
                    m.unitCostCents = rs.getLong("unitCostCents");
                    m.note = rs.getString("note");
                    m.invoiceId = Db.nLong(rs, "invoiceId");
                    m.createdAt = rs.getLong("createdAt");
                    m.userName = rs.getString("userName");
                    return m;
                }, owner, from, to, limit);
    }
}
