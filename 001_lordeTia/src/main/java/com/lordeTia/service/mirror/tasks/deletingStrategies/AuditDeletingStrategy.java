/*
 * Deletes mirrored records that sys_audit_delete reports as removed and, when the job's data is
 * archived, also removes records that were moved to archive. executeDelete wraps the whole run in
 * thread details tagged sys_audit_delete, logs the settings and runs the audit-delete replication.
 * It then picks either the AR or the default archive pass from the plugin's algorithm.
 * getDeletedCount gives the estimate shown before deletion, and isDeleteBeforeSynchronization lets
 * rotated syncs clear shards ahead of the main sync.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.DeletedCount;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingPlugin;
import com.lordeTia.service.mirror.archivePlugin.DataArchivingUtils;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.replication.async.monitoring.TaskDetailsHolder;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.audit_delete.AuditDeletingReplication;
import com.lordeTia.service.mirror.replication.impl.callbacks.GenericReplicationCallbackCreator;
import com.lordeTia.service.mirror.replication.impl.data_archive.DataArchiveReplication;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;
import com.lordeTia.util.collections.StringList;
import com.lordeTia.ws.SncService;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Audit Delete strategy that deletes data based on audit delete records.
 */
@Component
public class AuditDeletingStrategy extends AbstractDeletingStrategy {

    @Autowired
    private SncService sncService;

    @Autowired
    private AuditDeletingReplication<GetKeysGetRecordsReplicationContext> auditDeletingReplication;

    @Autowired
    private DataArchiveReplication<RecordsByRecordsReplicationContext> dataArchiveReplication;

    @Autowired
    private GenericReplicationCallbackCreator callbackCreator;

    @Autowired
    private AuditDeletingStrategyReplicationContextFactory auditDeletingStrategyReplicationContextFactory;

    @Autowired
    private AuditDeletingStrategyArchiveReplicationContextFactory auditDeletingStrategyArchiveReplicationContextFactory;

    @Autowired
    private DataArchivingPlugin dataArchivingPlugin;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    @Qualifier("workerTaskDetailHolder")
    private TaskDetailsHolder workerTaskDetailsHolder;

    @Autowired
    private AuditDeleteStrategyLogger auditDeleteStrategyLogger;

    /**
     * Created directly rather than injected, and used here only to build the AR keys table for
     * each archived child table.
     */
    private final DataArchivingUtils dataArchivingUtils = new DataArchivingUtils();

