/*
 * Converts schedulers between persisted entities, API DTOs and web forms, and shifts their dates,
 * times and weekdays into the user's timezone. The fromEntity overloads all end in the
 * four-argument version, while schedulerDtoToForm and fromFormToDto copy fields between a DTO and
 * a form. offsetScheduler rewrites a DTO in place: it fills a temporary SchedulerForm from the
 * entity, has TimezoneConfigurator offset it to USER_TIMEZONE, and copies the results back.
 * offsetSchedulers does this for the incremental, additional and full-load DTOs of a
 * synchronization. It pairs each additional DTO with an entity by comparing the DTO with
 * fromEntity of that entity, so it relies on fromEntity output and SchedulerDto equality agreeing.
 */
package com.lordeTia.dozer;

import com.lordeTia.domain.snow.Workflow;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dozer.converter.DateToUserTimeZoneCustomConverter;
import com.lordeTia.dozer.converter.SchedulerDaysOfWeekToEnumsCustomConverter;
import com.lordeTia.dozer.converter.SchedulerHourAndMinuteToTimeCustomConverter;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.scheduler.TargetTimezone;
import com.lordeTia.service.scheduler.configure.TimezoneConfigurator;
import com.lordeTia.util.DateUtils;
import com.lordeTia.web.api.dto.ExistingSynchronizationDto;
import com.lordeTia.web.api.dto.SchedulerDto;
import com.lordeTia.web.synchronization.form.SchedulerForm;

import java.util.List;
import java.util.Optional;

