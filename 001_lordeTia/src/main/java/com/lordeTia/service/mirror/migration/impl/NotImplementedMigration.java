/*
 * Provides a Migration whose whole contract is refused: put where a Migration is expected, it
 * fails on the first call of any kind. Every exception carries the same message, so the stack
 * trace, not the text, shows which operation was attempted.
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

/**
 * Every method throws LordeTiaException, including close and the info getters. Nothing here
 * returns a value or does any work.
 */
public class NotImplementedMigration implements Migration {
    @Override
    public void create(String objectName, MirrorColumns columns) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void create(String objectName, MirrorColumns columns, boolean isTmp, CreateTableConfig createTableConfig) {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * exists, like targetExists, cannot serve as a probe, because it throws instead of returning
     * false.
     */
    @Override
    public boolean exists(String name) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void copyUserDefinedIndexes(String destinationObjectName) {
        throw new LordeTiaException("Not implemented!");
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
     * No record operation reports zero counts. Insert, upsert and delete all throw, so a caller
     * never gets a Counts value to add up.
     */
    @Override
    public Counts insertRecords(
            String tableName,
            RecordList data,
            SysColumns sysColumns,
            UpsertContext upsertContext,
            UpsertConfig upsertConfig
    ) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Counts upsertRecords(String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Counts deleteRecords(String tableName, String softDeleteTableName, RecordList data, SysColumns sysColumns) {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * Throws rather than returning false, so code that branches on it fails before choosing either
     * path.
     */
    @Override
    public boolean usesCopyInto() {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void uploadAndCopyInto(String tableName) {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * Both row-count overloads and getNumberOfRows throw, with or without shard filtering.
     */
    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfExists(String tableName, String shardColumnName, String shardName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Long getNumberOfRows() {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * Both sys-id batch readers throw, whatever batch or shard arguments they get.
     */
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
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * upload and uploadAndCopyInto both throw, so no data leaves the caller through this object.
     */
    @Override
    public void upload() {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * Because close throws, using this object in try-with-resources raises LordeTiaException on
     * exit even when the body completes. If the body already threw, this exception is added to it
     * as suppressed.
     */
    @Override
    public void close() {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * The info getters also throw, so even logging which migration is in use fails.
     */
    @Override
    public String getHumanReadableInfo() {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * All three target-name getters and targetShard throw, so no target table or shard can be
     * learned from this object.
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
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Optional<String> targetShard() {
        throw new LordeTiaException("Not implemented!");
    }
}
