/*
 * Unlocks the primary lock for a given slot: it sends an encrypted two-byte command and reports
 * "Success" through the String callback once the reply decrypts without error. isValid requires
 * both memory-map support and license permission.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;

public class UnlockPrimaryLock extends BaseCommand {
    /**
     * Slot number sent as byte 1; the cast keeps only the low eight bits, so 257 is sent as 1.
     */
    private int slotIndex;

    public UnlockPrimaryLock(int slotIndex, MLCommandCallback<String> callback) {
        this.callback = callback;
        this.slotIndex = slotIndex;
    }

    @Override
    public void execute(final ClientDevice device, final MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) CommandType.UnlockPrimaryLock.getValue());
        buffer.put((byte) this.slotIndex);
        device.characteristic.setValue(encryptCommand(buffer, device, product));
        // isUnlocking is raised before the write and cleared only on the success path in
        // completion; the exception path returns with it still set.
        device.isUnlocking = true;
        this.advanceNonceAndWrite(device, product);
    }

    @Override
    public void completion(final ClientDevice device, final MLProduct product, final byte[] response) {
        DecryptResult result = this.decryptResponse(response, device, product);
        // Set on every reply, before the decryption error check.
        this.bluetoothSuccess = true;
        if (result.exception != null) {
            this.callback.result(null, result.exception);
            return;
        }
        device.isUnlocking = false;
        this.callback.result("Success", null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        // Hardware support is checked before the license, so unsupported hardware reports
        // HardwareDoesNotSupport whatever the license says.
        if (!product.memoryMap.hasCommand(CommandType.UnlockPrimaryLock))
            return ValidationState.HardwareDoesNotSupport;
        else if (LicenseManager.isCommandAllowed(CommandType.UnlockPrimaryLock)) {
            return ValidationState.Valid;
        }

        return ValidationState.CommandNotAllowed;
    }
}
