/*
 * Checked exception whose fixed message says the connected lock lacks the requested function.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLHardwareDoesNotSupport extends Exception {
    @Override
    public String getMessage() {
        return "The lock you're trying to connect to does not support the function you asked for.";
    }
}
