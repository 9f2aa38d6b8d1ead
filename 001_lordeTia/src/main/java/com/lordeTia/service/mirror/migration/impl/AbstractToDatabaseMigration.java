/*
 * Implements the database side of Migration by passing table work to MirrorDatabaseService. Most
 * existence checks, reads, inserts and deletes are wrapped in Retry. When the delete config is
 * SOFT, row counts and sys_id paging skip soft-deleted rows through getConditions. updateColumns
 * computes a column diff, checks the columns to drop, alters the table, and optionally replicates
 * indexes. It also indexes the deleted-on column if that column was just added. Target names fall
 * back from the upsert name to the during-migration name to the plain target name. Table creation
 * is left to subclasses.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumnWithPrefix;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.DatabaseServiceLogger;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.mirrordb.retry.Retry;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.index.IndexReplicationFeature;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.index.MirrorIndexService;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.DatabaseBatch;
import com.lordeTia.service.mirror.db.DeleteType;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.db.MirrorTableAssertions;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.MigrationContext;
import com.lordeTia.service.mirror.migration.factory.ToDatabaseMigrationContext;
import com.lordeTia.util.MirrorColumnUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MC lets subclasses reach their own context type through migrationContext without casting.
 */
public abstract class AbstractToDatabaseMigration<MC extends ToDatabaseMigrationContext> implements Migration {

    /**
     * Built from the runtime class, so log lines carry the concrete subclass name rather than this
     * abstract base.
     */
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    protected final MirrorDatabaseService mirrorDatabaseService;
    private final MirrorIndexService mirrorIndexService;
    private final IndexReplicationFeatureState indexReplicationFeatureState;
    protected final IndexReplicationFeature indexReplicationFeature;
    protected final MirrorColumnUtils mirrorColumnUtils;
    protected final MC migrationContext;
    private final String targetName;
    /**
     * Appended as the last part of every index name built in createIndexes, which keeps index
     * names of different targets apart.
     */
    protected final Long targetUniqueId;
    /**
     * May be null or empty; getTargetNameDuringMigration then falls back to targetName.
     */
    private final String targetNameDuringMigration;
    /**
     * May be null or empty; getTargetNameForUpsertDuringMigration then falls back through the
     * during-migration name.
     */
    private final String upsertTargetName;
    private final SynapseIndexTypeSettings synapseIndexTypeSettings;
    private final Retry retry;
    private final MirrorTableAssertions mirrorTableAssertions;

    public AbstractToDatabaseMigration(
            MirrorDatabaseService mirrorDatabaseService,
            MC migrationContext,
            MirrorIndexService mirrorIndexService,
            IndexReplicationFeatureState indexReplicationFeatureState,
            IndexReplicationFeature indexReplicationFeature,
            MirrorColumnUtils mirrorColumnUtils,
            String targetName,
            Long targetUniqueId,
            String targetNameDuringMigration,
            String upsertTargetName,
            SynapseIndexTypeSettings synapseIndexTypeSettings,
            Retry retry,
            MirrorTableAssertions mirrorTableAssertions
    ) {
        this.mirrorDatabaseService = mirrorDatabaseService;
        this.migrationContext = migrationContext;
        this.mirrorIndexService = mirrorIndexService;
        this.indexReplicationFeatureState = indexReplicationFeatureState;
        this.indexReplicationFeature = indexReplicationFeature;
        this.mirrorColumnUtils = mirrorColumnUtils;
        this.targetName = targetName;
        this.targetUniqueId = targetUniqueId;
        this.targetNameDuringMigration = targetNameDuringMigration;
        this.upsertTargetName = upsertTargetName;
        this.synapseIndexTypeSettings = synapseIndexTypeSettings;
        this.retry = retry;
        this.mirrorTableAssertions = mirrorTableAssertions;
    }

    @Override
    public void delete() {
        retry.run(() -> mirrorDatabaseService.deleteTableIfExists(getTargetName()));
    }

    @Override
    public boolean targetExists() {
        return retry.query(() -> mirrorDatabaseService.tableExists(getTargetName()));
    }

