/*
 * Validates API input with a Validator bean looked up by name in the Spring context. Each
 * resulting error becomes a field name and a localized message with the emphasis markup removed. A
 * null or unknown validator name skips validation and yields an empty result.
 */
package com.lordeTia.web.api;

import com.lordeTia.web.api.dto.ErrorValidationDto;
import com.lordeTia.web.api.dto.ErrorsValidationsDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.Validator;

@Component
public class ApiInputValidatorImpl implements ApiInputValidator {

    /**
     * Order matters: the quoted forms are stripped before the bare tags. Otherwise removing <em>
     * first would leave stray &quot; behind.
     */
    private static final List<String> STRINGS_TO_STRIP_FROM_MESSAGES = List.of("&quot;<em>", "</em>&quot;", "<em>", "</em>");

    @Autowired
    private MessageSource messageSource;

    @Autowired
    private ApplicationContext applicationContext;

    @Override
    public ErrorsValidationsDto validate(String validatorName, Object toValidate, BindingResult errors) {
        Validator validator = getValidator(validatorName);
        if (validator == null) {
            return new ErrorsValidationsDto();
        }

        validator.validate(toValidate, errors);
        // hasErrors also counts errors that binding already put in the BindingResult, so those are
        // reported too.
        if (errors.hasErrors()) {
            return new ErrorsValidationsDto(getFieldErrors(errors));
        }

        return new ErrorsValidationsDto();
    }


    private List<ErrorValidationDto> getFieldErrors(BindingResult errors) {
        List<ErrorValidationDto> errorDtos = new ArrayList<>();

        for (ObjectError error : errors.getAllErrors()) {
            // Each error is resolved in the current thread's locale; a code with no message makes
            // getMessage throw NoSuchMessageException.
            Locale locale = LocaleContextHolder.getLocale();
            String message = messageSource.getMessage(error.getCode(), error.getArguments(), locale);

            for (String stringToStrip : STRINGS_TO_STRIP_FROM_MESSAGES) {
                // For example, &quot;<em>name</em>&quot; is required becomes name is required.
                message = message.replace(stringToStrip, "");
            }

            errorDtos.add(new ErrorValidationDto(getFieldName(error),
                    message));
        }

        return errorDtos;
    }

    private String getFieldName(ObjectError error) {
        // Field errors report the field path, and global errors report the object name.
        if (error instanceof FieldError) {
            return ((FieldError) error).getField();
        }
        return error.getObjectName();
    }


    protected Validator getValidator(String validatorName) {
        if (validatorName == null) {
            return null;
        }

        if (applicationContext.containsBean(validatorName)) {
            // A bean of this name that is not a Validator fails here with ClassCastException.
            return (Validator) applicationContext.getBean(validatorName);
        }

        return null;
    }

}
