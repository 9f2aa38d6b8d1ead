/*
 * Builds Oracle SQL text for the mirror database on top of AbstractSqlDialect, which supplies the
 * shared pieces such as appendSelect, appendFromTable, appendWhereCondition, updateSetWhere and
 * quoting. Oracle has no LIMIT on UPDATE and DELETE, so limited statements append ROWNUM bounds
 * after whatever WHERE clause the shared builders wrote. Reads use OFFSET/FETCH paging. The
 * schema, maximum identifier length, maximum indexable length and index-excluded types come from
 * properties. Table and schema names are upper-cased for metadata lookups only when identifiers
 * are not quoted.
 */
package com.lordeTia.mirrordb.dialect;

import com.aspectworks.awf.page.PageInfo;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaOrderedFilter;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.view.CreateViewTable;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusable;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusableImpl;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.sql.JDBCType;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Oracle dialect (12c and later): double-quoted identifiers, empty strings stored as NULL, OFFSET
 * ... FETCH paging, ROWNUM limits on UPDATE and DELETE, and Oracle's ADD (...), MODIFY (...) and
 * DROP (...) column syntax. Statements carry no trailing semicolon, which Oracle JDBC rejects.
 */
public class OracleDialect extends AbstractSqlDialect {

    /**
     * Oracle's reserved words (those V$RESERVED_WORDS marks reserved), upper-cased.
     */
    public static final ImmutableSet<String> RESERVED_WORD_SET = ImmutableSet.of(
            "ACCESS", "ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AUDIT", "BETWEEN", "BY", "CHAR",
            "CHECK", "CLUSTER", "COLUMN", "COMMENT", "COMPRESS", "CONNECT", "CREATE", "CURRENT", "DATE",
            "DECIMAL", "DEFAULT", "DELETE", "DESC", "DISTINCT", "DROP", "ELSE", "EXCLUSIVE", "EXISTS",
            "FILE", "FLOAT", "FOR", "FROM", "GRANT", "GROUP", "HAVING", "IDENTIFIED", "IMMEDIATE", "IN",
            "INCREMENT", "INDEX", "INITIAL", "INSERT", "INTEGER", "INTERSECT", "INTO", "IS", "LEVEL", "LIKE",
            "LOCK", "LONG", "MAXEXTENTS", "MINUS", "MLSLABEL", "MODE", "MODIFY", "NOAUDIT", "NOCOMPRESS",
            "NOT", "NOWAIT", "NULL", "NUMBER", "OF", "OFFLINE", "ON", "ONLINE", "OPTION", "OR", "ORDER",
            "PCTFREE", "PRIOR", "PRIVILEGES", "PUBLIC", "RAW", "RENAME", "RESOURCE", "REVOKE", "ROW",
            "ROWID", "ROWNUM", "ROWS", "SELECT", "SESSION", "SET", "SHARE", "SIZE", "SMALLINT", "START",
            "SUCCESSFUL", "SYNONYM", "SYSDATE", "TABLE", "THEN", "TO", "TRIGGER", "UID", "UNION", "UNIQUE",
            "UPDATE", "USER", "VALIDATE", "VALUES", "VARCHAR", "VARCHAR2", "VIEW", "WHENEVER", "WHERE",
            "WITH");

    /**
     * The empty default lets Spring leave this null when the property is unset, and
     * getMaxIdentifierNameLengthInCharacters then returns null.
     */
    @Value("${lordeTia.mirrorTable.maxIdentifierNameLength.oracle:}")
    private Integer maxIdentifierNameLength;

    /**
     * Null when unset, like maxIdentifierNameLength; handed to the base class through
     * getMaxIndexableLength.
     */
    @Value("${lordeTia.mirrorTable.index.excludeTypesMaxLength.oracle:}")
    private Integer maxIndexableColumnLength;

