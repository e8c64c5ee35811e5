/*
 * Pairs each operating region with a two-letter code.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLRegion {
    NorthAmerica("NA"),
    EuropeanUnion("EU");

    private String value;

    private MLRegion(String value) {
        this.value = value;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Scans the values and matches the code exactly, case included, so "EU" gives EuropeanUnion
     * while "eu", unknown codes and null return null rather than throwing.
     */
    public static MLRegion fromString(String code) {
        for (MLRegion region : MLRegion.values()) {
            if (region.value.equals(code)) {
                return region;
            }
        }
        return null;
    }
}
