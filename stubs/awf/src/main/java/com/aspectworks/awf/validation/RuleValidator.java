/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation;

import com.aspectworks.awf.validation.rules.AbstractRule;
import java.util.ArrayList;
import java.util.List;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * A Spring {@link Validator} that runs its rules, in order, over the object to validate. Each
 * failure goes into the {@link Errors} under the path of the property the rule checked (as a
 * global error when the rule checked the object itself), with the rule's message key as error
 * code and its message arguments. Validator beans (looked up by name by the controllers) are
 * defined from this class with their list of rule beans.
 */
public class RuleValidator implements Validator {

    private List<AbstractRule> rules = new ArrayList<>();

    private Class<?> supportedClass;

    @Override
    public boolean supports(Class<?> clazz) {
        return supportedClass == null || supportedClass.isAssignableFrom(clazz);
    }

    @Override
    public void validate(Object target, Errors errors) {
        validate(new ValidationContext(target, errors));
    }

    /**
     * Runs the rules over the value under validation in the context.
     */
    public void validate(ValidationContext ctx) {
        for (AbstractRule rule : rules) {
            if (!rule.isInitialized()) {
                rule.init();
            }
            rule.validate(ctx);
        }
    }

    public List<AbstractRule> getRules() {
        return rules;
    }

    public void setRules(List<AbstractRule> rules) {
        this.rules = rules != null ? rules : new ArrayList<>();
    }

    /**
     * When set, the validator supports only this class and its subclasses.
     */
    public void setSupportedClass(Class<?> supportedClass) {
        this.supportedClass = supportedClass;
    }
}
