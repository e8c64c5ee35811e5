package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

import java.nio.ByteBuffer;

/**
 * Command the lock to unlock the internal secondary lock.
 * <br /><br />
 * <b>You must hold a valid license for this command.</b> Please check LicenseManager.
 * <br /><br />
 * Once complete, the command will return a string. "Success" to indicate success.
 *
 * @see com.evvelix.mlbluetoothsdk.license.LicenseManager
 */
public class UnlockSecondaryLock extends BaseCommand {

    /**
     * Only the low eight bits reach the lock, because execute casts this index to a byte.
     */
    private int lockIndex;

    /**
     * Initialize a UnlockSecondaryLock command
     *
     * @param lockIndexToUnlock : Index of the lock to unlock
     * @param commandCallback : Callback for result
     */
    public UnlockSecondaryLock(int lockIndexToUnlock, MLCommandCallback<String> commandCallback) {
        this.callback = commandCallback;
        this.lockIndex = lockIndexToUnlock;
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        // The payload is two bytes: a fixed first byte followed by the lock index as a single
        // byte.
        ByteBuffer buffer = ByteBuffer.allocate(2);
        buffer.put((byte) CommandType.UnlockSecondaryLock.getValue());
        buffer.put((byte)lockIndex);
        device.characteristic.setValue(encryptCommand(buffer, device, product));
        // This is set before the write goes out and cleared in completion only when the reply
        // decrypts without an exception.
        device.isUnlocking = true;
        advanceNonceAndWrite(device, product);
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] value) {
        DecryptResult decrypted = decryptResponse(value, device, product);
        // This is set before the decrypt check, so it is true whether or not the reply decrypts.
        this.bluetoothSuccess = true;

        if (decrypted.exception != null) {
            callback.result(null, decrypted.exception);
            return;
        }
        device.isUnlocking = false;
        callback.result("Success", null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // Hardware support is checked first, so an unsupported lock reports HardwareDoesNotSupport
        // even without a license.
        if (!product.memoryMap.hasCommand(CommandType.UnlockSecondaryLock)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        if (!LicenseManager.isCommandAllowed(CommandType.UnlockSecondaryLock)) {
            return ValidationState.CommandNotAllowed;
        }

        return ValidationState.Valid;
    }
}
