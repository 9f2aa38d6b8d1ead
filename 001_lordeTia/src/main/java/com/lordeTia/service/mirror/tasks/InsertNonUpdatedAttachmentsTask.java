/*
 * Handles incremental attachment syncs that use a user encoded query. It finds records in the
 * synced table that were updated since the last sync and now match the query, then replicates
 * their attachments. execute stops early with a log message when there is no query, the query was
 * overridden, or the run is a full sync. Otherwise performMigration collects the matching sys_ids
 * with a keys-only replication and a gathering callback. downloadAttachments then cuts those ids
 * into key-batch partitions and runs an attachment replication against the attachment table for
 * each one. Diff syncs are excluded by shouldBeExecuted.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.UpsertedKeyByKeyReplication;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentReplicationContextSupport;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentReplicationContextSupportFactory;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentsReplication;
import com.lordeTia.service.mirror.replication.impl.attachments.AttachmentsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.callbacks.GenericReplicationCallbackCreator;
import com.lordeTia.service.mirror.replication.impl.callbacks.MirroredTableIdsGatheringReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSupport;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.ListUtils;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InsertNonUpdatedAttachmentsTask extends AbstractMigrateUpdatedTask {

    /**
     * Handed to the id-gathering callback in getAllUpdatedSysIds.
     */
    @Autowired private MirrorDatabases mirrorDatabases;
    @Autowired @Qualifier("upsertedGetKeysGetRecordsReplicationImpl")
    private UpsertedKeyByKeyReplication<ReplicationContext> upsertedKeyByKeyReplication;
    @Autowired @Qualifier("tableSizeSysIdRangeWithEncQuerySupport") private SysIdRangeSupport sysIdRangeSupport;
    @Autowired
    private AttachmentsReplication attachmentsReplication;
    @Autowired private GenericReplicationCallbackCreator replicationCallbackCreator;
    @Autowired private AttachmentReplicationContextSupportFactory attachmentReplicationContextSupportFactory;
    /**
     * Attachment-specific algorithm settings, passed only to the attachment replication contexts.
     */
    @Autowired @Qualifier("attachmentsAlgorithmConfig") private AlgorithmConfig algorithmConfig;

    @Override
    public void execute(MirrorJobData jobData, SourceAndTarget sourceAndTarget, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
        // Both a null and an empty user query skip the task. Checking null here also lets later
        // code call isEmpty on the query when it is reached through execute.
        if (jobData.getEncodedQuery().getUserQuery() == null || jobData.getEncodedQuery().getUserQuery().isEmpty()) {
            log("Not getting records which did not meet encoded query but now they do. No encoded query is defined.");
            return;
        }
        if (jobData.getEncodedQuery().isOverridesDefault()) {
            log("Not getting records which did not meet encoded query but now they do. Reason: the encoded query was overridden.");
            return;
        }
        // A null synchronize-from date means a full sync, which has no "updated since" window to
        // search.
        if (jobData.getSynchronizeFromDate() == null) {
            log("Not getting records which did not meet encoded query but now they do because performing full synchronization.");
            return;
        }
        taskLogger.log("Inserting attachments which were not upserted and did not meet the query but now they do.", getClass());
        performMigration(jobData, sourceAndTarget);
        taskLogger.log("Inserting attachments which were not upserted and did not meet the query but now they do: finished", getClass());
    }

    @Override
    protected void performMigration(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {
        log("Getting records which did not meet encoded query but now they do.");
        List<String> sncIncidentIds = getAllUpdatedSysIdsWithEncodedQuery(jobData, sourceAndTarget);
        taskLogger.log("Number of records in related table which did not meet an encoded query but now they do: %,d", sncIncidentIds.size(), getClass());
        // With no ids nothing is replicated, and the finishing log line is not written.
        if (sncIncidentIds.isEmpty()) {
            return;
        }

        downloadAttachments(jobData, sourceAndTarget, sncIncidentIds);

        log("Migration of records which did not meet encoded query but now they do finished.");
    }

    private void downloadAttachments(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget, List<String> sncIncidentIds) {
        log("Getting sys_ids from sys_attachment so that we can replicate %,d missing attachments.", sncIncidentIds.size());
        // Each partition handed to the lambda gets its own encoded query and its own attachment
        // replication run, so one query never carries more ids than the key batch size.
        ListUtils.withPartitions(sncIncidentIds, jobData.getPerformance().keyBatchSize(), partition -> {
            SynchronizationTable syncTable = sourceAndTarget.getSynchronizationTable();
            // Builds an IN filter from the sync table's sys_id column name. For example, column
            // sys_id with partition [a, b] gives "sys_idINa,b".
            SncEncodedQuery encodedQuery = new SncEncodedQuery(syncTable.getSysColumns().getSysIdColumnName() + "IN" + StringUtilsExtension.join(partition, ","));
            // The target is the job's first migration. The attachment main table serves as both
            // the synchronization table and the keys table, with a null since value and the
            // source/target's shard name.
            ReplicationSourceAndTarget replicationSourceAndTarget = new ReplicationSourceAndTarget(jobData.getMigrations().get(0), AttachmentReplicationContextSupport.ATTACHMENT_TABLE.getMainTable(), new KeysTable(AttachmentReplicationContextSupport.ATTACHMENT_TABLE.getMainTable()), null, sourceAndTarget.getShardName());
            // The TABLE provider is used even though the entity is an attachment type.
            KeyBasedDataProviderService dataProvider = strategy.find(SnowEntityDefinitionType.TABLE, KeyBasedDataProviderService.class);
            // Each partition's context reuses the upsert resume state stored for this
            // source/target id and gets its own attachment support built from the job data and
            // that partition.
            AttachmentsReplicationContext ctx = new AttachmentsReplicationContext(
                    jobData,
                    jobData.getPerformance().recordBatchSize(),
                    jobData.getPerformance().keyBatchSize(),
                    dataProvider,
                    encodedQuery,
                    jobData.getOptions().isCheckUpdated(),
                    replicationSourceAndTarget,
                    jobData.getActivityLog().getEntityId(),
                    jobData.getReplicationResumeState().getUpsertReplicationResumeState(sourceAndTarget.getId()),
                    interruptionChecker,
                    ReplicationContext.HasDataToReplicate.YES,
                    jobData.getSync().getReferenceFieldType(),
                    attachmentReplicationContextSupportFactory.create(jobData, partition), algorithmConfig);

            attachmentsReplication.replicate(ctx, replicationCallbackCreator.createNonUpdatedAttachments());
        });
    }

    private List<String> getAllUpdatedSysIdsWithEncodedQuery(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        // Always looks up the data provider registered for the TABLE type.
        return getAllUpdatedSysIds(jobData, strategy.find(SnowEntityDefinitionType.TABLE, KeyBasedDataProviderService.class), sourceAndTarget);
    }

    private List<String> getAllUpdatedSysIds(MirrorJobData jobData, KeyBasedDataProviderService dataProvider, SourceAndTarget sourceAndTarget) {
        // Returns an immutable empty list when the upsert query was overridden, so no ids are
        // gathered.
        if (jobData.getEncodedQuery().isOverridesDefault()) {
            taskLogger.log("Not loading sys_ids of all updated records (without the query applied) because the encoded query for upsert was overridden. => Not going to find records that ceased to match the query.", getClass());
            return List.of();
        }

        // Gathering needs four things at once: check-matching turned on, a non-empty user query, a
        // delete type other than TRUNCATE, and a synchronize-from date. If any is missing, this
        // branch is skipped.
        if (jobData.getSync().isCheckRecordsMatchingQuery() && !jobData.getEncodedQuery().getUserQuery().isEmpty() && DeleteType.TRUNCATE != jobData.getMirrorJobSync().getDeleteType() && jobData.getSynchronizeFromDate() != null) {
            // Incremental views, backup or backup-attachment syncs and difference syncs return an
            // empty list, so nothing is gathered for them.
            if (jobData.getSync().isIncrementalView() || jobData.getSync().isBackupOrBackupAttachmentType() || jobData.isDifferenceSync()) {
                return new ArrayList<>();
            }

            SynchronizationTable syncTable = sourceAndTarget.getSynchronizationTable();
            log("Getting sys_ids of all updated records from '%s'. Encoded query applied.", syncTable.getName());
            // The query is the user query narrowed to records updated since the synchronize-from
            // date, using the sync table's sys columns.
            QueryProvider queryProvider = new QueryProvider(jobData.getEncodedQuery().getUserQuery(), sncDateHelper);
            queryProvider.appendUpdatedSince(jobData.getSynchronizeFromDate(), syncTable.getSysColumns());
            MirroredTableIdsGatheringReplicationCallback<ReplicationContext> callback = new MirroredTableIdsGatheringReplicationCallback<>(taskLogger, mirrorDatabases, sourceAndTarget);
            // A fresh SingleReplicationResumeState is used so that this keys-only pass neither
            // reads nor changes the job's resume state. RequestRecords.NO limits it to fetching
            // keys.
            GetKeysGetRecordsReplicationContext allUpdatedReplicationContext = new GetKeysGetRecordsReplicationContext(
                    jobData,
                    new SncTable(syncTable),
                    jobData.getPerformance().recordBatchSize(),
                    jobData.getPerformance().keyBatchSize(),
                    dataProvider,
                    queryProvider.get(),
                    false,
                    new ReplicationSourceAndTarget(sourceAndTarget),
                    jobData.getActivityLog().getEntityId(),
                    new SingleReplicationResumeState(),
                    interruptionChecker,
                    ReplicationContext.HasDataToReplicate.YES,
                    jobData.getSync().getReferenceFieldType(),
                    GetKeysGetRecordsReplicationContext.RequestRecords.NO,
                    sysIdRangeSupport
            );
            upsertedKeyByKeyReplication.replicate(allUpdatedReplicationContext, callback);

            // The result is the list of keys the gathering callback kept during the pass.
            return callback.getFilteredKeys();
        } else if (!jobData.getSync().isCheckRecordsMatchingQuery() && !jobData.getEncodedQuery().getUserQuery().isEmpty() && DeleteType.TRUNCATE != jobData.getMirrorJobSync().getDeleteType() && jobData.getSynchronizeFromDate() != null) {
            taskLogger.log("Not loading sys_ids of all updated records (without the query applied). => Not going to find records that ceased to match the query. This feature is disabled.", getClass());
        }
        return List.of();
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        return SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(type) && isDiffSync == MirrorTask.IsDiffSync.NO;
    }
}
