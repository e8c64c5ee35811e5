package com.evvelix.mlbluetoothsdk.commands.memory;

import android.util.Base64;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

/**
 * The firmware is sent as a single authenticated memory write. Results go to stringCallback; the
 * inherited callback holds the same callback for the manager's validation errors.
 */
public class FirmwareUpdateCommand extends BaseMemoryInteraction {

    private String base64Firmware;
    private MLCommandCallback<String> stringCallback;

    /**
     * On completion, if successful, will return "Success" in string completionBlock
     */
    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] value) {
        DecryptResult decrypted = decryptResponse(value, device, product);
        this.bluetoothSuccess = true;

        if (decrypted.exception != null) {
            stringCallback.result(null, decrypted.exception);
        }
        else {
            stringCallback.result("Success", null);
        }
    }

    /**
     * Create new FirmwareUpdateCommand command
     * @param base64FirmwareString : Base64 encoded firmware string
     * @param commandProduct : Product to update
     * @param stateCallback : Callback for when completed if successful. Will return "Success" in string completionBlock
     */
    public FirmwareUpdateCommand(String base64FirmwareString, MLProduct commandProduct, MLCommandCallback<String> stateCallback) {
        this.product = commandProduct;
        this.base64Firmware = base64FirmwareString;
        this.callback = this.stringCallback = stateCallback;
    }

    /**
     * Reading is not supported; this neither queues anything nor calls back.
     */
    @Override
    public void read(MLProduct product) {

    }

    /**
     * Write the decoded firmware as an authenticated memory write
     * @param product : Product to update firmware
     */
    @Override
    public void write(MLProduct product) {
        // Malformed Base64 throws IllegalArgumentException here, before anything is queued.
        data = Base64.decode(base64Firmware, Base64.DEFAULT);
        actionType = MemoryActionType.writeAuthenticated;
        try {
            product.getManager().queueCommand(this);
        }
        catch (Exception e) {
            stringCallback.result(null, e);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // Only the base license check for the current actionType applies; there is no hardware
        // support check.
        return super.isValid(product);
    }
}
