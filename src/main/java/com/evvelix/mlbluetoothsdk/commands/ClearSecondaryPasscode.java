/*
 * Command that clears one secondary passcode slot, sending the command byte and then the
 * zero-based slot index as a little-endian 16-bit value.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ClearSecondaryPasscode extends BaseCommand {

    private short passcodeIndex;

    /**
     * Callers pass a 1-based slot and the stored index is the slot minus 1, so slot 1 sends index
     * 0, while slot 0 becomes -1 and goes out as FF FF.
     */
    public ClearSecondaryPasscode(short passcodeSlot, MLCommandCallback callback) {
        this.callback = callback;
        this.passcodeIndex = (short) (passcodeSlot - 1);
    }

    @Override
    public void execute(ClientDevice clientDevice, MLProduct product) {
        ByteBuffer commandBuffer = ByteBuffer.allocate(3);
        commandBuffer.put((byte) CommandType.ClearSecondaryPasscode.getValue());
        // order() affects only the puts after it, which leaves the single command byte unchanged.
        // For slot 5 the index is 4, and the bytes after the command are 04 00.
        commandBuffer.order(ByteOrder.LITTLE_ENDIAN).putShort(passcodeIndex);
        clientDevice.characteristic.setValue(encryptCommand(commandBuffer, clientDevice, product));
        advanceNonceAndWrite(clientDevice, product);
    }

    @Override
    public void completion(ClientDevice clientDevice, MLProduct product, byte[] response) {
        DecryptResult result = decryptResponse(response, clientDevice, product);
        if (result.exception != null) {
            callback.result(null, result.exception);
        } else {
            // Set only when the reply decrypts and carries no error status.
            bluetoothSuccess = true;
            callback.result("Success", null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        if (!product.memoryMap.hasCommand(CommandType.ClearSecondaryPasscode)) {
            return ValidationState.HardwareDoesNotSupport;
        }
        if (!LicenseManager.isCommandAllowed(CommandType.ClearSecondaryPasscode)) {
            return ValidationState.CommandNotAllowed;
        }
        return ValidationState.Valid;
    }
}
