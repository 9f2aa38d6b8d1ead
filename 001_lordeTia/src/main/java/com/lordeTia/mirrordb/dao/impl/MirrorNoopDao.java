/*
 * Implements MirrorDao so that every operation does nothing. Methods without a result return at
 * once, and the rest return a fixed value: an empty collection, zero, false, Counts.ZERO or a
 * newly built empty object. The class has no fields, so calls share no state, need no order, and
 * no call changes what a later one returns. Writing records and then reading or counting them
 * still yields empty or zero results. The Spring InitializingBean hook is empty too.
 */
package com.lordeTia.mirrordb.dao.impl;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageImpl;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.lordeTia.dao.TypeConversions;
import com.lordeTia.dao.conditions.ConditionExpression;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.LordeTiaOrderedFilter;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.BatchResponse;
import com.lordeTia.mirrordb.CopyIntoColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.StorageAuthenticationDetails;
import com.lordeTia.mirrordb.SysIdRange;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.dao.MirrorDao;
import com.lordeTia.mirrordb.dialect.IndexSupport;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.dto.TableNameAndSize;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import org.springframework.beans.factory.InitializingBean;

public class MirrorNoopDao implements MirrorDao, InitializingBean {

    /**
     * Spring calls this once bean properties are set; with no fields there is nothing to check or
     * prepare.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // noop
    }

    /**
     * Both createTable overloads, like the other schema methods below, return without touching any
     * database, so later tableExists or getExistingColumns calls answer exactly as before.
     */
    @Override
    public void createTable(String tableName, MirrorColumns columns) {
        // noop
    }

    @Override
    public void createTable(String tableName, MirrorColumns columns, CreateTableConfig createTableConfig) {
        // noop
    }

    @Override
    public void addColumns(String tableName, MirrorColumns columnsToAdd, DataTypeConverterOptions converterOptions) {
        // noop
    }

    @Override
    public void deleteColumns(String tableName, MirrorColumns columnsToDelete) {
        // noop
    }

    @Override
    public void truncateTable(String tableName) {
        // noop
    }

    /**
     * A new empty ColumnsFromDb is built on every call, so callers each get their own instance and
     * never see columns passed to createTable, addColumns or renameColumns.
     */
    @Override
    public ColumnsFromDb getExistingColumns(String tableName) {
        return new ColumnsFromDb();
    }

    /**
     * Answers true for every name, including tables never created and ones just passed to
     * deleteTable, deleteTableIfExists or renameTable.
     */
    @Override
    public boolean tableExists(String tableName) {
        return true;
    }

    /**
     * A fresh ArrayList with initial capacity zero is returned, so a caller may add to it without
     * affecting later calls.
     */
    @Override
    public List<String> getShardedTableNamesByPrefix(String tableNamePrefix) {
        return new ArrayList<>(0);
    }

    /**
     * The shared Counts.ZERO constant is returned whatever the RecordList holds, so inserting 500
     * rows reports the same as inserting none.
     */
    @Override
    public Counts insertRecords(String tableName, RecordList data) {
        return Counts.ZERO;
    }

    @Override
    public void updateColumnValue(String tableName, String columnName, String columnValue, String whereColumn, String whereValue) {
        // noop
    }

    /**
     * No method in this class ever calls get() on a Supplier<ColumnsFromDb>, so any lookup those
     * suppliers would trigger never runs here.
     */
    @Override
    public BatchResponse<AttachmentDto> getBatchOfDanglingAttachments(String tableName, Supplier<ColumnsFromDb> columnsFromDb) {
        return new BatchResponse<AttachmentDto>();
    }

    /**
     * Both updateRecords overloads report 0 whatever the RecordList, conditions or UpdateType
     * passed in.
     */
    @Override
    public long updateRecords(String tableName, RecordList data, SysColumns sysColumns, Supplier<ColumnsFromDb> columnsFromDb) {
        return 0L;
    }

    @Override
    public long updateRecords(String tableName, RecordList data, SysColumns sysColumns, ConditionExpression conditions, Supplier<ColumnsFromDb> columnsFromDb, UpdateType updateType) {
        return 0L;
    }

    /**
     * bulkUpdateRows returns int 0, while the update and delete methods return long 0L, following
     * the return types MirrorDao declares.
     */
    @Override
    public int bulkUpdateRows(String tableName, RecordRow row, MirrorColumns columns, Conditions conditions, BatchSize batchSize, SysColumns sysColumns, Supplier<ColumnsFromDb> columnsFromDb) {
        return 0;
    }

    @Override
    public long deleteRecords(String tableName, RecordList data, SysColumns sysColumns, Supplier<ColumnsFromDb> columnsFromDb) {
        return 0L;
    }

