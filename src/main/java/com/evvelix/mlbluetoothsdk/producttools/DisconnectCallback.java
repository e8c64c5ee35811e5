package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

// Ignores the result of the disconnect issued during a firmware update
final class DisconnectCallback implements MLCommandCallback {
    /**
     * Empty body, so disconnect errors never reach the firmware status.
     */
    @Override
    public final void result(Object obj, Exception ex) {
    }
}
