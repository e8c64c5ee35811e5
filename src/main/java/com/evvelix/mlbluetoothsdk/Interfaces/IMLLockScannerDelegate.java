package com.evvelix.mlbluetoothsdk.Interfaces;

import com.evvelix.mlbluetoothsdk.MLProduct;

/**
 * Scanner events. Device ids are the base-36 strings of ClientDevice.getDeviceIdString.
 */
public interface IMLLockScannerDelegate {
    void bluetoothReady();

    void bluetoothFailedWithDisconnectCode(String deviceId, int code);

    void didDiscoverDevice(String deviceId);

    void onScanFailed(int errorCode);

    /**
     * The product to drive for this device, or null when the app does not know it.
     */
    MLProduct productForDevice(String deviceId);

    boolean shouldConnect(String deviceId, int rssi);
}
