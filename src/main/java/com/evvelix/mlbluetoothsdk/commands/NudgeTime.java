/*
 * Command that sends the product a time as Unix seconds, taken when the command object was
 * created.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class NudgeTime extends BaseCommand {

    /**
     * Captured when the command is constructed, not in execute, so any delay before execution
     * sends an older time.
     */
    private Date time = new Date();

    public NudgeTime(MLCommandCallback<String> callback) {
        this.callback = callback;
    }

    @Override
    public void execute(ClientDevice clientDevice, MLProduct product) {
        ByteBuffer commandBuffer = ByteBuffer.allocate(5);
        commandBuffer.put((byte) CommandType.NudgeTime.getValue());
        // Milliseconds are divided by 1000 and narrowed to a signed 32-bit int, then written
        // little-endian after the command byte. For example, 1000000000000 ms becomes 1000000000
        // seconds, sent as 00 CA 9A 3B.
        int epochTime = (int) (time.getTime() / 1000);
        commandBuffer.order(ByteOrder.LITTLE_ENDIAN).putInt(epochTime);
        clientDevice.characteristic.setValue(encryptCommand(commandBuffer, clientDevice, product));
        advanceNonceAndWrite(clientDevice, product);
    }

    @Override
    public void completion(ClientDevice clientDevice, MLProduct product, byte[] response) {
        DecryptResult result = decryptResponse(response, clientDevice, product);
        // Set before the result is checked, so it is true even when the reply carries an error.
        bluetoothSuccess = true;
        if (result.exception != null) {
            callback.result(null, result.exception);
        } else {
            callback.result("Success", null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // No hardware or license check is made, so this command is always accepted.
        return ValidationState.Valid;
    }
}
