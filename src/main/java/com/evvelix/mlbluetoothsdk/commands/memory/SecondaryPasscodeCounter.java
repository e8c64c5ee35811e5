/*
 * Reads the product's secondary passcode counter as an integer, while writing is refused. read
 * queues the command on the product's manager. isValid confirms that the memory map and license
 * allow the setting and selects it. completion decrypts the reply and passes the integer to the
 * callback.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLCannotWriteException;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;

/**
 * Reading secondary passcode counter from the product
 */

public class SecondaryPasscodeCounter extends BaseMemoryInteraction {

    /**
     * No value is taken, since the counter can only be read.
     */
    public SecondaryPasscodeCounter(MLProduct product, MLCommandCallback<Integer> callback) {
        this.callback = callback;
        this.product = product;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product,
                           byte[] encryptedData) {
        // get the data passed in and decrypt it
        BaseCommand.DecryptResult result = decryptResponse(encryptedData, device, product);
        bluetoothSuccess = true;

        if (result.exception != null) {
            // Exceptions thrown by the callback are swallowed here and below, so none can escape
            // completion.
            try {
                callback.result(null, result.exception);
            } catch (Exception ignored) { }
            return;
        }

        try {
            // If converting the reply or the callback itself throws, the same callback is called
            // again with that exception, so it can see two calls for one reply.
            callback.result(toInt(result.data), null);
            return;
        } catch (Exception e) {
            try {
                callback.result(null, e);
            } catch (Exception ignored) { }
            return;
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        super.isValid(product);

        // can we execute this (did we get a complete definition file)
        if (!product.memoryMap.hasSetting(SettingType.SecondaryPasscodeCounter)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        // verify this command is allowed by licensing
        if (LicenseManager.isSettingAllowed(SettingType.SecondaryPasscodeCounter)) {
            // No actionType check is made here, so this returns Valid for any action once the
            // setting is supported and licensed.
            this.setting = findSetting(product, SettingType.SecondaryPasscodeCounter);
            return ValidationState.Valid;
        }

        // not allowed
        return ValidationState.CommandNotAllowed;
    }

    /*
     * read data
     */
    @Override
    public void read(MLProduct product) {
        this.actionType = MemoryActionType.read;
        try {
            product.getManager().queueCommand(this);
        } catch (Exception e) { callback.result(null, e); }
    }

    /*
     * write data
     */
    @Override
    public void write(MLProduct product) {
        // report that this setting cannot be written
        callback.result(null, new MLCannotWriteException());
    }

}