    /**
     * Identifiers are double-quoted, and empty strings are marked as not supported. Multi-column
     * add and drop are declared supported, which is what lets formatAddColumns and
     * formatDeleteColumns emit one ADD (...) or DROP (...) statement. No DistinctFromOperator
     * capability is passed.
     */
    public OracleDialect() {
        super(new Syntax(Quotes.getDoubleQuotes(true), Syntax.EmptyStrings.NOT_SUPPORTED),
                new Capabilities(new IndexSupport(true, false),
                        Capabilities.AddColumnsAtOnce.SUPPORTED,
                        Capabilities.DropColumnsAtOnce.SUPPORTED));
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return DatabaseType.ORACLE;
    }

    @Override
    protected String getSchema() {
        // An empty default means "no schema". formatDropIndex then leaves the index name
        // unqualified, and Oracle resolves it in the connecting user's schema.
        return dynamicDatabaseProperties.getProperty("mirror.jdbc.schema", "");
    }

    /**
     * Unquoted identifiers are stored in upper case by Oracle, quoted ones as written.
     */
    @Override
    public String formatTableNameForMeta(String tableName) {
        return Boolean.TRUE.equals(getQuotes().getQuoteIdentifiers()) ? tableName : tableName.toUpperCase();
    }

    @Override
    public String formatSchemaNameForMeta() {
        String schema = super.formatSchemaNameForMeta();
        // A null schema is passed through untouched; with quoting off, "mirror" becomes "MIRROR"
        // so it matches what Oracle stored.
        return schema == null || Boolean.TRUE.equals(getQuotes().getQuoteIdentifiers()) ? schema : schema.toUpperCase();
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, Conditions conditions) {
        StringBuilder whereCondition = new StringBuilder();
        appendWhereCondition(conditions, whereCondition);
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, ConditionGroup conditions) {
        StringBuilder whereCondition = new StringBuilder();
        // Only a non-empty group adds " WHERE ". The internal formatter receives either an empty
        // string or a complete clause with its keyword, the same shape as the Conditions overload.
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append(" WHERE ").append(filterConditionToWhereClause.parseConditionGroup(conditions));
        }
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    private String formatSelectDataInternal(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, String whereCondition) {
        // Every SELECT needs a table; an empty name fails fast with an IllegalArgumentException
        // instead of producing broken SQL.
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder();
        appendSelect(projectionColumns, sb);
        appendFromTable(tableName, sb);
        sb.append(whereCondition).append('\n');

        // Each ORDER BY name must be non-empty and is quoted, and its direction comes from
        // getAscendingAt(i) at the same index. For example, {"number", "sys_id"} with ascending,
        // descending gives ORDER BY "number" ASC, "sys_id" DESC, with ",\n" between items.
        String[] orderBy = filter.getOrderBy();
        if (orderBy != null && orderBy.length != 0) {
            sb.append("ORDER BY ");
            for (int i = 0; i < orderBy.length; i++) {
                Assert.hasLength(orderBy[i], ORDER_BY_IS_NULL_OR_EMPTY);
                if (i != 0) {
                    sb.append(",\n");
                }
                sb.append(quoteField(orderBy[i])).append(filter.getAscendingAt(i) ? " ASC" : " DESC");
            }
            sb.append('\n');
        }

        PageInfo pageInfo = filter.getPageInfo();
        if (pageInfo != null) {
            // Page numbers start at 1, so offset = (page - 1) * size. Page 3 with size 50 gives
            // "OFFSET 100 ROWS FETCH NEXT 50 ROWS ONLY". Page 0 or size 0 fails the assertions,
            // and a null PageInfo returns all rows.
            Assert.isTrue(pageInfo.getPageNumber() > 0, PAGE_NUMBER_INVALID);
            Assert.isTrue(pageInfo.getPageSize() > 0, PAGE_SIZE_INVALID);
            int offset = (pageInfo.getPageNumber() - 1) * pageInfo.getPageSize();
            sb.append("OFFSET ").append(offset).append(" ROWS FETCH NEXT ").append(pageInfo.getPageSize()).append(" ROWS ONLY");
        }
        return sb.toString();
    }

