package com.example.fredtechsystem;

import com.example.fredtechsystem.database.ProductEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ==============================================================================
 * CARRITO DE VENTA
 * ==============================================================================
 * Estado en memoria de la venta activa:
 *   - Cada {@link CartItem} tiene su PROPIO descuento (monto o %).
 *   - Totales y bases por tarifa delegan en {@link TaxCalculator}.
 */
public final class CartManager {
    private CartManager() {}

    /** Ítem de carrito con el descuento de ESTA línea. */
    public static class CartItem {
        /** true = servicio (snapshot de ProductEntity.isService). */
        public final boolean isService;
        /** Snapshot de ProductEntity.recipeSpec; null si no usa. */
        public final String recipeSpec;

        public final long productId;
        public final String productCode;
        public final String productName;
        /** Precio del producto AL AGREGAR (snapshot). */
        public final long unitPriceCents;
        /** Snapshot de ProductEntity.priceIncludesIva: ¿unitPriceCents trae IVA? */
        public final boolean priceIncludesIva;
        /** % IVA efectivo de este ítem (TaxRegime.effectiveRate). */
        public final int ivaRate;
        /** Uri de la foto (snapshot); null si no tiene. */
        public final String photoUri;
        /** Costo del producto al agregarlo (snapshot). */
        public final long costCents;

        /** Cantidad pedida. */
        public int quantity;
        /** Stock disponible; se actualiza al volver a agregar el producto. */
        public int stockAvailable;

        /** Tipo de descuento de esta línea (0 = sin descuento). */
        public int discountType = TaxCalculator.DISCOUNT_NONE;
        /** Monto en centavos o puntos básicos de %. Cero = sin descuento. */
        public long discountValue = 0;

        /**
         * Copies the product fields when the item is added. Later edits to the product do not
         * change this line, except stockAvailable, which addProduct refreshes.
         */
        CartItem(ProductEntity p, int quantity) {
            this.isService = p.isService;
            this.recipeSpec = p.recipeSpec;
            this.productId = p.id;
            this.productCode = p.code;
            this.productName = p.name;
            this.unitPriceCents = p.priceCents;
            this.priceIncludesIva = p.priceIncludesIva;
            this.ivaRate = TaxRegime.effectiveRate(p.ivaRate);
            this.photoUri = p.photoUri;
            this.costCents = p.costCents;
            this.quantity = quantity;
            // Servicios: sin tope por stock (no se agotan); bien: su stock real.
            this.stockAvailable = p.isService ? Integer.MAX_VALUE : p.stock;
        }

        /**
         * Constructor DIRECTO para ítems de servicio que no vienen de un
         * ProductEntity: sin foto, sin tope de stock y sin receta.
         */
        public CartItem(long productId, String productCode, String productName, long unitPriceCents,
                        boolean priceIncludesIva, int ivaRate, long costCents, int quantity) {
            this.productId = productId;
            this.productCode = productCode;
            this.productName = productName;
            this.unitPriceCents = unitPriceCents;
            this.priceIncludesIva = priceIncludesIva;
            this.ivaRate = TaxRegime.effectiveRate(ivaRate);
            this.photoUri = null;
            this.costCents = costCents;
            this.quantity = quantity;
            this.stockAvailable = Integer.MAX_VALUE; // no se agota
            this.isService = true;
            this.recipeSpec = null;
        }

        /** Cálculo de la línea con su descuento; se recalcula en cada llamada. */
        public TaxCalculator.Line line() {
            // This is recomputed on every call, so subtotalCents() and totalCents() each run the
            // full calculation again.
            return TaxCalculator.line(
                    unitPriceCents, priceIncludesIva, ivaRate, quantity,
                    discountType, discountValue);
        }

        /** Subtotal SIN IVA de la línea (con su descuento aplicado). */
        public long subtotalCents() { return line().subtotalCents; }

        /** Total CON IVA de la línea. */
        public long totalCents() { return line().totalCents; }
    }

    /** Resultado de agregar un producto al carrito (lo muestra la pantalla). */
    public enum AddResult { ADDED, EXCEEDS_STOCK, OUT_OF_STOCK }

    /**
     * There is one cart for the whole process. Lines keep insertion order, and addProduct merges
     * by productId, so there is at most one line per product.
     */
    private static final List<CartItem> cartList = new ArrayList<>();

    /**
     * Checks run in this order: out of stock first, then the quantity. A non-positive quantity for
     * a good with stock 0 therefore returns OUT_OF_STOCK, not EXCEEDS_STOCK.
     */
    public static AddResult addProduct(ProductEntity product, int quantity) {
        // Stock=0 bloquea aun antes de mirar el carrito.
        if (!product.isService && product.stock <= 0) {
            return AddResult.OUT_OF_STOCK;
        }

        CartItem existing = find(product.id);
        int alreadyInCart = existing != null ? existing.quantity : 0;

        // Servicios sin tope por stock. EXCEEDS_STOCK: cantidad no positiva
        // o un bien que supera su stock contando lo que ya está en el carrito.
        if (quantity <= 0 || (!product.isService && alreadyInCart + quantity > product.stock)) {
            return AddResult.EXCEEDS_STOCK;
        }

        if (existing != null) {
            // Merging keeps the price, cost and discount captured on the first add. Only the
            // quantity and the stock limit are updated.
            existing.quantity += quantity;
            existing.stockAvailable = product.isService ? Integer.MAX_VALUE : product.stock;
        } else {
            cartList.add(new CartItem(product, quantity));
        }
        return AddResult.ADDED;
    }

