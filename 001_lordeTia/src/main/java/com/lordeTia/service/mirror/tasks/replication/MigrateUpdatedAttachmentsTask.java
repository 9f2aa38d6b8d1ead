/*
 * Runs the attachment step of a non-diff sync. It restricts the attachment table to rows whose
 * table_name equals the job's synced table, replicates them with the attachments replication and
 * its callback, and then, only if the replication newly raised the warning flag, records a warning
 * result key and a finished-with-warning status. Unlike the diff-sync task, it reads keys from the
 * attachment main table itself, uses the TABLE key-based data provider and passes a
 * has-data-to-replicate flag. Encryption warnings are split by whether the sync is a
 * backup-attachment type.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentReplicationContextSupport;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentReplicationContextSupportFactory;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentsReplication;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.GenericReplicationCallbackCreator;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class MigrateUpdatedAttachmentsTask extends SourceAndTargetAwareBaseMirrorTask implements DurationTrackingSupport {

    @Autowired
    private GenericReplicationCallbackCreator replicationCallbackCreator;

    @Autowired
    private AttachmentsReplication attachmentsReplication;

    @Autowired
    private AttachmentReplicationContextSupportFactory attachmentReplicationContextSupportFactory;

    @Autowired
    @Qualifier("attachmentsAlgorithmConfig")
    private AlgorithmConfig algorithmConfig;

    @Override
    protected void execute(MirrorJobData jobData, SourceAndTarget sourceAndTarget, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        // The query is built by concatenation from the synced table's name; for example, a table
        // named task gives table_name=task, so only attachments of that table are selected.
        SncEncodedQuery encodedQuery = new SncEncodedQuery("table_name=" + jobData.getSncTable().getName());
        // Uses the first migration of the job, so the job must have at least one or get(0) throws.
        // Both the synchronization table and the keys table are the attachment main table, and the
        // since date comes from the job rather than from the source/target.
        ReplicationSourceAndTarget replicationSourceAndTarget = new ReplicationSourceAndTarget(jobData.getMigrations().get(0),
                AttachmentReplicationContextSupport.ATTACHMENT_TABLE.getMainTable(), new KeysTable(AttachmentReplicationContextSupport.ATTACHMENT_TABLE.getMainTable()),
                jobData.getSinceDate(), sourceAndTarget.getShardName());
        // The provider is looked up for the TABLE entity type whatever attachment type is being
        // synced, rather than through getDataProvider(jobData).
        KeyBasedDataProviderService dataProvider = strategy.find(SnowEntityDefinitionType.TABLE, KeyBasedDataProviderService.class);

        AttachmentsReplicationContext ctx = new AttachmentsReplicationContext(
                jobData, jobData.getPerformance().recordBatchSize(), jobData.getPerformance().keyBatchSize(),
                dataProvider, encodedQuery, jobData.getOptions().isCheckUpdated(),
                replicationSourceAndTarget, jobData.getActivityLog().getEntityId(),
                jobData.getReplicationResumeState().getUpsertReplicationResumeState(sourceAndTarget.getId()),
                interruptionChecker, ReplicationContext.HasDataToReplicate.fromBoolean(jobData.hasDataToReplicate()),
                jobData.getSync().getReferenceFieldType(), attachmentReplicationContextSupportFactory.create(jobData),
                algorithmConfig);

        // Snapshot taken so that only a warning first raised by this replication changes the step
        // result below.
        boolean hasWarningBeforeReplication = jobData.status().isHasWarning();
        attachmentsReplication.replicate(ctx, replicationCallbackCreator.createAttachments());

        if (!hasWarningBeforeReplication && jobData.status().isHasWarning()) {
            // Any upsert context with at least one attachment encryption failure selects an
            // encryption key; with no contexts, the default attachments key stays.
            boolean hasEncryptionFailure = jobData.getAllUpsertContexts().entrySet().stream().anyMatch(it->it.getValue().getAttachmentEncryptedFailureCount()>0);
            ResultKeyId resultKeyId = ResultKeyId.WARNING_DEFAULT_ATTACHMENTS;
            if (hasEncryptionFailure) {
                // Example: encryption failures in a backup-attachment sync give
                // WARNING_DEFAULT_BACKUP_ATTACHMENTS_ENCRYPTION; the same failures in any other
                // sync give WARNING_DEFAULT_ATTACHMENTS_ENCRYPTION.
                if (jobData.getSync().isBackupAttachmentType()) {
                    resultKeyId = ResultKeyId.WARNING_DEFAULT_BACKUP_ATTACHMENTS_ENCRYPTION;
                } else {
                    resultKeyId = ResultKeyId.WARNING_DEFAULT_ATTACHMENTS_ENCRYPTION;
                }
            }

            jobData.getPhaseManager().setStepResultKey(resultKeyId.getKey(),
                    DynamicValue.logInsertedCount(), DynamicValue.logUpdatedCount(), DynamicValue.docsEncryptedAttachments(), DynamicValue.docsEncryptedAttachments());
            jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_WARNING);
        }
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, IsDiffSync isDiffSync, DatabaseType mirrorDbType,
            SyncStart syncStart, Long mirrorDbId) {
        // Matches any attachment type, but only in non-diff runs; diff runs of attachment types
        // are left to MigrateUpdatedAttachmentsDiffSyncTask for the types it accepts.
        return SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(type)
                && isDiffSync == IsDiffSync.NO;
    }
}
