package com.velribex.desktop.service;

import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.restaurant.Recipe;
import com.velribex.desktop.db.StockRepo;

import java.sql.SQLException;

/** Movimientos de inventario derivados de las recetas. */
final class RecipeStock {
    private RecipeStock() {}

    /** Consume los ingredientes de una receta: stock − cantidad × (x unidades vendidas). */
    static void consumeRecipe(AppServices app, String dishName, String recipeSpec, int quantity,
                              String note, Long invoiceId) throws SQLException {
        if (quantity <= 0 || recipeSpec == null || recipeSpec.isBlank()) return;
        // Ingredients that cannot be found or that are services are skipped without any notice.
        for (Recipe.Line l : Recipe.parse(recipeSpec)) {
            ProductEntity ing = app.products.bySyncId(l.ingredientSyncId);
            if (ing == null || ing.isService) continue;
            // The product is computed in long and capped, so 1,000 × 3,000,000 becomes
            // 2,147,483,647 instead of wrapping to a negative number.
            int delta = (int) Math.min(Integer.MAX_VALUE, (long) l.quantity * quantity);
            app.products.decrementStock(ing.id, delta, true);
            // Consumption is logged as a sale. The balance is read after the decrement, so the log
            // shows the resulting stock.
            app.stock.log(ing.id, ing.name, StockRepo.TYPE_SALE, -delta,
                    app.products.stock(ing.id), 0,
                    "Receta: " + quantity + " × " + dishName + (note != null ? " · " + note : ""),
                    invoiceId, app.actorName());
        }
    }

    /** Devuelve al stock los ingredientes de una receta, con el tipo de movimiento indicado. */
    static void restoreRecipe(AppServices app, String dishName, String recipeSpec, int quantity, int type,
                              String note, Long invoiceId) throws SQLException {
        if (quantity <= 0 || recipeSpec == null || recipeSpec.isBlank()) return;
        for (Recipe.Line l : Recipe.parse(recipeSpec)) {
            ProductEntity ing = app.products.bySyncId(l.ingredientSyncId);
            if (ing == null || ing.isService) continue;
            // Capped the same way as in consumeRecipe. The movement type is whatever the caller
            // passes.
            int delta = (int) Math.min(Integer.MAX_VALUE, (long) l.quantity * quantity);
            app.products.addStock(ing.id, delta);
            app.stock.log(ing.id, ing.name, type, delta, app.products.stock(ing.id), 0,
                    "Receta: " + quantity + " × " + dishName + (note != null ? " · " + note : ""),
                    invoiceId, app.actorName());
        }
    }

    /**
     * Descuenta UN producto vendido y, si tiene receta, el consumo de sus
     * ingredientes. Los servicios no mueven su propio stock.
     */
    static void consumeProduct(AppServices app, long productId, String productSyncId, String name,
                               int quantity, String note, Long invoiceId) throws SQLException {
        ProductEntity p = productId > 0 ? app.products.byId(productId) : null;
        // Looks the product up by id first and falls back to the sync id.
        if (p == null && productSyncId != null) p = app.products.bySyncId(productSyncId);
        if (p == null || quantity <= 0) return;
        if (!p.isService) {
            app.products.decrementStock(p.id, quantity, true);
            app.stock.log(p.id, p.name, StockRepo.TYPE_SALE, -quantity,
                    app.products.stock(p.id), 0, note, invoiceId, app.actorName());
        }
        // A service does not move its own stock, but its recipe ingredients are still consumed.
        consumeRecipe(app, name != null ? name : p.name, p.recipeSpec, quantity, note, invoiceId);
    }
}
