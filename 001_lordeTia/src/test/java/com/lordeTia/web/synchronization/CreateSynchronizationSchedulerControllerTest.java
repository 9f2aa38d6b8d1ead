/*
 * Tests the schedule step of synchronization creation at three levels. The first is the
 * controller's validate method with the XML validators. The second is the round trip of a form
 * into a SchedulerEntity through SchedulerEntityConfiguratorImpl and back through SchedulerMapper.
 * The third is the shifting of times and days between a user's zone and the server's zone, in
 * TimezoneConfiguratorImpl and in the weekly and monthly trigger factories. Tests that depend on
 * the JVM default zone set it and restore the previous one in a finally block, because their
 * expected values are worked out for a given server zone.
 */
package com.lordeTia.web.synchronization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.lordeTia.dao.identity.UserDao;
import com.lordeTia.domain.identity.UserEntity;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dozer.SchedulerMapper;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.service.MonthlySchedulerWeekEnum;
import com.lordeTia.service.scheduler.TargetTimezone;
import com.lordeTia.service.scheduler.configure.SchedulerEntityConfiguratorImpl;
import com.lordeTia.service.scheduler.configure.TimezoneConfigurator;
import com.lordeTia.service.scheduler.configure.TimezoneConfiguratorImpl;
import com.lordeTia.service.scheduler.triggerFactory.MonthlyTriggerFactory;
import com.lordeTia.service.scheduler.triggerFactory.SchedulerTimeZone;
import com.lordeTia.service.scheduler.triggerFactory.TimeZoneOffsetUtils;
import com.lordeTia.service.scheduler.triggerFactory.TriggerFactory;
import com.lordeTia.service.scheduler.triggerFactory.WeeklyTriggerFactory;
import com.lordeTia.util.DateTimeProvider;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.synchronization.form.SchedulerForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.LocalTime;
import org.junit.jupiter.api.Test;
import org.quartz.CronTrigger;
import org.quartz.DailyTimeIntervalTrigger;
import org.quartz.Trigger;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.validation.BeanPropertyBindingResult;

/**
 * The schedules of a new synchronization (POST /synchronization/create/scheduler), checked by the controller with the
 * validator beans of lordeTia-validators.xml it names: a weekly schedule needs at least one day; a monthly schedule on a
 * day of a week keeps its week and day when stored and read back; the triggers of weekly and monthly schedules fire on the
 * server's day.
 */
class CreateSynchronizationSchedulerControllerTest {

    @Test
    void weeklySchedulesWithoutADayAreRefusedWithADayAccepted() {
        // Try-with-resources closes the validator context even when an assertion fails.
        try (GenericXmlApplicationContext validators = new GenericXmlApplicationContext("classpath:lordeTia-validators.xml")) {
            CreateSynchronizationSchedulerController controller = new CreateSynchronizationSchedulerController();
            controller.setApplicationContext(validators);
            SchedulerForm additional = weekly();
            // The additional schedule differs from the incremental one only in its execution type,
            // and both start with the empty day list from weekly().
            additional.setExecutionType(LoadExecutionType.CLEAN_AND_SYNCHRONIZE);
            SchedulersForm form = new SchedulersForm(weekly(), new ArrayList<>(List.of(additional)));

            BeanPropertyBindingResult result = new BeanPropertyBindingResult(form, "schedulersForm");
            // Each schedule is validated under its own nested path, and additional schedules are
            // indexed, so each missing day list gives its own required error.
            controller.validate(result, form);
            assertEquals("validation.required.message", result.getFieldError("incrementalSchedulerForm.weeklySyncDays").getCode());
            assertEquals("validation.required.message", result.getFieldError("additionalSchedulerForms[0].weeklySyncDays").getCode());

            // The days are set on the same objects the form holds. A fresh BindingResult is needed
            // because the old one still carries the first round's errors.
            form.getIncrementalSchedulerForm().setWeeklySyncDays(List.of(DaysOfWeekEnum.MONDAY));
            additional.setWeeklySyncDays(List.of(DaysOfWeekEnum.SUNDAY));
            result = new BeanPropertyBindingResult(form, "schedulersForm");
            controller.validate(result, form);
            // Passing result.toString() as the message prints any unexpected errors if the
            // assertion fails.
            assertFalse(result.hasErrors(), result.toString());
        }
    }

