/*
 * Decodes a wireless-unlock record: a little-endian seconds timestamp in bytes 0-3, a
 * little-endian user id in 4-7 and, only when the entry reports 9 data bytes, an unlock-time byte
 * at index 8. The raw array is kept for getBytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The type Wireless unlock. */
public class WirelessUnlock extends MLAuditTrailEntry implements IAuditTrailEntry {
    /** The Time. */
    public Integer time;

    private byte[] rawData;

    /** Instantiates a new Wireless unlock. */
    public WirelessUnlock()
    {
        super();


    }

    @Override
    public void parse(BasicEntry entry) {
        rawData = entry.data;

        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);
        time = wrapped.order(ByteOrder.LITTLE_ENDIAN). getInt(0);
        setDateTime(new java.util.Date((long) wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));

        setUserId(wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(4));

        // An 8-byte record has no unlock-time byte, so that value is left unset.
        if(entry.dataLength == 9)
        {
            setUnlockTime((int)entry.data[8]);
        }
    }

    @Override
    public byte[] getBytes() {
        // Returns the array passed to parse, so it is null before parse is called.
        return rawData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.WirelessUnlock.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.WirelessUnlock;
    }
}
