/*
 * Optional validation rule that accepts a value only if Quartz's CronExpression parses it, and
 * gives the JavaScript side the CSS class "cron" and no config map.
 */
package com.lordeTia.web.validation.rules;

import com.aspectworks.awf.validation.JavaScriptRule;
import com.aspectworks.awf.validation.rules.AbstractOptionalRule;

import java.util.Map;

import org.quartz.CronExpression;

/**
 * Validates if the value is a valid cron expression
 */
public class CronRule extends AbstractOptionalRule implements JavaScriptRule {

    private static final String CRON_RULE = "cron";

    @Override
    protected boolean validateValue(Object toValidate) {
        // A non-String value fails the cast.
        return CronExpression.isValidExpression((String) toValidate);
    }

    @Override
    public String getCssClass(Object command) {
        return CRON_RULE;
    }

    @Override
    public Map<String, String> getConfigMap() {
        return null;
    }
}
