/*
 * Builds printable RIDE PDFs for stored invoices, credit notes and quotes. Each public entry point
 * loads its record by id and throws IllegalArgumentException when it is missing. It then starts
 * from the issuer data in base(), adds document, client and row data, and groups line bases and
 * IVA by rate in a descending TreeMap that totals() turns into the totals block. write() renders
 * the finished Doc and saves it under dir. The static open() helper then shows the file to the
 * user.
 */
package com.velribex.desktop.ride;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.PaymentMethods;
import com.example.fredtechsystem.TaxCalculator;
import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.CreditNoteItemEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.database.InvoiceItemEntity;
import com.example.fredtechsystem.sri.SriConfig;
import com.velribex.desktop.db.Db;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.QuoteService;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Fachada de los RIDE: reúne la configuración, la clave de acceso y los ítems guardados, los
 * transforma en un {@link RideRenderer.Doc} y lo escribe como PDF (por defecto en data/ride).
 */
public final class RideService {

    private final AppServices app;
    /**
     * Output folder; it is not created here but lazily by write() on the first PDF.
     */
    private final File dir;

    public RideService(AppServices app) {
        // Default output folder is the ride subfolder of Db.dataDir().
        this(app, new File(Db.dataDir(), "ride"));
    }

    public RideService(AppServices app, File dir) {
        this.app = app;
        this.dir = dir;
    }

    public File invoicePdf(long invoiceId) throws Exception {
        InvoiceEntity invoice = app.invoices.byId(invoiceId);
        if (invoice == null) throw new IllegalArgumentException("La venta no existe.");
        RideRenderer.Doc doc = invoiceDoc(invoice, app.invoices.items(invoice.id));
        // Electronic sales get the Factura- prefix and the rest NotaVenta-; write() later replaces
        // unsafe characters in the display number.
        return write(doc, (invoice.isElectronic() ? "Factura-" : "NotaVenta-") + invoice.displayNumber());
    }

    public File creditNotePdf(long creditNoteId) throws Exception {
        CreditNoteEntity creditNote = app.creditNotes.byId(creditNoteId);
        if (creditNote == null) throw new IllegalArgumentException("La nota de crédito no existe.");
        RideRenderer.Doc doc = creditDoc(creditNote, app.creditNotes.items(creditNote.id));
        return write(doc, "NotaCredito-" + creditNote.displayNumber());
    }

    /** Proforma lista para imprimir: no es documento tributario ni electrónico. */
    public File quotePdf(long quoteId) throws Exception {
        // A quote is not an InvoiceEntity, so its Doc is built inline here instead of through a
        // package-private mapper like invoiceDoc.
        QuoteService.Quote q = app.quotes.byId(quoteId);
        if (q == null) throw new IllegalArgumentException("La proforma no existe.");

        RideRenderer.Doc doc = base();
        doc.title = "PROFORMA";
        doc.number = q.displayNumber();
        doc.date = q.createdAt;
        doc.electronic = false;
        // Only id type and document get an empty-string default for null; the other client fields
        // are passed through unchanged.
        client(doc, q.clientLabel(), q.clientIdType == null ? "" : q.clientIdType,
                q.clientDocument == null ? "" : q.clientDocument, q.clientEmail, q.clientPhone, q.clientAddress);

        long now = System.currentTimeMillis();
        // Banner precedence is cancelled, then invoiced, then expired; expiry is checked against
        // the current clock only when the quote has neither status.
        if (q.status == QuoteService.CANCELLED) doc.banner = "PROFORMA ANULADA";
        else if (q.status == QuoteService.INVOICED) doc.banner = "PROFORMA YA FACTURADA";
        else if (q.expired(now)) doc.banner = "PROFORMA VENCIDA";

        // The comparator b - a sorts rates descending, so rates 15 and 0 list the 15% bucket
        // first; each value is {base cents, IVA cents}.
        Map<Integer, long[]> byRate = new TreeMap<Integer, long[]>((a, b) -> b - a); // ivaRate -> {base, iva}
        long discountTotal = 0;
        for (QuoteService.Item it : app.quotes.items(q.id)) {
            // Unlike invoices and credit notes, quote lines store no computed amounts, so each
            // line is recalculated through TaxCalculator from price, IVA flag, rate, quantity and
            // discount.
            TaxCalculator.Line line = TaxCalculator.line(it.unitPriceCents, it.priceIncludesIva,
                    it.ivaRate, it.quantity, it.discountType, it.discountValue);
            RideRenderer.Row row = new RideRenderer.Row();
            row.code = it.productCode;
            row.quantity = it.quantity;
            row.description = it.productName;
            // Micros are converted to cents with rounding, e.g. 1_234_567 micros become 123.4567,
            // which rounds to 123 cents.
            row.unitPrice = Money.format(Math.round(line.unitPriceMicros / 10_000.0));
            row.discount = line.discountCents > 0 ? Money.format(line.discountCents) : "";
            row.iva = it.ivaRate + "%";
            row.total = Money.format(line.subtotalCents);
            doc.rows.add(row);
            // The first item at a rate creates a zeroed {0, 0} bucket that later items with that
            // rate add to.
            long[] r = byRate.computeIfAbsent(it.ivaRate, rate -> new long[2]);
            r[0] += line.subtotalCents;
            r[1] += line.ivaCents;
            discountTotal += line.discountCents;
        }
        // A quote has no tip, and the grand total is the stored q.totalCents rather than a sum of
        // the buckets.
        totals(doc, byRate, discountTotal, 0, q.totalCents);

        // Datos propios de la proforma, en lugar de "Forma de pago".
        doc.notes.add("Válida hasta el "
                + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date(q.validUntil()))
                + " (" + q.validDays + " días).");
        doc.notes.add("Precios sujetos a disponibilidad de stock.");
        doc.notes.add("Documento sin valor tributario. No reemplaza a la factura.");
        // Blank or null notes and seller names add no line; non-blank values are trimmed.
        if (q.note != null && !q.note.isBlank()) doc.notes.add("Nota: " + q.note.trim());
        if (q.sellerName != null && !q.sellerName.isBlank()) doc.notes.add("Atendido por: " + q.sellerName.trim());

