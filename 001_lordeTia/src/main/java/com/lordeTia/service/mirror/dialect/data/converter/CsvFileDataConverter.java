/*
 * Converter used for CSV files. It routes glide_duration and timer values through one shared
 * injected converter. It registers nothing else and does not apply the shared dialect set.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CsvFileDataConverter extends AbstractDataConverter {

    @Autowired
    @Qualifier("timerAndGlideDurationToSecondsConverter")
    private ValueConverter timerAndGlideDurationToSecondsConverter;

    /**
     * Runs after field injection, so the qualified converter is present when it is registered.
     */
    @PostConstruct
    public void init() {
        registerValueConverter("glide_duration", timerAndGlideDurationToSecondsConverter);
        registerValueConverter("timer", timerAndGlideDurationToSecondsConverter);
    }
}
