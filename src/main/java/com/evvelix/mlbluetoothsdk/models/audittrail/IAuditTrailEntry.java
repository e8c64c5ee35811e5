/*
 * Defines what each audit-trail event class provides: its type and event id byte, decoding from a
 * BasicEntry, and its raw bytes.
 */
package com.evvelix.mlbluetoothsdk.models.audittrail;

import com.evvelix.mlbluetoothsdk.enums.AuditTrailEntryType;

@SuppressWarnings("unused")
public interface IAuditTrailEntry {
    AuditTrailEntryType getType();
    byte getEventId();
    byte[] getBytes();
    void parse(BasicEntry basicEntry);
    void setFirmwareCounter(int value);
    void setEventIndex(int value);
}
