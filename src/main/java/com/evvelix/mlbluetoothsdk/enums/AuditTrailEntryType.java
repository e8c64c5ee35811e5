/*
 * Maps each kind of audit trail event to the one-byte code that identifies it. The codes run from
 * 0x01 to 0x13 with no gaps.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum AuditTrailEntryType {
    FirmwareUpdateInitiated ((byte) 0x01),
    FirmwareUpdateCompleted ((byte) 0x02),
    TimeStopped ((byte) 0x03),
    TimeWritten ((byte) 0x04),
    InvalidWirelessAccessAttempt ((byte) 0x05),
    InvalidPasscode ((byte) 0x06),
    WirelessUnlock ((byte) 0x07),
    PasscodeUnlock ((byte) 0x08),
    Opened ((byte) 0x09),
    Closed ((byte) 0x0a),
    AutomaticRelock ((byte) 0x0b),
    WirelessUnlockShackle ((byte) 0x0c),
    PasscodeUnlockShackle ((byte) 0x0d),
    OpenedShackle ((byte) 0x0e),
    ClosedShackle ((byte) 0x0f),
    AutomaticRelockShackle ((byte) 0x10),
    DemoModeEnabled ((byte) 0x11),
    DemoModeDisabled ((byte) 0x12),
    Lockout ((byte) 0x13);

    /**
     * The code is fixed per constant, and getValue returns it unchanged, so comparing a raw byte
     * with getValue() tells you the type.
     */
    private final byte value;

    private AuditTrailEntryType(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }
}
