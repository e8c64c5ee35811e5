package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

/**
 * Runs after the final batch upload has started.
 */
final class ProductAuditTrailManager$4$5 implements MLCommandCallback {
    private ProductAuditTrailManager$4 owner;

    ProductAuditTrailManager$4$5(ProductAuditTrailManager$4 productAuditTrailManager$4) {
        this.owner = productAuditTrailManager$4;
    }

    public final void result(Object value, Exception error) {
        this.owner.manager.auditTrail.entries.clear();
        // The trail passed on is now empty. The $1$5 callback ignores it and reports
        // lastEventIndex.
        this.owner.callback.result(this.owner.manager.auditTrail, null);
    }
}
