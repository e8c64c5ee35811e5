/*
 * Sends the given Date to the lock as a five-byte command: the opcode, then whole seconds since
 * the Unix epoch as a little-endian 32-bit int. The frame is encrypted and written through the
 * base command's nonce handling, and completion decrypts the reply and reports either "Success" or
 * the decryption exception. isValid only checks that the product's memory map lists the command.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.errors.MLBluetoothCommunicationFailedException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

/**
 * Write the lock's time as seconds since the Unix epoch
 */
public class WriteTime extends BaseCommand {

    private Date time;

    public WriteTime(Date value, MLCommandCallback<String> commandCallback) {
        this.time = value;
        this.callback = commandCallback;
    }

    @Override
    public void execute(ClientDevice device, MLProduct product) {
        ByteBuffer buffer = ByteBuffer.allocate(5);
        buffer.put((byte) CommandType.WriteTime.getValue());
        // Integer division drops milliseconds, e.g. 1,700,000,000,500 ms becomes 1,700,000,000 s,
        // and the int cast keeps the low 32 bits.
        int unixTime = (int) (this.time.getTime() / 1000L);
        // Only the int is affected by the byte order set here; 1,700,000,000 is written as 00 F1
        // 53 65.
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(unixTime);

        try {
            device.characteristic.setValue(encryptCommand(buffer, device, product));
            advanceNonceAndWrite(device, product);
        }
        catch (Exception e) {
            // Encryption or write failures go to the callback as a communication failure instead
            // of being thrown to the caller.
            this.callback.result(null, new MLBluetoothCommunicationFailedException());
        }
    }

    @Override
    public void completion(ClientDevice device, MLProduct product, byte[] value) {
        DecryptResult decrypted = decryptResponse(value, device, product);
        this.bluetoothSuccess = true;

        if (decrypted.exception != null) {
            callback.result(null, decrypted.exception);
        }
        else {
            callback.result("Success", null);
        }
    }

    @Override
    public ValidationState isValid(MLProduct product) {

        // Write time needs no license check
        if (!product.memoryMap.hasCommand(CommandType.WriteTime)) {
            return ValidationState.HardwareDoesNotSupport;
        }

        return ValidationState.Valid;
    }
}
