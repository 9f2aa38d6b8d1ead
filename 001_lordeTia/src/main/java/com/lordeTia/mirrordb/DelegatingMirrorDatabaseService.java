/*
 * Forwards every call of the MirrorDatabaseService interface, unchanged, to another
 * MirrorDatabaseService held in one final field. Each method passes its arguments in the order it
 * received them and returns the delegate's result as is, with no checks, caching or conversion, so
 * exceptions from the delegate reach the caller untouched. The class is not final, so a subclass
 * can override just the calls it wants to alter and inherit plain forwarding for the rest. The
 * delegate reference, set once in the constructor, is the only state.
 */
package com.lordeTia.mirrordb;

import com.aspectworks.awf.page.Page;
import com.google.common.collect.Range;
import com.lordeTia.dao.TypeConversions;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsToAddOrUpdate;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.dto.TableNameAndSize;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Works by composition, so the wrapped instance can be any implementation of the interface,
 * including another wrapper, and wrappers can be stacked.
 */
public class DelegatingMirrorDatabaseService implements MirrorDatabaseService {

    /**
     * Final, so the target can't be swapped after construction; every forwarding method reads it.
     */
    private final MirrorDatabaseService mirrorDatabaseService;

    /**
     * Stores the delegate without a null check, so a null argument only shows up as a
     * NullPointerException on the first forwarded call.
     */
    public DelegatingMirrorDatabaseService(MirrorDatabaseService mirrorDatabaseService) {
        this.mirrorDatabaseService = mirrorDatabaseService;
    }

    /**
     * The table layout and options that apply are decided entirely by the delegate; this layer
     * only hands over the three arguments.
     */
    @Override
    public void createTable(String tableName, MirrorColumns columns, CreateTableConfig createTableConfig) {
        mirrorDatabaseService.createTable(tableName, columns, createTableConfig);
    }

    /**
     * Returns the delegate's boolean unchanged and adds no existence check of its own.
     */
    @Override
    public boolean deleteTableIfExists(String tableName) {
        return mirrorDatabaseService.deleteTableIfExists(tableName);
    }

    /**
     * Unlike deleteTableIfExists this returns nothing, so the outcome for a missing table is
     * whatever the delegate does, thrown or silent.
     */
    @Override
    public void deleteTable(String tableName) {
        mirrorDatabaseService.deleteTable(tableName);
    }

    @Override
    public boolean tableExists(String tableName) {
        return mirrorDatabaseService.tableExists(tableName);
    }

    @Override
    public boolean isIcebergTable(String tableName) {
        return mirrorDatabaseService.isIcebergTable(tableName);
    }

    /**
     * The same collection reference reaches the delegate; nothing is copied here.
     */
    @Override
    public boolean allTablesExists(Collection<String> tableName) {
        return mirrorDatabaseService.allTablesExists(tableName);
    }

    /**
     * The list returned is the delegate's own object, passed back without copying.
     */
    @Override
    public List<String> getShardedTableNamesByPrefix(String tableNamePrefix) {
        return mirrorDatabaseService.getShardedTableNamesByPrefix(tableNamePrefix);
    }

    /**
     * Old name comes first and new name second; both are String, so the compiler won't catch a
     * swap.
     */
    @Override
    public void renameTable(String tableName, String newTableName) {
        mirrorDatabaseService.renameTable(tableName, newTableName);
    }

    /**
     * columnsToRename and renamedColumns share the MirrorColumns type and are matched by position
     * only; any handling of absent columns happens in the delegate.
     */
    @Override
    public void renameColumnsIgnoreNonExisting(String tableName, MirrorColumns columnsToRename, MirrorColumns renamedColumns, DataTypeConverterOptions converterOptions) {
        mirrorDatabaseService.renameColumnsIgnoreNonExisting(tableName, columnsToRename, renamedColumns, converterOptions);
    }

