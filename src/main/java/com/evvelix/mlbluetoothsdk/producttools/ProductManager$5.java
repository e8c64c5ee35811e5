package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.online.models.AuditEventIndexResponse;

final class ProductManager$5 implements MLCommandCallback {

  private ProductManager manager;
  private MLCommandCallback callback;

  ProductManager$5(ProductManager manager, MLCommandCallback callback) {
    this.manager = manager;
    this.callback = callback;
  }

  /**
   * The exception is ignored. Only a null response falls back to the local counter, and
   * manager.lockCounter must be non-null. Both branches keep the remote value, so local 12 with
   * remote 9 gives 9.
   */
  public final void result(Object object, Exception exception) {
    AuditEventIndexResponse remoteCounter = (AuditEventIndexResponse) object;

    int localCounter = manager.lockCounter.auditTrailCounter;

    int remoteCounterInt = localCounter;
    if (remoteCounter != null) {
      remoteCounterInt = remoteCounter.auditEventIndex;
    }

    if(remoteCounterInt >= localCounter) {
      //Cloud is at or ahead of firmware
      manager.syncedAuditIndex = remoteCounterInt;
    }
    else if (localCounter > remoteCounterInt) {
      //Firmware is ahead --Default back to cloud and disregard.....
      manager.syncedAuditIndex = remoteCounterInt;
    } else {
      manager.syncedAuditIndex = localCounter;
    }

    manager.cachedAuditIndex = manager.syncedAuditIndex;
    callback.result(manager.syncedAuditIndex, null);

  }
}
