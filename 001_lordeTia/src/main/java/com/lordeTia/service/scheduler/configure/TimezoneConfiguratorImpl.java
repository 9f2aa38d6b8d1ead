package com.lordeTia.service.scheduler.configure;

import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.scheduler.TargetTimezone;
import com.lordeTia.util.DateTimeProvider;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.web.synchronization.form.SchedulerForm;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.joda.time.LocalTime;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * Converts the scheduler sync date & time between the user timezone and the server timezone.
 *
 * <br> When the DST state of the sync date differs from the DST state of the current date,
 * the date is shifted by the DST savings of the user timezone before the conversion.
 */
@Component
public class TimezoneConfiguratorImpl implements TimezoneConfigurator {

  /**
   * Supplies the current date for the DST comparison. It can be replaced through the second
   * constructor.
   */
  private final DateTimeProvider dateTimeProvider;

  @SuppressWarnings("unused")
  public TimezoneConfiguratorImpl() {
    this(
        new DateUtils()
    );
  }

  public TimezoneConfiguratorImpl(DateTimeProvider dateTimeProvider) {
    this.dateTimeProvider = dateTimeProvider;
  }

  @Override
  public void offsetSchedulerTimezone(SchedulerForm schedulerForm, TargetTimezone targetTimezone) {

    // UTC is the fallback zone passed to TimezoneUtils when the caller gives none.
    TimeZone fallbackTimeZone = TimeZone.getTimeZone("UTC");

    offsetSchedulerTimezone(
        schedulerForm,
        targetTimezone,
        fallbackTimeZone
    );
}

  /**
   * Made the scheduler date & time target timezone.
   *
   * <br> Merges the sync time with the begin date, applies the DST correction, converts the result
   * to the target timezone and sets it back to the form (weekly sync days are shifted accordingly).
   */
  @Override
  public void offsetSchedulerTimezone(SchedulerForm schedulerForm, TargetTimezone targetTimezone, TimeZone fallbackTimeZone) {

    Assert.notNull(
        schedulerForm,
        "Form cannot be null."
    );
    Assert.notNull(
        targetTimezone,
        "Target time zone cannot be null."
    );

    // If either part is missing, the whole form is left untouched, including the weekly sync days.
    if (schedulerForm.getSyncTime() == null || schedulerForm.getBeginDate() == null) {
      return; // There is nothing to offset
    }

    Date fromDate = mergeDates(schedulerForm.getSyncTime(), schedulerForm.getBeginDate());
    Date toDate;

    // Sign of the DST shift: -1 when converting to the user zone, +1 toward the server zone.
    int multiplication = targetTimezone == TargetTimezone.USER_TIMEZONE ? -1 : 1;

    TimeZone userTimezone = TimezoneUtils.getUserTimezone(fallbackTimeZone);

    // The DST state of now is compared with that of the unshifted merged date. The shift is
    // applied to the merged date and time, so it moves fromDate by the DST savings only.
    if (!userTimezone.inDaylightTime(dateTimeProvider.getCurrentDate()) && userTimezone.inDaylightTime(fromDate)) { // now is not DST but the sync date is
      fromDate = new Date(fromDate.getTime() + (userTimezone.getDSTSavings() * multiplication));
    } else if (userTimezone.inDaylightTime(dateTimeProvider.getCurrentDate()) && !userTimezone.inDaylightTime(fromDate)) { // now is DST but the sync date is not
      fromDate = new Date(fromDate.getTime() - (userTimezone.getDSTSavings() * multiplication));
    }

    if (targetTimezone == TargetTimezone.USER_TIMEZONE) {
      toDate = TimezoneUtils.getAsUserTimezone(fromDate, fallbackTimeZone);
    } else { // we want to get User timezone -> ServerTimezone
      toDate = TimezoneUtils.getAsServerTimezone(fromDate);
    }

    // Weekdays are shifted from the corrected fromDate to the converted toDate, so this step must
    // follow the conversion.
    if (schedulerForm.getWeeklySyncDays() != null) {
      schedulerForm.setWeeklySyncDays(DaysOfWeekEnum.offset(schedulerForm.getWeeklySyncDays(), fromDate, toDate));
    }

    splitAndSetDates(
        toDate,
        schedulerForm
    );
}

  /**
   * Splits the {@code date} into sync date and sync time and sets them to the given {@code schedulerForm}.
   */
  private void splitAndSetDates(Date date, SchedulerForm schedulerForm) {
    Assert.notNull(
        date,
        "Cannot split null Date"
    );
    Assert.notNull(
        schedulerForm,
        "Cannot set up null form"
    );

    // Fields are read in the JVM default zone, the same zone mergeDates uses to truncate the day.
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    int hour = calendar.get(Calendar.HOUR_OF_DAY);
    int minute = calendar.get(Calendar.MINUTE);
    int second = calendar.get(Calendar.SECOND);

    LocalTime time = new LocalTime(hour, minute, second);
    schedulerForm.setSyncTime(time);

    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    schedulerForm.setBeginDate(calendar.getTime());
  }

  /**
   * Merges the date (from 0:0:0.000 to 23:59:59.999) with a time.
   *
   * @param time the time to set to the given date
   * @return the given date with set time
   */
  private Date mergeDates(LocalTime time, Date date) {
    Assert.notNull(
        date,
        "Cannot merge null Date"
    );
    Assert.notNull(
        time,
        "Cannot merge null LocalTime"
    );

    // Example: 03:00:00 gives 10,800,000 ms, which is added to midnight of the date's day.
    int syncTimeMillis = time.getMillisOfDay();

    Calendar calendar = Calendar.getInstance();
    calendar.setTime(
        org.apache.commons.lang3.time.DateUtils.truncate( // truncate to the beginning of the day
            date,
            Calendar.DATE
        )
    );
    calendar.add(Calendar.MILLISECOND, syncTimeMillis);
    return calendar.getTime();
  }
}
