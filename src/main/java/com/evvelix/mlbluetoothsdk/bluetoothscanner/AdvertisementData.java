package com.evvelix.mlbluetoothsdk.bluetoothscanner;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * Parses raw advertisement bytes into records of length, type and data. A length of 0 ends the
 * data (the rest is padding); a record running past the end is cut there. Types the SDK does not
 * read are skipped, and a later record of a type replaces an earlier one.
 */
public class AdvertisementData {

    private final Map<AdvertisementType, AdvertisementRecord> records = new EnumMap<>(AdvertisementType.class);

    public AdvertisementData(byte[] raw) {
        int i = 0;
        while (raw != null && i + 1 < raw.length) {
            int length = raw[i] & 0xff;
            if (length == 0) {
                break;
            }
            AdvertisementType type = AdvertisementType.fromCode(raw[i + 1]);
            int end = Math.min(i + 1 + length, raw.length);
            if (type != null) {
                records.put(type, new AdvertisementRecord(type, Arrays.copyOfRange(raw, i + 2, end)));
            }
            i += 1 + length;
        }
    }

    public Map<AdvertisementType, AdvertisementRecord> getRecords() {
        return records;
    }
}
