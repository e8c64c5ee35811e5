package com.evvelix.mlbluetoothsdk.bluetoothscanner;

import java.util.Arrays;

/**
 * The 6-byte session nonce, a little-endian counter that both sides advance by one per message.
 * For example, FF FF 00 00 00 00 advances to 00 00 01 00 00 00; all FF wraps to all zero.
 */
public class Nonce {

    private final byte[] bytes;

    public Nonce(byte[] value) {
        bytes = Arrays.copyOf(value, 6);
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    public void advance() {
        for (int i = 0; i < bytes.length; i++) {
            if (++bytes[i] != 0) {
                break;
            }
        }
    }
}
