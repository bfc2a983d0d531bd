package com.velribex.desktop.cloud;

import com.example.fredtechsystem.sri.SriConfig;
import com.example.fredtechsystem.sync.SyncCodec;
import com.example.fredtechsystem.sync.SyncSchema;
import com.velribex.desktop.db.Db;
import com.velribex.desktop.db.Settings;
import com.velribex.desktop.service.AppServices;
import com.velribex.desktop.service.SaleService;
import com.velribex.desktop.sri.Dpapi;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Motor de nube de una PC: conecta con la cuenta Google del dueño, se enlaza al negocio y mantiene
 * la base local y Firestore alineados en ambos sentidos.
 *
 * <ul>
 *   <li>Cada escritura lleva {@code serverTime("su")} y el cursor de bajada avanza con el
 *       {@code su} del servidor.
 *   <li>Una fila local solo se marca limpia después de que su lote quedó confirmado en la nube.
 *   <li>Un solo hilo hace todo el ciclo de subida y bajada.
 * </ul>
 */
public final class CloudService {

    public enum State { OFF, CONNECTING, SYNCING, OK, OFFLINE, ERROR }

    /** Estado visible para el dueño. */
    public static final class Status {
        public final State state;
        public final int pending;
        public final long lastSyncAt;
        public final String message;

        Status(State state, int pending, long lastSyncAt, String message) {
            this.state = state;
            this.pending = pending;
            this.lastSyncAt = lastSyncAt;
            // message is never null, so setStatus can compare it with equals.
            this.message = message == null ? "" : message;
        }
    }

    /** Negocio encontrado en la nube para la cuenta, antes de enlazarse aquí. */
    public static final class Existing {
        public final String bizId;
        public final String name;
        public final String ownerEmail;
        /** Última actividad conocida del negocio; 0 si no se conoce. */
        public final long lastActivity;
        /** Negocios que tiene esta cuenta. */
        public final int count;
        final CloudAuth.User user;

        Existing(String bizId, String name, String ownerEmail, CloudAuth.User user) {
            this(bizId, name, ownerEmail, 0, 1, user);
        }

        Existing(String bizId, String name, String ownerEmail, long lastActivity, int count,
                 CloudAuth.User user) {
            this.bizId = bizId;
            this.name = name;
            this.ownerEmail = ownerEmail;
            this.lastActivity = lastActivity;
            this.count = count;
            this.user = user;
        }
    }

    /** Resultado del enlace: el punto de emisión de esta PC y si hubo que cambiarlo. */
    public static final class Connected {
        public final String ptoEmi;
        public final boolean ptoEmiChanged;

        Connected(String ptoEmi, boolean ptoEmiChanged) {
            this.ptoEmi = ptoEmi;
            this.ptoEmiChanged = ptoEmiChanged;
        }
    }

    static final String BUSINESSES = "businesses";
    private static final String PREFIX = "cloud.";

    /** Máximo de escrituras por lote. */
    private static final int MAX_BATCH = 400;
    /** Documentos que se piden por página al bajar. */
    private static final int PAGE = 300;
    /** Espera entre ciclos cuando todo va bien. */
    private static final long PUSH_EVERY = 3_000;
    private static final long PULL_EVERY = 30_000;
    /** Cada cuánto se revisa si la firma cambió en la nube. */
    private static final long FIRMA_EVERY = 10 * 60_000;
    /** Tope por foto. */
    private static final long PHOTO_MAX_BYTES = 700_000;
    /** Tamaño aproximado máximo de un lote enviado a Firestore. */
    private static final long MAX_REQUEST_CHARS = 6_000_000;

    private final AppServices app;
    private final Settings settings;
    private final CloudAuth auth;
    private final Firestore firestore;

    private final List<Consumer<Status>> listeners = new CopyOnWriteArrayList<>();
    private final List<Runnable> dataListeners = new CopyOnWriteArrayList<>();
    /** Despierta al ciclo cuando hay algo que hacer. */
    private final Object lock = new Object();
    private volatile Status status = new Status(State.OFF, 0, 0, null);
    private volatile Thread worker;
    private volatile boolean running;
    private volatile boolean pullNow;
    private long lastPull;
    private long lastFirma;
    private long lastSyncAt;
    /** Solo para pruebas: no arrancar el hilo del motor. */
    static boolean noThread;

    public CloudService(AppServices app) {
        this.app = app;
        this.settings = app.settings;
        String stored = settings.get(PREFIX + "refresh", null);
        this.auth = new CloudAuth(stored != null ? Dpapi.unprotect(stored) : null);
        this.firestore = new Firestore("YOUR_FIREBASE_PROJECT_ID", auth);
        adoptOldSeries();
    }

