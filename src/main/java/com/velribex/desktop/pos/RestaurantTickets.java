package com.velribex.desktop.pos;

import com.example.fredtechsystem.Money;
import com.velribex.desktop.db.RestaurantRepo;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.service.RestaurantService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Los dos papeles que salen de la caja del restaurante: la comanda para cocina
 * y la precuenta para la mesa. Se componen como {@link Ticket} para que quepan
 * en 58 u 80 mm.
 */
public final class RestaurantTickets {
    private RestaurantTickets() {
    }

    /** La comanda: mesa, quién la pidió y los platos a lo grande. Para la cocina, no para el cliente. */
    public static Ticket kitchen(EscPos.Paper paper, RestaurantRepo.Order o,
                                 List<RestaurantRepo.Item> items, String waiter) {
        Ticket t = new Ticket(paper);
        t.alignCenter().bold(true).big(true)
                .line("COMANDA")
                .line(o.title())
                .big(false).bold(false);
        // Locale.US only fixes the format symbols. The time comes from the JVM's default time
        // zone.
        t.line(new SimpleDateFormat("dd/MM HH:mm", Locale.US).format(new Date())
                + (waiter == null || waiter.isBlank() ? "" : " · " + waiter));
        // Zero or negative guests leave out the line.
        if (o.guests > 0) t.line(o.guests + (o.guests == 1 ? " persona" : " personas"));
        t.separator().alignLeft();

        for (RestaurantRepo.Item it : items) {
            // Each dish goes big and bold. Big doubles the character width, so only half the
            // columns fit on these lines.
            t.bold(true).big(true).line(it.quantity + " x " + it.productName).big(false).bold(false);
            if (it.options != null && !it.options.isBlank()) {
                t.line("   " + it.options);
            }
            if (it.note != null && !it.note.isBlank()) {
                t.bold(true).line("   >> " + it.note).bold(false);
            }
        }
        t.separator();
        return t;
    }

    /** La precuenta para la mesa, con lo que queda por pagar. No es factura. */
    public static Ticket preBill(Settings s, EscPos.Paper paper, RestaurantRepo.Order o,
                                 List<RestaurantRepo.Item> items, RestaurantService.Bill b, int servicePct) {
        Ticket t = new Ticket(paper);
        t.alignCenter().bold(true).line(s.businessName()).bold(false);
        t.bold(true).line("PRECUENTA · " + o.title()).bold(false);
        t.line(new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date()));
        t.separator().alignLeft();

        for (RestaurantRepo.Item it : items) {
            // Cancelled and already paid items are left out. The totals below come from b and are
            // not added up from these rows.
            if (!it.cancelled && !it.paid) {
                t.line(it.fullName());
                // The line total is unit price × quantity, so options or discounts not in
                // unitPriceCents do not show here.
                t.row("  " + it.quantity + " x " + Money.format(it.unitPriceCents),
                        Money.format(it.unitPriceCents * it.quantity));
            }
        }
        t.separator();
        t.row("Subtotal sin IVA", Money.format(b.subtotalCents));
        t.row("IVA", Money.format(b.ivaCents));
        // The service line appears only when there is a service charge; servicePct is just the
        // label.
        if (b.serviceCents > 0) {
            t.row("Servicio " + servicePct + "%", Money.format(b.serviceCents));
        }
        t.bold(true).row("TOTAL", Money.format(b.totalCents)).bold(false);
        t.separator().alignCenter().line("Esto no es una factura");
        return t;
    }
}
