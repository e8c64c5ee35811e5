/*
 * Validation rule that passes an Integer no smaller than the stored minimum; with 1, the value 1
 * passes and 0 fails.
 */
package com.evvelix.mlbluetoothsdk.validation;

import com.evvelix.mlbluetoothsdk.enums.ValidationRuleType;

final class MinValueRule extends ValidationRule<Integer> {
     private int minValue;
     public MinValueRule(int minValue) {
         // the rule's type; not used otherwise
         ValidationRuleType rule = ValidationRuleType.MIN;
         this.minValue = minValue;
    }
    @Override
    public final boolean isValid(Integer value) {
       return this.checkMinValue(value);
    }

    private boolean checkMinValue(Integer value) {
      // Unboxing a null value throws NullPointerException.
      return value >= this.minValue;
    }
}
