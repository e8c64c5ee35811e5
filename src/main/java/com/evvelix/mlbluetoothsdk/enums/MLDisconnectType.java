/*
 * Disconnect options work as bit flags: Both is 0x03, the OR of PreventAdvertising 0x01 and
 * ClearKeypad 0x02.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLDisconnectType {
    None((byte) 0x00),
    PreventAdvertising((byte) 0x01),
    ClearKeypad((byte) 0x02),
    Both((byte) 0x03);


    private byte value;

    private MLDisconnectType(byte value) {
        this.value = value;
    }

    public final byte getValue() {
        return value;
    }
}
