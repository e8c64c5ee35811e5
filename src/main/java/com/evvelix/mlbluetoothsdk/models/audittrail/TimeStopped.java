/*
 * Decodes a time-stopped record, whose only field is a little-endian seconds timestamp in bytes
 * 0-3, kept both as the raw int and as a Date; the raw array is kept for getBytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The type Time stopped. */
public class TimeStopped extends MLAuditTrailEntry implements IAuditTrailEntry {
    /** The Time. */
    public Integer time;

    private byte[] rawData;

    @Override
    public void parse(BasicEntry entry) {
        rawData = entry.data;

        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        // The array needs at least 4 bytes; a shorter one makes getInt throw
        // IndexOutOfBoundsException.
        time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        setDateTime(new java.util.Date((long) wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));
    }

    @Override
    public byte[] getBytes() {
        return rawData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.TimeStopped.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.TimeStopped;
    }
}
