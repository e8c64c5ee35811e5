/*
 * Decodes a closed-shackle audit event. parse keeps the payload and reads bytes 0 to 3 as
 * little-endian seconds into time and dateTime.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

@SuppressWarnings("all")
public class ClosedShackle extends MLAuditTrailEntry implements IAuditTrailEntry {
    public Integer time;
    private byte[] rawBytes;

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.ClosedShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.ClosedShackle;
    }

    @Override
    public byte[] getBytes() {
        return rawBytes;
    }

    @SuppressWarnings({"RedundantThrows", "TryFinallyCanBeTryWithResources"})
    @Override
    public void parse(BasicEntry basicEntry) {
        rawBytes = basicEntry.data;

        // This needs at least four payload bytes. Unlike the Opened variants, there is no
        // empty-array guard here.
        ByteBuffer buffer = ByteBuffer.wrap(basicEntry.data);
        time = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // For example, bytes 3C 00 00 00 give 60 seconds, which becomes Date(60000).
        this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0)*1000L));
    }
}