    /**
     * Both paged reads return a PageImpl over a new empty list with the fixed arguments 1 and 0,
     * whatever the filter or projection asks for.
     */
    @Override
    public Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> projectionColumns, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {
        return new PageImpl<>(new ArrayList<>(), 1, 0);
    }

    @Override
    public Page<Map<String, Object>> getTableDataPage(String tableName, LordeTiaFilter filter, List<String> projectionColumns, ConditionGroup conditions, Supplier<ColumnsFromDb> columnsFromDb) {
        return new PageImpl<>(new ArrayList<>(), 1, 0);
    }

    /**
     * List.of() is immutable, unlike the ArrayLists returned nearby, so a caller that adds to this
     * result gets UnsupportedOperationException.
     */
    @Override
    public List<Map<String, Object>> getTableData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, ConditionGroup conditions, Supplier<ColumnsFromDb> columnsFromDb) {
        return List.of();
    }

    /**
     * An empty list is returned whatever lastSysId, range or conditions are passed, and the same
     * holds for getTableSysIdsAndDateColumn.
     */
    @Override
    public List<String> getTableSysIds(String tableName, LordeTiaOrderedFilter filter, SysColumns sysColumns, String lastSysId, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {
        return new ArrayList<>(0);
    }

    @Override
    public List<SysIdAndDateColumn> getTableSysIdsAndDateColumn(String tableName, LordeTiaOrderedFilter filter, SysColumns sysColumns, String lastSysId, Range<String> range, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {
        return new ArrayList<>(0);
    }

    @Override
    public void deleteTableIfExists(String tableName) {
        // noop
    }

    @Override
    public void deleteTable(String tableName) {
        // noop
    }

    /**
     * Both getNumberOfRows overloads return a boxed 0L and never null, so callers that unbox the
     * Long cannot hit a NullPointerException here.
     */
    @Override
    public Long getNumberOfRows(String tableName, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {
        return 0L;
    }

    @Override
    public Long getNumberOfRows(String tableName, ConditionGroup conditions, Supplier<ColumnsFromDb> columnsFromDb) {
        return 0L;
    }

    /**
     * Reports false for any conditions, even though tableExists reports every table as present.
     */
    @Override
    public boolean rowExists(String tableName, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {
        return false;
    }

    @Override
    public void renameTable(String tableName, String newTableName) {
        // noop
    }

    @Override
    public void insertRecord(String tableName, RecordRow record, MirrorColumns columns) {
        // noop
    }

    @Override
    public void updateColumns(String tableName, MirrorColumns columnsToUpdate, DataTypeConverterOptions converterOptions) {
        // noop
    }

    @Override
    public void deleteAllDataFromTable(String tableName) {
        // noop
    }

    /**
     * Reports 0 deleted rows whether or not useBatching is set; the shard column name and number
     * are never read.
     */
    @Override
    public int deleteAllDataOfShard(final String tableName, final SysColumns sysColumns, final String shardColumnName, final String shardNumber,
                                    final boolean useBatching, Supplier<ColumnsFromDb> columnsFromDb) {
        return 0;
    }

    /**
     * A fresh mutable ArrayList is returned even when columnValues is null or empty, since the
     * argument is never read.
     */
    @Override
    public List<AttachmentDto> getAttachments(String tableName, String columnName, List<String> columnValues) {
        return new ArrayList<>();
    }

    @Override
    public void createUniqueConstraint(String table, String column, UniqueConstraintName uniqueConstraintName) {
        // noop
    }

    @Override
    public void dropUniqueConstraint(String table, UniqueConstraintName uniqueConstraintName) {
        // noop
    }

    @Override
    public List<String> getAttachmentTableSysIds(final String tableName, final Set<String> tableSysIds) {
        return new ArrayList<>();
    }

    /**
     * Returns an empty string rather than null, so string methods called on the result do not
     * fail.
     */
    @Override
    public String getServerInfo() {
        return "";
    }

    /**
     * A new IndexSupport with the fixed flags true and false is built on each call, while
     * getIndexes returns an empty Indexes and createIndex and dropIndex change nothing.
     */
    @Override
    public IndexSupport getIndexSupport() {
        return new IndexSupport(true, false);
    }

    @Override
    public Indexes getIndexes(final String tableName, final String indexPrefix) {
        return new Indexes();
    }

    @Override
    public void createIndex(final String tableName, final String indexName, final List<String> indexColumns) {
        // noop
    }

    @Override
    public void dropIndex(final String tableName, final String indexName) {
        // noop
    }

    /**
     * A fixed limit of 30 characters is reported, independent of any table or connection.
     */
    @Override
    public Integer getMaxIdentifierNameLengthInCharacters() {
        return 30;
    }

    @Override
    public void createPrimaryKey(final String table, final String column) {
        // noop
    }

    /**
     * renameColumns and updateRecord have empty bodies and behave like the other void methods.
     */
    @Override
    public void renameColumns(final String tableName, final MirrorColumns columnsToRename, final MirrorColumns renamedColumns,
                              final DataTypeConverterOptions converterOptions) {
    }

    @Override
    public void updateRecord(final String tableName, final RecordRow record, final MirrorColumns columns, final SysColumns sysColumns, final ConditionExpression conditions, final UpdateType updateType) {
    }

    /**
     * Collections.emptySet() here, and ImmutableSet.of() and Map.of() below, are immutable, so
     * adding to them throws UnsupportedOperationException.
     */
    @Override
    public Set<String> getExistingSysIds(final String tableName, final RecordList data, final SysColumns sysColumns) {
        return Collections.emptySet();
    }

    @Override
    public ImmutableSet<SysIdAndDateColumn> getSysIdAndDateColumnBySysId(final String tableName, final ImmutableList<String> sysIds, final String sysIdColumnName,
                                        final String dateColumnName, final Supplier<ColumnsFromDb> columnsFromDb) {
        return ImmutableSet.of();
    }

    /**
     * Both countExistingSysIds overloads return 0L whatever RecordList is passed, which agrees
     * with the empty set from getExistingSysIds.
     */
    @Override
    public Long countExistingSysIds(final String tableName, final RecordList data, final SysColumns sysColumns, final Supplier<ColumnsFromDb> columnsFromDb) {
        return 0L;
    }

    @Override
    public Long countExistingSysIds(final String tableName, final RecordList data, final SysColumns sysColumns, final ConditionExpression conditions, final Supplier<ColumnsFromDb> columnsFromDb) {
        return 0L;
    }

    @Override
    public TypeConversions convertTypes(final MirrorColumns mirrorColumns, final DataTypeConverterOptions options) {
        return new TypeConversions();
    }

    /**
     * mergeTables, mergeDeleted and deleteDuplicates return Counts.ZERO and never read sysIdRange
     * or the column lists.
     */
    @Override
    public Counts mergeTables(final String sourceTable, final String targetTable, final MirrorColumns mirrorColumns, final Set<MirrorColumn> mirrorColumnsNotToUpdate, final SysColumnsList sysColumnsList, final ConditionExpression matchedConditions, final MergeType mergeType, final Supplier<ColumnsFromDb> columnsFromDb, SysIdRange sysIdRange) {
        return Counts.ZERO;
    }

    @Override
    public Counts mergeDeleted(final String sourceTable, final String targetTable, final SysColumnsList sysColumnsList, final Conditions conditions, SysIdRange sysIdRange) {
        return Counts.ZERO;
    }

    /**
     * Answers false, as do supportsMaxColumnLengthsOperation, isDeduplicateMergeSourceBeforeMerge
     * and hasDuplicates below.
     */
    @Override
    public boolean supportsMergeInSysIdRanges() {
        return false;
    }

    @Override
    public Counts deleteDuplicates(final String table, final SysColumnsList sysColumnsList) {
        return Counts.ZERO;
    }

    @Override
    public boolean isDeduplicateMergeSourceBeforeMerge() {
        return false;
    }

    @Override
    public boolean hasDuplicates(final String table, final SysColumnsList sysColumnsList) {
        return false;
    }

    /**
     * Returns 0L regardless of alreadyProcessed; the reusable argument is never read, so it need
     * not come from prepareReusableCopyFromTableToTable.
     */
    @Override
    public Long copyFromTableToTable(CopyFromTableToTableReusable reusable, Long alreadyProcessed){
        return 0L;
    }

    /**
     * Builds the reusable through CopyFromTableToTableReusableImpl.limitOffset with an empty
     * string and Optional.of(0); none of the table, column, condition or ordering arguments feed
     * into it.
     */
    @Override
    public CopyFromTableToTableReusable prepareReusableCopyFromTableToTable(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Conditions conditions, List<String> orderByColumnNames, boolean useBatching, Supplier<ColumnsFromDb> columnsFromDb) {
        return CopyFromTableToTableReusableImpl.limitOffset("", Optional.of(0));
    }

    @Override
    public Map<String, Integer> maxColumnLengths(String table, MirrorColumns mirrorColumns) {
        return Map.of();
    }

    @Override
    public boolean supportsMaxColumnLengthsOperation() {
        return false;
    }

    /**
     * Both copyInto methods ignore the files, columns, extra values and storage credentials passed
     * in, and load nothing.
     */
    @Override
    public void copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns, ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
        // noop
    }

    @Override
    public void copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns, ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
        // noop
    }

    /**
     * A fresh mutable ArrayList is returned, so no TableNameAndSize entries appear even for names
     * given in tableNames.
     */
    @Override
    public List<TableNameAndSize> getTableSizes(List<String> tableNames) {
        return new ArrayList<>();
    }

    /**
     * Empty body, so calling it produces no output and changes nothing.
     */
    @Override
    public void dump() {
        // noop
    }
}
