/*
 * Command that asks the product to clear every secondary passcode, sending only its command byte.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;

public class ClearAllSecondaryPasscodes extends BaseCommand {

    public ClearAllSecondaryPasscodes(MLCommandCallback callback) {
        this.callback = callback;
    }

    @Override
    public void execute(ClientDevice clientDevice, MLProduct product) {
        // Two bytes are allocated for a single command byte; the second stays zero and is
        // encrypted along with it.
        ByteBuffer commandBuffer = ByteBuffer.allocate(2);
        commandBuffer.put((byte) CommandType.ClearAllSecondaryPasscodes.getValue());
        clientDevice.characteristic.setValue(encryptCommand(commandBuffer, clientDevice, product));
        advanceNonceAndWrite(clientDevice, product);
    }

    @Override
    public void completion(ClientDevice clientDevice, MLProduct product, byte[] response) {
        DecryptResult result = decryptResponse(response, clientDevice, product);
        // Set before the result is checked, so it is true even when the reply carries an error.
        // The callback then gets either that exception or the string Success.
        bluetoothSuccess = true;
        if (result.exception != null) {
            callback.result(null, result.exception);
        } else {
            callback.result("Success", null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // Hardware support is checked before the license, so hardware without this command reports
        // that even when the license would also refuse it.
        if (!product.memoryMap.hasCommand(CommandType.ClearAllSecondaryPasscodes)) {
            return ValidationState.HardwareDoesNotSupport;
        }
        if (!LicenseManager.isCommandAllowed(CommandType.ClearAllSecondaryPasscodes)) {
            return ValidationState.CommandNotAllowed;
        }
        return ValidationState.Valid;
    }
}
