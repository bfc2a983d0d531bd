/*
 * Stores counter notes in the notes table, scoped to the owner email read from the settings. add
 * and update both pass the text through clean and treat a negative reminder time as 0, meaning no
 * reminder. Queries turn rows into Note objects through map.
 */
package com.velribex.desktop.service;

import com.velribex.desktop.db.Db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Las notas del mostrador: recados con color y, si se quiere, una hora de recordatorio.
 */
public final class NoteService {

    /** Colores de las notas y sus nombres. */
    public static final String[] COLORS       = {"#FEF08A", "#BBF7D0", "#BFDBFE", "#FBCFE8", "#FED7AA"};
    /**
     * Read by index alongside COLORS, so both arrays must keep the same length and order.
     */
    public static final String[] COLOR_NAMES  = {"Amarilla", "Verde", "Celeste", "Rosada", "Naranja"};

    private final AppServices app;

    /** Una nota (remindAt = 0: sin recordatorio). */
    public static final class Note {
        public long id;
        public String text = "";
        /** Índice a {@link #COLORS}. */
        public int color;
        public long remindAt;
        public long createdAt;
        public String createdBy;
        public String syncId;

        /**
         * floorMod keeps any stored value inside the palette: 7 gives index 2, and -1 gives index
         * 4.
         */
        public String colorHex() { return COLORS[Math.floorMod(color, COLORS.length)]; }
    }

    NoteService(AppServices app) { this.app = app; }

    /**
     * Read from the settings on every call.
     */
    private String owner() { return app.settings.ownerEmail(); }

    /** Las que no están hechas: primero las que tienen recordatorio, la más próxima arriba. */
    public List<Note> active() throws SQLException {
        // Notes with a reminder come first, soonest first; the rest follow, newest first.
        return app.db.query(
                "SELECT * FROM notes WHERE userEmail = ? AND done = 0 "
                        + "ORDER BY CASE WHEN remindAt > 0 THEN 0 ELSE 1 END, remindAt, createdAt DESC",
                NoteService::map, owner());
    }

    public Note byId(long id) throws SQLException {
        // Looks up by id alone, without the owner filter that active uses.
        return app.db.queryOne("SELECT * FROM notes WHERE id = ?", NoteService::map, id);
    }

    public long add(String text, int color, long remindAt) throws SQLException {
        String t = clean(text);
        // New notes start not done. The color index is stored as given and only wrapped into range
        // when read through colorHex.
        return app.db.insert(
                "INSERT INTO notes (userEmail, text, color, remindAt, done, createdAt, createdBy) "
                        + "VALUES (?, ?, ?, ?, 0, ?, ?)",
                owner(), t, color, Math.max(0L, remindAt), System.currentTimeMillis(), app.actorName());
    }

    public void update(long id, String text, int color, long remindAt) throws SQLException {
        // Only text, color and reminder change; done, createdAt and createdBy keep their values.
        app.db.update("UPDATE notes SET text = ?, color = ?, remindAt = ? WHERE id = ?",
                clean(text), color, Math.max(0L, remindAt), id);
    }

    /** Borrado definitivo. */
    public void remove(long id) throws SQLException {
        app.db.update("DELETE FROM notes WHERE id = ?", id);
    }

    private static String clean(String text) {
        // Text is trimmed before the empty check, so text that is only whitespace is rejected.
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) throw new UserException("Escribe la nota.");
        // Máximo 500 caracteres.
        if (t.length() > 500) t = t.substring(0, 500);
        return t;
    }

    private static Note map(ResultSet rs) throws SQLException {
        // The done and userEmail columns are not copied into the Note.
        Note n = new Note();
        n.id = Db.lng(rs, "id");
        n.text = Db.str(rs, "text");
        n.color = Db.num(rs, "color");
        n.remindAt = Db.lng(rs, "remindAt");
        n.createdAt = Db.lng(rs, "createdAt");
        n.createdBy = Db.str(rs, "createdBy");
        n.syncId = Db.str(rs, "syncId");
        return n;
    }
}
