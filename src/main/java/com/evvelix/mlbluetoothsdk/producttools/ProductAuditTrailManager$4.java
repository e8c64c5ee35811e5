package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.models.audittrail.AuditTrail;

/**
 * Handles one ReadAuditTrail batch. It uploads the batch, then either reads again or finishes.
 */
final class ProductAuditTrailManager$4 implements MLCommandCallback {
    final ProductAuditTrailManager manager;
    final int firmwareCounter;
    final MLCommandCallback callback;

    ProductAuditTrailManager$4(ProductAuditTrailManager productAuditTrailManager, int i, MLCommandCallback mLCommandCallback) {
        this.manager = productAuditTrailManager;
        this.firmwareCounter = i;
        this.callback = mLCommandCallback;
    }

    public final void result(Object value, Exception error) {
        AuditTrail trail = (AuditTrail) value;
        // A failed read ends the chain with its error.
        if (trail != null && trail.entries != null) {
            // When the device returns a batch starting elsewhere, entriesRead resyncs to that
            // start.
            if (trail.firstIndex != this.manager.entriesRead) {
                this.manager.entriesRead = trail.firstIndex;
            }
            // For example, firstIndex 8 with 5 entries gives entriesRead 13.
            this.manager.entriesRead += trail.entries.size();
            this.manager.auditTrail.entries.addAll(trail.entries);
            // Done once the entry at lastEventIndex has been read. For example, entriesRead 24
            // with lastEventIndex 24 reads once more.
            if (this.manager.entriesRead <= this.manager.lastEventIndex) {
                // More entries remain: upload this batch, then read the next one
                ProductAuditTrailManager.uploadAuditTrail(this.manager, this.manager.productManager.product.deviceId, this.firmwareCounter, trail.firstIndex, this.manager.auditTrail, new ProductAuditTrailManager$4$2(this));
                return;
            }
            ProductAuditTrailManager.uploadAuditTrail(this.manager, this.manager.productManager.product.deviceId, this.firmwareCounter, trail.firstIndex, this.manager.auditTrail, new ProductAuditTrailManager$4$5(this));
        } else {
            this.callback.result(null, error);
        }
    }
}
