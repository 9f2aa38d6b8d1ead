package com.lordeTia.dozer.converter;

import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.dozer.ObjectConverter;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.web.api.dto.SchedulerDto;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;
import org.springframework.stereotype.Component;

@Component
public class SchedulerHourAndMinuteToTimeCustomConverter implements ObjectConverter<SchedulerEntity, SchedulerDto> {
    /**
     *
     * Converter taking into account timezone to set LocalTime into SchedulerDto.
     *
     * Retrieving the date from schedulerDto.beginDate, combining with hour and minute in scheduler
     * and convert date and time from the default timezone to the user timezone.
     */
    @Override
    public SchedulerDto convert(SchedulerEntity schedulerEntity, SchedulerDto schedulerDto) {
        // If either side is null, the dto is returned untouched, so the result may be null.
        if(schedulerDto == null || schedulerEntity == null) {
            return schedulerDto;
        }
        Date beginDate = schedulerDto.getBeginDate();
        // The begin date supplies the day, so the offset applied below is the one in force on that
        // date. Joda treats a null Date as the current instant.
        DateTime dateTime = new DateTime(beginDate);

        // A null hour or minute keeps that field from the begin date.
        if(schedulerEntity.getHour() != null) {
            dateTime = dateTime.withHourOfDay(schedulerEntity.getHour());
        }
        if(schedulerEntity.getMinute() != null) {
            dateTime = dateTime.withMinuteOfHour(schedulerEntity.getMinute());
        }
        Date dateAsUserTimezone = TimezoneUtils.offsetTimeZone(
            dateTime.toDate(),
            dateTime.getZone().toTimeZone(),
            TimezoneUtils.getUserTimezone());
        dateTime = new DateTime(dateAsUserTimezone);

        // Only hour and minute are kept. The converted date and the seconds are dropped.
        schedulerDto.setTime(new LocalTime(dateTime.getHourOfDay(), dateTime.getMinuteOfHour()));
        return schedulerDto;
    }
}
