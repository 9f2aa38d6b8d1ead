/*
 * Accepts a value only if it is one of a configured set, and applies that check only while the
 * compared field holds a non-null, non-empty value.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractCompareRule;

import java.util.Arrays;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

public class OneOfIfOtherFieldNotEmptyRule extends AbstractCompareRule {

    private Set<String> allowedValues = Set.of();

    @Override
    protected boolean doValidate(Object toValidate, Object otherFieldValue) {
        if (otherFieldValue == null || "".equals(otherFieldValue)) {
            return true;
        }

        String strToValidate = null;
        if (toValidate instanceof String) {
            strToValidate = (String) toValidate;
        } else if (toValidate instanceof Enum) {
            // Enums are matched by name(), not toString(), so the set must list constant names.
            strToValidate = ((Enum<?>) toValidate).name();
        } else if (toValidate != null) {
            strToValidate = toValidate.toString();
        }

        return strToValidate != null && allowedValues.contains(strToValidate);
    }

    public void setAllowedValues(String allowedValuesStr) {
        if (allowedValuesStr != null) {
            // The limit Integer.MAX_VALUE keeps trailing empty pieces, and each piece is trimmed:
            // "A, B," gives {"A", "B", ""}.
            allowedValues = Arrays.stream(allowedValuesStr.split(",", Integer.MAX_VALUE))
                .filter(Objects::nonNull)
                .map(String::trim)
                .collect(Collectors.toSet());
        }
    }
}
