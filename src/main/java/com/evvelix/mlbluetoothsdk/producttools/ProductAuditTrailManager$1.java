package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadAuditTrail;

/**
 * Receives the device's event count and queues the first batch read.
 */
final class ProductAuditTrailManager$1 implements MLCommandCallback<Integer> {
    final ProductAuditTrailManager manager;
    private int startCounter;
    private int startIndex;
    final MLCommandCallback callback;

    ProductAuditTrailManager$1(ProductAuditTrailManager productAuditTrailManager, int i, int i2, MLCommandCallback mLCommandCallback) {
        this.manager = productAuditTrailManager;
        this.startCounter = i;
        this.startIndex = i2;
        this.callback = mLCommandCallback;
    }

    public final void result(Integer value, Exception error) {
        int nextEventRead;
        // A null count, such as on an error, ends the chain with the error.
        if (value != null) {
            // The count converted to a last index. For example, 25 events gives 24.
            this.manager.lastEventIndex = value - 1;
            // If the last index equals startCounter, nothing is queued and the callback gets that
            // index at once.
            if (this.manager.lastEventIndex != this.startCounter) {
                // 0 starts from the first event. Otherwise reading resumes after startCounter, so
                // 7 gives 8.
                if (this.startCounter != 0) {
                    nextEventRead = this.startCounter + 1;
                } else {
                    nextEventRead = 0;
                }
                this.manager.entriesRead = nextEventRead;
                this.manager.productManager.pendingCommands.add(new ReadAuditTrail(nextEventRead, new ProductAuditTrailManager$4(this.manager, this.startIndex, new ProductAuditTrailManager$1$5(this))));
            } else {
                this.callback.result(this.manager.lastEventIndex, null);
            }
        } else {
            this.callback.result(null, error);
        }
    }
}
