package com.evvelix.mlbluetoothsdk.utility;

/**
 * Unsigned little-endian reads of short byte arrays (2, 4 or 6 bytes): the first byte is the
 * lowest. For example, {0xF3, 0xA6} gives 42739. A 4-byte value with the top bit set comes back
 * negative from getInt.
 */
public class LittleEndian {

    public static int getInt(byte[] bytes) {
        return (int) getLong(bytes);
    }

    public static long getLong(byte[] bytes) {
        long value = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            value = (value << 8) | (bytes[i] & 0xff);
        }
        return value;
    }
}
