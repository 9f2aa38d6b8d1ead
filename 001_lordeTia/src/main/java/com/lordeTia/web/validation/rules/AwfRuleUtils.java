/*
 * Produces an error message for any message key by configuring a throwaway anonymous AbstractRule
 * with that key, running it once on the given context and returning the message it built.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ErrorMessage;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.AbstractRule;
import com.lordeTia.util.ObjectHolder;

public class AwfRuleUtils {

    private AwfRuleUtils() {
    }

    public static ErrorMessage createErrorMessage(String key, ValidationContext ctx) {
        final ObjectHolder<ErrorMessage> errorMessageHolder = new ObjectHolder<>();
        AbstractRule rule = new AbstractRule() {
            @Override
            public void validate(ValidationContext ctx) {
                // The result goes out through the holder because the anonymous class can only
                // reach effectively final locals.
                errorMessageHolder.setValue(createErrorMessage(ctx));
            }
        };
        rule.setName(AwfRuleUtils.class.getSimpleName());
        rule.setMessage(key);
        rule.init();
        rule.validate(ctx);
        return errorMessageHolder.getValue();
    }

}
