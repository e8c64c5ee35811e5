package com.fenvivio.mobile.android.LockDevices;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLProduct;

/**
 * Scanner callbacks from the Master Lock SDK. They read the static EvveLixBluetooth.mlbSdk and
 * look devices up in the LockDevices registry.
 */
public class LockScannerDelegate implements IMLLockScannerDelegate {

    public boolean isScannerReady = false;

    @Override
    public void bluetoothReady() {
        // After cleanup mlbSdk is null, so a late callback does nothing and the flag stays false.
        if (EvveLixBluetooth.mlbSdk == null || EvveLixBluetooth.mlbSdk.scanner == null) {
            return;
        }
        this.isScannerReady = true;

        // Avoids starting a second scan while one is running.
        if (!EvveLixBluetooth.mlbSdk.scanner.isScanning) {
            EvveLixBluetooth.mlbSdk.startScanning();
        }
    }

    @Override
    public void bluetoothFailedWithDisconnectCode(String s, int i) {
        FirebaseCrashlytics.getInstance().recordException(new Exception(
                "D/" + LockScannerDelegate.class.getSimpleName() + ": " + s + " bluetoothFailedWithDisconnectCode: " + i));
    }


    @Override
    public void didDiscoverDevice(String s) {
    }

    @Override
    public void onScanFailed(int i) {
        String str = "UNKNOWN REASON";
        // Codes follow the Android ScanCallback SCAN_FAILED_* constants. Any other value is
        // labeled unknown.
        switch (i) {
            case 4: str = "SCAN_FAILED_FEATURE_UNSUPPORTED"; break;
            case 3: str = "SCAN_FAILED_INTERNAL_ERROR"; break;
            case 2: str = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED"; break;
            case 1: str = "SCAN_FAILED_ALREADY_STARTED"; break;
        }

        FirebaseCrashlytics.getInstance().recordException(new Exception(
                "D/" + LockScannerDelegate.class.getSimpleName() + ": onScanFailed: " + str + " (" + i + ")"));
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
    public boolean shouldConnect(String deviceId, int i) {
        // Connect only to registered devices whose init got as far as creating the MLProduct.
        ILockDevice lockDevice = LockDevices.DeviceForId(LockDevices.LockDeviceType.EvveLixBluetooth, deviceId);
        if (lockDevice != null) {
            return ((EvveLixBluetooth)lockDevice).getMlProduct() != null;
        }

        return false;
    }
}
