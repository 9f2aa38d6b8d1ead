/*
 * Data holder for one scheduler: its type, start date, time of day, weekly days, interval, cron
 * expression, load execution types, offset and monthly rule settings, exposed through getters and
 * setters. Only beginDate has a default; all other fields start null, so an unset value stays
 * distinct from zero.
 */
package com.lordeTia.service.export.dto;

import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.service.MonthlySchedulerWeekEnum;
import com.lordeTia.service.export.jaxb.LocalTimeAdapter;

import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import java.util.Date;
import java.util.List;

import org.joda.time.LocalTime;

public class ExportedScheduler {

    private SchedulerDefinitionType schedulerType;

    /**
     * Defaults to the moment this object is constructed, so a scheduler with no begin date set
     * still carries one; the getter returns this same mutable Date.
     */
    private Date beginDate = new Date();

    /**
     * Joda-Time LocalTime; the LocalTimeAdapter on its getter handles the conversion to and from
     * XML.
     */
    private LocalTime syncTime;

    /**
     * Stored and returned as the same list instance, so changes a caller makes after get or set
     * show up here.
     */
    private List<DaysOfWeekEnum> weeklySyncDays;

    /**
     * Boxed Integer so that an absent interval stays null instead of becoming 0.
     */
    private Integer periodicallyInterval;

    private String cronExpression;

    /**
     * One of two separate LoadExecutionType fields; each has its own getter and setter, and
     * neither is derived from the other.
     */
    private LoadExecutionType incLoadExecutionType;

    private LoadExecutionType executionType;

    private Integer syncFromOffset;

    /**
     * The monthly fields rule, dayOfMonth, weekOfMonth and dayOfWeek are independent values;
     * nothing here checks that they fit together.
     */
    private MonthlySchedulerRulesEnum monthlySchedulerRule;

    private Integer dayOfMonth;

    private MonthlySchedulerWeekEnum weekOfMonth;

    private DaysOfWeekEnum dayOfWeek;

    // Getters & setters

    public SchedulerDefinitionType getSchedulerType() {
        return schedulerType;
    }

    public void setSchedulerType(SchedulerDefinitionType schedulerType) {
        this.schedulerType = schedulerType;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    /**
     * Placed on the getter, so the adapter applies to the property JAXB reads through it.
     */
    @XmlJavaTypeAdapter(LocalTimeAdapter.class)
    public LocalTime getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(LocalTime syncTime) {
        this.syncTime = syncTime;
    }

    public List<DaysOfWeekEnum> getWeeklySyncDays() {
        return weeklySyncDays;
    }

    public void setWeeklySyncDays(List<DaysOfWeekEnum> weeklySyncDays) {
        this.weeklySyncDays = weeklySyncDays;
    }

    public Integer getPeriodicallyInterval() {
        return periodicallyInterval;
    }

    public void setPeriodicallyInterval(Integer periodicallyInterval) {
        this.periodicallyInterval = periodicallyInterval;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public LoadExecutionType getIncLoadExecutionType() {
        return incLoadExecutionType;
    }

    public void setIncLoadExecutionType(LoadExecutionType incLoadExecutionType) {
        this.incLoadExecutionType = incLoadExecutionType;
    }

    public LoadExecutionType getExecutionType() {
        return executionType;
    }

    public void setExecutionType(LoadExecutionType executionType) {
        this.executionType = executionType;
    }

    public Integer getSyncFromOffset() {
        return syncFromOffset;
    }

    public void setSyncFromOffset(Integer syncFromOffset) {
        this.syncFromOffset = syncFromOffset;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
    }

    public DaysOfWeekEnum getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek(DaysOfWeekEnum dayOfWeek) {
        this.dayOfWeek = dayOfWeek;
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

}