    @Override
    public MirrorColumnsDiff updateColumns(String tableName, SynchronizationEntity sync) {
        MirrorColumnsDiff diff = mirrorColumnUtils.getColumnsDifferences(tableName, sync);
        // Wrapped in a Runnable so the same log call can run right away at debug level and also be
        // handed to verifyColumnsToDrop. It logs the diff with an empty MirrorColumns as the last
        // argument.
        Runnable loggingCallback = () -> DatabaseServiceLogger.logAddOrRemoveColumns(
                logger,
                sync.getEntityId(),
                migrationContext.getSync().getName(),
                tableName,
                diff,
                MirrorColumns.empty()
        );
        if (logger.isDebugEnabled()) {
            loggingCallback.run();
        }
        // Runs before addOrRemoveColumns, so the check on excess columns happens before the table
        // is altered.
        mirrorTableAssertions.verifyColumnsToDrop(diff.excessColumns(), loggingCallback, MirrorTableAssertions.SyncInfo.from(sync));
        mirrorDatabaseService.addOrRemoveColumns(
                tableName,
                diff.missingColumns(),
                diff.excessColumns(),
                converterOptions()
        );
        // Optional per sync. When on, indexes from the source metadata are re-applied on each
        // call, not only when the table is created.
        if (indexReplicationFeature.createMissingIndexesBeforeEverySync(migrationContext.getSync())) {
            createIndexesFromServiceNow(tableName);
        }
        // A newly added deleted-on column gets its own index. Its name is looked up by original
        // name in missingColumns, and the resulting column name is indexed. If the column already
        // existed, no index is created here.
        String mirrorDeletedOnColumnName = mirrorColumnUtils.getMirrorDeletedOnColumn().getName();
        if (diff.missingColumns().containsByOriginalName(mirrorDeletedOnColumnName)) {
            createIndexes(tableName, Collections.singletonList(new MirrorColumnWithPrefix(diff.missingColumns().findColumnByOriginalName(mirrorDeletedOnColumnName).getName())));
        }
        return diff;
    }

    @Override
    public Counts insertRecords(
            String tableName, RecordList data, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        // Retried as a whole. The delete config from the context goes with every insert, so the
        // service sees the same SOFT or hard mode as the count queries.
        return retry.query(() -> mirrorDatabaseService.insertRecords(tableName, data, sysColumns, upsertContext, migrationContext.getDeleteConfig(), upsertConfig));
    }

    @Override
    public Counts upsertRecords(
            String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        // Unlike insertRecords and deleteRecords, this call goes to the service once, without
        // Retry.
        return mirrorDatabaseService.upsertRecords(tableName, records, sysColumns, upsertContext, migrationContext.getDeleteConfig(), upsertConfig);
    }

    @Override
    public Counts deleteRecords(String tableName, String softDeleteTableName, RecordList data, SysColumns sysColumns) {
        // The service returns only a deleted count, which is wrapped into a Counts so all three
        // write methods return the same type.
        return retry.query(() -> Counts.newWithDeletedCount(mirrorDatabaseService.deleteRecords(tableName, softDeleteTableName, data, sysColumns, migrationContext.getDeleteConfig())));
    }

    @Override
    public Long getNumberOfRows() {
        return retry.query(() -> mirrorDatabaseService.getNumberOfRows(getTargetName(), getConditions(migrationContext)));
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName) {
        // Passes null shard column and shard name to the sharded overload.
        return getNumberOfRowsAndDoNotCheckIfExists(tableName, null, null);
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName, String shardColumnName, String shardName) {
        return retry.query(
                () -> mirrorDatabaseService.getNumberOfRowsAndDoNotCheckIfTableExists(
                        tableName, getConditions(migrationContext), shardColumnName, shardName
                )
        );
    }

    @Override
    public List<String> getTableSysIdBatch(String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
        // A page size of zero or less returns an empty list without touching the database. For
        // example, pageSize 0 yields [] and Retry is never called.
        if (databaseBatch.pageSize() <= 0) {
            return new ArrayList<>(0);
        }
        // Paging is keyed on lastSysId and range from the batch, with the same soft-delete
        // conditions as the row counts.
        return retry.query(
                () -> mirrorDatabaseService.getTableSysIds(
                        mirrorTableName, databaseBatch.pageSize(), sysColumns, databaseBatch.lastSysId(),
                        databaseBatch.range(), getConditions(migrationContext), shardColumnName, shardName
                )
        );
    }

    @Override
    public List<SysIdAndDateColumn> getTableSysIdAndDateColumnBatch(String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
        // Same zero-or-negative page size guard as getTableSysIdBatch.
        if (databaseBatch.pageSize() <= 0) {
            return new ArrayList<>(0);
        }
        return retry.query(
                () -> mirrorDatabaseService.getTableSysIdsAndDateColumn(
                        mirrorTableName, databaseBatch.pageSize(), sysColumns, databaseBatch.lastSysId(),
                        databaseBatch.range(), getConditions(migrationContext), shardColumnName, shardName
                )
        );
    }

    /**
     * Holds no resources of its own, so there is nothing to release.
     */
    @Override
    public void close() {
    }

    @Override
    public String getHumanReadableInfo() {
        return this.getClass().getSimpleName() + ", target table: " + getTargetName();
    }

    @Override
    public String getTargetName() {
        return targetName;
    }

