/*
 * Decodes an automatic-relock audit event. parse keeps the payload array and, when the array is
 * non-empty, reads bytes 0 to 3 as a little-endian count of seconds into time and dateTime.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

@SuppressWarnings("unused")
public class AutomaticRelock extends MLAuditTrailEntry implements IAuditTrailEntry {
    /**
     * Stays null if parse is given an empty payload.
     */
    public Integer time;
    private byte[] rawBytes;

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.AutomaticRelock.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.AutomaticRelock;
    }

    @Override
    public byte[] getBytes() {
        return rawBytes;
    }

    @SuppressWarnings("RedundantThrows")
    @Override
    public void parse(BasicEntry basicEntry) {
        rawBytes = basicEntry.data;

        if (basicEntry.data.length > 0) {
            ByteBuffer buffer = ByteBuffer.wrap(basicEntry.data);
            // For example, bytes 10 00 00 00 give 16. Multiplying by 1000L makes the millisecond
            // product a long, so it cannot wrap around as an int.
            time = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
            this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000L));
        }
    }
}
