/*
 * Keeps one counter row per lock, holding an audit trail counter and the last time it was checked.
 * Rows are read, inserted and updated by device id.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.Query;

import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;

@Dao
public interface LockCounterDao {
    /**
     * Null when the device has no row.
     */
    @Query("SELECT * FROM LockCounter WHERE deviceId = :deviceId LIMIT 1")
    LockCounter getCounterForDevice(String deviceId);

    /**
     * Uses Room's default conflict strategy, which aborts the insert on a key clash.
     */
    @Insert
    void insertLockCounter(LockCounter lockCounter);

    /**
     * Updates every row of the device.
     */
    @Query("UPDATE LockCounter SET auditTrailCounter = :auditTrailCounter, lastCheckedDate = :lastCheckedDate WHERE deviceId = :deviceId")
    void updateLockCounterForDeviceId(String deviceId, int auditTrailCounter, long lastCheckedDate);
}
