package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.utility.ArrowCodeUtility;
import com.evvelix.mlbluetoothsdk.utility.NumpadCodeUtility;
import com.evvelix.mlbluetoothsdk.validation.MemoryValidation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Read or change the primary passcode
 */
public class PrimaryPasscode extends BaseMemoryInteraction {

    /**
     * This is packed into data during isValid for writes and returned unchanged after a successful
     * write.
     */
    private String[] passcode;

    /**
     * Initialize
     * @param value : new passcode as a string array (numpad digits or arrows)
     * @param product : Product to change code of
     * @param commandCallback : Callback for change. On success, will return string array of new, or current passcode. On fail, will return exception
     */
    public PrimaryPasscode(String[] value, MLProduct product, MLCommandCallback<String[]> commandCallback) {
        this.callback = commandCallback;
        this.product = product;
        this.passcode = value;
    }


    /**
     * @see BaseCommand#completion(ClientDevice, MLProduct, byte[])
     * <br /><br />
     * Will return a string array with the passcode.
     */
    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] value) {
        DecryptResult decrypted = decryptResponse(value, device, product);
        this.bluetoothSuccess = true;

        if (decrypted.exception != null) {
            callback.result(null, decrypted.exception);
        }
        else {
            // Reads are decoded by DataType: Code_Arrows through an int, anything else through a
            // long.
            if (actionType == MemoryActionType.read) {
                String[] newPasscode = null;
                if (setting.DataType.equals("Code_Arrows")) {
                    newPasscode = ArrowCodeUtility.convertArrowCode(toInt(decrypted.data));
                }
                else {
                    newPasscode = NumpadCodeUtility.convertNumpadCode(toLong(decrypted.data));
                }
                callback.result(newPasscode, null);
            }
            else {
                // A successful write returns the passcode that was sent.
                callback.result(passcode, null);
            }
        }
    }

    @Override
    public void read(MLProduct product) {
        actionType = MemoryActionType.read;
        try {
            product.getManager().queueCommand(this);
        }
        catch (Exception e) {
            callback.result(null, e);
        }
    }

    @Override
    public void write(MLProduct product) {
        // data is built in isValid, not here, so isValid has to run after this and before execute.
        actionType = MemoryActionType.write;
        try {
            product.getManager().queueCommand(this);
        }
        catch (Exception e) {
            callback.result(null, e);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        super.isValid(product);

        if (!product.memoryMap.hasSetting(SettingType.PrimaryPasscode)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        // Check for license
        if (LicenseManager.isSettingAllowed(SettingType.PrimaryPasscode)) {
            setting = findSetting(product, SettingType.PrimaryPasscode);

            // If this is a write, we must validate new value
            if (this.actionType == MemoryActionType.write) {
                // The new code is packed only after it passes the setting's validation rules.
                if (new MemoryValidation<String[]>(this.setting.Validation, this.passcode).runChecks()) {
                    // If arrow code, pack as arrow code
                    if (this.setting.DataType.equals("Code_Arrows")) {
                        // The arrow code is a 4-byte little-endian int in a setting.Size buffer; a
                        // Size below 4 throws BufferOverflowException.
                        this.data = ByteBuffer.allocate(this.setting.Size).order(ByteOrder.LITTLE_ENDIAN).putInt(ArrowCodeUtility.buildArrowCode(this.passcode)).array();
                    }
                    else if (this.setting.DataType.equals("Code_Numbers")) {
                        // The numpad code is an 8-byte little-endian long; a Size below 8 throws
                        // BufferOverflowException.
                        this.data = ByteBuffer.allocate(this.setting.Size).order(ByteOrder.LITTLE_ENDIAN).putLong(NumpadCodeUtility.buildNumpadCode(this.passcode)).array();
                    }
                    return ValidationState.Valid;
                }
                else {
                    return ValidationState.InputNotValid;
                }
            }

            // If this is a read, we're good to go
            else if (this.actionType == MemoryActionType.read) {
                return ValidationState.Valid;
            }
        }

        // This is also reached when actionType is neither read nor write.
        return ValidationState.CommandNotAllowed;
    }
}
