package com.evvelix.mlbluetoothsdk.utility;

/**
 * An arrow code is stored 3 bits per arrow, first arrow in the lowest bits: U=1, R=2, D=3, L=4,
 * and 0 ends the code, so up to 10 arrows fit. For example, {"U","D"} is 1 | 3 << 3 = 25.
 */
public class ArrowCodeUtility {

    private static final String ARROWS = "URDL";

    public static int buildArrowCode(String[] arrows) {
        int code = 0;
        for (int i = 0; i < arrows.length && i < 10; i++) {
            code |= (ARROWS.indexOf(arrows[i]) + 1) << (3 * i);
        }
        return code;
    }

    public static String[] convertArrowCode(int code) {
        StringBuilder arrows = new StringBuilder();
        while ((code & 7) != 0 && (code & 7) <= 4) {
            arrows.append(ARROWS.charAt((code & 7) - 1));
            code >>>= 3;
        }
        return arrows.length() == 0 ? new String[0] : arrows.toString().split("");
    }
}
