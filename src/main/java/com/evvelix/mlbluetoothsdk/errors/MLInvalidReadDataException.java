/*
 * Checked exception for decrypted read data that lacks a state value, optionally carrying the
 * offending bytes.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLInvalidReadDataException extends Exception {

    /**
     * Starts null; assign the bytes after construction to include them in the message.
     */
    public byte[] data;

    public MLInvalidReadDataException() {
        this.data = null;
    }

    @Override
    public String getMessage() {
        // Null or empty data gives the "empty" message. Otherwise the bytes are decoded with the
        // platform default charset and appended.
        if (this.data != null && this.data.length > 0) {
            return "Invalid read data Exception: decrypted data missing state value: " + new String(this.data);
        }else {
            return "Invalid read data Exception: decrypted data is empty";
        }
    }
}
