/*
 * Declares the operations a mirror database backend provides: creating, renaming and deleting
 * tables; changing columns; counting and reading rows; inserting, updating, upserting and deleting
 * records; paging sys_id values; and managing constraints and indexes. It also covers attachments,
 * merging and copying between tables, and loading from files. Each method declared directly in the
 * interface is tagged @SafeOperation or @UnsafeOperation. Some unsafe ones mark a parameter with
 * @SafeIf or @SafeIfEmpty, which ties the tag to that argument's value. Table-to-table copying
 * goes through the CopyFromTableToTable handle declared at the end of the file.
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
import com.lordeTia.mirrordb.guard.SafeIf;
import com.lordeTia.mirrordb.guard.SafeIfEmpty;
import com.lordeTia.mirrordb.guard.SafeOperation;
import com.lordeTia.mirrordb.guard.UnsafeOperation;
import com.lordeTia.mirrordb.guard.impl.DeleteConfigIsNoneCondition;
import com.lordeTia.mirrordb.guard.impl.MirrorColumnsToUpdateIsEmptyCondition;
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
 * isIcebergTable is the only method with a body. An implementation must supply every other
 * top-level method.
 */
public interface MirrorDatabaseService {

    @SafeOperation
    void createTable(String tableName, MirrorColumns mirrorColumns, CreateTableConfig createTableConfig);

    @UnsafeOperation
    boolean deleteTableIfExists(String tableName);

    @UnsafeOperation
    void deleteTable(String tableName);

    @SafeOperation
    boolean tableExists(String tableName);

    /**
     * The default ignores tableName. With no override it returns false for every name, whether or
     * not the table exists.
     */
    @SafeOperation
    default boolean isIcebergTable(String tableName) {
        return false;
    }

    @SafeOperation
    List<String> getShardedTableNamesByPrefix(String tablePrefix);

    @SafeOperation
    boolean allTablesExists(Collection<String> tablesNames);

    @UnsafeOperation
    void renameTable(String tableName, String newTableName);

    @SafeOperation
    void renameColumnsIgnoreNonExisting(String tableName, MirrorColumns oldColumnNamesToReplace, MirrorColumns newColumns, DataTypeConverterOptions dataTypeConverterOptions);

    @SafeOperation
    Long getNumberOfRowsAndDoNotCheckIfTableExists(String tableName, Conditions conditions);

    /**
     * This overload takes the same arguments as the one above plus a shardColumnName and shardName
     * pair.
     */
    @SafeOperation
    Long getNumberOfRowsAndDoNotCheckIfTableExists(String tableName, Conditions conditions, String shardColumnName, String shardName);

    @SafeOperation
    Long getNumberOfRows(String tableName, Conditions conditions);

    @SafeOperation
    boolean rowExists(String tableName, Conditions conditions);

    @UnsafeOperation
    void addOrRemoveColumns(String tableName, MirrorColumns mirrorColumns, @SafeIfEmpty MirrorColumns  columnsToRemove, DataTypeConverterOptions dataTypeConverterOptions);

    @SafeOperation
    void updateColumns(String tableName, MirrorColumns mirrorColumns, DataTypeConverterOptions dataTypeConverterOptions);

    @SafeOperation
    ColumnsFromDb getExistingColumns(String tableName);

    /**
     * The return type is exactly the column argument type of addOrUpdateColumns. A computed
     * difference can therefore be passed straight on to it.
     */
    @SafeOperation
    MirrorColumnsToAddOrUpdate getColumnsToAddOrUpdate(String tableName, MirrorColumns tableSchemaToAddOrUpdate);

    @SafeOperation
    void addColumns(String tableName, MirrorColumns columns, DataTypeConverterOptions dataTypeConverterOptions);

    @UnsafeOperation
    void addOrUpdateColumns(String tableName, @SafeIf(conditionClass = MirrorColumnsToUpdateIsEmptyCondition.class) MirrorColumnsToAddOrUpdate columns, DataTypeConverterOptions dataTypeConverterOptions);

    @UnsafeOperation
    void recreateColumns(String tableName, MirrorColumns tableSchemaToAddOrUpdate, ReferenceFieldType referenceFieldType,
                         ColumnMappings columnMapping, DataTypeConverterOptions dataTypeConverterOptions);

