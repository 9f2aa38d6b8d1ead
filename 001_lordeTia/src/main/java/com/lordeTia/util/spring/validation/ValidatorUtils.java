package com.lordeTia.util.spring.validation;

import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;

public final class ValidatorUtils {

    private ValidatorUtils() {}

    /**
     * Will create request for validating a nested object with passed validator and bindingResult, with nested string path.
     * Note that this method will either run validator delegate method or do nothing when validator is <code>null</code>
     *
     * @param validator     instance of validator implementing {@link Validator} interface
     * @param form          form value
     * @param bindingResult instance of binding result holding validation error
     * @param nestedPath    path for populating errors
     * @param <T> type for this method argument
     */
    public static <T> void validateNestedForm(Validator validator, T form, BindingResult bindingResult, String nestedPath) throws IllegalStateException {
        if (validator != null) {
            // Errors reported by the validator get this path as prefix, e.g. "address" plus field
            // "city" becomes "address.city".
            bindingResult.pushNestedPath(nestedPath);
            validator.validate(form, bindingResult);
            // Restores the previous path so later errors on the outer form are not prefixed.
            bindingResult.popNestedPath();
        }
    }
}
