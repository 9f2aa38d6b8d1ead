/*
 * Requires a non-empty String or Collection only while the compared field is null or an empty
 * string.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractCompareRule;

import java.util.Collection;

public class RequiredIfOtherFieldIsEmptyRule extends AbstractCompareRule {
    protected boolean doValidate(Object toValidate, Object otherFieldValue) {
        if (otherFieldValue != null && !"".equals(otherFieldValue)) {
            return true;
        }

        if (toValidate instanceof String) {
            return !"".equals(toValidate);
        } else if (toValidate instanceof Collection<?> collection) {
            return !collection.isEmpty();
        }

        // Null and every other type fail when the compared field is empty.
        return false;
    }
}
