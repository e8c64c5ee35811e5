/*
 * Four coarse signal strength levels, from Strong down to None.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum MLRssiSimpleStrength {
    Strong,
    Medium,
    Weak,
    None
}
