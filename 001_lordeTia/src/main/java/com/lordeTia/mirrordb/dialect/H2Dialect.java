/*
 * Builds H2-flavoured SQL text for mirror tables: column DDL (add, drop, rename, retype), a
 * one-row existence probe, bulk updates and shard deletes capped with ROWNUM(), plus server
 * version, database path and script-dump queries. The constructor passes back-tick quoting and a
 * capability set to AbstractSqlDialect. Its helpers (quoteField, appendFromTable,
 * appendWhereCondition, updateSetWhere, convert) produce the identifier, clause and type fragments
 * that each method joins together. Identifier, index length and index-excluded type limits come
 * from Spring properties and are returned through the overridden accessors.
 */
package com.lordeTia.mirrordb.dialect;

import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;

public class H2Dialect extends AbstractSqlDialect {

    /**
     * The empty default after the colon lets the placeholder resolve when the property is not set,
     * so injection does not fail at startup.
     */
    @Value("${lordeTia.mirrorTable.maxIdentifierNameLength.h2:}")
    private Integer maxIdentifierNameLength;

    @Value("${lordeTia.mirrorTable.index.excludeTypesMaxLength.h2:}")
    private Integer maxIndexableLength = null;

    public H2Dialect() {
        // Identifiers are quoted with back-ticks. IndexSupport(true, true) marks indexes as
        // supported and as needing removal before an indexed column is dropped, and table size
        // loading is declared unsupported.
        super(new Syntax(Quotes.getBackTick(true)),
                new Capabilities(
                        new IndexSupport(true, true),
                        Capabilities.AddColumnsAtOnce.SUPPORTED,
                        Capabilities.DropColumnsAtOnce.SUPPORTED,
                        Capabilities.DistinctFromOperator.SUPPORTED,
                        Capabilities.TableSizeLoading.NOT_SUPPORTED)
        );
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return DatabaseType.H2;
    }

    @Override
    public String formatTableNameForMeta(String tableName) {
        // Upper-casing matches how H2 stores unquoted identifiers in its metadata, so a lookup for
        // orders searches for ORDERS.
        return tableName.toUpperCase();
    }

    @Override
    public String formatDropIndex(String table, String indexName) {
        // H2 index names are schema-wide, so the statement names only the index.
        return "DROP INDEX " + quoteField(indexName);
    }

    @Override
    public String formatAddColumns(String tableName, List<MirrorColumn> columns, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(quoteField(tableName));
        // All columns go into one parenthesised list, so columns a and b yield ALTER TABLE `t` ADD
        // COLUMN (\n`a` type,\n`b` type) as a single statement.
        sb.append(" ADD COLUMN (\n");

        Iterator<MirrorColumn> iterator = columns.iterator();
        // The iterator advances in step with the index, and the separator is written before every
        // column except the first, so no trailing comma is left.
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sb.append(",\n");
            }

