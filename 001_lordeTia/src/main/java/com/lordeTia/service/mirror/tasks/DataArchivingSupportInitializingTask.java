/*
 * Attaches data archiving support to the job data once, from the sync, and runs for every entity
 * type. If support is already present it logs whether archiving is enabled and leaves it
 * unchanged, so running the task again does not initialize a second time.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.initializing.DataArchivingSupportInitializer;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataArchivingSupportInitializingTask extends BaseMirrorTask {

    @Autowired private DataArchivingSupportInitializer dataArchivingSupportInitializer;

    @Override
    public void execute(MirrorJobData jobData) {
        // A non-null value means an earlier run already initialized it; re-running would replace
        // that value.
        if (jobData.getDataArchivingSupport() != null) {
            String enabled = jobData.getDataArchivingSupport().isArchived() ? "enabled" : "disabled";
            log("Data Archiving plugin support is already initialized: %s", enabled);
            return;
        }
        jobData.setDataArchivingSupport(dataArchivingSupportInitializer.init(jobData.getSync()));
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        return true;
    }
}
