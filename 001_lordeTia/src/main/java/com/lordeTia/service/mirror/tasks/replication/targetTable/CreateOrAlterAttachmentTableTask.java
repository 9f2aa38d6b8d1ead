/*
 * Prepares the mirror table for attachment entities from a fixed attachment column set plus audit
 * columns, rather than from the job's source columns. On an existing table it adds only the
 * columns that are missing, then indexes, instead of running a general migration. A new table gets
 * every sync column plus the in-progress column. Both the create path (afterTableCreated) and the
 * alter path (updateTableColumns) end in addIndexes, so the indexes are checked either way. The
 * mirror database service is looked up by the sync's mirror database id, and no temporary table is
 * built.
 */
package com.lordeTia.service.mirror.tasks.replication.targetTable;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsToAddOrUpdate;
import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.attachments.AttachmentColumns;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateOrAlterAttachmentTableTask extends AbstractCreateOrAlterTableTask {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    @Autowired
    private IndexReplicationFeature indexReplicationFeature;

    /**
     * Columns come from the attachment definition, followed by created-on and updated-on audit
     * columns built from auditColumnsConfig and, depending on the job, a deleted-on column.
     */
    @Override
    protected MirrorColumns getColumnsToSync(MirrorJobData jobData) {
        MirrorColumns columns = MirrorColumns.getAttachmentDefinitionColumns().getCopy();
        columns.add(MirrorColumn.getCreatedOnAuditColumn(auditColumnsConfig));
        columns.add(MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig));
        optionallyAddDeletedOnColumn(jobData, columns);
        return columns;
    }

    /**
     * The in-progress column belongs to the created table but not to the synced set, so it is
     * added here and in updateTableColumns, never through getColumnsToSync.
     */
    @Override
    protected MirrorColumns getColumnsToCreate(MirrorJobData jobData) {
        MirrorColumns mirrorColumns = getColumnsToSync(jobData).getCopy();
        mirrorColumns.add(AttachmentColumns.getInProgressMirrorColumn());
        return mirrorColumns;
    }

    @Override
    protected MirrorColumnsDiff updateTableColumns(String tableName, MirrorJobData jobData, Migration migration) {
        log("Checking existing columns in the table %s", tableName);

        // Converter options come from the Synapse index type settings for this sync and are passed
        // to every addColumns call below.
        DataTypeConverterOptions converterOptions = DataTypeConverterOptions.of(synapseIndexTypeSettings.get(jobData.getSync()));

        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbId()).getMirrorDatabaseService();

        MirrorColumns columnsToSync = getColumnsToSync(jobData);

        // The sync columns are first passed through getColumnsByNameCaseIgnoring with the single
        // name sys_updated_on. Only the toAdd part of the result is applied, and columns reported
        // for update are left unchanged.
        MirrorColumnsToAddOrUpdate columnsToAddOrUpdate = mirrorDatabaseService
                .getColumnsToAddOrUpdate(tableName, columnsToSync.getColumnsByNameCaseIgnoring(Collections.singletonList("sys_updated_on")));
        if (!columnsToAddOrUpdate.toAdd().isEmpty()) {
            mirrorDatabaseService.addColumns(tableName, columnsToAddOrUpdate.toAdd(), converterOptions);
        }

        // Each call re-reads the table's existing columns, so a column added by an earlier step is
        // seen and skipped.
        addColumnIfMissing(tableName, AttachmentColumns.getCompressedMirrorColumn(), converterOptions, mirrorDatabaseService);
        addColumnIfMissing(tableName, AttachmentColumns.getInProgressMirrorColumn(), converterOptions, mirrorDatabaseService);
        addColumnIfMissing(tableName, MirrorColumn.createDateTimeMirrorColumn("sys_created_on"), converterOptions, mirrorDatabaseService);

        // Indexes come after the columns because one of them is on the in-progress column added
        // just above.
        addIndexes(tableName, jobData);

        // Returns a new MirrorColumnsDiff built with no arguments rather than one describing the
        // columns added above.
        return new MirrorColumnsDiff();
    }

    @Override
    protected void afterTableCreated(String tableName, MirrorJobData jobData, Migration migration) {
        addIndexes(tableName, jobData);
    }

    /**
     * Both indexes are named with the id of the first mirror table entity of the sync.
     */
    private void addIndexes(String tableName, MirrorJobData jobData) {
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbId()).getMirrorDatabaseService();
        MirrorTableEntity mirrorTableEntity = jobData.getSync().getMirrorTables().getFirst();

        addIndexOnColumn(tableName, AttachmentColumns.getInProgressMirrorColumn(), mirrorDatabaseService, mirrorTableEntity);
        addIndexOnColumn(tableName, AttachmentColumns.getTableSysIdColumn(), mirrorDatabaseService, mirrorTableEntity);
    }

    @Override
    protected CreateTmpTableResult createTmpTable(MirrorJobData jobData, String tableNameToCreate,
                                                  Migration migration, SourceAndTarget sourceAndTarget) {
        // Attachment tables are created and altered in place, so no temporary table is built.
        return CreateTmpTableResult.NOT_USED;
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // Only the entity type decides. The diff flag, database type, sync start and mirror
        // database id are ignored.
        return SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(type);
    }

    private void addColumnIfMissing(String tableName, MirrorColumn mirrorColumn,
                                    DataTypeConverterOptions converterOptions,
                                    MirrorDatabaseService mirrorDatabaseService) {
        // Presence is tested only by name through findByName returning null, so a column with the
        // same name but another type counts as present.
        if (mirrorDatabaseService.getExistingColumns(tableName).findByName(mirrorColumn.getName()) == null) {
            taskLogger.log("Adding a column '%s' to '%s'.", mirrorColumn.getName(), tableName, getClass());
            mirrorDatabaseService.addColumns(tableName, MirrorColumns.of(mirrorColumn), converterOptions);
            taskLogger.log("Column added.", getClass());
        }
    }

    private void addIndexOnColumn(String tableName, MirrorColumn column,
                                  MirrorDatabaseService mirrorDatabaseService,
                                  MirrorTableEntity mirrorTableEntity) {
        // A null column is skipped, and so is any column for which isColumnWithoutIndex is false,
        // so reruns add no second index there. Example: prefix P, column c and entity id 42 give
        // the index name Pc_42.
        if (column != null && mirrorDatabaseService.isColumnWithoutIndex(tableName, column.getName())) {
            String indexName = String.format("%s%s_%s", indexReplicationFeature.getIndexNamePrefix(), column.getName(), mirrorTableEntity.getId());
            taskLogger.log("Creating index '%s' on '%s'.'%s'", indexName, tableName, column.getName(), getClass());
            mirrorDatabaseService.createIndexes(tableName,
                Indexes.of(new Index(indexName, List.of(column.getName())))
            );
            taskLogger.log("Index created.", getClass());
        }
    }

}
