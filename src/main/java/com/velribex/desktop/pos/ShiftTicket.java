/*
 * Builds the shift report ticket from a ShiftService.Summary: a header, sales broken down by
 * payment method, the expected cash, cash moves and the count detail. Whether the shift is still
 * open decides the report title, whether closing time and closer are printed, and whether the
 * counted cash and its difference appear. Every line goes into a Ticket, which the caller renders
 * or prints.
 */
package com.velribex.desktop.pos;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.service.ShiftService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Turns a shift summary into a {@link Ticket} - both the partial cut of an
 * open shift and the closing cut, which adds the counted cash and the
 * difference.
 */
public final class ShiftTicket {

    private ShiftTicket() {
    }

    public static Ticket build(Settings settings, EscPos.Paper paper, ShiftService.Summary s) {
        // One formatter serves the opening and closing dates; move times use their own HH:mm
        // format further down.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US);
        ShiftService.Shift shift = s.shift;
        Ticket t = new Ticket(paper);

        t.alignCenter().bold(true).line(settings.businessName()).bold(false);
        t.bold(true).line(shift.isOpen() ? "CORTE PARCIAL DE CAJA" : "CIERRE DE CAJA").bold(false);
        t.line("Turno N° " + shift.id);
        t.alignLeft().separator();

        t.line("Apertura: " + df.format(new Date(shift.openedAt)));
        if (shift.openedBy != null) t.line("Abrió: " + shift.openedBy);
        if (!shift.isOpen()) {
            t.line("Cierre:   " + df.format(new Date(shift.closedAt)));
            if (shift.closedBy != null) t.line("Cerró: " + shift.closedBy);
        }
        t.separator();

        t.row("Ventas (" + s.salesCount + ")", Money.format(s.salesTotalCents));
        // Payment methods with a zero total are skipped. Rows follow the map's iteration order.
        for (Map.Entry<String, Long> e : s.byMethod.entrySet()) {
            if (e.getValue() == 0) continue;
            t.row("  " + PaymentMethods.label(e.getKey()), Money.format(e.getValue()));
        }
        if (s.annulledCount > 0) t.line("Anuladas: " + s.annulledCount);
        t.separator();

        t.bold(true).line("EFECTIVO").bold(false);
        t.row("Fondo inicial", Money.format(shift.openingCents));
        t.row("+ Ventas en efectivo", Money.format(s.cashSalesCents));
        if (s.cashInCents > 0) t.row("+ Ingresos", Money.format(s.cashInCents));
        if (s.cashOutCents > 0) t.row("- Retiros", Money.format(s.cashOutCents));
        // The expected figure comes from Summary.expectedCashCents() and is not summed here from
        // the rows above.
        t.bold(true).row("Debe haber", Money.format(s.expectedCashCents())).bold(false);

        if (!shift.isOpen()) {
            t.row("Contado", Money.format(shift.countedCents));
            // The sign picks the label and the absolute value is printed. For example, -250 prints
            // FALTANTE with 250 cents, +100 prints SOBRANTE with 100 cents, and 0 prints Cuadra.
            long diff = shift.differenceCents();
            String label;
            if (diff == 0) label = "Cuadra";
            else if (diff > 0) label = "SOBRANTE";
            else label = "FALTANTE";
            t.bold(true).row(label, Money.format(Math.abs(diff))).bold(false);
        }

        if (!s.moves.isEmpty()) {
            t.separator().line("Movimientos de caja:");
            for (ShiftService.Move m : s.moves) {
                // Drawer openings print no amount.
                String amount = m.type == ShiftService.MOVE_DRAWER
                        ? "" : Money.format(m.amountCents);
                t.row(new SimpleDateFormat("HH:mm", Locale.US).format(new Date(m.createdAt))
                                + " " + ShiftService.moveLabel(m.type), amount);
                // The reason is indented by two spaces and word-wrapped to the paper width by
                // SaleTicket.wrap.
                if (m.reason != null) SaleTicket.wrap(t, "  " + m.reason);
            }
        }

        if (shift.countDetail != null && !shift.countDetail.isEmpty()) {
            t.separator().line("Conteo:");
            // The text is split on any line break. Each line is indented but not wrapped, so an
            // overlong line is printed as it is.
            for (String line : shift.countDetail.split("\\R")) t.line("  " + line);
        }

        // Room for the cashier's signature.
        t.separator().line("").line("Firma: ______________________").line("");
        return t;
    }
}
