/*
 * Fixes the totals on a sync's activity log once the work is done, so the totals equal what was
 * actually processed. The insert and update counts are copied into the totals, and for a
 * difference sync so is the number of downloaded diff keys. The log is then saved through
 * ActivityLogService. Subclasses reuse execute and override only shouldBeExecuted.
 */
package com.lordeTia.service.mirror.tasks.util;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TotalCountsSettingTask extends BaseMirrorTask {

    @Autowired
    private ActivityLogService activityLogService;

    @Override
    public void execute(MirrorJobData jobData) {
        // The log is taken from the job data, so a caller must attach it before this task runs.
        ActivityLogEntity log = jobData.getActivityLog();

        log.setTotalToInsert(log.getInsertedCount());
        log.setTotalToUpdate(log.getUpdatedCount());
        // For a non-diff sync the diff-key total is left as it was.
        if (jobData.isDifferenceSync()) {
            log.setTotalKeysForDiff(log.getKeysForDiffDownloaded());
        }

        // Only the changeable fields are written back; the counts set above are among them.
        activityLogService.updateChangeableFields(log);
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType type
            , final MirrorTask.IsDiffSync isDiffSync
            , final DatabaseType mirrorDbType
            , final SyncStart syncStart
            , Long mirrorDbId) {
        // The base task runs for every entity type, sync mode and database.
        return true;
    }

}
