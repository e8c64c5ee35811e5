/*
 * Decodes an opened audit event. parse keeps the payload and, when it is non-empty, reads bytes 0
 * to 3 as little-endian seconds into time and dateTime.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Opened class including time int and rawBytes byte[]
 */

public class Opened extends MLAuditTrailEntry implements IAuditTrailEntry {
    /**
     * A primitive int, so it reads 0 rather than null when an empty payload skips decoding.
     * Protected so subclasses can reach it.
     */
    protected int time;
    protected byte[] rawBytes;

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.Opened.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.Opened;
    }

    @Override
    public byte[] getBytes() {
        return rawBytes;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void parse(BasicEntry basicEntry) {
        rawBytes = basicEntry.data;

        // An empty payload leaves dateTime null and time at 0, but rawBytes still points to the
        // empty array.
        if (basicEntry.data.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(basicEntry.data);
            time = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // For example, bytes 10 00 00 00 give 16 seconds, and 1000L keeps the millisecond
            // product in long range.
            this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000L));
        }
    }
}
