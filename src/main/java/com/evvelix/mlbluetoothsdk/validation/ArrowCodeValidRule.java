/*
 * Validation rule that accepts a string array only when its first element is "U" and each element
 * is exactly one of "U", "L", "D" or "R".
 */
package com.evvelix.mlbluetoothsdk.validation;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;

final class ArrowCodeValidRule extends ValidationRule<String[]> {
    public ArrowCodeValidRule() {
        // the rule's type; not used otherwise
        ValidationRuleType rule = ValidationRuleType.ArrowCodeValid;
    }

    @Override
    public final boolean isValid(String[] value) {
        return this.isValidArrowCode(value);
    }

    private static boolean isValidArrowCode(String[] code) {
        // An empty array throws ArrayIndexOutOfBoundsException here.
        if (!code[0].equals("U")) {
            return false;
        }
        for (String digit : code) {
            // matches tests the whole string, so an element such as "UL" fails.
            if (!digit.matches("U|L|D|R")) {
                return false;
            }
        }
        return true;
    }

}
