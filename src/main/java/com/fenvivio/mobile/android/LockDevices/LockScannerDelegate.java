/*
 * Starts scanning once Bluetooth is ready and answers the SDK's per-device questions by looking
 * the id up in the registry. productForDevice hands back that lock's MLProduct, and shouldConnect
 * agrees only for registered locks that have one. Scan and Bluetooth failures are only recorded to
 * Crashlytics.
 */
package com.fenvivio.mobile.android.LockDevices;

import android.bluetooth.le.ScanCallback;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLProduct;

/**
 * Scanner callbacks from the Master Lock SDK. They read the static EvveLixBluetooth.mlbSdk and
 * look devices up in the LockDevices registry.
 */
public class LockScannerDelegate implements IMLLockScannerDelegate {

    /**
     * Set only by bluetoothReady after the SDK and scanner exist; EvveLixBluetooth.init reads it
     * to decide whether to start scanning itself.
     */
    public boolean isScannerReady = false;

    @Override
    public void bluetoothReady() {
        // After cleanup the static SDK is null, so a late callback returns without marking the
        // scanner ready.
        if (EvveLixBluetooth.mlbSdk == null || EvveLixBluetooth.mlbSdk.scanner == null) {
            return;
        }
        this.isScannerReady = true;

        // Skipping startScanning while a scan is running avoids starting the same scan twice.
        if (!EvveLixBluetooth.mlbSdk.scanner.isScanning) {
            EvveLixBluetooth.mlbSdk.startScanning();
        }
    }

    @Override
    public void bluetoothFailedWithDisconnectCode(String deviceId, int code) {
        FirebaseCrashlytics.getInstance().recordException(new Exception(
                "D/" + LockScannerDelegate.class.getSimpleName() + ": " + deviceId + " bluetoothFailedWithDisconnectCode: " + code));
    }


    @Override
    public void didDiscoverDevice(String deviceId) {
    }

    @Override
    public void onScanFailed(int errorCode) {
        // Codes other than the four named ScanCallback constants keep UNKNOWN REASON, and the
        // number is always appended, so a code of 99 reads UNKNOWN REASON (99).
        String reason = "UNKNOWN REASON";
        switch (errorCode) {
            case ScanCallback.SCAN_FAILED_FEATURE_UNSUPPORTED: reason = "SCAN_FAILED_FEATURE_UNSUPPORTED"; break;
            case ScanCallback.SCAN_FAILED_INTERNAL_ERROR: reason = "SCAN_FAILED_INTERNAL_ERROR"; break;
            case ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED: reason = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED"; break;
            case ScanCallback.SCAN_FAILED_ALREADY_STARTED: reason = "SCAN_FAILED_ALREADY_STARTED"; break;
        }

        FirebaseCrashlytics.getInstance().recordException(new Exception(
                "D/" + LockScannerDelegate.class.getSimpleName() + ": onScanFailed: " + reason + " (" + errorCode + ")"));
    }

    @Override
    public MLProduct productForDevice(String deviceId) {
        // Null for ids not registered as a EvveLixBluetooth device.
        ILockDevice lockDevice = LockDevices.DeviceForId(LockDevices.LockDeviceType.EvveLixBluetooth, deviceId);
        if (lockDevice != null) {
            return ((EvveLixBluetooth)lockDevice).getMlProduct();
        }

        return null;
    }

    @Override
    public boolean shouldConnect(String deviceId, int rssi) {
        // rssi is not used; the answer depends only on registration and on init having built the
        // product.
        ILockDevice lockDevice = LockDevices.DeviceForId(LockDevices.LockDeviceType.EvveLixBluetooth, deviceId);
        if (lockDevice != null) {
            return ((EvveLixBluetooth)lockDevice).getMlProduct() != null;
        }

        return false;
    }
}
