/*
 * Mirrors attachment records. Table structure, counts and sys_id paging go to a wrapped tables
 * migration. Record inserts, updates and deletes go to MirrorAttachmentService, which works with
 * target storage and a temporary directory. The sync, attachment names and pending file name
 * registry are taken from MirrorJobData once, at construction. Every target name resolves to the
 * wrapped migration's target name, so this migration never writes to a separate during-migration
 * table. close releases the wrapped migration and then removes the temporary directory.
 */
package com.lordeTia.service.mirror.migration.impl;

import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.UpsertConfig;
import com.lordeTia.mirrordb.UpsertContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.attachment.AttachmentNames;
import com.lordeTia.service.mirror.attachment.AttachmentTmpDirectory;
import com.lordeTia.service.mirror.attachment.MirrorAttachmentService;
import com.lordeTia.service.mirror.attachment.PendingAttachmentFileNameRegistry;
import com.lordeTia.service.mirror.dataProvider.DatabaseBatch;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.migration.factory.TablesToDatabaseMigrationContext;
import com.lordeTia.service.mirror.storage.TargetStorage;

import java.util.List;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

public class AttachmentsToDatabaseAndFilesystemMigration implements Migration {

    /**
     * Receives all table-level calls. Record writes never reach it.
     */
    private final Migration tablesToDatabaseMigration;
    private final TablesToDatabaseMigrationContext tablesToDatabaseMigrationContext;
    private final MirrorAttachmentService mirrorAttachmentService;
    private final TargetStorage targetStorage;
    private final AttachmentTmpDirectory attachmentTmpDirectory;
    private final AttachmentNames attachmentNames;
    /**
     * Taken from the job data and used only in deleteRecords for the mirror database id. Create
     * and update use the sync from the tables context instead.
     */
    private final SynchronizationEntity sync;
    private final PendingAttachmentFileNameRegistry pendingAttachmentFileNameRegistry;

    public AttachmentsToDatabaseAndFilesystemMigration(
            Migration tablesToDatabaseMigration,
            TablesToDatabaseMigrationContext tablesToDatabaseMigrationContext,
            MirrorAttachmentService mirrorAttachmentService,
            TargetStorage targetStorage,
            AttachmentTmpDirectory attachmentTmpDirectory,
            MirrorJobData mirrorJobData
    ) {
        this.tablesToDatabaseMigration = tablesToDatabaseMigration;
        this.tablesToDatabaseMigrationContext = tablesToDatabaseMigrationContext;
        this.mirrorAttachmentService = mirrorAttachmentService;
        this.targetStorage = targetStorage;
        this.attachmentTmpDirectory = attachmentTmpDirectory;
        // These three values are read once here, so later changes to the job data are not seen by
        // this instance.
        this.attachmentNames = mirrorJobData.getOptions().getAttachmentNames();
        this.sync = mirrorJobData.getSync();
        this.pendingAttachmentFileNameRegistry = mirrorJobData.getPendingAttachmentFileNameRegistry();
    }

    @Override
    public void create(String objectName, MirrorColumns columns) {
        // Defaults to a non-temporary table with the default create config built on
        // DataTypeConverterOptions.DEFAULT.
        create(objectName, columns, false, CreateTableConfig.defaultConfig(DataTypeConverterOptions.DEFAULT));
    }

    @Override
    public void create(String objectName, MirrorColumns columns, boolean isTmp, CreateTableConfig createTableConfig) {
        tablesToDatabaseMigration.create(objectName, columns, isTmp, createTableConfig);
    }

    @Override
    public boolean exists(String name) {
        return tablesToDatabaseMigration.exists(name);
    }

    @Override
    public void delete() {
        tablesToDatabaseMigration.delete();
    }

    @Override
    public boolean targetExists() {
        return tablesToDatabaseMigration.targetExists();
    }

    @Override
    public MirrorColumnsDiff updateColumns(String tableName, SynchronizationEntity sync) {
        return tablesToDatabaseMigration.updateColumns(tableName, sync);
    }

