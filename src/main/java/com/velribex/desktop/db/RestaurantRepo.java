/*
 * Persists restaurant orders and their line items in `restaurant_orders` and `order_items`, using
 * the `Order` and `Item` row models that the `order` and `item` mappers fill from `SELECT *`.
 * Items point to their order by its syncId, not its id, which is why `insert` rereads the syncId
 * the new row received. An item's kitchen state moves forward one step at a time: `sendToKitchen`
 * moves new items to sent, `markReady` moves sent to ready, and `markDelivered` moves ready to
 * delivered, each touching only items in the previous state and never cancelled ones. Reads and
 * the kitchen transitions filter by owner, but `update`, `updateItem` and the syncId reread match
 * on id alone.
 */
package com.velribex.desktop.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** Acceso a la base restaurante del desktop: pedidos y renglones (modelos internos). */
public final class RestaurantRepo {

    /**
     * The queries below use these values as literals: `IN (0, 1)` means OPEN or BILL and `status =
     * 3` means PAID, so renumbering them means editing that SQL too.
     */
    public static final int OPEN = 0, BILL = 1, CANCELLED = 2, PAID = 3;
    /**
     * `kitchenItems` uses the literals 1 and 2 for K_SENT and K_READY, and the transition methods
     * use 0 through 3 in the same sense.
     */
    public static final int K_NEW = 0, K_SENT = 1, K_READY = 2, K_DELIVERED = 3;

    /** Pedido (mesa o para llevar). */
    public static final class Order {
        public long id;
        public int tableNumber;       // ≤ 0 = para llevar
        public String label;
        public int guests, status;
        public String waiterName;
        public long openedAt, closedAt;
        public int splitParts, paidParts;
        public long paidCents, tipCents;
        public int stockDone;
        public String syncId;

        public boolean isTakeaway() { return tableNumber <= 0; }
        /**
         * BILL still counts as open, in line with the `IN (0, 1)` filters.
         */
        public boolean isOpen() { return status == OPEN || status == BILL; }

        /**
         * Table 4 gives "Mesa 4", a takeaway labelled " 5B " gives "Para llevar · 5B", and a blank
         * label gives "Para llevar".
         */
        public String title() {
            if (!isTakeaway()) return "Mesa " + tableNumber;
            return label == null || label.trim().isEmpty()
                    ? "Para llevar" : "Para llevar · " + label.trim();
        }
    }

    /** Renglón del pedido. */
    public static final class Item {
        public long id;
        public String orderSyncId;
        public String productSyncId;
        public long productId;
        public String productName;
        public String options;
        public String note;
        public int quantity;
        public long unitPriceCents;
        public boolean priceIncludesIva;
        public int ivaRate;
        public long costCents;
        public int kitchenStatus;
        public long sentAt, readyAt;
        public boolean cancelled, paid;
        public String waiterName;
        public long createdAt;
        public String syncId;

        /**
         * Product "Taco" with options " sin cebolla " gives "Taco (sin cebolla)", and blank
         * options give just the product name.
         */
        public String fullName() {
            return options == null || options.trim().isEmpty()
                    ? productName : productName + " (" + options.trim() + ")";
        }
    }

    private final Db db;
    private final String owner;

    public RestaurantRepo(final Db db, final String owner) {
        this.db = db;
        this.owner = owner;
    }

    static Order order(final ResultSet rs) throws SQLException {
        final Order o = new Order();
        o.id = rs.getLong("id");
        o.tableNumber = rs.getInt("tableNumber");
        o.label = rs.getString("label");
        o.guests = rs.getInt("guests");
        o.status = rs.getInt("status");
        o.waiterName = rs.getString("waiterName");
        o.openedAt = rs.getLong("openedAt");
        o.closedAt = rs.getLong("closedAt");
        o.splitParts = rs.getInt("splitParts");
        o.paidParts = rs.getInt("paidParts");
        o.paidCents = rs.getLong("paidCents");
        o.tipCents = rs.getLong("tipCents");
        o.stockDone = rs.getInt("stockDone");
        o.syncId = rs.getString("syncId");
        return o;
    }

