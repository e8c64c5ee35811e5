package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

final class ProductManager$4$4 implements MLCommandCallback {
  final ProductManager$4 outer;
  private Integer storedIndex;

  ProductManager$4$4(ProductManager$4 outer,
      Integer storedIndex) {
    this.outer = outer;
    this.storedIndex = storedIndex;
  }

  /**
   * On failure nothing is stored or sent. A null stored index still updates firmwareCounter but
   * skips sending. fwc must be non-null on success because it unboxes into an int.
   */
  public final void result(Object object, Exception exception) {
    Integer fwc = (Integer) object;

    if (exception == null) {
      //Store firmware counter
      this.outer.manager.firmwareCounter = fwc;

      //Store cached lock audit in DB
      if (storedIndex != null) {

        //Read and send new data
        this.outer.manager.auditTrailManager
            .readAndSendTrail(outer.manager.firmwareCounter, storedIndex, new ProductManager$4$4$5(this));
      }
    }
  }
}
