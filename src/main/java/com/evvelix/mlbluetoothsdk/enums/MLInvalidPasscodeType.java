/*
 * Codes 0x00 to 0x02 tell which passcode kind failed, with Intdeterminite as the third value.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum  MLInvalidPasscodeType {
    MasterOrPrimary ((byte) 0x00),
    Temporary ((byte) 0x01),
    Intdeterminite ((byte) 0x02);

    private byte value;

    private MLInvalidPasscodeType(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }
}
