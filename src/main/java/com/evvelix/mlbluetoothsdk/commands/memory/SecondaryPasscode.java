/*
 * Reads or writes one of five secondary passcodes on a connected product through a queued memory
 * command. read or write records the action type and queues this object on the product's manager.
 * isValid picks the memory setting for the requested index and, for a write, checks the passcodes
 * and packs them into bytes. completion decrypts the reply and hands the result to the callback.
 * isValid relies on actionType, so it can only return Valid once read or write has set it, and the
 * setting's DataType chooses the arrow or numpad encoding in both directions.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.license.LicenseManager;
import com.evvelix.mlbluetoothsdk.utility.ArrowCodeUtility;
import com.evvelix.mlbluetoothsdk.utility.NumpadCodeUtility;
import com.evvelix.mlbluetoothsdk.validation.MemoryValidation;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Writing or reading secondary passcode from the product
 */
@SuppressWarnings("unused")
public class SecondaryPasscode extends BaseMemoryInteraction {

    /**
     * Passcode entries to write; after a write, completion returns this same array rather than
     * anything taken from the reply.
     */
    private String[] passcodes;
    /**
     * Slot number; isValid maps 1 to 5 onto SecondaryPasscode1 to SecondaryPasscode5, for example
     * 3 selects SecondaryPasscode3, and 0 or 6 gives InputNotValid.
     */
    private int passcodeIndex;

    public SecondaryPasscode(int passcodeIndex, String[] passcodes, MLProduct product, MLCommandCallback<String[]> callback) {
        this.callback = callback;
        this.product = product;
        this.passcodes = passcodes;
        this.passcodeIndex = passcodeIndex;
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] encryptedData) {
        // get the data passed in and decrypt it
        BaseCommand.DecryptResult result = decryptResponse(encryptedData, device, product);
        // Set before the decrypt result is checked, so it is true even when decryption reported an
        // exception.
        bluetoothSuccess = true;

        if (result.exception != null) {
            callback.result(null, result.exception);
            return;
        }

        if (this.actionType == MemoryActionType.read) {
            // what format is the passcode data?
            String[] code;
            // Any DataType other than Code_Arrows is decoded as a numpad code, read as a long,
            // while arrow codes are read as an int, matching the int and long that isValid packs
            // for writes.
            if (setting.DataType.equals("Code_Arrows")) {
                int readData = toInt(result.data);
                code = ArrowCodeUtility.convertArrowCode(readData);
            } else {
                long readData = toLong(result.data);
                code = NumpadCodeUtility.convertNumpadCode(readData);
            }

            callback.result(code, null);
            return;
        }

        // A write reports the passcodes it was given, not values read back from the product.
        callback.result(passcodes, null);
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

    @Override
    public ValidationState isValid(MLProduct product) {
        super.isValid(product);

        // Both this hardware check and the license check below look only at SecondaryPasscode1,
        // whichever index was requested.
        if (!product.memoryMap.hasSetting(SettingType.SecondaryPasscode1)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        // verify not only the lock supports the function but the license
        if (LicenseManager.isSettingAllowed(SettingType.SecondaryPasscode1)) {
            // Only indexes 1 to 5 map to a setting. Any other index is not valid input.
            switch (passcodeIndex) {
                case 1:
                    setting = findSetting(product, SettingType.SecondaryPasscode1);
                    break;
                case 2:
                    setting = findSetting(product, SettingType.SecondaryPasscode2);
                    break;
                case 3:
                    setting = findSetting(product, SettingType.SecondaryPasscode3);
                    break;
                case 4:
                    setting = findSetting(product, SettingType.SecondaryPasscode4);
                    break;
                case 5:
                    setting = findSetting(product, SettingType.SecondaryPasscode5);
                    break;
                default:
                    return ValidationState.InputNotValid;
            }

            // verify passed in data with lock information
            if (this.actionType == MemoryActionType.write) {
                // The checks use the validation rules stored with the chosen slot's setting; a
                // failure returns InputNotValid before any bytes are built.
                MemoryValidation<String[]> memoryValidation = new MemoryValidation<>(setting.Validation, passcodes);
                if (!memoryValidation.runChecks()) {
                    return ValidationState.InputNotValid;
                }

                // prepare the data for the BLE request
                if (setting.DataType.equals("Code_Arrows")) {
                    int arrowCode = ArrowCodeUtility.buildArrowCode(passcodes);
                    // The arrow code goes out as 4 little-endian bytes, lowest byte first, so a
                    // code of 0x01020304 becomes 04 03 02 01.
                    this.data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(arrowCode).array();
                } else if (setting.DataType.equals("Code_Numbers")) {
                    long numpadCode = NumpadCodeUtility.buildNumpadCode(passcodes);
                    // Numpad codes need a long, so they are sent as 8 little-endian bytes in the
                    // same low-byte-first order.
                    this.data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(numpadCode).array();
                }

                return ValidationState.Valid;
            } else if (this.actionType == MemoryActionType.read) {
                // A read needs no input checks; the slot's setting chosen above is all the request
                // carries.
                return ValidationState.Valid;
            }
        }

        // not allowed
        return ValidationState.CommandNotAllowed;
    }
}
