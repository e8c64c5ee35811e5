/*
 * Validation rule that passes an Integer no greater than the stored maximum; with 9, the value 9
 * passes and 10 fails.
 */
package com.evvelix.mlbluetoothsdk.validation;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;

final class MaxValueRule extends ValidationRule<Integer> {
     private int maxValue;
     public MaxValueRule(int maxValue) {
         // the rule's type; not used otherwise
         ValidationRuleType rule = ValidationRuleType.MAX;
         this.maxValue = maxValue;
    }
    @Override
    public final boolean isValid(Integer value) {
       return this.checkMaxValue(value);
    }

    private boolean checkMaxValue(Integer value) {
       // Unboxing a null value throws NullPointerException.
       return value <= this.maxValue;
    }
}
