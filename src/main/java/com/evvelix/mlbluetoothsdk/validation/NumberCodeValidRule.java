/*
 * Validation rule that rejects a string array only when its first element is exactly "0"; any
 * other first element passes, whatever the rest holds.
 */
package com.evvelix.mlbluetoothsdk.validation;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;

final class NumberCodeValidRule extends ValidationRule<String[]> {
    public NumberCodeValidRule() {
        // the rule's type; not used otherwise
        ValidationRuleType rule = ValidationRuleType.NumberCodeValid;
    }

    @Override
    public final boolean isValid(String[] value) {
        return this.isValidNumberCode(value);
    }

    private static boolean isValidNumberCode(String[] code) {
        // An empty array throws ArrayIndexOutOfBoundsException here.
        if (code[0].equals("0")) {
            return false;
        }
        return true;
    }

}
