package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

/**
 * BasicEntry class including auditIndex int, eventType {@link AuditTrailEntryType}, dataLength int, and data byte[]
 */

public class BasicEntry {
    public int auditIndex;
    public AuditTrailEntryType eventType;
    /**
     * The parse methods read data.length, not dataLength.
     */
    public int dataLength;
    public byte[] data;
}
