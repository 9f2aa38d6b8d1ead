package com.lordeTia.service.validation;

import org.springframework.validation.Validator;

/**
 * Looks up Spring validators by bean name, or by a bean name derived from a class.
 */
public interface ValidatorProvider {
    /**
     * Find Validator using a certain name
     */
    Validator getValidator(String name);

    /**
     * Find controller classes validator
     */
    Validator get(Class<?> classToGetValidatorFor);

    /**
     * Derives the validator name from a class: a trailing "Controller" is removed,
     * the first letter is lowercased and "Validator" is appended.
     */
    String getValidatorName(Class<?> clazz);
}
