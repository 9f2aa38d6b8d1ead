/*
 * Filter fields, each with the column it refers to and a label key. The setters replace these
 * values on the shared constant for the whole JVM.
 */
package com.lordeTia.dao.filter;

public enum FilterItem {
    SYNCHRONIZATION_NAME("synchronization", "breadcrumb.filter.name"), 
    /**
     * STATUS, NEW and WAITING share the "status" column and label, so only the constant itself
     * tells them apart.
     */
    STATUS("status", "breadcrumb.filter.status"),
    NEW("status", "breadcrumb.filter.status"),
    WAITING("status", "breadcrumb.filter.status"),
    
    ONLY_LAST("last", "breadcrumb.filter.onlyLast"),
    
    DURATION("duration", "breadcrumb.filter.duration"),

    /**
     * The from and to constants of each date share a label key and differ only in column name.
     */
    START_DATE_FROM ("startDateFrom", "breadcrumb.filter.startDate"),
    START_DATE_TO ("startDateTo", "breadcrumb.filter.startDate"),
    END_DATE_FROM ("endDateFrom", "breadcrumb.filter.endDate"),
    END_DATE_TO ("endDateTo", "breadcrumb.filter.endDate"),

    INSERTED("inserted", "breadcrumb.filter.inserted"),
    UPDATED("updated", "breadcrumb.filter.updated"),
    DELETED("deleted", "breadcrumb.filter.deleted"),
    TOTAL("total", "breadcrumb.filter.total"),

    /**
     * KEY's label key is empty.
     */
    KEY("key", ""),
    
    ACTIVITY_LOG_ID("id","breadcrumb.filter.activityLogId"),
    ACTIVITY_TYPE("type","breadcrumb.filter.activityType")
    ;

    private String columnName;
    private String labelKey;

    FilterItem(String columnName, String labelKey) {
        this.columnName = columnName;
        this.labelKey = labelKey;
    }

    public String getColumnName() {
        return columnName;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public String getLabelKey() {
        return labelKey;
    }

    public void setLabelKey(String labelKey) {
        this.labelKey = labelKey;
    }
  
}
