/*
 * Checked exception whose message is fixed text, however it was constructed.
 */
package com.evvelix.mlbluetoothsdk.errors;

public class MLBluetoothCommunicationFailedException extends Exception {
    @Override
    public String getMessage() {
        return "Bluetooth Communication Failed";
    }
}
