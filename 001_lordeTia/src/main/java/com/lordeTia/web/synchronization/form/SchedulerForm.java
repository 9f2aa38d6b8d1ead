/*
 * Holds one scheduler definition: its type, begin date, time of day, weekly days, a monthly rule
 * with day and week of month, an interval, a cron expression, an execution type and a sync-from
 * offset. All fields are plain properties set one by one. setValues copies another form into this
 * one and deepCopy builds a fresh form through it, so both share the same copying rules.
 * isUndefined reports a form on which neither the scheduler type nor the execution type has been
 * set.
 */
package com.lordeTia.web.synchronization.form;

import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SchedulerDefinitionType;
import com.lordeTia.service.DaysOfWeekEnum;
import com.lordeTia.service.MonthlySchedulerRulesEnum;
import com.lordeTia.service.MonthlySchedulerWeekEnum;
import com.lordeTia.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalTime;

public class SchedulerForm {
    private Long id;
    private SchedulerDefinitionType schedulerType;
    /**
     * Starts at the time the form is created; setValues overwrites it with the source's date.
     */
    private Date beginDate = new Date();
    private LocalTime syncTime;
    /**
     * The setter stores the list it is given, so caller and form share it; only setValues makes a
     * separate list.
     */
    private List<DaysOfWeekEnum> weeklySyncDays;
    private MonthlySchedulerRulesEnum monthlySchedulerRule;
    private Integer dayOfMonth;
    private MonthlySchedulerWeekEnum weekOfMonth;
    private DaysOfWeekEnum dayOfWeek;

    private Integer periodicallyInterval;

    private String cronExpression;

    private LoadExecutionType executionType;

    private Integer syncFromOffset;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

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

    public List<DaysOfWeekEnum> getWeeklySyncDays() {
        return weeklySyncDays;
    }

    public void setWeeklySyncDays(List<DaysOfWeekEnum> weeklySyncDays) {
        this.weeklySyncDays = weeklySyncDays;
    }

    public MonthlySchedulerRulesEnum getMonthlySchedulerRule() {
        return monthlySchedulerRule;
    }

    public void setMonthlySchedulerRule(MonthlySchedulerRulesEnum monthlySchedulerRule) {
        this.monthlySchedulerRule = monthlySchedulerRule;
    }

    public Integer getDayOfMonth() {
        return dayOfMonth;
    }

    public void setDayOfMonth(Integer dayOfMonth) {
        this.dayOfMonth = dayOfMonth;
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

    public LocalTime getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(LocalTime syncTime) {
        this.syncTime = syncTime;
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

    /**
     * Copies every field from form. beginDate goes through DateUtils.copy and weeklySyncDays is
     * copied into a new list. The other values are assigned by reference.
     */
    public void setValues(SchedulerForm form) {
        this.setId(form.getId());
        // The date is passed through DateUtils.copy rather than assigned directly.
        this.setBeginDate(DateUtils.copy(form.getBeginDate()));
        this.setCronExpression(form.getCronExpression());
        this.setPeriodicallyInterval(form.getPeriodicallyInterval());
        // An existing scheduler type is kept rather than overwritten, so a target already set to
        // MANUALLY stays MANUALLY whatever the source holds.
        if (this.getSchedulerType() == null) {
            this.setSchedulerType(form.getSchedulerType());
        }
        this.setSyncTime(form.getSyncTime());
        // The null check keeps a null list null, since the ArrayList copy constructor throws on
        // null.
        this.setWeeklySyncDays(form.getWeeklySyncDays() == null ? null
                : new ArrayList<DaysOfWeekEnum>(form.getWeeklySyncDays()));
        this.setExecutionType(form.getExecutionType());
        this.setSyncFromOffset(form.getSyncFromOffset());
        this.setMonthlySchedulerRule(form.getMonthlySchedulerRule());
        this.setDayOfMonth(form.getDayOfMonth());
        this.setDayOfWeek(form.getDayOfWeek());
        this.setWeekOfMonth(form.getWeekOfMonth());
    }

    /**
     * The new form starts with a null schedulerType, so the copy always takes this form's type.
     * The weekly days list is a separate copy of the original's.
     */
    public SchedulerForm deepCopy() {
        // The new form's scheduler type is null here, which is what lets setValues take the
        // source's type.
        SchedulerForm deepCopy = new SchedulerForm();
        deepCopy.setValues(this);
        return deepCopy;
    }

    /**
     * True only when both values are null; a form with just an execution type set counts as
     * defined.
     */
    public boolean isUndefined() {
        return schedulerType == null && executionType == null;
    }

    @Override
    public String toString() {
        // The text leaves out the monthly rule, day of month, week of month, day of week and
        // syncFromOffset.
        return "SchedulerForm [" +
                "id=" + id +
                ", schedulerType=" + schedulerType +
                ", beginDate=" + beginDate +
                ", syncTime=" + syncTime +
                ", weeklySyncDays=" + weeklySyncDays +
                ", periodicallyInterval=" + periodicallyInterval +
                ", cronExpression=" + cronExpression +
                ", executionType=" + executionType +
                ']';
    }
}
