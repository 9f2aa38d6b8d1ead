/*
 * Sets the result message of the counting step. With the aggregate plugin it shows the latest
 * update date found by the aggregate counting; without it, the message says whether record
 * counting was turned off or the plugin is missing.
 */
package com.lordeTia.service.mirror.tasks.count;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.stereotype.Component;

@Component
public class MaxDateLoggingTask extends BaseMirrorTask {

    @Override
    public void execute(final MirrorJobData jobData) {
        if (jobData.isAggregatePluginAvailable()) {
            jobData.getPhaseManager().setStepResultKey("success.counted", DynamicValue.dateTime(jobData.getMaxSysUpdatedOnFromAggregate()));
        } else if (!jobData.getOptions().getCountRecords()) {
            jobData.getPhaseManager().setStepResultKey("success.countDisabled");
        } else {
            jobData.getPhaseManager().setStepResultKey("success.noAggregatePlugin");
        }
    }

    @Override
    public boolean shouldBeExecuted(final SnowEntityDefinitionType sncObjectType, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, final Long mirrorDbId) {
        // The task runs for every sync that is not a diff sync, without checking the start mode.
        return isDiffSync != MirrorTask.IsDiffSync.YES;
    }
}
