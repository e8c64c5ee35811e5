/*
 * Sends a caller-supplied base64 payload to the product as a writeAuthenticated memory action, and
 * reports "Success" once a reply decrypts without error. write decodes the payload into data and
 * queues the command. read does nothing and never calls back.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import android.util.Base64;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.commands.BaseCommand;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

/**
 * WriteAuthenticatedCommand writes base64-encoded authenticated data to the product
 * you are connected to.
 */

public class WriteAuthenticatedCommand extends BaseMemoryInteraction {

    private String base64Data;
    /**
     * Results go through this field rather than the inherited callback, in both completion and
     * write.
     */
    private MLCommandCallback<String> resultCallback;

    @Override
    public void completion(ClientDevice device, MLProduct product,
                           byte[] encryptedData) {
        // get the data passed in and decrypt it
        BaseCommand.DecryptResult result = decryptResponse(encryptedData, device, product);
        bluetoothSuccess = true;

        if (result.exception != null) {
            resultCallback.result(null, result.exception);
            return;
        }
        // Returns success string if response is successful
        resultCallback.result("Success", null);
    }

    public WriteAuthenticatedCommand(String base64Data, MLProduct product, MLCommandCallback<String> callback) {
        this.product = product;
        this.base64Data = base64Data;
        this.resultCallback = callback;
    }

    @Override
    public void read(MLProduct product) { }

    @Override
    public void write(MLProduct product) {
        // Decoding sits outside the try, so malformed base64 throws to the caller of write instead
        // of reaching resultCallback.
        this.data = Base64.decode(base64Data, Base64.DEFAULT);
        this.actionType = MemoryActionType.writeAuthenticated;

        try {
            product.getManager().queueCommand(this);
        } catch (Exception e) { resultCallback.result(null, e); }
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        super.isValid(product);

        // No memory-map or license check is made, so any product passes validation.
        return ValidationState.Valid;
    }
}