    // ---- Cantidad por línea -----------------------------------------------

    /** Cantidad de ese producto en el carrito (0 si no está). */
    public static int quantityInCart(long productId) {
        CartItem existing = find(productId);
        return existing != null ? existing.quantity : 0;
    }

    /**
     * Fija la cantidad EXACTA de una línea. 0 la QUITA del carrito.
     * EXCEEDS_STOCK si supera el stock (la línea queda como estaba).
     */
    public static AddResult setQuantity(long productId, int quantity) {
        CartItem existing = find(productId);
        // A product that is not in the cart reports OUT_OF_STOCK.
        if (existing == null) return AddResult.OUT_OF_STOCK;
        if (quantity <= 0) {
            cartList.remove(existing);
            // Removal through quantity 0 reports ADDED.
            return AddResult.ADDED;
        }
        // stockAvailable = MAX_VALUE en servicios: el mismo tope opera.
        if (quantity > existing.stockAvailable) return AddResult.EXCEEDS_STOCK;
        existing.quantity = quantity;
        return AddResult.ADDED;
    }

    // ---- Descuento POR LINEA ----------------------------------------------

    /**
     * Fija el descuento de UNA línea. value<=0 lo QUITA.
     */
    public static void setDiscount(long productId, int type, long value) {
        CartItem item = find(productId);
        if (item == null) return;
        // A value of 0 or below clears the type as well, so the line returns to "no discount". The
        // type itself is not checked.
        item.discountType = value > 0 ? type : TaxCalculator.DISCOUNT_NONE;
        item.discountValue = value > 0 ? value : 0;
    }

    /**
     * Fija el MISMO % (en puntos básicos) a todas las líneas.
     * basisPoints<=0 los quita.
     */
    public static void setPercentForAll(long basisPoints) {
        for (CartItem item : cartList) {
            // The percentage replaces every line's own discount, including amount discounts.
            item.discountType = basisPoints > 0 ? TaxCalculator.DISCOUNT_PERCENT : TaxCalculator.DISCOUNT_NONE;
            item.discountValue = Math.max(0, basisPoints);
        }
    }

    public static void removeProduct(long productId) {
        CartItem item = find(productId);
        if (item != null) cartList.remove(item);
    }

    private static CartItem find(long productId) {
        for (CartItem item : cartList) if (item.productId == productId) return item;
        return null;
    }

    /** Devuelve la lista de ítems del carrito (solo lectura). */
    public static List<CartItem> getCartItems() {
        // This is a live read-only view: it reflects later changes, and the items in it can still
        // be modified.
        return Collections.unmodifiableList(cartList);
    }

    /**
     * Copia de la lista del carrito. Los ítems NO se copian: son los mismos
     * objetos que los del carrito.
     */
    public static List<CartItem> snapshot() {
        // Adding to or removing from the cart afterwards does not affect this list, but changes
        // made to its items do.
        return new ArrayList<>(cartList);
    }

    public static boolean isEmpty() { return cartList.isEmpty(); }

    public static void clearCart() { cartList.clear(); }

    // ---- Totales: DELEGAN en TaxCalculator --------------------------------

    /** Totales de una venta; además agrupa base e IVA por tarifa. */
    public static class Totals {
        /**
         * subtotal0Cents collects lines at rate 0 and subtotalTaxedCents lines above 0. Together
         * they make up the subtotal before IVA.
         */
        public long subtotal0Cents, subtotalTaxedCents, ivaCents, totalCents,
                    discountCents, savingCents;
        /** Base por tarifa y el IVA de cada una (tarifa % → centavos). */
        public final Map<Integer, Long> baseByRate = new TreeMap<>();
        public final Map<Integer, Long> ivaByRate = new TreeMap<>();
    }

    /** Totales de TODAS las líneas. */
    public static Totals calculateTotals() {
        return calculateTotals(cartList);
    }

    /** Totales a partir de una lista de líneas. */
    public static Totals calculateTotals(List<CartItem> items) {
        Totals t = new Totals();
        for (CartItem item : items) {
            TaxCalculator.Line l = item.line();
            add(t.baseByRate, item.ivaRate, l.subtotalCents);
            if (item.ivaRate > 0) {
                add(t.ivaByRate, item.ivaRate, l.ivaCents);
                t.subtotalTaxedCents += l.subtotalCents;
                t.ivaCents += l.ivaCents;
            } else {
                t.subtotal0Cents += l.subtotalCents;
            }
            t.totalCents += l.totalCents;
            t.discountCents += l.discountCents;
            t.savingCents += l.savingCents();
        }
        return t;
    }

    private static void add(Map<Integer, Long> map, int key, long value) {
        Long prev = map.get(key);
        // A missing key starts at 0, so lines with the same rate are added together.
        map.put(key, (prev == null ? 0L : prev) + value);
    }
}
