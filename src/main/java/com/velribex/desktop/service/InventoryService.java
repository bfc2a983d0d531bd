package com.velribex.desktop.service;

import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.db.StockRepo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;

/**
 * Convierte los cambios que la pantalla pide al inventario —productos y movimientos de stock—
 * en operaciones de base de datos que mantienen coherentes a los productos y al kardex.
 *
 * <p>Cada cambio de stock hecho acá deja un movimiento en el kardex.
 */
public final class InventoryService {

    private final AppServices app;

    InventoryService(AppServices app) { this.app = app; }

    /* ============================================================
       PRODUCTOS
       ============================================================ */

    /**
     * Da de alta un producto. Si trae stock inicial, lo deja registrado en el kardex,
     * porque hay mercadería que no vino por una compra.
     */
    public long createProduct(ProductEntity p) throws SQLException {
        // Validation runs before the transaction and trims the caller's name in place.
        validate(p);
        return app.db.tx(db -> {
            // Passing 0 here and the product's own id in update means a product keeping its own
            // code is not a clash.
            if (app.products.codeTaken(p.code, 0L)) {
                throw new UserException("El código " + p.code + " ya está en uso.");
            }
            // Un servicio no tiene existencias.
            if (p.isService) p.stock = 0;

            long id = app.products.insert(p);
            // Any non-zero initial stock is logged, negative included, because validate does not
            // check stock.
            if (p.stock != 0) {
                app.stock.log(id, p.name, StockRepo.TYPE_INITIAL,
                        p.stock, p.stock, p.costCents, null, null, app.actorName());
            }
            return id;
        });
    }

    public void updateProduct(ProductEntity p) throws SQLException {
        validate(p);
        app.db.tx(db -> {
            if (app.products.codeTaken(p.code, p.id)) {
                throw new UserException("El código " + p.code + " ya está en uso.");
            }
            app.products.update(p);
            return null;
        });
    }

    public void deleteProduct(long id) throws SQLException {
        app.products.delete(id);
    }

    /* ============================================================
       MOVIMIENTOS DE STOCK
       ============================================================ */

    /** Fija el stock a un valor por conteo. Si el valor no cambia, no deja ningún movimiento. */
    public void setStock(long productId, int newStock, String note) throws SQLException {
        if (newStock < 0) throw new UserException("El stock no puede ser negativo.");
        app.db.tx(db -> {
            ProductEntity p = app.products.byId(productId);
            if (p == null) throw new UserException("El producto ya no existe.");

            // The delta is what gets logged. For example, going from 12 to 9 logs -3.
            int delta = newStock - p.stock;
            if (delta == 0) return null;

            app.products.addStock(productId, delta);
            app.stock.log(productId, p.name, StockRepo.TYPE_ADJUST,
                    delta, newStock, 0L, blankToNull(note), null, app.actorName());
            return null;
        });
    }

    /**
     * Registra un INGRESO por compra. Si trae costo, recalcula el costo con el promedio
     * ponderado.
     */
    public void registerPurchase(long productId, int quantity, long unitCostCents, String note)
            throws SQLException {
        if (quantity <= 0) throw new UserException("La cantidad debe ser mayor que cero.");
        if (unitCostCents < 0) throw new UserException("El costo no puede ser negativo.");

        app.db.tx(db -> {
            ProductEntity p = app.products.byId(productId);
            if (p == null) throw new UserException("El producto ya no existe.");

            // addExact throws on int overflow before anything is written.
            int newStock = Math.addExact(p.stock, quantity);

            // Solo se recalcula si trajo costo: sin él, el existente quedaría cargado con
            // el peso de un ingreso al que no se le conoce el valor.
            if (unitCostCents > 0) {
                // The average uses the stock before this purchase, so it must run before addStock.
                long avg = weightedAverageCost(p.stock, p.costCents, quantity, unitCostCents);
                app.products.setCost(productId, avg);
            }
            app.products.addStock(productId, quantity);
            app.stock.log(productId, p.name, StockRepo.TYPE_PURCHASE,
                    quantity, newStock, unitCostCents, blankToNull(note), null, app.actorName());
            return null;
        });
    }

    /**
     * Promedio ponderado redondeado a centavos:
     *
     * <pre>( existente×costoActual + recibida×costoNuevo ) / (existente+recibida)</pre>
     *
     * Sin stock o sin costo actual, el costo es el de lo recibido.
     */
    public static long weightedAverageCost(int currentStock, long currentCostCents,
                                           int receivedQty, long receivedCostCents) {
        // Zero or negative stock, or no current cost, gives the received cost unchanged.
        if (currentStock <= 0 || currentCostCents <= 0) return receivedCostCents;

        // BigDecimal avoids long overflow. Example: 10 at 200 plus 5 at 260 is 3300 / 15 = 220.
        BigDecimal total = BigDecimal.valueOf(currentStock)
                .multiply(BigDecimal.valueOf(currentCostCents))
                .add(BigDecimal.valueOf(receivedQty)
                        .multiply(BigDecimal.valueOf(receivedCostCents)));
        // The divisor is widened to long before the sum. HALF_UP rounds 1105 / 11 = 100.45 to 100.
        return total
                .divide(BigDecimal.valueOf((long) currentStock + receivedQty),
                        0, RoundingMode.HALF_UP)
                .longValueExact();
    }

    /* ============================================================
       HELPERS
       ============================================================ */

    private static void validate(ProductEntity p) {
        if (p.name == null || p.name.trim().isEmpty())
            throw new UserException("Escribe el nombre del producto.");
        if (p.priceCents < 0)
            throw new UserException("El precio no puede ser negativo.");
        if (p.ivaRate < 0 || p.ivaRate > 100)
            throw new UserException("La tarifa de IVA no es válida.");
        p.name = p.name.trim();
    }

    static String blankToNull(String s) {
        return (s == null || s.trim().isEmpty()) ? null : s.trim();
    }
}
