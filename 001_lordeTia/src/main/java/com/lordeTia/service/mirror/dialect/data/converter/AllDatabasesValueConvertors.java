/*
 * Registers the converters that every database dialect shares onto whichever DataConverter is
 * passed in. The converter fields are filled by Spring through bean qualifiers. The dialect
 * classes call init from their own PostConstruct methods, after injection has completed.
 */
package com.lordeTia.service.mirror.dialect.data.converter;

import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.mirror.dialect.data.converter.value.ValueConverter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class AllDatabasesValueConvertors {

    @Autowired
    @Qualifier("glideDurationConverter")
    private ValueConverter glideDurationConverter;
    @Autowired
    @Qualifier("timerConverter")
    private ValueConverter timerConverter;
    @Autowired
    @Qualifier("scheduleDateTimeConverter_calendar")
    private ValueConverter scheduleDateTimeConverterCalendar;
    @Autowired
    @Qualifier("scheduleDateTimeConverter_string")
    private ValueConverter scheduleDateTimeConverterString;
    @Autowired
    @Qualifier("stringToLocalDateConverter")
    private ValueConverter stringToLocalDateConverter;

    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;

    /**
     * Relies on the injected fields, so it must not run before Spring has populated this bean.
     */
    public void init(DataConverter dataConverter) {
        dataConverter.registerValueConverter("glide_duration", glideDurationConverter);
        dataConverter.registerValueConverter("timer", timerConverter);
        // The mask is 2 + 1 = 3. Because masks must match exactly, calls with flags 3 get the
        // calendar converter and calls with flags 1 get the string converter.
        dataConverter.registerValueConverter("schedule_date_time", DataConverter.Flag.CONVERT_TO_CALENDAR + DataConverter.Flag.IS_DATE_TIME, scheduleDateTimeConverterCalendar);
        dataConverter.registerValueConverter("schedule_date_time", DataConverter.Flag.IS_DATE_TIME, scheduleDateTimeConverterString);
        // The date converters are added only when the mirror configuration enables JDBC types;
        // otherwise date values pass through unchanged.
        if (mirrorDbConfiguration.setJdbcTypes()) {
            dataConverter.registerValueConverter("date", stringToLocalDateConverter);
            dataConverter.registerValueConverter("glide_date", stringToLocalDateConverter);
        }
    }
}