            MirrorColumn col = iterator.next();
            Assert.notNull(col, "Column cannot be null.");
            sb.append(quoteField(col.getName()));
            sb.append(" ");
            sb.append(convert(col, converterOptions));
        }
        sb.append(")");
        return sb.toString();
    }

    // One ALTER TABLE statement per dropped column.
    @Override
    public String formatDeleteColumns(String tableName, List<MirrorColumn> columns) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        // The prefix is built once and repeated, so columns a and b give two ;-terminated
        // statements: ALTER TABLE `t` DROP COLUMN `a`; followed by the same for `b`.
        String sqlPrefix = "ALTER TABLE " + quoteField(tableName) + " DROP COLUMN ";
        StringBuilder sb = new StringBuilder();
        Iterator<MirrorColumn> iterator = columns.iterator();
        for (int i = 0; i < columns.size(); i++) {
            MirrorColumn col = iterator.next();
            sb.append(sqlPrefix)
                    .append(quoteField(col.getName()))
                    .append(";\n");
        }

        return sb.toString();
    }

    @Override
    public String formatRenameColumn(String tableName, MirrorColumn columnToRename, MirrorColumn renamedColumn, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.notNull(columnToRename, "Column to rename cannot be null.");
        Assert.notNull(renamedColumn, "Renamed column cannot be null.");

        // Only the two names are used; the column's type is not part of this statement.
        return "ALTER TABLE " +
                quoteTableName(tableName) +
                " ALTER COLUMN " +
                quoteField(columnToRename.getName()) +
                " RENAME TO " +
                quoteField(renamedColumn.getName());
    }

    @Override
    public String formatUpdateColumn(String tableName, MirrorColumn column, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.notNull(column, "Columns cannot be null or empty list.");

        return "ALTER TABLE " +
                quoteTableName(tableName) +
                " ALTER COLUMN " +
                quoteField(column.getName()) +
                " " +
                convert(column, converterOptions);
    }

    @Override
    public String formatRowExists(String tableName, Conditions conditions) {

        // SELECT 1 with a ROWNUM() cap of one lets the caller test existence without fetching
        // data, and trim removes any whitespace the helpers leave.
        StringBuilder sb = new StringBuilder("SELECT 1");
        appendFromTable(tableName, sb);

        // With conditions, appendWhereCondition has already opened the WHERE clause, so the cap
        // joins it with AND; otherwise the cap opens WHERE itself.
        if (conditions != null && !conditions.isEmpty()) {
            appendWhereCondition(conditions, sb);
            sb.append(" AND ROWNUM() <= 1");
        } else {
            sb.append(" WHERE ROWNUM() <= 1");
        }

        return sb.toString().trim();
    }

    @Override
    public String formatBulkUpdateData(String tableName, MirrorColumns columns, SysColumns sysColumns, Conditions conditions, Optional<Integer> limit) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");

        StringBuilder sb = updateSetWhere(tableName, columns, conditions);

        // The row cap is ROWNUM() <= n. It opens WHERE when there are no conditions and joins with
        // AND otherwise, e.g. limit 500 with no conditions ends the statement with WHERE ROWNUM()
        // <= 500.
        limit.ifPresent(it -> {
            if (conditions.isEmpty()) {
                sb.append(" WHERE ");
            } else {
                sb.append(" AND ");
            }
            sb.append("ROWNUM() <= ").append(it);
        });

        return sb.toString();
    }

    @Override
    public String formatSelectServerInfo() {
        return "SELECT H2VERSION()";
    }

    @Override
    public Integer getMaxIdentifierNameLengthInCharacters() {
        return maxIdentifierNameLength;
    }

    @Override
    @Value("${lordeTia.mirrorTable.index.excludeTypes.h2:}")
    public void setIndexExcludeTypes(String indexExcludeTypesCsv) {
        super.setIndexExcludeTypes(indexExcludeTypesCsv);
    }

    @Override
    protected Integer getMaxIndexableLength() {
        return maxIndexableLength;
    }

    @Override
    public boolean returnsAffectedRecordsCount() {
        return true;
    }

    @Override
    public String formatDeleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName, String shardNumber, Optional<Integer> limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE");
        appendFromTable(tableName, sb);
        // The shard filter is a single equality on the quoted shard column, so a WHERE clause is
        // always present and the optional cap below can be appended with AND.
        appendWhereCondition(
                Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)),
                sb
        );
        limit.ifPresent(it -> sb.append(" AND ROWNUM() <= ").append(it));

        return sb.toString();
    }

    @Override
    public Optional<String> databasePath() {
        return Optional.of("SELECT DATABASE_PATH() FROM DUAL");
    }

    @Override
    public Optional<String> dump(String path) {
        // single quotes are doubled to keep the path inside the string literal
        String escapedPath = path == null ? null : path.replace("'", "''");
        // The script is written to the file at the escaped path in UTF-8; a null path is
        // concatenated as the text null.
        return Optional.of("SCRIPT SIMPLE COLUMNS TO '" + escapedPath + "' CHARSET 'UTF-8'");
    }

}
