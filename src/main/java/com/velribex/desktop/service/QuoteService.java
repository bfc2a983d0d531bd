/*
 * Stores quotes as frozen snapshots of a cart and its customer, lists and reads them back, and
 * reloads one into the cart so it can be charged by the normal sale flow. create writes the quote
 * row and all its item rows inside a single app.db.tx call. loadIntoCart clears the cart, re-reads
 * each product, and records the loaded quote in the shared inCart field. cancel, forgetCart and
 * markInvoiced read or reset that field, so the expected order is loadIntoCart, then a sale, then
 * markInvoiced with the new invoice id.
 */
package com.velribex.desktop.service;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.database.ProductEntity;
import com.velribex.desktop.db.CustomerRepo;
import com.velribex.desktop.db.Db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Proformas (cotizaciones). NO toca stock ni caja: es solo un papel. Se guarda
 * como snapshot (cliente + ítems + totales) y, si se aprueba, se «carga» al
 * carrito para cobrarla por el flujo de venta normal.
 */
public final class QuoteService {

    /**
     * Status codes stored in quotes.status. The insert in create writes a literal 0 and the SQL in
     * list and markInvoiced compares with 0, so VALID must stay 0.
     */
    public static final int VALID = 0, INVOICED = 1, CANCELLED = 2;

    private final AppServices app;
    /**
     * volatile makes a write from one thread visible to readers in others.
     */
    private volatile long inCart; // qué proforma está cargando el carrito ahora (0 = ninguna)

    QuoteService(AppServices app) { this.app = app; }

    public static final String VALID_DAYS = "quote.validDays";

    /**
     * Falls back to 15 when the setting is absent and clamps to at least 1, so a stored 0 or
     * negative value becomes 1.
     */
    public int defaultValidDays() { return Math.max(1, app.settings.getInt(VALID_DAYS, 15)); }

    // ── Crear ─────────────────────────────────────────────────────────────────

    /** Guarda la proforma con un snapshot del carrito (congela precios y cliente). */
    public Quote create(List<CartManager.CartItem> cart, CustomerRepo.Customer c,
                        int validDays, String note) throws SQLException {
        // An empty or null cart is rejected before any database work, so no quote number is used
        // up.
        if (cart == null || cart.isEmpty())
            throw new UserException("Agrega productos antes de hacer la proforma.");
        // Totals are computed once, outside the transaction, and copied onto the quote; per-line
        // figures come separately from each item's line().
        CartManager.Totals t = CartManager.calculateTotals(cart);
        return app.db.tx(db -> {
            Quote q = new Quote();
            // The number is the highest existing number plus one, read inside the transaction; the
            // first quote gets 1. It is independent of the row id.
            q.number = db.queryInt("SELECT COALESCE(MAX(number), 0) + 1 FROM quotes");
            q.createdAt = System.currentTimeMillis();
            // Same clamp as defaultValidDays: 0 or negative becomes 1.
            q.validDays = Math.max(1, validDays);
            // Without a customer the client fields stay null, and customer() later returns null
            // for this quote.
            if (c != null) {
                q.clientIdType = c.idType; q.clientDocument = c.document; q.clientName = c.name;
                q.clientEmail = c.email; q.clientPhone = c.phone; q.clientAddress = c.address;
            }
            q.note = InventoryService.blankToNull(note);
            q.sellerName = app.actorName();
            q.subtotal0Cents = t.subtotal0Cents; q.subtotalTaxedCents = t.subtotalTaxedCents;
            q.discountCents = t.discountCents; q.ivaCents = t.ivaCents; q.totalCents = t.totalCents;

            // Status is inserted as the literal 0 (VALID) and invoiceId is left out of the insert.
            q.id = db.insert("INSERT INTO quotes (number, createdAt, validDays, clientIdType, "
                            + "clientDocument, clientName, clientEmail, clientPhone, clientAddress, "
                            + "note, status, sellerName, subtotal0Cents, subtotalTaxedCents, "
                            + "discountCents, ivaCents, totalCents) "
                            + "VALUES (?,?,?,?,?,?,?,?,?,?,0,?,?,?,?,?,?)",
                    q.number, q.createdAt, q.validDays, q.clientIdType, q.clientDocument, q.clientName,
                    q.clientEmail, q.clientPhone, q.clientAddress, q.note, q.sellerName,
                    q.subtotal0Cents, q.subtotalTaxedCents, q.discountCents, q.ivaCents, q.totalCents);

            // Each cart item becomes one quote_items row linked by q.id, written in the same tx as
            // the header row.
            for (CartManager.CartItem ci : cart) {
                TaxCalculator.Line l = ci.line();
                db.insert("INSERT INTO quote_items (quoteId, productId, productCode, productName, "
                                + "quantity, unitPriceCents, priceIncludesIva, ivaRate, discountType, "
                                + "discountValue, subtotalCents, ivaCents, totalCents) "
                                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",
                        q.id, ci.productId, ci.productCode, ci.productName, ci.quantity,
                        ci.unitPriceCents, ci.priceIncludesIva, ci.ivaRate, ci.discountType,
                        ci.discountValue, l.subtotalCents, l.ivaCents, l.totalCents);
            }
            // The returned object carries the new id and number; status and invoiceId keep their
            // field defaults of 0.
            return q;
        });
    }

