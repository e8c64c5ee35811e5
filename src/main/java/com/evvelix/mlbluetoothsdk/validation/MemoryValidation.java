package com.evvelix.mlbluetoothsdk.validation;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

// This class takes its rules as a "|"-separated string, e.g. "MIN(1)|MAX(9)|...", where a number in parentheses is the rule's parameter.
// The runChecks method runs the value through the rules and returns true if it passes all of them; false otherwise.

public class MemoryValidation<T> {
    private T value;
    private List<ValidationRule> rules;

    public MemoryValidation(String validationRules, T input) {
        value = input;
        rules = new ArrayList<ValidationRule>();
         ValidationRule rule = null;
        String[] rulesArray = validationRules.split("\\|"); // "|" means one of. But it needs the escape, so "\\|"
        for (String r : rulesArray) {
            // Later matches overwrite earlier ones, so the array checks must stay after MAX and
            // MIN. "AMAXLEN(4)" also contains "MAX" and would otherwise end up as a MaxValueRule.
            if (r.contains("MAX")) {
                rule = new MaxValueRule(parseRuleParameter(r));
            }
            if (r.contains("MIN")) {
                rule = new MinValueRule(parseRuleParameter(r));
            }
            if (r.contains("AMAXLEN")) {
                rule = new ArrayMaxLengthRule(parseRuleParameter(r));
            }
            if (r.contains("AMINLEN")) {
                rule = new ArrayMinLengthRule(parseRuleParameter(r));
            }
            // These two tokens match in any case, unlike the tokens above.
            if (r.toUpperCase().contains("NUMBERCODEVALID")) {
                rule = new NumberCodeValidRule();
            }
            if (r.toUpperCase().contains("ARROWCODEVALID")) {
                rule = new ArrowCodeValidRule();
            }
            if (rule != null) {
                rules.add(rule);
            }
        }
    }

    /**
     * Stops at the first failing rule. With no rules it returns true.
     */
    public boolean runChecks() {
        for (ValidationRule rule : rules) {
            // Rules are raw-typed, so value must be the type each rule takes (Integer for MIN/MAX,
            // String[] for the rest). Otherwise this call throws ClassCastException.
            if (!rule.isValid(value)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the number in the last parenthesised group, e.g. "MIN(1)" gives 1, or 0 when there
     * is none. Text like "(a)" throws NumberFormatException.
     */
    private static int parseRuleParameter(String str) {
        int result = 0;
        Pattern pattern = Pattern.compile("\\(([^)]+)\\)");
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            result = Integer.parseInt(matcher.group(1));
        }

        return result;
    }
}