        return write(doc, "Proforma-" + q.displayNumber());
    }

    /** Abre el archivo (PDF, Excel o carpeta) con el programa predeterminado del sistema. */
    public static void open(File pdf) throws IOException {
        // On Linux AWT's open blocks the JavaFX thread (both drive GTK), so xdg-open takes the file.
        // Without desktop support the method fails with the file path in the message, so the user
        // can still find the PDF.
        if (System.getProperty("os.name", "").startsWith("Linux")) {
            // On Linux the external xdg-open process is started without waiting for it, so errors
            // inside that process are not reported here.
            new ProcessBuilder("xdg-open", pdf.getAbsolutePath()).start();
        } else if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(pdf);
        } else {
            // The absolute path in the message tells the user where the saved file is.
            throw new IOException("No se puede abrir el PDF automáticamente: " + pdf.getAbsolutePath());
        }
    }

    // ---------- Mapeo a Doc ----------

    RideRenderer.Doc invoiceDoc(InvoiceEntity invoice, List<InvoiceItemEntity> items) {
        // Package-private and fed an item list, so a Doc can be built from any invoice and items
        // without a database lookup.
        RideRenderer.Doc doc = base();
        SriConfig cfg = app.sri.config();

        boolean elec = invoice.isElectronic();
        doc.title = elec ? "FACTURA" : "NOTA DE VENTA";
        doc.number = invoice.displayNumber();
        doc.date = invoice.createdAt;
        // The authorization time is passed only when the SRI status is authorized; otherwise 0
        // goes to the renderer.
        electronic(doc, cfg, elec,
                invoice.sriAccessKey,
                invoice.sriStatus == InvoiceEntity.SRI_AUTHORIZED ? invoice.sriAuthorizedAt : 0L,
                invoice.sriEnvironment);
        client(doc, invoice.clientName, invoice.clientIdType, invoice.clientDocument,
                invoice.clientEmail, invoice.clientPhone, invoice.clientAddress);

        if (invoice.isAnnulled()) {
            // formatDateTime yields an empty string for a non-positive annulledAt, and a null
            // reason drops the dash suffix.
            doc.banner = "VENTA ANULADA el " + formatDateTime(invoice.annulledAt)
                    + (invoice.annulReason != null ? " — " + invoice.annulReason : "");
        }

        Map<Integer, long[]> byRate = new TreeMap<Integer, long[]>((a, b) -> b - a); // tarifa descendente
        long discountTotal = 0;
        for (InvoiceItemEntity it : items) {
            RideRenderer.Row row = new RideRenderer.Row();
            row.code = it.productCode;
            row.quantity = it.quantity;
            row.description = it.productName;
            // Older items may lack micros, so cents are scaled instead, e.g. 250 cents become
            // 2_500_000 micros.
            long micros = it.unitPriceMicros > 0 ? it.unitPriceMicros : it.unitPriceCents * 10_000L;
            row.unitPrice = Money.formatMicros(micros);
            row.discount = it.discountCents > 0 ? Money.format(it.discountCents) : "";
            row.iva = it.ivaRate + "%";
            row.total = Money.format(it.subtotalCents);
            doc.rows.add(row);
            long[] r = byRate.computeIfAbsent(it.ivaRate, k -> new long[2]);
            r[0] += it.subtotalCents;
            r[1] += it.ivaCents;
            discountTotal += it.discountCents;
        }

        // Invoices are the only documents here that pass a tip, and the grand total comes from the
        // stored invoice total.
        totals(doc, byRate, discountTotal, invoice.tipCents, invoice.totalCents);

        // Datos de cobro y vendedor.
        doc.notes.add("Forma de pago: " + PaymentMethods.label(
                invoice.paymentMethod == null ? PaymentMethods.CASH : invoice.paymentMethod)
                + "  " + Money.format(invoice.totalCents));
        // Received and change amounts are printed only when a received amount above zero was
        // recorded.
        if (invoice.amountReceivedCents > 0) {
            doc.notes.add("Recibido: " + Money.format(invoice.amountReceivedCents)
                    + "   Vuelto: " + Money.format(invoice.changeCents));
        }
        if (invoice.sellerName != null && !invoice.sellerName.trim().isEmpty()) {
            doc.notes.add("Atendido por: " + invoice.sellerName.trim());
        }
        return doc;
    }

    /**
     * Credit notes are always mapped as electronic, and the client phone is passed as null.
     */
    RideRenderer.Doc creditDoc(CreditNoteEntity creditNote, List<CreditNoteItemEntity> items) {
        RideRenderer.Doc doc = base();
        SriConfig cfg = app.sri.config();

        doc.title = "NOTA DE CRÉDITO";
        doc.number = creditNote.displayNumber();
        doc.date = creditNote.createdAt;
        electronic(doc, cfg, true,
                creditNote.sriAccessKey,
                creditNote.sriStatus == InvoiceEntity.SRI_AUTHORIZED ? creditNote.sriAuthorizedAt : 0L,
                creditNote.sriEnvironment);
        client(doc, creditNote.clientName, creditNote.clientIdType, creditNote.clientDocument,
                creditNote.clientEmail, null, creditNote.clientAddress);

        // These lines go to clientExtra, so the modified invoice and the reason appear with the
        // client data; the issue date is empty when invoiceDate is not positive.
        doc.clientExtra.add("Comprobante que se modifica: FACTURA " + creditNote.invoiceNumber
                + "   ·   Emitida el " + formatDateTime(creditNote.invoiceDate));
        doc.clientExtra.add("Razón de la modificación: " + creditNote.reason);

        Map<Integer, long[]> byRate = new TreeMap<Integer, long[]>((a, b) -> b - a);
        long discountTotal = 0;
        for (CreditNoteItemEntity it : items) {
            RideRenderer.Row row = new RideRenderer.Row();
            row.code = it.productCode;
            row.quantity = it.quantity;
            row.description = it.productName;
            // Credit note items use their stored micros directly, with no fallback from cents as
            // in invoiceDoc.
            row.unitPrice = Money.formatMicros(it.unitPriceMicros);
            row.discount = it.discountCents > 0 ? Money.format(it.discountCents) : "";
            row.iva = it.ivaRate + "%";
            row.total = Money.format(it.subtotalCents);
            doc.rows.add(row);
            long[] r = byRate.computeIfAbsent(it.ivaRate, k -> new long[2]);
            r[0] += it.subtotalCents;
            r[1] += it.ivaCents;
            discountTotal += it.discountCents;
        }
        totals(doc, byRate, discountTotal, 0, creditNote.totalCents);

        // A note is added only when the credit note records that stock was returned.
        if (creditNote.returnedStock) {
            doc.notes.add("Los productos devueltos regresaron al inventario.");
        }
        return doc;
    }

    /** Datos comunes del emisor, tomados de la configuración SRI y de los datos del negocio. */
    private RideRenderer.Doc base() {
        // SRI config and settings are read again on every call, so changes apply to the next PDF.
        RideRenderer.Doc doc = new RideRenderer.Doc();
        SriConfig cfg = app.sri.config();
        Settings s = app.settings;

        doc.businessName = s.businessName();
        doc.razonSocial = cfg.razonSocial == null ? "" : cfg.razonSocial;
        // RUC and head-office address prefer the SRI config and fall back to business settings
        // when the config value is null or empty.
        doc.ruc = cfg.ruc != null && !cfg.ruc.isEmpty() ? cfg.ruc : s.get(Settings.BUSINESS_RUC, "");
        doc.dirMatriz = cfg.dirMatriz != null && !cfg.dirMatriz.isEmpty() ? cfg.dirMatriz
                : s.get(Settings.BUSINESS_ADDRESS, "");
        doc.dirEstablecimiento = cfg.dirEstablecimiento == null ? "" : cfg.dirEstablecimiento;
        doc.phone = s.get(Settings.BUSINESS_PHONE, "");
        doc.obligadoContabilidad = cfg.obligadoContabilidad;

        // Legends are added in a fixed order: RIMPE, special taxpayer, then withholding agent,
        // each only when present.
        if (cfg.rimpeLegend() != null) doc.legends.add(cfg.rimpeLegend());
        if (cfg.contribuyenteEspecial != null && !cfg.contribuyenteEspecial.isEmpty())
            doc.legends.add("CONTRIBUYENTE ESPECIAL N° " + cfg.contribuyenteEspecial);
        if (cfg.agenteRetencion != null && !cfg.agenteRetencion.isEmpty())
            doc.legends.add("AGENTE DE RETENCIÓN RES. N° " + cfg.agenteRetencion);
        return doc;
    }

    private static void electronic(RideRenderer.Doc doc, SriConfig cfg, boolean electronic,
                                   String accessKey, long authorizedAt, int storedEnv) {
        doc.electronic = electronic;
        doc.accessKey = accessKey;
        // A stored environment of 0 means none was recorded, so the configured environment
        // decides; e.g. stored 0 with a production config marks the Doc as production.
        doc.authorizedAt = authorizedAt;
        // El ambiente guardado en el comprobante tiene prioridad sobre el configurado.
        doc.production = (storedEnv != 0 ? storedEnv : cfg.environment) == SriConfig.ENV_PRODUCTION;
    }

    private static void client(RideRenderer.Doc doc, String name, String idType, String document,
                               String email, String phone, String address) {
        // Values are copied as given, including nulls; defaults are the caller's choice.
        doc.clientName = name;
        doc.clientIdType = idType;
        doc.clientDocument = document;
        doc.clientEmail = email;
        doc.clientPhone = phone;
        doc.clientAddress = address;
    }

    /** Construye el bloque de totales: subtotales e IVA por tarifa, descuento y propina. */
    private static void totals(RideRenderer.Doc doc, Map<Integer, long[]> byRate,
                               long discountTotal, long tipCents, long totalCents) {
        // Two passes over the same descending map list every per-rate subtotal before any IVA row,
        // e.g. buckets 15% {1000, 150} and 0% {500, 0} give SUBTOTAL 15%, SUBTOTAL 0%, SUBTOTAL
        // SIN IMPUESTOS of 1500 cents, then IVA 15% of 150 cents.
        long subtotal = 0;
        for (Map.Entry<Integer, long[]> e : byRate.entrySet()) {
            doc.totals.add(new String[]{"SUBTOTAL " + e.getKey() + "%", Money.format(e.getValue()[0])});
            subtotal += e.getValue()[0];
        }
        doc.totals.add(new String[]{"SUBTOTAL SIN IMPUESTOS", Money.format(subtotal)});
        if (discountTotal > 0) {
            doc.totals.add(new String[]{"TOTAL DESCUENTO", Money.format(discountTotal)});
        }
        for (Map.Entry<Integer, long[]> e : byRate.entrySet()) {
            // The 0% bucket gets a subtotal row but no IVA row.
            if (e.getKey() > 0) {
                doc.totals.add(new String[]{"IVA " + e.getKey() + "%", Money.format(e.getValue()[1])});
            }
        }
        if (tipCents > 0) {
            doc.totals.add(new String[]{"SERVICIO / PROPINA", Money.format(tipCents)});
        }
        // The printed total is the caller's stored amount, not a sum of the rows above.
        doc.totalCents = totalCents;
    }

    /** Renderiza el Doc y lo escribe en la carpeta de salida. */
    private File write(RideRenderer.Doc doc, String name) throws IOException {
        // The exists() check comes first so mkdirs() failing on an existing folder is not treated
        // as an error.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta " + dir);
        }
        // Any character outside letters, digits, dot, underscore and dash becomes an underscore,
        // e.g. "001 002" becomes "001_002"; an existing file of the same name is overwritten.
        File f = new File(dir, name.replaceAll("[^A-Za-z0-9._-]", "_") + ".pdf");
        try (OutputStream out = new FileOutputStream(f)) {
            // Try-with-resources closes the stream whether rendering succeeds or throws.
            ImagePdf.write(RideRenderer.render(doc), out);
        }
        return f;
    }

    private static String formatDateTime(long millis) {
        // Non-positive timestamps format as an empty string, so a missing date leaves a blank
        // instead of the 1970 epoch.
        return millis <= 0 ? "" : new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.US).format(new Date(millis));
    }
}
