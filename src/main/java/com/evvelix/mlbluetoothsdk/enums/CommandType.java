/*
 * Assigns each lock command a numeric code. Codes 0 to 22 run without gaps, and a separate group
 * sits at 251 to 255, at the top of the byte range.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum CommandType {
    Disconnect(0),
    KeepAlive(1),
    WriteAuthenticatedMemory(2),
    ReadMemory(3),
    WriteMemory(4),
    ReadPrimaryLockState(5),
    ReadBatteryLevel(6),
    ReadTemperature(7),
    UnlockPrimaryLock(8),
    ReadTime(9),
    WriteTime(10),
    NudgeTime(11),
    ReadAuditTrail(12),
    ReadAuditTrailEventIndex(13),
    ReadSecondaryLockState(14),
    UnlockSecondaryLock(15),
    ClearSecondaryPasscode(16),
    ClearAllSecondaryPasscodes(17),
    EnableDemoMode(18),
    DisableDemoMode(19),
    WriteAuthenticatedMemory32(20),
    ReadMemory32(21),
    WriteMemory32(22),
    DisableGPS(251),
    ReceiveAuditEvents(252),
    ResetKeys(253),
    EnableTelemetry(254),
    FWUpdate(255);

    /**
     * Kept as an int so codes above 127 stay positive; cast to a signed byte, 255 would read as
     * -1.
     */
    private final int value;

    private CommandType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
