package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.validation.MemoryValidation;

/**
 * Writing or reading unlockTimeout from the product
 */
@SuppressWarnings("unused")
public class UnlockTimeout extends BaseMemoryInteraction {

    private int timeout = 0;

    /**
     * timeout is only meaningful for writes. After a write it is also the value the callback
     * receives.
     */
    public UnlockTimeout(int timeout, MLProduct product, MLCommandCallback<Integer> callback) {
        this.callback = callback;
        this.product = product;
        this.timeout = timeout;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] encryptedData) {
        // get the data passed in and decrypt it
        BaseCommand.DecryptResult result = decryptResponse(encryptedData, device, product);
        bluetoothSuccess = true;

        // Decryption errors go to the callback as they are, for both reads and writes.
        if (result.exception != null) {
            callback.result(null, result.exception);
            return;
        }

        if (this.actionType == MemoryActionType.read) {
            int readData = toInt(result.data);
            callback.result(readData, null);
            return;
        }

        // A write reports the timeout it sent, not a value read back from the lock.
        callback.result(this.timeout, null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        super.isValid(product);

        // can we execute this (did we get a complete definition file)
        if (!product.memoryMap.hasSetting(SettingType.UnlockTimeout)) {
            // Hardware support is checked before licensing, so unsupported hardware reports
            // HardwareDoesNotSupport regardless of license.
            return ValidationState.HardwareDoesNotSupport;
        }

        // verify not only the lock supports the function but the license
        if (LicenseManager.isSettingAllowed(SettingType.UnlockTimeout)) {
            // The setting is resolved for both reads and writes. A read still serializes timeout
            // into data, although only writes validate it.
            this.setting = findSetting(product, SettingType.UnlockTimeout);

            // verify passed in data with lock information
            if (this.actionType == MemoryActionType.write) {
                // The limits come from the product's memory map, so the same timeout can pass on
                // one lock and fail on another.
                MemoryValidation<Integer> memoryValidation = new MemoryValidation<>(setting.Validation, timeout);
                if (!memoryValidation.runChecks()) {
                    return ValidationState.InputNotValid;
                }
            }

            // prepare the data for the BLE request
            this.data = toBytes(this.timeout);
            return ValidationState.Valid;
        }

        // return not allowed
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
        this.actionType = MemoryActionType.write;
        try {
            product.getManager().queueCommand(this);
        } catch (Exception e) { callback.result(null, e); }
    }
}
