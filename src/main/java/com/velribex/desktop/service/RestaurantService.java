package com.velribex.desktop.service;

import com.example.fredtechsystem.CartManager;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.TaxRegime;
import com.example.fredtechsystem.database.ProductEntity;
import com.example.fredtechsystem.restaurant.BillMath;
import com.example.fredtechsystem.restaurant.ProductOptions;
import com.velribex.desktop.db.CustomerRepo;
import com.velribex.desktop.db.RestaurantRepo;
import com.velribex.desktop.db.Settings;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Service for the Restaurant & Bar add-on:
 *
 * - Tables and their open tab (Order),
 * - Item edits (add / change quantity / remove),
 * - Kitchen statuses and recipe stock consumption,
 * - Booking and cash-register integration: closing a tab or its parts is just
 * a normal sale that:
 * is booked through SaleService,
 * and is tagged with the tab.
 */
public final class RestaurantService {

    // — Settings keys ————————————————————————————————————————————————————
    public static final String ENABLED = "rest.enabled";
    public static final String TABLES = "rest.tables";
    public static final String TAKEAWAY = "rest.takeaway";
    public static final String SERVICE = "rest.service";
    public static final String SERVICE_PCT = "rest.servicePct";
    public static final String SPLIT = "rest.split";
    public static final String KITCHEN = "rest.kitchen";
    public static final String LATE = "rest.lateMin";

    public static final int MAX_TABLES = 99;

    /** Snapshot of the add-on configuration. */
    public static final class Config {
        public boolean enabled;
        public int tables = 10;
        public boolean takeaway = true;
        public boolean service = true;
        public int servicePercent = 10;
        public boolean split = true;
        public boolean kitchen = true;
        public int lateMinutes = 15;
    }

    /**
     * Totals of an open tab for billing purposes. Same rules as the
     * cart: lines are grouped by VAT rate.
     */
    public static final class Bill {
        public long subtotalCents;
        public long ivaCents;
        public long consumoCents; // goods + VAT, without service
        public long serviceCents;
        /**
         * This is always consumoCents plus serviceCents.
         */
        public long totalCents; // consumoCents + serviceCents
        public final Map<Integer, Long> totalByRate = new TreeMap<>();
    }

    private final AppServices app;
    public final RestaurantRepo repo;

    RestaurantService(AppServices app) {
        this.app = app;
        this.repo = new RestaurantRepo(app.db, app.settings.ownerEmail());
    }

    // — Configuration —————————————————————————————————————————————————————

    public Config config() {
        Settings s = app.settings;
        Config c = new Config();
        c.enabled = s.getBool(ENABLED, false);
        // Out-of-range stored values are clamped on read. The tables go from 0 to MAX_TABLES, the
        // service from 0 to 30 percent, and the late time from 1 to 240 minutes.
        c.tables = clamp(s.getInt(TABLES, 10), 0, MAX_TABLES);
        c.takeaway = s.getBool(TAKEAWAY, true);
        c.service = s.getBool(SERVICE, true);
        c.servicePercent = clamp(s.getInt(SERVICE_PCT, 10), 0, 30);
        c.split = s.getBool(SPLIT, true);
        c.kitchen = s.getBool(KITCHEN, true);
        c.lateMinutes = clamp(s.getInt(LATE, 15), 1, 240);
        return c;
    }

    public void save(Config c) throws SQLException {
        Settings s = app.settings;
        s.putBool(ENABLED, c.enabled);
        // save clamps again, so values outside the range set by a caller are stored at the bound.
        s.put(TABLES, String.valueOf(clamp(c.tables, 0, MAX_TABLES)));
        s.putBool(TAKEAWAY, c.takeaway);
        s.putBool(SERVICE, c.service);
        s.put(SERVICE_PCT, String.valueOf(clamp(c.servicePercent, 0, 30)));
        s.putBool(SPLIT, c.split);
        s.putBool(KITCHEN, c.kitchen);
        s.put(LATE, String.valueOf(clamp(c.lateMinutes, 1, 240)));
    }

