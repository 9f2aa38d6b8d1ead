package com.lordeTia.web.wizard.validation;

import com.lordeTia.web.wizard.form.FormDatabaseType;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

/**
 * For the command-line database tester, which has no form: every database type gets a validator
 * that accepts any input.
 */
public class NoopDatabaseValidatorProvider implements DatabaseValidatorProvider {

    private static final Validator NOOP_VALIDATOR = new Validator() {
        @Override
        public boolean supports(Class<?> clazz) {
            return true;
        }

        @Override
        public void validate(Object target, Errors errors) {
        }
    };

    @Override
    public Validator get(FormDatabaseType databaseType, boolean proxyEnabled) {
        return NOOP_VALIDATOR;
    }
}
