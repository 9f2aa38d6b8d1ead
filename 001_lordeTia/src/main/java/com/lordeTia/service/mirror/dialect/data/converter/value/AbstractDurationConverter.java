/*
 * Base for duration converters that, when the subclass enables them, turn a date-like duration
 * string into its epoch milliseconds as a string. When disabled, any input, including null, passes
 * through unchanged.
 */
package com.lordeTia.service.mirror.dialect.data.converter.value;

import com.lordeTia.util.SncDateHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractDurationConverter implements ValueConverter<String> {

    @Autowired
    private SncDateHelper sncDateHelper;

    protected abstract boolean isEnabled();

    @Override
    public String convertValue(String value) {

        if (!isEnabled()) {
            return value;
        }

        // Only reached when enabled: both empty and null become null here, unlike the disabled
        // path.
        if (value == null || "".equals(value)) {
            return null;
        }

        // parse and convert to milliseconds
        final Date date = sncDateHelper.parseDate(value);
        return String.valueOf(date.getTime());
    }

    public void setSncDateHelper(SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
