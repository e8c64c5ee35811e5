/*
 * Decodes an initiated firmware update event. parse keeps the payload, takes bytes 0 to 3 as
 * little-endian seconds for time and dateTime, then bytes 4 to 7 as userId and 8 to 11 as
 * firmwareVersion.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

@SuppressWarnings("all")
public class FirmwareUpdateInitiated extends MLAuditTrailEntry implements IAuditTrailEntry {
    public Integer time;

    private byte[] rawBytes;

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.FirmwareUpdateInitiated.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.FirmwareUpdateInitiated;
    }

    @Override
    public byte[] getBytes() {
        return rawBytes;
    }

    @SuppressWarnings({"RedundantThrows", "TryFinallyCanBeTryWithResources"})
    @Override
    public void parse(BasicEntry basicEntry) {
        rawBytes = basicEntry.data;

        // All three reads are absolute getInt calls, which need a twelve-byte payload and leave
        // the position at 0.
        ByteBuffer buffer = ByteBuffer.wrap(basicEntry.data);
        time = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // The 1000L turns seconds into long milliseconds for Date.
        this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0)*1000L));

        this.setUserId(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(4));
        this.setFirmwareVersion(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(8));
    }

    /**
     * Returns null until parse has run.
     */
    public Integer getTime() {
        return time;
    }
}
