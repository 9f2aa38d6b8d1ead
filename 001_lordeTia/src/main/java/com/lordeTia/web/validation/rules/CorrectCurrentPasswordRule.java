/*
 * Validation rule that checks a submitted current password. It reads the password and the userId
 * property from the same object, loads that user's username through UserService, and tries an
 * authentication with Spring Security's AuthenticationManager. Both services are injected by
 * setter. A failed authentication is reported as a context error, and a null password passes.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ErrorMessage;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.ValidationException;
import com.aspectworks.awf.validation.rules.AbstractPropertyRule;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.service.identity.UserService;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;

/**
 * A rule that validates whether user entered correct current password.
 * It is expected that the validated property and {@link #USER_ID_PROPERTY} user ID
 * are part of the same object.
 */
public class CorrectCurrentPasswordRule extends AbstractPropertyRule {
    private static final String USER_ID_PROPERTY = "userId";

    private UserService userService;

    private AuthenticationManager authenticationManager;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    /**
     * Spring security authentication manager.
     */
    public void setAuthenticationManager(AuthenticationManager authenticationManager) {
        this.authenticationManager = authenticationManager;
    }

    @Override
    protected void validateInternal(ValidationContext ctx) {
        // Both the password and the userId are resolved from the object returned by ctx.get(1);
        // userId must be a Long or the cast fails.
        Object validatedObject = ctx.get(1);
        Object propertyValue = getNestedPropertyResolver().getNestedProperty(validatedObject, getProperty());
        Long userId = (Long) getNestedPropertyResolver().getNestedProperty(validatedObject, USER_ID_PROPERTY);
        if (!validateValue(propertyValue, userId)) {
            ErrorMessage errorMessage = createErrorMessage(ctx);
            ctx.error(this, errorMessage);
        }
    }

    private boolean validateValue(Object toValidate, Long userId) {
        // A null password passes, so this rule alone does not require a value.
        if (toValidate == null) {
            return true;
        }
        if (toValidate instanceof String) {
            String currentPassword = (String) toValidate;
            UserEntity userEntity = userService.findById(userId);
            boolean valid = true;
            // Only AuthenticationException marks the password as wrong; any other exception thrown
            // by authenticate propagates to the caller.
            try {
                authenticationManager.authenticate(
                        new UsernamePasswordAuthenticationToken(
                                userEntity.getUsername(),
                                currentPassword
                        )
                );
            } catch (AuthenticationException e) {
                valid = false;
            }
            return valid;
        }
        // A non-null value that is not a String is rejected with ValidationException instead of
        // being reported as a validation error.
        throw new ValidationException("This rule validates only String password, but it was " + toValidate);
    }
}
