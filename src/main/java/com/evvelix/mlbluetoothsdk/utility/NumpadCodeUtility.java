package com.evvelix.mlbluetoothsdk.utility;

/**
 * A numpad code is stored as the decimal number its digits spell, e.g. {"1","2","0","9"} is 1209.
 * A leading "0" would be lost, which is why NUMBERCODEVALID refuses one.
 */
public class NumpadCodeUtility {

    public static long buildNumpadCode(String[] digits) {
        return Long.parseLong(String.join("", digits));
    }

    public static String[] convertNumpadCode(long code) {
        return Long.toString(code).split("");
    }
}
