/*
 * Decodes an opened-shackle audit event. parse keeps the payload array and, only when it is
 * non-empty, reads bytes 0 to 3 as a little-endian seconds count.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

@SuppressWarnings("unused")
public class OpenedShackle extends MLAuditTrailEntry implements IAuditTrailEntry {
    /**
     * Boxed, so it stays null when parse sees an empty payload.
     */
    public Integer time;
    private byte[] rawBytes;

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.OpenedShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.OpenedShackle;
    }

    @Override
    public byte[] getBytes() {
        return rawBytes;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void parse(BasicEntry basicEntry) {
        rawBytes = basicEntry.data;

        // This guard skips decoding only for a zero-length array.
        if (basicEntry.data.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(basicEntry.data);
            time = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            // Seconds times 1000L gives the long milliseconds that Date takes.
            this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000L));
        }
    }
}
