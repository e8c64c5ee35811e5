/*
 * Checked exception with a fixed message saying the memory area cannot be written.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLCannotWriteException extends Exception {
    @Override
    public String getMessage() {
        return "You cannot write to this memory area";
    }
}
