/*
 * Requires the validated field to be non-null and not an empty string once the compared field
 * holds a non-null, non-empty value.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.rules.AbstractCompareRule;

public class RequiredIfOtherFieldIsNotEmptyRule extends AbstractCompareRule {

    @Override
    protected boolean doValidate(Object toValidate, Object otherFiledValue) {
        if (otherFiledValue == null || "".equals(otherFiledValue)) {
            return true;// field is not required because it is not selected
        }
        return toValidate != null && !"".equals(toValidate);
    }
}
