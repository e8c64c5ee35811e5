/*
 * Builds and maintains the SQLite database behind DatabaseML through Room. createOpenHelper wires
 * a RoomOpenHelper delegate that creates, drops, opens and validates the AuditEntry, LockCounter
 * and Encounter tables at schema version 4, and createInvalidationTracker watches those same three
 * tables. clearAllTables empties the three tables, and the three DAO accessors each lazily build
 * one DAO bound to this database instance. The table names and column definitions appear in
 * several places here and must change together, or validation on open reports a mismatch.
 */
package com.evvelix.mlbluetoothsdk.database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evvelix.mlbluetoothsdk.database.dao.AuditEntryDao;
import com.evvelix.mlbluetoothsdk.database.dao.AuditEntryDao_Impl;
import com.evvelix.mlbluetoothsdk.database.dao.EncounterDao;
import com.evvelix.mlbluetoothsdk.database.dao.EncounterDao_Impl;
import com.evvelix.mlbluetoothsdk.database.dao.LockCounterDao;
import com.evvelix.mlbluetoothsdk.database.dao.LockCounterDao_Impl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Room implementation of our DatabaseML class
 **/
public final class DatabaseML_Impl extends DatabaseML {

    /**
     * Cached DAO, created on the first call to auditEntryDao(); volatile so a thread taking the
     * unlocked fast path sees a fully published instance.
     */
    private volatile AuditEntryDao auditEntryDaoInstance;

    /**
     * Cached DAO for lockCounterDao(), published the same way.
     */
    private volatile LockCounterDao lockCounterDaoInstance;

