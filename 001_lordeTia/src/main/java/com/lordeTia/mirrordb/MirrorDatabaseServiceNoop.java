/*
 * Lets code that expects a MirrorDatabaseService run where no mirror database exists, keeping only
 * the DatabaseType given to the constructor. Nothing here connects, caches or shares state, and no
 * method calls another, so no call order is needed. Every unsupported call fails with the same
 * "Not implemented!" message, so a caller can tell which operation failed only from the stack
 * trace. The few methods that answer ignore their arguments, and those returning objects build new
 * ones on each call.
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
import com.lordeTia.service.LordeTiaException;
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
 * MirrorDatabaseService that works without any database. Every operation that would read or change
 * tables, rows, columns, indexes, attachments or files throws LordeTiaException. Only a few
 * queries answer with fixed neutral values: no column changes, no duplicates, a new attachment
 * batch and a fixed server description. dump does nothing, and the database type is the only
 * state.
 */
public class MirrorDatabaseServiceNoop implements MirrorDatabaseService {


    /**
     * Set once in the constructor and never changed; getDatabaseType hands it back, so code that
     * branches on the database type still sees the configured type with no connection behind it.
     */
    private final DatabaseType databaseType;

    /**
     * Takes the value as given, with no null check; getDatabaseType returns exactly this value.
     */
    public MirrorDatabaseServiceNoop(DatabaseType databaseType) {
        this.databaseType = databaseType;
    }

