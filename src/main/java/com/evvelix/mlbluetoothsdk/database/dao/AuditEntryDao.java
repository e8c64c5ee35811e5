package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;

import java.util.List;

@Dao
public interface AuditEntryDao {
    @Query("SELECT * FROM AuditEntry")
    List<AuditEntry> getAllEntries();

    @Query("SELECT DISTINCT deviceId FROM AuditEntry")
    List<String> getDeviceIdList();

    /**
     * Oldest first: by firmware counter, then by the lock's log counter.
     */
    @Query("SELECT * FROM AuditEntry WHERE deviceId = :deviceId ORDER BY firmwareCounter, deviceLogCounter")
    List<AuditEntry> getEntriesForDevice(String deviceId);

    /**
     * An entry read again replaces the stored one with the same key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AuditEntry> entries);

    @Delete
    void delete(AuditEntry entry);
}
