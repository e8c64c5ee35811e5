/*
 * Mutable per-device record that pairs an audit trail counter with a last-checked value held as a
 * long.
 */
package com.evvelix.mlbluetoothsdk.database.entities;

public class LockCounter {
    public int id;
    public String deviceId;
    public int auditTrailCounter;
    public long lastCheckedDate;

    @Override
    public String toString() {
        // Puts every field on one bracketed line, with no separator between fields except spaces.
        return "LockCounter ["
                + "id: " +  this.id
                + " deviceId: " + this.deviceId
                + " auditTrailCounter: " + this.auditTrailCounter
                + " lastCheckedDate: " + this.lastCheckedDate
                + "]";
    }
}
