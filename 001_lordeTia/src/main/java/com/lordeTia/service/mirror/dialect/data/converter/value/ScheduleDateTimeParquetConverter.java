package com.lordeTia.service.mirror.dialect.data.converter.value;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.SncDateHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts Schedule Date/Time to a Parquet date/time value.
 *
 * <p>Type: schedule_date_time (Schedule Date/Time)
 *
 */
@Component
public class ScheduleDateTimeParquetConverter implements ValueConverter<Object> {

    @Autowired
    private SncDateHelper sncDateHelper;

    @Autowired
    private ValueConverter<Object> dateTimeToParquetConverter;

    /**
     * Parse the Schedule Date/Time value, format it and pass it to the date/time Parquet converter.
     */
    @Override
    public Object convertValue(String value) {

        // Null and "" are returned unchanged and never reach the Parquet converter.
        if (value == null || "".equals(value)) {
            return value;
        }

        // The helper formats without a target zone, and the Parquet converter must accept that
        // output.
        return this.dateTimeToParquetConverter.convertValue(this.sncDateHelper.formatDate(this.parseDatetime(value)));
    }

    private Date parseDatetime(String value) {
        try {
            // A new instance is made per call since SimpleDateFormat is not thread-safe. Parsing
            // uses the JVM default time zone.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            return simpleDateFormat.parse(value);
        } catch (Exception e) {
            throw new LordeTiaException("Failed to parse a date/time: " + value, e);
        }
    }
}
