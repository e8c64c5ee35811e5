package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.WriteTime;

import java.util.Date;

final class ProductTimeManager$2 implements MLCommandCallback {
  final ProductTimeManager outer;
  final MLCommandCallback callback;
  private Date requestTime;


  ProductTimeManager$2(ProductTimeManager outer, MLCommandCallback callback, Date requestTime) {
    this.outer = outer;
    this.callback = callback;
    this.requestTime = requestTime;
  }

  /**
   * The window is measured from requestTime, when the read was queued, so queue delay counts
   * against it. Example: request at 100 000 ms accepts lock times strictly between 40 000 and 160
   * 000. Exactly 160 000 triggers a write.
   */
  public final void result(Object object, Exception exception) {
    Date time = (Date) object;

    if (exception != null) {
      try {
        callback.result(null, exception);
      } catch (Exception e) {
        Log.d(outer.logTag, "MLBluetoothSDK device time management failed.");
      }
      return;
    }

    //Verify lock time is within tolerance
    if (requestTime.getTime() + outer.toleranceMillis > time.getTime()
        && requestTime.getTime() - outer.toleranceMillis < time.getTime()) {

      outer.productManager.lockTime = time;

      callback.result("Success", null);
      return;
    }

    //Write time
    WriteTime write = new WriteTime(
        new Date(), new ProductTimeManager$2$4(this));

    outer.productManager.pendingCommands.add(write);
  }
}
