/*
 * Contract for validating an API input with a validator picked by name, returning the errors as
 * DTOs.
 */
package com.lordeTia.web.api;

import com.lordeTia.web.api.dto.ErrorsValidationsDto;

import org.springframework.validation.BindingResult;

public interface ApiInputValidator {

    ErrorsValidationsDto validate(String validatorName, Object toValidate, BindingResult errors);

}
