package com.evvelix.mlbluetoothsdk.database.dao;

import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;

import com.evvelix.mlbluetoothsdk.database.entities.Encounter;

import java.util.List;

@Dao
public interface EncounterDao {
    @Query("SELECT * FROM Encounter")
    List<Encounter> getAllEncounters();

    /**
     * An id of 0 lets the database pick the next id.
     */
    @Insert
    void insertEncounter(Encounter encounter);

    @Delete
    void delete(Encounter encounter);
}
