package com.velribex.desktop.service;

import com.velribex.desktop.db.Db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Respaldos locales de la base.
 *
 * <p>Esto NO sube nada a ningún lado: copia a una carpeta.
 *
 * <ul>
 *   <li><b>Captura limpia con VACUUM INTO.</b> En modo WAL una copia a mano del archivo puede
 *       quedarse sin cambios que viven en el .db-wal. VACUUM INTO escribe una instantánea
 *       coherente en un solo archivo.</li>
 *   <li><b>Restaurar NO pisa la base encendida.</b> Se deja como
 *       {@code restaurar-pendiente.db} y se aplica en el arranque con {@link #applyPendingRestore},
 *       borrando el WAL de la base reemplazada.</li>
 * </ul>
 *
 * <p>Cada copia se VERIFICA (integridad + esquema) antes de darla por buena o de restaurarla.
 */
public final class BackupService {

    /**
     * These strings are stored setting keys. Renaming one loses the value already saved under it.
     */
    public static final String DIR  = "backup.dir";
    public static final String KEEP = "backup.keep";
    public static final String AUTO = "backup.auto";
    public static final String LAST = "backup.last";
    public static final String LAST_ERROR = "backup.lastError";

    /** Prefijo común de los archivos de respaldo — identifica los que el programa puede borrar. */
    static final String PREFIX = "Velribex_respaldo_";

    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    private static final String PENDING = "restaurar-pendiente.db";

    private final AppServices app;
    /**
     * This stays null until start() runs, and start() creates it only once.
     */
    private ScheduledExecutorService timer;

    BackupService(AppServices app) { this.app = app; }

    /* ============================================================
       AJUSTES
       ============================================================ */

    /** La carpeta de respaldos. Por defecto {@code Documents/Velribex/Respaldos}. */
    public File folder() {
        String d = app.settings.get(DIR, "");
        // A blank or unset path means the default folder.
        if (!d.isBlank()) return new File(d);
        return new File(new File(System.getProperty("user.home"), "Documents"),
                "Velribex" + File.separator + "Respaldos");
    }

    /** Cuántos respaldos guardar antes de borrar el más viejo. Nunca menos de uno. */
    public int keep() { return Math.max(1, app.settings.getInt(KEEP, 15)); }

    /** Si el programa respalda solo, todos los días, sin que se lo pidan. */
    public boolean auto() { return app.settings.getBool(AUTO, true); }

    /** Cuándo se respaldó por última vez (0 = nunca). */
    public long lastAt() { return app.settings.getLong(LAST, 0L); }

    /** El último error del respaldo, vacío si salió bien. */
    public String lastError() { return app.settings.get(LAST_ERROR, ""); }

    /**
     * A null dir is stored as "", which folder() treats as the default. Keep is clamped, so 0 or
     * negative is stored as 1.
     */
    public void save(String dir, int keep, boolean auto) throws SQLException {
        app.settings.put(DIR, dir == null ? "" : dir.trim());
        app.settings.put(KEEP, String.valueOf(Math.max(1, keep)));
        app.settings.putBool(AUTO, auto);
    }

    /* ============================================================
       HACER UNA COPIA
       ============================================================ */

    /**
     * Guarda una copia AHORA y devuelve el archivo. Si la carpeta no se puede usar lanza un
     * {@link UserException}; si la copia falla, la borra y guarda el error en {@link #LAST_ERROR}.
     */
    public synchronized File backupNow() throws Exception {
        File dir = folder();
        // mkdirs() returns false when the folder already exists, so existence is checked first.
        if (!dir.exists() && !dir.mkdirs()) {
            throw new UserException("No se pudo usar la carpeta de respaldos: " + dir
                    + "\n¿Está conectada la USB o el disco?");
        }

        // Year-first, zero-padded fields make name order match time order, which list() and
        // prune() rely on.
        String base = PREFIX + LocalDateTime.now()
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
        File out = new File(dir, base + ".db");
        // Dos copias en el mismo segundo no se pisan entre sí.
        for (int i = 2; out.exists(); i++) out = new File(dir, base + "_" + i + ".db");

        // The suffix loop above yields a name not yet in use, which VACUUM INTO needs as its
        // target.
        try {
            // La ruta de VACUUM INTO va como literal: se escapan las comillas simples.
            String sql = "VACUUM INTO '" + out.getAbsolutePath().replace("'", "''") + "'";
            app.db.exec(sql);
            // The copy only counts as good after it passes the same check used before a restore.
            check(out);
        } catch (Exception e) {
            Files.deleteIfExists(out.toPath()); // nunca dejar un archivo a medias al lado de los buenos
            app.settings.put(LAST_ERROR, e.getMessage() == null ? e.toString() : e.getMessage());
            throw e;
        }

        // LAST moves only after a verified copy, so a failed automatic attempt is retried on the
        // next hourly check.
        app.settings.putLong(LAST, System.currentTimeMillis());
        app.settings.put(LAST_ERROR, "");
        // Pruning only after a success means a failed copy never costs an older backup.
        prune(dir, keep());
        return out;
    }

    /** Los respaldos que hay en la carpeta, del más nuevo al más viejo. */
    public List<File> list() {
        // listFiles returns null when the folder is missing or unreadable. That case becomes an
        // empty list.
        File[] fs = folder().listFiles((d, n) -> n.startsWith(PREFIX) && n.endsWith(".db"));
        List<File> r = new ArrayList<>(fs == null ? List.<File>of() : Arrays.asList(fs));
        r.sort(Comparator.comparing(File::getName).reversed()); // el nombre trae fecha: ordena bien
        return r;
    }

    /** Borra los más viejos hasta dejar {@code keep}. */
    static void prune(File dir, int keep) {
        // Only files with PREFIX and ".db" are considered, so other files in the folder are never
        // deleted.
        File[] fs = dir.listFiles((d, n) -> n.startsWith(PREFIX) && n.endsWith(".db"));
        if (fs == null || fs.length <= keep) return;
        Arrays.sort(fs, Comparator.comparing(File::getName).reversed());
        // Entries from index keep onward are the oldest. For example, keep 15 with 17 files
        // deletes the 2 oldest.
        for (int i = keep; i < fs.length; i++) {
            // Si no se puede borrar ahora (otro programa con el archivo abierto), se borra al salir.
            if (!fs[i].delete()) fs[i].deleteOnExit();
        }
    }

    /* ============================================================
       VERIFICAR UNA BASE
       ============================================================ */

    /** ¿Es una base de Velribex y está sana? Integridad + que tenga las tablas products e invoices. */
    public static void check(File f) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + f.getAbsolutePath());
             Statement st = c.createStatement()) {

            try (ResultSet rs = st.executeQuery("PRAGMA integrity_check")) {
                // A healthy file returns a single row "ok". Any other first row means damage.
                if (!rs.next() || !"ok".equalsIgnoreCase(rs.getString(1))) {
                    throw new UserException("El respaldo está dañado.");
                }
            }
            try (ResultSet rs = st.executeQuery(
                    "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name IN ('products','invoices')")) {
                // Both tables must exist. A count of 0 or 1 means another SQLite file.
                if (!rs.next() || rs.getInt(1) < 2) {
                    throw new UserException("Ese archivo no es un respaldo de Velribex.");
                }
            }
        } catch (UserException e) {
            // Messages already written for the user pass through unwrapped. Any other failure,
            // such as a file that is not a database, becomes the generic message.
            throw e;
        } catch (Exception e) {
            throw new UserException("Ese archivo no es un respaldo de Velribex (" + e.getMessage() + ").");
        }
    }

    /* ============================================================
       RESTAURAR
       ============================================================ */

    /**
     * Deja el respaldo listo para usarse: lo copia al lado del archivo vivo como
     * {@code restaurar-pendiente.db}. NO lo aplica acá — ver {@link #applyPendingRestore}. Además
     * respalda la situación actual para poder volver atrás.
     */
    public void prepareRestore(File backup) throws Exception {
        check(backup);
        // This must be the same folder applyPendingRestore looks in, which is the live database's
        // parent.
        File target = new File(app.db.file() != null
                ? app.db.file().getParentFile() : Db.dataDir(), PENDING);

        // REPLACE_EXISTING means a second restore chosen before restarting overwrites the first.
        Files.copy(backup.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);

        try {
            // This copies the live database as it is now, so the restore can be undone from the
            // backup list.
            backupNow();
        } catch (Exception e) { }
    }

    /**
     * Si quedó un {@code restaurar-pendiente.db}, lo pone en lugar de la base viva. Se llama en el
     * arranque, antes de abrir {@link Db}. Deja el reemplazado guardado por si acaso.
     */
    public static void applyPendingRestore(File db) {
        // Static because it runs at startup, before Db or AppServices exist.
        File pending = new File(db.getParentFile(), PENDING);
        if (!pending.isFile()) return;

        try {
            String stamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            // Guardar lo que se reemplaza — nunca se pisa el dato a ciegas.
            if (db.isFile()) {
                // This name lacks PREFIX, so list() never shows these copies and prune() never
                // deletes them.
                Files.copy(db.toPath(),
                        new File(db.getParentFile(), "velribex-antes-de-restaurar_" + stamp + ".db").toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Leftover -wal and -shm files belong to the replaced database and must not be applied
            // to the restored one.
            Files.deleteIfExists(new File(db.getPath() + "-wal").toPath());
            Files.deleteIfExists(new File(db.getPath() + "-shm").toPath());
            // The move is the last step. If anything before it throws, the pending file stays for
            // the next start.
            Files.move(pending.toPath(), db.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            // Si no se pudo aplicar, el pendiente queda: otro intento (o a mano) es posible.
        }
    }

    /* ============================================================
       RESPALDO AUTOMÁTICO
       ============================================================ */

    /**
     * Prende el respaldo automático: cada hora revisa si pasó un día desde la última copia.
     * {@code onState} recibe el resultado para mostrarlo.
     */
    public void start(Consumer<String> onState) {
        // Calling start() again does nothing, so only one timer ever exists.
        if (timer != null) return;
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "velribex-respaldo");
            // A daemon thread, so the timer does not keep the program alive after the window
            // closes.
            t.setDaemon(true);
            return t;
        });
        // The first check runs 2 minutes after start, then 60 minutes after each check finishes. A
        // slow backup therefore never overlaps the next check.
        timer.scheduleWithFixedDelay(() -> {
            if (!auto()) return;
            // With lastAt 0 (never backed up), the first check always makes a copy.
            if (System.currentTimeMillis() - lastAt() < DAY) return;
            try {
                File f = backupNow();
                // onState is called on the timer thread, not on the UI thread.
                if (onState != null) onState.accept("Respaldo automático guardado: " + f.getName());
            } catch (Exception e) {
                if (onState != null) onState.accept("No se pudo hacer el respaldo automático: " + e.getMessage());
            }
        }, 2, 60, TimeUnit.MINUTES);
    }

    /** Al cerrar el programa: para el temporizador y respalda si la última copia tiene más de dos horas. */
    public void onExit() {
        if (timer != null) timer.shutdownNow();
        // Two hours is 7,200,000 ms. A copy made within that window skips the exit backup.
        if (auto() && System.currentTimeMillis() - lastAt() >= 2 * 60 * 60 * 1000L) {
            try { backupNow(); } catch (Exception ignored) { }
        }
    }
}
