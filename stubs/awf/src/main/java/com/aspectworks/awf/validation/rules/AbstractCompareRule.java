/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;

/**
 * A property rule decided by the property's value together with the value of the compare
 * property, read from the same object (the object itself when no compare property is set).
 */
public abstract class AbstractCompareRule extends AbstractPropertyRule {

    private String compareProperty;

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object compareValue = getNestedPropertyResolver().getNestedProperty(ctx.get(1), compareProperty);
        if (!doValidate(ctx.get(), compareValue)) {
            ctx.error(this, createErrorMessage(ctx));
        }
    }

    /**
     * True when the value passes, given the compare property's value.
     */
    protected abstract boolean doValidate(Object value, Object compareValue);

    public String getCompareProperty() {
        return compareProperty;
    }

    public void setCompareProperty(String compareProperty) {
        this.compareProperty = compareProperty;
    }
}
