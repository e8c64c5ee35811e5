package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.database.entities.LockCounter;
import com.evvelix.mlbluetoothsdk.online.VESdkWebClient;

/**
 * Handles the lock-counter lookup from each timer poll. The counter is stored first, because
 * ProductManager$5 reads it. A cached audit index skips the web request.
 */
final class ProductManager$1 implements MLCommandCallback {
  private ProductManager manager;
  private MLProduct product;

  ProductManager$1(ProductManager manager, MLProduct product) {
    this.manager = manager;
    this.product = product;
  }

  @Override
  public final void result(Object object, Exception exception) {
    LockCounter lockCount = (LockCounter) object;

    manager.lockCounter = lockCount;

    MLCommandCallback webReturnCallBack = new ProductManager$4(manager, product);

    if (manager.cachedAuditIndex != null) {
      webReturnCallBack.result(manager.cachedAuditIndex, null);
    } else {
      VESdkWebClient.getClient().getWebsAuditCounter(
          product.deviceId, new ProductManager$5(manager, webReturnCallBack));
    }
  }
}
