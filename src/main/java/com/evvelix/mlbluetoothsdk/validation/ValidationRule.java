/*
 * Base type for rules that decide whether a value of type T is valid.
 */
package com.evvelix.mlbluetoothsdk.validation;

public abstract class ValidationRule<T> {
    public abstract boolean isValid(T data);
}