    /**
     * Two overloads share this name: this two-argument form and a four-argument form adding a
     * shard column and shard name; each reaches the delegate overload with the same signature.
     */
    @Override
    public Long getNumberOfRowsAndDoNotCheckIfTableExists(String tableName, Conditions conditions) {
        return mirrorDatabaseService.getNumberOfRowsAndDoNotCheckIfTableExists(tableName, conditions);
    }

    /**
     * shardColumnName precedes shardName; an exchange of the two still compiles.
     */
    @Override
    public Long getNumberOfRowsAndDoNotCheckIfTableExists(String tableName, Conditions conditions, String shardColumnName, String shardName) {
        return mirrorDatabaseService.getNumberOfRowsAndDoNotCheckIfTableExists(tableName, conditions, shardColumnName, shardName);
    }

    /**
     * The boxed Long comes back as the delegate built it; a null result would reach the caller and
     * throw if auto-unboxed to long.
     */
    @Override
    public Long getNumberOfRows(String tableName, Conditions conditions) {
        return mirrorDatabaseService.getNumberOfRows(tableName, conditions);
    }

    @Override
    public boolean rowExists(String tableName, Conditions conditions) {
        return mirrorDatabaseService.rowExists(tableName, conditions);
    }

    /**
     * Both column sets travel in one call; in what order additions and removals are applied is up
     * to the delegate.
     */
    @Override
    public void addOrRemoveColumns(String tableName, MirrorColumns columnsToAdd, MirrorColumns columnsToRemove, DataTypeConverterOptions converterOptions) {
        mirrorDatabaseService.addOrRemoveColumns(tableName, columnsToAdd, columnsToRemove, converterOptions);
    }

    @Override
    public void updateColumns(String tableName, MirrorColumns mirrorColumns, DataTypeConverterOptions converterOptions) {
        mirrorDatabaseService.updateColumns(tableName, mirrorColumns, converterOptions);
    }

    @Override
    public ColumnsFromDb getExistingColumns(String tableName) {
        return mirrorDatabaseService.getExistingColumns(tableName);
    }

    /**
     * Its result has the type addOrUpdateColumns accepts, so the two chain: compute the difference
     * here, then apply it through addOrUpdateColumns.
     */
    @Override
    public MirrorColumnsToAddOrUpdate getColumnsToAddOrUpdate(String tableName, MirrorColumns columns) {
        return mirrorDatabaseService.getColumnsToAddOrUpdate(tableName, columns);
    }

    @Override
    public void addColumns(String tableName, MirrorColumns columnsToAdd, DataTypeConverterOptions converterOptions) {
        mirrorDatabaseService.addColumns(tableName, columnsToAdd, converterOptions);
    }

    @Override
    public void addOrUpdateColumns(String tableName, MirrorColumnsToAddOrUpdate columns, DataTypeConverterOptions converterOptions) {
        mirrorDatabaseService.addOrUpdateColumns(tableName, columns, converterOptions);
    }

    /**
     * Among the column operations here, only this one takes a ReferenceFieldType and
     * ColumnMappings; all five arguments go through in order.
     */
    @Override
    public void recreateColumns(String tableName, MirrorColumns mirrorColumns, ReferenceFieldType referenceFieldType, ColumnMappings typeMappings, DataTypeConverterOptions converterOptions) {
        mirrorDatabaseService.recreateColumns(tableName, mirrorColumns, referenceFieldType, typeMappings, converterOptions);
    }

    /**
     * Takes no converter options, unlike addColumns and updateColumns.
     */
    @Override
    public void deleteColumns(String tableName, MirrorColumns columnsToDelete) {
        mirrorDatabaseService.deleteColumns(tableName, columnsToDelete);
    }

    /**
     * Three overloads share this name; Java selects one by argument count and types, and each
     * calls the delegate overload with the identical signature.
     */
    @Override
    public void deleteAllDataFromTable(String tableName, boolean cleanAndSyncToTmpTable) {
        mirrorDatabaseService.deleteAllDataFromTable(tableName, cleanAndSyncToTmpTable);
    }