    @Override
    public void executeDelete(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {
        withThreadDetails(jobData, () -> doExecuteDelete(jobData, sourceAndTarget));
    }

    private void doExecuteDelete(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {
        // Settings are logged before replication. The logger swallows its own errors, so logging
        // cannot stop the delete.
        auditDeleteStrategyLogger.auditDeleteStarted(jobData);


        // The audit-delete replication always runs, and the archive pass below follows it only for
        // archived data.
        auditDeletingReplication.replicate(
                auditDeletingStrategyReplicationContextFactory.create(jobData, sourceAndTarget),
                callbackCreator.createForAuditDeleteReplication(jobData.getSncObjectType(), jobData.getSync().getMirrorDbPriorityId()));

        if (jobData.getDataArchivingSupport().isArchived()) {
            taskLogger.log("Checking for archived records.", getClass());

            // The AR algorithm handles each archived child table separately, while any other
            // algorithm makes a single archive replication call.
            if (dataArchivingPlugin.algorithm() == DataArchivingPlugin.Algorithm.AR) {
                executeDeleteForArArchivingAlgorithm(jobData, sourceAndTarget);
            } else {
                executeDeleteForDefaultArchivingAlgorithm(jobData, sourceAndTarget);
            }
        }
    }

    private void executeDeleteForDefaultArchivingAlgorithm(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {
        dataArchiveReplication.replicate(
                auditDeletingStrategyArchiveReplicationContextFactory.create(jobData, sourceAndTarget),
                callbackCreator.createForDataArchiveDeleteReplication(jobData.getSncObjectType(), jobData.getSync().getMirrorDbPriorityId()));
    }

    private void executeDeleteForArArchivingAlgorithm(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {
        final SynchronizationTable mainTable = jobData.getSncTable().getMainTable();
        // Copied into a set so that each child-table check below is a direct lookup.
        final ImmutableSet<String> tablesHavingArTable = ImmutableSet.copyOf(dataArchivingPlugin.tablesHavingArTable(mainTable.getName(), sncService));
        // These are the delete dependencies of the main table. Each one that also has an AR table
        // gets its own archive pass.
        final List<String> tableWithChildren = sncService.getDeleteDependencies(mainTable.getName());

        tableWithChildren.forEach(tableName -> {

            if (!tablesHavingArTable.contains(tableName)) {
                // Returning from the lambda skips only this table, like continue in a loop.
                return;
            }

            final StringList columnNames = sncService.findTable(tableName).getAllColumns().getColumnNames();

            // Only sys_id is synced and every other column goes to the exclude list, so the pass
            // works on keys alone. For example, columns sys_id, number and state leave number and
            // state excluded.
            final ImmutableList<String> columnsToSync = ImmutableList.of("sys_id");
            final ImmutableList<String> columnsToExclude = columnNames.stream().filter(it -> !columnsToSync.contains(it))
                    .collect(ImmutableList.toImmutableList());

            // The key table reuses the main table's sys columns, sys_id index, special exclusions
            // and view info, but takes the child table's name.
            final SynchronizationTable notArKeyTable = new SynchronizationTable(tableName,
                            mainTable.getSysColumnsList(), mainTable.getSysIdIndex(), columnsToSync, columnsToExclude, mainTable.getSpecialExcludedColumns(),
                            mainTable.viewInfo());
            final KeysTable archiveTable = dataArchivingUtils.getArKeysTableForArchived(notArKeyTable);

            final RecordsByRecordsReplicationContext replicationContext = auditDeletingStrategyArchiveReplicationContextFactory.create(jobData, sourceAndTarget, archiveTable);

            dataArchiveReplication.replicate(replicationContext,
                    callbackCreator.createForDataArchiveDeleteReplication(jobData.getSncObjectType(), jobData.getSync().getMirrorDbPriorityId()));
        });
    }

    /**
     * Nests three detail scopes: the worker holder outermost, then the holder found for the mirror
     * DB id, then the one found for the mirror FS id, with the runnable innermost.
     */
    private void withThreadDetails(final MirrorJobData jobData, final Runnable runnable) {
        final String details = "sys_audit_delete";
        workerTaskDetailsHolder.with(details, () -> withThreadDetails(jobData.getSync().getMirrorDbId(), details,
                () -> withThreadDetails(jobData.getSync().getMirrorFsId(), details, runnable)));
    }

    private void withThreadDetails(final Long mirrorDbId, final String details, final Runnable runnable) {
        // A null id skips this layer and runs the inner work directly, so syncs without a mirror
        // DB or FS id still execute.
        if (mirrorDbId == null) {
            runnable.run();
            return;
        }
        final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorDbId);
        mirrorDatabaseWrapper.taskExecution().dpTaskDetailsHolder().with(details, runnable);
    }

    @Override
    public boolean supports(final Object type) {
        // Accepts only the AUDIT delete type; any other value, including null, returns false.
        return type == DeleteType.AUDIT;
    }

    @Override
    public DeletedCount getDeletedCount(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {

        // Logs the table and from date, then asks the data provider for counts that cover the
        // table, its delete dependencies and, when the data is archived, the archive log.
        log(String.format("Getting count of records deleted from %s since %s", sourceAndTarget.getSynchronizationTable().getName(),
                taskLogger.formatDate(jobData.getSynchronizeFromDate())));

        final DeletedCount deletedCount = getDataProvider(jobData).getDeletedCount(jobData.getSync().getMirrorDbPriorityId(),
                sourceAndTarget.getSynchronizationTable().getName(), sncService.getDeleteDependencies(sourceAndTarget.getSynchronizationTable().getName()),
                jobData.getSynchronizeFromDate(), jobData.getDataArchivingSupport().isArchived(),
                sourceAndTarget.getSynchronizationTable().getTableInfo());

        // The per-source breakdown is logged only when an archive-log count came back.
        if (deletedCount.getDeletedCountFromSysArchiveLog() != null) {
            log(String.format("Deleted records in sys_audit_delete=%,d, deleted records in sys_archive_log=%,d",
                    deletedCount.getDeletedCountFromSysAudit(), deletedCount.getDeletedCountFromSysArchiveLog()));
        }

        return deletedCount;
    }

    /**
     * Method to check, whether delete strategy should be called before synchronization job.
     * Only rotated synchronizations with shards to clear delete before synchronization.
     */
    @Override
    public boolean isDeleteBeforeSynchronization(final Optional<String> shardMirrorTableName, final MirrorJobData jobData) {
        // Checks run in order. Rotation off gives false, and TO_SINGLE_TABLE with any shards to
        // clear gives true. Otherwise the result is true only when the given shard name is a key
        // of the shards to clear, so an empty name gives false.
        if (!jobData.getSync().getRotation().isEnabled()) {
            return false;
        }
        if (jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE && !jobData.getShardsToClear().isEmpty()) {
            return !jobData.getShardsToClear().isEmpty();
        }
        return shardMirrorTableName.filter(s -> jobData.getShardsToClear().containsKey(s)).isPresent();
    }
}
