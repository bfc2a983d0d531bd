package com.velribex.desktop.db;

import com.example.fredtechsystem.sync.SyncSchema;
import com.velribex.desktop.service.BackupService;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Conexion SQLite de la copia de escritorio. Los metodos {@code synchronized}
 * sobre la misma conexion serializan el acceso: un solo escritor a la vez.
 */
public final class Db {

    public interface RowMapper<T> { T map(ResultSet rs) throws SQLException; }
    public interface Work<T> { T run(Db db) throws SQLException; }

    private final Connection conn;

    /** Archivo fisico de la BD (null si es en memoria). */
    private File file;

    /** Archivo fisico en uso (null si la BD es en memoria). */
    public File file() { return file; }

    private int txDepth;

    private Db(Connection conn) { this.conn = conn; }

    /** BD del usuario: %APPDATA%\Mullu\mullu.db. */
    public static Db openDefault() throws SQLException {
        // Un respaldo restaurado se aplica ANTES de abrir la BD actual.
        BackupService.applyPendingRestore(defaultFile());
        return open(defaultFile().getAbsolutePath());
    }

    /** Carpeta de datos del usuario (se crea si no existe). */
    public static File dataDir() {
        String appData = System.getenv("APPDATA");
        // Without APPDATA the base is the home folder plus ".velribex", so the file lands in e.g.
        // /home/u/.velribex/Velribex/velribex.db.
        File base = appData != null
            ? new File(appData) : new File(System.getProperty("user.home"), ".velribex");
        File dir = new File(base, "Velribex");
        if (!dir.exists() && !dir.mkdirs()) throw new IllegalStateException("No se pudo crear " + dir);
        return dir;
    }

    public static File defaultFile() { return new File(dataDir(), "velribex.db"); }

    /** {@code ":memory:"} para pruebas. */
    public static Db open(String path) throws SQLException {
        Connection c = DriverManager.getConnection("jdbc:sqlite:" + path);
        Db db = new Db(c);
        if (!":memory:".equals(path)) db.file = new File(path);
        try (Statement st = c.createStatement()) {
            // SQLite sets foreign key enforcement per connection, so it has to be switched on
            // every time a connection is opened.
            st.execute("PRAGMA foreign_keys = ON");
            // An in-memory database cannot use WAL, so that mode is set only for file-backed
            // databases.
            if (!":memory:".equals(path)) st.execute("PRAGMA journal_mode = WAL");
            // While another connection holds the lock, statements wait up to 5000 ms before
            // failing as busy.
            st.execute("PRAGMA busy_timeout = 5000");
        }
        db.migrate();
        return db;
    }

    /** Migraciones versionadas por PRAGMA user_version, en una sola transaccion. */
    private void migrate() throws SQLException {
        // The version is read before the transaction starts and is passed to Schema so it can pick
        // the pending steps.
        final int current = queryInt("PRAGMA user_version");
        tx(db -> {
            for (String sql : Schema.migrations(current)) db.exec(sql);
            for (String sql : SyncSchema.onOpen()) db.exec(sql);
            // Whatever the starting version, a successful open leaves user_version at VERSION.
            db.exec("PRAGMA user_version = " + Schema.VERSION);
            return null;
        });
    }

    /** Transaccion con sub-transacciones anidadas (solo la externa hace commit real). */
    public synchronized <T> T tx(Work<T> work) throws SQLException {
        // Only the outermost call touches auto-commit, commit and rollback. An inner failure
        // undoes work only if its exception reaches the outer call.
        boolean outer = txDepth == 0;
        if (outer) conn.setAutoCommit(false);
        txDepth++;
        try {
            T result = work.run(this);
            if (outer) { conn.commit(); conn.setAutoCommit(true); }
            return result;
        } catch (SQLException | RuntimeException e) {
            if (outer) { conn.rollback(); conn.setAutoCommit(true); }
            throw e;
        } finally {
            txDepth--;
        }
    }

    public synchronized void exec(String sql) throws SQLException {
        try (Statement st = conn.createStatement()) { st.execute(sql); }
    }

    public synchronized int update(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args)) { return ps.executeUpdate(); }
    }

    /** INSERT con clave autogenerada — devuelve el id (last_insert_rowid). */
    public synchronized long insert(String sql, Object... args) throws SQLException {
        // Both steps run under the same lock, so no other insert on this connection can change
        // last_insert_rowid in between.
        try (PreparedStatement ps = prepare(sql, args)) { ps.executeUpdate(); }
        return queryLong("SELECT last_insert_rowid()");
    }

    public synchronized <T> List<T> query(String sql, RowMapper<T> mapper, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            List<T> out = new ArrayList<>();
            while (rs.next()) out.add(mapper.map(rs));
            return out;
        }
    }

    public synchronized <T> T queryOne(String sql, RowMapper<T> mapper, Object... args) throws SQLException {
        List<T> list = query(sql, mapper, args);
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized long queryLong(String sql, Object... args) throws SQLException {
        try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
            // An empty result gives 0, not an error.
            return rs.next() ? rs.getLong(1) : 0;
        }
    }

    public int queryInt(String sql, Object... args) throws SQLException {
        // Narrowing cast: values beyond the int range wrap around.
        return (int) queryLong(sql, args);
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            // Booleans are stored as 1/0, which is what bool() reads back with != 0.
            if (a instanceof Boolean) ps.setInt(i + 1, (Boolean) a ? 1 : 0);
            else ps.setObject(i + 1, a);
        }
        return ps;
    }

    public synchronized void close() { try { conn.close(); } catch (SQLException ignored) { } }

    // ── Helpers de lectura ──
    public static String str(ResultSet rs, String col) throws SQLException { return rs.getString(col); }
    public static long lng(ResultSet rs, String col) throws SQLException { return rs.getLong(col); }
    public static int num(ResultSet rs, String col) throws SQLException { return rs.getInt(col); }
    public static boolean bool(ResultSet rs, String col) throws SQLException { return rs.getInt(col) != 0; }
    public static Long nLong(ResultSet rs, String col) throws SQLException {
        long v = rs.getLong(col);
        // getLong returns 0 for SQL NULL, so wasNull is what tells a NULL apart from a real 0.
        return rs.wasNull() ? null : v;
    }
}
