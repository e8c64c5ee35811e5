/*
 * Maps named lock settings to numeric codes. The codes skip 0x0a to 0x0c, 0x0e and 0x10 to 0x11,
 * while SecondaryPasscode1 to 5 run without gaps from 0x13 to 0x17.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum SettingType {
    FirmwareCounter(0x07),
    PublicConfigurationCounter(0x08),
    PrimaryPasscodeCounter(0x09),
    UnlockTimeout(0x0d),
    PrimaryPasscode(0x0f),
    SecondaryPasscodeCounter(0x12),
    SecondaryPasscode1(0x13),
    SecondaryPasscode2(0x14),
    SecondaryPasscode3(0x15),
    SecondaryPasscode4(0x16),
    SecondaryPasscode5(0x17);

    private final int value;

    private SettingType(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }
}