    /**
     * Reads columns by name from `SELECT *`, and integer flags become booleans when nonzero.
     */
    static Item item(final ResultSet rs) throws SQLException {
        final Item i = new Item();
        i.id = rs.getLong("id");
        i.orderSyncId = rs.getString("orderSyncId");
        i.productSyncId = rs.getString("productSyncId");
        i.productId = rs.getLong("productId");
        i.productName = rs.getString("productName");
        i.options = rs.getString("options");
        i.note = rs.getString("note");
        i.quantity = rs.getInt("quantity");
        i.unitPriceCents = rs.getLong("unitPriceCents");
        i.priceIncludesIva = rs.getInt("priceIncludesIva") != 0;
        i.ivaRate = rs.getInt("ivaRate");
        i.costCents = rs.getLong("costCents");
        i.kitchenStatus = rs.getInt("kitchenStatus");
        i.sentAt = rs.getLong("sentAt");
        i.readyAt = rs.getLong("readyAt");
        i.cancelled = rs.getInt("cancelled") != 0;
        i.paid = rs.getInt("paid") != 0;
        i.waiterName = rs.getString("waiterName");
        i.createdAt = rs.getLong("createdAt");
        i.syncId = rs.getString("syncId");
        return i;
    }

    /** Pedidos abiertos o por cobrar (mesas + llevar), más antiguos primero. */
    public List<Order> openOrders() throws SQLException {
        // Returns OPEN and BILL orders, oldest opening time first.
        return db.query("SELECT * FROM restaurant_orders WHERE userEmail = ? "
                + "AND status IN (0, 1) ORDER BY openedAt", RestaurantRepo::order, owner);
    }

    /** Pedido por identidad de nube. */
    public Order bySyncId(final String syncId) throws SQLException {
        // A null syncId matches no row, because SQL equality with NULL is never true.
        return db.queryOne("SELECT * FROM restaurant_orders WHERE userEmail = ? AND syncId = ?",
                RestaurantRepo::order, owner, syncId);
    }

    /** Pedido abierto de una mesa, o nulo. */
    public Order openForTable(final int tableNumber) throws SQLException {
        // If a table somehow has several open orders, the oldest one is returned.
        return db.queryOne("SELECT * FROM restaurant_orders WHERE userEmail = ? "
                + "AND status IN (0, 1) AND tableNumber = ? ORDER BY openedAt LIMIT 1",
                RestaurantRepo::order, owner, tableNumber);
    }

    /** Crea un pedido y devuelve su identidad de nube. */
    public String insert(final int tableNumber, final String label, final int guests,
                         final String waiterName) throws SQLException {
        // New orders start in status 0 (OPEN), and closing and payment columns keep the table's
        // defaults. The syncId is then read back by the new id so that items can reference the
        // order.
        final long id = db.insert("INSERT INTO restaurant_orders "
                + "(userEmail, tableNumber, label, guests, status, waiterName, openedAt) "
                + "VALUES (?, ?, ?, ?, 0, ?, ?)",
                owner, tableNumber, label, guests, waiterName, System.currentTimeMillis());
        // Se relee el syncId de la fila recién creada.
        return db.queryOne("SELECT syncId FROM restaurant_orders WHERE id = ?",
                rs -> rs.getString(1), id);
    }

    /** Persiste los datos del pedido. */
    public void update(final Order o) throws SQLException {
        // Matches by id only, and waiterName and openedAt are never changed here.
        db.update("UPDATE restaurant_orders SET tableNumber = ?, label = ?, guests = ?, "
                        + "status = ?, closedAt = ?, splitParts = ?, paidParts = ?, "
                        + "paidCents = ?, tipCents = ?, stockDone = ? WHERE id = ?",
                o.tableNumber, o.label, o.guests, o.status, o.closedAt, o.splitParts,
                o.paidParts, o.paidCents, o.tipCents, o.stockDone, o.id);
    }

    /** Pedidos cobrados en un rango, por su fecha de cierre. */
    public List<Order> paidBetween(final long fromMillis, final long toMillis) throws SQLException {
        // BETWEEN includes both ends, so an order closed exactly at `toMillis` is listed.
        return db.query("SELECT * FROM restaurant_orders WHERE userEmail = ? AND status = 3 "
                        + "AND closedAt BETWEEN ? AND ? ORDER BY closedAt",
                RestaurantRepo::order, owner, fromMillis, toMillis);
    }

