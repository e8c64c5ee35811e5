package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCannotWriteException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

/**
 * Read the firmware counter
 */
public class FirmwareCounter extends BaseMemoryInteraction {

    /**
     * Read the counter
     * @param product : Product to read
     * @param commandCallback : Called on completion, integer is data, error for exception
     */
    public FirmwareCounter(MLProduct product, MLCommandCallback<Integer> commandCallback) {
        // The setting is not looked up here; isValid sets it when the license allows, and toInt
        // depends on it.
        this.callback = commandCallback;
        this.product = product;
    }

    /**
     * @see BaseCommand#completion(ClientDevice, MLProduct, byte[])
     * <br /><br />
     * <b>Will return an int</b>
     */
    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] value) {
        DecryptResult decrypted = decryptResponse(value, device, product);
        this.bluetoothSuccess = true;

        // Exceptions from the callback are caught so they cannot escape completion.
        if (decrypted.exception != null) {
            try {
                callback.result(null, decrypted.exception);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        else {
            try {
                // Decoding errors from toInt, such as a reply too short for the setting size, go
                // to the callback as the error.
                callback.result(this.toInt(decrypted.data), null);
            }
            catch (Exception e) {
                try {
                    callback.result(null, e);
                }
                catch (Exception f) {
                    // Do nothing
                }
            }
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // The base license result is not used; the setting-specific check below decides.
        super.isValid(product);

        // Check if firmware counter is supported
        if (!product.memoryMap.hasSetting(SettingType.FirmwareCounter)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        // Check for license
        if (LicenseManager.isSettingAllowed(SettingType.FirmwareCounter)) {
            // This stores the setting that execute and toInt need.
            setting = findSetting(product, SettingType.FirmwareCounter);
            return ValidationState.Valid;
        }

        return ValidationState.CommandNotAllowed;
    }

    /**
     * @see BaseMemoryInteraction#read(MLProduct)
     */
    @Override
    public void read(MLProduct product) {
        // This must be set before queueing, since execute branches on actionType.
        actionType = MemoryActionType.read;
        try {
            product.getManager().queueCommand(this);
        }
        catch (Exception e) {
            callback.result(null, e);
        }
    }

    /**
     * Cannot write to firmware counter
     * @param product
     */
    @Override
    public void write(MLProduct product) {
        // The write is rejected through the callback and nothing is queued.
        this.callback.result(null, new MLCannotWriteException());
    }
}
