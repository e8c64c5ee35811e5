package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;

import java.util.Date;

final class ProductTimeManager$1$3 implements MLCommandCallback {
  private ProductTimeManager$1 outer;

  ProductTimeManager$1$3(ProductTimeManager$1 outer) {
    this.outer = outer;
  }

  /**
   * Logs before checking the exception, so nudgedTime may be null there. lockTime is set only
   * after the success callback returns without throwing.
   */
  public final void result(Object object, Exception exception) {
    Date nudgedTime = (Date) object;

    Log.d(this.outer.outer.logTag, "TIME NUDGED to " + nudgedTime);

    if (exception != null) {
      try {
        this.outer.callback.result(null, exception);
      } catch (Exception e) {
        Log.d(this.outer.outer.logTag, "MLBluetoothSDK device time management failed.");
      }
      return;
    }
    this.outer.callback.result("Success", null);
    this.outer.outer.productManager.lockTime = nudgedTime;
  }
}
