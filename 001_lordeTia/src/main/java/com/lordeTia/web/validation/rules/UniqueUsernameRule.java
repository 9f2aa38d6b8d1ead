/*
 * Rejects a username that UserService does not report as unique for the given user.
 * validateInternal reads the configured property and the userId property from the object at
 * context index 1 and passes both to validateValue. When that returns false, it adds the rule's
 * error message.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.ErrorMessage;
import com.aspectworks.awf.validation.ValidationContext;
import com.aspectworks.awf.validation.ValidationException;
import com.aspectworks.awf.validation.rules.AbstractPropertyRule;
import com.lordeTia.service.identity.UserService;

public class UniqueUsernameRule extends AbstractPropertyRule {

    private static final String USER_ID_PROPERTY = "userId";

    private UserService userService;

    public void setUserService(UserService userService) {
        this.userService = userService;
    }

    @Override
    protected void validateInternal(ValidationContext ctx) {
        Object validatedObject = ctx.get(1);
        Object propertyValue = getNestedPropertyResolver().getNestedProperty(validatedObject, getProperty());
        // The cast means a userId of any type other than Long fails with ClassCastException.
        Long userId = (Long) getNestedPropertyResolver().getNestedProperty(validatedObject, USER_ID_PROPERTY);

        if (!validateValue(propertyValue, userId)) {
            ErrorMessage errorMessage = createErrorMessage(ctx);
            ctx.error(this, errorMessage);
        }
    }

    private boolean validateValue(Object toValidate, Long userId) {
        if (toValidate == null) {
            return true;
        } else if (toValidate instanceof String) {
            String username = (String) toValidate;
            return userService.isUsernameUnique(username, userId);
        } else {
            // Non-String values raise an exception instead of adding a validation error.
            throw new ValidationException("This rule validates only String usernames, but it was " + toValidate);
        }
    }
}
