package com.velribex.desktop.mail;

import com.example.fredtechsystem.Money;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.velribex.desktop.ride.RideService;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.QuoteService;
import com.velribex.desktop.service.UserException;
import com.velribex.desktop.sri.Dpapi;

import java.io.File;
import java.nio.file.Files;
import java.sql.SQLException;

/**
 * Enviar comprobantes al cliente: adjunta el mismo PDF que genera {@link RideService} y, si la factura electronica
 * esta autorizada, tambien el XML autorizado.
 */
public final class MailService {

    // Claves de configuracion (en `settings`).
    public static final String HOST = "mail.host";
    public static final String PORT = "mail.port";
    public static final String SECURITY = "mail.security";
    public static final String USER = "mail.user";
    public static final String PASS = "mail.pass";              // cifrada con DPAPI
    public static final String FROM_NAME = "mail.fromName";
    public static final String AUTO = "mail.auto";

    private final AppServices app;

    public MailService(AppServices app) {
        this.app = app;
    }

    /** True si ya hay usuario y clave (el minimo para enviar). */
    public boolean configured() {
        // Both the user and the stored encrypted password must be non-blank; the host, port and
        // security settings have defaults, so they are not checked.
        return !app.settings.get(USER, "").isBlank() && !app.settings.get(PASS, "").isBlank();
    }

    /** True si esta configurado y el envio automatico esta activado. */
    public boolean autoSend() {
        // Auto-send is never reported while the account is incomplete, even if the flag is stored
        // as true.
        return configured() && app.settings.getBool(AUTO, false);
    }

    /** Lee la configuracion SMTP (la clave ya viene descifrada). */
    public Smtp.Account account() {
        Smtp.Account a = new Smtp.Account();
        a.host = app.settings.get(HOST, "smtp.gmail.com");
        a.port = app.settings.getInt(PORT, 465);
        try {
            // An unknown or misspelled stored value falls back to SSL instead of failing, so a bad
            // setting still yields a usable account.
            a.security = Smtp.Security.valueOf(app.settings.get(SECURITY, "SSL"));
        } catch (IllegalArgumentException ignored) {
            a.security = Smtp.Security.SSL;
        }
        a.user = app.settings.get(USER, "");
        String enc = app.settings.get(PASS, "");
        // Only a non-empty stored value is passed to DPAPI; an absent password stays as the empty
        // string.
        a.password = enc.isEmpty() ? "" : Dpapi.unprotect(enc);
        // With no sender name saved, the business name is used as the display name.
        a.fromName = app.settings.get(FROM_NAME, app.settings.businessName());
        return a;
    }

    /** Guarda la configuracion (la clave se cifra con DPAPI). */
    public void save(Smtp.Account a, boolean auto) throws SQLException {
        app.settings.put(HOST, a.host.trim());
        app.settings.put(PORT, String.valueOf(a.port));
        app.settings.put(SECURITY, a.security.name());
        app.settings.put(USER, a.user.trim());
        // A null or empty password leaves the stored one untouched, so the form can be saved again
        // without retyping the password.
        if (a.password != null && !a.password.isEmpty()) {
            app.settings.put(PASS, Dpapi.protect(a.password));
        }
        app.settings.put(FROM_NAME, a.fromName == null ? "" : a.fromName.trim());
        app.settings.putBool(AUTO, auto);
    }

    /** Envio de prueba al propio correo del usuario, para validar la configuracion. */
    public void sendTest(Smtp.Account a) throws Exception {
        Smtp.Message m = new Smtp.Message();
        // The user address is also the recipient here, so it must pass the same address check that
        // Smtp.send applies to customer addresses.
        m.to = a.user;
        m.subject = "Prueba de correo de Velribex";
        m.body = "¡Listo! Velribex ya puede enviar las facturas a tus clientes desde este correo.";
        Smtp.send(a, m);
    }

