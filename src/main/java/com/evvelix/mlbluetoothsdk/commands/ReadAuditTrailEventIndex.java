/*
 * Asks the lock for its audit-trail event index with a one-byte encrypted command and passes the
 * little-endian int from the decrypted reply to the Integer callback; a decryption error is passed
 * to the callback instead.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ReadAuditTrailEventIndex extends BaseCommand {
    public ReadAuditTrailEventIndex(MLCommandCallback<Integer> callback) {
        this.callback = callback;
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) CommandType.ReadAuditTrailEventIndex.getValue());
        device.characteristic.setValue(encryptCommand(buffer, device, product));
        advanceNonceAndWrite(device, product);
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] response) {
        DecryptResult result = decryptResponse(response, device, product);
        if (result.exception != null) {
            this.callback.result(null, result.exception);
            return;
        }
        // Expects at least five decrypted bytes: byte 0 is skipped and the int is read from bytes
        // 1–4. For reply bytes [x, 05, 00, 00, 00] the callback gets 5.
        ByteBuffer byteBuffer = ByteBuffer.wrap(result.data);
        int lastIndex = byteBuffer.order(ByteOrder.LITTLE_ENDIAN).getInt(1);
        this.bluetoothSuccess = true;
        this.callback.result(lastIndex, null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }
}
