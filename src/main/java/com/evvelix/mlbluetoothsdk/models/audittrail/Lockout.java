/*
 * Decodes a lockout audit event. parse stores the payload array and reads its first four bytes as
 * a little-endian seconds count into time and dateTime.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

@SuppressWarnings("SpellCheckingInspection")
public class Lockout extends MLAuditTrailEntry implements IAuditTrailEntry {
    public Integer time;
    private byte[] rawBytes;

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.Lockout;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.Lockout.getValue();
    }

    @Override
    public byte[] getBytes() {
        return rawBytes;
    }

    @Override
    public void parse(BasicEntry basicEntry) {
        rawBytes = basicEntry.data;

        // The payload must hold at least four bytes, otherwise getInt(0) throws
        // IndexOutOfBoundsException.
        ByteBuffer buffer = ByteBuffer.wrap(basicEntry.data);
        time = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // For example, bytes 3C 00 00 00 give 60 seconds and Date(60000).
        this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0)*1000L));
    }
}
