package com.evvelix.mlbluetoothsdk.bluetoothscanner;

/**
 * One advertisement record: its type and the data after the type byte.
 */
public class AdvertisementRecord {

    private final AdvertisementType type;
    private final byte[] data;

    public AdvertisementRecord(AdvertisementType type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    public AdvertisementType getType() {
        return type;
    }

    public byte[] getData() {
        return data;
    }
}
