/*
 * Reads a temperature measurement: a one-byte encrypted command goes out, and completion decodes
 * the decrypted reply into a TemperatureModel for the callback. isValid accepts every product,
 * without a memory-map or license check.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.models.TemperatureModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadTemperature extends BaseCommand {
    public ReadTemperature(MLCommandCallback<TemperatureModel> temperatureCallback) {
        this.callback = temperatureCallback;
    }

    @Override
    public void execute(final ClientDevice device, final MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) CommandType.ReadTemperature.getValue());
        byte[] encrypted = encryptCommand(buffer, device, product);
        device.characteristic.setValue(encrypted);
        advanceNonceAndWrite(device, product);
    }

    @Override
    public void completion(final ClientDevice device, final MLProduct product, final byte[] response) {
        DecryptResult decryptResult = decryptResponse(response, device, product);
        // Set before the decryption error check, so it is true on both paths.
        this.bluetoothSuccess = true;
        if (decryptResult.exception != null) {
            this.callback.result(null, decryptResult.exception);
            return;
        }

        TemperatureModel model = new TemperatureModel();
        // Same layout as the battery reply: bytes 1–4 hold the index and bytes 5–8 the time as
        // little-endian ints, and byte 9 holds the temperature. At least ten bytes are needed, and
        // with no try here, an exception from a shorter reply propagates out of completion.
        ByteBuffer buffer = ByteBuffer.wrap(decryptResult.data);

        // index
        model.index = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(1);
        // time measured
        model.timeMeasured = buffer.order(ByteOrder.LITTLE_ENDIAN).getInt(5);
        // temperature
        model.temperature = decryptResult.data[9];

        this.callback.result(model, null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }
}