    /**
     * Cached DAO for encounterDao(), published the same way.
     */
    private volatile EncounterDao encounterDaoInstance;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration databaseConfiguration) {
        // Delegate for schema version 4; the two hash strings passed after it are what
        // RoomOpenHelper compares with the identity_hash stored in room_master_table to decide
        // whether the on-disk schema matches.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(databaseConfiguration, new RoomOpenHelper.Delegate(4) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // AuditEntry is keyed by the triple (deviceId, deviceLogCounter, firmwareCounter),
                // so a second row with the same three values conflicts instead of adding a row;
                // eventData is the only nullable column.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `AuditEntry` (`deviceId` TEXT NOT NULL, `deviceLogCounter` INTEGER NOT NULL, `firmwareCounter` INTEGER NOT NULL, `eventId` INTEGER NOT NULL, `eventData` BLOB, PRIMARY KEY(`deviceId`, `deviceLogCounter`, `firmwareCounter`))");
                // LockCounter and Encounter use an autoincrementing id as key, so deviceId is not
                // unique there and may be null.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `LockCounter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT, `auditTrailCounter` INTEGER NOT NULL, `lastCheckedDate` INTEGER NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS `Encounter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT, `longitude` REAL NOT NULL, `latitude` REAL NOT NULL, `batteryLevel` INTEGER NOT NULL, `encounteredOn` TEXT)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // The fixed row id 42 with INSERT OR REPLACE keeps a single identity row,
                // overwritten rather than duplicated if this runs again.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '9433bb7a6fecfe39930535e4951038c8')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                _db.execSQL("DROP TABLE IF EXISTS `AuditEntry`");
                _db.execSQL("DROP TABLE IF EXISTS `LockCounter`");
                _db.execSQL("DROP TABLE IF EXISTS `Encounter`");
                // After the drops, each registered callback is told of the destructive migration;
                // mCallbacks is null when none were registered.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onDestructiveMigration(_db);
                    }
                }
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Stores the opened connection and starts table-change tracking on it before user
                // callbacks run, so those callbacks see a ready database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Removes Room's FTS sync triggers before migration steps alter tables.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // TableInfo.Column takes name, type, NOT NULL flag, primary key position (0 means
                // not in the key) and default; deviceId, deviceLogCounter and firmwareCounter are
                // key positions 1, 2 and 3, matching the PRIMARY KEY order in createAllTables.
                final HashMap<String, TableInfo.Column> _columnsAuditEntry = new HashMap<String, TableInfo.Column>(5);
                _columnsAuditEntry.put("deviceId", new TableInfo.Column("deviceId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAuditEntry.put("deviceLogCounter", new TableInfo.Column("deviceLogCounter", "INTEGER", true, 2, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAuditEntry.put("firmwareCounter", new TableInfo.Column("firmwareCounter", "INTEGER", true, 3, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAuditEntry.put("eventId", new TableInfo.Column("eventId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsAuditEntry.put("eventData", new TableInfo.Column("eventData", "BLOB", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysAuditEntry = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesAuditEntry = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoAuditEntry = new TableInfo("AuditEntry", _columnsAuditEntry, _foreignKeysAuditEntry, _indicesAuditEntry);
                // Reads the real table layout from the database; any difference in columns, types,
                // nullability, key order, foreign keys or indices makes equals fail.
                final TableInfo _existingAuditEntry = TableInfo.read(_db, "AuditEntry");
                // Validation stops at the first mismatching table, checked in the order
                // AuditEntry, LockCounter, Encounter, and the message shows the expected layout
                // next to the one found.
                if (!_infoAuditEntry.equals(_existingAuditEntry)) {
                    return new RoomOpenHelper.ValidationResult(false, "AuditEntry(com.evvelix.mlbluetoothsdk.database.entities.AuditEntry).\n"
                            + " Expected:\n" + _infoAuditEntry + "\n"
                            + " Found:\n" + _existingAuditEntry);
                }
                final HashMap<String, TableInfo.Column> _columnsLockCounter = new HashMap<String, TableInfo.Column>(4);
                _columnsLockCounter.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLockCounter.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLockCounter.put("auditTrailCounter", new TableInfo.Column("auditTrailCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsLockCounter.put("lastCheckedDate", new TableInfo.Column("lastCheckedDate", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysLockCounter = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesLockCounter = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoLockCounter = new TableInfo("LockCounter", _columnsLockCounter, _foreignKeysLockCounter, _indicesLockCounter);
                final TableInfo _existingLockCounter = TableInfo.read(_db, "LockCounter");
                if (!_infoLockCounter.equals(_existingLockCounter)) {
                    return new RoomOpenHelper.ValidationResult(false, "LockCounter(com.evvelix.mlbluetoothsdk.database.entities.LockCounter).\n"
                            + " Expected:\n" + _infoLockCounter + "\n"
                            + " Found:\n" + _existingLockCounter);
                }
                final HashMap<String, TableInfo.Column> _columnsEncounter = new HashMap<String, TableInfo.Column>(6);
                _columnsEncounter.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEncounter.put("deviceId", new TableInfo.Column("deviceId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEncounter.put("longitude", new TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEncounter.put("latitude", new TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEncounter.put("batteryLevel", new TableInfo.Column("batteryLevel", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
                _columnsEncounter.put("encounteredOn", new TableInfo.Column("encounteredOn", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
                final HashSet<TableInfo.ForeignKey> _foreignKeysEncounter = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesEncounter = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoEncounter = new TableInfo("Encounter", _columnsEncounter, _foreignKeysEncounter, _indicesEncounter);
                final TableInfo _existingEncounter = TableInfo.read(_db, "Encounter");
                if (!_infoEncounter.equals(_existingEncounter)) {
                    return new RoomOpenHelper.ValidationResult(false, "Encounter(com.evvelix.mlbluetoothsdk.database.entities.Encounter).\n"
                            + " Expected:\n" + _infoEncounter + "\n"
                            + " Found:\n" + _existingEncounter);
                }
                // Reached only when all three tables match.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "9433bb7a6fecfe39930535e4951038c8", "29893bb75066d3102f93793d9657b8cc");
        // The database file name comes from the configuration, and the callback above receives the
        // create, open and migrate events.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(databaseConfiguration.context).name(databaseConfiguration.name).callback(_openCallback).build();
        final SupportSQLiteOpenHelper _helper = databaseConfiguration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no FTS shadow tables or views, so only the three
        // entity tables are observed for changes.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "AuditEntry","LockCounter","Encounter");
    }

    @Override
    public void clearAllTables() {
        // Fails fast on the main thread, since the deletes, checkpoint and VACUUM below all block
        // on disk work.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // All three deletes share one transaction, so a failure part way leaves every table as
            // it was.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `AuditEntry`");
            _db.execSQL("DELETE FROM `LockCounter`");
            _db.execSQL("DELETE FROM `Encounter`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs after the transaction ends, whether or not it succeeded; the cursor is closed
            // at once because only the checkpoint's side effect is wanted.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open on this connection.
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public AuditEntryDao auditEntryDao() {
        // Fast path without locking once the DAO exists; the second null check inside the lock
        // stops two racing threads from each creating one.
        if (auditEntryDaoInstance != null) {
            return auditEntryDaoInstance;
        }

        synchronized(this) {
            if(auditEntryDaoInstance == null) {
                auditEntryDaoInstance = new AuditEntryDao_Impl(this);
            }
            return auditEntryDaoInstance;
        }
    }

    @Override
    public LockCounterDao lockCounterDao() {
        // Same double-checked creation as auditEntryDao(), guarded by the same lock.
        if (lockCounterDaoInstance != null) {
            return lockCounterDaoInstance;
        }

        synchronized(this) {
            if(lockCounterDaoInstance == null) {
                lockCounterDaoInstance = new LockCounterDao_Impl(this);
            }
            return lockCounterDaoInstance;
        }
    }

    @Override
    public EncounterDao encounterDao() {
        // Same double-checked creation as auditEntryDao(), guarded by the same lock.
        if (encounterDaoInstance != null) {
            return encounterDaoInstance;
        }

        synchronized(this) {
            if(encounterDaoInstance == null) {
                encounterDaoInstance = new EncounterDao_Impl(this);
            }
            return encounterDaoInstance;
        }
    }
}