    @Override
    public void createTable(String tableName, MirrorColumns mirrorColumns, CreateTableConfig createTableConfig) {
        // Throws before looking at any argument, so even a null table name or column set gives
        // this same LordeTiaException and not a NullPointerException.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public boolean deleteTableIfExists(String tableName) {
        // Even the "if exists" form throws instead of returning false, so a caller cannot read
        // "nothing was deleted" from this implementation.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void deleteTable(String tableName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public boolean tableExists(String tableName) {
        // Throws rather than answering false, so a missing database is never mistaken for a
        // missing table.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<String> getShardedTableNamesByPrefix(String tableNamePrefix) {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * The collection is never inspected, so an empty collection fails the same way as a full one.
     */
    @Override
    public boolean allTablesExists(Collection<String> tableNames) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void renameTable(String tableName, String newTableName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void renameColumnsIgnoreNonExisting(String tableName, MirrorColumns existingMirrorColumns, MirrorColumns newMirrorColumns, DataTypeConverterOptions dataTypeConverterOptions) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfTableExists(String tableName, Conditions conditions) {
        // Both getNumberOfRowsAndDoNotCheckIfTableExists overloads throw, the sharded one
        // included, whatever the shard column and name are.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Long getNumberOfRowsAndDoNotCheckIfTableExists(String tableName, Conditions conditions, String shardColumn, String shardName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Long getNumberOfRows(String tableName, Conditions conditions) {
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * No row count or existence answer is given; a caller must not treat the exception as "no
     * row".
     */
    @Override
    public boolean rowExists(String tableName, Conditions conditions) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void addOrRemoveColumns(String tableName, MirrorColumns columnsToAdd, MirrorColumns columnsRemove, DataTypeConverterOptions dataTypeConverterOptions) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void updateColumns(String tableName, MirrorColumns mirrorColumnsToChange, DataTypeConverterOptions dataTypeConverterOptions) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public ColumnsFromDb getExistingColumns(String tableName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public MirrorColumnsToAddOrUpdate getColumnsToAddOrUpdate(String tableName, MirrorColumns mirrorColumns) {
        // Returns two newly built MirrorColumns whatever tableName and mirrorColumns hold, null
        // included, so the answer never depends on the requested columns.
        return new MirrorColumnsToAddOrUpdate(new MirrorColumns(), new MirrorColumns());
    }

    @Override
    public void addColumns(String tableName, MirrorColumns columns, DataTypeConverterOptions dataTypeConverterOptions) {
        // addColumns throws even though getColumnsToAddOrUpdate answers, so passing its result on
        // to an add or update still fails.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void addOrUpdateColumns(String tableName, MirrorColumnsToAddOrUpdate columnsToAddOrUpdate, DataTypeConverterOptions dataTypeConverterOptions) {
        // Throws even when the given MirrorColumnsToAddOrUpdate came from getColumnsToAddOrUpdate
        // above.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void recreateColumns(String tableName, MirrorColumns mirrorColumns, ReferenceFieldType referenceFieldType, ColumnMappings columnMappings, DataTypeConverterOptions options) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void deleteColumns(String tableName, MirrorColumns mirrorColumns) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void deleteAllDataFromTable(String tableName) {
        // All three deleteAllDataFromTable overloads throw, whatever the SysColumns, DeleteConfig
        // or cleanAndSyncToTmpTable flag.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void deleteAllDataFromTable(String tableName, SysColumns sysColumns, DeleteConfig deleteConfig) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void deleteAllDataFromTable(String tableName, boolean cleanAndSyncToTmpTable) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Counts insertRecords(String mirrorTable, RecordList data, SysColumns sysColumnsDefinition, UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
        // No Counts are produced by any of the record-writing methods here (insert, update,
        // update-all, upsert), so callers that total counts get an exception instead of zeros.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Counts updateRecords(String mirrorTable, RecordList data, SysColumns sysColumnsDefinition, UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Counts updateAllRows(String tableName, RecordList data, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Counts upsertRecords(String tableName, RecordList data, SysColumns sysColumnsDefinition, UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public long deleteRecords(String tableName, String tmpTableName, RecordList data, SysColumns sysColumnsDefinition, DeleteConfig deleteConfig) {
        // Both deleteRecords overloads throw instead of returning 0 deleted rows.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public long deleteRecords(String tableName, String shardName, SysColumns sysColumns, DeleteConfig deleteConfig) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<String> getTableSysIds(String tableName, int batchSize, SysColumns sysColumnsDefinition, String lastSysId, Range<String> sysIdRange, Conditions conditions) {
        // Paging by sys id throws on the first call, so a loop that pages from lastSysId never
        // gets an empty batch that could end it normally; batchSize and the range are not checked.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<String> getTableSysIds(String tableName, int batchSize, SysColumns sysColumnsDefinition, String lastSysId, Range<String> sysIdRange, Conditions conditions, String shardColumn, String shardName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<SysIdAndDateColumn> getTableSysIdsAndDateColumn(String tableName, int batchSize, SysColumns sysColumnsDefinition, String lastSysId, Range<String> range, Conditions conditions, String shardColumn, String shardName) {
        // The variant that also returns a date column throws the same way, for any shard column
        // and name.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void createPrimaryKey(String mirrorTableName, String primaryKey) {
        // All four constraint operations (primary key, create, recreate, drop unique) throw; none
        // of them is skipped silently.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void createUniqueConstraint(String mirrorTableName, String uniqueFieldName, UniqueConstraintName uniqueConstraintName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void recreateUniqueConstraint(String mirrorTableName, String uniqueFieldName, Long probableMaxUniqueId) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void dropUniqueConstraint(String mirrorTableName) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> columns, Conditions conditions) {
        // All four getTableData overloads throw, with a filter or without and paged or not, so no
        // empty page or empty list is ever returned.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter lordeTiaFilter, List<String> columns, ConditionGroup conditions) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<Map<String, Object>> getTableData(String tableName, List<String> columns, ConditionGroup conditions) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<Map<String, Object>> getTableData(String tableName, int batchSize, SysColumns sysColumnsDefinition, String lastSysId, List<String> columns, ConditionGroup conditions) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Set<String> getExistingSysIds(String tableName, RecordList data, SysColumns sysColumnsDefinition) {
        // Throws rather than returning an empty set, so no incoming record is reported as new.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<String> getAttachmentTableSysIds(String attachmentTableName, Set<String> tableSysIds) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public String getServerInfo() {
        // A fixed text that does not depend on databaseType, so it reads the same for every
        // configured type.
        return "Noop DB implementation.";
    }

    @Override
    public List<AttachmentDto> getAttachments(String tableName, String columnName, String columnValue) {
        // Both getAttachments overloads throw, while getBatchOfDanglingAttachments below answers.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void updateColumnValue(String tableName, String columnName, String columnValue, String whereColumn, String whereValue) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<AttachmentDto> getAttachments(String tableName, String columnName, List<String> columnValues) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public BatchResponse<AttachmentDto> getBatchOfDanglingAttachments(String attachmentTable) {
        // Returns a newly built BatchResponse on each call and never reads attachmentTable.
        return new BatchResponse<>();
    }

    @Override
    public Indexes getIndexes(String tableName) {
        // Reading, creating and dropping indexes all throw; index work cannot be compared or
        // applied here.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void createIndexes(String tableName, Indexes indexDbImpls) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void dropIndexes(String tableName, Indexes indexDbImpls) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public boolean isColumnWithoutIndex(String table, String columnName) {
        // Throws rather than returning true or false, so no index decision is taken from this
        // implementation.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public TypeConversions convertTypes(MirrorColumns mirrorColumns, DataTypeConverterOptions dataTypeConverterOptions) {
        // No TypeConversions are produced, so type mapping for any column set fails here.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Counts mergeTables(String sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumnsList sysColumnsList, DeleteConfig deleteConfig, ShardConfig shardConfig, MergeConfig mergeConfig) {
        // Merging two tables throws whatever the shard and merge configs are.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void deleteDuplicates(String tableName, SysColumnsList sysColumns) {
        // Throws if reached, but hasDuplicates below always returns false, so a caller that
        // deletes only when duplicates are found never gets here.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public boolean hasDuplicates(String tableName, SysColumnsList sysColumns) {
        // Constant false for any table and any SysColumnsList, null included.
        return false;
    }

    @Override
    public CopyFromTableToTable copyFromTableToTable(String intermediaryTableName, String finalTableName, MirrorColumns mirrorColumns, Conditions conditions, List<String> orderByFieldNames, DeleteConfig typicalDeleteConfig, boolean useBatching, boolean useSharding) {
        // Copying between tables throws for every mix of the useBatching and useSharding flags.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public DatabaseType getDatabaseType() {
        // The one method that returns the state given at construction.
        return this.databaseType;
    }

    @Override
    public void copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns) {
        // Both copy-into methods, single file and multiple files by prefix, throw without touching
        // the source.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public void copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns) {
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public List<TableNameAndSize> getTableSizes(List<String> mirrorTableNames) {
        // No sizes are reported, even for an empty list of table names.
        throw new LordeTiaException("Not implemented!");
    }

    @Override
    public Optional<Timestamp> getNewestUpdatedOn(String tableName, ConditionGroup filterConditions) {
        // Throws rather than returning Optional.empty(), so "no update time" is never reported.
        throw new LordeTiaException("Not implemented!");
    }

    /**
     * The only void method in this class that returns normally; every other void operation throws.
     */
    @Override
    public void dump() {
        //Let's do nothing here
    }
}
