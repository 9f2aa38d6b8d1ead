/*
 * Supplies the default sync-from date for a synchronization. It uses the next incremental start
 * recorded on the last successful or warning activity log, or the current date from
 * DateTimeProvider when there is no such log.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.util.DateTimeProvider;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncFrom {

    private final ActivityLogService activityLogService;
    private final DateTimeProvider dateTimeProvider;

    @Autowired
    public SyncFrom(ActivityLogService activityLogService, DateTimeProvider dateTimeProvider) {
        this.activityLogService = activityLogService;
        this.dateTimeProvider = dateTimeProvider;
    }

    public Date getSyncFromDefaultValue(Long syncId) {
        Date defaultValue;
        ActivityLogEntity lastLog = activityLogService.getLastSuccessfulOrWarningLogForSynchronization(syncId);
        // Both checks are needed: a log can exist without a next incremental start, and then the
        // current date is used.
        if (lastLog != null && lastLog.getNextIncrementalStart() != null) {
            defaultValue = lastLog.getNextIncrementalStart();
        } else {
            defaultValue = dateTimeProvider.getCurrentDate();
        }
        return defaultValue;
    }

}
