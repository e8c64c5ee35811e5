package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCannotWriteException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

/**
 * Read the public configuration counter
 */
public class PublicConfigurationCounter extends BaseMemoryInteraction {

    /**
     * Read the counter
     * @param product : Product to read from
     * @param commandCallback : Callback for completion. On success, will return int, on fail will return exception
     */
    public PublicConfigurationCounter(MLProduct product, MLCommandCallback<Integer> commandCallback) {
        // The setting stays unset until isValid passes the license check; toInt depends on it.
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

        if (decrypted.exception != null) {
            callback.result(null, decrypted.exception);
        }
        else {
            try {
                // toInt errors go to the callback as the error; a second exception thrown by the
                // callback is swallowed.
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

        // The base license result is not used; the setting-specific license check below decides.
        super.isValid(product);

        // Check if counter is supported
        if (!product.memoryMap.hasSetting(SettingType.PublicConfigurationCounter)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        // Check for license
        if (LicenseManager.isSettingAllowed(SettingType.PublicConfigurationCounter)) {
            // This stores the setting whose Size and Address execute and toInt use.
            setting = findSetting(product, SettingType.PublicConfigurationCounter);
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
     * Cannot write to counter
     * @param product
     */
    @Override
    public void write(MLProduct product) {
        // The write is rejected through the callback, and an exception from the callback reaches
        // the caller.
        this.callback.result(null, new MLCannotWriteException());
    }
}
