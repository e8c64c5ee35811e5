package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

/**
 * Last step of readAndSendTrail. It reports the device's last event index on success.
 */
final class ProductAuditTrailManager$1$5 implements MLCommandCallback {
    private ProductAuditTrailManager$1 owner;

    ProductAuditTrailManager$1$5(ProductAuditTrailManager$1 productAuditTrailManager$1) {
        this.owner = productAuditTrailManager$1;
    }

    public final void result(Object value, Exception error) {
        if (error == null) {
            // The value passed in is ignored; the result is always manager.lastEventIndex.
            this.owner.callback.result(this.owner.manager.lastEventIndex, null);
        } else {
            this.owner.callback.result(null, error);
        }
    }
}
