package com.lordeTia.service.mirror.dialect.data.converter.value;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.util.SncDateHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Converts Schedule Date/Time to DATE or TIMESTAMP data type object.
 *
 * <p>Type: schedule_date_time (Schedule Date/Time)
 *
 */
public class ScheduleDateTimeConverter extends AbstractStringToDateConverter<Object> {

    @Autowired
    private SncDateHelper sncDateHelper;

    private final boolean convertToCalendar;

    /**
     * Constructor.
     *
     * @param convertToCalendar If {@code true}, a result data type will be {@code Calendar}, otherwise it
     *     will be converted to a formatted string.
     */
    public ScheduleDateTimeConverter(boolean convertToCalendar) {
        this.convertToCalendar = convertToCalendar;
    }

    /**
     * Convert {@link java.util.Calendar} object or a String to a DATE or TIMESTAMP column type - will depend
     * on the {@code convertToCalendar} field value.
     */
    @Override
    public Object convertValue(String value) {

        // Null and "" are returned as they are; "" is not turned into null here.
        if (value == null || "".equals(value)) {
            return value;
        }

        final Calendar valueAsCalendar = this.convertValueToCalendar(this.parseDatetime(value));

        if (this.convertToCalendar) {
            return this.convertValueToCalendar(this.parseDatetime(value));
        }

        // The string result is formatted in the same target zone that the Calendar result uses.
        return this.sncDateHelper.formatDate(valueAsCalendar.getTime(), this.getTargetTimeZone());
    }

    private Date parseDatetime(String value) {
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe.
            // Parsing uses the JVM default time zone.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
            return simpleDateFormat.parse(value);
        } catch (Exception e) {
            // Any parse failure, including text that does not match the pattern, is wrapped with
            // the raw value.
            throw new LordeTiaException("Failed to parse a date/time: " + value, e);
        }
    }
}
