package com.evvelix.mlbluetoothsdk.producttools;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.NudgeTime;
import com.evvelix.mlbluetoothsdk.commands.ReadTime;

import java.util.Date;

public class ProductTimeManager {

  ProductManager productManager;
  String logTag = "ProductTimeManager";
  /**
   * One minute on either side of the request time.
   */
  Long toleranceMillis = 60000L;

  ProductTimeManager(ProductManager productManager) {
    this.productManager = productManager;
  }

  /**
   * Queues a ReadTime on pendingCommands, ahead of caller commands. The callback gets "Success" or
   * the error.
   */
  public void performTimeManagement(MLCommandCallback<String> callback) {

    //Read time
    final Date requestTime = new Date();

    ReadTime readCommand = new ReadTime(
        new ProductTimeManager$2(this, callback, requestTime));

    productManager.pendingCommands.add(readCommand);
  }

  /**
   * Tries a nudge first. On failure ProductTimeManager$1 falls back to writing the phone's time.
   */
  public void fixLockTime(MLCommandCallback<String> callback) {

    //Write time
    NudgeTime nudge = new NudgeTime(
        new ProductTimeManager$1(this, callback));

    productManager.pendingCommands.add(nudge);
  }

}