    /**
     * Arma el mensaje completo (destinatario, asunto, cuerpo y adjuntos PDF + XML autorizado) SIN enviarlo.
     */
    public Smtp.Message invoiceMessage(long invoiceId, String to) throws Exception {
        InvoiceEntity v = app.invoices.byId(invoiceId);
        // An unknown id becomes a user-facing error instead of a null dereference further down.
        if (v == null) {
            throw new UserException("La venta no existe.");
        }
        String biz = app.settings.businessName();
        boolean e = v.isElectronic();
        String tipo = e ? "Factura electrónica" : "Comprobante de venta";

        Smtp.Message m = new Smtp.Message();
        // Only trimming happens here; the address is checked in Smtp.send, so a message can be
        // built for preview with an empty or invalid recipient.
        m.to = to == null ? "" : to.trim();
        m.subject = tipo + " N° " + v.displayNumber() + " - " + biz;

        StringBuilder body = new StringBuilder();
        body.append("Estimado/a ").append(v.clientName == null ? "cliente" : v.clientName).append(":\n\n");
        body.append("Adjuntamos su ").append(tipo.toLowerCase()).append(" N° ").append(v.displayNumber())
            .append(" por ").append(Money.format(v.totalCents)).append(".\n");
        // The access key is shown whenever it exists, but the portal hint is added only when the
        // invoice is authorized.
        if (e && v.sriAccessKey != null) {
            body.append("\nClave de acceso: ").append(v.sriAccessKey).append("\n");
            if (v.sriStatus == InvoiceEntity.SRI_AUTHORIZED) {
                body.append("Puede verificarla en el portal del SRI (srienlinea.sri.gob.ec).\n");
            }
        }
        body.append("\nGracias por su compra.\n").append(biz).append("\n");
        String tel = app.settings.get(Settings.BUSINESS_PHONE, "");
        if (!tel.isBlank()) {
            body.append(tel).append("\n");
        }
        m.body = body.toString();

        // Adjunto 1: el PDF de la venta.
        File pdf = new RideService(app).invoicePdf(invoiceId);
        // The whole PDF is read into memory, because the attachment keeps raw bytes until build
        // encodes them.
        m.attachments.add(new Smtp.Attachment(fileName(v, "pdf"), "application/pdf", Files.readAllBytes(pdf.toPath())));

        // Adjunto 2: el XML autorizado, si existe.
        if (e && v.sriAccessKey != null && v.sriStatus == InvoiceEntity.SRI_AUTHORIZED) {
            File xml = app.sri.store.authorizedXml(v.sriAccessKey);
            if (xml.isFile()) {
                m.attachments.add(new Smtp.Attachment(fileName(v, "xml"), "application/xml",
                        Files.readAllBytes(xml.toPath())));
            }
        }
        return m;
    }

    /** Arma el mensaje de la PROFORMA ({@link #quoteMessage}) y lo envia. */
    public void sendQuote(long quoteId, String to) throws Exception {
        Smtp.send(account(), quoteMessage(quoteId, to));
    }

    /** Arma el correo de una PROFORMA: el PDF, sin clave de acceso ni XML. */
    public Smtp.Message quoteMessage(long quoteId, String to) throws Exception {
        QuoteService.Quote q = app.quotes.byId(quoteId);
        if (q == null) {
            throw new UserException("La proforma no existe.");
        }
        String biz = app.settings.businessName();
        Smtp.Message m = new Smtp.Message();
        m.to = to == null ? "" : to.trim();
        m.subject = "Proforma N° " + q.displayNumber() + " - " + biz;

        StringBuilder body = new StringBuilder();
        // Unlike the invoice text, a blank client name also falls back to "cliente".
        body.append("Estimado/a ").append(q.clientName != null && !q.clientName.isBlank() ? q.clientName : "cliente")
            .append(":\n\n");
        body.append("Adjuntamos la proforma N° ").append(q.displayNumber()).append(" por ")
            .append(Money.format(q.totalCents)).append(", válida por ").append(q.validDays).append(" días.\n");
        body.append("\nQuedamos atentos a su confirmación.\n").append(biz).append("\n");
        String tel = app.settings.get(Settings.BUSINESS_PHONE, "");
        if (!tel.isBlank()) {
            body.append(tel).append("\n");
        }
        m.body = body.toString();

        File pdf = new RideService(app).quotePdf(quoteId);
        m.attachments.add(new Smtp.Attachment("Proforma_" + q.displayNumber() + ".pdf", "application/pdf",
                Files.readAllBytes(pdf.toPath())));
        return m;
    }

    /** Arma el mensaje y lo envia ({@link #invoiceMessage} + {@link Smtp#send}). */
    public void sendInvoice(long invoiceId, String to) throws Exception {
        // The account is read again on each send, so settings changes apply without rebuilding
        // this service.
        Smtp.send(account(), invoiceMessage(invoiceId, to));
    }

    private static String fileName(InvoiceEntity v, String ext) {
        // Anything other than letters, digits and hyphens becomes an underscore. For example,
        // "001-002-000000123" stays the same, while "001/2" becomes "001_2".
        String base = (v.isElectronic() ? "Factura_" : "Venta_") + v.displayNumber().replaceAll("[^0-9A-Za-z-]", "_");
        return base + "." + ext;
    }
}
