/*
 * Exercises AuditEntryData and LockCounterData against a new Room database for each test. Their
 * reads answer through callbacks, so each check goes through poll until the background write is
 * visible. The tests cover replacing an audit row that has the same device and counters, order
 * within a device, distinct device IDs, deletion, and a lock counter that is created and then
 * updated.
 */
package com.evvelix.mlbluetoothsdk.database;

import static com.evvelix.mlbluetoothsdk.SdkTestSupport.poll;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;
import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** Rows written through the *Data classes come back from Room as written. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void setUp() {
        // The database is a singleton; destroying it first means each test starts from a new
        // database for the current application.
        DatabaseML.destroyInstance();
        DatabaseML.getDb(RuntimeEnvironment.getApplication());
    }

    private static AuditEntry entry(String deviceId, int firmwareCounter, int logCounter, int eventId) {
        AuditEntry entry = new AuditEntry();
        entry.deviceId = deviceId;
        entry.firmwareCounter = firmwareCounter;
        entry.deviceLogCounter = logCounter;
        entry.eventId = (byte) eventId;
        // The data is the log counter and 0x80, a negative Java byte, so the round trip covers a
        // set sign bit.
        entry.eventData = new byte[]{(byte) logCounter, (byte) 0x80};
        return entry;
    }

    @Test
    public void auditEntriesAreKeptPerDeviceOldestFirstAndDeleted() throws Exception {
        AuditEntryData.insertEntries(Arrays.asList(entry("AAA", 2, 1, 7), entry("AAA", 1, 5, 7), entry("BBB", 1, 1, 8)));
        // Waits until all three rows are stored before the replacing insert.
        poll(AuditEntryData::getAllEntries, l -> l.size() == 3);
        // the same key again replaces the stored row
        AuditEntryData.insertEntries(Arrays.asList(entry("AAA", 1, 5, 9)));
        // AAA keeps two rows, and its first row now carries event 9.
        List<AuditEntry> entries = poll(cb -> AuditEntryData.getEntriesForDevice("AAA", cb),
                l -> l.size() == 2 && l.get(0).eventId == 9);
        // Firmware counter comes before log counter in the ordering: firmware 1 with log 5
        // precedes firmware 2 with log 1.
        assertEquals(5, entries.get(0).deviceLogCounter);
        assertEquals(2, entries.get(1).firmwareCounter);
        assertArrayEquals(new byte[]{5, (byte) 0x80}, entries.get(0).eventData);
        // Compared as sets, since the order of distinct devices is not checked.
        assertEquals(new HashSet<>(Arrays.asList("AAA", "BBB")),
                new HashSet<>(poll(AuditEntryData::getDistinctDevices, l -> true)));

        // Deletes the row with firmware 1, leaving firmware 2 as AAA's only row and two rows in
        // all.
        AuditEntryData.deleteAuditEntry(entries.get(0));
        entries = poll(cb -> AuditEntryData.getEntriesForDevice("AAA", cb), l -> l.size() == 1 && l.get(0).firmwareCounter == 2);
        assertEquals(3 - 1, poll(AuditEntryData::getAllEntries, l -> true).size());
    }

    @Test
    public void lockCounterIsCreatedOnceThenUpdated() throws Exception {
        // The first read for an unknown device answers with a new counter set to 0.
        LockCounter created = poll(cb -> LockCounterData.getLockCounter("LOCK1", cb), c -> true);
        assertEquals(0, created.auditTrailCounter);
        // the new row is stored in the background; wait for it before updating
        LockCounter stored = poll(cb -> LockCounterData.getLockCounter("LOCK1", cb), c -> c.id != 0);

        // Waiting for id != 0 above made sure the row exists before this update by device ID.
        LockCounterData.updateLockCounterAuditTrailIndex("LOCK1", 7);
        LockCounter updated = poll(cb -> LockCounterData.getLockCounter("LOCK1", cb), c -> c.auditTrailCounter == 7);
        // The same ID means the update changed the stored row rather than adding one.
        assertEquals(stored.id, updated.id);
        assertEquals("LOCK1", updated.deviceId);
    }
}