    @Override
    public Counts insertRecords(
            String tableName, RecordList data, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        // Attachments are created from the records, and nothing is inserted through the wrapped
        // migration.
        Counts counts = mirrorAttachmentService.createAttachments(tablesToDatabaseMigrationContext.getSync(), data, targetStorage,
                attachmentTmpDirectory, attachmentNames, pendingAttachmentFileNameRegistry, upsertContext);
        // Any shortfall against the number of input records is counted as failed attachments. For
        // example, 10 records with a total count of 7 adds 3 to the upsert context. A total of 10
        // or more adds nothing.
        if (counts.getTotalCount() < data.size()) {
            upsertContext.incrementFailedAttachments(data.size() - counts.getTotalCount());
        }
        return counts;
    }

    @Override
    public Counts upsertRecords(
            String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        // Unlike insertRecords, no upsert context is passed and no failed attachments are counted.
        return mirrorAttachmentService.updateAttachments(
                tablesToDatabaseMigrationContext.getSync(), records, targetStorage, attachmentTmpDirectory, attachmentNames,
                pendingAttachmentFileNameRegistry
        );
    }

    @Override
    public Counts deleteRecords(
            String tableName, String softDeleteTableName, RecordList data,
            SysColumns sysColumns) {
        // Deletes by the sys_id values in the records, using the mirror database id of the sync
        // from the job data.
        return mirrorAttachmentService.deleteAttachmentsById(
                data.getValuesOfColumnsAsList(sysColumns.getSysIdColumnName()),
                sync.getMirrorDbId(), tableName, targetStorage, attachmentNames);
    }

    @Override
    public Long getNumberOfRows() {
        return tablesToDatabaseMigration.getNumberOfRows();
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName) {
        return tablesToDatabaseMigration.getNumberOfRowsAndDoNotCheckIfExists(tableName);
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName, String shardColumnName, String shardName) {
        return tablesToDatabaseMigration.getNumberOfRowsAndDoNotCheckIfExists(tableName, shardColumnName, shardName);
    }

    @Override
    public List<String> getTableSysIdBatch(
            String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
        return tablesToDatabaseMigration.getTableSysIdBatch(mirrorTableName, sysColumns, databaseBatch, shardColumnName, shardName);
    }

    @Override
    public List<SysIdAndDateColumn> getTableSysIdAndDateColumnBatch(
            String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
        return tablesToDatabaseMigration.getTableSysIdAndDateColumnBatch(mirrorTableName, sysColumns, databaseBatch, shardColumnName, shardName);
    }

    @Override
    public void upload() {
        throw new LordeTiaException("Attachments - 'upload' operation not supported.");
    }

    @Override
    public void close() {
        // The wrapped migration is closed first, then the temporary directory is removed.
        // FileUtils.deleteQuietly ignores errors and a missing directory, so a failed cleanup does
        // not throw.
        tablesToDatabaseMigration.close();
        FileUtils.deleteQuietly(attachmentTmpDirectory.getAsFile());
    }

    @Override
    public String getHumanReadableInfo() {
        return tablesToDatabaseMigration.getHumanReadableInfo();
    }

    @Override
    public String getTargetName() {
        return tablesToDatabaseMigration.getTargetName();
    }

    @Override
    public String getTargetNameDuringMigration() {
        // Ignores any during-migration name of the wrapped migration and always writes to the
        // final target name.
        return getTargetName();
    }

    @Override
    public String getTargetNameForUpsertDuringMigration() {
        // Resolves to the same final target name as getTargetNameDuringMigration.
        return getTargetNameDuringMigration();
    }

    @Override
    public void copyUserDefinedIndexes(String destinationObjectName) {
        tablesToDatabaseMigration.copyUserDefinedIndexes(destinationObjectName);
    }

    @Override
    public String getMigrationImplementationInfo() {
        // Reports this class's name, not the wrapped migration's, while getHumanReadableInfo
        // reports the wrapped migration's info.
        return this.getClass().getSimpleName();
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
}
