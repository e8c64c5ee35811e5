/*
 * Command that asks the product to end the session, sending the command byte and then the byte of
 * the chosen disconnect type. A successful reply marks the product as no longer connected.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.MLDisconnectType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;

public class Disconnect extends BaseCommand {

    private MLDisconnectType disconnectType;

    public Disconnect(MLDisconnectType disconnectType, MLCommandCallback callback) {
        this.callback = callback;
        this.disconnectType = disconnectType;
    }

    @Override
    public void execute(ClientDevice clientDevice, MLProduct product) {
        ByteBuffer commandBuffer = ByteBuffer.allocate(2);
        commandBuffer.put((byte) CommandType.Disconnect.getValue());
        commandBuffer.put(disconnectType.getValue());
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
            // Cleared only after a successful reply, so after an error reply the product still
            // reads as connected.
            product.isConnected = false;
            callback.result("Success", null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // No hardware or license check is made, so this command is always accepted.
        return ValidationState.Valid;
    }
}
