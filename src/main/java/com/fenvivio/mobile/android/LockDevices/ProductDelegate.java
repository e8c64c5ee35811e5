/*
 * Turns SDK product events into state updates for the web view. Connect, disconnect, failed
 * connect, awake and asleep each send the matching LockDeviceStateEnum code for the product's
 * device id. Firmware, product-data and audit events, and broadcast states other than awake and
 * asleep, are only recorded to Crashlytics. EvveLixBluetooth.init attaches a new instance to each
 * MLProduct it builds.
 */
package com.fenvivio.mobile.android.LockDevices;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLProductDelegate;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.MLBroadcastState;
import com.evvelix.mlbluetoothsdk.models.MLFirmwareUpdateStatus;
import com.evvelix.mlbluetoothsdk.models.audittrail.MLAuditTrailEntry;

public class ProductDelegate implements IMLProductDelegate {
    @Override
    public void didConnect(MLProduct mlProduct) {
        LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, mlProduct.deviceId, LockDevices.LockDeviceStateEnum.Connected);
    }

    @Override
    public void didDisconnect(MLProduct mlProduct) {
        LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, mlProduct.deviceId, LockDevices.LockDeviceStateEnum.Disconnected);
    }

    @Override
    public void didFailToConnect(MLProduct mlProduct, Exception e) {
        // The failure is both recorded and forwarded to the web view as ConnectionError.
        FirebaseCrashlytics.getInstance().recordException(new Exception(
                "W/" + getClass().getSimpleName() + ": didFailToConnect: " + e.getMessage()));
        LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, mlProduct.deviceId, LockDevices.LockDeviceStateEnum.ConnectionError);
    }

    @Override
    public void didChangeState(MLProduct mlProduct, MLBroadcastState mlBroadcastState) {
        switch (mlBroadcastState) {
            case awake:
                LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, mlProduct.deviceId, LockDevices.LockDeviceStateEnum.Awake);
                break;
            case asleep:
                LockDevices.sendLockDeviceStateUpdate(LockDevices.LockDeviceType.EvveLixBluetooth, mlProduct.deviceId, LockDevices.LockDeviceStateEnum.Asleep);
                break;
            case firmwareUpdate:
                FirebaseCrashlytics.getInstance().recordException(new Exception(
                        "D/" + getClass().getSimpleName() + ": didChangeState: firmwareUpdate"));
                break;
            default:
                FirebaseCrashlytics.getInstance().recordException(new Exception(
                        "D/" + getClass().getSimpleName() + ": didChangeState: unknown state"));
                break;
        }
    }

    /**
     * The status object is not read; only the fact that the event happened is recorded.
     */
    @Override
    public void firmwareUpdateStatusUpdate(MLProduct mlProduct, MLFirmwareUpdateStatus mlFirmwareUpdateStatus) {
        FirebaseCrashlytics.getInstance().recordException(new Exception(
                "D/" + getClass().getSimpleName() + ": firmwareUpdateStatusUpdate"));
    }

    @Override
    public void shouldUpdateProductData(MLProduct mlProduct) {
        FirebaseCrashlytics.getInstance().recordException(new Exception(
                "D/" + getClass().getSimpleName() + ": shouldUpdateProductData"));
    }

    @Override
    public void didUploadAuditEntries(MLProduct mlProduct, MLAuditTrailEntry[] mlAuditTrailEntries) {
        FirebaseCrashlytics.getInstance().recordException(new Exception(
                "D/" + getClass().getSimpleName() + ": didUploadAuditEntries"));
    }
}
