/*
 * Holds the SDK's single Room database, which exposes DAOs for audit entries, encounters and lock
 * counters. getDb builds it lazily on first call under the class lock and returns the same object
 * afterward. destroyInstance closes it, so the next getDb builds a fresh one. peekInstance returns
 * the current object without building one, so it is null until getDb has run or after
 * destroyInstance. Registered migrations upgrade older stored schemas.
 */
package com.evvelix.mlbluetoothsdk.database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.evvelix.mlbluetoothsdk.database.dao.AuditEntryDao;
import com.evvelix.mlbluetoothsdk.database.dao.EncounterDao;
import com.evvelix.mlbluetoothsdk.database.dao.LockCounterDao;

public abstract class DatabaseML extends RoomDatabase
{
    private static DatabaseML instance = null;

    public abstract AuditEntryDao auditEntryDao();

    public abstract EncounterDao encounterDao();

    public abstract LockCounterDao lockCounterDao();

    public static synchronized DatabaseML getDb(Context context)
    {
        if(instance == null)
        {
            // Only the context from the first call is used; later calls ignore their argument.
            // When no registered migration covers a version step, fallbackToDestructiveMigration
            // makes Room drop and recreate the tables instead of failing to open.
            instance = Room
                .databaseBuilder(context, DatabaseML.class, "dataML.zad")
                .addMigrations(migration1To2, migration2To4)
                .fallbackToDestructiveMigration() // Just catch all calls as a failsafe
                .build();
        }

        return instance;
    }

    /**
     * Provide a peek inside the instance of the database, can be null
     * @return Possibly null {@link DatabaseML}
     */
    static DatabaseML peekInstance()
    {
        return instance;
    }

    public static synchronized void destroyInstance()
    {
        // Closes the database and clears the reference. The next getDb builds a new instance.
        if (instance != null) {
            instance.close();
        }
        instance = null;
    }

    private static final Migration migration1To2 = new Migration(1, 2)
      {
        @Override
        public void migrate(SupportSQLiteDatabase database){
            // Existing audit rows are deleted before the NOT NULL columns are added, so no old
            // entry survives carrying default counters of 0.
            database.execSQL("DELETE FROM AuditEntry");
            database.execSQL("ALTER TABLE AuditEntry ADD COLUMN firmwareCounter INTEGER NOT NULL DEFAULT 0");
            database.execSQL("ALTER TABLE AuditEntry ADD COLUMN deviceLogCounter INTEGER NOT NULL DEFAULT 0");
            database.execSQL("CREATE TABLE Encounter (id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, deviceId TEXT, longitude REAL NOT NULL DEFAULT 0, latitude REAL NOT NULL DEFAULT 0, batteryLevel INTEGER NOT NULL DEFAULT 0,encounteredOn TEXT)");
        }
    };

    // Migrate from version 2 to 4 recreates the AuditEntry table using a composite primary key
    private static final Migration migration2To4 = new Migration(2, 4)
    {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // The table is dropped rather than altered because SQLite cannot change a primary key
            // in place, so every stored audit entry is lost in this step.
            database.execSQL("DROP TABLE IF EXISTS AuditEntry");

            // The composite key makes each deviceId and counter pair unique, so one device can
            // store many entries as long as their counter pairs differ.
            database.execSQL("CREATE TABLE IF NOT EXISTS `AuditEntry` (" +
                    "`deviceId` TEXT NOT NULL, " +
                    "`deviceLogCounter` INTEGER NOT NULL, " +
                    "`firmwareCounter` INTEGER NOT NULL, " +
                    "`eventId` INTEGER NOT NULL, " +
                    "`eventData` BLOB, " +
                    "PRIMARY KEY(`deviceId`, `deviceLogCounter`, `firmwareCounter`)" +
                    ")");
        }
    };
}