    @Test
    void monthlyScheduleOnADayOfAWeekKeepsItsDay() {
        try (GenericXmlApplicationContext validators = new GenericXmlApplicationContext("classpath:lordeTia-validators.xml")) {
            CreateSynchronizationSchedulerController controller = new CreateSynchronizationSchedulerController();
            controller.setApplicationContext(validators);
            SchedulerForm monthly = new SchedulerForm();
            monthly.setSchedulerType(SchedulerDefinitionType.MONTHLY);
            monthly.setSyncTime(new LocalTime(10, 0));
            // DAY_OF_WEEK with SECOND and FRIDAY describes the second Friday of each month. Week
            // and day must both survive validation and the round trip.
            monthly.setMonthlySchedulerRule(MonthlySchedulerRulesEnum.DAY_OF_WEEK);
            monthly.setWeekOfMonth(MonthlySchedulerWeekEnum.SECOND);
            monthly.setDayOfWeek(DaysOfWeekEnum.FRIDAY);
            SchedulersForm form = new SchedulersForm(monthly, new ArrayList<>());
            BeanPropertyBindingResult result = new BeanPropertyBindingResult(form, "schedulersForm");
            controller.validate(result, form);
            assertFalse(result.hasErrors(), result.toString());

            SchedulerEntity stored = new SchedulerEntity();
            new SchedulerEntityConfiguratorImpl().configureSchedulerEntity(stored, monthly);
            SchedulerMapper mapper = new SchedulerMapper();
            // The mapper's timezoneConfigurator is a Mockito mock, which returns defaults and has
            // no side effects, so the read-back depends only on the entity's stored fields.
            ReflectionTestUtils.setField(mapper, "timezoneConfigurator", mock(TimezoneConfigurator.class));
            SchedulerForm readBack = mapper.fromEntityToFormInUserTimezone(stored);
            assertEquals(MonthlySchedulerWeekEnum.SECOND, readBack.getWeekOfMonth());
            assertEquals(DaysOfWeekEnum.FRIDAY, readBack.getDayOfWeek());
        }
    }

