/*
 * Drives StartSession and KeepAlive by hand against a ClientDevice with a bare characteristic,
 * sealing the lock's replies with MlClientApi.encrypt under chosen nonces. It checks that the
 * session takes the lock's nonce and advances it, and that the command is written under the
 * current nonce. It also checks that a reply under a stale nonce fails while a later one succeeds
 * and moves the device nonce on.
 */
package com.evvelix.mlbluetoothsdk.commands;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanRecord;
import android.util.Base64;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.SdkTestSupport;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlclientapi.MlClientApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.UUID;

/** The session nonce: taken from the lock's reply, advanced once per message on each side. */
@RunWith(RobolectricTestRunner.class)
public class SessionNonceTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();
    /**
     * The lowest three bytes are ff ff 07, so one advance carries through both ff bytes.
     */
    private static final byte[] NONCE = {(byte) 0xff, (byte) 0xff, 7, 0, 0, 0};
    /**
     * Each callback writes its result into slot 0 and its error into slot 1, overwriting the
     * previous command's values.
     */
    private final Object[] result = new Object[2];

    // the nonce after the session's advance (00 00 08) and k - 1 more
    private static byte[] nonce(int k) {
        // For example, nonce(3) is 02 00 08 00 00 00.
        return new byte[]{(byte) (k - 1), 0, 8, 0, 0, 0};
    }

    /**
     * The returned reply keeps byte 0 as a zero status byte and holds the cipher text after it.
     */
    private static byte[] reply(byte[] nonce, byte... plain) {
        byte[] cipher = MlClientApi.encrypt(KEY, nonce, plain);
        byte[] out = new byte[cipher.length + 1];
        System.arraycopy(cipher, 0, out, 1, cipher.length);
        return out;
    }

    @Test
    public void nonceAdvancesWithCarryThroughSessionAndCommand() throws Exception {
        // KeepAlive is the only licensed command here.
        SdkTestSupport.license(new Integer[]{CommandType.KeepAlive.getValue()}, new Integer[0], new HashMap<>());
        // A scan record with one flags field (length 2, type 1, value 6) is enough to build the
        // device without a Bluetooth device.
        ClientDevice device = new ClientDevice(null, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}));
        // Executing a command sets this characteristic's value, which the test reads back below.
        device.characteristic = new BluetoothGattCharacteristic(UUID.randomUUID(), 0, 0);
        MLProduct product = new MLProduct("LOCK01", Base64.encodeToString(KEY, Base64.NO_WRAP) + "|cA==", 1);

        StartSession session = new StartSession((r, e) -> { result[0] = r; result[1] = e; });
        // status, nonce, then validation bytes sealed under the lock's nonce
        byte[] sealed = reply(NONCE, (byte) 0x5a);
        // Byte 0 is the status (0), bytes 1 to 6 are the lock's nonce, and from byte 7 on come the
        // sealed bytes without the leading byte that reply adds.
        byte[] response = new byte[7 + sealed.length - 1];
        System.arraycopy(NONCE, 0, response, 1, 6);
        System.arraycopy(sealed, 1, response, 7, sealed.length - 1);
        session.completion(device, product, response);
        assertEquals("Success", result[0]);
        assertTrue(device.hasSession);
        // ff ff 07 advances to 00 00 08: the first byte is the lowest
        assertArrayEquals(nonce(1), device.nonce.getBytes());

        KeepAlive keepAlive = new KeepAlive((r, e) -> { result[0] = r; result[1] = e; });
        keepAlive.execute(device, product);
        byte[] written = device.characteristic.getValue();
        // The first written byte is sent in the clear and is 1; the rest decrypts under nonce(1)
        // to the single byte 1.
        assertEquals(1, written[0]);
        assertArrayEquals(new byte[]{1}, MlClientApi.decrypt(KEY, nonce(1), Arrays.copyOfRange(written, 1, written.length)));
        assertEquals(0, MlClientApi.getLastError());

        // the lock answers under the next nonce; one still sealed under the old one fails
        keepAlive.completion(device, product, reply(nonce(1), (byte) 0));
        // After the failed decryption MlClientApi reports error code 2 and the callback gets an
        // exception.
        assertEquals(2, MlClientApi.getLastError());
        assertTrue(result[1] instanceof Exception);
        // A reply sealed under nonce(3) succeeds and leaves the device at nonce(4), one past that
        // reply's nonce.
        keepAlive.completion(device, product, reply(nonce(3), (byte) 0));
        assertEquals("Success", result[0]);
        assertNull(result[1]);
        assertArrayEquals(nonce(4), device.nonce.getBytes());
    }
}
