/*
 * Checks PrimaryPasscode and SecondaryPasscode in both directions against a two-setting memory
 * map. A write packs the code into data and must validate. A read is then fed those same bytes,
 * sealed under the device nonce as a lock reply, and must return the original digits or arrows. A
 * third test shows that a number code stored in four bytes is decoded from those bytes alone.
 */
package com.evvelix.mlbluetoothsdk.commands.memory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.bluetooth.le.ScanRecord;
import android.util.Base64;

import com.evvelix.mlbluetoothsdk.ClientDevice;
import com.evvelix.mlbluetoothsdk.MLProduct;
import com.evvelix.mlbluetoothsdk.SdkTestSupport;
import com.evvelix.mlbluetoothsdk.bluetoothscanner.Nonce;
import com.evvelix.mlbluetoothsdk.enums.CommandType;
import com.evvelix.mlbluetoothsdk.enums.SettingType;
import com.evvelix.mlbluetoothsdk.enums.ValidationState;
import com.evvelix.mlbluetoothsdk.models.MemoryMap;
import com.evvelix.mlclientapi.MlClientApi;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;

/** Passcodes packed for a write come back the same when the lock returns those memory bytes. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    private static final byte[] KEY = "0123456789abcdef".getBytes();
    private MLProduct product;
    private ClientDevice device;
    /**
     * Read callbacks put their String[] result here, and readBack returns it.
     */
    private final Object[] result = new Object[1];

    @Before
    public void setUp() throws Exception {
        // Licenses reading and writing memory and only the two passcode settings the tests use.
        SdkTestSupport.license(new Integer[]{CommandType.ReadMemory.getValue(), CommandType.WriteMemory.getValue()},
                new Integer[]{SettingType.PrimaryPasscode.getValue(), SettingType.SecondaryPasscode1.getValue()}, new HashMap<>());
        product = new MLProduct("LOCK01", Base64.encodeToString(KEY, Base64.NO_WRAP) + "|cA==", 1);
        // Setting 15 holds an arrow code in 4 bytes at address 64; setting 19 holds a number code
        // in 8 bytes at 80. The tests index Settings in this order, so index 1 is setting 19.
        product.memoryMap = new Gson().fromJson("{Commands:[],Settings:["
                + "{ID:15,Address:64,Size:4,DataType:'Code_Arrows',Validation:'ARROWCODEVALID|AMINLEN(4)|AMAXLEN(10)'},"
                + "{ID:19,Address:80,Size:8,DataType:'Code_Numbers',Validation:'NUMBERCODEVALID|AMINLEN(4)|AMAXLEN(8)'}]}", MemoryMap.class);
        device = new ClientDevice(null, ScanRecord.parseFromBytes(new byte[]{2, 1, 6}));
        // readBack seals under whatever the device nonce is at that moment, here this fixed value.
        device.nonce = new Nonce(new byte[]{1, 2, 3, 4, 5, 6});
    }

    // The lock answers a read with status 0 and the stored bytes, sealed under the current nonce.
    private String[] readBack(BaseMemoryInteraction read, byte[] memory) {
        read.actionType = BaseMemoryInteraction.MemoryActionType.read;
        // Validation is checked for the read direction too, before its completion runs.
        assertEquals(ValidationState.Valid, read.isValid(product));
        // The plain text is a zero status byte followed by the memory, placed with the absolute
        // put(int, byte[]) into a buffer one byte longer; the outer buffer on the next line again
        // leaves byte 0 as zero before the cipher text.
        byte[] cipher = MlClientApi.encrypt(KEY, device.nonce.getBytes(), ByteBuffer.allocate(memory.length + 1).put(1, memory).array());
        read.completion(device, product, ByteBuffer.allocate(cipher.length + 1).put(1, cipher).array());
        return (String[]) result[0];
    }

    @Test
    public void primaryArrowCodeRoundTrips() {
        // Seven arrows fit into the setting's 4 bytes, as the length check below shows.
        String[] code = {"U", "R", "D", "L", "L", "U", "D"};
        PrimaryPasscode write = new PrimaryPasscode(code, product, (r, e) -> { });
        write.actionType = BaseMemoryInteraction.MemoryActionType.write;
        assertEquals(ValidationState.Valid, write.isValid(product));
        assertEquals(4, write.data.length);

        // The read is built with a null code, since it only reports what the lock returns.
        assertArrayEquals(code, readBack(new PrimaryPasscode(null, product, (r, e) -> result[0] = r), write.data));
    }

    @Test
    public void secondaryNumpadCodeIsTheDecimalNumberAndRoundTrips() {
        String[] code = {"9", "0", "4", "7", "1"};
        SecondaryPasscode write = new SecondaryPasscode(1, code, product, (r, e) -> { });
        write.actionType = BaseMemoryInteraction.MemoryActionType.write;
        assertEquals(ValidationState.Valid, write.isValid(product));
        // Digits 9 0 4 7 1 are stored as the decimal number 90471 in 8 little-endian bytes, not
        // one digit per byte.
        assertEquals(90471L, ByteBuffer.wrap(write.data).order(ByteOrder.LITTLE_ENDIAN).getLong());

        assertArrayEquals(code, readBack(new SecondaryPasscode(1, null, product, (r, e) -> result[0] = r), write.data));
    }

    @Test
    public void aFourByteNumberCodeIsReadFromItsFourBytes() {
        // Shrinks setting 19 to 4 bytes for this test only; setUp builds the map again before each
        // test.
        product.memoryMap.Settings.get(1).Size = 4;
        // Little-endian 4711 in bytes 0 to 3, then ff ff ff ff in bytes 4 to 7.
        ByteBuffer memory = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4711).putInt(-1);
        String[] code = {"4", "7", "1", "1"};
        assertArrayEquals(code, readBack(new SecondaryPasscode(1, null, product, (r, e) -> result[0] = r), Arrays.copyOf(memory.array(), 4)));
        // Given all 8 bytes, the read still returns 4711, so the trailing ff bytes beyond the
        // setting's size do not enter the number.
        assertArrayEquals(code, readBack(new SecondaryPasscode(1, null, product, (r, e) -> result[0] = r), memory.array()));
    }
}