    @UnsafeOperation
    void deleteColumns(String tableName, MirrorColumns columnsToRemove);

    /**
     * There are three overloads. This one takes only the table. The next adds SysColumns and
     * DeleteConfig. The third takes a boolean and is deprecated.
     */
    @UnsafeOperation
    void deleteAllDataFromTable(String tableName);

    @UnsafeOperation
    void deleteAllDataFromTable(String tableName, SysColumns sysColumns, DeleteConfig deleteConfig);

    @Deprecated
    @UnsafeOperation
    void deleteAllDataFromTable(String tableName, boolean cleanAndSyncToTmpTable);

    /**
     * Insert, update and upsert share one argument list and are all tagged safe.
     */
    @SafeOperation
    Counts insertRecords(String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig);

    @SafeOperation
    Counts updateRecords(String tableName,
                         RecordList records,
                         SysColumns sysColumns,
                         UpsertContext upsertContext,
                         DeleteConfig deleteConfig,
                         UpsertConfig upsertConfig);

    /**
     * Unlike updateRecords, this is tagged unsafe and takes no DeleteConfig.
     */
    @UnsafeOperation
    Counts updateAllRows(String tableName,
                         RecordList records,
                         SysColumns sysColumns,
                         UpsertContext upsertContext,
                         UpsertConfig upsertConfig);

    @SafeOperation
    Counts upsertRecords(String tableName,
                         RecordList records,
                         SysColumns sysColumns,
                         UpsertContext upsertContext,
                         DeleteConfig deleteConfig,
                         UpsertConfig upsertConfig);

    /**
     * One overload works from a tmp table and a RecordList. The other works from a shard name.
     * Both return a long.
     */
    @UnsafeOperation
    long deleteRecords(String tableName, String tmpTableName, RecordList records, SysColumns sysColumns, DeleteConfig deleteConfig);

    @UnsafeOperation
    long deleteRecords(String tableName, String shardName, SysColumns sysColumns, DeleteConfig deleteConfig);


    /**
     * range is a Guava Range, so either end may be open, closed or absent; implementations have to
     * respect each bound type on the sys_id column.
     */
    @SafeOperation
    List<String> getTableSysIds(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, Range<String> range, Conditions conditions);

    /**
     * The same as the javadoc'd overload above, with two extra arguments naming a shard column and
     * a shard.
     */
    @SafeOperation
    List<String> getTableSysIds(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, Range<String> range, Conditions conditions, String shardColumnName, String shardName);

    /**
     * The argument list matches the sharded getTableSysIds, but each element is a
     * SysIdAndDateColumn rather than a bare id string.
     */
    @SafeOperation
    List<SysIdAndDateColumn> getTableSysIdsAndDateColumn(String tableName,
                                                         int batchSize,
                                                         SysColumns sysColumns,
                                                         String lastSysId,
                                                         Range<String> range,
                                                         Conditions conditions,
                                                         String shardColumnName,
                                                         String shardName);

    @SafeOperation
    void createPrimaryKey(String tableName, String primaryKey);

    @SafeOperation
    void createUniqueConstraint(String tableName, String columnName, UniqueConstraintName constraintName);

    @SafeOperation
    void recreateUniqueConstraint(String tableName, String columnName, Long constraintId);

    @SafeOperation
    void dropUniqueConstraint(String tableName);

