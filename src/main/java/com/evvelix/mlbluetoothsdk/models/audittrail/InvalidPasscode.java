/*
 * Decodes an invalid passcode event. parse keeps the payload, reads bytes 0 to 3 as little-endian
 * seconds into time and dateTime, then maps byte 4 to an MLInvalidPasscodeType.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLInvalidPasscodeType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

@SuppressWarnings({"unused", "SpellCheckingInspection"})
public class InvalidPasscode extends MLAuditTrailEntry implements IAuditTrailEntry {
    public Integer time;

    private byte[] rawBytes;

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.InvalidPasscode.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.InvalidPasscode;
    }

    @Override
    public byte[] getBytes() {
        return rawBytes;
    }

    @SuppressWarnings({"RedundantThrows", "TryFinallyCanBeTryWithResources"})
    @Override
    public void parse(BasicEntry basicEntry) {
        rawBytes = basicEntry.data;

        ByteBuffer buffer = ByteBuffer.wrap(basicEntry.data);
        time = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        // For example, bytes 10 00 00 00 give 16 seconds and a Date of 16000 ms.
        this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0)*1000L));

        // The payload needs at least five bytes here; otherwise data[4] throws
        // ArrayIndexOutOfBoundsException.
        MLInvalidPasscodeType type = findInvalidPasscodeType(basicEntry.data[4]);
        this.setInvalidPasscodeType(type);
    }

    // Scans all constants and returns the first whose getValue() equals the byte. If none does it
    // returns null, which parse stores unchanged.
    private static MLInvalidPasscodeType findInvalidPasscodeType(byte value) {
        for(MLInvalidPasscodeType e : MLInvalidPasscodeType.values()) {
            if(e.getValue() == value)
                return e;
        }
        return null;
    }
}
