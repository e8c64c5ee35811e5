/*
 * Validation rule that passes a string array whose length is at most the stored limit; with a
 * limit of 3, three elements pass and four fail.
 */
package com.evvelix.mlbluetoothsdk.validation;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;

final class ArrayMaxLengthRule extends ValidationRule<String[]> {
    private int maxLength;
    public ArrayMaxLengthRule(int maxLength) {
        // the rule's type; not used otherwise
        ValidationRuleType rule = ValidationRuleType.AMAXLEN;
        this.maxLength = maxLength;
    }

    @Override
    public final boolean isValid(String[] value) {
        return this.checkMaxLength(value);
    }

    private boolean checkMaxLength(String[] value) {
       // A null array throws NullPointerException here.
       return value.length <= this.maxLength;
    }

}
