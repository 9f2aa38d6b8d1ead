/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;

/**
 * A property rule decided by the property's value alone.
 */
public abstract class AbstractSimpleRule extends AbstractPropertyRule {

    @Override
    protected void validateInternal(ValidationContext ctx) {
        if (!doValidate(ctx.get())) {
            ctx.error(this, createErrorMessage(ctx));
        }
    }

    /**
     * True when the value passes.
     */
    protected abstract boolean doValidate(Object toValidate);
}