    /** Updates the configuration from a `{field: value}` map. */
    public void applyMap(Map<?, ?> values) throws SQLException {
        // It starts from the stored configuration, so keys missing from the map keep their current
        // values. save clamps the result.
        Config c = config();
        c.enabled = bool(values.get("enabled"), c.enabled);
        c.tables = (int) num(values.get("tables"), c.tables);
        c.takeaway = bool(values.get("takeaway"), c.takeaway);
        c.service = bool(values.get("service"), c.service);
        c.servicePercent = (int) num(values.get("servicePercent"), c.servicePercent);
        c.split = bool(values.get("split"), c.split);
        c.kitchen = bool(values.get("kitchen"), c.kitchen);
        c.lateMinutes = (int) num(values.get("lateMinutes"), c.lateMinutes);
        save(c);
    }

    // — Tabs ——————————————————————————————————————————————————————————————

    /**
     * Opens (or returns) THE tab of that table. One tab per table: opening the
     * same table again returns its existing tab.
     */
    public String openTable(int table, int guests) throws SQLException {
        // The lookup and the insert run in one transaction, so a table keeps at most one open tab.
        // A tab found without a syncId is not reused.
        return app.db.tx(db -> {
            RestaurantRepo.Order open = repo.openForTable(table);
            if (open != null && open.syncId != null)
                return open.syncId;
            return repo.insert(Math.max(0, table), null, Math.max(0, guests), app.actorName());
        });
    }

    /**
     * Opens a takeaway tab (no table): pickup orders are not mixed with table
     * tabs.
     */
    public String openTakeaway(String name) throws SQLException {
        String label = (name == null || name.trim().isEmpty()) ? null : name.trim();
        // Takeaway tabs always use table 0 and 0 guests and are never reused. Each call opens a
        // new tab.
        return app.db.tx(db -> repo.insert(0, label, 0, app.actorName()));
    }

    /**
     * Moves the tab to another table. If that table already has a tab, the tabs
     * are merged.
     */
    public void moveToTable(String orderSyncId, int table) throws SQLException {
        app.db.tx(db -> {
            RestaurantRepo.Order order = requireOpen(orderSyncId);
            // Moving a tab to its own table is a no-op.
            if (order.tableNumber == table)
                return null;
            RestaurantRepo.Order other = repo.openForTable(table);
            if (other == null) {
                order.tableNumber = table;
                repo.update(order);
                return null;
            }
            // The destination already has a tab: join the items there.
            if (order.paidParts > 0 || other.paidParts > 0) {
                throw new UserException("No se pueden juntar cuentas que ya tienen partes cobradas.");
            }
            // Items move first and the guests are added to the destination. The emptied source tab
            // is then recorded as cancelled rather than deleted.
            repo.moveItems(order.syncId, other.syncId);
            other.guests = other.guests + order.guests;
            repo.update(other);
            order.status = RestaurantRepo.CANCELLED; // the old tab is left empty
            order.closedAt = System.currentTimeMillis();
            repo.update(order);
            return null;
        });
    }

    /**
     * Cancels an open tab with no charges (empty, without paid parts).
     * Tabs with money collected are closed by charging them, not
     * cancelling them.
     */
    public void cancelOrder(String orderSyncId) throws SQLException {
        app.db.tx(db -> {
            RestaurantRepo.Order order = requireOpen(orderSyncId);
            // A tab with any collected money or any paid plate can only be finished by charging
            // it, never cancelled.
            if (order.paidParts > 0 || order.paidCents > 0) {
                throw new UserException("Esta cuenta ya tiene partes cobradas: cóbrala completa.");
            }
            for (RestaurantRepo.Item it : repo.items(orderSyncId)) {
                if (it.paid)
                    throw new UserException("Esta cuenta ya tiene platos cobrados: cóbrala completa.");
            }
            order.status = RestaurantRepo.CANCELLED;
            order.closedAt = System.currentTimeMillis();
            repo.update(order);
            return null;
        });
    }

    /** Marks that the check has already been asked for. */
    public void requestBill(String orderSyncId) throws SQLException {
        app.db.tx(db -> {
            RestaurantRepo.Order order = requireOpen(orderSyncId);
            // Only an open tab moves to bill requested. Asking again leaves the status as it is.
            if (order.status == RestaurantRepo.OPEN) {
                order.status = RestaurantRepo.BILL;
                repo.update(order);
            }
            return null;
        });
    }

