/*
 * Master is 0x00 and every other kind takes its own single bit (0x01, 0x02, 0x04, 0x08).
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum  MLPasscodeUnlockType {
    Master ((byte) 0x00),
    Primary ((byte) 0x01),
    Temporary ((byte) 0x02),
    Secondary ((byte) 0x04),
    Demo ((byte) 0x08);

    private byte value;

    private MLPasscodeUnlockType(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }
}
