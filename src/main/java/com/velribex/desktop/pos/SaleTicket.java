package com.velribex.desktop.pos;

import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.sri.SriConfig;
import com.velribex.desktop.db.Settings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Turns a sale into a {@link Ticket}. It reads an already-created invoice and
 * its items; the printed totals are the ones stored on the invoice.
 */
public final class SaleTicket {

    private SaleTicket() {
    }

    /**
     * @param invoice the sale to print
     * @param items   its line items
     * @param copy    true to mark the ticket as a copy
     */
    public static Ticket build(Settings settings, EscPos.Paper paper, InvoiceEntity invoice,
                               List<InvoiceItemEntity> items, boolean copy) {
        Ticket t = new Ticket(paper);

        // -- header --------------------------------------------------------
        t.alignCenter().bold(true);
        // The name is printed big only when it fits in half the columns; longer names are
        // word-wrapped at normal size instead.
        if (settings.businessName().length() <= t.columns() / 2) {
            t.big(true).line(settings.businessName()).big(false);
        } else {
            wrap(t, settings.businessName());
        }
        t.bold(false);

        // For an electronic invoice the legal identity comes from the SRI
        // settings.
        String ruc = settings.get(Settings.BUSINESS_RUC, "");
        if (invoice.isElectronic()) {
            String legal = settings.get("sri.razonSocial", "");
            // The legal name is skipped when it matches the business name, ignoring case, so the
            // same name is not printed twice.
            if (!legal.isEmpty() && !legal.equalsIgnoreCase(settings.businessName())) {
                wrap(t, legal);
            }
            // Falls back to business.ruc when sri.ruc is not set.
            ruc = settings.get("sri.ruc", ruc);
        }
        if (!ruc.isEmpty()) t.line("RUC: " + ruc);
        String address = settings.get(Settings.BUSINESS_ADDRESS, "");
        if (!address.isEmpty()) wrap(t, address);
        String phone = settings.get(Settings.BUSINESS_PHONE, "");
        if (!phone.isEmpty()) t.line("Tel: " + phone);

        t.separator();
        t.bold(true).line((invoice.isElectronic() ? "FACTURA " : "NOTA DE VENTA ")
                + "N° " + invoice.displayNumber()).bold(false);
        if (copy) t.line("*** COPIA ***");
        if (invoice.isAnnulled()) t.bold(true).line("*** VENTA ANULADA ***").bold(false);
        t.alignLeft();
        t.line("Fecha: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(invoice.createdAt)));
        t.line("Cliente: " + invoice.clientName);
        // The final consumer has no document number to print.
        if (!DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(invoice.clientIdType)) {
            t.line(DocumentValidator.typeLabel(invoice.clientIdType) + ": " + invoice.clientDocument);
        }
        // Omitted when no seller name is known.
        if (invoice.sellerName != null && !invoice.sellerName.isEmpty()) {
            t.line("Atendió: " + invoice.sellerName);
        }
        t.separator();

        // -- items ---------------------------------------------------------
        for (InvoiceItemEntity item : items) {
            // Product names are word-wrapped so long names never overflow the paper.
            wrap(t, item.productName);
            // The unit price with VAT included.
            long finalUnit = TaxCalculator.finalUnitPriceCents(
                    item.unitPriceCents, item.priceIncludesIva, item.ivaRate);
            // Gross is the VAT-inclusive unit price times quantity. For example, 2 x 1.15 gives
            // 2.30.
            long gross = finalUnit * item.quantity;
            // A discount line is shown only when the stored total is below gross. With a gross of
            // 2.30 and a total of 2.00, the row shows 2.30 and then "Descuento -0.30". The printed
            // discount is gross minus total, not discountCents.
            boolean discounted = item.discountCents > 0 && gross > item.totalCents;
            t.row("  " + item.quantity + " x " + Money.format(finalUnit),
                    Money.format(discounted ? gross : item.totalCents));
            if (discounted) {
                t.row("    Descuento", "-" + Money.format(gross - item.totalCents));
            }
        }

        // -- totals --------------------------------------------------------
        t.separator();
        if (invoice.subtotalTaxedCents > 0) {
            t.row("Subtotal con IVA", Money.format(invoice.subtotalTaxedCents));
        }
        if (invoice.subtotal0Cents > 0) {
            t.row("Subtotal 0%", Money.format(invoice.subtotal0Cents));
        }
        if (invoice.ivaCents > 0) t.row("IVA", Money.format(invoice.ivaCents));
        if (invoice.tipCents > 0) t.row("Servicio", Money.format(invoice.tipCents));
        t.bold(true).big(false).row("TOTAL", Money.format(invoice.totalCents)).bold(false);

        // -- payment -------------------------------------------------------
        t.separator();
        // A null payment method is labelled as cash.
        String method = invoice.paymentMethod == null ? PaymentMethods.CASH : invoice.paymentMethod;
        t.row("Pago", PaymentMethods.label(method));
        if (invoice.amountReceivedCents > 0) {
            t.row("Recibido", Money.format(invoice.amountReceivedCents));
            t.row("Vuelto", Money.format(invoice.changeCents));
        }

        // -- electronic invoicing footer ----------------------------------
        if (invoice.isElectronic()) {
            t.separator();
            t.alignLeft().line("Factura electrónica - ambiente "
                    + (invoice.sriEnvironment == SriConfig.ENV_PRODUCTION ? "PRODUCCIÓN" : "PRUEBAS"));
            if (invoice.sriAccessKey != null) {
                t.line("Clave de acceso:");
                String key = invoice.sriAccessKey;
                // The access key is cut into slices of column width. For example, 40 characters on
                // 32 columns print as 32 and then 8.
                for (int i = 0; i < key.length(); i += t.columns()) {
                    t.line(key.substring(i, Math.min(key.length(), i + t.columns())));
                }
            }
            // The authorization time is printed only for an authorized invoice with a positive
            // timestamp.
            if (invoice.sriStatus == InvoiceEntity.SRI_AUTHORIZED && invoice.sriAuthorizedAt > 0) {
                t.line("Autorizada: " + new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US)
                        .format(new Date(invoice.sriAuthorizedAt)));
            }
            wrap(t, "Consulte su factura en srienlinea.sri.gob.ec");
        }

        t.separator();
        t.alignCenter();
        // Multi-line footer; blank lines are ignored.
        for (String line : settings.get(Settings.TICKET_FOOTER, "¡Gracias por su compra!").split("\\R")) {
            if (!line.trim().isEmpty()) wrap(t, line.trim());
        }
        t.line("Hecho con Velribex");
        return t;
    }

    /** Breaks {@code text} on words; only words wider than the paper are cut. */
    static void wrap(Ticket t, String text) {
        int width = t.columns();
        StringBuilder line = new StringBuilder();
        // Empty text prints nothing. A leading blank yields an empty first token, which adds
        // nothing.
        for (String word : text.split("\\s+")) {
            // The pending line is flushed first, then the token is emitted in full-width pieces.
            // The remainder is handled like any other word.
            while (word.length() > width) {        // a token longer than the paper
                if (line.length() > 0) { t.line(line.toString()); line.setLength(0); }
                t.line(word.substring(0, width));
                word = word.substring(width);
            }
            // The extra 1 counts the separating space when the line already holds a word.
            if (line.length() + word.length() + (line.length() > 0 ? 1 : 0) > width) {
                t.line(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) line.append(' ');
            line.append(word);
        }
        if (line.length() > 0) t.line(line.toString());
    }
}