    /**
     * Every change to a tab calls this first. It fails when the tab is gone or no longer open.
     */
    RestaurantRepo.Order requireOpen(String orderSyncId) throws SQLException {
        RestaurantRepo.Order o = repo.bySyncId(orderSyncId);
        if (o == null)
            throw new UserException("La cuenta ya no existe.");
        if (!o.isOpen())
            throw new UserException("Esta cuenta ya se cerró.");
        return o;
    }

    // — Items —————————————————————————————————————————————————————————————

    /**
     * Adds lines to the tab: one line per (product, unit price, exact options,
     * note) not yet sent to the kitchen, so adding the same option config a
     * second time just increments the quantity.
     */
    public void addItem(String orderSyncId, long productId, int quantity,
                        List<ProductOptions.Option> chosen, String note) throws SQLException {
        // This is checked before the transaction is opened. Zero and negative quantities never
        // reach the repo.
        if (quantity <= 0)
            throw new UserException("La cantidad debe ser mayor que cero.");
        app.db.tx(db -> {
            RestaurantRepo.Order order = requireOpen(orderSyncId);
            // Split parts are computed over the pending lines. Adding a line after a part was
            // charged would change the amount of the parts still to come.
            if (order.paidParts > 0) {
                throw new UserException("Ya se están cobrando partes de esta cuenta.");
            }
            ProductEntity p = app.products.byId(productId);
            if (p == null)
                throw new UserException("El producto ya no existe.");
            String opts = (chosen == null || chosen.isEmpty()) ? null : ProductOptions.describe(chosen);
            String cleanNote = (note == null || note.trim().isEmpty()) ? null : note.trim();
            // The unit price includes the chosen options and is part of the merge key. If the
            // product price has changed since, the plate gets a new line.
            long unit = ProductOptions.priceWith(p.priceCents, chosen == null ? List.of() : chosen);

            for (RestaurantRepo.Item existing : repo.items(orderSyncId)) {
                if (existing.paid || existing.cancelled)
                    continue;
                // Only plates not yet sent are merged. A repeat order after sending becomes its
                // own line.
                if (existing.kitchenStatus != RestaurantRepo.K_NEW)
                    continue; // already with the kitchen: it is a new plate
                if (existing.productId == p.id
                        && existing.unitPriceCents == unit
                        && Objects.equals(existing.options, opts)
                        && Objects.equals(existing.note, cleanNote)) {
                    existing.quantity = existing.quantity + quantity;
                    repo.updateItem(existing);
                    return null;
                }
            }
            RestaurantRepo.Item it = new RestaurantRepo.Item();
            it.orderSyncId = orderSyncId;
            it.productId = p.id;
            it.productSyncId = p.syncId;
            it.productName = p.name;
            it.options = opts;
            it.note = cleanNote;
            it.quantity = quantity;
            it.unitPriceCents = unit;
            it.priceIncludesIva = p.priceIncludesIva;
            it.ivaRate = p.ivaRate;
            it.costCents = p.costCents;
            it.waiterName = app.actorName();
            repo.insertItem(it);
            return null;
        });
    }

    /** Changes the quantity of a line. 0 removes it from the tab. */
    public void setQuantity(long itemId, int quantity) throws SQLException {
        app.db.tx(db -> {
            RestaurantRepo.Item it = repo.item(itemId);
            if (it == null || it.cancelled)
                throw new UserException("El plato ya no está en la cuenta.");
            if (it.paid)
                throw new UserException("Ese plato ya se cobró.");
            // A plate already sent to the kitchen can be cancelled, with quantity 0 or less, or
            // left at the same quantity. Any other change is refused.
            if (it.kitchenStatus != RestaurantRepo.K_NEW
                    && quantity != it.quantity
                    && quantity > 0) {
                throw new UserException("Ya se envió a cocina: agrega otro plato en vez de cambiar la cantidad.");
            }
            // The item checks run before the tab check. A paid or cancelled plate therefore
            // reports that condition even on a closed tab. As in addItem, the parts still to come
            // must keep the bill they were split from.
            if (requireOpen(it.orderSyncId).paidParts > 0)
                throw new UserException("Ya se están cobrando partes de esta cuenta.");
            if (quantity <= 0) {
                it.cancelled = true;
            } else {
                it.quantity = quantity;
            }
            repo.updateItem(it);
            return null;
        });
    }

