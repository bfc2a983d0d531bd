package com.velribex.desktop.service;

import com.example.fredtechsystem.DocumentValidator;
import com.example.fredtechsystem.database.CreditNoteEntity;
import com.example.fredtechsystem.database.InvoiceEntity;
import com.example.fredtechsystem.sri.AccessKey;
import com.example.fredtechsystem.sri.CreditNoteXmlBuilder;
import com.example.fredtechsystem.sri.FacturaXmlBuilder;
import com.example.fredtechsystem.sri.P12Signature;
import com.example.fredtechsystem.sri.SriConfig;
import com.example.fredtechsystem.sri.SriWebService;
import com.example.fredtechsystem.sri.XadesSigner;
import com.velribex.desktop.sri.SriStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Facturación electrónica, desde el momento en que se cobra hasta que el SRI
 * devuelve la autorización.
 *
 * Una venta recorre estados: pendiente → recibida → autorizada (ó devuelta /
 * no autorizada).
 */
public final class SriService {

    private final AppServices app;
    public SriStore store;

    /** Un solo hilo para todos los envíos. */
    private final ExecutorService exec = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "velribex-sri");
        t.setDaemon(true);
        return t;
    });

    SriService(AppServices app) {
        this.app = app;
        this.store = new SriStore(app.settings);
    }

    /** Cuando el llamador ya tiene su store. */
    void useStore(SriStore other) {
        this.store = other;
    }

    // ════════════════════════════════════════════════════════════════
    //  API
    // ════════════════════════════════════════════════════════════════

    public SriConfig config() {
        return store.load();
    }

    public boolean isEnabled() {
        return config().enabled;
    }

    /** Tarea de fondo: reintenta lo pendiente cada X minutos para siempre. */
    public void startAutoRetry(int minutes) {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "velribex-sri-timer");
            t.setDaemon(true);
            return t;
        });
        // The first pass runs one minute after start. Each later pass waits the full delay after
        // the previous kick task was queued.
        timer.scheduleWithFixedDelay(() -> kick(null), 1, minutes, TimeUnit.MINUTES);
    }

    /**
     * Ofrece envío a todo lo que esté por enviar o esperando autorización.
     * Es idempotente: vuelve a llamarlo cuando quieras.
     */
    public void kick(Runnable done) {
        exec.execute(() -> {
            try {
                if (isEnabled()) {
                    boolean go = true;
                    // Invoices go first. Credit notes are only tried if no invoice stopped the
                    // queue.
                    for (InvoiceEntity v : app.invoices.sriQueue(app.cloud.deviceId())) {
                        if (!(go = process(invoiceDoc(v)))) break;   // si falla, se corta toda la cola
                    }
                    if (go) for (CreditNoteEntity n : app.creditNotes.sriQueue(app.cloud.deviceId())) {
                        if (!process(creditDoc(n))) break;
                    }
                }
            } catch (Exception e) {
                // Lo que ya se procesó quedó guardado; lo demás en el próximo ciclo.
            }
            // Runs even when the pass threw, so the caller always gets its callback.
            if (done != null) done.run();
        });
    }

    /** Intento inmediato para una venta. */
    public void sendNow(long invoiceId, Consumer<InvoiceEntity> done) {
        exec.execute(() -> {
            InvoiceEntity v = null;
            try {
                v = app.invoices.byId(invoiceId);
                if (v != null && v.status == InvoiceEntity.STATUS_ACTIVE && sendable(v.sriStatus)) {
                    process(invoiceDoc(v));
                    // Reread so the caller receives the state that process stored, not the stale
                    // copy.
                    v = app.invoices.byId(invoiceId);
                }
            } catch (Exception ignored) {}
            if (done != null) done.accept(v);
        });
    }

    /** Reintento completo: desde cero si se rechazó, desde la autorización si falta. */
    public void retry(long invoiceId, Consumer<InvoiceEntity> done) {
        // Lo devuelto o no autorizado vuelve a pendiente: la próxima pasada
        // genera la clave de acceso con la configuración actual.
        exec.execute(() -> {
            try {
                InvoiceEntity v = app.invoices.byId(invoiceId);
                // Only documents that are neither authorized nor pending get reset to pending.
                // Returned and not-authorized documents start over.
                if (v != null && v.isElectronic() && v.sriStatus != InvoiceEntity.SRI_AUTHORIZED
                        && !sendable(v.sriStatus)) {
                    app.invoices.updateSri(v.id, InvoiceEntity.SRI_PENDING, v.sriAccessKey,
                            "Reintentando…", 0L, 0);
                }
            } catch (Exception ignored) {}
        });
        // This task is queued behind the reset above on the same single thread, so it already sees
        // the document pending.
        sendNow(invoiceId, done);
    }

    public void sendCreditNow(long creditNoteId, Consumer<CreditNoteEntity> done) {
        exec.execute(() -> {
            CreditNoteEntity n = null;
            try {
                n = app.creditNotes.byId(creditNoteId);
                if (n != null && sendable(n.sriStatus)) {
                    process(creditDoc(n));
                    n = app.creditNotes.byId(creditNoteId);
                }
            } catch (Exception ignored) {}
            if (done != null) done.accept(n);
        });
    }

    public void retryCredit(long creditNoteId, Consumer<CreditNoteEntity> done) {
        exec.execute(() -> {
            try {
                CreditNoteEntity n = app.creditNotes.byId(creditNoteId);
                if (n != null && n.sriStatus != InvoiceEntity.SRI_AUTHORIZED && !sendable(n.sriStatus)) {
                    app.creditNotes.updateSri(n.id, InvoiceEntity.SRI_PENDING, n.sriAccessKey, "Reintentando…", 0L, 0);
                }
            } catch (Exception ignored) {}
        });
        sendCreditNow(creditNoteId, done);
    }

    // ════════════════════════════════════════════════════════════════
    //  Máquina de estados
    // ════════════════════════════════════════════════════════════════

    /** Unifica factura y nota de crédito: el ciclo es idéntico. */
    private interface Doc {
        int status();
        String accessKey();
        String series();
        int environment();
        int sequential();
        long createdAt();
        String codDoc();
        String buildXml(SriConfig cfg, String accessKey) throws Exception;
        void update(int status, String accessKey, String message, long authorizedAt, int attempts) throws Exception;
    }

    private Doc invoiceDoc(InvoiceEntity v) {
        return new Doc() {
            public int status() { return v.sriStatus; }
            public String accessKey() { return v.sriAccessKey; }
            public String series() { return v.sriSeries; }
            public int environment() { return v.sriEnvironment; }
            public int sequential() { return v.sriSequential; }
            public long createdAt() { return v.createdAt; }
            public String codDoc() { return AccessKey.COD_FACTURA; }
            public String buildXml(SriConfig c, String key) throws Exception {
                return FacturaXmlBuilder.build(c, v, app.invoices.items(v.id), key, v.sriSequential);
            }
            // Besides the database row, this updates the in-memory entity, so process sees the new
            // status right away.
            public void update(int st, String key, String msg, long at, int a) throws Exception {
                boolean wasAuthorized = v.sriStatus == InvoiceEntity.SRI_AUTHORIZED;
                v.sriStatus = st; v.sriAccessKey = key; v.sriMessage = msg;
                app.invoices.updateSri(v.id, st, key, msg, at, a);
                // Solo dispara el correo en la transición a autorizada
                if (st == InvoiceEntity.SRI_AUTHORIZED && !wasAuthorized) autoMail(v);
            }
        };
    }

    /** Envío automático al receptor cuando el SRI autoriza la factura. Fire-and-forget, no bloquea el ciclo. */
    private void autoMail(InvoiceEntity v) {
        if (app.mail == null || !app.mail.autoSend()) return;
        String to = v.clientEmail;
        // Sin correo o con tipo de identificación 07 no se envía
        if (to == null || to.isBlank() || DocumentValidator.TYPE_CONSUMIDOR_FINAL.equals(v.clientIdType)) return;
        // Mail runs on its own thread so a slow server does not hold up the SRI queue.
        Thread t = new Thread(() -> {
            try {
                app.mail.sendInvoice(v.id, to);
            } catch (Exception e) {
                // Un fallo del correo no afecta la cola
                System.err.println("No se pudo enviar la factura " + v.id + " por correo: " + e.getMessage());
            }
        }, "velribex-mail");
        t.setDaemon(true);
        t.start();
    }

    private Doc creditDoc(CreditNoteEntity n) {
        return new Doc() {
            public int status() { return n.sriStatus; }
            public String accessKey() { return n.sriAccessKey; }
            public String series() { return n.sriSeries; }
            public int environment() { return n.sriEnvironment; }
            public int sequential() { return n.sriSequential; }
            public long createdAt() { return n.createdAt; }
            public String codDoc() { return AccessKey.COD_NOTA_CREDITO; }
            public String buildXml(SriConfig c, String key) throws Exception {
                return CreditNoteXmlBuilder.build(c, n, app.creditNotes.items(n.id), key, n.sriSequential);
            }
            public void update(int st, String key, String msg, long at, int a) throws Exception {
                n.sriStatus = st; n.sriAccessKey = key; n.sriMessage = msg;
                app.creditNotes.updateSri(n.id, st, key, msg, at, a);
            }
        };
    }

    /**
     * Pending means still to sign and send. Received means awaiting authorization.
     */
    static boolean sendable(int status) {
        return status == InvoiceEntity.SRI_PENDING || status == InvoiceEntity.SRI_RECEIVED;
    }

    /** @return true si se puede seguir con el resto de la cola. */
    private boolean process(Doc d) throws Exception {
        SriConfig cfg = config();

        // La serie y el ambiente guardados en el documento mandan sobre la
        // configuración actual.
        String[] series = d.series() != null ? d.series().split("-") : new String[]{cfg.estab, cfg.ptoEmi};
        // A series of "001-002" gives estab "001" and ptoEmi "002". A series without "-" keeps the
        // configured ptoEmi.
        cfg.estab = series[0];
        cfg.ptoEmi = series.length > 1 ? series[1] : cfg.ptoEmi;
        cfg.environment = d.environment() != 0 ? d.environment() : cfg.environment;

        String key = d.accessKey();

        // After a successful reception, update sets it received, so the authorization block below
        // runs in this same call.
        if (d.status() == InvoiceEntity.SRI_PENDING) {
            // ── Firmar y mandar ───────────────────────────────────────
            List<String> problems = cfg.problems();
            if (!problems.isEmpty()) {
                d.update(InvoiceEntity.SRI_PENDING, key,
                        "Revisa Configuración › Facturación electrónica: " + problems.get(0), 0L, 0);
                return false;
            }

            P12Signature firma;
            try { firma = store.loadFirma(); }
            catch (P12Signature.FirmaException e) {
                d.update(InvoiceEntity.SRI_PENDING, key, e.getMessage(), 0L, 0);
                return false;
            }
            if (firma.isExpired(new Date())) {
                d.update(InvoiceEntity.SRI_PENDING, key,
                        "Tu firma electrónica está vencida. Renuévala y vuelve a cargarla.", 0L, 0);
                return false;
            }

            try {
                // La clave de acceso se genera aquí, con la fecha, el secuencial
                // y el código numérico. El XML la firma.
                key = AccessKey.build(d.createdAt(), d.codDoc(), cfg.ruc, cfg.environment,
                        cfg.estab, cfg.ptoEmi, d.sequential(), AccessKey.numericCode(d.sequential(), d.createdAt()));

                String unsigned = d.buildXml(cfg, key);
                String signed = XadesSigner.sign(unsigned, firma.key, firma.cert, new Date());
                // The signed XML is written before sending, so a copy exists under the key even if
                // the service call fails.
                write(store.signedXml(key), signed);

                SriWebService.Reception rec = SriWebService.send(cfg.environment, signed);
                // Already registered and in-process answers count as received, so a resend after a
                // lost reply does not end as returned.
                if (rec.received() || rec.alreadyRegistered() || rec.inProcess()) {
                    d.update(InvoiceEntity.SRI_RECEIVED, key, "Recibido por el SRI", 0L, 1);
                } else {
                    // Devuelto por el SRI: queda así hasta un reintento.
                    d.update(InvoiceEntity.SRI_RETURNED, key,
                            "Devuelto: " + SriWebService.join(rec.messages), 0L, 1);
                    return true;
                }
            } catch (IOException e) {
                d.update(InvoiceEntity.SRI_PENDING, key, "Sin conexión con el SRI. Se reintentará solo.", 0L, 1);
                return false;   // sin red no tiene sentido seguir golpeando
            } catch (IllegalArgumentException e) {
                // Un dato no válido para el XML: reintentar no lo arregla,
                // queda devuelto.
                d.update(InvoiceEntity.SRI_RETURNED, key, e.getMessage(), 0L, 1);
                return true;
            } catch (Exception e) {
                d.update(InvoiceEntity.SRI_PENDING, key, "No se pudo firmar: " + e.getMessage(), 0L, 1);
                return false;
            }
        }

        // ── Consultar la autorización de lo ya recibido ───────────────
        if (d.status() == InvoiceEntity.SRI_RECEIVED && key != null) {
            try {
                // Up to four queries, with waits of 0, 1500, 3000 and 4500 ms: about 9 seconds in
                // total before leaving the document received.
                for (int i = 0; i < 4; i++) {
                    if (i > 0) Thread.sleep(1500L * i);
                    SriWebService.Authorization a = SriWebService.authorize(cfg.environment, key);
                    if (a.authorized()) {
                        write(store.authorizedXml(key), a.authorizedXml());
                        d.update(InvoiceEntity.SRI_AUTHORIZED, key, null, parseDate(a.date), 0);
                        return true;
                    }
                    if (a.rejected()) {
                        d.update(InvoiceEntity.SRI_NOT_AUTHORIZED, key,
                                "No autorizado: " + SriWebService.join(a.messages), 0L, 0);
                        return true;
                    }
                    // todavía sin respuesta definitiva: seguir intentando
                }
                // Still pending after every attempt. It stays received and the next pass polls
                // it again.
                d.update(InvoiceEntity.SRI_RECEIVED, key, "El SRI aún lo está procesando. Se consultará otra vez.", 0L, 0);
                return true;
            } catch (IOException e) {
                d.update(InvoiceEntity.SRI_RECEIVED, key, "Sin conexión para consultar la autorización. Se reintentará solo.", 0L, 0);
                return false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        return true;   // autorizada, devuelta o no autorizada
    }

    // ════════════════════════════════════════════════════════════════
    //  Utilidades
    // ════════════════════════════════════════════════════════════════

    private static void write(File f, String content) throws IOException {
        // Parent folders are created on demand. An existing file is overwritten.
        File dir = f.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs())
            throw new IOException("No se pudo crear la carpeta " + dir);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Convierte la fecha de autorización a ms epoch; si no se entiende, la hora actual. */
    static long parseDate(String s) {
        if (s == null) return System.currentTimeMillis();
        // Patterns are tried in order. XXX accepts offsets such as "-05:00". The last pattern has
        // no offset and is read in the default time zone.
        for (String p : new String[]{"yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "dd/MM/yyyy HH:mm:ss"}) {
            try {
                // A new formatter on each use, because SimpleDateFormat is not thread-safe.
                Date d = new SimpleDateFormat(p, Locale.US).parse(s);
                if (d != null) return d.getTime();
            } catch (Exception ignored) {}
        }
        return System.currentTimeMillis();
    }

    /** Etiqueta corta para el Historial. */
    public static String statusLabel(InvoiceEntity v) {
        if (!v.isElectronic()) return "";        // venta sin factura electrónica
        return statusLabel(v.sriStatus);
    }

    public static String statusLabel(int sriStatus) {
        switch (sriStatus) {
            case InvoiceEntity.SRI_PENDING:  return "Por enviar";
            case InvoiceEntity.SRI_RECEIVED:  return "Recibida";
            case InvoiceEntity.SRI_AUTHORIZED:  return "Autorizada";
            case InvoiceEntity.SRI_RETURNED:  return "Devuelta";
            case InvoiceEntity.SRI_NOT_AUTHORIZED:  return "No autorizada";
            default: return "";
        }
    }

}
