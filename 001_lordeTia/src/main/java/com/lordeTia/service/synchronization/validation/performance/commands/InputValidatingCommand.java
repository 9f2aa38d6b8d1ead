/*
 * Runs the named Spring validator over the input and turns its result into messages. On any error
 * it halts the shared context, so it must be the first step in the chain.
 */
package com.lordeTia.service.synchronization.validation.performance.commands;

import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceTesterContext;
import com.lordeTia.service.validation.ValidatorProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;

@Component
public class InputValidatingCommand extends AbstractPerformanceCommand {

  private final static String VALIDATOR_NAME = "performanceValidator";

  @Autowired
  private ValidatorProvider validatorProvider;

  @Override
  protected void test(PerformanceInfo testerInput, PerformanceTesterContext context) {
    // The object name "info" is the name that field errors are bound under.
    Errors errors = new BeanPropertyBindingResult(testerInput, "info");
    validatorProvider.getValidator(VALIDATOR_NAME).validate(testerInput, errors);

    if (errors.hasErrors()) {
      // Only field errors are copied into messages, each with its own code and arguments.
      addErrors(errors);
      context.haltExecution();
    } else {
      // On success it reports the step's success key instead of a fixed text.
      addInfo(getMessageKey(true));
    }
  }

  private void addErrors(Errors errors) {
    for (FieldError error : errors.getFieldErrors()) {
      addError(error.getCode(), error.getArguments());
    }
  }

  @Override
  protected String getStepName() {
    return "inputValidator";
  }

}
