/*
 * Keeps the lock's clock near the phone's by adding time commands to the owning ProductManager's
 * pendingCommands, so they run ahead of caller commands in getNextCommand without validation.
 * performTimeManagement reads the lock time, accepts it when within a minute of when the check was
 * requested, and otherwise writes the phone's current time. fixLockTime nudges the clock and reads
 * it back, falling back to a write and a read when the nudge fails. Each step's callback queues
 * the next, and the caller's callback finally receives "Success" or the exception.
 */
package com.evvelix.mlbluetoothsdk.producttools;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.commands.NudgeTime;
import com.evvelix.mlbluetoothsdk.commands.ReadTime;
import com.evvelix.mlbluetoothsdk.commands.WriteTime;

import java.util.Date;

public class ProductTimeManager {

  ProductManager productManager;
  String logTag = "ProductTimeManager";
  /**
   * The window is open at both ends: with a request at t, a lock time of t+59999 ms passes and
   * t+60000 ms leads to a write.
   */
  Long toleranceMillis = 60000L;

  ProductTimeManager(ProductManager productManager) {
    this.productManager = productManager;
  }

  public void performTimeManagement(MLCommandCallback<String> callback) {

    //Read time
    final Date requestTime = new Date();

    // requestTime is taken when the read is queued, not when it runs, so time spent waiting in
    // pendingCommands counts against the tolerance.
    ReadTime readCommand = new ReadTime(
        new TimeCheckCallback(this, callback, requestTime));

    productManager.pendingCommands.add(readCommand);
  }

  /**
   * Tries a nudge first. On failure NudgeTimeCallback falls back to writing the phone's time.
   */
  public void fixLockTime(MLCommandCallback<String> callback) {

    //Write time
    NudgeTime nudge = new NudgeTime(
        new NudgeTimeCallback(this, callback));

    productManager.pendingCommands.add(nudge);
  }

  /**
   * On a nudge error the phone's current time is written instead and then read back; on success
   * the nudged time is read back.
   */
  private static final class NudgeTimeCallback implements MLCommandCallback {
    final ProductTimeManager outer;
    final MLCommandCallback callback;

    NudgeTimeCallback(ProductTimeManager outer, MLCommandCallback callback) {
      this.outer = outer;
      this.callback = callback;
    }

    public final void result(Object object, Exception exception) {
      if (exception != null) {
        WriteTime write = new WriteTime(
            new Date(), new FallbackWriteCallback(this));

        outer.productManager.pendingCommands.add(write);
      } else {
        //Time nudged successfully, read it back
        ReadTime readCommand = new ReadTime(
            new NudgeReadBackCallback(this));

        outer.productManager.pendingCommands.add(readCommand);
      }
    }
  }

  private static final class FallbackWriteCallback implements MLCommandCallback {
    final NudgeTimeCallback outer;

    FallbackWriteCallback(NudgeTimeCallback outer) {
      this.outer = outer;
    }

    /**
     * Queues the read-back whatever the write result; the outcome reported comes only from that
     * read.
     */
    public final void result(Object object, Exception exception) {
      //Read corrected time
      ReadTime readCommand = new ReadTime(
          new FallbackReadBackCallback(this));
      this.outer.outer.productManager.pendingCommands.add(readCommand);
    }
  }

  /**
   * Forwards a read error to the caller, logging if the caller's callback throws; on success it
   * logs the corrected time and reports "Success". lockTime is left unchanged on this path.
   */
  private static final class FallbackReadBackCallback implements MLCommandCallback {
    private FallbackWriteCallback outer;

    FallbackReadBackCallback(FallbackWriteCallback outer) {
      this.outer = outer;
    }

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

  private static final class NudgeReadBackCallback implements MLCommandCallback {
    private NudgeTimeCallback outer;

    NudgeReadBackCallback(NudgeTimeCallback outer) {
      this.outer = outer;
    }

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
      // lockTime is stored only after the caller's callback returns, so it is not stored if that
      // callback throws.
      this.outer.outer.productManager.lockTime = nudgedTime;
    }
  }

  private static final class TimeCheckCallback implements MLCommandCallback {
    final ProductTimeManager outer;
    final MLCommandCallback callback;
    private Date requestTime;


    TimeCheckCallback(ProductTimeManager outer, MLCommandCallback callback, Date requestTime) {
      this.outer = outer;
      this.callback = callback;
      this.requestTime = requestTime;
    }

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
          new Date(), new TimeWriteCallback(this));

      // The phone time written is taken when the read result arrives; no read-back follows, and
      // lockTime keeps its previous value.
      outer.productManager.pendingCommands.add(write);
    }
  }

  /**
   * Reports the write result to the caller; a throwing callback on the error path is caught and
   * logged.
   */
  private static final class TimeWriteCallback implements MLCommandCallback {
    private TimeCheckCallback outer;

    TimeWriteCallback(TimeCheckCallback outer) {
      this.outer = outer;
    }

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
}