    /** Renglones activos del pedido (sin cancelados). */
    public List<Item> items(final String orderSyncId) throws SQLException {
        // The id breaks ties between items created in the same millisecond.
        return db.query("SELECT * FROM order_items WHERE userEmail = ? "
                        + "AND orderSyncId = ? AND cancelled = 0 ORDER BY createdAt, id",
                RestaurantRepo::item, owner, orderSyncId);
    }

    /** Un renglón por su id. */
    public Item item(final long id) throws SQLException {
        // Unlike `items`, this also returns cancelled and paid lines.
        return db.queryOne("SELECT * FROM order_items WHERE userEmail = ? AND id = ?",
                RestaurantRepo::item, owner, id);
    }

    /** Renglones de la cocina: enviados o listos, de pedidos todavía abiertos. */
    public List<Item> kitchenItems() throws SQLException {
        // The join on syncId drops items whose order is cancelled, paid or missing, and the
        // kitchen sees them in the order they were sent.
        return db.query("SELECT i.* FROM order_items i "
                        + "JOIN restaurant_orders o ON o.syncId = i.orderSyncId "
                        + "WHERE i.userEmail = ? AND o.status IN (0, 1) "
                        + "AND i.cancelled = 0 AND i.kitchenStatus IN (1, 2) "
                        + "ORDER BY i.sentAt, i.id",
                RestaurantRepo::item, owner);
    }

    public void insertItem(final Item it) throws SQLException {
        // Every new line starts at kitchenStatus 0 (K_NEW) and stamps the current time. Booleans
        // are written as 1 or 0, and the generated id is stored back into `it`.
        it.id = db.insert("INSERT INTO order_items "
                + "(userEmail, orderSyncId, productSyncId, productId, productName, options, note, "
                + "quantity, unitPriceCents, priceIncludesIva, ivaRate, costCents, kitchenStatus, "
                + "waiterName, createdAt) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, ?, ?)",
                owner, it.orderSyncId, it.productSyncId, it.productId, it.productName, it.options,
                it.note, it.quantity, it.unitPriceCents, it.priceIncludesIva ? 1 : 0,
                it.ivaRate, it.costCents, it.waiterName, System.currentTimeMillis());
    }

    /** Aplica cantidad, nota, cancelación y cobro sobre el renglón. */
    public void updateItem(final Item it) throws SQLException {
        // Only these four columns change, and the row is matched by id alone.
        db.update("UPDATE order_items SET quantity = ?, note = ?, cancelled = ?, paid = ? WHERE id = ?",
                it.quantity, it.note, it.cancelled ? 1 : 0, it.paid ? 1 : 0, it.id);
    }

    /** Envía a cocina los renglones nuevos del pedido. */
    public int sendToKitchen(final String orderSyncId, final long now) throws SQLException {
        // Returns how many lines moved to sent. With three new lines, one of them cancelled, the
        // result is 2, and 0 means there was nothing new to send.
        return db.update("UPDATE order_items SET kitchenStatus = 1, sentAt = ? "
                + "WHERE userEmail = ? AND orderSyncId = ? AND kitchenStatus = 0 AND cancelled = 0",
                now, owner, orderSyncId);
    }

    /** Marca listos los enviados del pedido, registrando cuándo. */
    public void markReady(final String orderSyncId, final long now) throws SQLException {
        // Only sent lines become ready, so calling this before `sendToKitchen` changes nothing.
        db.update("UPDATE order_items SET kitchenStatus = 2, readyAt = ? WHERE userEmail = ? "
                + "AND orderSyncId = ? AND kitchenStatus = 1 AND cancelled = 0",
                now, owner, orderSyncId);
    }

    public void markDelivered(final String orderSyncId) throws SQLException {
        // Only ready lines advance, and no delivery time is recorded.
        db.update("UPDATE order_items SET kitchenStatus = 3 WHERE userEmail = ? "
                + "AND orderSyncId = ? AND kitchenStatus = 2 AND cancelled = 0", owner, orderSyncId);
    }

    /** Mueve los consumos pendientes (sin cobrar ni cancelar) de un pedido a otro. */
    public void moveItems(final String fromOrderSyncId, final String toOrderSyncId)
            throws SQLException {
        // Paid or cancelled lines stay on the source order, along with their kitchen state.
        db.update("UPDATE order_items SET orderSyncId = ? WHERE userEmail = ? "
                        + "AND orderSyncId = ? AND cancelled = 0 AND paid = 0",
                toOrderSyncId, owner, fromOrderSyncId);
    }
}
