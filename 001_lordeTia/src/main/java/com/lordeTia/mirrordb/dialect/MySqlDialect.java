/*
 * Builds MySQL-specific SQL text for the shared dialect base: column renames, index and
 * unique-constraint drops, index creation, and server version and table size queries. The
 * constructor fixes backtick quoting with identifiers always quoted, a LIKE operator whose ESCAPE
 * clause doubles the backslash, and capability flags for multi-column ADD/DROP and null-safe
 * equality. Two limits and the index exclusion list come from configuration properties whose empty
 * default leaves them unset. formatAddIndex reads the indexable-length limit to decide whether to
 * add prefix lengths.
 */
package com.lordeTia.mirrordb.dialect;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.dialect.like.AnsiLikeOperator;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;

public class MySqlDialect extends AbstractSqlDialect {

    /**
     * Returned as-is by getMaxIdentifierNameLengthInCharacters, and stays null when the property
     * is absent.
     */
    @Value("${lordeTia.mirrorTable.maxIdentifierNameLength.mysql:}")
    private Integer maxIdentifierNameLength;

    /**
     * When this is null, formatAddIndex never adds a prefix length to an indexed column.
     */
    @Value("${lordeTia.mirrorTable.index.excludeTypesMaxLength.mysql:}")
    private Integer maxIndexableColumnLength;

    public MySqlDialect() {
        super(new Syntax(Quotes.getBackTick(true), new AnsiLikeOperator(true)),
                new Capabilities(new IndexSupport(true, false),
                        Capabilities.AddColumnsAtOnce.SUPPORTED, Capabilities.DropColumnsAtOnce.SUPPORTED,
                        Capabilities.NullSafeEqualsToOperator.SUPPORTED));
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return DatabaseType.MYSQL;
    }

    @Override
    public String formatRenameColumn(final String tableName,
                                     final MirrorColumn columnToRename,
                                     final MirrorColumn renamedColumn,
                                     final DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.notNull(columnToRename, "Column to rename cannot be null.");
        Assert.notNull(renamedColumn, "Renamed column cannot be null.");

        // MySQL's CHANGE clause needs the old name, the new name and a full column definition, so
        // the renamed column's type is converted and appended. Renaming a to b gives ALTER TABLE,
        // the quoted table, CHANGE `a` `b`, then the converted type.
        return "ALTER TABLE " + quoteTableName(tableName)
                + " CHANGE " + quoteField(columnToRename.getName()) + " " + quoteField(renamedColumn.getName()) + " "
                + convert(renamedColumn, converterOptions);
    }

    @Override
    public String formatDropUniqueConstraint(final String table, final UniqueConstraintName uniqueConstraintName) {
        // MySQL drops a unique constraint through its backing index, so this uses the same DROP
        // INDEX form as formatDropIndex.
        return "ALTER TABLE " + quoteTableName(table)
                + " DROP INDEX " + uniqueConstraintName;
    }

    @Override
    public String formatAddIndex(final String table, final String indexName, final List<String> columns, final ColumnsFromDb columnsFromDb) {
        final StringBuilder sql = new StringBuilder();
        sql.append("CREATE INDEX ").append(quoteField(indexName)).append(" ON ").append(quoteTableName(table)).append("(");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(quoteField(columns.get(i)));

            // A column missing from the metadata gets no prefix. With a limit of 255, a column
            // whose max length is 1000 is written as `col`(255), so only its first 255 characters
            // are indexed.
            final ColumnFromDb columnFromDb = columnsFromDb.findByName(columns.get(i));
            if (columnFromDb != null && getMaxIndexableLength() != null
                    && columnFromDb.getMaxLength() > getMaxIndexableLength()) {
                sql.append("(").append(getMaxIndexableLength()).append(")");
            }
        }
        sql.append(")");
        return sql.toString();
    }

    @Override
    public String formatDropIndex(final String table, final String indexName) {
        return "ALTER TABLE " + quoteTableName(table) + " DROP INDEX " + quoteField(indexName);
    }

    @Override
    public String formatSelectServerInfo() {
        // Returns one name/value row for each server variable whose name starts with version.
        return "SHOW VARIABLES LIKE 'version%';";
    }

    @Override
    public Integer getMaxIdentifierNameLengthInCharacters() {
        return maxIdentifierNameLength;
    }

    @Override
    protected Integer getMaxIndexableLength() {
        return maxIndexableColumnLength;
    }

    /**
     * Overridden only so that the MySQL-specific property is injected; the base class parses the
     * comma-separated list.
     */
    @Override
    @Value("${lordeTia.mirrorTable.index.excludeTypes.mysql:}")
    public void setIndexExcludeTypes(String indexExcludeTypesCsv) {
        super.setIndexExcludeTypes(indexExcludeTypesCsv);
    }

    @Override
    public boolean returnsAffectedRecordsCount() {
        return true;
    }

    @Override
    public String getTableSizes() {
        // The :tableNames named parameter must be bound to the collection of table names.
        // tableSize adds the data and index sizes that information_schema reports for each table.
        return "SELECT " + quoteField("table_name") + " AS tableName, (data_length + index_length) AS tableSize "
                + "FROM information_schema.tables WHERE " + quoteField("table_name") + " IN (:tableNames)";
    }
}
