package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.ReadTime;

final class ProductTimeManager$1$2 implements MLCommandCallback {
  final ProductTimeManager$1 outer;

  ProductTimeManager$1$2(ProductTimeManager$1 outer) {
    this.outer = outer;
  }

  /**
   * The write result is not checked. The read that follows decides what the callback gets.
   */
  public final void result(Object object, Exception exception) {
    //Read corrected time
    ReadTime readCommand = new ReadTime(
        new ProductTimeManager$1$2$4(this));
    this.outer.outer.productManager.pendingCommands.add(readCommand);
  }
}
