/*
 * Reads and writes cached audit entries through the database it is built with. Writes run in a
 * transaction, so a list is stored or removed as a whole. Reads take a pooled query, bind the
 * device id if any, and turn each cursor row into a new AuditEntry. The cursor is closed and the
 * query released afterwards.
 */
package com.evvelix.mlbluetoothsdk.database.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evvelix.mlbluetoothsdk.database.entities.AuditEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Room implementation of AuditEntryDao. Rows are keyed by deviceId, deviceLogCounter and
 * firmwareCounter.
 */
public final class AuditEntryDao_Impl implements AuditEntryDao {
    private final RoomDatabase __db;

    /**
     * Builds the insert statement and binds each entry of a list in turn.
     */
    private final EntityInsertionAdapter<AuditEntry> __insertionAdapterOfAuditEntry;

    private final EntityDeletionOrUpdateAdapter<AuditEntry> __deletionAdapterOfAuditEntry;

    public AuditEntryDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfAuditEntry = new EntityInsertionAdapter<AuditEntry>(__db) {
            @Override
            public String createQuery() {
                // Placeholder order matches the bind indices 1 to 5. OR REPLACE is how an entry
                // read again overwrites the stored row.
                return "INSERT OR REPLACE INTO `AuditEntry` (`deviceId`,`deviceLogCounter`,`firmwareCounter`,`eventId`,`eventData`) VALUES (?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AuditEntry value) {
                // deviceId is NOT NULL in the table, so a null id fails the insert.
                if (value.deviceId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.deviceId);
                }
                stmt.bindLong(2, value.deviceLogCounter);
                stmt.bindLong(3, value.firmwareCounter);
                // eventId is a byte, widened with sign, so 0x80 is stored as -128; queryEntries
                // casts it back to the byte 0x80.
                stmt.bindLong(4, value.eventId);
                if (value.eventData == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindBlob(5, value.eventData);
                }
            }
        };
        // Binds only the three key columns, so eventId and eventData of the passed entry play no
        // part in what is deleted.
        this.__deletionAdapterOfAuditEntry = new EntityDeletionOrUpdateAdapter<AuditEntry>(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM `AuditEntry` WHERE `deviceId` = ? AND `deviceLogCounter` = ? AND `firmwareCounter` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, AuditEntry value) {
                if (value.deviceId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.deviceId);
                }
                stmt.bindLong(2, value.deviceLogCounter);
                stmt.bindLong(3, value.firmwareCounter);
            }
        };
    }

    @Override
    public void insertAll(final List<AuditEntry> entries) {
        __db.assertNotSuspendingTransaction();
        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // whole list back.
        __db.beginTransaction();
        try {
            __insertionAdapterOfAuditEntry.insert(entries);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final AuditEntry entry) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // An entry whose key has no row deletes nothing and raises no error.
            __deletionAdapterOfAuditEntry.handle(entry);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<AuditEntry> getAllEntries() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AuditEntry", 0);
        return queryEntries(_statement);
    }

    @Override
    public List<AuditEntry> getEntriesForDevice(final String deviceId) {
        // The text and order match the interface query: firmware counter first, then log counter
        // within it.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM AuditEntry WHERE deviceId = ? ORDER BY firmwareCounter, deviceLogCounter", 1);
        // SQL's deviceId = NULL is never true, so a null id returns an empty list.
        if (deviceId == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, deviceId);
        }
        return queryEntries(_statement);
    }

    @Override
    public List<String> getDeviceIdList() {
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT DISTINCT deviceId FROM AuditEntry", 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            final List<String> _result = new ArrayList<String>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                // A NULL id comes back as null rather than as a string.
                _result.add(_cursor.isNull(0) ? null : _cursor.getString(0));
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    /**
     * Shared by both entry queries, which both select every column.
     */
    private List<AuditEntry> queryEntries(RoomSQLiteQuery _statement) {
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
            // Indexes are looked up by name once per query, so column order in the table does not
            // matter; a missing column throws.
            final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceId");
            final int _cursorIndexOfDeviceLogCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "deviceLogCounter");
            final int _cursorIndexOfFirmwareCounter = CursorUtil.getColumnIndexOrThrow(_cursor, "firmwareCounter");
            final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
            final int _cursorIndexOfEventData = CursorUtil.getColumnIndexOrThrow(_cursor, "eventData");
            final List<AuditEntry> _result = new ArrayList<AuditEntry>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final AuditEntry _item = new AuditEntry();
                _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
                _item.deviceLogCounter = _cursor.getInt(_cursorIndexOfDeviceLogCounter);
                _item.firmwareCounter = _cursor.getInt(_cursorIndexOfFirmwareCounter);
                // Reading as short and casting to byte undoes the sign widening from the insert.
                _item.eventId = (byte) _cursor.getShort(_cursorIndexOfEventId);
                _item.eventData = _cursor.getBlob(_cursorIndexOfEventData);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
