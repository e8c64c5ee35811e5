/*
 * Decodes a shackle passcode-unlock record: a little-endian seconds timestamp in bytes 0-3, an
 * unlock-type byte at 4, and an unlock-time byte at 5 that is read only when the entry reports a
 * data length of 6. The raw array is kept for getBytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLPasscodeUnlockType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The type Passcode unlock shackle.
 */
public class PasscodeUnlockShackle extends MLAuditTrailEntry implements IAuditTrailEntry {

    /**
     * The Time.
     */
    public Integer time;

    private byte[] rawData;

    /**
     * Instantiates a new Passcode unlock shackle.
     */
    public PasscodeUnlockShackle()
    {
        super();


    }

    @Override
    public void parse(BasicEntry entry) {
        rawData = entry.data;

        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);

        time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // The seconds are widened to long before scaling by 1000, so the millisecond value cannot
        // overflow int.
        setDateTime(new java.util.Date((long) wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));

        setPasscodeUnlockType(typeFromValue(entry.data[4]));

        // Any other length leaves the unlock time unset, even if byte 5 exists.
        if(entry.dataLength == 6) {
            setUnlockTime((int)entry.data[5]);
        }
    }

    /**
     * Returns null for a type byte that matches no enum value.
     */
    private static MLPasscodeUnlockType typeFromValue(byte value) {
        for (MLPasscodeUnlockType entryType : MLPasscodeUnlockType.values()) {
            if (entryType.getValue() == value) {
                return entryType;
            }
        }
        return null;
    }

    @Override
    public byte[] getBytes() {
        return rawData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.PasscodeUnlockShackle.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.PasscodeUnlockShackle;
    }
}
