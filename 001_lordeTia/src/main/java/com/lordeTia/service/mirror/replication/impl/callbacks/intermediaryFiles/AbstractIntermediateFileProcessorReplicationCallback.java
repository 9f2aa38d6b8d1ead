/*
 * Before a replication run, this resets the migration's intermediary-file writer executor. After
 * the run, it either uploads the written files or uploads them and runs a copy-into, as the mirror
 * database's replication config decides. Both steps run on the job's data-processing thread and
 * block until they finish. Subclasses pick the context type.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles;

import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileMigration;
import com.lordeTia.service.mirror.replication.ReplicationConfig;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.NoopReplicationCallback;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractIntermediateFileProcessorReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {
    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void beforeReplication(C ctx) {
        MirrorJobData jobData = ctx.getJobData();
        Migration migration = ctx.getSourceAndTarget().getMigration();

        // The reset runs on the data-processing thread and is waited on, so it completes before
        // replication starts; migrations that are not intermediary-file migrations are left alone.
        jobData.getFutureManager().doInDataProcessingThreadAndWaitForResult(() -> {
            if (migration instanceof IntermediaryFileMigration) {
                ((IntermediaryFileMigration) migration).resetIntermediaryFileWriterExecutor();
            }
        });
    }

    @Override
    public void afterReplication(C ctx) {
        MirrorJobData jobData = ctx.getJobData();
        Migration migration = ctx.getSourceAndTarget().getMigration();
        Long mirrorDbId = jobData.getSync().getMirrorDbPriorityId();
        ReplicationConfig replicationConfig = mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig();

        // Targets that store only to files (no database, intermediary files on) get a plain
        // upload, with no copy-into step afterwards.
        if (!replicationConfig.usesDatabase() && replicationConfig.useIntermediaryFiles()) {
            jobData.getFutureManager().doInDataProcessingThreadAndWaitForResult(migration::upload);
            return;
        }

        // Otherwise only migrations that use copy-into have files to load, so all others stop
        // here.
        if (!migration.usesCopyInto()) {
            return;
        }

        jobData.getFutureManager().doInDataProcessingThreadAndWaitForResult(() -> {
            migration.uploadAndCopyInto(migration.getTargetNameForUpsertDuringMigration());
        });
    }
}
