package com.lordeTia.mirrordb.dialect;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;

/**
 * PostgreSQL dialect: double-quoted identifiers in the configured schema (default "public"),
 * LIMIT/OFFSET paging, and ctid sub-selects where PostgreSQL has no LIMIT on UPDATE or DELETE.
 */
public class PostgreSqlDialect extends AbstractSqlDialect {

    /**
     * Key words that PostgreSQL reserves (also those allowed only as function or type names),
     * upper-cased.
     */
    public static final ImmutableSet<String> RESERVED_WORD_SET = ImmutableSet.of(
            "ALL", "ANALYSE", "ANALYZE", "AND", "ANY", "ARRAY", "AS", "ASC", "ASYMMETRIC", "AUTHORIZATION",
            "BINARY", "BOTH", "CASE", "CAST", "CHECK", "COLLATE", "COLLATION", "COLUMN", "CONCURRENTLY",
            "CONSTRAINT", "CREATE", "CROSS", "CURRENT_CATALOG", "CURRENT_DATE", "CURRENT_ROLE",
            "CURRENT_SCHEMA", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURRENT_USER", "DEFAULT", "DEFERRABLE",
            "DESC", "DISTINCT", "DO", "ELSE", "END", "EXCEPT", "FALSE", "FETCH", "FOR", "FOREIGN", "FREEZE",
            "FROM", "FULL", "GRANT", "GROUP", "HAVING", "ILIKE", "IN", "INITIALLY", "INNER", "INTERSECT",
            "INTO", "IS", "ISNULL", "JOIN", "LATERAL", "LEADING", "LEFT", "LIKE", "LIMIT", "LOCALTIME",
            "LOCALTIMESTAMP", "NATURAL", "NOT", "NOTNULL", "NULL", "OFFSET", "ON", "ONLY", "OR", "ORDER",
            "OUTER", "OVERLAPS", "PLACING", "PRIMARY", "REFERENCES", "RETURNING", "RIGHT", "SELECT",
            "SESSION_USER", "SIMILAR", "SOME", "SYMMETRIC", "SYSTEM_USER", "TABLE", "TABLESAMPLE", "THEN",
            "TO", "TRAILING", "TRUE", "UNION", "UNIQUE", "USER", "USING", "VARIADIC", "VERBOSE", "WHEN",
            "WHERE", "WINDOW", "WITH");

    @Value("${lordeTia.mirrorTable.maxIdentifierNameLength.postgres:}")
    private Integer maxIdentifierNameLength;

    @Value("${lordeTia.mirrorTable.index.excludeTypesMaxLength.postgres:}")
    private Integer maxIndexableColumnLength;

    /**
     * Several columns can be added or dropped in one ALTER TABLE, IS DISTINCT FROM is available,
     * and dropping a column drops its indexes, so they need not be dropped first.
     */
    public PostgreSqlDialect() {
        super(new Syntax(Quotes.getDoubleQuotes(true)),
                new Capabilities(new IndexSupport(true, false),
                        Capabilities.AddColumnsAtOnce.SUPPORTED,
                        Capabilities.DropColumnsAtOnce.SUPPORTED,
                        Capabilities.DistinctFromOperator.SUPPORTED));
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return DatabaseType.POSTGRES;
    }

    @Override
    protected String getSchema() {
        return dynamicDatabaseProperties.getProperty("mirror.jdbc.schema", "public");
    }

    /**
     * Unquoted identifiers are folded to lower case by PostgreSQL, quoted ones are kept as written.
     */
    @Override
    public String formatTableNameForMeta(String tableName) {
        return Boolean.TRUE.equals(getQuotes().getQuoteIdentifiers()) ? tableName : tableName.toLowerCase();
    }

    @Override
    public String formatUpdateColumn(String tableName, MirrorColumn column, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.notNull(column, COLUMN_NULL);
        return "ALTER TABLE " + quoteTableName(tableName) + " ALTER COLUMN " + quoteField(column.getName())
                + " TYPE " + convert(column, converterOptions);
    }

    /**
     * An index lives in the table's schema and is dropped by its own (schema-qualified) name.
     */
    @Override
    public String formatDropIndex(String table, String indexName) {
        return "DROP INDEX " + quoteSchema(getSchema()) + "." + quoteField(indexName);
    }

    /**
     * PostgreSQL has no LIMIT on UPDATE, so a limited update picks its rows by ctid.
     */
    @Override
    public String formatBulkUpdateData(String tableName, MirrorColumns columns, SysColumns sysColumns, Conditions conditions, Optional<Integer> limit) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        if (limit.isEmpty()) {
            return updateSetWhere(tableName, columns, conditions).toString();
        }
        StringBuilder sb = updateSetWhere(tableName, columns, Conditions.empty());
        appendCtidIn(tableName, conditions, limit.get(), sb);
        return sb.toString();
    }

    @Override
    public String formatDeleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName, String shardNumber, Optional<Integer> limit) {
        Conditions shardCondition = Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber));
        StringBuilder sb = new StringBuilder("DELETE");
        appendFromTable(tableName, sb);
        if (limit.isPresent()) {
            appendCtidIn(tableName, shardCondition, limit.get(), sb);
        } else {
            appendWhereCondition(shardCondition, sb);
        }
        return sb.toString();
    }

    private void appendCtidIn(String tableName, Conditions conditions, int limit, StringBuilder sb) {
        sb.append(" WHERE ctid IN (SELECT ctid");
        appendFromTable(tableName, sb);
        appendWhereCondition(conditions, sb);
        sb.append(" LIMIT ").append(limit).append(")");
    }

    @Override
    public String formatSelectServerInfo() {
        return "SELECT version()";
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
    @Value("${lordeTia.mirrorTable.index.excludeTypes.postgres:}")
    public void setIndexExcludeTypes(String indexExcludeTypesCsv) {
        super.setIndexExcludeTypes(indexExcludeTypesCsv);
    }

    @Override
    public boolean returnsAffectedRecordsCount() {
        return true;
    }

    @Override
    public Set<String> getUpperCaseReservedWords() {
        return RESERVED_WORD_SET;
    }

    /**
     * Size in bytes of each listed table visible on the search path, indexes and TOAST included.
     */
    @Override
    public String getTableSizes() {
        return "SELECT c.relname AS tableName, pg_total_relation_size(c.oid) AS tableSize "
                + "FROM pg_catalog.pg_class c WHERE c.relkind = 'r' AND pg_catalog.pg_table_is_visible(c.oid) "
                + "AND c.relname IN (:tableNames)";
    }
}
