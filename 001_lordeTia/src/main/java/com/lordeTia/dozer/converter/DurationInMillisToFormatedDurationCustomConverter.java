/*
 * Formats a duration in milliseconds as a localized elapsed-time string through
 * LocalizedElapsedTimeHelper. Null input gives null, and the destination argument is ignored.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.util.LocalizedElapsedTimeHelper;

import org.springframework.stereotype.Component;

@Component
public class DurationInMillisToFormatedDurationCustomConverter implements ObjectConverter<Long, String> {

    @Override
    public String convert(Long durationInMillis, String destination) {
        return durationInMillis == null ? null : LocalizedElapsedTimeHelper.getLocalizedTimeElapsed(durationInMillis);
    }
}