    // ── Consultas ─────────────────────────────────────────────────────────────

    public List<Quote> list(boolean onlyValid, String text, int limit) throws SQLException {
        // Null text becomes empty, which the SQL "? = ''" test uses to turn the text filter off.
        String t = text == null ? "" : text.trim();
        String like = "%" + t + "%";
        // Passing 1 keeps only status 0 rows; 0 keeps all. Text is matched against client name,
        // document and the number as text, so "12" matches numbers 12, 112 and 1203. Newest ids
        // come first, at most limit rows.
        return app.db.query("SELECT * FROM quotes "
                        + "WHERE (? = 0 OR status = 0) "
                        + "AND (? = '' OR clientName LIKE ? OR clientDocument LIKE ? OR CAST(number AS TEXT) LIKE ?) "
                        + "ORDER BY id DESC LIMIT ?",
                QuoteService::map, onlyValid ? 1 : 0, t, like, like, like, limit);
    }

    public Quote byId(long id) throws SQLException {
        // Callers in this class treat a null result as a missing quote.
        return app.db.queryOne("SELECT * FROM quotes WHERE id = ?", QuoteService::map, id);
    }

    public List<Item> items(long quoteId) throws SQLException {
        // Ordering by id returns items in the order create inserted them, which is cart order.
        return app.db.query("SELECT * FROM quote_items WHERE quoteId = ? ORDER BY id", rs -> {
            Item i = new Item();
            i.id = Db.lng(rs, "id"); i.quoteId = Db.lng(rs, "quoteId");
            i.productId = Db.lng(rs, "productId"); i.productCode = Db.str(rs, "productCode");
            i.productName = Db.str(rs, "productName"); i.quantity = Db.num(rs, "quantity");
            i.unitPriceCents = Db.lng(rs, "unitPriceCents");
            i.priceIncludesIva = Db.bool(rs, "priceIncludesIva"); i.ivaRate = Db.num(rs, "ivaRate");
            i.discountType = Db.num(rs, "discountType"); i.discountValue = Db.lng(rs, "discountValue");
            i.subtotalCents = Db.lng(rs, "subtotalCents"); i.ivaCents = Db.lng(rs, "ivaCents");
            i.totalCents = Db.lng(rs, "totalCents");
            return i;
        }, quoteId);
    }

    public void cancel(long id) throws SQLException {
        Quote q = byId(id);
        // An unknown id is ignored silently.
        if (q == null) return;
        // Only invoiced quotes are blocked; cancelling an already cancelled quote just rewrites
        // the same status.
        if (q.status == INVOICED) throw new UserException("Esta proforma ya se facturó.");
        app.db.update("UPDATE quotes SET status = ? WHERE id = ?", CANCELLED, id);
        // Drops the cart link so markInvoiced will not target this quote.
        if (inCart == id) inCart = 0;
    }

    // ── Cargar al carrito (reabrir) ───────────────────────────────────────────

    public static final class LoadResult {
        /**
         * One message per product that is missing, out of stock, short or repriced.
         */
        public final List<String> warnings = new ArrayList<>();
        /**
         * Count of items actually added to the cart.
         */
        public int loaded;
    }

    /**
     * Vuelve los ítems de la proforma al carrito para cobrarla. Re-lee el producto
     * para no reaplicar stock/precios viejos de más: si ya no hay stock, avisa y
     * carga lo que queda; si el precio cambió, lo deja en el PRECIO ACTUAL (avisa).
     */
    public LoadResult loadIntoCart(long quoteId) throws SQLException {
        // Expired quotes are not blocked here; only invoiced and cancelled ones are.
        Quote q = byId(quoteId);
        if (q == null) throw new UserException("La proforma no existe.");
        if (q.status == INVOICED) throw new UserException("Esta proforma ya se facturó.");
        if (q.status == CANCELLED) throw new UserException("Esta proforma está anulada.");

        LoadResult r = new LoadResult();
        // The cart is emptied first, so its previous contents are lost even if no item loads.
        CartManager.clearCart();
        for (Item i : items(quoteId)) {
            ProductEntity p = app.products.byId(i.productId);
            if (p == null) { r.warnings.add(i.productName + ": ya no existe en tus productos."); continue; }
            int qty = i.quantity;
            // Services skip the check. Example: quote quantity 5, stock 3 gives a warning and
            // loads 3; stock 0 or below skips the item.
            if (!p.isService && p.stock < qty) {
                if (p.stock <= 0) { r.warnings.add(p.name + ": sin stock."); continue; }
                r.warnings.add(p.name + ": solo hay " + p.stock + " (la proforma tenía " + qty + ").");
                qty = p.stock;
            }
            // The stored unit price is only compared here; addProduct receives the freshly read
            // product.
            if (p.priceCents != i.unitPriceCents) {
                r.warnings.add(p.name + ": el precio cambió de " + Money.format(i.unitPriceCents)
                        + " a " + Money.format(p.priceCents) + ".");
            }
            // The discount is reapplied and the item counted only when addProduct reports ADDED;
            // any other result adds no warning.
            if (CartManager.addProduct(p, qty) == CartManager.AddResult.ADDED) {
                if (i.discountType != TaxCalculator.DISCOUNT_NONE)
                    CartManager.setDiscount(p.id, i.discountType, i.discountValue);
                r.loaded++;
            }
        }
        // The cart is linked to the quote only when at least one item loaded.
        inCart = r.loaded > 0 ? quoteId : 0;
        return r;
    }

