package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

final class ProductTimeManager$2$4 implements MLCommandCallback {
  private ProductTimeManager$2 outer;

  ProductTimeManager$2$4(ProductTimeManager$2 outer) {
    this.outer = outer;
  }

  /**
   * Reports the write result. lockTime keeps its previous value because the written time is not
   * read back here.
   */
  public final void result(Object object, Exception exception) {
    if (exception != null) {
      try {
        this.outer.callback.result(null, exception);
      } catch (Exception e) {
        Log.d(this.outer.outer.logTag, "MLBluetoothSDK device time management failed.");
      }
      return;
    }
    this.outer.callback.result("Success", null);
  }
}
