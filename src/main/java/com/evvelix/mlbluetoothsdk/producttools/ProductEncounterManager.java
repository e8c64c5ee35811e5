package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

/**
 * Logs an encounter in steps: battery read, then location, then upload, with a local save when the
 * upload fails.
 */
public class ProductEncounterManager {

    ProductManager productManager;
    /**
     * The last battery level read. Both the upload and the local fallback use it.
     */
    int batteryLevel;

    ProductEncounterManager(ProductManager productManager) {
        this.productManager = productManager;
    }

    public void logEncounter(final MLCommandCallback<String> callback) {
        productManager.product.readBatteryLevel(new ProductEncounterManager$2(this, callback));
    }

}