    /**
     * Identidad de esta computadora en el negocio. Se crea una vez y viaja como {@code w}
     * en cada escritura: así el motor reconoce su propio eco.
     */
    public String deviceId() {
        String id = settings.get(PREFIX + "deviceId", null);
        if (id == null) {
            // Seven random bytes give "pc" plus 14 hex digits, a 16-character id. It is created
            // once and then read from settings.
            byte[] b = new byte[7];
            new SecureRandom().nextBytes(b);
            StringBuilder sb = new StringBuilder("pc");
            for (byte x : b) sb.append(String.format(Locale.ROOT, "%02x", x));
            id = sb.toString();
            put(PREFIX + "deviceId", id);
        }
        return id;
    }

    /** Serie de comprobantes de esta computadora; "PC1" si aún no tiene otra. */
    public String series() {
        return settings.get(PREFIX + "series", SaleService.DEVICE_SERIES);
    }

    /** Los comprobantes con el origen de fábrica "PC1" pasan a llevar el id de esta PC. */
    private void adoptOldSeries() {
        // SQL errors are ignored, so construction never fails here.
        try {
            String id = deviceId();
            app.db.update("UPDATE invoices SET originDevice = ?"
                    + " WHERE originDevice = 'PC1'", id);
            app.db.update("UPDATE credit_notes SET originDevice = ?"
                    + " WHERE originDevice = 'PC1'", id);
        } catch (SQLException ignored) {
        }
    }

    public boolean isConnected() {
        return settings.get(PREFIX + "bizId", null) != null && auth.hasSession();
    }

    public String businessName() { return settings.get(PREFIX + "bizName", ""); }
    public String accountEmail() { return settings.get(PREFIX + "email", ""); }
    public Status status() { return status; }

    /** Los oyentes se llaman desde el hilo del motor. */
    public void addListener(Consumer<Status> l) { listeners.add(l); }
    public void removeListener(Consumer<Status> l) { listeners.remove(l); }

    /** Avisa cuando bajaron datos y las pantallas deben recargarse. */
    public void addDataListener(Runnable r) { dataListeners.add(r); }

    private SyncStore store() {
        return new SyncStore(app.db, settings.ownerEmail(), deviceId());
    }

    private String biz() {
        return BUSINESSES + "/" + settings.get(PREFIX + "bizId", "");
    }

    // --- Conexión ---------------------------------------------------------

    /**
     * Inicia sesión con Google y busca los negocios de la cuenta. Devuelve el de actividad más
     * reciente; si no hay ninguno, falla con un mensaje para el dueño.
     */
    public Existing signInAndFind(Consumer<String> browser) throws IOException {
        setStatus(State.CONNECTING, "Esperando la cuenta de Google…");
        try {
            CloudAuth.User user = CloudAuth.signIn(browser);
            auth.use(user);
            setStatus(State.CONNECTING, "Buscando tu negocio en la nube…");
            // At most 20 businesses are read, so count is never above 20.
            var docs = firestore.where("", BUSINESSES, "ownerUid", user.uid, 20);
            if (docs.isEmpty()) {
                throw new CloudAuth.AuthException("La cuenta " + user.email
                        + " no tiene un negocio en la nube. Primero activa la nube en el celular "
                        + "del dueño (Ajustes › Nube) y vuelve a intentarlo.");
            }
            // El más reciente por su actividad.
            Firestore.Doc pick = null;
            // Starting at -1 lets a business with no known activity (0) still be picked. Among
            // equal times, the first one wins.
            long pickAt = -1;
            for (var d : docs) {
                long t = activityOf(d);
                if (t > pickAt) { pick = d; pickAt = t; }
            }
            return new Existing(pick.id,
                    nz(pick.str("name")), nz(pick.str("ownerEmail")),
                    Math.max(0, pickAt), docs.size(), user);
        } catch (IOException e) {
            // If this PC is already linked, a failed search keeps the session and shows the error.
            // Otherwise the new sign-in is dropped.
            if (!isConnected()) { auth.signOut(); setStatus(State.OFF, null); }
            else setStatus(State.ERROR, e.getMessage());
            throw e;
        }
    }

    /**
     * Última actividad del negocio: {@code configUpdatedAt}, o {@code createdAt} si no existe;
     * 0 si no hay ninguno.
     */
    static long activityOf(Firestore.Doc d) {
        var t = d.ts("configUpdatedAt");
        if (t == null) t = d.ts("createdAt");
        return t != null ? t.millis() : 0;
    }

