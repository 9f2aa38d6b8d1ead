/*
 * Default intermediary-file processor. For table, view and archive object types, it resets the
 * migration's file writer executor before replication. After replication, it uploads the files, or
 * uploads them and runs a copy-into. Every step runs on the job's data-processing thread and waits
 * for completion. The mirror database's replication config, looked up by the job's priority mirror
 * DB id, chooses the after-step.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks.intermediaryFiles;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.impl.IntermediaryFileMigration;
import com.lordeTia.service.mirror.replication.ReplicationConfig;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class IntermediateFileProcessorImpl implements IntermediateFileProcessor {
    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void beforeReplication(MirrorJobData jobData, Migration migration, MirrorColumns mirrorColumnsToPersist,
                                  ViewInfo viewInfo) {
        // Other object types skip the processor entirely; this base version does not use
        // mirrorColumnsToPersist or viewInfo.
        if (!supported(jobData)) {
            return;
        }

        jobData.getFutureManager().doInDataProcessingThreadAndWaitForResult(() -> {
            if (migration instanceof IntermediaryFileMigration) {
                ((IntermediaryFileMigration) migration).resetIntermediaryFileWriterExecutor();
            }
        });
    }

    @Override
    public void afterReplication(MirrorJobData jobData, Migration migration) {
        if (!supported(jobData)) {
            return;
        }

        Long mirrorDbId = jobData.getSync().getMirrorDbPriorityId();
        ReplicationConfig replicationConfig = mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig();

        // Configs that store data to files stop at an upload, with no copy-into afterwards.
        if (replicationConfig.storesDataToFiles()) {
            jobData.getFutureManager().doInDataProcessingThreadAndWaitForResult(migration::upload);
            return;
        }

        // Without copy-into there is nothing left to load.
        if (!migration.usesCopyInto()) {
            return;
        }

        jobData.getFutureManager().doInDataProcessingThreadAndWaitForResult(() -> {
            migration.uploadAndCopyInto(migration.getTargetNameForUpsertDuringMigration());
        });
    }

    /**
     * Returns true only for object types in the table, view and archive set.
     */
    private static boolean supported(MirrorJobData jobData) {
        return SnowEntityDefinitionType.TABLE_VIEW_AND_ARCHIVE_SET.contains(jobData.getSncObjectType());
    }
}
