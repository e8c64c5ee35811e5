/*
 * Checked exception whose fixed message points to the Access Profile when a session cannot start.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLCouldNotStartSessionError extends Exception {
    @Override
    public String getMessage() {
        return "Could not start session with Lock, check your Access Profile";
    }
}
