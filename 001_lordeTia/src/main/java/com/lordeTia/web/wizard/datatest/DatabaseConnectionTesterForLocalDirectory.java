/*
 * Checks local directory settings by running form validation only, so the checklist holds one
 * step, or none when no validator is given. Field errors are turned into messages and joined into
 * a single error result. A new checklist is built on each call.
 */
package com.lordeTia.web.wizard.datatest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.MapBindingResult;
import org.springframework.validation.Validator;

@Slf4j
public class DatabaseConnectionTesterForLocalDirectory implements DatabaseConnectionTester {

    private static final String TEST_STEP_FORM_VALIDATION = "formValidation";

    private final DatabaseConnectionTesterUtils utils;
    private final Validator validator;

    public DatabaseConnectionTesterForLocalDirectory(DatabaseConnectionTesterUtils utils, Validator validator) {
        this.utils = utils;
        this.validator = validator;
    }

    @Override
    public TestChecklist test(DatabaseConnectionInfo connectionInfo) {
        log.info("Testing connection to local directory. Details: {}", connectionInfo);
        // A new checklist is built per call, so results from earlier runs never carry over.
        TestChecklist testChecklist = new TestChecklist();
        // When the validator is null, the checklist is returned empty.
        if (validator != null) {
            testChecklist.addStep(new TestStep(
                    TEST_STEP_FORM_VALIDATION,
                    utils.getMessage("step.validationInputForm"),
                    TestStepResult.getUnknown())
            );
        }

        Map<String, Object> context = new HashMap<>();
        context.put("connectionInfo", connectionInfo);
        context.put("testingConnection", false);

        try {

            if (validator != null) {
                // The callback takes connection info from the context map instead of the method
                // parameter; both refer to the same object.
                doTest(new TestCallback(testChecklist, TEST_STEP_FORM_VALIDATION, context) {
                    @Override
                    public TestStepResult run() {
                        log.info("Validating connection info before testing.");
                        DatabaseConnectionInfo connectionInfo = (DatabaseConnectionInfo) getContext().get("connectionInfo");
                        BindingResult bindingResult = new MapBindingResult(new HashMap<>(), "connectionInfo");
                        validator.validate(connectionInfo, bindingResult);
                        if (bindingResult.hasErrors()) {
                            List<String> errors = new ArrayList<>();
                            // Only field errors are turned into text, each looked up by its error
                            // code and arguments.
                            for (FieldError error : bindingResult.getFieldErrors()) {
                                errors.add(utils.getRawMessage(error.getCode(), error.getArguments()));
                            }
                            // Two errors with messages "A" and "B" become the single message "A,
                            // B".
                            return TestStepResult.getError(StringUtils.join(errors, ", "));
                        } else {
                            return TestStepResult.getSuccess();
                        }
                    }
                });
            }

        } catch (TestCannotContinueException e) {
            // There was some error and the further testing cannot continue.
            log.info("Skipping the remaining steps.");
        }

        return testChecklist;
    }

    /**
     * An exception's raw message becomes the error text. An ERROR result throws
     * TestCannotContinueException, which test catches.
     */
    public void doTest(TestCallback callback) {
        TestStepResult result;
        try {
            result = callback.run();
        } catch (Exception e) {
            log.info("Test of connection ended up with an exception: {}", e.getMessage(), e);
            result = TestStepResult.getError(e.getMessage());
        }
        callback.getChecklist().setResult(callback.getStepName(), result);
        if (TestResultType.ERROR == result.getType()) {
            // There was some error and the further testing cannot continue.
            throw new TestCannotContinueException();
        }
    }
}
