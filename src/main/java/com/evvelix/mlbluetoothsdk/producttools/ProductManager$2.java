package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

/**
 * Time-management outcome is only printed on failure. Success is ignored.
 */
final class ProductManager$2 implements MLCommandCallback {
  @Override
  public final void result(Object object, Exception exception) {
    if (exception != null) {
      exception.printStackTrace();
    }
  }
}
