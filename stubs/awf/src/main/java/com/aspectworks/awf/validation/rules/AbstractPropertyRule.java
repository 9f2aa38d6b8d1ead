/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;

/**
 * A rule on one property of the value under validation (the value itself when no property is
 * set). {@link #validate} makes the property's value the value under validation, so in
 * {@link #validateInternal} {@code ctx.get()} is that value and {@code ctx.get(1)} the object
 * holding it, and failures are reported under the property's path.
 */
public abstract class AbstractPropertyRule extends AbstractRule {

    private String property;

    @Override
    public void validate(ValidationContext ctx) {
        Object value = getNestedPropertyResolver().getNestedProperty(ctx.get(), property);
        ctx.push(value, property);
        try {
            validateInternal(ctx);
        } finally {
            ctx.pop();
        }
    }

    protected abstract void validateInternal(ValidationContext ctx);

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }
}
