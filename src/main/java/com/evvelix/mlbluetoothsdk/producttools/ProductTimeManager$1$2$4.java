package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

import java.util.Date;

final class ProductTimeManager$1$2$4 implements MLCommandCallback {
  private ProductTimeManager$1$2 outer;

  ProductTimeManager$1$2$4(ProductTimeManager$1$2 outer) {
    this.outer = outer;
  }

  /**
   * Reports the read-back result. An exception thrown by the callback on failure is only logged.
   * lockTime is not updated on this path.
   */
  public final void result(Object object, Exception exception) {
    Date correctedDate = (Date) object;

    if (exception != null) {
      try {
        this.outer.outer.callback.result(null, exception);
      } catch (Exception e) {
        Log.d(this.outer.outer.outer.logTag, "MLBluetoothSDK device time management failed.");
      }
      return;
    }
    Log.d(this.outer.outer.outer.logTag, "Updated " + correctedDate);
    this.outer.outer.callback.result("Success", null);
  }
}
