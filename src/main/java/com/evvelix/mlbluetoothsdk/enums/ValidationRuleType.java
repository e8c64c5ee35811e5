/*
 * Lists the six kinds of validation rule, MIN through ArrowCodeValid.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum ValidationRuleType {
    MIN,
    MAX,
    AMINLEN,
    AMAXLEN,
    NumberCodeValid,
    ArrowCodeValid
}
