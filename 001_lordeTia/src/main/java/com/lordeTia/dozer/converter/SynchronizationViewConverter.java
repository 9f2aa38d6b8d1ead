package com.lordeTia.dozer.converter;

import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.util.LocalizedElapsedTimeHelper;

import org.springframework.stereotype.Component;

@Component
public class SynchronizationViewConverter implements ObjectConverter<Long, String> {

    /**
     * Converter from the time of the last synchronization to a localized elapsed time string,
     * or {@code null} if the time is not set.
     */
    @Override
    public String convert(Long timeOfLastSync, String duration) {
        String lastSynDuration = null;

        // The helper is called only with a non-null time. The incoming target string is ignored.
        if (timeOfLastSync != null) {
            lastSynDuration = LocalizedElapsedTimeHelper.getLocalizedTimeElapsed(timeOfLastSync);
        }

        return lastSynDuration;
    }
}
