/*
 * Gives each reason for an invalid access a one-byte code. The codes run 0x00 to 0x06 in
 * declaration order, so each code equals its ordinal.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLInvalidAccessType {
    UnauthenticatedUser((byte) 0x00),
    InvalidSessiontime((byte) 0x01),
    Replay((byte) 0x02),
    UnauthenticatedCommand((byte) 0x03),
    InvalidAuthenticatedCommandTime((byte) 0x04),
    NotPermitted((byte) 0x05),
    NotScheduled((byte) 0x06);

    private byte value;

    private MLInvalidAccessType(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }
}
