/*
 * Keeps cash-register shifts in cash_shifts and manual cash movements in cash_moves, linked by
 * shift id. A shift counts as open while its closedAt is 0, and current() finds it; open(),
 * addMove() and close() all depend on that lookup. summary() reads the shift's invoices and moves
 * to work out the cash that should be in the drawer. close() works out that figure in the same
 * transaction as its update and stores it as expectedCents, so the difference from the counted
 * cash stays fixed once the shift is closed.
 */
package com.velribex.desktop.service;

import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.database.InvoiceEntity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Turnos de caja: apertura, movimientos que afectan el efectivo y cierre con conteo. */
public final class ShiftService {

    private final AppServices app;

    /** Columnas de un turno. */
    public static final class Shift {
        public long id;
        public long openedAt;
        public String openedBy;
        public long openingCents;
        /** 0 mientras el turno está abierto. */
        public long closedAt;
        public String closedBy;
        /** Esperado en caja, calculado al cerrar. */
        public long expectedCents;
        public long countedCents;
        /** Desglose, denominación por denominación. */
        public String countDetail;
        public String note;

        /**
         * Uses the same closedAt = 0 rule as the query in current(), so the two always agree on
         * which shift is open.
         */
        public boolean isOpen() { return closedAt == 0; }
        /** Sobrante si es > 0, faltante si es < 0. 0 es la caja exacta. */
        public long differenceCents() { return countedCents - expectedCents; }
    }

    /** Movimiento de caja registrado a mano. */
    public static final int MOVE_IN = 1, MOVE_OUT = 2, MOVE_DRAWER = 3;

    /**
     * Any type other than the three constants gets the generic label instead of an error.
     */
    public static String moveLabel(int type) {
        switch (type) {
            case MOVE_IN: return "Ingreso de efectivo";
            case MOVE_OUT: return "Retiro de efectivo";
            case MOVE_DRAWER: return "Gaveta abierta sin venta";
            default: return "Movimiento";
        }
    }

    public static final class Move {
        public long id;
        public long createdAt;
        public int type;
        public long amountCents;
        public String reason;
        public String userName;
    }

    public static final class Summary {
        public Shift shift;
        public int salesCount;
        public int annulledCount;
        public long salesTotalCents;
        public long cashSalesCents;
        public long cashInCents;
        public long cashOutCents;
        public int drawerOpenings;
        public final Map<String, Long> byMethod = new LinkedHashMap<>();
        public List<Move> moves;
        /**
         * Requires shift to be set. For example, an opening fund of 5000 plus 12000 in cash sales
         * plus 2000 in cash in, minus 3000 in cash out, gives 16000. Drawer openings do not change
         * the amount.
         */
        public long expectedCashCents() {
            return shift.openingCents + cashSalesCents + cashInCents - cashOutCents;
        }
    }

    /** Billetes y monedas, de mayor a menor. */
    public static final long[] DENOMINATIONS =
            {10000, 5000, 2000, 1000, 500, 100, 50, 25, 10, 5, 1};

    ShiftService(AppServices app) { this.app = app; }

    /**
     * Reads columns by name, and JDBC getLong returns 0 for SQL NULL, so a row with no expected or
     * counted amount yet maps those fields to 0.
     */
    private Shift map(ResultSet rs) throws SQLException {
        Shift s = new Shift();
        s.id = rs.getLong("id");
        s.openedAt = rs.getLong("openedAt");
        s.openedBy = rs.getString("openedBy");
        s.openingCents = rs.getLong("openingCents");
        s.closedAt = rs.getLong("closedAt");
        s.closedBy = rs.getString("closedBy");
        s.expectedCents = rs.getLong("expectedCents");
        s.countedCents = rs.getLong("countedCents");
        s.countDetail = rs.getString("countDetail");
        s.note = rs.getString("note");
        return s;
    }

    /** Turno abierto o null. */
    public Shift current() throws SQLException {
        // If more than one row has closedAt = 0, the highest id is taken as the current shift.
        return app.db.queryOne("SELECT * FROM cash_shifts WHERE closedAt = 0 ORDER BY id DESC LIMIT 1", this::map);
    }

    /** id del turno abierto o 0. */
    public long currentShiftId() throws SQLException {
        // SaleService passes this value to the invoice insert, so a sale made with no open shift
        // is stored with shift id 0.
        Shift s = current();
        return s == null ? 0 : s.id;
    }

    public Shift byId(long id) throws SQLException {
        return app.db.queryOne("SELECT * FROM cash_shifts WHERE id = ?", this::map, id);
    }

    /** Turnos que ABREN en el rango, para el historial. */
    public List<Shift> between(long fromInclusive, long toExclusive) throws SQLException {
        // Filters only on openedAt, so a shift that opened before the range but closed inside it
        // is left out.
        return app.db.query(
                "SELECT * FROM cash_shifts WHERE openedAt >= ? AND openedAt < ? ORDER BY openedAt",
                this::map, fromInclusive, toExclusive);
    }

    /** Últimos turnos, más reciente primero. */
    public List<Shift> history(int limit) throws SQLException {
        return app.db.query("SELECT * FROM cash_shifts ORDER BY id DESC LIMIT ?", this::map, limit);
    }

