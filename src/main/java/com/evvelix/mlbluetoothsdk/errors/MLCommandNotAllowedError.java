/*
 * Checked exception whose fixed message blames the license for refusing the command.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLCommandNotAllowedError extends Exception {
    @Override
    public String getMessage() {
        return "Your license does not allow this command.";
    }
}
