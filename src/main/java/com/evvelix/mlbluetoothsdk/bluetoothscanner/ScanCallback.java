package com.evvelix.mlbluetoothsdk.bluetoothscanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.Interfaces.IMLLockScannerDelegate;
import com.evvelix.mlbluetoothsdk.MLBluetoothSDK;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.commands.Disconnect;
import com.evvelix.mlbluetoothsdk.commands.KeepAlive;
import com.evvelix.mlbluetoothsdk.commands.StartSession;
import com.evvelix.mlbluetoothsdk.errors.MLBluetoothCommunicationFailedException;
import com.evvelix.mlbluetoothsdk.errors.MLCouldNotStartSessionError;
import com.evvelix.mlbluetoothsdk.producttools.ProductManager;
import com.evvelix.mlbluetoothsdk.producttools.TemporaryMemoryMap;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

/**
 * The SDK's transport. A scan result that advertises a lock becomes a ClientDevice; if the
 * delegate has a product for it and wants it, GATT is connected, notifications of the advertised
 * service's characteristic are switched on and StartSession runs. Once the session stands, the
 * product gets its ProductManager and memory map, and commands run one at a time: the manager
 * picks the next command, it is executed, and the lock's notified reply goes to its completion.
 */
public class ScanCallback extends android.bluetooth.le.ScanCallback {

    private static final String TAG = "ScanCallback";
    // Client characteristic configuration descriptor, written to switch notifications on.
    private static final UUID NOTIFY_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final MLBluetoothSDK sdk;
    private final IMLLockScannerDelegate delegate;