    @Override
    public void deleteAllDataFromTable(String tableName) {
        mirrorDatabaseService.deleteAllDataFromTable(tableName);
    }

    @Override
    public void deleteAllDataFromTable(String tableName, SysColumns sysColumns, DeleteConfig deleteConfig) {
        mirrorDatabaseService.deleteAllDataFromTable(tableName, sysColumns, deleteConfig);
    }

    /**
     * insertRecords, updateRecords and upsertRecords take the same six parameters in the same
     * order and each returns the delegate's Counts unchanged.
     */
    @Override
    public Counts insertRecords(String tableName, RecordList data, SysColumns sysColumns, UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
        return mirrorDatabaseService.insertRecords(tableName, data, sysColumns, upsertContext, deleteConfig, upsertConfig);
    }

    @Override
    public Counts updateRecords(String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
        return mirrorDatabaseService.updateRecords(tableName, records, sysColumns, upsertContext, deleteConfig, upsertConfig);
    }

    @Override
    public Counts upsertRecords(String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
        return mirrorDatabaseService.upsertRecords(tableName, records, sysColumns, upsertContext, deleteConfig, upsertConfig);
    }

    /**
     * In this overload the second String is a soft-delete table. In the next one it is a shard
     * name. Java picks between them by whether the third argument is a RecordList or a SysColumns.
     */
    @Override
    public long deleteRecords(String tableName, String softDeleteTable, RecordList data, SysColumns sysColumns, DeleteConfig deleteConfig) {
        return mirrorDatabaseService.deleteRecords(tableName, softDeleteTable, data, sysColumns, deleteConfig);
    }

    /**
     * Returns a primitive long, so unlike the Long-returning row counters no null can come back.
     */
    @Override
    public long deleteRecords(String tableName, String shardName, SysColumns sysColumns, DeleteConfig deleteConfig) {
        return mirrorDatabaseService.deleteRecords(tableName, shardName, sysColumns, deleteConfig);
    }

    /**
     * batchSize is passed as received, with no range check in this class, so zero or negative
     * values reach the delegate.
     */
    @Override
    public List<String> getTableSysIds(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, Range<String> ids, Conditions conditions) {
        return mirrorDatabaseService.getTableSysIds(tableName, batchSize, sysColumns, lastSysId, ids, conditions);
    }

    /**
     * Eight-argument form: the six parameters of the previous overload followed by
     * shardColumnName, then shardName.
     */
    @Override
    public List<String> getTableSysIds(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, Range<String> ids, Conditions conditions, String shardColumnName, String shardName) {
        return mirrorDatabaseService.getTableSysIds(tableName, batchSize, sysColumns, lastSysId, ids, conditions, shardColumnName, shardName);
    }

    /**
     * shardColumnName and shardName are both String, so their order is not checked by the
     * compiler.
     */
    @Override
    public List<SysIdAndDateColumn> getTableSysIdsAndDateColumn(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, Range<String> ids, Conditions conditions, String shardColumnName, String shardName) {
        return mirrorDatabaseService.getTableSysIdsAndDateColumn(tableName, batchSize, sysColumns, lastSysId, ids, conditions, shardColumnName, shardName);
    }

    /**
     * Table comes before column; both are String and are matched only by position.
     */
    @Override
    public void createPrimaryKey(String table, String column) {
        mirrorDatabaseService.createPrimaryKey(table, column);
    }

    @Override
    public void createUniqueConstraint(String table, String column, UniqueConstraintName uniqueConstraintName) {
        mirrorDatabaseService.createUniqueConstraint(table, column, uniqueConstraintName);
    }

