/*
 * Carries the filter and sort criteria for a list of synchronizations: status, name, table names,
 * start and end time options and date bounds, duration, and inserted, updated, deleted and total
 * counts, each read and written through plain accessors. Dates and duration stay as raw strings
 * and are not parsed here. getFilters and getTimeOptions are derived properties with no setter;
 * they supply the selectable choices.
 */
package com.lordeTia.web.synchronization.form;

import com.lordeTia.web.synchronization.filter.SynchronizationStatus;
import com.lordeTia.web.synchronization.filter.TimeOption;

import java.util.List;

public class SynchronizationsFilterForm {
    private SynchronizationStatus synchronizationStatus;
    private TimeOption startTimeOption;
    private TimeOption endTimeOption;
    private String synchronizationName;
    private List<String> tableNames;
    /**
     * Date bounds are kept as the submitted strings; any format check or parsing happens outside
     * this class.
     */
    private String startDateFrom;
    private String endDateFrom;
    private String startDateTo;
    private String endDateTo;
    private String duration;
    /**
     * The counts are boxed, so each stays null until it is set.
     */
    private Integer inserted;
    private Integer updated;
    private Integer deleted;
    private Integer total;
    /**
     * Sort columns and their directions arrive as two separate arrays and are stored as given,
     * without relating one to the other.
     */
    private String[] orderBy;
    private Boolean[] ascending;

    public SynchronizationStatus getSynchronizationStatus() {
        return synchronizationStatus;
    }

    /**
     * The parameter name differs from the property, but it sets synchronizationStatus.
     */
    public void setSynchronizationStatus(SynchronizationStatus syncStatus) {
        this.synchronizationStatus = syncStatus;
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public void setTableNames(List<String> tableNames) {
        this.tableNames = tableNames;
    }

    public String getStartDateFrom() {
        return startDateFrom;
    }

    public void setStartDateFrom(String startDateFrom) {
        this.startDateFrom = startDateFrom;
    }

    public String getEndDateFrom() {
        return endDateFrom;
    }

    public void setEndDateFrom(String endDateFrom) {
        this.endDateFrom = endDateFrom;
    }

    public String getStartDateTo() {
        return startDateTo;
    }

    public void setStartDateTo(String startDateTo) {
        this.startDateTo = startDateTo;
    }

    public String getEndDateTo() {
        return endDateTo;
    }

    public void setEndDateTo(String endDateTo) {
        this.endDateTo = endDateTo;
    }

    public String[] getOrderBy() {
        return orderBy;
    }

    /**
     * The array is stored by reference, so later changes the caller makes to it show through
     * getOrderBy.
     */
    public void setOrderBy(String[] orderBy) {
        this.orderBy = orderBy;
    }

    public Boolean[] getAscending() {
        return ascending;
    }

    public void setAscending(Boolean[] ascending) {
        this.ascending = ascending;
    }

    /**
     * Offers only the statuses that SynchronizationStatus.getHistoryValues returns, not values();
     * it is computed on each call and has no backing field or setter.
     */
    public SynchronizationStatus[] getFilters() {
        return SynchronizationStatus.getHistoryValues();
    }

    /**
     * Lists every TimeOption constant, as a fresh array from values() on each call.
     */
    public TimeOption[] getTimeOptions() {
        return TimeOption.values();
    }

    public String getSynchronizationName() {
        return synchronizationName;
    }

    public void setSynchronizationName(String synchronizationName) {
        this.synchronizationName = synchronizationName;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public TimeOption getEndTimeOption() {
        return endTimeOption;
    }

    public void setEndTimeOption(TimeOption endTimeOption) {
        this.endTimeOption = endTimeOption;
    }

    public TimeOption getStartTimeOption() {
        return startTimeOption;
    }

    public void setStartTimeOption(TimeOption startTimeOption) {
        this.startTimeOption = startTimeOption;
    }

    public Integer getInserted() {
        return inserted;
    }

    public void setInserted(Integer inserted) {
        this.inserted = inserted;
    }

    public Integer getUpdated() {
        return updated;
    }

    public void setUpdated(Integer updated) {
        this.updated = updated;
    }

    public Integer getDeleted() {
        return deleted;
    }

    public void setDeleted(Integer deleted) {
        this.deleted = deleted;
    }

    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }
}
