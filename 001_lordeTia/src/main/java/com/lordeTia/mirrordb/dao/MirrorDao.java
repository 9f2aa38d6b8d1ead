/*
 * Declares what the mirror database layer offers: table and column definition changes, batch
 * inserts, updates and deletes of records, paged reads under conditions, merges and copies between
 * tables, loads from files, and index, constraint and size metadata. Many methods take a
 * Supplier<ColumnsFromDb>, so the target table's column metadata is handed over as a deferred
 * lookup rather than a ready value. A table-to-table copy takes two calls:
 * prepareReusableCopyFromTableToTable builds a CopyFromTableToTableReusable, and
 * copyFromTableToTable then runs it. The nested MergeType, UpdateType and BatchSize give the modes
 * and limits these methods accept.
 */
package com.lordeTia.mirrordb.dao;

import com.aspectworks.awf.page.Page;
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
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusable;
import com.lordeTia.mirrordb.dialect.IndexSupport;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.dto.TableNameAndSize;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

public interface MirrorDao {

    /**
     * Fixed name for the mirror transaction manager, kept on the interface so every reference to
     * it uses one and the same string.
     */
    String TRANSACTION_MANAGER_NAME = "mirrorTransactionManager";

    void createTable(String tableName, MirrorColumns columns);

    void createTable(String tableName, MirrorColumns columns, CreateTableConfig config);

    ColumnsFromDb getExistingColumns(String tableName);

    void addColumns(String tableName, MirrorColumns columns, DataTypeConverterOptions dataTypeConverterOptions);

    void updateColumns(String tableName, MirrorColumns columns, DataTypeConverterOptions dataTypeConverterOptions);

    void renameColumns(String tableName, MirrorColumns oldColumns, MirrorColumns newColumns, DataTypeConverterOptions dataTypeConverterOptions);

    void deleteColumns(String tableName, MirrorColumns columns);

    void truncateTable(String tableName);

    void deleteAllDataFromTable(String tableName);

