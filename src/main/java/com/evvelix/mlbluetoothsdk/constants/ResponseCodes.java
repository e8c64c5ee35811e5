package com.evvelix.mlbluetoothsdk.constants;

/**
 * Text for a status byte of a lock reply, e.g. 0x05 gives "Lock response code 0x05".
 */
public class ResponseCodes {
    public static String ErrorString(byte code) {
        return code == 0 ? "Success" : String.format("Lock response code 0x%02X", code & 0xff);
    }
}
