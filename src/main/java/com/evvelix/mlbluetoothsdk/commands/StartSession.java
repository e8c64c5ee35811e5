/*
 * Opens a session with the lock and checks its key. execute writes a zero byte followed by
 * product.profile without encryption. completion checks the status byte, stores bytes 1–6 of the
 * reply as the session nonce, and decrypts the rest with the product key to confirm the product.
 * The nonce is advanced and device.hasSession and product.isConnected are set only after that
 * check passes.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Nonce;
import com.evvelix.mlbluetoothsdk.constants.ResponseCodes;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlclientapi.MlClientApi;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class StartSession extends BaseCommand {
    public StartSession(MLCommandCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute(final ClientDevice device, final MLProduct product) {
        // One leading zero byte plus the profile, so the buffer length is profile length + 1.
        ByteBuffer buffer = ByteBuffer.allocate(product.profile.length + 1);
        buffer.put((byte) 0);
        buffer.put(product.profile);
        device.characteristic.setValue(buffer.array());
        device.isWriting = true;
        device.gatt.writeCharacteristic(device.characteristic);
    }

    @Override
    public void completion(final ClientDevice device, final MLProduct product, final byte[] response) {
        // A non-zero status byte is turned into a message by ResponseCodes, and the product is
        // marked disconnected; the nonce is not touched on this path.
        if (response[0] != 0) {
            this.callback.result(null, new Exception(ResponseCodes.ErrorString(response[0])));
            product.isConnected = false;
            return;
        }

        this.bluetoothSuccess = true;
        device.nonce = new Nonce(Arrays.copyOfRange(response, 1,
                7));

        // Validation bytes run from offset 7 to the end; with a seven-byte reply this range is
        // empty.
        byte[] validationBytes = Arrays.copyOfRange(response, 7, response.length);

        // Decrypting the validation bytes verifies the product key;
        // an incorrect key fails validation
        MlClientApi.decrypt(product.key, device.nonce.getBytes(), validationBytes);

        // The decrypted output is discarded; success is judged by getLastError alone.
        if (MlClientApi.getLastError() != 0) {
            this.callback.result(null, new Exception("Could not verify validity of product"));
            return;
        }

        // The nonce is advanced only after validation, which needed the value exactly as received
        // from the lock.
        device.nonce.advance();

        device.hasSession = true;
        product.isConnected = true;
        this.callback.result("Success", null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }
}
