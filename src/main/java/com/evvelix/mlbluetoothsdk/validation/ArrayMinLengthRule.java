/*
 * Validation rule that passes a string array whose length is at least the stored limit; with a
 * limit of 2, two elements pass and one fails.
 */
package com.evvelix.mlbluetoothsdk.validation;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;

final class ArrayMinLengthRule extends ValidationRule<String[]> {
    private int minLength;
    public ArrayMinLengthRule(int minLength) {
        // the rule's type; not used otherwise
        ValidationRuleType rule = ValidationRuleType.AMINLEN;
        this.minLength = minLength;
    }

    @Override
    public final boolean isValid(String[] value) {
        return this.checkMinLength(value);
    }

    private boolean checkMinLength(String[] value) {
       // A null array throws NullPointerException here.
       return value.length >= this.minLength;
    }

}