    @Override
    public String getTargetNameDuringMigration() {
        // Blank means null or "". For example, null or "" returns targetName, and "orders_tmp"
        // returns "orders_tmp".
        if (targetNameDuringMigration == null || "".equals(targetNameDuringMigration)) {
            return getTargetName();
        } else {
            return targetNameDuringMigration;
        }
    }

    @Override
    public String getTargetNameForUpsertDuringMigration() {
        // Two-level fallback. If upsertTargetName is "" and targetNameDuringMigration is
        // "orders_tmp", the result is "orders_tmp". If both are blank, the result is targetName.
        if (upsertTargetName == null || "".equals(upsertTargetName)) {
            return getTargetNameDuringMigration();
        } else {
            return upsertTargetName;
        }
    }

    protected void createIndexesFromServiceNow(String mirrorTableName) {
        // Does nothing unless the index replication feature state is enabled, even when
        // updateColumns asks for it.
        if (indexReplicationFeatureState.isEnabled()) {
            logger.info("Replicating indexes to mirror database.");
            Long syncId = migrationContext.getSync().getEntityId();
            TableMetaDataList tablesMetaData = migrationContext.getSync().getSnowObject().getTablesMetaData();
            // Only indexes on columns chosen for sync are applied. They are passed as DTOs to
            // MirrorIndexService together with the sync id.
            Indexes allIndexesToSync = tablesMetaData.getAllIndexesFromColumnsToSync().toDtoList();
            mirrorIndexService.applyChanges(
                    syncId,
                    mirrorTableName,
                    allIndexesToSync
            );
            logger.info("Indexes replicated to mirror database.");
        }

    }

    @Override
    public void copyUserDefinedIndexes(String destinationObjectName) {
        Long syncId = migrationContext.getSync().getEntityId();
        // Makes one copy call per mirror table of the sync, each copying into the same destination
        // object.
        for (MirrorTableEntity mirrorTable : migrationContext.getSync().getMirrorTables()) {
            mirrorIndexService.copyUserDefinedIndexes(
                    syncId,
                    mirrorTable.getName(),
                    destinationObjectName
            );
        }
    }

    @Override
    public boolean exists(String name) {
        return retry.query(() -> mirrorDatabaseService.tableExists(name));
    }

    @Override
    public String getMigrationImplementationInfo() {
        return this.getClass().getSimpleName();
    }

    /**
     * The parameter shadows the field, and callers pass the field. The result is an empty
     * condition set unless the delete type is SOFT. Then it requires the deleted-on column to be
     * NULL, so soft-deleted rows are not counted or paged.
     */
    private Conditions getConditions(MigrationContext migrationContext) {
        Conditions conditions = Conditions.empty();
        if (migrationContext.getDeleteConfig().getDeleteType() == DeleteType.SOFT) {
            conditions = Conditions.and(
                    conditions,
                    new Condition(mirrorColumnUtils.getMirrorDeletedOnColumn().getName(), Operator.IS_NULL)
            );
        }
        return conditions;
    }

    @Override
    public void upload() {
        // Database targets do not upload, so calling this always throws.
        throw new LordeTiaException("Upload not supported.");
    }

    @Override
    public boolean usesCopyInto() {
        return false;
    }

    @Override
    public void uploadAndCopyInto(String tableName) {
        throw new LordeTiaException("'copyInto' not supported.");
    }

    @Override
    public Optional<String> targetShard() {
        return Optional.empty();
    }

    /**
     * Converter options depend on the Synapse index type setting chosen for the current sync.
     */
    protected DataTypeConverterOptions converterOptions() {
        SynchronizationEntity sync = migrationContext.getSync();
        return DataTypeConverterOptions.of(synapseIndexTypeSettings.get(sync));
    }

    protected void createIndexes(String objectName, List<MirrorColumnWithPrefix> columns) {
        createIndexes(objectName, columns, false);
    }

    /**
     * The name is built as index prefix + column prefix + "_" + optional "tmp" + targetUniqueId.
     * For example, with prefix "ix_", column prefix "del", isTmp true and id 42, the name is
     * "ix_del_tmp42". With isTmp false it is "ix_del_42". Each index covers a single column.
     */
    protected void createIndexes(String objectName, List<MirrorColumnWithPrefix> columns, boolean isTmp) {
        List<Index> indexes = columns.stream()
                .map(columnAndPrefix -> {
                    logger.info("Creating and index on {}.", columnAndPrefix.columnName());
                    String indexName = String.format(
                            "%s%s_%s%s",
                            indexReplicationFeature.getIndexNamePrefix(),
                            columnAndPrefix.prefix(),
                            isTmp ? "tmp" : "",
                            targetUniqueId
                    );
                    return new Index(indexName, Collections.singletonList(columnAndPrefix.columnName()));
                })
                .toList();
        // All indexes are created in a single service call with one Indexes list.
        mirrorDatabaseService.createIndexes(objectName, new Indexes(indexes));
    }
}