    @Override
    public String formatRowExists(String tableName, Conditions conditions) {
        // Oracle has no SELECT without a table, so existence is tested by selecting the constant 1
        // from the table itself. FETCH FIRST 1 ROWS ONLY stops at the first match, and trim drops
        // any whitespace the helpers add at the ends.
        StringBuilder sb = new StringBuilder("SELECT 1");
        appendFromTable(tableName, sb);
        appendWhereCondition(conditions, sb);
        sb.append(" FETCH FIRST 1 ROWS ONLY");
        return sb.toString().trim();
    }

    /**
     * ALTER TABLE t ADD (a ..., b ...).
     */
    @Override
    public String formatAddColumns(String tableName, List<MirrorColumn> columns, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        // Each column is written as its quoted name followed by the type convert derives from the
        // column and converterOptions. A null element fails the assertion before any type is
        // derived.
        StringBuilder sb = new StringBuilder("ALTER TABLE ").append(quoteTableName(tableName)).append(" ADD (");
        appendCsv(columns, sb, col -> {
            Assert.notNull(col, COLUMN_NULL);
            sb.append(quoteField(col.getName())).append(' ').append(convert(col, converterOptions));
        });
        return sb.append(")").toString();
    }

    /**
     * ALTER TABLE t DROP (a, b).
     */
    @Override
    public String formatDeleteColumns(String tableName, List<MirrorColumn> columns) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder("ALTER TABLE ").append(quoteTableName(tableName)).append(" DROP (");
        appendCsv(columns, sb, (MirrorColumn col) -> sb.append(quoteField(col.getName())));
        return sb.append(")").toString();
    }

    @Override
    public String formatUpdateColumn(String tableName, MirrorColumn column, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.notNull(column, COLUMN_NULL);
        // Oracle changes one column's type with MODIFY (name type) rather than ALTER COLUMN ...
        // TYPE.
        return "ALTER TABLE " + quoteTableName(tableName) + " MODIFY (" + quoteField(column.getName()) + " "
                + convert(column, converterOptions) + ")";
    }

    @Override
    public String formatBulkUpdateData(String tableName, MirrorColumns columns, SysColumns sysColumns, Conditions conditions, Optional<Integer> limit) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        StringBuilder sb = updateSetWhere(tableName, columns, conditions);
        // ROWNUM is joined with " WHERE " when there are no conditions and with " AND " otherwise.
        // This relies on updateSetWhere having written a WHERE only for non-empty conditions. A
        // limit of 500 with conditions gives "... WHERE <conditions> AND ROWNUM <= 500", so at
        // most 500 rows change per statement.
        limit.ifPresent(it -> sb.append(conditions == null || conditions.isEmpty() ? " WHERE " : " AND ").append("ROWNUM <= ").append(it));
        return sb.toString();
    }

    @Override
    public String formatDeleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName, String shardNumber, Optional<Integer> limit) {
        StringBuilder sb = new StringBuilder("DELETE");
        appendFromTable(tableName, sb);
        // The shard condition is always present, so the ROWNUM bound can always be added with "
        // AND ". Shard "0007" with limit 1000 deletes at most 1000 rows whose shard column equals
        // 0007.
        appendWhereCondition(Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)), sb);
        limit.ifPresent(it -> sb.append(" AND ROWNUM <= ").append(it));
        return sb.toString();
    }

    @Override
    public String formatDropIndex(String table, String indexName) {
        String schema = getSchema();
        // Oracle indexes belong to a schema, not a table, so the index is dropped by name alone.
        // The name is prefixed with the quoted schema only when a schema is configured.
        return "DROP INDEX " + (StringUtils.hasText(schema) ? quoteSchema(schema) + "." : "") + quoteField(indexName);
    }

    @Override
    public String formatCreateView(String viewName, List<CreateViewTable> tables) {
        String sql = super.formatCreateView(viewName, tables);
        // Only a single final ";" is removed; any statement text before it is left as the base
        // class built it.
        return sql.endsWith(";") ? sql.substring(0, sql.length() - 1) : sql;
    }

    /**
     * The placeholders are filled as (batch size, rows already copied).
     */
    @Override
    public CopyFromTableToTableReusable copyFromTableToTable(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Conditions conditions, List<String> orderByColumnNames, Optional<Integer> batchSize) {
        StringBuilder sb = new StringBuilder();
        // The statement has the form INSERT INTO target (columns) SELECT columns FROM source, with
        // the optional WHERE and ORDER BY. Source and target share the same column list, so values
        // line up by position.
        appendInsertIntoTable(targetTable, mirrorColumns, sb);
        sb.append(" ");
        appendSelect(mirrorColumns.getColumnNames(), sb);
        appendFromTable(sourceTable, sb);
        appendWhereCondition(conditions, sb);
        // Each batch reruns the same query with a larger offset. A stable ORDER BY keeps rows from
        // being skipped or copied twice between batches.
        appendOrderBy(orderByColumnNames, sb);
        // Positional specifiers let the offset (%2$s) come before the batch size (%1$s) in the
        // text even though the arguments are supplied as (size, offset). With no batch size, no
        // placeholders are added and everything is copied at once.
        batchSize.ifPresent(it -> sb.append(" OFFSET %2$s ROWS FETCH NEXT %1$s ROWS ONLY"));
        return CopyFromTableToTableReusableImpl.limitOffset(sb.toString(), batchSize);
    }

    /**
     * Oracle's own type codes: TIMESTAMP WITH (LOCAL) TIME ZONE and BINARY_FLOAT / BINARY_DOUBLE.
     */
    @Override
    public JDBCType getJdbcTypeByTypeCode(Integer typeCode) {
        // Switching on the boxed code throws a NullPointerException for null. Codes outside these
        // four fall through to JDBCType.valueOf, which throws IllegalArgumentException for codes
        // it does not know.
        return switch (typeCode) {
            case -101 -> JDBCType.TIMESTAMP_WITH_TIMEZONE;
            case -102 -> JDBCType.TIMESTAMP;
            case 100 -> JDBCType.REAL;
            case 101 -> JDBCType.DOUBLE;
            default -> JDBCType.valueOf(typeCode);
        };
    }

    @Override
    public String formatSelectServerInfo() {
        return "SELECT banner FROM v$version";
    }

    @Override
    public Integer getMaxIdentifierNameLengthInCharacters() {
        return maxIdentifierNameLength;
    }

    @Override
    protected Integer getMaxIndexableLength() {
        return maxIndexableColumnLength;
    }

    @Override
    @Value("${lordeTia.mirrorTable.index.excludeTypes.oracle:}")
    public void setIndexExcludeTypes(String indexExcludeTypesCsv) {
        super.setIndexExcludeTypes(indexExcludeTypesCsv);
    }

    @Override
    public boolean returnsAffectedRecordsCount() {
        // Oracle JDBC reports affected-row counts for UPDATE and DELETE.
        return true;
    }

    @Override
    public Set<String> getUpperCaseReservedWords() {
        return RESERVED_WORD_SET;
    }

    @Override
    public String getTableSizes() {
        // user_segments covers only segments owned by the connected user, and segment_type 'TABLE'
        // keeps index and LOB segments out of the sum. segment_name is compared exactly as stored,
        // so names of unquoted tables must arrive upper-cased. The :tableNames parameter is
        // expanded by the caller.
        return "SELECT segment_name AS tableName, SUM(bytes) AS tableSize FROM user_segments "
                + "WHERE segment_type = 'TABLE' AND segment_name IN (:tableNames) GROUP BY segment_name";
    }
}
