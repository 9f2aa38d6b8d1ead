/*
 * Describes one schedule of a synchronization as JSON: its definition type, start date, time of
 * day, weekdays, interval, cron expression, monthly rule and load execution types. The accessors
 * apply custom date and time formats. Equality compares the schedule definition only, so two
 * instances that differ just by id or begin date are equal.
 */
package com.lordeTia.web.api.dto;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.service.MonthlySchedulerWeekEnum;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.util.jackson.JsonDateSerializer;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.joda.time.LocalTime;

import tools.jackson.databind.annotation.JsonDeserialize;
import tools.jackson.databind.annotation.JsonSerialize;
import tools.jackson.datatype.joda.deser.LocalTimeDeserializer;
import tools.jackson.datatype.joda.ser.LocalTimeSerializer;

/**
 * Null fields are left out of the JSON output, so an unset execution type or cron expression does
 * not appear at all.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SchedulerDto {

    private Long id;
    private SchedulerDefinitionType type;
    /**
     * Each new instance starts at the current moment converted by TimezoneUtils.getAsUserTimezone,
     * so a payload without beginDate still carries a start date.
     */
    private Date beginDate = TimezoneUtils.getAsUserTimezone(new Date());
    private LocalTime time;
    private List<DaysOfWeekEnum> days;
    private Integer interval;
    private String cronExpression;
    private LoadExecutionType executionType;
    /**
     * Second execution type, compared in equals but not included in hashCode.
     */
    private LoadExecutionType incLoadExecutionType;
    private Integer syncFromOffset;
    private MonthlySchedulerRulesEnum monthlySchedulerRule;
    private Integer dayOfMonth;
    private MonthlySchedulerWeekEnum weekOfMonth;
    private DaysOfWeekEnum dayOfWeek;

    /**
     * Getter for id property.
     * @return id
     */
    public Long getId() {
        return id;
    }

    /**
     * Sets value for id property.
     * @param id
     */
    public void setId(Long id) {
        this.id = id;
    }

    public SchedulerDefinitionType getType() {
        return type;
    }

    public void setType(SchedulerDefinitionType type) {
        this.type = type;
    }

    /**
     * Written through JsonDateSerializer but read from a yyyy-MM-dd string, so a begin date taken
     * from a request carries no time of day.
     */
    @JsonSerialize(using = JsonDateSerializer.class)
    public Date getBeginDate() {
        return beginDate;
    }

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public List<DaysOfWeekEnum> getDays() {
        return days;
    }

    public void setDays(List<DaysOfWeekEnum> days) {
        this.days = days;
    }

    /**
     * The time of day is written through the Joda LocalTime serializer with an HH:mm pattern and
     * read back through the matching deserializer.
     */
    @JsonSerialize(using = LocalTimeSerializer.class)
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "HH:mm")
    public LocalTime getTime() {
        return time;
    }

    @JsonDeserialize(using = LocalTimeDeserializer.class)
    public void setTime(LocalTime time) {
        this.time = time;
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public LoadExecutionType getExecutionType() {
        return executionType;
    }

    public void setExecutionType(LoadExecutionType executionType) {
        this.executionType = executionType;
    }

    public LoadExecutionType getIncLoadExecutionType() {
        return incLoadExecutionType;
    }

    public void setIncLoadExecutionType(LoadExecutionType incLoadExecutionType) {
        this.incLoadExecutionType = incLoadExecutionType;
    }

    public Integer getSyncFromOffset() {
        return syncFromOffset;
    }

    public void setSyncFromOffset(Integer syncFromOffset) {
        this.syncFromOffset = syncFromOffset;
    }

    public MonthlySchedulerRulesEnum getMonthlySchedulerRule() {
        return monthlySchedulerRule;
    }

    public void setMonthlySchedulerRule(MonthlySchedulerRulesEnum monthlySchedulerRule) {
        this.monthlySchedulerRule = monthlySchedulerRule;
    }

    public MonthlySchedulerWeekEnum getWeekOfMonth() {
        return weekOfMonth;
    }

    public void setWeekOfMonth(MonthlySchedulerWeekEnum weekOfMonth) {
        this.weekOfMonth = weekOfMonth;
    }

    public DaysOfWeekEnum getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(DaysOfWeekEnum dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchedulerDto that = (SchedulerDto) o;
        // Enums are compared with ==; the rest use Objects.equals, which also treats two nulls as
        // equal.
        return type == that.type && Objects.equals(time, that.time) && Objects.equals(days, that.days) && Objects.equals(interval, that.interval) && Objects.equals(cronExpression, that.cronExpression) && Objects.equals(monthlySchedulerRule, that.monthlySchedulerRule) && Objects.equals(weekOfMonth, that.weekOfMonth) && Objects.equals(dayOfWeek, that.dayOfWeek) && Objects.equals(dayOfMonth, that.dayOfMonth) && executionType == that.executionType && incLoadExecutionType == that.incLoadExecutionType
                && Objects.equals(syncFromOffset, that.syncFromOffset);
    }

    /**
     * Leaving incLoadExecutionType out of the hash stays consistent, because objects that are
     * equal still produce equal hashes.
     */
    @Override
    public int hashCode() {
        // beginDate is not part of equals, so it must not be part of the hash either
        return Objects.hash(type, time, days, interval, cronExpression, executionType, syncFromOffset, monthlySchedulerRule, weekOfMonth, dayOfWeek, dayOfMonth);
    }
}
