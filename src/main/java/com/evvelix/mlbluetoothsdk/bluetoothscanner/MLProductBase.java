package com.evvelix.mlbluetoothsdk.bluetoothscanner;

import com.evvelix.mlbluetoothsdk.errors.MLNotAnSDKManagedProductException;
import com.evvelix.mlbluetoothsdk.producttools.ProductManager;

/**
 * SDK-side state of a product: the manager ScanCallback gives it once a session starts, and the
 * lock check interval in seconds that the manager is built with (0 checks on every connection).
 */
public class MLProductBase {

    private ProductManager manager;
    private int telemetryValue;

    public ProductManager getManager() throws MLNotAnSDKManagedProductException {
        if (manager == null) {
            throw new MLNotAnSDKManagedProductException();
        }
        return manager;
    }

    public void setManager(ProductManager manager) {
        this.manager = manager;
    }

    public int getTelemetryValue() {
        return telemetryValue;
    }

    public void setTelemetryValue(int telemetryValue) {
        this.telemetryValue = telemetryValue;
    }
}