    /** Abre un turno con su fondo inicial. */
    public Shift open(long openingCents) throws SQLException {
        if (openingCents < 0)
            throw new UserException("El fondo de caja no puede ser negativo.");
        return app.db.tx(db -> {
            // The check runs inside the same transaction as the insert.
            if (current() != null) throw new UserException("Ya hay un turno abierto.");
            long id = db.insert("INSERT INTO cash_shifts (openedAt, openedBy, openingCents) VALUES (?, ?, ?)",
                    System.currentTimeMillis(), app.actorName(), openingCents);
            // Reads the row back so the caller gets the stored values, including the generated id.
            return byId(id);
        });
    }

    /** Registra entrada/salida de efectivo o apertura manual de la gaveta. */
    public void addMove(int type, long amountCents, String reason) throws SQLException {
        // Read outside any transaction; the shift id is taken here and used for the insert below.
        Shift shift = current();
        if (shift == null) throw new UserException("Primero abre la caja.");
        // Drawer openings skip this check, so a drawer move may have zero or a negative amount.
        if (type != MOVE_DRAWER && amountCents <= 0)
            throw new UserException("El valor debe ser mayor que cero.");
        // El retiro y la gaveta piden motivo; la gaveta no lleva monto.
        if ((type == MOVE_OUT || type == MOVE_DRAWER) && (reason == null || reason.trim().isEmpty()))
            throw new UserException("Escribe el motivo.");
        // Math.max turns a negative drawer amount into 0, so a stored amount is never below zero.
        app.db.insert(
                "INSERT INTO cash_moves (shiftId, createdAt, type, amountCents, reason, userName) "
                        + "VALUES (?, ?, ?, ?, ?, ?)",
                shift.id, System.currentTimeMillis(), type,
                Math.max(0, amountCents), InventoryService.blankToNull(reason), app.actorName());
    }

    public List<Move> moves(long shiftId) throws SQLException {
        return app.db.query("SELECT * FROM cash_moves WHERE shiftId = ? ORDER BY createdAt", rs -> {
            Move m = new Move();
            m.id = rs.getLong("id");
            m.createdAt = rs.getLong("createdAt");
            m.type = rs.getInt("type");
            m.amountCents = rs.getLong("amountCents");
            m.reason = rs.getString("reason");
            m.userName = rs.getString("userName");
            return m;
        }, shiftId);
    }

    /** Resume el turno; calcula el efectivo esperado en caja. */
    public Summary summary(Shift shift) throws SQLException {
        Summary summary = new Summary();
        summary.shift = shift;
        // Seeds every known method with 0 so the map lists all of them in ALL_CODES order, even
        // with no sales. A method not in that list is added after them by merge.
        for (String k : PaymentMethods.ALL_CODES) summary.byMethod.put(k, 0L);

        for (InvoiceEntity inv : app.invoices.byShift(shift.id)) {
            // Annulled invoices are counted but add nothing to the totals or to the expected cash.
            if (inv.isAnnulled()) { summary.annulledCount++; continue; }
            summary.salesCount++;
            summary.salesTotalCents += inv.totalCents;
            // A null or empty method counts as cash, which matches the default SaleService uses
            // when no payment is given.
            String method = inv.paymentMethod == null || inv.paymentMethod.isEmpty()
                    ? PaymentMethods.CASH : inv.paymentMethod;
            summary.byMethod.merge(method, inv.totalCents, Long::sum);
            // Uses the invoice total, which already includes the tip, and not the amount received.
            // The change handed back therefore never enters the expected cash.
            if (PaymentMethods.CASH.equals(method)) summary.cashSalesCents += inv.totalCents;
        }
        summary.moves = moves(shift.id);
        // A move type other than the three constants is ignored in every total.
        for (Move m : summary.moves) {
            if (m.type == MOVE_IN) summary.cashInCents += m.amountCents;
            else if (m.type == MOVE_OUT) summary.cashOutCents += m.amountCents;
            else if (m.type == MOVE_DRAWER) summary.drawerOpenings++;
        }
        return summary;
    }

    /** Cierra el turno con el efectivo contado. */
    public Shift close(long countedCents, String detail, String note) throws SQLException {
        // Checked before the transaction so a bad count never opens one.
        if (countedCents < 0) throw new UserException("El conteo no puede ser negativo.");
        return app.db.tx(db -> {
            Shift shift = current();
            if (shift == null) throw new UserException("No hay un turno abierto.");
            // Computed in the same transaction as the update, so the stored expected amount
            // matches the invoices and moves at the moment of closing.
            long expected = summary(shift).expectedCashCents();
            db.update("UPDATE cash_shifts SET closedAt = ?, closedBy = ?, expectedCents = ?, "
                            + "countedCents = ?, countDetail = ?, note = ? WHERE id = ?",
                    System.currentTimeMillis(), app.actorName(), expected, countedCents,
                    detail, InventoryService.blankToNull(note), shift.id);
            // Returns the row as stored, with closedAt now set, so isOpen() is false on the
            // result.
            return byId(shift.id);
        });
    }
}
