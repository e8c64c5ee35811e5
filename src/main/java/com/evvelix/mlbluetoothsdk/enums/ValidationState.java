/*
 * Outcomes of a validation: valid, or one of three failure reasons.
 */
package com.evvelix.mlbluetoothsdk.enums;

public enum ValidationState {
    Valid,
    InputNotValid,
    CommandNotAllowed,
    HardwareDoesNotSupport
}
