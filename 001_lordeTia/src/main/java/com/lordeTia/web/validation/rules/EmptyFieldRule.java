package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractSimpleRule;

/**
 * Validates if the value is empty (null).
 */
public class EmptyFieldRule extends AbstractSimpleRule {

    @Override
    protected boolean doValidate(Object toValidate) {
        // Passes only for null; an empty string counts as a value and fails.
        return toValidate == null;
    }
}