    int deleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName, String shardNumber, boolean useBatching, Supplier<ColumnsFromDb> columnsFromDb);

    List<AttachmentDto> getAttachments(String tableName, String columnName, List<String> columnValues);

    List<String> getAttachmentTableSysIds(String tableName, Set<String> tableSysIds);

    void updateColumnValue(String tableName, String columnName, String columnValue, String sysIdColumnName, String sysId);

    BatchResponse<AttachmentDto> getBatchOfDanglingAttachments(String tableName, Supplier<ColumnsFromDb> existingColumnsSupplier);

    boolean tableExists(String tableName);

    /**
     * Implementations that do not override this report no table as an Iceberg table;
     * MirrorJdbcMetadataReader instead asks its dialect, and it too answers false when the dialect
     * has no Iceberg support.
     */
    default boolean isIcebergTable(String tableName) {
        return false;
    }

    List<String> getShardedTableNamesByPrefix(String tablePrefix);

    Counts insertRecords(String tableName, RecordList batch);

    long updateRecords(String tableName, RecordList batch, SysColumns sysColumns, Supplier<ColumnsFromDb> existingColumnsSupplier);

    long updateRecords(String tableName, RecordList batch, SysColumns sysColumns, ConditionExpression conditions, Supplier<ColumnsFromDb> existingColumnsSupplier, UpdateType updateType);

    /**
     * BatchSize.UNLIMITED, a size of 0, stands for no batching here; BatchSize.asOptional turns it
     * into an empty Optional and any other size into that size.
     */
    int bulkUpdateRows(String tableName, RecordRow batch, MirrorColumns mirrorColumns, Conditions conditions, BatchSize batchSize, SysColumns sysColumns, Supplier<ColumnsFromDb> existingColumnsSupplier);

    void updateRecord(String tableName, RecordRow data, MirrorColumns columnNames, SysColumns sysColumns, ConditionExpression conditions, UpdateType updateType);

    long deleteRecords(String tableName, RecordList deleted, SysColumns sysColumns, Supplier<ColumnsFromDb> existingColumnsSupplier);

    /**
     * There are three read variants: a Page under Conditions, a Page under a ConditionGroup, and a
     * plain List when the filter is a LordeTiaOrderedFilter.
     */
    Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> columnNamesFilter, Conditions conditions, Supplier<ColumnsFromDb> existingColumnsSupplier);

    Page<Map<String, Object>> getTableDataPage(String tableName, LordeTiaFilter filter, List<String> columnNamesFilter, ConditionGroup conditionGroup, Supplier<ColumnsFromDb> existingColumnsSupplier);

    List<Map<String, Object>> getTableData(String tableName, LordeTiaOrderedFilter filter, List<String> columnNamesFilter, ConditionGroup conditionGroup, Supplier<ColumnsFromDb> existingColumnsSupplier);


    List<String> getTableSysIds(String tableName, LordeTiaOrderedFilter filter, SysColumns sysColumns, String lastSysId, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDbSupplier);

    List<SysIdAndDateColumn> getTableSysIdsAndDateColumn(String tableName, LordeTiaOrderedFilter filter, SysColumns sysColumns, String lastSysId, Range<String> range, Conditions conditions, Supplier<ColumnsFromDb> existingColumnsSupplier);

    void deleteTableIfExists(String tableName);

    void deleteTable(String tableName);

    Long getNumberOfRows(String tableName, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDbSupplier);

    Long getNumberOfRows(String tableName, ConditionGroup conditionGroup, Supplier<ColumnsFromDb> columnsFromDbSupplier);

    boolean rowExists(String tableName, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDbSupplier);

    void renameTable(String tableName, String newTableName);

    Set<String> getExistingSysIds(String tableName, RecordList records, SysColumns sysColumns);

    ImmutableSet<SysIdAndDateColumn> getSysIdAndDateColumnBySysId(String tableName, ImmutableList<String> sysIds, String sysIdColumn, String dateColumn, Supplier<ColumnsFromDb> existingColumnsSupplier);

    Long countExistingSysIds(String tableName, RecordList records, SysColumns sysColumns, Supplier<ColumnsFromDb> existingColumnsSupplier);

    Long countExistingSysIds(String tableName, RecordList records, SysColumns sysColumns, ConditionExpression conditions, Supplier<ColumnsFromDb> existingColumnsSupplier);

    void insertRecord(String tableName, RecordRow record, MirrorColumns mirrorColumns);

    void createUniqueConstraint(String tableName, String columnName, UniqueConstraintName constraintName);

    void dropUniqueConstraint(String tableName, UniqueConstraintName constraintName);

    String getServerInfo();

    IndexSupport getIndexSupport();

    Indexes getIndexes(final String tableName, final String indexPrefix);

    void createIndex(String tableName, String indexName, List<String> columnNames);

    void dropIndex(String tableName, String indexName);

    Integer getMaxIdentifierNameLengthInCharacters();

    void createPrimaryKey(String tableName, String columnName);

    TypeConversions convertTypes(MirrorColumns mirrorColumns, DataTypeConverterOptions dataTypeConverterOptions);

    Counts mergeTables(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Set<MirrorColumn> mirrorColumnsNotToUpdate, SysColumnsList sysColumnsList, ConditionExpression matchedConditions, MergeType mergeType, Supplier<ColumnsFromDb> columnsFromDb, SysIdRange sysIdRange);

    Counts mergeDeleted(String sourceTable, String targetTable, SysColumnsList sysColumnsList, Conditions conditions, SysIdRange sysIdRange);

    boolean supportsMergeInSysIdRanges();

    public Counts deleteDuplicates(String table, SysColumnsList sysColumnsList);

    boolean isDeduplicateMergeSourceBeforeMerge();

    boolean hasDuplicates(String table, SysColumnsList sysColumnsList);

    /**
     * The first half of a table-to-table copy returns the object that copyFromTableToTable later
     * takes; in CopyFromTableToTableReusableImpl, its SQL is rendered on each call from the number
     * of rows already copied.
     */
    CopyFromTableToTableReusable prepareReusableCopyFromTableToTable(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Conditions conditions, List<String> orderByColumnNames, boolean useBatching, Supplier<ColumnsFromDb> columnsFromDb);

    Map<String, Integer> maxColumnLengths(String tableName, MirrorColumns columns);

    boolean supportsMaxColumnLengthsOperation();

    /**
     * The second half of the copy takes the prepared object from
     * prepareReusableCopyFromTableToTable together with totalCount and returns a Long.
     */
    Long copyFromTableToTable(CopyFromTableToTableReusable copy, Long totalCount);

    void copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns, ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails);

    void copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns, ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails);

    List<TableNameAndSize> getTableSizes(List<String> tableNames);

    void dump();

    enum MergeType {
        INSERT_AND_UPDATE,
        UPDATE,
        UPDATE_NON_MATCHING;

        /**
         * updateNonMatchingRows wins over insertNotFound: (true, either) gives
         * UPDATE_NON_MATCHING, (false, true) gives INSERT_AND_UPDATE and (false, false) gives
         * UPDATE.
         */
        public static MergeType from(boolean updateNonMatchingRows, boolean insertNotFound) {
            if (updateNonMatchingRows) {
                return UPDATE_NON_MATCHING;
            } else {
                return insertNotFound ? INSERT_AND_UPDATE : UPDATE;
            }
        }
    }

    /**
     * These are the write modes that updateRecords and updateRecord accept; the trailing comma
     * after ONLY_IF_NULL is legal Java and adds no constant.
     */
    enum UpdateType {
        REGULAR,
        ONLY_WHEN_VALUE_CHANGED,
        ONLY_IF_NULL,
    }

    /**
     * A row-count limit for bulkUpdateRows in which 0 stands for no limit; as a record it compares
     * by size, so new BatchSize(0) equals UNLIMITED and both report isUnlimited.
     */
    record BatchSize(int size) {

        public static final BatchSize UNLIMITED = new BatchSize(0);

        public boolean isUnlimited() {
            return this.size == 0;
        }

        /**
         * BatchSize(500) gives Optional.of(500) and UNLIMITED gives Optional.empty(). That is the
         * shape CopyFromTableToTableReusable.getBatchSize returns, where an empty value makes
         * CopyFromTableToTableReusableImpl use its SQL without batch formatting.
         */
        public Optional<Integer> asOptional() {
            return isUnlimited() ? Optional.empty() : Optional.of(size);
        }
    }
}