    public ScanCallback(MLBluetoothSDK sdk, IMLLockScannerDelegate delegate) {
        this.sdk = sdk;
        this.delegate = delegate;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        if (result == null || result.getScanRecord() == null) {
            return;
        }
        ClientDevice device = new ClientDevice(result.getDevice(), result.getScanRecord());
        // bluetoothDevice stays null unless the manufacturer data has the lock's layout.
        if (device.bluetoothDevice == null || !ClientDevice.isValidProduct(device.serviceUUID.toString())) {
            return;
        }
        Scanner scanner = sdk.scanner;
        // A device already in the map is being handled; null means the scanner is gone.
        if (scanner == null || !Boolean.FALSE.equals(scanner.currentDevicesContains(device))) {
            return;
        }

        String deviceId = device.getDeviceIdString();
        delegate.didDiscoverDevice(deviceId);
        MLProduct product = delegate.productForDevice(deviceId);
        if (product == null || !delegate.shouldConnect(deviceId, result.getRssi())) {
            return;
        }

        product.firmwareVersion = device.firmwareVersion;
        scanner.currentDevices.put(device.deviceId, device);
        device.isConnecting = true;
        device.gatt = device.bluetoothDevice.connectGatt(sdk.getApplicationContext(), false,
                new GattCallback(device, product), BluetoothDevice.TRANSPORT_LE);
        if (device.gatt == null) {
            // Not started; a later advertisement tries again.
            scanner.remove(device);
        }
    }

    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        for (ScanResult result : results) {
            onScanResult(0, result);
        }
    }

    @Override
    public void onScanFailed(int errorCode) {
        delegate.onScanFailed(errorCode);
    }

    /**
     * One connection to one lock.
     */
    private class GattCallback extends BluetoothGattCallback {

        private final ClientDevice device;
        private final MLProduct product;
        // Set once a failure is reported, so the disconnect that follows does not report again.
        private boolean failureReported;

        GattCallback(ClientDevice device, MLProduct product) {
            this.device = device;
            this.product = product;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                device.gatt = gatt;
                device.isConnecting = false;
                device.isConnected = true;
                gatt.discoverServices();
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }

            boolean hadSession = device.hasSession;
            device.isConnecting = false;
            device.isConnected = false;
            device.hasSession = false;
            device.isWriting = false;
            product.isConnected = false;
            gatt.close();
            if (sdk.scanner != null) {
                sdk.scanner.remove(device);
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                delegate.bluetoothFailedWithDisconnectCode(device.getDeviceIdString(), status);
            }

            // A command still waiting for its reply will get none.
            BaseCommand command = product.currentCommand;
            product.currentCommand = null;
            if (command != null && !command.bluetoothSuccess && command.callback != null) {
                command.callback.result(null, new MLBluetoothCommunicationFailedException());
            }

            if (hadSession) {
                product.delegate.didDisconnect(product);
            } else {
                fail(new MLBluetoothCommunicationFailedException());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(device.serviceUUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null || service.getCharacteristics().isEmpty()) {
                fail(new MLCouldNotStartSessionError());
                return;
            }
            device.gattServiceUUID = service.getUuid();
            device.characteristic = service.getCharacteristics().get(0);
            gatt.setCharacteristicNotification(device.characteristic, true);

            BluetoothGattDescriptor descriptor = device.characteristic.getDescriptor(NOTIFY_DESCRIPTOR);
            if (descriptor == null) {
                startSession();
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                fail(new MLCouldNotStartSessionError());
                return;
            }
            startSession();
        }

        private void startSession() {
            product.currentCommand = new StartSession((response, error) -> {
                if (error != null) {
                    fail(new MLCouldNotStartSessionError());
                } else {
                    sessionStarted();
                }
            });
            try {
                product.currentCommand.execute(device, product);
            } catch (Exception e) {
                // No access profile, or the link went away.
                Log.e(TAG, "Start session failed", e);
                fail(new MLCouldNotStartSessionError());
            }
        }

        // Gives the product its manager (kept across connections, so a firmware update can go on)
        // and its memory map, reports the connection, then starts the manager's state checks.
        private void sessionStarted() {
            ProductManager manager;
            try {
                manager = product.getManager();
            } catch (Exception e) {
                manager = new ProductManager(product, product.getTelemetryValue());
                product.setManager(manager);
            }
            if (product.memoryMap == null) {
                try {
                    product.memoryMap = TemporaryMemoryMap.memoryMapFor(device.sku);
                } catch (LinkageError | RuntimeException e) {
                    Log.e(TAG, "No memory map for sku " + device.sku, e);
                }
            }
            manager.setSdk(sdk);
            product.delegate.didConnect(product);
            manager.addStateChecks();
            // A lock advertising its boot service is in the middle of a firmware update.
            if (device.isFWBootMode) {
                manager.resumeFirmwareUpdate();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            device.isWriting = false;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Write failed: " + status);
                gatt.disconnect();
            }
        }

        // Android 13 and later call this form only; older versions call the one below.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            handleReply(gatt, value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            handleReply(gatt, characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            // ReadRssi takes the value as four big-endian bytes.
            handleReply(gatt, ByteBuffer.allocate(4).putInt(rssi).array());
        }

        private void handleReply(BluetoothGatt gatt, byte[] value) {
            BaseCommand command = product.currentCommand;
            if (command == null || value == null) {
                return;
            }
            device.characteristicChanged = true;
            try {
                command.completion(device, product, value);
            } catch (Exception e) {
                Log.e(TAG, "Completion failed", e);
            }
            if (!product.isConnected) {
                // A failed session or a completed Disconnect ends the link.
                gatt.disconnect();
                return;
            }
            runNext();
        }

        // Back to the manager for the next command, which is executed at once. A command that
        // throws while it is checked or sent gets the error, as one that fails validation does,
        // and the next one is tried; a keep-alive or disconnect that cannot be sent ends the tries.
        private void runNext() {
            BaseCommand failed;
            do {
                product.currentCommand = null;
                try {
                    product.getManager().getNextCommand();
                    if (product.currentCommand != null) {
                        product.currentCommand.execute(device, product);
                    }
                    return;
                } catch (Exception e) {
                    Log.e(TAG, "Next command failed", e);
                    failed = product.currentCommand;
                    product.currentCommand = null;
                    if (failed != null) {
                        failed.bluetoothSuccess = true;
                        if (failed.callback != null) {
                            failed.callback.result(null, e);
                        }
                    }
                }
            } while (failed != null && !(failed instanceof KeepAlive || failed instanceof Disconnect));
        }

        private void fail(Exception error) {
            if (failureReported) {
                return;
            }
            failureReported = true;
            product.delegate.didFailToConnect(product, error);
            if (device.gatt != null && device.isConnected) {
                device.gatt.disconnect();
            }
        }
    }
}
