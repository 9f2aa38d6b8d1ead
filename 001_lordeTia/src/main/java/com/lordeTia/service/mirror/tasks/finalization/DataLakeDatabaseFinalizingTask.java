/*
 * Closes the job's temporary files for mirror databases whose replication config uses intermediary
 * files. execute and cleanup both close the migrations only when isMigrationsInitialized is true.
 * The closing log messages in execute are written even when nothing was initialized.
 */
package com.lordeTia.service.mirror.tasks.finalization;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DataLakeDatabaseFinalizingTask extends BaseMirrorTask {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void execute(MirrorJobData jobData) {
        log("Closing temporary files.");
        // The guard keeps a job that never created migrations from failing here.
        if (jobData.isMigrationsInitialized()) {
            jobData.getMigrations().close();
        }
        log("Temporary files closed.");
    }

    @Override
    public void cleanup(MirrorJobData jobData, ActivityLogStatus status) {
        if (jobData.isMigrationsInitialized()) {
            jobData.getMigrations().close();
        }
    }

    @Override
    public boolean shouldBeExecuted(
            SnowEntityDefinitionType type,
            MirrorTask.IsDiffSync isDiffSync,
            DatabaseType mirrorDbType,
            SyncStart syncStart,
            Long mirrorDbId
    ) {
        // Decided solely by the replication config of the mirror database with this id; the other
        // arguments are ignored.
        return this.mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().useIntermediaryFiles();
    }
}
