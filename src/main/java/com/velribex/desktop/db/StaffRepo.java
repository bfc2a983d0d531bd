/*
 * Reads and writes staff rows for a single owner, fixed at construction. Every statement adds
 * `userEmail = owner`, so rows of other owners are never listed, counted, updated or deleted. map
 * turns each result row into a Staff, treating any nonzero canDiscount as true.
 */
package com.velribex.desktop.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/** CRUD de personal del negocio. */
public final class StaffRepo {
    public static final class Staff {
        public long id;
        public String name = "";
        public int role;            // 0 = dueño
        public String pinHash = "";
        public String pinSalt = "";
        public boolean canDiscount;
        public long createdAt;
    }

    private final Db db;
    private final String owner;

    public StaffRepo(Db db, String owner) { this.db = db; this.owner = owner; }

    private static Staff map(ResultSet rs) throws SQLException {
        Staff s = new Staff();
        s.id = rs.getLong("id");
        s.name = rs.getString("name");
        s.role = rs.getInt("role");
        s.pinHash = rs.getString("pinHash");
        s.pinSalt = rs.getString("pinSalt");
        s.canDiscount = rs.getInt("canDiscount") != 0;
        s.createdAt = rs.getLong("createdAt");
        return s;
    }

    public List<Staff> all() throws SQLException {
        // Sorted by role ascending, so role 0 rows come first, and then by name without regard to
        // case.
        return db.query("SELECT * FROM staff WHERE userEmail = ? ORDER BY role, name COLLATE NOCASE", StaffRepo::map, owner);
    }

    public Staff byId(long id) throws SQLException {
        return db.queryOne("SELECT * FROM staff WHERE id = ? AND userEmail = ?", StaffRepo::map, id, owner);
    }

    public long count() throws SQLException {
        return db.queryLong("SELECT COUNT(*) FROM staff WHERE userEmail = ?", owner);
    }

    public long countOwners() throws SQLException {
        // Counts the rows with role 0 for this owner.
        return db.queryLong("SELECT COUNT(*) FROM staff WHERE userEmail = ? AND role = 0", owner);
    }

    public long insert(Staff s) throws SQLException {
        // A createdAt of 0 means unset and is replaced with the current time. The generated id is
        // written back into s and also returned.
        if (s.createdAt == 0L) s.createdAt = System.currentTimeMillis();
        s.id = db.insert("INSERT INTO staff (userEmail, name, role, pinHash, pinSalt, canDiscount, createdAt) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?)",
                owner, s.name, s.role, s.pinHash, s.pinSalt, s.canDiscount, s.createdAt);
        return s.id;
    }

    public void update(Staff s) throws SQLException {
        // Leaves createdAt and userEmail unchanged; an id that belongs to another owner matches no
        // row.
        db.update("UPDATE staff SET name = ?, role = ?, pinHash = ?, pinSalt = ?, canDiscount = ? "
                + "WHERE id = ? AND userEmail = ?",
                s.name, s.role, s.pinHash, s.pinSalt, s.canDiscount, s.id, owner);
    }

    public void delete(long id) throws SQLException {
        db.update("DELETE FROM staff WHERE id = ? AND userEmail = ?", id, owner);
    }
}