    /** Marks the line as cancelled (stays on record, no longer charges). */
    public void cancelItem(long itemId) throws SQLException {
        app.db.tx(db -> {
            RestaurantRepo.Item it = repo.item(itemId);
            if (it == null || it.cancelled)
                return null;
            if (it.paid)
                throw new UserException("Ese plato ya se cobró.");
            if (requireOpen(it.orderSyncId).paidParts > 0)
                throw new UserException("Ya se están cobrando partes de esta cuenta.");
            it.cancelled = true;
            repo.updateItem(it);
            return null;
        });
    }

    /**
     * Sends the plates that have not reached the kitchen yet. Returns the plates
     * that went, so the caller can print the ticket. When the kitchen is disabled they are
     * marked ready and delivered at once, because there is no screen that would move them forward.
     */
    public List<RestaurantRepo.Item> sendToKitchen(String orderSyncId) throws SQLException {
        // The kitchen flag is read before the transaction.
        boolean kitchen = config().kitchen;
        return app.db.tx(db -> {
            requireOpen(orderSyncId);
            List<RestaurantRepo.Item> news = new ArrayList<>();
            for (RestaurantRepo.Item it : repo.items(orderSyncId)) {
                if (it.kitchenStatus == RestaurantRepo.K_NEW)
                    news.add(it);
            }
            // Nothing new means nothing is sent and an empty list is returned.
            if (news.isEmpty())
                return news;
            long now = System.currentTimeMillis();
            repo.sendToKitchen(orderSyncId, now);
            // With the kitchen off, the plates pass through ready and delivered in the same
            // transaction.
            if (!kitchen) {
                repo.markReady(orderSyncId, now);
                repo.markDelivered(orderSyncId);
            }
            return news;
        });
    }

    /** The kitchen marks the plates of the tab as ready. */
    public void markReady(String orderSyncId) throws SQLException {
        // This updates the plates directly, without a transaction or a check that the tab is still
        // open.
        repo.markReady(orderSyncId, System.currentTimeMillis());
    }

    /** The plates of the tab have been delivered. */
    public void markDelivered(String orderSyncId) throws SQLException {
        // Like markReady, this does not check whether the tab is still open.
        repo.markDelivered(orderSyncId);
    }

    // — Bill and charging ——————————————————————————————————————————————————

    /**
     * Totals of the given lines. The service is calculated on the
     * subtotal and charged apart from the consumption.
     */
    public static Bill bill(List<RestaurantRepo.Item> items, boolean withService, int percent) {
        Bill result = new Bill();
        for (RestaurantRepo.Item it : items) {
            if (it.cancelled || it.paid)
                continue;
            int rate = TaxRegime.effectiveRate(it.ivaRate);
            TaxCalculator.Line line = TaxCalculator.line(it.unitPriceCents, it.priceIncludesIva, rate, it.quantity);
            result.subtotalCents += line.subtotalCents;
            result.ivaCents += line.ivaCents;
            result.consumoCents += line.totalCents;
            // Lines are grouped by the effective rate, not the stored rate. The TreeMap keeps the
            // rates in ascending order, so the split lines come out in a stable order.
            result.totalByRate.merge(rate, line.totalCents, Long::sum);
        }
        // The service is taken on the pre-VAT subtotal, not on the VAT-inclusive consumption. It
        // is kept out of totalByRate, so split parts share it separately as a tip.
        result.serviceCents = withService ? BillMath.serviceCents(result.subtotalCents, percent) : 0;
        result.totalCents = result.consumoCents + result.serviceCents;
        return result;
    }

    /** Builds the cart lines of the chosen plates that are still to be charged. */
    static List<CartManager.CartItem> linesFor(List<RestaurantRepo.Item> items) {
        List<CartManager.CartItem> out = new ArrayList<>();
        for (RestaurantRepo.Item it : items) {
            if (it.cancelled || it.paid)
                continue;
            out.add(new CartManager.CartItem(it.productId, null, it.fullName(),
                    it.unitPriceCents, it.priceIncludesIva, it.ivaRate,
                    it.costCents, it.quantity));
        }
        return out;
    }