    // a user in UTC on a server in Tokyo: Thursday 31 December 2026 at 20:00 is Friday 1 January 2027 at 05:00 there
    @Test
    void weeklyDayMovesToTheServersWeekdayAcrossTheYearsEnd() {
        TimeZone server = TimeZone.getDefault();
        // Tokyo is UTC+9, so 20:00 UTC is 29:00 there, that is 05:00 on the next day. Thursday
        // therefore becomes Friday, and the 31 December begin date also carries the shift into
        // 2027.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        try {
            SchedulerForm form = weekly();
            form.setSyncTime(new LocalTime(20, 0));
            form.setBeginDate(day(2026, Calendar.DECEMBER, 31));
            form.setWeeklySyncDays(new ArrayList<>(List.of(DaysOfWeekEnum.THURSDAY)));
            new TimezoneConfiguratorImpl(new DateUtils()).offsetSchedulerTimezone(form, TargetTimezone.SERVER_TIMEZONE);
            assertEquals(new LocalTime(5, 0), form.getSyncTime());
            assertEquals(List.of(DaysOfWeekEnum.FRIDAY), form.getWeeklySyncDays());
        } finally {
            // Restoring in finally keeps later tests in the same JVM from running in Tokyo time
            // when an assertion fails.
            TimeZone.setDefault(server);
        }
    }

    // saved in summer for a winter begin date of a user in Prague, the schedule keeps its begin date
    @Test
    void aBeginDateOutsideTheCurrentDaylightSavingTimeKeepsItsDay() {
        TimeZone server = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            DateTimeProvider summer = mock(DateTimeProvider.class);
            // The fixed current date of 1 July puts Prague on UTC+2, while the 15 January begin
            // date falls in its UTC+1 winter. The test expects the exact midnight value of 15
            // January to come back unchanged.
            when(summer.getCurrentDate()).thenReturn(day(2026, Calendar.JULY, 1));
            SchedulerForm form = weekly();
            form.setBeginDate(day(2026, Calendar.JANUARY, 15));
            // This overload takes the user's zone explicitly, as its third argument.
            new TimezoneConfiguratorImpl(summer).offsetSchedulerTimezone(form, TargetTimezone.SERVER_TIMEZONE,
                    TimeZone.getTimeZone("Europe/Prague"));
            assertEquals(day(2026, Calendar.JANUARY, 15), form.getBeginDate());
        } finally {
            TimeZone.setDefault(server);
        }
    }

    // a user in Tokyo wants the 15th (or the 1st) at 05:00, which a UTC server reaches at 20:00 on the day before
    @Test
    void monthlyDayMovesWithTheHourToTheServersDay() {
        // In the entity the hour is stored as 20:00 on the server clock, while day 15 is the
        // user's day. 05:00 on the 15th in Tokyo is 20:00 UTC on the 14th, hence the "14" in the
        // Quartz cron fields (seconds, minutes, hours, day of month, month, day of week).
        SchedulerEntity scheduler = storedAt20Utc(SchedulerDefinitionType.MONTHLY);
        scheduler.setMonthlyRule(MonthlySchedulerRulesEnum.DAY_OF_MONTH);
        scheduler.setDayOfMonth(15);
        assertEquals("0 0 20 14 * ?", ((CronTrigger) tokyoUsersTrigger(new MonthlyTriggerFactory(), SchedulerTimeZone.UTC, scheduler))
                .getCronExpression());
        // 05:00 on the 1st in Tokyo is 20:00 UTC on the last day of the month before, which Quartz
        // writes as "L" in the day-of-month field.
        scheduler.setMonthlyRule(MonthlySchedulerRulesEnum.FIRST_DAY);
        assertEquals("0 0 20 L * ?", ((CronTrigger) tokyoUsersTrigger(new MonthlyTriggerFactory(), SchedulerTimeZone.UTC, scheduler))
                .getCronExpression());
    }

    // in the user's time zone mode, the same schedule is read on the user's clock
    @Test
    void monthlyTriggerInTheUsersTimeZoneModeFiresOnTheUsersClock() {
        SchedulerEntity scheduler = storedAt20Utc(SchedulerDefinitionType.MONTHLY);
        scheduler.setMonthlyRule(MonthlySchedulerRulesEnum.DAY_OF_MONTH);
        scheduler.setDayOfMonth(15);
        // In USER mode the stored 20:00 UTC is read back as 05:00 Tokyo (20 + 9 = 29, that is 5).
        // The day stays 15, and the trigger carries the user's zone instead of the server's.
        CronTrigger trigger = (CronTrigger) tokyoUsersTrigger(new MonthlyTriggerFactory(), SchedulerTimeZone.USER, scheduler);
        assertEquals("0 0 5 15 * ?", trigger.getCronExpression());
        assertEquals("Asia/Tokyo", trigger.getTimeZone().getID());
    }

    // a user in Tokyo wants Mondays at 05:00, which a UTC server reaches on Sundays at 20:00
    @Test
    void weeklyDayOfTheTriggerIsTheServersDay() {
        SchedulerEntity scheduler = storedAt20Utc(SchedulerDefinitionType.WEEKLY);
        // The entity stores the server's day, Sunday, and the trigger must keep it unchanged,
        // along with the 20:00 start hour.
        scheduler.setDaysOfWeek(DaysOfWeekEnum.SUNDAY.getDayValue());
        DailyTimeIntervalTrigger trigger = (DailyTimeIntervalTrigger) tokyoUsersTrigger(new WeeklyTriggerFactory(), SchedulerTimeZone.UTC,
                scheduler);
        assertEquals(Set.of(Calendar.SUNDAY), trigger.getDaysOfWeek());
        assertEquals(20, trigger.getStartTimeOfDay().getHour());
    }

    private static SchedulerEntity storedAt20Utc(SchedulerDefinitionType type) {
        // The time is stored as 20:00:00, and the start date of 14 January comes before the first
        // firing of every test.
        SchedulerEntity scheduler = new SchedulerEntity();
        scheduler.setSchedulerDefinitionType(type);
        scheduler.setStartDate(day(2026, Calendar.JANUARY, 14));
        scheduler.setHour(20);
        scheduler.setMinute(0);
        scheduler.setSecond(0);
        return scheduler;
    }

    // the trigger of a synchronization last updated by a user in Tokyo, built on a UTC server
    private static Trigger tokyoUsersTrigger(TriggerFactory factory, SchedulerTimeZone mode, SchedulerEntity scheduler) {
        // UTC is made the default only while the trigger is built, then restored.
        TimeZone server = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            UserEntity user = new UserEntity();
            user.setTimezone(TimeZone.getTimeZone("Asia/Tokyo"));
            UserDao users = mock(UserDao.class);
            // The mock answers only for "tokyo", the name set as updatedBy below, and returns null
            // for any other name. The Tokyo user's zone therefore reaches the factory through that
            // name.
            when(users.findByUsername("tokyo")).thenReturn(user);
            SynchronizationEntity sync = new SynchronizationEntity();
            sync.setUpdatedBy("tokyo");
            factory.setUserDao(users);
            ReflectionTestUtils.setField(factory, "timeZoneOffsetUtils", new TimeZoneOffsetUtils(new TimezoneConfiguratorImpl()));
            // The mode decides between the server-clock cron of the UTC tests and the user-clock
            // cron with the user's zone.
            ReflectionTestUtils.setField(factory, "schedulerTimeZone", mode);
            return factory.createTrigger(scheduler, sync, "job", "trigger", 5);
        } finally {
            TimeZone.setDefault(server);
        }
    }

    private static Date day(int year, int month, int dayOfMonth) {
        // clear() zeroes every field, hours and milliseconds included, so the result is midnight
        // of that day in the default zone in force when this runs. Months are the 0-based Calendar
        // constants.
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month, dayOfMonth);
        return calendar.getTime();
    }

    private static SchedulerForm weekly() {
        // A weekly schedule at 10:00 with an empty, mutable day list, which the tests fill in or
        // leave empty.
        SchedulerForm form = new SchedulerForm();
        form.setSchedulerType(SchedulerDefinitionType.WEEKLY);
        form.setSyncTime(new LocalTime(10, 0));
        form.setWeeklySyncDays(new ArrayList<>());
        return form;
    }
}
