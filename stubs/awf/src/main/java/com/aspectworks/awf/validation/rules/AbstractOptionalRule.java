/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation.rules;

/**
 * A simple rule that passes an absent value (null or an empty string) and checks any other.
 */
public abstract class AbstractOptionalRule extends AbstractSimpleRule {

    @Override
    protected boolean doValidate(Object toValidate) {
        if (toValidate == null || (toValidate instanceof CharSequence text && text.isEmpty())) {
            return true;
        }
        return validateValue(toValidate);
    }

    /**
     * True when the (present) value passes.
     */
    protected abstract boolean validateValue(Object toValidate);
}
