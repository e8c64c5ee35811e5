/*
 * Wraps one Bluetooth lock for the LockDevices registry. The constructor reads the lock's access
 * profile and firmware version from JSON, and init builds the shared SDK and this lock's MLProduct
 * with its delegates. open unlocks and then disconnects, and cleanup stops the shared SDK. State
 * changes reach the web view through LockDevices.sendLockDeviceStateUpdate, both from the
 * keep-alive callback here and from ProductDelegate. init must run before open does anything,
 * since mlProduct stays null until then.
 */
package com.fenvivio.mobile.android.LockDevices;

import android.content.Context;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.fenvivio.mobile.android.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One registered lock. The SDK instance is static and shared: each init stops and replaces it, and
 * each cleanup stops and clears it for every device.
 */
public class EvveLixBluetooth implements ILockDevice {
    /**
     * Passed to unlockPrimaryLock as the relock time, in seconds.
     */
    private static final int LOCK_RELOCK_TIME_SECONDS = 5;

    /**
     * Public so LockScannerDelegate can reach it; null before the first init and after any
     * cleanup.
     */
    public static MLBluetoothSDK mlbSdk;

    public Context context;

    private String deviceId;
    @Override
    public String getDeviceId() {
        return deviceId;
    }

    private MLProduct mlProduct;
    public MLProduct getMlProduct() {
        return mlProduct;
    }

    /**
     * This field and firmwareVersion come only from the constructor's JSON and are passed
     * unchanged to the MLProduct built in init.
     */
    private String accessProfile;
    private int firmwareVersion;

    public EvveLixBluetooth(Context context, String deviceId, JSONObject data) {
        this.context = context;
        this.deviceId = deviceId;

        // If accessProfile is missing, the exception also skips firmwareVersion, so the product is
        // later built with a null profile and version 0; the error is recorded, not thrown.
        try {
            this.accessProfile = data.getString("accessProfile");
            this.firmwareVersion = data.getInt("firmwareVersion");
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void init() {
        try {
            // Replaces any SDK built by an earlier device, which is stopped first.
            cleanup();
            // The license key is read from the string resources of the context given to the
            // constructor.
            mlbSdk = new MLBluetoothSDK(context.getString(R.string.ML_BT_SDK_LICENSE), context);

            mlbSdk.setLockScannerDelegate(new LockScannerDelegate());

            mlProduct = new MLProduct(deviceId, accessProfile, firmwareVersion);
            // Must follow the product's creation above: addKeepAliveCallback assigns onto
            // mlProduct and would fail on null.
            addKeepAliveCallback();
            mlProduct.delegate = new ProductDelegate();
            mlProduct.autoDisconnect = false;

            // Starts scanning right away only if this delegate already reports the scanner ready
            // and no scan is running; bluetoothReady checks the SDK again itself.
            if (((LockScannerDelegate)mlbSdk.getLockScannerDelegate()).isScannerReady && !mlbSdk.scanner.isScanning) {
                mlbSdk.getLockScannerDelegate().bluetoothReady();
            }
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * On each keep-alive, reads the primary lock state and reports it; isOpen is tested first, so
     * a lock that is open and unlocked reports Open, and anything neither open nor unlocked
     * reports Locked.
     */
    private void addKeepAliveCallback() {
        mlProduct.keepAliveCallback = (result, error) -> {
            mlProduct.readPrimaryLockState((mlLockState, e) -> {
                if (mlLockState != null) {
                    if (mlLockState.isOpen) {
                        LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, mlProduct.deviceId, LockDevices.LockDeviceStateEnum.Open);
                    } else if (mlLockState.isUnlocked) {
                        LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, mlProduct.deviceId, LockDevices.LockDeviceStateEnum.Unlocked);
                    } else {
                        LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, mlProduct.deviceId, LockDevices.LockDeviceStateEnum.Locked);
                    }
                }

                // Checked apart from the state, so a call that returns both a state and an error
                // reports the state and also records the error.
                if (e != null) {
                    FirebaseCrashlytics.getInstance().recordException(new Exception(
                            "W/" + EvveLixBluetooth.class.getSimpleName() + ": readPrimaryLockState error: "
                                    + e.getMessage()));
                }
            });
        };
    }

    @Override
    public void cleanup() {
        if (mlbSdk != null) {
            // Scanning is stopped before the SDK itself; a second cleanup, from this or any other
            // device, finds null and does nothing.
            if (mlbSdk.scanner != null && mlbSdk.scanner.isScanning) {
                mlbSdk.stopScanning();
            }
            mlbSdk.stopSDK();

            mlbSdk = null;
        }
    }

    @Override
    public void open() {
        // Does nothing before init, while mlProduct is still null.
        if (mlProduct != null) {
            // The lock is disconnected after every unlock attempt, whether or not the unlock
            // failed.
            mlProduct.unlockPrimaryLock(
                    LOCK_RELOCK_TIME_SECONDS,
                    (mlUnlock, unlockError) -> mlProduct.disconnect(
                            MLDisconnectType.None,
                            (mlDisconnect, disconnectError) -> {
                                // Unlocked is reported only when both the unlock and the
                                // disconnect succeeded; otherwise each error that occurred is
                                // recorded and no state is sent.
                                if (unlockError == null && disconnectError == null) {
                                    LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, deviceId, LockDevices.LockDeviceStateEnum.Unlocked);
                                } else {
                                    if (unlockError != null) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception(
                                                "W/" + EvveLixBluetooth.class.getSimpleName() + ": unlockPrimaryLock error: " + unlockError.getMessage()));
                                    }

                                    if (disconnectError != null) {
                                        FirebaseCrashlytics.getInstance().recordException(new Exception(
                                                "W/" + EvveLixBluetooth.class.getSimpleName() + ": disconnect error: " + disconnectError.getMessage()));
                                    }
                                }
                            }));
        }
    }

    @Override
    public int getDeviceType() {
        return LockDevices.LockDeviceType.EvveLixBluetooth;
    }
}
