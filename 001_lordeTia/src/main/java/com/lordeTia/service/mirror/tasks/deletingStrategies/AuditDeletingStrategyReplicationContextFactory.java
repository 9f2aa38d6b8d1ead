/*
 * Builds the get-keys-get-records context that an audit delete uses to read entries from the
 * audit-delete table. First it asks sncService for the delete dependencies of the caller's keys
 * table and appends them to a new query provider, whose query filters the read. As in the archive
 * factory, storing data to files for a table or view swaps in a cloud-storage migration. Apart
 * from that migration, the two branches pass identical arguments, including the columns to persist
 * and the audit-delete algorithm config.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.SysAuditDelete;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.factory.SingleMigrationFactory;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsAuditDeleteReplicationContext;
import com.lordeTia.service.mirror.replication.impl.GetKeysGetRecordsReplicationContext;
import com.lordeTia.service.mirror.replication.impl.get_keys_get_records.AlgorithmConfig;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.requests.SncExcludeColumns;

import jakarta.annotation.Resource;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AuditDeletingStrategyReplicationContextFactory {

    /**
     * Batch sizes come from this bean rather than from the serviceNow.number.* properties read by
     * the archive factory.
     */
    @Autowired
    private AuditDeleteBatchSize auditDeleteBatchSize;
    @Autowired
    private SncService sncService;
    @Autowired
    private SncDateHelper sncDateHelper;
    /**
     * Only the "deletedRecords" entry is read, as the audit-delete table name.
     */
    @Resource
    protected Map<String, String> snowWSObjectsNames;
    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;
    @Autowired
    private SysAuditDelete sysAuditDelete;
    @Autowired
    private SingleMigrationFactory deletedRecordsToCloudStorageMigrationFactory;
    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private MirrorColumnsForDelete mirrorColumnsForDelete;
    @Autowired
    @Qualifier("auditDeleteGetKeyGetRecordsAlgorithmConfig")
    private AlgorithmConfig auditDeleteAlgorithmConfig;
    @Autowired
    private Strategy strategy;

    /**
     * Each call builds a new audit-delete table description and a new query provider, so nothing
     * carries over between contexts. Dependencies are looked up by the name of the incoming keys
     * table, not the audit-delete table.
     */
    public GetKeysGetRecordsReplicationContext create(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        SynchronizationTable auditDeleteTable = getSysAuditDeleteTable();
        List<String> parentTables = sncService.getDeleteDependencies(sourceAndTarget.getKeysTable().getName());
        QueryProvider deleteQueryProvider = new QueryProvider(sncDateHelper);
        // The parent tables must be appended before deleteQueryProvider.get() is called in either
        // branch, where the query is taken as the context is built.
        deleteQueryProvider.appendDeleteDependenciesForAuditDelete(parentTables);

        GetKeysGetRecordsReplicationContext ctx;
        if (mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getReplicationConfig().storesDataToFiles()
                && SnowEntityDefinitionType.TABLE_AND_VIEW_SET.contains(jobData.getSncObjectType())) { //export to cloud storage files

            // This migration is the only difference from the other branch; it is built for the
            // shard and the audit-delete table's view info.
            Migration migration = deletedRecordsToCloudStorageMigrationFactory.getInstance(jobData, sourceAndTarget.getShardName(), auditDeleteTable.viewInfo());
            // Unlike the archive factory, the reference field type comes from the sync
            // configuration, and the columns to persist are passed in both branches.
            ctx = new GetKeysGetRecordsAuditDeleteReplicationContext(jobData,
                    jobData.getSncTable(),
                    auditDeleteBatchSize.getRecordBatchSize(),
                    auditDeleteBatchSize.getKeyBatchSize(),
                    getDataProvider(jobData),
                    deleteQueryProvider.get(),
                    false,
                    new ReplicationSourceAndTarget(migration,
                            auditDeleteTable,
                            new KeysTable(auditDeleteTable),
                            sourceAndTarget.getSince(),
                            Optional.empty()
                    ),
                    jobData.getActivityLog().getEntityId(),
                    new SingleReplicationResumeState(),
                    interruptionChecker,
                    ReplicationContext.HasDataToReplicate.fromBoolean(isDeleteSomeData(jobData)),
                    jobData.getSync().getReferenceFieldType(),
                    mirrorColumnsForDelete.getColumnsToPersist(jobData.getSync(), jobData.usesDeleteViaIntermediaryFiles()),
                    auditDeleteAlgorithmConfig
            );
        } else {
            ctx = new GetKeysGetRecordsAuditDeleteReplicationContext(jobData,
                    jobData.getSncTable(),
                    auditDeleteBatchSize.getRecordBatchSize(),
                    auditDeleteBatchSize.getKeyBatchSize(),
                    getDataProvider(jobData),
                    deleteQueryProvider.get(),
                    false,
                    new ReplicationSourceAndTarget(
                            sourceAndTarget.getMigration(),
                            auditDeleteTable,
                            new KeysTable(auditDeleteTable),
                            sourceAndTarget.getSince(),
                            Optional.empty()),
                    jobData.getActivityLog().getEntityId(),
                    new SingleReplicationResumeState(),
                    interruptionChecker,
                    ReplicationContext.HasDataToReplicate.fromBoolean(isDeleteSomeData(jobData)),
                    jobData.getSync().getReferenceFieldType(),
                    mirrorColumnsForDelete.getColumnsToPersist(jobData.getSync(), jobData.usesDeleteViaIntermediaryFiles()),
                    auditDeleteAlgorithmConfig
            );
        }

        return ctx;
    }

    /**
     * The key column list holds just the sys id column name of the first audit-delete sys column,
     * and the table name comes from the "deletedRecords" entry.
     */
    private SynchronizationTable getSysAuditDeleteTable() {
        SysColumnsList sysColumnsList = SysColumnsList.from(sysAuditDelete.getAuditDeleteSysColumns());
        return new SynchronizationTable(
                snowWSObjectsNames.get("deletedRecords"),
                sysColumnsList,
                SysIdIndex.FIRST_KEY,
                ImmutableList.of(sysColumnsList.get(0).getSysIdColumnName()),
                SncExcludeColumns.SYS_AUDIT_DELETE_ONLY_DOCUMENT_KEY_EXCLUDE_COLUMNS,
                ImmutableList.of(),
                ViewInfo.NOT_A_VIEW
        );
    }

    /**
     * Reports data to delete when the total to delete is null or -1, or when what remains after
     * the archive share is positive. Total 10 with archive share 10 leaves 0 and gives false;
     * total 10 with archive share 4 leaves 6 and gives true. It complements the archive factory's
     * check, which looks only at the archive share.
     */
    private boolean isDeleteSomeData(MirrorJobData jobData) {
        long deletedFromArchive = jobData.getActivityLog().getTotalToDeleteFromArchive();
        return jobData.getActivityLog().getTotalToDelete() == null
                || jobData.getActivityLog().getTotalToDelete() == -1L
                || (jobData.getActivityLog().getTotalToDelete() - deletedFromArchive) > 0L;
    }

    /**
     * Same strategy lookup as the archive factory: the key-based data provider registered for the
     * sync's snow object.
     */
    private KeyBasedDataProviderService getDataProvider(MirrorJobData jobData) {
        return strategy.find(jobData.getSync().getSnowObject(), KeyBasedDataProviderService.class);
    }
}
