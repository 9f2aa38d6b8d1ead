/*
 * Maps boolean flags to the string state names used for UI components, and pulls the first default
 * message for a form field from Spring binding results.
 */
package com.lordeTia.web;

import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;

public final class AwfUtils {
    /**
     * These constants are the only values the state helpers below return.
     */
    public static final String COMPONENT_STATE_ENABLED = "enabled";
    public static final String COMPONENT_STATE_DISABLED = "disabled";
    public static final String COMPONENT_STATE_HIDDEN = "hidden";
    public static final String COMPONENT_STATE_REMOVED = "removed";
    public static final String COMPONENT_STATE_READONLY = "readonly";

    private AwfUtils() {
    }

    /**
     * Despite the is-prefix, this returns a state name, not a boolean: true gives removed and
     * false gives enabled.
     */
    public static String isComponentRemoved(boolean removed) {
        if (removed) {
            return COMPONENT_STATE_REMOVED;
        } else {
            return COMPONENT_STATE_ENABLED;
        }
    }

    public static String isComponentHidden(boolean hidden) {
        if (hidden) {
            return COMPONENT_STATE_HIDDEN;
        } else {
            return COMPONENT_STATE_ENABLED;
        }
    }

    public static String isComponentEnabled(boolean enabled) {
        if (enabled) {
            return COMPONENT_STATE_ENABLED;
        } else {
            return COMPONENT_STATE_DISABLED;
        }
    }

    /**
     * Inverts the flag and delegates, so true yields disabled and false yields enabled.
     */
    public static String isComponentDisabled(boolean disabled) {
        return isComponentEnabled(!disabled);
    }

    /**
     * As in the other helpers, true gives enabled and false picks the alternative state.
     */
    public static String getEnabledOrHiddenState(boolean enabled) {
        if (enabled) {
            return COMPONENT_STATE_ENABLED;
        } else {
            return COMPONENT_STATE_HIDDEN;
        }
    }

    public static String getEnabledOrReadonlyState(boolean enabled) {
        if (enabled) {
            return COMPONENT_STATE_ENABLED;
        } else {
            return COMPONENT_STATE_READONLY;
        }
    }

    public static String getEnabledOrDisabledState(boolean enabled) {
        if (enabled) {
            return COMPONENT_STATE_ENABLED;
        } else {
            return COMPONENT_STATE_DISABLED;
        }
    }

    public static String getEnabledOrRemovedState(boolean enabled) {
        if (enabled) {
            return COMPONENT_STATE_ENABLED;
        } else {
            return COMPONENT_STATE_REMOVED;
        }
    }

    /**
     * The parameter picks readonly when true and removed when false; enabled is never returned
     * here.
     */
    public static String getReadOnlyOrRemovedState(boolean enabled) {
        if (enabled) {
            return COMPONENT_STATE_READONLY;
        } else {
            return COMPONENT_STATE_REMOVED;
        }
    }

    public static String getFieldErrorMessage(BindingResult bindingResult, String fieldName) {
        if (!bindingResult.getFieldErrors(fieldName).isEmpty()) {
            // Only the first error registered for the field is used; any further errors on it are
            // ignored.
            String errorMessage = ((FieldError) bindingResult.getFieldErrors(fieldName).getFirst()).getDefaultMessage();
            // Remove all '?' characters from the message
            return errorMessage.replaceAll("\\?", "");
        }
        // Null signals that the field has no errors.
        return null;
    }
}
