/*
 * Converts a date to the user timezone through TimezoneUtils and ignores the destination value;
 * SchedulerMapper creates it with new.
 */
package com.lordeTia.dozer.converter;

import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.util.TimezoneUtils;

import java.util.Date;

public class DateToUserTimeZoneCustomConverter implements ObjectConverter<Date, Date> {

    @Override
    public Date convert(Date sourceFieldValue, Date destinationFieldValue) {
        return TimezoneUtils.getAsUserTimezone(sourceFieldValue);
    }
}