    /**
     * Split into equal parts. Returns the amount of THAT part: the goods
     * per rate plus its share of the service.
     */
    public static long evenPartAmount(Bill whole, int parts, int index) {
        // The amount is the part's goods, summed over all rates, plus its share of the service.
        // These are the same figures that evenPartLines and the tip in charge use.
        long sum = 0;
        for (long v : BillMath.evenPartByRate(whole.totalByRate, parts, index).values())
            sum += v;
        return sum + BillMath.evenShare(whole.serviceCents, parts, index);
    }

    /** Cart lines of a part of the split (one per applicable rate). */
    static List<CartManager.CartItem> evenPartLines(Bill whole, int parts, int index, String title) {
        List<CartManager.CartItem> out = new ArrayList<>();
        for (Map.Entry<Integer, Long> e : BillMath.evenPartByRate(whole.totalByRate, parts, index).entrySet()) {
            // The rate suffix is added only when the tab mixes more than one rate. The part number
            // shown is one-based.
            String name = "Consumo " + title + " (parte " + (index + 1) + " de " + parts + ")"
                    + (whole.totalByRate.size() > 1 ? " IVA " + e.getKey() + "%" : "");
            // Part already calculated as VAT-inclusive: included price, quantity 1.
            out.add(new CartManager.CartItem(0, "CONSUMO", name, e.getValue(), true, e.getKey(), 0, 1));
        }
        return out;
    }

    /** The lines of the tab that have not been charged yet. */
    public List<RestaurantRepo.Item> pending(String orderSyncId) throws SQLException {
        List<RestaurantRepo.Item> out = new ArrayList<>();
        for (RestaurantRepo.Item it : repo.items(orderSyncId)) {
            if (!it.paid && !it.cancelled)
                out.add(it);
        }
        return out;
    }

    /**
     * Amount of the NEXT charge in the chosen mode, computed the same way
     * {@link #charge} does.
     */
    public long amountToCharge(String orderSyncId, List<Long> itemIds, int parts, boolean withService)
            throws SQLException {
        RestaurantRepo.Order o = requireOpen(orderSyncId);
        Config c = config();
        // When the service is disabled in the settings, the percent is 0, even if the caller asks
        // withService.
        int pct = c.service ? c.servicePercent : 0;
        List<RestaurantRepo.Item> pend = pending(orderSyncId);
        if (parts > 1) {
            // The part index comes from the tab's paidParts, matching what charge will use next.
            // No check is made here that it is below parts.
            return evenPartAmount(bill(pend, withService, pct), parts, o.paidParts);
        }
        List<RestaurantRepo.Item> chosen = new ArrayList<>();
        for (RestaurantRepo.Item it : pend) {
            // A null list of ids means every pending line.
            if (itemIds != null && !itemIds.contains(it.id))
                continue;
            chosen.add(it);
        }
        return bill(chosen, withService, pct).totalCents;
    }

