/*
 * Runs the attachment step of a diff sync. It builds a key-by-key diff replication context from
 * the job settings, this source/target and its stored resume state, then runs the attachment diff
 * replication with a callback made for that case. Afterwards the step result changes only if the
 * replication itself raised the job's warning flag. In that case it picks a warning result key,
 * with an encryption variant when any upsert context counted attachment encryption failures, and
 * marks the step as finished with a warning. Keys to compare come from the diff table of the given
 * source and target.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentReplicationContextSupportFactory;
import com.lordeTia.service.mirror.replication.impl.callbacks.GenericReplicationCallbackCreator;
import com.lordeTia.service.mirror.replication.impl.diff.DiffAttachmentKeyByKeyReplicationContext;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplication;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeSysIdRangeSupport;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MigrateUpdatedAttachmentsDiffSyncTask extends SourceAndTargetAwareBaseMirrorTask {

    @Autowired
    @Qualifier("diffAttachmentsKeyByKeyReplication")
    private DiffKeyByKeyReplication<DiffAttachmentKeyByKeyReplicationContext> diffAttachmentsReplication;

    @Autowired
    private GenericReplicationCallbackCreator replicationCallbackCreator;

    @Autowired
    @Qualifier("tableSizeSysIdRangeWithEncQuerySupport")
    private SysIdRangeSupport sysIdRangeSupport;

    @Autowired
    private AttachmentReplicationContextSupportFactory attachmentReplicationContextSupportFactory;

    @Autowired
    @Qualifier("attachmentsAlgorithmConfig")
    private AlgorithmConfig algorithmConfig;

    @Override
    protected void execute(MirrorJobData jobData, SourceAndTarget sourceAndTarget,
            SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        
        // The keys table wraps this source/target's diff table, and the since date and shard name
        // are taken from the source/target. The upsert resume state is looked up by the
        // source/target id. The sys_id range support is wrapped together with the task logger in a
        // resume-aware adapter before it is handed to the context.
        DiffAttachmentKeyByKeyReplicationContext diffReplicationCtx = new DiffAttachmentKeyByKeyReplicationContext(jobData,
                jobData.getPerformance().recordBatchSize(), jobData.getPerformance().keyBatchSize(), getDataProvider(jobData),
                jobData.getEncodedQuery().getUserQuery(), jobData.getOptions().isCheckUpdated(),
                new ReplicationSourceAndTarget(sourceAndTarget.getMigration(), sourceAndTarget.getSynchronizationTable(),
                        new KeysTable(sourceAndTarget.getDiffTable()), sourceAndTarget.getSince(), sourceAndTarget.getShardName()),
                jobData.getActivityLog().getEntityId(), jobData.getReplicationResumeState().getUpsertReplicationResumeState(sourceAndTarget.getId()),
                interruptionChecker, jobData.getSync().getReferenceFieldType(), attachmentReplicationContextSupportFactory.create(jobData),
                algorithmConfig, new ResumeSysIdRangeSupport(sysIdRangeSupport, taskLogger)
        );

        // Snapshot taken before replication, so a warning already set by an earlier step keeps its
        // result key and status; only a warning that first appears during this replication is
        // handled below.
        boolean hasWarningBeforeReplication = jobData.status().isHasWarning();

        ReplicationCallback<DiffAttachmentKeyByKeyReplicationContext> callback = replicationCallbackCreator.createForDiffSyncAttachmentReplication();
        diffAttachmentsReplication.replicate(diffReplicationCtx, callback);

        // Example: flag false before and true after, so the branch runs; flag true before, so it
        // is skipped whatever this replication did.
        if (!hasWarningBeforeReplication && jobData.status().isHasWarning()) {
            // One upsert context with a non-zero attachment encryption failure count is enough to
            // switch to the encryption warning key; with no contexts, anyMatch is false and the
            // default key stays.
            boolean hasEncryptionFailure = jobData.getAllUpsertContexts().entrySet().stream().anyMatch(it -> it.getValue().getAttachmentEncryptedFailureCount() > 0);
            ResultKeyId resultKeyId = ResultKeyId.WARNING_DEFAULT_ATTACHMENTS_DIFF_SYNC;
            if (hasEncryptionFailure) {
                resultKeyId = ResultKeyId.WARNING_DEFAULT_ATTACHMENTS_DIFF_SYNC_ENCRYPTION;
            }

            // Dynamic values for the result message: inserted count, updated count, and the
            // encrypted-attachments value passed twice.
            jobData.getPhaseManager().setStepResultKey(resultKeyId.getKey(),
                    DynamicValue.logInsertedCount(), DynamicValue.logUpdatedCount(), DynamicValue.docsEncryptedAttachments(), DynamicValue.docsEncryptedAttachments());
            jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_WARNING);
        }
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType,
            SyncStart syncStart, Long mirrorDbId) {
        // Only the entity type and the diff flag decide; database type, sync start and mirror
        // database id are ignored. Non-diff attachment runs go to MigrateUpdatedAttachmentsTask
        // instead.
        return SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(type)
                && isDiffSync == IsDiffSync.YES;
    }
}
