/*
 * Chooses a Spring Validator by the form's action and applies it to the binding result. The name
 * is runExceptionallyValidator- followed by the action's toString, or by nothing when the action
 * is null. When the provider has no validator under that name, the plain runExceptionallyValidator
 * is used. The same BindingResult is returned, so callers can call hasErrors on it directly.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

import com.lordeTia.service.validation.ValidatorProvider;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Validator;

@Component
public class RunExceptionallyValidator {

    private static final String DEFAULT_VALIDATOR = "runExceptionallyValidator";
    private static final String VALIDATOR_PATTERN = "runExceptionallyValidator-%s";

    private final ValidatorProvider validatorProvider;

    @Autowired
    public RunExceptionallyValidator(ValidatorProvider validatorProvider) {
        this.validatorProvider = validatorProvider;
    }

    public BindingResult validate(RunExceptionallyForm form, BindingResult bindingResult) {
        String validatorName = String.format(VALIDATOR_PATTERN, Objects.toString(form.getActionType(), ""));

        Validator validator = getValidator(validatorName);
        validator.validate(form, bindingResult);
        return bindingResult;
    }

    private Validator getValidator(String validatorName) {
        Validator validator = validatorProvider.getValidator(validatorName);
        if (validator == null) {
            validator = validatorProvider.getValidator(DEFAULT_VALIDATOR);
        }
        return validator;
    }
}
