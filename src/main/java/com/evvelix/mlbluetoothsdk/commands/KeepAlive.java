/*
 * Command that sends a single keep-alive byte to the product and reports Success or the decrypt
 * error through the callback.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;

public class KeepAlive extends BaseCommand {

    public KeepAlive(MLCommandCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void execute(ClientDevice clientDevice, MLProduct product) {
        // Exactly one byte with no zero padding, so the whole plaintext is the command code.
        ByteBuffer commandBuffer = ByteBuffer.allocate(1);
        commandBuffer.put((byte) CommandType.KeepAlive.getValue());
        clientDevice.characteristic.setValue(encryptCommand(commandBuffer, clientDevice, product));
        advanceNonceAndWrite(clientDevice, product);
    }

    @Override
    public void completion(ClientDevice clientDevice, MLProduct product, byte[] response) {
        DecryptResult result = decryptResponse(response, clientDevice, product);
        if (result.exception != null) {
            callback.result(null, result.exception);
        } else {
            bluetoothSuccess = true;
            callback.result("Success", null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // Only the license is checked; the product's memory map is not consulted for this command.
        if(!LicenseManager.isCommandAllowed(CommandType.KeepAlive)) {
            return ValidationState.CommandNotAllowed;
        }
        return ValidationState.Valid;
    }
}