import org.apache.commons.collections4.ListUtils;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SchedulerMapper {

    /**
     * Does all the user-timezone offsetting of forms, both in offsetScheduler and in
     * fromEntityToFormInUserTimezone.
     */
    @Autowired
    private TimezoneConfigurator timezoneConfigurator;

    private final DateToUserTimeZoneCustomConverter dateToUserTimeZoneCustomConverter = new DateToUserTimeZoneCustomConverter();
    @Autowired
    private SchedulerHourAndMinuteToTimeCustomConverter schedulerHourAndMinuteToTimeCustomConverter;

    @Autowired
    private SchedulerDaysOfWeekToEnumsCustomConverter schedulerDaysOfWeekToEnumsCustomConverter;

    /**
     * Offsets the DTOs in place, in this order: the incremental DTO against the entity's
     * incremental-load scheduler, then each additional DTO against its matching entity, then the
     * full-load DTO. Both arguments must be non-null, because their getters are called without
     * checks.
     */
    public void offsetSchedulers(ExistingSynchronizationDto synchronizationDto, SynchronizationEntity synchronizationEntity) {
        offsetScheduler(synchronizationDto.getScheduler(), synchronizationEntity.getIncrementalLoadScheduler());
        // A null additional list counts as empty (the v1 API fills only the full-load scheduler).
        List<SchedulerDto> additionalSchedulerDtos = ListUtils.emptyIfNull(synchronizationDto.getAdditionalSchedulers());

        additionalSchedulerDtos.forEach(additionalSchedulerDto ->  {
            // Uses fromEntity with its defaults (no id, V2 API, not incremental) and
            // SchedulerDto.equals. The first equal entity in list order wins, and the comparison
            // runs before this DTO is changed. A DTO equal to no converted entity is left as it
            // is.
            Optional<SchedulerEntity> additionalSchedulerEntity = synchronizationEntity.getAdditionalSchedulers()
                    .stream()
                    .filter(schedulerEntity -> fromEntity(schedulerEntity).equals(additionalSchedulerDto))
                    .findFirst();
            if (additionalSchedulerEntity.isEmpty()) {
                return;
            }
            offsetScheduler(additionalSchedulerDto, additionalSchedulerEntity.get());
        });
        var fullLoadSchedulerDto = synchronizationDto.getFullLoadScheduler();
        // contains uses equals, so a full-load DTO equal to one of the additional DTOs is not
        // offset a second time. Otherwise the entity must hold at least one additional scheduler,
        // because List.getFirst throws NoSuchElementException on an empty list.
        if (fullLoadSchedulerDto != null
                && !additionalSchedulerDtos.contains(synchronizationDto.getFullLoadScheduler())) {
            // the full load scheduler is offset against the first additional scheduler entity
            offsetScheduler(fullLoadSchedulerDto, synchronizationEntity.getAdditionalSchedulers().getFirst());
        }
    }

    /**
     * Rewrites the DTO's begin date, time and days in place; a null DTO or entity changes nothing.
     * The id, start date, type and time are taken from the entity, but the days are taken from the
     * DTO itself, so the DTO's current days are shifted together with the entity's time.
     */
    public void offsetScheduler(SchedulerDto schedulerDto, SchedulerEntity schedulerEntity) {
        if (schedulerDto == null || schedulerEntity == null) {
            return;
        }

        SchedulerForm schedulerForm = new SchedulerForm();
        schedulerForm.setId(schedulerEntity.getEntityId());
        schedulerForm.setBeginDate(DateUtils.copy(schedulerEntity.getStartDate()));
        schedulerForm.setSchedulerType(schedulerEntity.getSchedulerDefinitionType());

        // If either hour or minute is missing, midnight is given to the offset instead. That
        // shifted time is then not copied back, so the DTO keeps its own time. Example: hour 9 and
        // minute 30 give 09:30 as the input time.
        if (schedulerEntity.getHour() != null && schedulerEntity.getMinute() != null) {
            schedulerForm.setSyncTime(new LocalTime(schedulerEntity.getHour().intValue(), schedulerEntity.getMinute().intValue()));
        } else {
            schedulerForm.setSyncTime(new LocalTime(0, 0));
        }
        schedulerForm.setWeeklySyncDays(schedulerDto.getDays());
        // The return value is ignored, and the results are read back from the form, so only the
        // changes made to the form itself take effect.
        timezoneConfigurator.offsetSchedulerTimezone(schedulerForm, TargetTimezone.USER_TIMEZONE);

        schedulerDto.setBeginDate(schedulerForm.getBeginDate());
        if (schedulerEntity.getHour() != null && schedulerEntity.getMinute() != null) {
            schedulerDto.setTime(schedulerForm.getSyncTime());
        }
        schedulerDto.setDays(schedulerForm.getWeeklySyncDays());
    }


    /**
     * Defaults to no id, the V2 API shape and a scheduler that is not incremental.
     */
    public SchedulerDto fromEntity(SchedulerEntity entity) {
        return fromEntity(entity, false);
    }

    /**
     * Keeps the V2 API shape and skips incremental-load handling.
     */
    public SchedulerDto fromEntity(SchedulerEntity entity, boolean setId) {
        return fromEntity(entity, setId, true, false);
    }

    public SchedulerDto fromEntity(SchedulerEntity entity, boolean setId, boolean isV2Api) {
        return fromEntity(entity, setId, isV2Api, false);
    }

    /**
     * Returns null for a null entity. The start date, cron expression, days and day of week are
     * set only when present, so otherwise the DTO keeps its defaults. An empty cron string counts
     * as absent.
     */
    public SchedulerDto fromEntity(SchedulerEntity entity, boolean setId, boolean isV2Api, boolean isIncLoadScheduler) {
        if (entity == null) {
            return null;
        }
        SchedulerDto dto = new SchedulerDto();
        if (setId) {
            dto.setId(entity.getId());
        }
        dto.setType(entity.getSchedulerDefinitionType());
        if (entity.getStartDate() != null) {
            dto.setBeginDate(dateToUserTimeZoneCustomConverter.convert(entity.getStartDate(), dto.getBeginDate()));
        }
        // The converter's return value replaces dto, so every later setter works on the object it
        // returned.
        dto = schedulerHourAndMinuteToTimeCustomConverter.convert(entity, dto);
        dto.setInterval(entity.getPeriod());
        if (entity.getCronExpression() != null && !entity.getCronExpression().isEmpty()) {
            dto.setCronExpression(entity.getCronExpression());
        }
        if (entity.getDaysOfWeek() != null) {
            dto.setDays(schedulerDaysOfWeekToEnumsCustomConverter.convert(entity.getDaysOfWeek(), dto.getDays()));
        }
        // Always set here; for incremental-load schedulers the next call may clear it or move it
        // to incLoadExecutionType.
        dto.setExecutionType(entity.getExecutionType());
        setExecutionTypePropertyForIncLoadScheduler(entity, dto, isIncLoadScheduler, isV2Api);
        dto.setMonthlySchedulerRule(entity.getMonthlyRule());
        dto.setDayOfMonth(entity.getDayOfMonth());
        dto.setWeekOfMonth(entity.getWeekOfMonth());
        if (entity.getDayOfWeek() != null) {
            dto.setDayOfWeek(DaysOfWeekEnum.getFromCronValue(entity.getDayOfWeek()));
        }
        return dto;
    }

    /**
     * Does nothing unless isIncLoadScheduler is true. Example: an incremental scheduler whose type
     * is one of the backup workflow's incremental types ends with that type in executionType for
     * the V2 API, and in incLoadExecutionType otherwise. Any other type leaves executionType null.
     */
    private void setExecutionTypePropertyForIncLoadScheduler(SchedulerEntity entity, SchedulerDto dto, boolean isIncLoadScheduler,
                                                           boolean isV2Api) {
        if (!isIncLoadScheduler) {
            return;
        }
        dto.setExecutionType(null);
        // Only incremental backup execution types are exposed: the V2 API returns them as executionType,
        // other callers receive them through incLoadExecutionType.
        if (!LoadExecutionType.getIncrementalExecutionTypesByWorkflow(Workflow.BACKUP).contains(entity.getExecutionType())) {
            return;
        }
        if (isV2Api) {
            dto.setExecutionType(entity.getExecutionType());
        } else {
            dto.setIncLoadExecutionType(entity.getExecutionType());
        }
    }

    /**
     * Never returns null: a null DTO gives an empty form. A non-null incLoadExecutionType
     * overrides executionType, so both API shapes end up in the form's single executionType field.
     */
    public SchedulerForm schedulerDtoToForm(SchedulerDto schedulerDto) {
        SchedulerForm schedulerForm = new SchedulerForm();
        if (schedulerDto != null) {
            schedulerForm.setId(schedulerDto.getId());
            schedulerForm.setSchedulerType(schedulerDto.getType());
            schedulerForm.setBeginDate(schedulerDto.getBeginDate());
            schedulerForm.setSyncTime(schedulerDto.getTime());
            schedulerForm.setWeeklySyncDays(schedulerDto.getDays());
            schedulerForm.setPeriodicallyInterval(schedulerDto.getInterval());
            schedulerForm.setCronExpression(schedulerDto.getCronExpression());
            schedulerForm.setExecutionType(schedulerDto.getExecutionType());
            if (schedulerDto.getIncLoadExecutionType() != null) {
                schedulerForm.setExecutionType(schedulerDto.getIncLoadExecutionType());
            }
            schedulerForm.setSyncFromOffset(schedulerDto.getSyncFromOffset());
            schedulerForm.setMonthlySchedulerRule(schedulerDto.getMonthlySchedulerRule());
            schedulerForm.setDayOfMonth(schedulerDto.getDayOfMonth());
            schedulerForm.setWeekOfMonth(schedulerDto.getWeekOfMonth());
            schedulerForm.setDayOfWeek(schedulerDto.getDayOfWeek());
        }
        return schedulerForm;
    }

    public SchedulerDto fromFormToDto(SchedulerForm schedulerForm) {
        return fromFormToDto(schedulerForm, new SchedulerDto());
    }

    /**
     * Copies form fields onto the given DTO and returns it. If either argument is null, nothing is
     * copied and the DTO, possibly null, is returned as is. The id and incLoadExecutionType are
     * never touched.
     */
    public SchedulerDto fromFormToDto(SchedulerForm schedulerForm, SchedulerDto schedulerDto) {
        if (schedulerForm != null && schedulerDto != null) {
            schedulerDto.setType(schedulerForm.getSchedulerType());
            schedulerDto.setBeginDate(schedulerForm.getBeginDate());
            schedulerDto.setTime(schedulerForm.getSyncTime());
            schedulerDto.setDays(schedulerForm.getWeeklySyncDays());
            schedulerDto.setInterval(schedulerForm.getPeriodicallyInterval());
            schedulerDto.setCronExpression(schedulerForm.getCronExpression());
            schedulerDto.setExecutionType(schedulerForm.getExecutionType());
            schedulerDto.setSyncFromOffset(schedulerForm.getSyncFromOffset());
            schedulerDto.setMonthlySchedulerRule(schedulerForm.getMonthlySchedulerRule());
            schedulerDto.setDayOfMonth(schedulerForm.getDayOfMonth());
            schedulerDto.setWeekOfMonth(schedulerForm.getWeekOfMonth());
            schedulerDto.setDayOfWeek(schedulerForm.getDayOfWeek());
        }
        return schedulerDto;
    }

    public SchedulerForm fromEntityToFormInUserTimezone(SchedulerEntity schedulerEntity) {
        return fromEntityToFormInUserTimezone(schedulerEntity, new SchedulerForm());
    }

    /**
     * Copies entity fields onto the given form and then offsets the whole form. A null entity
     * returns the form untouched and not offset. The start date is copied as stored and is shifted
     * only by the configurator call at the end.
     */
    public SchedulerForm fromEntityToFormInUserTimezone(SchedulerEntity schedulerEntity, SchedulerForm schedulerForm) {
        if (schedulerEntity == null) {
            return schedulerForm;
        }
        schedulerForm.setId(schedulerEntity.getEntityId());
        schedulerForm.setBeginDate(schedulerEntity.getStartDate());
        schedulerForm.setSchedulerType(schedulerEntity.getSchedulerDefinitionType());
        schedulerForm.setCronExpression(schedulerEntity.getCronExpression());
        schedulerForm.setPeriodicallyInterval(schedulerEntity.getPeriod());
        schedulerForm.setWeeklySyncDays(DaysOfWeekEnum.fromDaysSum(schedulerEntity.getDaysOfWeek()));
        schedulerForm.setExecutionType(schedulerEntity.getExecutionType());
        schedulerForm.setSyncFromOffset(schedulerEntity.getSyncFromOffset());

        // Unlike offsetScheduler, there is no midnight default here: when hour or minute is
        // missing, the form keeps whatever sync time it already had.
        if (schedulerEntity.getHour() != null && schedulerEntity.getMinute() != null) {
            schedulerForm.setSyncTime(new LocalTime(schedulerEntity.getHour().intValue(), schedulerEntity.getMinute().intValue()));
        }
        schedulerForm.setMonthlySchedulerRule(schedulerEntity.getMonthlyRule());
        schedulerForm.setWeekOfMonth(schedulerEntity.getWeekOfMonth());
        if (schedulerEntity.getDayOfWeek() != null) {
            schedulerForm.setDayOfWeek(DaysOfWeekEnum.getFromCronValue(schedulerEntity.getDayOfWeek()));
        }
        schedulerForm.setDayOfMonth(schedulerEntity.getDayOfMonth());

        // Runs after every field is set, because the offset works on whatever the form holds at
        // this point.
        timezoneConfigurator.offsetSchedulerTimezone(schedulerForm, TargetTimezone.USER_TIMEZONE);
        return schedulerForm;
    }
}
