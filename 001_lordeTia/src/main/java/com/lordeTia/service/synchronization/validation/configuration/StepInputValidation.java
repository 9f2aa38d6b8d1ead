/*
 * Configuration-test step that checks for a sync type and a non-empty object name, then runs the
 * full synchronization validation into a Spring Errors object. Each field error becomes a step
 * error. A missing type or name also calls haltExecution on the context.
 */
package com.lordeTia.service.synchronization.validation.configuration;

import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.task.SncObjectService;
import com.lordeTia.service.synchronization.validation.SynchronizationValidationService;
import com.lordeTia.util.StringUtilsExtension;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;

@Component
public class StepInputValidation extends AbstractConfigurationTestStep {
    @Autowired
    private SynchronizationValidationService synchronizationValidationService;

    @Autowired
    private Strategy strategy;

    @Override
    protected String getStepName() {
        return "inputValidation";
    }

    @Override
    public void test(ConfigurationInfo info, ConfigurationTestContext context) {
        boolean error = false;

        if (info.getType() == null) {
            addErrorMessage(getMessageKey("syncTypeIsNull"));
            error = true;
        }

        if (!StringUtilsExtension.hasText(info.getSncObjectName())) {
            addErrorMessage(getMessageKey("sncObjectNameIsEmpty"));
            error = true;
        }

        // Errors are bound to the info object under the name info. The validation runs even when
        // the type or name check already failed.
        Errors errors = new BeanPropertyBindingResult(info, "info");
        synchronizationValidationService.validateSynchronization(getSynchronization(context), info.getType(), info, errors);

        addErrors(errors);

        if (error) {
            context.haltExecution();
        }

        // The success info is added only when neither the local checks nor the validation service
        // reported an error.
        if (!error && !errors.hasErrors()) {
            addInfo(getMessageKey(true));
        }

        strategy.find(info.getType(), SncObjectService.class).getSncObject(info.getSncObjectName());
    }

    private void addErrors(Errors errors) {
        // Only field errors are copied, with their code as the message key and their arguments as
        // parameters.
        for (FieldError error : errors.getFieldErrors()) {
            addError(error.getCode(), error.getArguments());
        }
    }
}
