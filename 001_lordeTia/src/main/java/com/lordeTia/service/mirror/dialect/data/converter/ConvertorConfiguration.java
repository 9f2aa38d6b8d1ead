/*
 * Declares Spring beans: two ScheduleDateTimeConverter variants whose method names serve as the
 * qualifiers used in AllDatabasesValueConvertors, plus that shared registrar.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.service.mirror.dialect.data.converter.value.ScheduleDateTimeConverter;
import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import org.springframework.context.annotation.Bean;

public class ConvertorConfiguration {

    @Bean
    public ValueConverter<?> scheduleDateTimeConverter_calendar() {
        // The constructor argument is the only difference between this bean and the string variant
        // below.
        return new ScheduleDateTimeConverter(true);
    }

    @Bean
    public ValueConverter<?> scheduleDateTimeConverter_string() {
        return new ScheduleDateTimeConverter(false);
    }

    @Bean
    public AllDatabasesValueConvertors allDatabasesValueConvertors() {
        return new AllDatabasesValueConvertors();
    }
}
