/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.web;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;

/**
 * Base of controllers that validate their forms with a named {@link Validator} bean.
 */
public abstract class ValidationControllerSupport {

    private static final String CONTROLLER_SUFFIX = "Controller";

    private static final String VALIDATOR_SUFFIX = "Validator";

    @Autowired
    private ApplicationContext validationApplicationContext;

    /**
     * Validates the form with the validator bean named {@link #getValidatorName()}, putting the
     * failures into the binding result.
     *
     * @throws IllegalStateException when there is no such validator bean
     */
    protected void validate(Object form, BindingResult bindingResult) {
        String validatorName = getValidatorName();
        if (validationApplicationContext == null || !validationApplicationContext.containsBean(validatorName)) {
            throw new IllegalStateException("No validator bean named '" + validatorName + "' for " + getClass().getName());
        }
        Validator validator = validationApplicationContext.getBean(validatorName, Validator.class);
        validator.validate(form, bindingResult);
    }

    /**
     * The validator bean's name: the controller's class name without "Controller", first letter
     * in lower case, plus "Validator" (e.g. ThemeController gives "themeValidator").
     */
    protected String getValidatorName() {
        String name = ClassUtils.getUserClass(getClass()).getSimpleName();
        if (name.endsWith(CONTROLLER_SUFFIX) && name.length() > CONTROLLER_SUFFIX.length()) {
            name = name.substring(0, name.length() - CONTROLLER_SUFFIX.length());
        }
        return StringUtils.uncapitalize(name) + VALIDATOR_SUFFIX;
    }
}
