/*
 * Parses response date strings into a Calendar or a Date, choosing date-only or full parsing
 * through SncDateHelper from the value's own shape. The calendar carries the user's time zone from
 * UnmarshallerConfig; convertToDate returns the same instant, so there the zone does not change
 * the result.
 */
package com.lordeTia.ws.unmarshaller.generic;

import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.UnmarshallerConfig;

import java.util.Calendar;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DateParser {

    @Autowired
    private SncDateHelper sncDateHelper;

    @Autowired
    private UnmarshallerConfig userUnmarshallerConfig;

    public Calendar convertToCalendar(final String value) {
        // Only null short-circuits; an empty string goes on to the helper.
        if (value == null) {
            return null;
        }
        Date date;
        if (sncDateHelper.isDateWithoutTime(value)) {
            date = sncDateHelper.parseDateWithoutTime(value);
        } else {
            date = sncDateHelper.parseDate(value);
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(userUnmarshallerConfig.userTimeZone());
        calendar.setTime(date);

        return calendar;
    }

    public Date convertToDate(final String value) {
        if (value == null) {
            return null;
        }
        return convertToCalendar(value).getTime();
    }

}
