package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.rules.ValidatorReferenceRule;

import java.util.Arrays;
import java.util.List;

import org.springframework.util.Assert;

/**
 * Delegates validation to the referenced validator only if all the configured properties
 * of the validated object are null.
 */
public class ValidateIfPropertyEmptyRule extends ValidatorReferenceRule {

    private List<String> propertyNames;

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object object = ctx.get();
        // With a null object nothing is delegated and no error is added.
        if (object != null) {
            boolean hasNonNullPropertyValue = false;
            // The loop does not stop early, so every listed property is resolved. An empty list
            // always delegates.
            for (String propertyName : propertyNames) {
                Object value = getNestedPropertyResolver().getNestedProperty(object, propertyName);
                if (value != null) {
                    hasNonNullPropertyValue = true;
                }
            }

            if (!hasNonNullPropertyValue) {
                super.validateInternal(ctx);
            }
        }
    }

    /**
     * The names of the properties which must all be null for the validation to run.
     * @param propertyNames the names of the properties
     */
    public void setPropertyName(String... propertyNames) {
        Assert.notNull(propertyNames, "PropertyNames must not be null.");
        this.propertyNames = Arrays.asList(propertyNames);
    }
}
