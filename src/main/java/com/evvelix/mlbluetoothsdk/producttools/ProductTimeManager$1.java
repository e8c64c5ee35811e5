package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadTime;
import com.evvelix.mlbluetoothsdk.commands.WriteTime;

import java.util.Date;

final class ProductTimeManager$1 implements MLCommandCallback {
  final ProductTimeManager outer;
  final MLCommandCallback callback;

  ProductTimeManager$1(ProductTimeManager outer, MLCommandCallback callback) {
    this.outer = outer;
    this.callback = callback;
  }

  /**
   * A failed nudge is replaced by a full write followed by a read-back. A successful nudge is just
   * read back. Either way the result reaches the callback through the read.
   */
  public final void result(Object object, Exception exception) {
    if (exception != null) {
      WriteTime write = new WriteTime(
          new Date(), new ProductTimeManager$1$2(this));

      outer.productManager.pendingCommands.add(write);
    } else {
      //Time nudged successfully, read it back
      ReadTime readCommand = new ReadTime(
          new ProductTimeManager$1$3(this));

      outer.productManager.pendingCommands.add(readCommand);
    }
  }
}
