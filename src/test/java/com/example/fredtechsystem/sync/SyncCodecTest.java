/*
 * Checks the sync layer's schema migrations and merge rules without any network. One test upgrades
 * an in-memory SQLite database shaped like version 26 through the 26→27, 27→28 and 28→29 scripts
 * in order. The other tests feed small maps built by row to SyncCodec's merge, conversion and id
 * rules.
 */
package com.example.fredtechsystem.sync;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class SyncCodecTest {

    /**
     * Arguments alternate key and value, and null values are allowed. An odd-length list fails
     * with an index error on its last key.
     */
    private static Map<String, Object> row(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    @Test
    void aVersion26DatabaseUpgradesThroughEveryMigration() throws Exception {
        // The in-memory database exists only while this connection is open.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite::memory:"); Statement st = c.createStatement()) {
            for (String t : List.of("products", "customers", "staff", "credit_notes", "stock_movements")) {
                st.execute("CREATE TABLE `" + t + "` (id INTEGER PRIMARY KEY, userEmail TEXT)");
            }
            st.execute("CREATE TABLE invoices (id INTEGER PRIMARY KEY, userEmail TEXT, sequential INTEGER)");
            st.execute("CREATE TABLE credit_note_items (id INTEGER PRIMARY KEY)");
            // One row that exists before the migrations must come out with syncDirty 1.
            st.execute("INSERT INTO products (userEmail) VALUES ('dueno@demo.ec')");
            List<String> sql = new ArrayList<>(SyncSchema.migration26To27());
            sql.addAll(SyncSchema.migration27To28());
            sql.addAll(SyncSchema.migration28To29());
            for (String q : sql) st.execute(q);
            try (ResultSet rs = st.executeQuery("SELECT syncDirty FROM products")) {
                assertTrue(rs.next());
                assertEquals(1, rs.getInt(1));
            }
            // Runs on empty tables only to prove that the three tables and their syncId columns
            // exist.
            st.execute("SELECT o.syncId, i.syncId, n.syncId FROM restaurant_orders o, order_items i, notes n");
        }
    }

    @Test
    void monotonicColumnsNeverGoBackAndDirtyRowsKeepTheirValues() {
        Map<String, Object> local = row("kitchenStatus", 2L, "note", "sin sal", "quantity", 1L);
        Map<String, Object> older = row("kitchenStatus", 1L, "note", "sin sal", "quantity", 3L);
        // The local row is not dirty. kitchenStatus 1 is behind the local 2 and is dropped, note
        // is equal, and quantity 3 differs, so only quantity is returned. For a dirty row nothing
        // is returned.
        assertEquals(row("quantity", 3L), SyncCodec.monotonicMerge(local, older, SyncCodec.ITEM_MONOTONIC, false));
        assertTrue(SyncCodec.monotonicMerge(local, older, SyncCodec.ITEM_MONOTONIC, true).isEmpty());
        Map<String, Object> ahead = row("kitchenStatus", 3L, "note", "con sal");
        // Even for a dirty row, a monotonic column that moves forward (2 to 3) is taken, while the
        // changed note is not.
        assertEquals(row("kitchenStatus", 3L), SyncCodec.monotonicMerge(local, ahead, SyncCodec.ITEM_MONOTONIC, true));
        // Same value in another number type is no change.
        assertTrue(SyncCodec.monotonicMerge(row("paid", 1L), row("paid", true), SyncCodec.ITEM_MONOTONIC, false).isEmpty());
    }

    @Test
    void invoicesTakeAnnulmentFromAnyDeviceAndTheRestFromTheirOwn() {
        Map<String, Object> local = row("status", 0L, "annulReason", null, "totalCents", 500L, "sriStatus", 1L);
        Map<String, Object> remote = row("status", 1L, "annulReason", "Error", "totalCents", 500L, "sriStatus", 3L);
        // With the flag true only the annulment fields are taken; with false sriStatus 1→3 is
        // taken as well. The equal totalCents never appears.
        assertEquals(row("status", 1L, "annulReason", "Error"), SyncCodec.invoiceRemoteUpdate(local, remote, true));
        assertEquals(row("status", 1L, "annulReason", "Error", "sriStatus", 3L), SyncCodec.invoiceRemoteUpdate(local, remote, false));
        // An annulled invoice is never brought back.
        Map<String, Object> annulled = row("status", 1L, "annulReason", "Error");
        assertTrue(SyncCodec.invoiceRemoteUpdate(annulled, row("status", 0L, "annulReason", null), false).isEmpty());
        // Another device only pushes the annulment of an invoice it did not issue.
        assertEquals(Set.of("status", "annulReason"), SyncCodec.invoicePushDoc(remote, false).keySet());
    }

    @Test
    void rowsAndDocsKeepOnlyPortableColumns() {
        Map<String, Object> doc = SyncCodec.toDoc(SyncSchema.PRODUCTS,
                row("id", 7L, "userEmail", "a@b.ec", "stock", 4L, "name", "Arroz", "syncId", "s1", "syncDirty", 1L));
        assertEquals(row("name", "Arroz", "syncId", "s1"), doc);
        doc.put("w", "pc1");
        // toRow keeps only names in the given column set, so syncId and the extra w key are
        // dropped.
        assertEquals(row("name", "Arroz"), SyncCodec.toRow(SyncSchema.PRODUCTS, doc, Set.of("id", "name", "stock")));
        // itemToDoc drops the row id and the named parent key column.
        assertEquals(row("quantity", 2L), SyncCodec.itemToDoc(row("id", 1L, "invoiceId", 9L, "quantity", 2L), "invoiceId"));
    }

    @Test
    void devicesAgreeOnIdsAndEmissionPoints() {
        // The remote id is adopted when it sorts before the local one or when there is no local
        // id; a null remote id is not adopted.
        assertTrue(SyncCodec.adoptRemoteId("b", "a"));
        assertFalse(SyncCodec.adoptRemoteId("a", "b"));
        assertTrue(SyncCodec.adoptRemoteId(null, "a"));
        assertFalse(SyncCodec.adoptRemoteId("a", null));
        // The next emission point after the taken 001 and 002 is 003.
        assertEquals("003", SyncCodec.nextPtoEmi(Set.of("001", "002")));
        // A null or empty owner counts as this PC's own.
        assertTrue(SyncCodec.isMine(null, "pc1") && SyncCodec.isMine("", "pc1") && SyncCodec.isMine("pc1", "pc1"));
        assertFalse(SyncCodec.isMine("pc2", "pc1"));
        assertEquals(12L, SyncCodec.asLong("12"));
        // Text that does not parse reads as 0 instead of throwing.
        assertEquals(0L, SyncCodec.asLong("x"));
        assertTrue(SyncCodec.asBool(1L) && SyncCodec.asBool("true") && !SyncCodec.asBool(null));
    }
}