    /** Última actividad del negocio vista por el motor; 0 si nunca se vio. */
    public long ownerLastActivity() {
        try {
            return Long.parseLong(settings.get(PREFIX + "ownerSeen", "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Enlaza esta PC al negocio.
     *
     * <p>Antes de arrancar el motor se eligen:
     * <ol>
     *   <li>el {@code ptoEmi}: si ya lo usa el dueño, otra PC o un miembro, se toma el siguiente
     *       libre;
     *   <li>la {@code series} de los comprobantes: si otra PC ya la usa, se toma la siguiente.
     * </ol>
     * Luego se registra esta PC en {@code desktops} del negocio y se prepara la base local.
     */
    public Connected connect(Existing e, boolean replaceLocal)
            throws IOException, SQLException {
        // The engine stops first, and a cycle still under way is waited for, so the worker is not
        // syncing while the business, cursors and stamps are being replaced.
        Thread old = worker;
        stop();
        if (old != null) {
            try { old.join(); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
        }
        auth.use(e.user);
        String me = deviceId();
        String path = BUSINESSES + "/" + e.bizId;

        // Puntos de emisión y series ya usados en el negocio.
        var bizDoc = firestore.get(path);
        Set<String> usedPto = new HashSet<>();
        Set<String> usedSeries = new HashSet<>();
        if (bizDoc != null) {
            Object cfg = bizDoc.data.get("config");
            if (cfg instanceof Map<?, ?> cm && cm.get("sri") instanceof Map<?, ?> s) {
                // The owner's point of emission counts as used; it is "001" when config.sri has
                // none.
                usedPto.add(s.get("ownerPtoEmi") instanceof String p && !p.isEmpty() ? p : "001");
            }
            if (bizDoc.data.get("desktops") instanceof Map<?, ?> dt) {
                for (var d : dt.entrySet()) {
                    // This PC's own entry is skipped, so relinking keeps its current ptoEmi and
                    // series.
                    if (!me.equals(d.getKey()) && d.getValue() instanceof Map<?, ?> m) {
                        if (m.get("ptoEmi") instanceof String p) usedPto.add(p);
                        if (m.get("series") instanceof String se) usedSeries.add(se);
                    }
                }
            }
        }
        // With no business document or no SRI config, "001" is still kept for the owner.
        if (usedPto.isEmpty()) usedPto.add("001");
        for (var m : firestore.list(path, "members", 200)) {
            String p = m.str("ptoEmi");
            if (p != null && !p.isEmpty()) usedPto.add(p);
        }

        SriConfig sri = app.sri.store.load();
        boolean changed = false;
        if (usedPto.contains(sri.ptoEmi)) {
            sri.ptoEmi = SyncCodec.nextPtoEmi(usedPto);
            app.sri.store.save(sri);
            changed = true;
        }

        String series = series();
        // This tries PC2, PC3 and so on. With PC1 and PC2 taken, the series becomes PC3.
        for (int i = 1; usedSeries.contains(series); i++) {
            series = "PC" + (i + 1);
        }
        put(PREFIX + "series", series);

        // Registro de esta PC en el negocio; la máscara solo toca su propia entrada.
        var reg = new LinkedHashMap<String, Object>();
        reg.put("name", computerName());
        reg.put("ptoEmi", sri.ptoEmi);
        reg.put("series", series);
        reg.put("email", e.user.email);
        reg.put("linkedAt", Firestore.Ts.ofMillis(System.currentTimeMillis()));
        var desktops = new LinkedHashMap<String, Object>();
        desktops.put(me, reg);
        var fields = new LinkedHashMap<String, Object>();
        fields.put("desktops", desktops);
        List<String> mask = new ArrayList<>();
        mask.add("desktops." + me);
        List<Firestore.Write> w = new ArrayList<>();
        // The merge write with the mask desktops.<id> replaces only this PC's entry and leaves
        // other desktops in place.
        w.add(new Firestore.Write(path, fields, true).mask(mask));
        firestore.commit(w);

        SyncStore st = store();
        if (replaceLocal) st.wipeScope();   // Empezar con los datos de la nube
        else st.markAllDirty();             // Subir todo lo local
        // Tras el borrado, la primera bajada completa aplica también lo que esta PC subió antes.
        settings.putBool(PREFIX + "pullOwn", replaceLocal);

        // Cursors and stamps are cleared so the first pull reads every collection and applies the
        // config again.
        settings.removePrefix(PREFIX + "cursor.");
        settings.remove(PREFIX + "configStamp", PREFIX + "firmaStamp", PREFIX + "ownerSeen");
        put(PREFIX + "bizId", e.bizId);
        put(PREFIX + "bizName", e.name);
        put(PREFIX + "email", e.user.email);
        put(PREFIX + "uid", e.user.uid);
        // The refresh token is stored protected with Dpapi; the constructor unprotects it.
        put(PREFIX + "refresh", Dpapi.protect(e.user.refreshToken));

        lastFirma = 0;
        lastPull = 0;
        start();
        return new Connected(sri.ptoEmi, changed);
    }

    public void disconnect() {
        stop();
        auth.signOut();
        try {
            settings.remove(PREFIX + "bizId", PREFIX + "bizName", PREFIX + "email",
                    PREFIX + "uid", PREFIX + "refresh", PREFIX + "ownerSeen");
        } catch (SQLException ignored) { }
        setStatus(State.OFF, null);
    }

    private Db db() { return app.db; }

    // --- Motor ------------------------------------------------------------

    public synchronized void start() {
        // start does nothing when already running or not linked. If not linked, it also shows OFF.
        if (!isConnected() || running) {
            if (!isConnected()) setStatus(State.OFF, null);
            return;
        }
        running = true;
        pullNow = true;
        setStatus(State.CONNECTING, "Conectando…");
        // With noThread the engine is marked running but no thread starts, so cycle can be called
        // directly.
        if (noThread) return;
        worker = new Thread(this::loop, "velribex-cloud");
        worker.setDaemon(true);
        worker.start();
    }

    public synchronized void stop() {
        running = false;
        // Clearing running stops the page loops between pages, and the interrupt wakes the wait.
        // The thread is kept, so connect can wait for a cycle that is still under way.
        if (worker != null) worker.interrupt();
    }

    /** "Sincronizar ahora": pide bajada y despierta al ciclo. Nunca bloquea. */
    public void syncNow() {
        pullNow = true;
        synchronized (lock) { lock.notifyAll(); }
    }

    /** Un ciclo completo, en el hilo que lo llame. */
    void cycle(boolean forcePull) throws IOException, SQLException {
        long now = System.currentTimeMillis();
        // Each pull reads the business document, the signature at most every ten minutes, then
        // every collection. The upload runs every cycle, whether or not a pull was due.
        if (forcePull || pullNow || now - lastPull >= PULL_EVERY) {
            pullNow = false;
            if (lastPull == 0) setStatus(State.SYNCING, "Descargando los datos del negocio…");
            pullBusiness();
            // connect resets lastFirma to 0, so the first pull after linking checks the signature.
            if (now - lastFirma >= FIRMA_EVERY) {
                pullFirma();
                lastFirma = now;
            }
            boolean any = pullAll();
            lastPull = System.currentTimeMillis();
            lastSyncAt = lastPull;
            if (any) for (Runnable r : dataListeners) r.run();
        }
        pushAll();
        publishOk();
    }

    private void loop() {
        // The wait is 3 s after a good cycle, 20 s when offline, and 60 s after auth, Firestore or
        // other errors.
        long wait = PUSH_EVERY;
        while (running) {
            try {
                cycle(false);
                wait = PUSH_EVERY;
            } catch (CloudAuth.AuthException e) {
                setStatus(State.ERROR, e.getMessage());
                wait = 60_000;
            } catch (Firestore.FirestoreException e) {
                if (e.denied()) setStatus(State.ERROR,
                        "La nube no dio permiso a esta PC. Revisa que entraste con la cuenta del "
                                + "dueño y que las reglas de Firestore estén publicadas.");
                else setStatus(State.ERROR, "La nube respondió: " + e.getMessage());
                wait = 60_000;
            } catch (IOException e) {
                setStatus(State.OFFLINE, "Sin internet: los cambios se subirán al volver la conexión");
                wait = 20_000;
            } catch (Exception e) {
                setStatus(State.ERROR, "Error al sincronizar: " + e.getMessage());
                wait = 60_000;
            }
            synchronized (lock) {
                try {
                    // The wait is skipped if syncNow already set pullNow. syncNow notifies while
                    // holding the same lock, so a request made after this check wakes the wait and
                    // is not lost. An interrupt from stop ends the thread.
                    if (running && !pullNow) lock.wait(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // --- Subida -----------------------------------------------------------

    private void pushAll() throws IOException, SQLException {
        // Se sube lote tras lote, con un tope de rondas por ciclo.
        for (int round = 0; round < 50 && running; round++) {
            // At most 50 rounds of 400 writes, 20,000 in all, go up per cycle. The rest waits for
            // the next cycle.
            if (!pushOnce()) return;
        }
    }

    /** Sube un lote. {@code true} si el lote se llenó y puede quedar más por subir. */
    private boolean pushOnce() throws IOException, SQLException {
        SyncStore st = store();
        String device = deviceId();
        String biz = biz();
        List<Firestore.Write> writes = new ArrayList<>();
        // Cada elemento del lote deja su limpieza, que solo corre tras confirmar el lote.
        List<SqlTask> cleaners = new ArrayList<>();
        long size = 0;

        // Filas modificadas
        outer:
        for (var table : SyncSchema.TABLES) {
            for (var row : st.dirty(table, MAX_BATCH)) {
                // Limits are checked before a row is added, so a batch can pass MAX_REQUEST_CHARS
                // by the size of its last document. Rows past the cut stay dirty for the next
                // round.
                if (writes.size() >= MAX_BATCH || size >= MAX_REQUEST_CHARS) break outer;
                long id = (Long) row.get("id");
                long version = SyncCodec.asLong(row.get("syncUpdatedAt"));
                // The cleaner is queued before the document is built, so a row whose pushDoc comes
                // back null is still marked clean once the batch is confirmed, and it is not
                // retried. The version passed on is the syncUpdatedAt read now, before the upload.
                cleaners.add(() -> st.markClean(table.name, id, version));
                var doc = st.pushDoc(table, row, this::authorizedXml);
                if (doc == null) continue;
                doc.put("w", device);
                // The null su is replaced by the server's commit time through serverTime("su").
                // That time is what the pull cursor compares.
                doc.put("su", null);
                if (table.deletable) doc.put("deleted", false);
                // Size is estimated as two bytes per character of the map's text form. A document
                // that prints as 1,500 characters adds 3,000 toward the 6,000,000 cap.
                size += String.valueOf(doc).length() * 2L;
                writes.add(new Firestore.Write(
                        biz + "/" + table.collection + "/" + row.get("syncId"), doc, true)
                        .serverTime("su"));
            }
        }

        // Borrados
        for (var tomb : st.tombstones(MAX_BATCH)) {
            if (writes.size() >= MAX_BATCH) break;
            var table = tableByName(tomb[0]);
            // The tombstone is dropped even when its table is unknown here, with nothing uploaded.
            // Tombstones do not count toward the size cap.
            cleaners.add(() -> st.dropTombstone(tomb[0], tomb[1]));
            if (table == null) continue;
            var doc = new LinkedHashMap<String, Object>();
            doc.put("deleted", true);
            doc.put("w", device);
            doc.put("su", null);
            writes.add(new Firestore.Write(
                    biz + "/" + table.collection + "/" + tomb[1], doc, true).serverTime("su"));
        }

        // Fotos: cada una es un documento de productPhotos con el JPG en base64.
        for (var ph : st.photoQueue(10)) {
            if (writes.size() >= MAX_BATCH || size >= MAX_REQUEST_CHARS) break;
            long pid = (long) ph[0];
            String sid = (String) ph[1];
            String uri = (String) ph[2]; // null = se quitó
            // This is queued before the checks below, so a photo with no syncId, a missing file or
            // one over PHOTO_MAX_BYTES leaves the queue without being uploaded.
            cleaners.add(() -> st.dropPhotoQueue(pid));
            if (sid == null) continue;
            var doc = new LinkedHashMap<String, Object>();
            doc.put("w", device);
            doc.put("su", null);
            // v is the upload time in milliseconds. Receivers put it in the file name, so each
            // version gets its own file.
            doc.put("v", String.valueOf(System.currentTimeMillis()));
            if (uri == null) {
                // A null jpg tells other devices that the photo was removed.
                doc.put("jpg", null);
            } else {
                byte[] jpg = readPhoto(uri);
                if (jpg == null) continue; // No existe o es muy grande: no se sube.
                doc.put("jpg", Base64.getEncoder().encodeToString(jpg));
                size += jpg.length * 2L;
            }
            writes.add(new Firestore.Write(biz + "/" + SyncSchema.PHOTOS_COLLECTION + "/" + sid, doc, true)
                    .serverTime("su"));
        }

        // Nada pendiente
        if (cleaners.isEmpty()) return false;

        if (!writes.isEmpty()) {
            setStatus(State.SYNCING, "Subiendo cambios…");
            firestore.commit(writes);
            lastSyncAt = System.currentTimeMillis();
        }
        // Cleanup runs only after commit returns. If commit throws, nothing is marked clean and
        // the same rows, tombstones and photos go up again in a later cycle. When every entry was
        // skipped, writes is empty, no commit is made and the cleanup still runs.
        for (var c : cleaners) c.run();
        // This is also true when skipped entries alone filled the batch, so the next round keeps
        // looking.
        return writes.size() >= MAX_BATCH || cleaners.size() >= MAX_BATCH || size >= MAX_REQUEST_CHARS;
    }

    private interface SqlTask { void run() throws SQLException; }

    private static SyncSchema.Table tableByName(String name) {
        for (var t : SyncSchema.TABLES) if (t.name.equals(name)) return t;
        return null;
    }

    /** El XML autorizado de un comprobante, si existe y no pasa de 300 KB. */
    private String authorizedXml(String accessKey) {
        File f = app.sri.store.authorizedXml(accessKey);
        if (!f.isFile() || f.length() > 300_000) return null;
        try {
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /** Los bytes de la foto, o null si no existe, es muy grande o no se puede leer. */
    private static byte[] readPhoto(String uri) {
        try {
            // Accepts both file: URIs and plain paths.
            File f = uri.startsWith("file:") ? new File(URI.create(uri)) : new File(uri);
            if (!f.isFile() || f.length() > PHOTO_MAX_BYTES) return null;
            return Files.readAllBytes(f.toPath());
        } catch (Exception e) {
            return null;
        }
    }

    // --- Bajada -----------------------------------------------------------

    private boolean pullAll() throws IOException, SQLException {
        boolean any = false;
        String device = deviceId();
        SyncStore st = store();
        boolean own = settings.getBool(PREFIX + "pullOwn", false);
        for (var table : SyncSchema.TABLES) {
            int limit = PAGE;
            while (running) {
                var since = cursor(table.collection);
                var docs = firestore.changedSince(biz(), table.collection, "su", since, limit);
                // One commit stamps all its documents with the same su, so a full page may end in
                // the middle of them: the last su of a full page is left for the next page, and a
                // page that holds only that su is asked for again, twice as large.
                var cut = docs.size() < limit ? null : docs.get(docs.size() - 1).ts("su");
                var max = since;
                List<Map<String, Object>> apply = new ArrayList<>();
                for (var d : docs) {
                    var su = d.ts("su");
                    if (su == null || (cut != null && su.compareTo(cut) >= 0)) continue;
                    // The cursor moves past every document that has su, this PC's own echoes
                    // included, so they are not fetched again.
                    if (su.compareTo(max) > 0) max = su;
                    // El eco propio no se vuelve a aplicar, salvo en facturas o tras un borrado.
                    if (!own && table != SyncSchema.INVOICES && device.equals(d.str("w"))) continue;
                    Map<String, Object> m = new LinkedHashMap<>(d.data);
                    m.put("_id", d.id);
                    apply.add(m);
                }
                if (cut != null && max.equals(since)) { limit *= 2; continue; }
                if (!apply.isEmpty()) {
                    setStatus(State.SYNCING, "Recibiendo cambios…");
                    for (var f : st.apply(table, apply)) writeXml(f);
                    any = true;
                }
                // The cursor is saved only after the page is applied. If apply throws, the same
                // page is read again in the next cycle.
                setCursor(table.collection, max);
                // A full page may mean more remain, so another page is requested. A full page with
                // nothing after it costs one more request.
                if (docs.size() < limit) break;
            }
        }
        any |= pullPhotos(st, device, own);
        // Only a pull that went through every collection ends the first full pull.
        if (own && running) settings.putBool(PREFIX + "pullOwn", false);
        return any;
    }

    /**
     * Baja las fotos de productPhotos a la carpeta "fotos" de datos. Una foto que no se puede
     * guardar se salta con un aviso y el cursor sigue; la foto anterior se borra después de
     * aplicar la nueva.
     */
    private boolean pullPhotos(SyncStore st, String device, boolean own) throws IOException, SQLException {
        boolean any = false;
        File dir = new File(Db.dataDir(), "fotos");
        int limit = 50;
        while (running) {
            var since = cursor(SyncSchema.PHOTOS_COLLECTION);
            var docs = firestore.changedSince(biz(), SyncSchema.PHOTOS_COLLECTION, "su", since, limit);
            // As in pullAll: the last su of a full page waits for the next page.
            var cut = docs.size() < limit ? null : docs.get(docs.size() - 1).ts("su");
            var max = since;
            for (var d : docs) {
                var su = d.ts("su");
                if (su == null || (cut != null && su.compareTo(cut) >= 0)) continue;
                // max moves before any of the checks below, so a photo skipped for a missing
                // folder, a bad name or bad data is not downloaded again on a later pull.
                if (su.compareTo(max) > 0) max = su;
                if (!own && device.equals(d.str("w"))) continue; // el eco propio no se baja
                try {
                    String jpg = d.str("jpg");
                    String uri = null;
                    if (jpg != null) {
                        if (!dir.exists() && !dir.mkdirs()) continue;
                        String v = d.str("v");
                        // The name is id-v.jpg, or uses the su seconds when v is missing. Each
                        // version writes a new file, so the old one can be removed after
                        // applyPhoto.
                        File f = new File(dir, d.id + "-" + (v != null
                                ? v : String.valueOf(su.seconds)) + ".jpg");
                        Path parent = f.getCanonicalFile().toPath().getParent();
                        // Both the plain parent and the canonical parent must be the photo folder.
                        // An id holding a separator or ".." gives a path outside it, and the photo
                        // is skipped.
                        if (!dir.equals(f.getParentFile())
                                || !dir.getCanonicalFile().toPath().equals(parent)) {
                            throw new IOException("nombre de archivo no válido");
                        }
                        Files.write(f.toPath(), Base64.getDecoder().decode(jpg));
                        uri = f.toURI().toString();
                    }
                    String old = st.applyPhoto(d.id, uri);
                    // The old file is deleted only when the row now points elsewhere and the file
                    // sits directly in the photo folder.
                    if (old != null && !old.equals(uri)) deleteIfOurs(old, dir);
                    any = true;
                } catch (IllegalArgumentException | IOException ex) {
                    // Base64 inválido o error de disco: se salta esta foto.
                    System.err.println("No se pudo guardar la foto de " + d.id + ": " + ex.getMessage());
                }
            }
            if (cut != null && max.equals(since)) { limit *= 2; continue; }
            setCursor(SyncSchema.PHOTOS_COLLECTION, max);
            if (docs.size() < limit) break;
        }
        return any;
    }

    /** Solo borra archivos que están directamente en la carpeta de fotos. */
    private static void deleteIfOurs(String uri, File dir) {
        try {
            File f = new File(URI.create(uri));
            if (dir.equals(f.getParentFile()))
                Files.deleteIfExists(f.toPath());
        } catch (Exception ignored) { }
    }

    /** Guarda el XML autorizado recibido, si aún no existe localmente. */
    private void writeXml(SyncStore.PendingFile f) {
        File out = app.sri.store.authorizedXml(f.accessKey);
        // An existing file is never overwritten.
        if (out.exists()) return;
        File dir = out.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) return;
        try {
            Files.write(out.toPath(), f.content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            // No es fatal.
        }
    }

    private void pullBusiness() throws IOException, SQLException {
        var d = firestore.get(biz());
        if (d == null) throw new CloudAuth.AuthException(
                "El negocio ya no existe en la nube. Desconecta y vuelve a conectar esta PC.");

        String name = d.str("name");
        if (name != null && !name.equals(businessName())) put(PREFIX + "bizName", name);

        long seen = activityOf(d);
        // Only a positive time replaces the stored one.
        if (seen > 0 && seen != ownerLastActivity()) put(PREFIX + "ownerSeen", String.valueOf(seen));

        // La configuración solo se aplica cuando cambia su sello.
        Object stamp = d.data.get("configUpdatedAt");
        String st = String.valueOf(stamp);
        Object cfg = d.data.get("config");
        // The stamp is compared as text. When configUpdatedAt is missing the stamp is the string
        // "null", so the config is applied once and then only after a stamp appears or changes.
        if (cfg instanceof Map && !st.equals(settings.get(PREFIX + "configStamp", null))) {
            applyConfig((Map<?, ?>) cfg);
            put(PREFIX + "configStamp", st);
        }
    }

    @SuppressWarnings("unchecked")
    private void applyConfig(Map<?, ?> cfg) throws SQLException {
        if (cfg.get("business") instanceof Map<?, ?> b) {
            putIf(Settings.BUSINESS_NAME, b.get("name"));
            putIf(Settings.BUSINESS_RUC, b.get("ruc"));
            putIf(Settings.BUSINESS_ADDRESS, b.get("address"));
        }
        if (cfg.get("restaurant") instanceof Map<?, ?> r) {
            app.restaurant.applyMap((Map<String, Object>) r);
        }
        if (cfg.get("sri") instanceof Map<?, ?> m) {
            String ruc = str(m.get("ruc"), "");
            // The business and restaurant settings above are already applied; only the SRI part is
            // skipped.
            if (ruc.isEmpty()) return; // Sin RUC no se toca la configuración SRI local.
            SriConfig c = app.sri.store.load();
            c.enabled = SyncCodec.asBool(m.get("enabled"));
            // A missing or zero environment becomes the test environment.
            c.environment = (int) Math.max(SriConfig.ENV_TEST, SyncCodec.asLong(m.get("environment")));
            c.ruc = ruc;
            c.razonSocial = str(m.get("razonSocial"), c.razonSocial);
            c.nombreComercial = str(m.get("nombreComercial"), c.nombreComercial);
            c.dirMatriz = str(m.get("dirMatriz"), c.dirMatriz);
            c.dirEstablecimiento = str(m.get("dirEstablecimiento"), c.dirEstablecimiento);
            // estab falls back to "001", not to the local value as the fields above do.
            c.estab = str(m.get("estab"), "001");
            // El ptoEmi no se copia: es propio de esta PC y se fija en connect.
            c.obligadoContabilidad = SyncCodec.asBool(m.get("obligadoContabilidad"));
            c.contribuyenteEspecial = str(m.get("contribuyenteEspecial"), "");
            c.agenteRetencion = str(m.get("agenteRetencion"), "");
            c.regime = (int) SyncCodec.asLong(m.get("regime"));
            app.sri.store.save(c);
            // Negocio popular turns the IVA exemption on; any other regime turns it off.
            settings.putBool(Settings.IVA_EXEMPT, c.regime == SriConfig.REGIME_RIMPE_NEGOCIO_POPULAR);
            app.applyTaxRegime();
        }
    }

    /**
     * Instala la firma electrónica publicada en {@code secret/firma} del negocio cuando cambia su
     * sello.
     */
    private void pullFirma() throws IOException, SQLException {
        var d = firestore.get(biz() + "/secret/firma");
        if (d == null) return;
        String p12 = d.str("p12");
        String pwd = d.str("password");
        String stamp = String.valueOf(d.data.get("updatedAt"));
        String last = settings.get(PREFIX + "firmaStamp", null);
        // A missing updatedAt also becomes the string "null" and is kept as a stamp.
        if (p12 == null || pwd == null || stamp.equals(last)) return;

        // La primera vez, si esta PC ya tiene firma, se conserva la local y solo se anota el sello.
        if (last == null && app.sri.store.hasFirma()) {
            put(PREFIX + "firmaStamp", stamp);
            return;
        }

        // The p12 goes through a temp file that is deleted in finally, whether the import worked
        // or not.
        File tmp = File.createTempFile("velribex-firma", ".p12");
        try {
            Files.write(tmp.toPath(), Base64.getDecoder().decode(p12));
            app.sri.store.importFirma(tmp, pwd.toCharArray());
            put(PREFIX + "firmaStamp", stamp);
            app.sri.kick(null);
        } catch (Exception e) {
            // Se anota el sello para no reintentar la misma firma fallida.
            System.err.println("No se pudo usar la firma de la nube: " + e.getMessage());
            put(PREFIX + "firmaStamp", stamp);
        } finally {
            Files.deleteIfExists(tmp.toPath());
        }
    }

    // --- Infraestructura --------------------------------------------------

    private void publishOk() throws SQLException {
        int pending = store().pendingCount();
        setStatus(State.OK, pending == 0 ? "Todo sincronizado" : pending + " cambios por subir", pending);
    }

    /**
     * Keeps the pending count from the previous status.
     */
    private void setStatus(State st, String msg) { setStatus(st, msg, status.pending); }

    private void setStatus(State st, String msg, int pending) {
        Status n = new Status(st, pending, lastSyncAt, msg);
        Status old = status;
        status = n;
        // Listeners are called only when something visible changed.
        if (old.state == n.state && old.pending == n.pending && old.message.equals(n.message)
                && old.lastSyncAt == n.lastSyncAt) return;
        for (var l : listeners) l.accept(n);
    }

    private Firestore.Ts cursor(String coll) {
        // Stored as "seconds:nanos". A missing or unreadable value gives 0:0, which reads the
        // collection from the start.
        String v = settings.get(PREFIX + "cursor." + coll, "0:0");
        try {
            String[] p = v.split(":");
            return new Firestore.Ts(Long.parseLong(p[0]), Integer.parseInt(p[1]));
        } catch (Exception e) {
            return new Firestore.Ts(0, 0);
        }
    }

    private void setCursor(String coll, Firestore.Ts ts) {
        put(PREFIX + "cursor." + coll, ts.seconds + ":" + ts.nanos);
    }

    private void putIf(String key, Object v) throws SQLException {
        if (v instanceof String s && !s.isEmpty()) settings.put(key, s);
    }

    private void put(String key, String value) {
        // A settings failure becomes an unchecked exception, which the loop reports as an error
        // and retries after 60 s.
        try { settings.put(key, value); } catch (SQLException e) { throw new IllegalStateException(e); }
    }

    private static String str(Object v, String def) {
        return v instanceof String s && !s.isEmpty() ? s : def;
    }

    private static String nz(String v) { return v == null ? "" : v; }

    private static String computerName() {
        String n = System.getenv("COMPUTERNAME");
        return n != null && !n.isEmpty() ? n : "PC";
    }
}
