/*
 * Decodes an automatic shackle relock audit event. parse stores the payload array and, only when
 * it is non-empty, reads a little-endian seconds count from bytes 0 to 3.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

@SuppressWarnings("ALL")
public class AutomaticRelockShackle extends MLAuditTrailEntry implements IAuditTrailEntry {
    public Integer time;
    private byte[] rawBytes;

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.AutomaticRelockShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.AutomaticRelockShackle;
    }

    @Override
    public byte[] getBytes() {
        return rawBytes;
    }

    @Override
    public void parse(BasicEntry basicEntry) {
        // Stores the same array reference, so getBytes returns the caller's array, not a copy.
        rawBytes = basicEntry.data;

        if (basicEntry.data.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(basicEntry.data);
            time = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Seconds times 1000L gives milliseconds since the epoch as a long, which Date
            // expects.
            this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000L));
        }
    }
}