    /**
     * Takes a Long id where createUniqueConstraint takes a UniqueConstraintName; the boxed id may
     * be null and is forwarded as such.
     */
    @Override
    public void recreateUniqueConstraint(String table, String column, Long uniqueId) {
        mirrorDatabaseService.recreateUniqueConstraint(table, column, uniqueId);
    }

    /**
     * Takes only the table, with no column or constraint name.
     */
    @Override
    public void dropUniqueConstraint(String table) {
        mirrorDatabaseService.dropUniqueConstraint(table);
    }

    /**
     * The two paged overloads differ only in whether filter conditions arrive as a ConditionGroup
     * or a Conditions; the static type at the call site picks one.
     */
    @Override
    public Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> projectionColumns, ConditionGroup filterConditions) {
        return mirrorDatabaseService.getTableData(tableName, filter, projectionColumns, filterConditions);
    }

    @Override
    public Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> projectionColumns, Conditions filterConditions) {
        return mirrorDatabaseService.getTableData(tableName, filter, projectionColumns, filterConditions);
    }

    /**
     * Unpaged form: returns a plain List of row maps rather than a Page and takes no
     * LordeTiaFilter.
     */
    @Override
    public List<Map<String, Object>> getTableData(String tableName, List<String> projectionColumns, ConditionGroup filterConditions) {
        return mirrorDatabaseService.getTableData(tableName, projectionColumns, filterConditions);
    }

    /**
     * Adds batchSize, sysColumns and lastSysId to the unpaged form; this class applies no limit or
     * ordering itself.
     */
    @Override
    public List<Map<String, Object>> getTableData(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, List<String> projectionColumns, ConditionGroup filterConditions) {
        return mirrorDatabaseService.getTableData(tableName, batchSize, sysColumns, lastSysId, projectionColumns, filterConditions);
    }

    /**
     * Its Set result matches the Set parameter of getAttachmentTableSysIds, so the two calls can
     * be chained.
     */
    @Override
    public Set<String> getExistingSysIds(String tableName, RecordList data, SysColumns sysColumns) {
        return mirrorDatabaseService.getExistingSysIds(tableName, data, sysColumns);
    }

    @Override
    public List<String> getAttachmentTableSysIds(String tableName, Set<String> existingSysIds) {
        return mirrorDatabaseService.getAttachmentTableSysIds(tableName, existingSysIds);
    }

    /**
     * Takes no arguments; the string is whatever the delegate reports.
     */
    @Override
    public String getServerInfo() {
        return mirrorDatabaseService.getServerInfo();
    }

    /**
     * Single-id and list-of-ids overloads; the third parameter's type, String or List of String,
     * selects which one runs.
     */
    @Override
    public List<AttachmentDto> getAttachments(String tableName, String tableSysIdField, String tableSysid) {
        return mirrorDatabaseService.getAttachments(tableName, tableSysIdField, tableSysid);
    }

    @Override
    public List<AttachmentDto> getAttachments(String tableName, String tableSysIdField, List<String> tableSysIds) {
        return mirrorDatabaseService.getAttachments(tableName, tableSysIdField, tableSysIds);
    }

    @Override
    public BatchResponse<AttachmentDto> getBatchOfDanglingAttachments(String tableName) {
        return mirrorDatabaseService.getBatchOfDanglingAttachments(tableName);
    }

    /**
     * Five String parameters in fixed order: table, column name, new value, then sysId and
     * sysIdValue; a misordering still compiles.
     */
    @Override
    public void updateColumnValue(String tableName, String columnName, String columnValue, String sysId, String sysIdValue) {
        mirrorDatabaseService.updateColumnValue(tableName, columnName, columnValue, sysId, sysIdValue);
    }

    /**
     * Its Indexes result is the same type createIndexes and dropIndexes take, so read, create and
     * drop can share one object.
     */
    @Override
    public Indexes getIndexes(String tableName) {
        return mirrorDatabaseService.getIndexes(tableName);
    }

    @Override
    public void createIndexes(String tableName, Indexes indexes) {
        mirrorDatabaseService.createIndexes(tableName, indexes);
    }

    @Override
    public void dropIndexes(String tableName, Indexes indexes) {
        mirrorDatabaseService.dropIndexes(tableName, indexes);
    }

    @Override
    public boolean isColumnWithoutIndex(String tableName, String columnName) {
        return mirrorDatabaseService.isColumnWithoutIndex(tableName, columnName);
    }

    /**
     * Takes no table name, only the columns and converter options.
     */
    @Override
    public TypeConversions convertTypes(MirrorColumns mirrorColumns, DataTypeConverterOptions dataTypeConverterOptions) {
        return mirrorDatabaseService.convertTypes(mirrorColumns, dataTypeConverterOptions);
    }

    /**
     * Source table comes first and target table second. Both are String, so a swap compiles silently.
     */
    @Override
    public Counts mergeTables(String sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumnsList sysColumnsList, DeleteConfig deleteConfig, ShardConfig shardConfig, MergeConfig mergeConfig) {
        return mirrorDatabaseService.mergeTables(sourceTable, targetTable, mirrorColumns, sysColumnsList, deleteConfig, shardConfig, mergeConfig);
    }

    /**
     * hasDuplicates and deleteDuplicates take the same pair of arguments, so a caller can test
     * first and delete only when needed.
     */
    @Override
    public void deleteDuplicates(String table, SysColumnsList sysColumnsList) {
        mirrorDatabaseService.deleteDuplicates(table, sysColumnsList);
    }

    @Override
    public boolean hasDuplicates(String table, SysColumnsList sysColumnsList) {
        return mirrorDatabaseService.hasDuplicates(table, sysColumnsList);
    }

    /**
     * Source comes before target. The two trailing booleans are also positional: useBatching,
     * then useSharding.
     */
    @Override
    public CopyFromTableToTable copyFromTableToTable(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Conditions conditions, List<String> orderBy, DeleteConfig deleteConfig, boolean useBatching, boolean useSharding) {
        return mirrorDatabaseService.copyFromTableToTable(sourceTable, targetTable, mirrorColumns, conditions, orderBy, deleteConfig, useBatching, useSharding);
    }

    /**
     * Same arguments as updateRecords minus the DeleteConfig.
     */
    @Override
    public Counts updateAllRows(String tableName, RecordList data, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        return mirrorDatabaseService.updateAllRows(tableName, data, sysColumns, upsertContext, upsertConfig);
    }

    /**
     * Reports the delegate's type, so a wrapper always reports the database type of whatever it
     * wraps.
     */
    @Override
    public DatabaseType getDatabaseType() {
        return mirrorDatabaseService.getDatabaseType();
    }

    /**
     * The source file comes first and the target table second, the same order as
     * copyIntoFromMultipleFiles.
     */
    @Override
    public void copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns) {
        mirrorDatabaseService.copyIntoFromSingleFile(sourceFile, targetTable, copyIntoColumns);
    }

    /**
     * Takes a file prefix instead of a single file; this layer does no listing or matching of
     * files.
     */
    @Override
    public void copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns) {
        mirrorDatabaseService.copyIntoFromMultipleFiles(sourceFilePrefix, targetTable, copyIntoColumns);
    }

    @Override
    public List<TableNameAndSize> getTableSizes(List<String> tableNames) {
        return mirrorDatabaseService.getTableSizes(tableNames);
    }

    /**
     * The Optional is returned as the delegate built it; this layer never substitutes an empty
     * one.
     */
    @Override
    public Optional<Timestamp> getNewestUpdatedOn(String tableName, ConditionGroup filterConditions) {
        return mirrorDatabaseService.getNewestUpdatedOn(tableName, filterConditions);
    }

    /**
     * No arguments and no result; any output or side effect belongs to the delegate.
     */
    @Override
    public void dump() {
        mirrorDatabaseService.dump();
    }

}
