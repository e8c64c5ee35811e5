/*
 * Reads the battery level from the lock. execute sends the one-byte ReadBatteryLevel command
 * through encryptCommand and advanceNonceAndWrite, and completion decodes the decrypted reply into
 * an MLBatteryLevelModel. isValid permits the command only when the product's memory map lists it
 * and the license allows it.
 */
package com.evvelix.mlbluetoothsdk.commands;

import android.util.Log;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.models.MLBatteryLevelModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadBatteryLevel extends BaseCommand {
    public ReadBatteryLevel(MLCommandCallback<MLBatteryLevelModel> callback) {
        this.callback = callback;
    }

    @Override
    public void execute(final ClientDevice device, final MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) CommandType.ReadBatteryLevel.getValue());
        byte[] encrypted = encryptCommand(buffer, device, product);
        device.characteristic.setValue(encrypted);
        advanceNonceAndWrite(device, product);
    }

    @Override
    public void completion(final ClientDevice device, final MLProduct product, final byte[] response) {
        DecryptResult decryptResult = decryptResponse(response, device, product);
        // Set as soon as a reply arrives, before the decryption error check, so it is true on
        // every path.
        this.bluetoothSuccess = true;
        if (decryptResult.exception != null) {
            // Exceptions thrown by the callback itself while reporting the error are swallowed.
            try {
                this.callback.result(null, decryptResult.exception);
            } catch (Exception ex) {
            }
            return;
        }
        try {
            MLBatteryLevelModel model = new MLBatteryLevelModel();
            // Reply layout: bytes 1–4 hold the measurement index and bytes 5–8 the measurement
            // time as little-endian ints, and byte 9 holds the level, so at least ten bytes are
            // needed. A shorter reply throws inside this try and is logged and reported by the
            // catch below.
            ByteBuffer buffer = ByteBuffer.wrap(decryptResult.data);

            // index
            model.index = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(1);
            // time measured
            model.timeMeasured = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(5);
            // level
            model.batteryLevel = decryptResult.data[9];

            this.callback.result(model, null);
        } catch (Exception ex) {
            Log.e("MLBluetoothSDK", "FAILED TO READ BATTERY LEVEL");
            try {
                this.callback.result(null, ex);
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // Hardware support is checked first, so a product without the command reports
        // HardwareDoesNotSupport even if the license would allow it.
        if (!product.memoryMap.hasCommand(CommandType.ReadBatteryLevel)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        if (LicenseManager.isCommandAllowed(CommandType.ReadBatteryLevel)) {
            return ValidationState.Valid;
        }

        return ValidationState.CommandNotAllowed;
    }
}
