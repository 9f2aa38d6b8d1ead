/*
 * Provides a Migration for a bucket target that accepts record writes as no-ops and refuses most
 * other operations. insertRecords and upsertRecords return Counts.ZERO, close and
 * copyUserDefinedIndexes do nothing, and the two info getters return fixed or bucket-based text.
 * Every other method throws LordeTiaException; the three row-count methods and
 * getTableSysIdAndDateColumnBatch have messages of their own. The bucket URL is used only to build
 * the human-readable info.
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
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.DatabaseBatch;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;
import com.lordeTia.service.mirror.migration.Migration;

import java.util.List;
import java.util.Optional;

public class NotImplementedS3Migration implements Migration {

    private final String bucketUrl;

    public NotImplementedS3Migration(String bucketUrl) {
        this.bucketUrl = bucketUrl;
    }

    @Override
    public void create(String objectName, MirrorColumns columns) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void create(String objectName, MirrorColumns columns, boolean isTmp, CreateTableConfig createTableConfig) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public boolean exists(String name) {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * Returns without throwing, unlike create and delete, so a caller may invoke it
     * unconditionally.
     */
    @Override
    public void copyUserDefinedIndexes(String destinationObjectName) {
        // no-op
    }

    @Override
    public void delete() {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public boolean targetExists() {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public MirrorColumnsDiff updateColumns(String tableName, SynchronizationEntity sync) {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * Returns Counts.ZERO without reading the data, so a caller adding up counts sees nothing
     * inserted even though the call succeeds.
     */
    @Override
    public Counts insertRecords(
            String tableName,
            RecordList data,
            SysColumns sysColumns,
            UpsertContext upsertContext,
            UpsertConfig upsertConfig
    ) {
        // no-op
        return Counts.ZERO;
    }

    /**
     * Same as insertRecords: the records are not read, and zero counts are reported.
     */
    @Override
    public Counts upsertRecords(String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        // no-op
        return Counts.ZERO;
    }

    /**
     * Deleting records throws, unlike inserting and upserting, so a run that reaches deletes fails
     * here.
     */
    @Override
    public Counts deleteRecords(String tableName, String softDeleteTableName, RecordList data, SysColumns sysColumns) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public boolean usesCopyInto() {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void uploadAndCopyInto(String tableName) {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * The row-count methods share a message distinct from the default one, which tells them apart
     * in logs.
     */
    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName) {
        throw new LordeTiaException("S3 does not counting number of records in files.");
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName, String shardColumnName, String shardName) {
        throw new LordeTiaException("S3 does not counting number of records in files.");
    }

    @Override
    public Long getNumberOfRows() {
        throw new LordeTiaException("S3 does not counting number of records in files.");
    }

    @Override
    public List<String> getTableSysIdBatch(
            String mirrorTableName,
            SysColumns sysColumns,
            DatabaseBatch databaseBatch,
            String shardColumnName,
            String shardName
    ) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<SysIdAndDateColumn> getTableSysIdAndDateColumnBatch(String mirrorTableName, SysColumns sysColumns, DatabaseBatch databaseBatch, String shardColumnName, String shardName) {
        throw new LordeTiaException("S3 does not support Not implemented!");
    }

    @Override
    public void upload() {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * Does nothing, so try-with-resources on this object exits without an exception from close.
     */
    @Override
    public void close() {
        // no-op
    }

    @Override
    public String getHumanReadableInfo() {
        // Example: for bucket URL demo-bucket the text is "NotImplementedS3Migration, target
        // bucket: demo-bucket"; a subclass would show its own simple name.
        return getClass().getSimpleName() + ", target bucket: " + bucketUrl;
    }

    /**
     * No target name is available in any of the three forms, nor a shard through targetShard.
     */
    @Override
    public String getTargetName() {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public String getTargetNameDuringMigration() {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public String getTargetNameForUpsertDuringMigration() {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public String getMigrationImplementationInfo() {
        // Fixed text, which differs from the class simple name that getHumanReadableInfo uses.
        return "S3Migration";
    }

    @Override
    public Optional<String> targetShard() {
        throw new LordeTiaException("Not implemented!");
    }
}