    /**
     * Charges a chunk of the tab: the chosen plates or one part of the even split.
     * It is a normal sale, with one restaurant touch: the service is recorded as
     * a tip apart.
     */
    public SaleService.Result charge(String orderSyncId, List<Long> itemIds, int parts, boolean withService,
                                     CustomerRepo.Customer customer, SaleService.Payment payment) throws SQLException {
        Config cfg = config();
        int percent = cfg.service ? cfg.servicePercent : 0;
        return app.db.tx(db -> {
            RestaurantRepo.Order o = requireOpen(orderSyncId);
            List<RestaurantRepo.Item> pend = pending(orderSyncId);
            if (pend.isEmpty())
                throw new UserException("No hay nada por cobrar en esta cuenta.");

            // What is collected in THIS sale and how much they are paying in service.
            List<CartManager.CartItem> lines; long tip; boolean closes;
            List<RestaurantRepo.Item> paidNow = new ArrayList<>();
            if (parts > 1) {
                // The first split charge fixes the part count on the tab. Every later part must
                // ask for the same count, because the index is taken from paidParts.
                if (o.splitParts == 0)
                    o.splitParts = parts;
                if (o.splitParts != parts) {
                    throw new UserException("La cuenta ya se está cobrando en " + o.splitParts + " partes.");
                }
                // The part index is zero-based and equals the number of parts already charged.
                // With 3 parts, the charges use index 0, 1 and 2, and the third one closes the
                // tab.
                int index = o.paidParts;
                if (index >= parts) {
                    throw new UserException("Ya se cobraron todas las partes.");
                }
                Bill whole = bill(pend, withService, percent);
                lines = evenPartLines(whole, parts, index, o.title());
                tip = BillMath.evenShare(whole.serviceCents, parts, index);
                // Only the last part marks the lines as paid. Earlier parts leave every line
                // pending, so each part recomputes the same whole bill from the same lines. This
                // is why addItem refuses new lines once a part has been charged.
                closes = (index + 1) == parts;
                if (closes)
                    paidNow.addAll(pend);
            } else {
                // Once a tab is being split, it can only be finished in parts. Charging chosen
                // plates would break the per-part sums.
                if (o.splitParts > 0) {
                    throw new UserException("Esta cuenta se está cobrando en partes iguales.");
                }
                List<RestaurantRepo.Item> chosen = new ArrayList<>();
                for (RestaurantRepo.Item it : pend) {
                    if (itemIds != null && !itemIds.contains(it.id))
                        continue;
                    chosen.add(it);
                }
                if (chosen.isEmpty())
                    throw new UserException("Elige al menos un plato.");
                Bill chosenBill = bill(chosen, withService, percent);
                lines = linesFor(chosen);
                tip = chosenBill.serviceCents;
                paidNow.addAll(chosen);
                // chosen is a subset of pend, so equal sizes mean that every pending line is being
                // paid.
                closes = chosen.size() == pend.size();
            }

            SaleService.SaleOptions opts = new SaleService.SaleOptions();
            opts.tipCents = tip;
            opts.orderSyncId = orderSyncId; // charged tab ⇒ traceable invoice
            SaleService.Result result = app.sales.performSale(customer, payment, lines, opts);

            // The sale was completed: only now are the lines marked as paid.
            for (RestaurantRepo.Item it : paidNow) {
                it.paid = true;
                repo.updateItem(it);
            }
            // paidCents accumulates the invoice totals of every charge on the tab. The tip is
            // tracked apart in tipCents.
            o.paidCents += result.invoice.totalCents;
            o.tipCents += tip;
            // paidParts advances only in split mode, where it serves as the next part index.
            if (parts > 1)
                o.paidParts++;
            if (closes) {
                close(o, result.invoice.id);
            } else {
                repo.update(o);
            }
            return result;
        });
    }

    /** Closes the paid tab and consumes the stock once. */
    private void close(RestaurantRepo.Order o, long lastInvoiceId) throws SQLException {
        o.status = RestaurantRepo.PAID;
        o.closedAt = System.currentTimeMillis();
        // stockDone is set in the same update as the closed status. A second close of the same tab
        // does not consume the stock again.
        if (o.stockDone == 0) {
            // Referenced to the sale that closed the tab; the double
            // application is prevented by the stockDone flag.
            String note = "Consumo " + o.title();
            // Stock is consumed for every non-cancelled line of the tab, including lines paid by
            // earlier charges. All of it is referenced to the invoice that closed the tab.
            for (RestaurantRepo.Item it : repo.items(o.syncId)) {
                if (it.cancelled)
                    continue; // cancelled plates do not consume
                RecipeStock.consumeProduct(app, it.productId, it.productSyncId,
                        it.productName, it.quantity, note, lastInvoiceId);
            }
            o.stockDone = 1;
        }
        repo.update(o);
    }

    // — helpers ———————————————————————————————————————————————————————————

    private static int clamp(int v, int min, int max) {
        // For example, clamp(150, 0, 99) gives 99 and clamp(-3, 0, 99) gives 0.
        return Math.max(min, Math.min(max, v));
    }

    private static boolean bool(Object value, boolean fallback) {
        // Numbers count as true when they are non-zero. Any other type, including strings, keeps
        // the fallback.
        if (value instanceof Boolean b)
            return b;
        if (value instanceof Number n)
            return n.longValue() != 0;
        return fallback;
    }

    private static long num(Object value, long fallback) {
        // Decimals are truncated by longValue, so 12.7 becomes 12. Non-numbers keep the fallback.
        return value instanceof Number n ? n.longValue() : fallback;
    }
}