    /**
     * There are four getTableData overloads. The two that take a LordeTiaFilter return a Page and
     * differ only in Conditions versus ConditionGroup. The two without a filter return a plain
     * List. The last one also takes batchSize, SysColumns and lastSysId, the same paging arguments
     * getTableSysIds takes.
     */
    @SafeOperation
    Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> columns, Conditions conditions);

    @SafeOperation
    Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> columns, ConditionGroup conditions);

    @SafeOperation
    List<Map<String, Object>> getTableData(String tableName, List<String> columns, ConditionGroup conditions);

    @SafeOperation
    List<Map<String, Object>> getTableData(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, List<String> projectionColumns, ConditionGroup conditions);

    /**
     * The result is a Set, so a sys_id that occurs more than once among the records appears once.
     */
    @SafeOperation
    Set<String> getExistingSysIds(String tableName, RecordList records, SysColumns upsertColumns);

    @SafeOperation
    List<String> getAttachmentTableSysIds(String attTableName, Set<String> tableSysIds);

    @SafeOperation
    String getServerInfo();

    /**
     * This overload looks up one column value. The overload below takes a list of values.
     */
    @SafeOperation
    List<AttachmentDto> getAttachments(String tableName, String columnName, String columnValue);

    @SafeOperation
    void updateColumnValue(String tableName, String columnName, String columnValue, String whereColumn, String whereValue);

    @SafeOperation
    List<AttachmentDto> getAttachments(String tableName, String columnName, List<String> columnValues);

    @SafeOperation
    BatchResponse<AttachmentDto> getBatchOfDanglingAttachments(String attachmentTable);

    /**
     * Indexes is both the return type here and the argument type of createIndexes and dropIndexes.
     * A set read from one table can therefore be dropped or recreated as is.
     */
    @SafeOperation
    Indexes getIndexes(String tableName);

    @SafeOperation
    void createIndexes(String tableName, Indexes indexes);

    @SafeOperation
    void dropIndexes(String tableName, Indexes indexes);

    @SafeOperation
    boolean isColumnWithoutIndex(String tableName, String columnName);

    /**
     * convertTypes takes no table name, so it works only from the MirrorColumns and the converter
     * options.
     */
    @SafeOperation
    TypeConversions convertTypes(MirrorColumns columns, DataTypeConverterOptions dataTypeConverterOptions);

    /**
     * Merges the rows of the source table into the target table.
     *
     * @param sourceTable source table
     * @param targetTable target table
     * @return counts of copied and/or merged records
     */
    @UnsafeOperation
    Counts mergeTables(String sourceTable, String targetTable,  MirrorColumns mirrorColumns, SysColumnsList sysColumnsList, @SafeIf(conditionClass = DeleteConfigIsNoneCondition.class) DeleteConfig deleteConfig, ShardConfig shardConfig, MergeConfig mergeConfig);

    /**
     * deleteDuplicates and hasDuplicates take the same two arguments. The safe check can run first
     * to decide whether the unsafe delete is needed.
     */
    @UnsafeOperation
    void deleteDuplicates(String sourceTableName, SysColumnsList primaryKey);

    /**
     * This is tagged safe, while deleteDuplicates, with identical arguments, is tagged unsafe.
     */
    @SafeOperation
    boolean hasDuplicates(String sourceTableName, SysColumnsList primaryKey);

    /**
     * Tagged safe although it writes into targetTable. The work runs through the returned
     * handle, not necessarily within this call.
     */
    @SafeOperation
    CopyFromTableToTable copyFromTableToTable(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Conditions conditions, List<String> orderByColumnNames, DeleteConfig deleteConfig, boolean useBatching, boolean useSharding);

    @SafeOperation
    DatabaseType getDatabaseType();

    /**
     * The single-file and multiple-file variants take the same argument types; the source is one
     * file or a prefix of several depending on which is called.
     */
    @SafeOperation
    void copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns);

    @SafeOperation
    void copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns);

    @SafeOperation
    List<TableNameAndSize> getTableSizes(List<String> tableNames);

    /**
     * The result is Optional, so it can be empty rather than null.
     */
    @SafeOperation
    Optional<Timestamp> getNewestUpdatedOn(String tableName, ConditionGroup conditionGroup);

    @SafeOperation
    void dump();

    /**
     * UseBatching has one abstract method, so it can be supplied as a lambda or method reference.
     */
    interface UseBatching {
        boolean useBatching();
    }

    /**
     * This handle is returned by copyFromTableToTable. It offers two ways to run the copy:
     * step-wise through executedNextBatch, which returns a long and can be checked against
     * isFinished, or all at once through executeAllBatches. The interface itself enforces no call
     * order.
     */
    interface CopyFromTableToTable {
        long executedNextBatch();

        void executeAllBatches();

        boolean isFinished();

        /**
         * The return type is a boxed Long, so the language allows null here, unlike the primitive
         * long of executedNextBatch.
         */
        Long getProcessedCount();

        /**
         * The batch size is an Optional, so a handle may report none.
         */
        Optional<Integer> getBatchSize();
    }
}
