/*
 * Converts duration and timer strings to whole seconds: the injected date helper parses the text
 * to a Date, and its epoch milliseconds are divided by 1000 and returned as a string.
 */
package com.lordeTia.service.mirror.dialect.data.converter.value;

import com.lordeTia.util.SncDateHelper;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts Duration (GlideDuration) and Timer into seconds.
 *
 * <p>Type: glide_duration and Timer
 *
 */
@Component
public class TimerAndGlideDurationToSecondsConverter implements ValueConverter {

    private SncDateHelper sncDateHelper;

    @Autowired
    public TimerAndGlideDurationToSecondsConverter(SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    @Override
    public String convertValue(String value) {

        // Null and empty input come back unchanged, so an empty string stays empty rather than
        // becoming null.
        if (value == null || "".equals(value)) {
            return value;
        }

        // parse and convert to seconds
        final Date date = this.sncDateHelper.parseDate(value);
        // Integer division truncates, so 90500 ms gives "90".
        return String.valueOf(date.getTime() / 1000);
    }

    public void setSncDateHelper(SncDateHelper sncDateHelper) {
        this.sncDateHelper = sncDateHelper;
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
