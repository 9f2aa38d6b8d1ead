package com.lordeTia.service.mirror.dialect.data.converter.value;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.springframework.beans.factory.annotation.Value;

/**
 * Abstract class containing basic functionality for conversion from string (read from ServiceNow DB) to target column
 * date related types. It converts dates to currently set system time zone of the mirror database.
 *
 */
public abstract class AbstractStringToDateConverter<T> implements ValueConverter<T> {

    private final TimeZone utcTimeZone = TimeZone.getTimeZone("UTC");

    @Value("${lordeTia.mirrorTable.timeZone}")
    private String mirrorDbDataTimeZoneString;

    /**
     * Convert a value to target time zone and convert to Calendar object.
     *
     * @param dateToConvert Date object to convert.
     * @return Converted Calendar instance.
     */
    protected Calendar convertValueToCalendar(Date dateToConvert) {

        // The instant is unchanged; only the calendar's fields, such as the hour, follow the
        // target zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(getTargetTimeZone());
        calendar.setTime(dateToConvert);
        return calendar;
    }

    protected TimeZone getTargetTimeZone() {
        // "UTC" in any letter case reuses the cached zone. Other IDs go to TimeZone.getTimeZone,
        // which returns GMT for an unrecognised ID.
        return this.isTargetTimeZoneUTC()
            ? this.utcTimeZone
            : TimeZone.getTimeZone(this.mirrorDbDataTimeZoneString);
    }

    protected boolean isTargetTimeZoneUTC() {
        return "UTC".equalsIgnoreCase(this.mirrorDbDataTimeZoneString);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
