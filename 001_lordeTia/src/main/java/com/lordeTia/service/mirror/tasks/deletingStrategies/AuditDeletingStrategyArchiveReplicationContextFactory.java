/*
 * Builds the record-by-record replication context that an audit-style delete uses to read archived
 * records, by default from the archive-log table. One check picks the shape. When the sync's
 * mirror database stores data to files and the object type is a table or view, a cloud-storage
 * migration is built for the archive table and wrapped in the archived subtype. Otherwise the
 * caller's migration is reused in a plain context. Both shapes share the batch sizes, delete
 * query, data provider, a fresh resume state and the interruption checker; they differ in the
 * archive columns they download.
 */
package com.lordeTia.service.mirror.tasks.deletingStrategies;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.factory.SingleMigrationFactory;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsArchivedReplicationContext;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.strategy.Strategy;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncColumns;
import com.lordeTia.ws.requests.SncExcludeColumns;
import com.lordeTia.ws.table.ArTable;

import jakarta.annotation.Resource;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AuditDeletingStrategyArchiveReplicationContextFactory {

    /**
     * Records per request and keys per request come from configuration; the key size fills two
     * consecutive constructor slots in both contexts below.
     */
    @Value("${serviceNow.number.of.records}")
    private int recordBatchSize;
    @Value("${serviceNow.number.of.keys}")
    private int keyBatchSize;
    /**
     * Only the "archiveLog" entry is read here; Map.get gives null when that entry is absent.
     */
    @Resource
    protected Map<String, String> snowWSObjectsNames;
    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;
    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private SingleMigrationFactory archivedRecordsToCloudStorageMigrationFactory;
    @Autowired
    private MirrorColumnsForDelete mirrorColumnsForDelete;
    @Autowired
    private Strategy strategy;

    /**
     * Convenience overload that targets a new archive-log table description built on each call.
     */
    public RecordsByRecordsReplicationContext create(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
        return create(jobData, sourceAndTarget, getArchiveTable());
    }

    /**
     * The given table is both the synchronization table and, wrapped in a KeysTable, the keys
     * table. The trailing Optional is left empty, and the caller's shard name is used only to
     * build the cloud-storage migration.
     */
    public RecordsByRecordsReplicationContext create(MirrorJobData jobData, SourceAndTarget sourceAndTarget, SynchronizationTable archiveTable) {
        RecordsByRecordsReplicationContext ctx;
        // Both branches flag data to replicate only when the total to delete is null or -1, or the
        // archive share is above zero; total 10 with archive share 0 gives false, total 10 with
        // archive share 3 gives true.
        if (mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getReplicationConfig().storesDataToFiles()
                && SnowEntityDefinitionType.TABLE_AND_VIEW_SET.contains(jobData.getSncObjectType())) { //export to cloud storage files
            // This migration replaces sourceAndTarget.getMigration() in this branch and is tied to
            // the shard and the archive table's view info.
            Migration migration = archivedRecordsToCloudStorageMigrationFactory.getInstance(jobData, sourceAndTarget.getShardName(), archiveTable.viewInfo());
            // The archived subtype also receives the columns to persist, which depend on the sync
            // and on whether deletes run via intermediary files; its download columns are always
            // the sys-archive set.
            ctx = new RecordsByRecordsArchivedReplicationContext(jobData,
                    jobData.getSncTable(),
                    recordBatchSize,
                    keyBatchSize,
                    keyBatchSize,
                    getDataProvider(jobData),
                    jobData.getEncodedQuery().getDeleteQuery(),
                    false,
                    new ReplicationSourceAndTarget(migration,
                            archiveTable,
                            new KeysTable(archiveTable),
                            sourceAndTarget.getSince(),
                            Optional.empty()
                    ),
                    jobData.getActivityLog().getEntityId(),
                    new SingleReplicationResumeState(),
                    interruptionChecker,
                    ReplicationContext.HasDataToReplicate.fromBoolean(jobData.getActivityLog().getTotalToDelete() == null
                            || jobData.getActivityLog().getTotalToDelete().longValue() == -1L
                            || jobData.getActivityLog().getTotalToDeleteFromArchive() > 0L),
                    mirrorColumnsForDelete.getSysArchiveColumnsToDownload(),
                    ReferenceFieldType.SYS_IDS,
                    jobData.getFutureManager(),
                    mirrorColumnsForDelete.getColumnsToPersist(jobData.getSync(), jobData.usesDeleteViaIntermediaryFiles())
            );
        } else {
            // Here the download columns follow the archive table's name: an ar-table name selects
            // the ArTable set, any other name the sys-archive set. Reference fields are fixed to
            // SYS_IDS in both branches rather than taken from the sync.
            ctx = new RecordsByRecordsReplicationContext(jobData,
                    jobData.getSncTable(),
                    recordBatchSize,
                    keyBatchSize,
                    keyBatchSize,
                    getDataProvider(jobData),
                    jobData.getEncodedQuery().getDeleteQuery(),
                    false,
                    new ReplicationSourceAndTarget(
                            sourceAndTarget.getMigration(),
                            archiveTable,
                            new KeysTable(archiveTable),
                            sourceAndTarget.getSince(),
                            Optional.empty()),
                    jobData.getActivityLog().getEntityId(),
                    new SingleReplicationResumeState(),
                    interruptionChecker,
                    ReplicationContext.HasDataToReplicate.fromBoolean(jobData.getActivityLog().getTotalToDelete() == null
                            || jobData.getActivityLog().getTotalToDelete().longValue() == -1L
                            || jobData.getActivityLog().getTotalToDeleteFromArchive().longValue() > 0L),
                    ArTable.isArTable(archiveTable.getName()) ? mirrorColumnsForDelete.getArTableColumnsToDownload() : mirrorColumnsForDelete.getSysArchiveColumnsToDownload(),
                    ReferenceFieldType.SYS_IDS,
                    jobData.getFutureManager()
            );
        }

        return ctx;
    }

    /**
     * Describes the archive-log table with the default sys columns except sys_updated_on, the
     * first key as sys id, no extra entries, and not a view.
     */
    private SynchronizationTable getArchiveTable() {
        return new SynchronizationTable(
                snowWSObjectsNames.get("archiveLog"),
                SysColumnsList.from(SysColumns.getDefaultWithoutSysUpdatedOn()),
                SysIdIndex.FIRST_KEY,
                SncColumns.SYS_ARCHIVE_LOG,
                SncExcludeColumns.DATA_ARCHIVING_GET_ONLY_SYS_ID_AND_ID,
                ImmutableList.of(),
                ViewInfo.NOT_A_VIEW
        );
    }

    /**
     * Looks up the key-based data provider registered for the sync's snow object through the
     * strategy registry, once per create call.
     */
    private KeyBasedDataProviderService getDataProvider(MirrorJobData jobData) {
        return strategy.find(jobData.getSync().getSnowObject(), KeyBasedDataProviderService.class);
    }
}
