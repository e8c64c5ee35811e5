/*
 * Shared base for commands sent to a product over a single GATT characteristic, framed and
 * encrypted with the product key and the device's rolling nonce. A subclass's execute builds a
 * plaintext buffer, wraps it with encryptCommand, stores it on the characteristic and calls
 * advanceNonceAndWrite. Its completion later receives the raw reply, unpacks it with
 * decryptResponse and reports through callback. isValid is the pre-check for hardware and license
 * support.
 */
package com.evvelix.mlbluetoothsdk.commands;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLCommandCallback;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.constants.ResponseCodes;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlclientapi.MlClientApi;

import java.nio.ByteBuffer;
import java.util.Arrays;

public abstract class BaseCommand {

    public MLCommandCallback callback;
    public boolean bluetoothSuccess = false;

    public abstract void execute(ClientDevice clientDevice, MLProduct product);
    public abstract void completion(ClientDevice clientDevice, MLProduct product, byte[] responseValue);
    public abstract ValidationState isValid(MLProduct product);

    /**
     * Each path of decryptResponse sets exactly one of data or exception.
     */
    public class DecryptResult{
        public byte[] data;
        public Exception exception;
    }

    /**
     * Output is a 0x01 marker byte and then the ciphertext of the whole backing array, including
     * unused zero bytes at its end. If that ciphertext is N bytes long, the result is N+1 bytes.
     * It is encrypted with the current nonce, which advanceNonceAndWrite moves on only afterwards.
     */
    public byte[] encryptCommand(ByteBuffer commandBuffer, ClientDevice clientDevice, MLProduct product) {
        byte[] encryptedCommand = MlClientApi.encrypt(product.key, clientDevice.nonce.getBytes(), commandBuffer.array());
        ByteBuffer writeBuffer = ByteBuffer.allocate(encryptedCommand.length + 1);
        writeBuffer.put((byte) 0x01);
        writeBuffer.put(encryptedCommand);
        return writeBuffer.array();
    }

    /**
     * Byte 0 of the reply is a device status and the rest is ciphertext. The nonce advances
     * whenever decrypt returns without throwing, even if the status then reports an error. A
     * throw, for example from an empty response, advances nothing and is reported as lost
     * connection. After that come the outer status, the library's last error and then the first
     * decrypted byte, and the first failure returns with data left null.
     */
    public DecryptResult decryptResponse(byte[] response, ClientDevice clientDevice, MLProduct product) {
        DecryptResult ret = new DecryptResult();
        byte[] decryptedResponse;
        try {
            // encryptedResponse will not include the error code. If error code is anything other than 0, there won't be any encrypted data.
            byte[] encryptedResponse = Arrays.copyOfRange(response, 1, response.length);
            decryptedResponse = MlClientApi.decrypt(product.key, clientDevice.nonce.getBytes(), encryptedResponse);
            // Nonces need to advance after every successful read from the device.
            clientDevice.nonce.advance();
        } catch (Exception e) {
            ret.exception = new Exception("Decrypt Response Error: Lost Connection");
            return ret;
        }
        if (response[0] != 0x00) {
            ret.exception = new Exception(ResponseCodes.ErrorString(response[0]));
            return ret;
        }
        int resultCode = MlClientApi.getLastError();
        if (resultCode != 0) {
            ret.exception = new Exception("Decrypt Response Error: " + resultCode);
            return ret;
        }
        if (decryptedResponse[0] != 0x00) {
            ret.exception = new Exception("Error in response - " + ResponseCodes.ErrorString(decryptedResponse[0]));
            return ret;
        }
        ret.data = decryptedResponse;
        return ret;
    }

    /**
     * The nonce advances after the encrypted value has been set on the characteristic. isWriting
     * is set before the write, and exceptions from monitoring or writing are swallowed, so nothing
     * here tells the caller that the write failed.
     */
    public void advanceNonceAndWrite(ClientDevice clientDevice, MLProduct product){
        clientDevice.nonce.advance();
        clientDevice.isWriting = true;
        try {
            product.getManager().startMonitoringState();
            clientDevice.gatt.writeCharacteristic(clientDevice.characteristic);
        } catch (Exception ignored) {}
    }

}
