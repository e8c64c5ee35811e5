package com.evvelix.mlbluetoothsdk.bluetoothscanner;

/**
 * Advertisement record types the SDK reads. UUID128 covers both the incomplete (0x06) and the
 * complete (0x07) list of 128-bit service UUIDs.
 */
public enum AdvertisementType {
    UUID128((byte) 0x06, (byte) 0x07),
    MANUFACTURER_SPECIFIC_DATA((byte) 0xFF);

    private final byte[] codes;

    AdvertisementType(byte... codes) {
        this.codes = codes;
    }

    /**
     * Null for a type the SDK does not read.
     */
    public static AdvertisementType fromCode(byte code) {
        for (AdvertisementType type : values()) {
            for (byte c : type.codes) {
                if (c == code) {
                    return type;
                }
            }
        }
        return null;
    }
}
