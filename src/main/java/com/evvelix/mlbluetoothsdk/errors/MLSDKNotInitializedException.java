/*
 * Checked exception whose fixed message says the SDK must be initialized first.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLSDKNotInitializedException extends Exception {
    @Override
    public String getMessage() {
        return "You must init the SDK before using this command";
    }
}
