/*
 * Immutable pair of a synchronization total count and the last run date; the Date is stored and
 * returned as the same object.
 */
package com.lordeTia.dto;

import java.util.Date;

public class DashboardSynchronizationsInfoDto {

    private final Long totalCount;
    private final Date lastRunDate;

    public DashboardSynchronizationsInfoDto(Long totalCount, Date lastRunDate) {
        this.totalCount = totalCount;
        this.lastRunDate = lastRunDate;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public Date getLastRunDate() {
        return lastRunDate;
    }
}
