/*
 * Holds one audit event: two counters, an event id byte and raw event bytes.
 */
package com.evvelix.mlbluetoothsdk.database.entities;

public class AuditEntry {
    public int firmwareCounter;
    public byte eventId;
    public byte[] eventData;
    public int deviceLogCounter;
    public String deviceId;
}
