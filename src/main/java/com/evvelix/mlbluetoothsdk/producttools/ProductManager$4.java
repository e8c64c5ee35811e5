package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;

/**
 * Takes the audit index to sync from. It reads the firmware counter before the trail is sent.
 */
final class ProductManager$4 implements MLCommandCallback {
  final ProductManager manager;
  final MLProduct product;


  ProductManager$4(ProductManager manager, MLProduct product) {
    this.manager = manager;
    this.product = product;
  }

  public final void result(Object object, Exception exception) {
    Integer auditIndex = (Integer) object;

    product.readFirmwareCounter(new ProductManager$4$4(this, auditIndex));
  }
}
