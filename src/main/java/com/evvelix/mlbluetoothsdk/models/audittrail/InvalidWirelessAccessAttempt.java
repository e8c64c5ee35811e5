/*
 * Decodes an invalid wireless access event. parse keeps the payload, takes bytes 0 to 3 as
 * little-endian seconds for dateTime and maps byte 4 to an MLInvalidAccessType. For every type
 * except UnauthenticatedUser it also tries to read bytes 5 to 8 as userId.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;
import com.evvelix.mlbluetoothsdk.enums.MLInvalidAccessType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * InvalidWirelessAccessAttempt class including rawBytes byte[]; sets dateTime, invalidAccessType and userId
 */

public class InvalidWirelessAccessAttempt extends MLAuditTrailEntry implements IAuditTrailEntry {
    private byte[] rawBytes;

    @Override
    public byte getEventId() {
        return AuditTrailEntryType.InvalidWirelessAccessAttempt.getValue();
    }

    @Override
    public AuditTrailEntryType getType() {
        return AuditTrailEntryType.InvalidWirelessAccessAttempt;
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
        buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        this.setDateTime(new Date(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(0) * 1000L));

        // Reading data[4] needs at least five bytes. A byte that matches no constant stores null.
        MLInvalidAccessType type = findInvalidAccessType(basicEntry.data[4]);
        this.setInvalidAccessType(type);

        // Compares against the inherited field that was just set. A null type is not equal to
        // UnauthenticatedUser, so it also goes on to the userId read.
        if (invalidAccessType != MLInvalidAccessType.UnauthenticatedUser) {
            try {
                // With fewer than nine bytes getInt(5) throws. The catch then leaves userId as it
                // was, which is null on a new entry.
                this.setUserId(buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(5));
            } catch (Exception ignore) {
                // Ignored
            }
        }
    }

    private static MLInvalidAccessType findInvalidAccessType(byte value) {
        for (MLInvalidAccessType e : MLInvalidAccessType.values()) {
            if (e.getValue() == value)
                return e;
        }
        return null;
    }
}
