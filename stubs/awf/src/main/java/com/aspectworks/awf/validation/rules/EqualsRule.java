/*
 * Stand-in for the com.aspectworks.awf framework, which no registry serves; written from the calls in 001_lordeTia.
 */
package com.aspectworks.awf.validation.rules;

import org.springframework.util.ObjectUtils;

/**
 * A compare rule that passes when the property's value equals the compare property's value (e.g.
 * a password entered twice). An absent value (null or an empty string) passes: whether it is
 * required is left to other rules.
 */
public class EqualsRule extends AbstractCompareRule {

    @Override
    protected boolean doValidate(Object value, Object compareValue) {
        if (value == null || (value instanceof CharSequence text && text.isEmpty())) {
            return true;
        }
        return ObjectUtils.nullSafeEquals(value, compareValue);
    }
}
