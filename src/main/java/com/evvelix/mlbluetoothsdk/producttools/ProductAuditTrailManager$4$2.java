package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrail;

/**
 * Runs after an intermediate batch upload has started. It queues the next read from entriesRead.
 */
final class ProductAuditTrailManager$4$2 implements MLCommandCallback {
    private ProductAuditTrailManager$4 owner;

    ProductAuditTrailManager$4$2(ProductAuditTrailManager$4 productAuditTrailManager$4) {
        this.owner = productAuditTrailManager$4;
    }

    public final void result(Object value, Exception error) {
        // A fresh $4 carries the same firmware counter and final callback, so the loop continues
        // until the last batch.
        this.owner.manager.productManager.pendingCommands.add(new ReadAuditTrail(this.owner.manager.entriesRead, new ProductAuditTrailManager$4(this.owner.manager, this.owner.firmwareCounter, this.owner.callback)));
        // Clearing the trail leaves only the next batch to be uploaded. The copy taken in
        // uploadAuditTrail keeps this batch for $3.
        this.owner.manager.auditTrail.entries.clear();
    }
}
