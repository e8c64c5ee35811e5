package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.database.LockCounterData;

final class ProductManager$4$4$5 implements MLCommandCallback {
  private ProductManager$4$4 outer;

  ProductManager$4$4$5(ProductManager$4$4 outer) {
    this.outer = outer;
  }

  /**
   * The returned index becomes the cached index and is saved to the lock-counter row, so the next
   * poll starts from it.
   */
  public final void result(Object object, Exception exception) {
    Integer auditIndex = (Integer) object;

    if (exception == null) {
      this.outer.outer.manager.cachedAuditIndex = auditIndex;

      LockCounterData
          .updateLockCounterAuditTrailIndex(this.outer.outer.product.deviceId, auditIndex);
    }
  }
}
