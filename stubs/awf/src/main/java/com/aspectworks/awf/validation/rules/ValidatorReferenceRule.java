/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation.rules;

import com.aspectworks.awf.validation.RuleValidator;
import com.aspectworks.awf.validation.ValidationContext;
import java.util.Collection;
import org.springframework.util.ObjectUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * Validates the property's value with another validator, its failures reported under the
 * property's path. A collection or array property is validated element by element
 * ({@code property[i]}); a null value is not validated.
 */
public class ValidatorReferenceRule extends AbstractPropertyRule {

    private Validator validator;

    @Override
    public void validate(ValidationContext ctx) {
        Object value = getNestedPropertyResolver().getNestedProperty(ctx.get(), getProperty());
        boolean hasProperty = getProperty() != null && !getProperty().isEmpty();
        if (hasProperty && (value instanceof Collection<?> || ObjectUtils.isArray(value))) {
            Object[] elements = value instanceof Collection<?> collection ? collection.toArray() : ObjectUtils.toObjectArray(value);
            for (int i = 0; i < elements.length; i++) {
                ctx.push(elements[i], getProperty() + "[" + i + "]");
                try {
                    validateInternal(ctx);
                } finally {
                    ctx.pop();
                }
            }
            return;
        }
        super.validate(ctx);
    }

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object value = ctx.get();
        if (value == null || validator == null) {
            return;
        }
        if (validator instanceof RuleValidator ruleValidator) {
            ruleValidator.validate(ctx);
            return;
        }
        Errors errors = ctx.getErrors();
        if (errors != null) {
            String path = ctx.getPath();
            if (!path.isEmpty()) {
                errors.pushNestedPath(path);
            }
            try {
                validator.validate(value, errors);
            } finally {
                if (!path.isEmpty()) {
                    errors.popNestedPath();
                }
            }
        }
    }

    public Validator getValidator() {
        return validator;
    }

    public void setValidator(Validator validator) {
        this.validator = validator;
    }
}
