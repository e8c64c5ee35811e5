/*
 * Reads the lock's clock: a one-byte encrypted command is sent, and completion converts the
 * four-byte seconds value in the decrypted reply into a java.util.Date for the callback. Read
 * failures are logged and passed to the callback, and exceptions the callback throws on those
 * error paths are swallowed.
 */
package com.evvelix.mlbluetoothsdk.commands;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class ReadTime extends BaseCommand {
    public ReadTime(MLCommandCallback<Date> callback) {
        this.callback = callback;
    }

    @Override
    public void execute(final ClientDevice device, final MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) CommandType.ReadTime.getValue());
        byte[] encrypted = encryptCommand(buffer, device, product);
        device.characteristic.setValue(encrypted);
        this.advanceNonceAndWrite(device, product);
    }

    @Override
    public void completion(final ClientDevice device, final MLProduct product, final byte[] response) {
        DecryptResult decryptResult = decryptResponse(response, device, product);
        // Set before the decryption error check, so it is true on both paths.
        this.bluetoothSuccess = true;
        if (decryptResult.exception != null) {
            try {
                this.callback.result(null, decryptResult.exception);
            } catch (Exception ex) {
            }
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(decryptResult.data);
        Date date;
        try {
            // getInt(1) reads bytes 1–4 little-endian as a signed int, and a reply under five
            // bytes throws here into the catch below. Because unix is a long, the multiplication
            // is done in 64 bits: 3,000,000 s becomes 3,000,000,000 ms, which is beyond int range.
            long unix = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(1);
            // unix is in seconds, not milliseconds
            date = new Date(unix * 1000L);
        } catch (Exception ex) {
            try {
                Log.e("MLBluetoothSDK", "FAILED TO READ LOCK TIME");
                this.callback.result(null, ex);
            } catch (Exception ignored) {

            }
            return;
        }
        this.callback.result(date, null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }
}