    /** Cliente guardado en la proforma (para autollenar el de la factura). */
    public CustomerRepo.Customer customer(Quote q) {
        // A quote without a client name yields no customer, even if it has a document.
        if (q == null || q.clientName == null || q.clientName.isBlank()) return null;
        CustomerRepo.Customer c = new CustomerRepo.Customer();
        // A missing id type defaults to cedula and a missing document to an empty string.
        c.idType = q.clientIdType == null ? DocumentValidator.TYPE_CEDULA : q.clientIdType;
        c.document = q.clientDocument == null ? "" : q.clientDocument;
        c.name = q.clientName; c.email = q.clientEmail; c.phone = q.clientPhone; c.address = q.clientAddress;
        return c;
    }

    /** Id de la proforma del carrito actual (si se cobra, queda marcada facturada). */
    public long inCart() { return inCart; }

    public void forgetCart() { inCart = 0; }

    /** Marca como facturada la proforma cargada en el carrito (si sigue vigente) y la suelta. */
    public void markInvoiced(long invoiceId) throws SQLException {
        // The field is cleared before the update, so the link is dropped even if the update
        // throws.
        long id = inCart;
        inCart = 0;
        if (id == 0) return;
        // The status = 0 guard leaves cancelled or already invoiced quotes unchanged.
        app.db.update("UPDATE quotes SET status = ?, invoiceId = ? WHERE id = ? AND status = 0",
                INVOICED, invoiceId, id);
    }

    /**
     * Maps every column of a quotes row; shared by list and byId.
     */
    private static Quote map(ResultSet rs) throws SQLException {
        Quote q = new Quote();
        q.id = Db.lng(rs, "id"); q.number = Db.num(rs, "number");
        q.createdAt = Db.lng(rs, "createdAt"); q.validDays = Db.num(rs, "validDays");
        q.clientIdType = Db.str(rs, "clientIdType"); q.clientDocument = Db.str(rs, "clientDocument");
        q.clientName = Db.str(rs, "clientName"); q.clientEmail = Db.str(rs, "clientEmail");
        q.clientPhone = Db.str(rs, "clientPhone"); q.clientAddress = Db.str(rs, "clientAddress");
        q.note = Db.str(rs, "note"); q.status = Db.num(rs, "status");
        q.invoiceId = Db.lng(rs, "invoiceId"); q.sellerName = Db.str(rs, "sellerName");
        q.subtotal0Cents = Db.lng(rs, "subtotal0Cents"); q.subtotalTaxedCents = Db.lng(rs, "subtotalTaxedCents");
        q.discountCents = Db.lng(rs, "discountCents"); q.ivaCents = Db.lng(rs, "ivaCents");
        q.totalCents = Db.lng(rs, "totalCents");
        return q;
    }

    // ── Modelos ───────────────────────────────────────────────────────────────

    public static final class Quote {
        public long id, createdAt, invoiceId;
        /**
         * validDays starts at 15, matching the setting's fallback; rows read by map overwrite it.
         */
        public int number, validDays = 15, status;
        public String clientIdType, clientDocument, clientName, clientEmail, clientPhone, clientAddress;
        public String note, sellerName;
        public long subtotal0Cents, subtotalTaxedCents, discountCents, ivaCents, totalCents;

        /**
         * Zero-pads to six digits, e.g. number 42 gives "P-000042".
         */
        public String displayNumber() { return String.format("P-%06d", number); }
        /**
         * The 24L forces long arithmetic; 15 days adds 1,296,000,000 ms to createdAt.
         */
        public long validUntil() { return createdAt + validDays * 24L * 3600L * 1000L; }
        /**
         * Only valid quotes can expire; invoiced and cancelled ones never report expired.
         */
        public boolean expired(long now) { return status == VALID && now > validUntil(); }
        /**
         * Invoiced and cancelled take precedence over the expiry check.
         */
        public String statusLabel(long now) {
            if (status == INVOICED) return "Facturada";
            if (status == CANCELLED) return "Anulada";
            return expired(now) ? "Vencida" : "Vigente";
        }
        public String clientLabel() {
            // A blank name is treated like a missing one.
            return clientName != null && !clientName.isBlank() ? clientName : "Sin cliente";
        }
    }

    public static final class Item {
        public long id, quoteId, productId, unitPriceCents;
        public String productCode, productName;
        public int quantity, ivaRate, discountType;
        public long discountValue, subtotalCents, ivaCents, totalCents;
        public boolean priceIncludesIva;
    }
}
