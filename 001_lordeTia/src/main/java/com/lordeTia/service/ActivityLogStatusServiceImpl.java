/*
 * Sets a migration status on the activity log held by MirrorJobDataHolder and writes it through
 * ActivityLogService.updateChangeableFields. That bulk update writes all changeable fields of the
 * in-memory log, so any other changes made to it are saved as well.
 */
package com.lordeTia.service;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.MigrationStatus;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import org.springframework.stereotype.Service;

@Service
public class ActivityLogStatusServiceImpl implements ActivityLogStatusService {

    private final MirrorJobDataHolder mirrorJobDataHolder;
    private final ActivityLogService activityLogService;

    public ActivityLogStatusServiceImpl(MirrorJobDataHolder mirrorJobDataHolder, ActivityLogService activityLogService) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
        this.activityLogService = activityLogService;
    }

    @Override
    public void updateMigrationStatus(MigrationStatus migrationStatus) {
        MirrorJobData jobData = mirrorJobDataHolder.get();
        // With no job data, or a job without a log, the method returns without writing, so callers
        // need not check first.
        if (jobData == null || jobData.getActivityLog() == null) {
            // no job activity log to update
            return;
        }

        ActivityLogEntity log = jobData.getActivityLog();
        log.setMigrationStatus(migrationStatus);
        activityLogService.updateChangeableFields(log);
    }
}
