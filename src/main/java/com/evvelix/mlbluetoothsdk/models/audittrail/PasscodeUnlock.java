/*
 * Decodes a passcode-unlock audit record from its bytes: a little-endian seconds timestamp in
 * bytes 0-3, an unlock-type byte at 4, then type-specific bytes chosen by type and, for Secondary,
 * by record length. The raw array is kept for getBytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLPasscodeUnlockType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The type Passcode unlock. */
public class PasscodeUnlock extends MLAuditTrailEntry implements IAuditTrailEntry {
    /** The Time. */
    public Integer time;

    private byte[] rawData;

    /** Instantiates a new Passcode unlock. */
    public PasscodeUnlock()
    {
        super();


    }

    @Override
    public void parse(BasicEntry entry) {
        rawData = entry.data;

        ByteBuffer wrapped = ByteBuffer.wrap(entry.data);

        time = wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // The int is widened to long before multiplying by 1000, so 2,000,000,000 seconds becomes
        // 2,000,000,000,000 ms instead of overflowing int.
        setDateTime(new java.util.Date((long) wrapped.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000));

        setPasscodeUnlockType(typeFromValue(entry.data[4]));
        MLPasscodeUnlockType type = passcodeUnlockType;

        if(type == MLPasscodeUnlockType.Temporary)
        {
            // Masking with 0xff reads the counter as 0 to 255, so 0xC8 gives 200 rather than -56.
            setCounterValue(entry.data[5] & 0xff);
            setUnlockTime((int)entry.data[9]);
        }
        else if(type == MLPasscodeUnlockType.Secondary)
        {
            // A 6-byte Secondary record carries only the index; a 7-byte one puts an unlock time
            // before it; any other length sets neither.
            if(entry.data.length == 6)
            {
                setSecondaryPasscodeIndex((int)entry.data[5]);
            }
            else if(entry.data.length == 7)
            {
                setUnlockTime((int)entry.data[5]);
                setSecondaryPasscodeIndex((int)entry.data[6]);
            }
        }
        else
        {
            setUnlockTime((int)entry.data[5]);
        }
    }

    /**
     * Linear scan of the enum values; returns null when none matches the byte.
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
        // Returns the same array passed to parse, or null if parse has not run.
        return rawData;
    }

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.PasscodeUnlock.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.PasscodeUnlock;
    }
}
