/*
 * Reads the primary lock's state. A one-byte encrypted command goes out, and completion turns byte
 * 1 of the decrypted reply into an MLState for the callback. Replies too short to hold that byte
 * are reported as MLInvalidReadDataException. isValid requires both memory-map support and license
 * permission.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLState;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLInvalidReadDataException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;

public class ReadPrimaryLockState extends BaseCommand {
    public ReadPrimaryLockState(MLCommandCallback<MLState> callback) {
        this.callback = callback;
    }


    @Override
    public void execute(final ClientDevice device, final MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) CommandType.ReadPrimaryLockState.getValue());
        byte[] encrypted = encryptCommand(buffer, device, product);
        device.characteristic.setValue(encrypted);
        this.advanceNonceAndWrite(device, product);
    }

    @Override
    public void completion(final ClientDevice device, final MLProduct product, final byte[] response) {
        DecryptResult result = this.decryptResponse(response, device, product);
        // Set on every reply, including those whose decryption failed.
        this.bluetoothSuccess = true;
        if (result.exception != null) {
            this.callback.result(null, result.exception);
            return;
        }
        // Byte 0 is skipped; the state comes from byte 1, and any bytes after it are ignored.
        if (result.data.length > 1) {
            this.callback.result(new MLState(result.data[1]), null);
            return;
        }

        // Exceptions thrown by the callback while it reports either short-reply error are
        // swallowed.
        try {
            // A one-byte reply is reported with that byte attached to the exception; a zero-length
            // reply falls through to an exception with no data attached.
            if (result.data.length == 1) {
                MLInvalidReadDataException exception = new MLInvalidReadDataException();
                exception.data = result.data;
                this.callback.result(null, exception);
                return;
            }

            // Empty response
            this.callback.result(null, new MLInvalidReadDataException());
        } catch (Exception ex) {
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // Hardware support is checked before the license, so unsupported hardware reports
        // HardwareDoesNotSupport whatever the license says.
        if (!product.memoryMap.hasCommand(CommandType.ReadPrimaryLockState))
            return ValidationState.HardwareDoesNotSupport;
        else if (LicenseManager.isCommandAllowed(CommandType.ReadPrimaryLockState)) {
            return ValidationState.Valid;
        }

        return ValidationState.CommandNotAllowed;
    }
}
