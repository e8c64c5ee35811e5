/*
 * Reads the link's signal strength: execute asks the GATT connection for the remote RSSI instead
 * of writing a command, and completion passes the value to the Integer callback.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;

import java.nio.ByteBuffer;

public class ReadRssi extends BaseCommand {
    public ReadRssi(MLCommandCallback<Integer> callback) {
        this.callback = callback;
    }

    @Override
    public void execute(final ClientDevice device, final MLProduct product) {
        device.gatt.readRemoteRssi();
    }

    @Override
    public void completion(final ClientDevice device, final MLProduct product, final byte[] response) {
        // The response is not decrypted; its first four bytes are read as a big-endian int, the
        // ByteBuffer default, so FF FF FF C4 gives -60.
        Integer rssi = ByteBuffer.wrap(response).getInt();
        this.callback.result(rssi, null);
    }

    @Override
    public ValidationState isValid(MLProduct product) {
        return ValidationState.Valid;
    }
}
