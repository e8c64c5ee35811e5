/*
 * Decodes a time-written record from three little-endian ints: the entry time in bytes 0-3, a user
 * id in 4-7 and the newly written time in 8-11, with both times in seconds and converted to Dates.
 * The array must hold at least 12 bytes, or getInt throws IndexOutOfBoundsException.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The type Time written. */
public class TimeWritten extends MLAuditTrailEntry implements IAuditTrailEntry {
    /** The Time. */
    public Integer time;

    private byte[] rawData;

    /** Instantiates a new Time written. */
    public TimeWritten()
    {
        super();

    }

    @Override
    public void parse(BasicEntry entry) {
        rawData = entry.data;

        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);

        time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        setDateTime(new java.util.Date((long) wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));

        setUserId(wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(4));

        // Same seconds-to-milliseconds step as the entry time; for example, 60 becomes a Date
        // 60,000 ms after the epoch.
        setNewTime(new java.util.Date((long) wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(8) * 1000));
    }

    @Override
    public byte[] getBytes() {
        return rawData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.TimeWritten.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.TimeWritten;
    }
}
