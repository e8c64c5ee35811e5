/*
 * Checked exception that returns the caller-supplied text as its message. The message held by
 * Exception itself stays unset.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLInputIncorrectException extends Exception {
    private String message;

    public MLInputIncorrectException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
