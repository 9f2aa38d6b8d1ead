/*
 * Dialect is the contract a database dialect implements to produce statement text for mirroring
 * tables. It covers selects and counts, table, column, constraint, index and view DDL, data
 * updates, deletes and merges between tables, loading from files, and metadata name formatting.
 * The default overloads that take an iceberg flag or a SysIdRange delegate to the base variants.
 * As a result, a dialect without Iceberg or range-merge handling only implements the base forms,
 * and the range forms reject any partial range. Params builds the named parameter maps whose
 * p1..pn keys match the :pN placeholders generated by ConditionExpressionAppender.
 */
package com.lordeTia.mirrordb.dialect;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.lordeTia.dao.TypeConversion;
import com.lordeTia.dao.conditions.ConditionExpression;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaOrderedFilter;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.view.CreateViewTable;
import com.lordeTia.mirrordb.CopyIntoColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.StorageAuthenticationDetails;
import com.lordeTia.mirrordb.SysIdRange;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.dao.MirrorDao;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusable;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsAndJdbcTypes;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dialect.IndexCreatable;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.sql.JDBCType;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.util.Assert;

public interface Dialect {

    String formatSelectData(String tableName, LordeTiaOrderedFilter filter);

    String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> columnNames, Conditions conditions);

    String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> columnNames, ConditionGroup conditions);

    String formatSelectDataIn(String tableName, String column);

    String formatSelectDataIn(String tableName, String column, String projectionColumn);

    String formatSelectDataIn(String tableName, String column, List<String> projectionColumns);

    String formatGetRowCount(String tableName, Conditions conditions);

    String formatGetRowCount(String tableName, ConditionGroup conditions);

    String formatRowExists(String tableName, Conditions conditions);

    String formatCreateTable(String tableName, MirrorColumns mirrorColumns, CreateTableConfig config);

    String formatCreateTable(String tableName, MirrorColumns mirrorColumns);

    String formatInsertData(String tableName, MirrorColumns mirrorColumns);

    String formatAddColumns(String tableName, List<MirrorColumn> columns, DataTypeConverterOptions converterOptions);

    String formatUpdateColumn(String tableName, MirrorColumn column, DataTypeConverterOptions converterOptions);

    boolean canUpdateUsingSingleAlterCommand(String tableName, ColumnFromDb existingColumnData, MirrorColumn newColumn);

    boolean allColumnUpdatesAllowed();

    String formatCopyData(String tableName, String columnFrom, String columnTo);

    String formatDeleteColumns(String tableName, List<MirrorColumn> deleteColumns);

    String formatRenameColumn(String tableName, MirrorColumn columnToRename, MirrorColumn renamedColumn, DataTypeConverterOptions converterOptions);

    String formatTruncateTable(String tableName);

    String formatDropTable(String tableName);

    /**
     * The flag is ignored by default and the call goes to the one-argument form; the iceberg
     * overloads below follow the same pattern.
     */
    default String formatDropTable(String tableName, boolean iceberg) {
        return formatDropTable(tableName);
    }

    String formatUpdateDataBySysId(String targetTableName, MirrorColumns mirrorColumns, SysColumns stagingSysColumns, ConditionExpression conditions);

    String formatUpdateDataBySysId(String targetTableName, MirrorColumns mirrorColumns, SysColumns stagingSysColumns, ConditionExpression conditions, MirrorDao.UpdateType updateType);

    String formatBulkUpdateData(String tableName, MirrorColumns mirrorColumns, SysColumns sysColumns, Conditions conditions, Optional<Integer> batchSize);

    String formatUpdateDataByColumnName(String tableName, String whereColumn, String columnToUpdate);

    String formatDeleteDataBySysId(String tableName, SysColumns sysColumns);

    String formatDeleteAllData(String targetTableName);

    String formatDeleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName, String shardNumber, Optional<Integer> limit);

    String formatRenameTable(String oldTableName, String newTableName);

    /**
     * Throws UnsupportedOperationException by default, so calling this on a dialect that does not
     * override it fails at run time instead of returning a query.
     */
    default String formatSelectIsIcebergTable() {
        throw new UnsupportedOperationException("Iceberg tables are not supported by this database.");
    }

    /**
     * Drops the iceberg flag and delegates to the three-argument form, so overriding only that
     * form still covers iceberg callers.
     */
    default String formatAddColumns(String tableName, List<MirrorColumn> columns, DataTypeConverterOptions converterOptions, boolean iceberg) {
        return formatAddColumns(tableName, columns, converterOptions);
    }

    default String formatDeleteColumns(String tableName, List<MirrorColumn> columns, boolean iceberg) {
        return formatDeleteColumns(tableName, columns);
    }

    default String formatUpdateColumn(String tableName, MirrorColumn column, DataTypeConverterOptions converterOptions, boolean iceberg) {
        return formatUpdateColumn(tableName, column, converterOptions);
    }

    default String formatRenameColumn(String tableName, MirrorColumn columnToRename, MirrorColumn renamedColumn, DataTypeConverterOptions converterOptions, boolean iceberg) {
        return formatRenameColumn(tableName, columnToRename, renamedColumn, converterOptions);
    }

    /**
     * Delegates with the same argument order; the base method names its second parameter
     * technicalKeyColumn.
     */
    default String formatCreatePrimaryKey(String table, String column, boolean iceberg) {
        return formatCreatePrimaryKey(table, column);
    }

    /**
     * Delegates to the three-argument form, passing the constraint name through unchanged.
     */
    default String formatAddUniqueConstraint(String table, String column, UniqueConstraintName uniqueConstraintName, boolean iceberg) {
        return formatAddUniqueConstraint(table, column, uniqueConstraintName);
    }

    default String formatDropUniqueConstraint(String table, UniqueConstraintName uniqueConstraintName, boolean iceberg) {
        return formatDropUniqueConstraint(table, uniqueConstraintName);
    }

    /**
     * Delegates to the two-argument rename, so Iceberg and regular tables get identical text
     * unless a dialect overrides this.
     */
    default String formatRenameTable(String tableName, String newTableName, boolean iceberg) {
        return formatRenameTable(tableName, newTableName);
    }

    String formatTableNameForMeta(String tableName);

    /**
     * Index-info lookups reuse the metadata table-name formatting unless a dialect needs a
     * different form.
     */
    default String formatTableNameForGetIndexInfo(String tableName) {
        return formatTableNameForMeta(tableName);
    }

    String formatSchemaNameForMeta();

    String formatCatalogNameForMeta();

    String formatCanonicalColumnName(String columnName);

    String formatExistingSysIds(String tableName, SysColumns sysColumns);

    String formatCountExistingSysIds(String tableName, SysColumns sysColumns, ConditionExpression conditions);

    String formatCreateView(String viewName, List<CreateViewTable> tables);


    String formatAddUniqueConstraint(String table, String technicalKeyColumn, UniqueConstraintName uniqueConstraintName);

    String formatDropUniqueConstraint(String tableName, UniqueConstraintName uniqueConstraintName);

    String formatAddIndex(String tableName, String indexName, List<String> columns, ColumnsFromDb tableColumns);

    /**
     * Drop index
     *
     * @param tableName tableName
     * @param indexName name of the index
     * @return query to drop index
     */
    String formatDropIndex(String tableName, String indexName);

    String formatSelectServerInfo();

    /**
     * @return true if the actual count of affected rows is returned,
     *         false otherwise.
     */
    boolean returnsAffectedRecordsCount();

    IndexCreatable canCreateIndex(List<String> columns, ColumnsFromDb tableColumns);

    Integer getMaxIdentifierNameLengthInCharacters();

    String formatCreatePrimaryKey(String table, String technicalKeyColumn);

    /**
     * Reserved words of the target database in uppercase.
     */
    Set<String> getUpperCaseReservedWords();

    TypeConversion prepareTypeConversion(MirrorColumn column, DataTypeConverterOptions converterOptions);

    String formatInsertRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumnsList sysColumnsList, ConditionExpression conditions);

    /**
     * Only a SysIdRange whose isAll() is true passes; Spring's Assert.isTrue throws
     * IllegalArgumentException for any narrower range. A real subrange therefore works only in
     * dialects that override this overload.
     */
    default String formatInsertRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumnsList sysColumnsList, ConditionExpression conditions, SysIdRange sysIdRange) {
        Assert.isTrue(sysIdRange.isAll(), "Merging a range of sys_ids is not supported.");
        return formatInsertRecordsFrom(sourceTable, targetTable, mirrorColumns, sysColumnsList, conditions);
    }

    String formatUpdateRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Set<MirrorColumn> mirrorColumnsNotToUpdate, SysColumnsList sysColumnsList, ConditionExpression conditions);

    /**
     * Same guard as the insert overload: a partial range fails before any text is built.
     */
    default String formatUpdateRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Set<MirrorColumn> mirrorColumnsNotToUpdate, SysColumnsList sysColumnsList, ConditionExpression conditions, SysIdRange sysIdRange) {
        Assert.isTrue(sysIdRange.isAll(), "Merging a range of sys_ids is not supported.");
        return formatUpdateRecordsFrom(sourceTable, targetTable, mirrorColumns, mirrorColumnsNotToUpdate, sysColumnsList, conditions);
    }

    boolean isUpdateRecordsFromReturnsTwiceAsMuchAffectedRows();

    String formatMergeDeletesFrom(String sourceTable, String targetTable, SysColumnsList sysColumnsList, Conditions matchedConditions);

    /**
     * Same guard again: merge deletes over a partial range need a dialect override.
     */
    default String formatMergeDeletesFrom(String sourceTable, String targetTable, SysColumnsList sysColumnsList, Conditions matchedConditions, SysIdRange sysIdRange) {
        Assert.isTrue(sysIdRange.isAll(), "Merging a range of sys_ids is not supported.");
        return formatMergeDeletesFrom(sourceTable, targetTable, sysColumnsList, matchedConditions);
    }

    String formatDeleteDuplicates(String table, SysColumnsList sysColumnsList);

    String formatHasDuplicates(String table, SysColumnsList sysColumnsList);

    CopyFromTableToTableReusable copyFromTableToTable(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Conditions conditions, List<String> orderByColumnNames, Optional<Integer> batchSize);

    String copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns, ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails);

    String copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns, ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails);

    /**
     * Returns the feature record that describes which of this dialect's optional behaviours apply.
     */
    Capabilities getCapabilities();

    JDBCType getJdbcTypeByTypeCode(Integer typeCode);

    String maxColumnLengths(String tableName, MirrorColumns mirrorColumns);

    String getTableSize();

    String getTableSizes();

    Optional<String> databasePath();

    Optional<String> dump(String dataDirectory);

    /**
     * Produces the bound values for a filter's condition group, using the column JDBC types
     * supplied by the caller.
     */
    List<SqlParameterValue> getParams(com.lordeTia.dao.filter.ConditionGroup conditionGroup, ColumnsAndJdbcTypes columnsAndJdbcTypes);

    /**
     * Static helper for parameter naming; the private constructor prevents instances.
     */
    final class Params {

        private static final String PARAM_NAME_PREFIX = "p";

        private Params() {
        }

        /**
         * Names are 1-based: name(3) is "p3", while 0 or a negative number fails Assert.isTrue
         * with IllegalArgumentException. This is the same "p" numbering that
         * ConditionExpressionAppender starts at :p1.
         */
        public static String name(int i) {
            Assert.isTrue(i >= 1, "Positive number expected");
            return PARAM_NAME_PREFIX + i;
        }

        /**
         * Keys come from varargs position: get(a, b) gives {p1=a, p2=b}.
         */
        public static Map<String, SqlParameterValue> get(SqlParameterValue... params) {
            // With no arguments the result is the immutable Map.of(); otherwise it is a mutable
            // HashMap.
            if (params.length == 0) {
                return Map.of();
            }

            // Guava presizes the map for params.length entries so filling it does not trigger a
            // resize.
            Map<String, SqlParameterValue> map = Maps.newHashMapWithExpectedSize(params.length);
            // Uses i + 1 because name rejects 0, making the first value p1.
            for (int i = 0; i < params.length; i++) {
                map.put(name(i + 1), params[i]);
            }
            return map;
        }

    }
}
