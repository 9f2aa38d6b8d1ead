/*
 * Builds SQL Server SQL text for mirror tables. Paged selects and batched copies wrap the source
 * query in a CTE that numbers rows with ROW_NUMBER(), then select a row-number range from it,
 * while capped deletes and updates use a TOP(n) CTE as their target. Column DDL uses
 * comma-separated ALTER TABLE lists, renames go through sp_rename, and table sizes are summed from
 * sys catalog views. Quoting, projection, condition and type fragments come from
 * AbstractSqlDialect helpers. The schema falls back to dbo, and length limits are injected from
 * Spring properties.
 */
package com.lordeTia.mirrordb.dialect;

import com.aspectworks.awf.page.PageInfo;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaOrderedFilter;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusable;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusableImpl;
import com.lordeTia.mirrordb.dialect.like.SqlServerLikeOperator;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;

import java.sql.JDBCType;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class MsSqlDialect extends AbstractSqlDialect {
    /**
     * The empty default lets the placeholder resolve when the mssql property is not set.
     */
    @Value("${lordeTia.mirrorTable.maxIdentifierNameLength.mssql:}")
    private Integer maxIdentifierNameLength;

    @Value("${lordeTia.mirrorTable.index.excludeTypesMaxLength.mssql:}")
    private Integer maxIndexableColumnLength;

    public MsSqlDialect() {
        // Identifiers are bracket-quoted, LIKE goes through the SQL Server operator, and counts
        // use COUNT_BIG, which returns bigint so counts on large tables do not overflow an int.
        super(new Syntax(
                        Quotes.getBrackets(true),
                        new SqlServerLikeOperator(),
                        new Syntax.CountClause("COUNT_BIG")),
                new Capabilities(
                        new IndexSupport(true, true),
                        Capabilities.AddColumnsAtOnce.SUPPORTED,
                        Capabilities.DropColumnsAtOnce.SUPPORTED)
        );
    }

    @Override
    protected String getSchema() {
        // Read on each call from mirror.jdbc.schema, falling back to dbo when the key is absent.
        return dynamicDatabaseProperties.getProperty("mirror.jdbc.schema", "dbo");
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return DatabaseType.MSSQL;
    }

    /**
     * Writes each order-by column quoted, with ASC or DESC taken from getAscendingAt(i), separated
     * by a comma and newline. For [name, id] with ascending true then false it emits [name]
     * ASC,\n[id] DESC. An empty entry fails the assertion.
     */
    private void formatOrderBy(StringBuilder sb, LordeTiaOrderedFilter filter) {
        String[] orderBy = filter.getOrderBy();
        for (int i = 0; i < filter.getOrderBy().length; i++) {
            Assert.hasLength(orderBy[i], "Order by cannot be null or empty string.");
            if (i != 0) {
                sb.append(",\n");
            }

            sb.append(quoteField(orderBy[i]));

            if (filter.getAscendingAt(i)) {
                sb.append(" ASC");
            } else {
                sb.append(" DESC");
            }
        }
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter) {
        // Delegates with a null projection and empty conditions, so only the filter's ordering and
        // paging apply.
        return formatSelectData(tableName, filter, null, Conditions.empty());
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns,
                                   Conditions conditions) {
        StringBuilder whereCondition = new StringBuilder();
        // A newline separates the FROM clause from the WHERE text only when there are conditions
        // to write.
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append("\n");
        }
        appendWhereCondition(conditions, whereCondition);
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns,
                                   ConditionGroup conditions) {
        // The group is rendered by filterConditionToWhereClause, and the WHERE keyword and
        // trailing newline are added only for a non-empty group.
        StringBuilder whereCondition = new StringBuilder();
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append(" WHERE ");
            whereCondition.append(filterConditionToWhereClause.parseConditionGroup(conditions));
            whereCondition.append('\n');
        }
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    /**
     * The filtered rows are numbered in a CTE named results, and the outer query keeps one page of
     * them by rowNo. ROW_NUMBER() requires an ORDER BY, so when the filter gives no ordering the
     * created-on audit column is used.
     */
    private String formatSelectDataInternal(String tableName, LordeTiaOrderedFilter filter,
                                            List<String> projectionColumns, String whereCondition) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        StringBuilder sb = new StringBuilder();
        sb.append("WITH results AS (");
        sb.append("SELECT rowNo = ROW_NUMBER() OVER (ORDER BY ");
        String[] orderBy = filter.getOrderBy();
        if (orderBy == null || orderBy.length == 0) {
            sb.append(quoteField(getAuditColumns().getCreatedOnColumnName())).append(" ASC");
        } else {
            formatOrderBy(sb, filter);
        }
        sb.append("), ");
        appendProjection(sb, projectionColumns);
        sb.append(" FROM ").append(quoteTableName(tableName));
        if (StringUtils.hasLength(whereCondition)) {
            sb.append(whereCondition);
        }

        sb.append(")\n");
        sb.append("SELECT ");
        // The same projection is repeated in the outer select, which reads from results instead of
        // the table.
        appendProjection(sb, projectionColumns);
        sb.append(" FROM results");

        PageInfo pageInfo = filter.getPageInfo();
        if (pageInfo != null) {
            // Both values must be at least 1. Page 3 of size 20 gives offset 40 and keeps rowNo 41
            // through 60, written as WHERE rowNo > 40 AND rowNo <= (60).
            Assert.isTrue(filter.getPageInfo().getPageNumber() > 0, "Page number must be greater than 0.");
            Assert.isTrue(filter.getPageInfo().getPageSize() > 0, "Page size must be greater than 0.");
            int offset = (pageInfo.getPageNumber() - 1) * pageInfo.getPageSize();
            int limit = pageInfo.getPageSize();

            sb.append(" WHERE rowNo > ");
            sb.append(offset);
            sb.append(" AND rowNo <= (");
            sb.append(limit + offset);
            sb.append(")");
        }

        // Ordering by rowNo returns the page in the same order the window function numbered it.
        appendOrderBy(List.of("rowNo"), OrderBy.ASC, sb);
        return sb.toString();
    }

    @Override
    public String formatAddColumns(String tableName, List<MirrorColumn> columns, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(quoteTableName(tableName));
        sb.append("\n");
        // SQL Server takes ADD followed by a comma-separated column list with no COLUMN keyword or
        // parentheses, so all columns are added in one statement.
        sb.append("ADD ");

        Iterator<MirrorColumn> iterator = columns.iterator();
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

        return sb.toString();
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
    public String formatDeleteColumns(String tableName, List<MirrorColumn> columns) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(quoteTableName(tableName));
        sb.append("\n");

        // A single DROP COLUMN is followed by every name separated by commas, giving one statement
        // for all columns.
        sb.append("DROP COLUMN ");
        Iterator<MirrorColumn> iterator = columns.iterator();
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sb.append(",\n");
            }

            MirrorColumn col = iterator.next();
            sb.append(quoteField(col.getName()));
        }

        return sb.toString();
    }

    @Override
    public String formatRenameColumn(String tableName, MirrorColumn columnToRename, MirrorColumn renamedColumn, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.notNull(columnToRename, "Column to rename cannot be null.");
        Assert.notNull(renamedColumn, "Renamed column cannot be null.");

        // sp_rename takes the old column qualified by the quoted table name, the new bare column
        // name, and 'COLUMN' as the object type. With quoted table Q and columns a to b it emits
        // EXEC sp_rename 'Q.a', 'b', 'COLUMN'.
        return "EXEC sp_rename '" + quoteTableName(tableName) + "." + columnToRename.getName() + "', '" + renamedColumn.getName() + "', 'COLUMN'";
    }

    @Override
    public String formatRenameTable(String tableName, String newTableName) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.hasLength(newTableName, "New table name cannot be null or empty string");
        // The new name is passed bare because sp_rename expects a plain name rather than a quoted
        // or qualified one.
        return "EXEC sp_rename '" + quoteTableName(tableName) + "', '" + newTableName + "'";
    }

    @Override
    public String formatSelectServerInfo() {
        return "SELECT @@VERSION";
    }

    @Override
    public Integer getMaxIdentifierNameLengthInCharacters() {
        return maxIdentifierNameLength;
    }

    @Override
    @Value("${lordeTia.mirrorTable.index.excludeTypes.mssql:}")
    public void setIndexExcludeTypes(String indexExcludeTypesCsv) {
        super.setIndexExcludeTypes(indexExcludeTypesCsv);
    }

    @Override
    protected Integer getMaxIndexableLength() {
        return maxIndexableColumnLength;
    }

    @Override
    public boolean returnsAffectedRecordsCount() {
        return true;
    }

    @Override
    public CopyFromTableToTableReusable copyFromTableToTable(String sourceTable, String targetTable,
                                                             MirrorColumns mirrorColumns, Conditions conditions,
                                                             List<String> orderByColumnNames,
                                                             Optional<Integer> batchSize) {
        StringBuilder sb = new StringBuilder();
        // Rows of the source are numbered in a CTE named tmp, then inserted into the target as
        // INSERT INTO ... SELECT columns FROM tmp.
        appendWithRowNumber(sb, "tmp", sourceTable, mirrorColumns.getColumnNames(), conditions, orderByColumnNames);
        appendInsertIntoTable(targetTable, mirrorColumns, sb);
        appendSelect(mirrorColumns.getColumnNames(), sb);
        sb.append(" FROM tmp");
        // row number bounds are left as format placeholders
        batchSize.ifPresent(it -> sb.append(" WHERE mirror_RowNum > %s AND mirror_RowNum <= %s"));
        // Without a batch size no range filter is added, so the statement copies every matching
        // row at once. The string and the batch size are passed together to
        // CopyFromTableToTableReusableImpl.fromTo.
        return CopyFromTableToTableReusableImpl.fromTo(sb.toString(), batchSize);
    }

    private void appendWithRowNumber(StringBuilder sb, String asTable, String fromTable, List<String> columns,
                                     Conditions conditions, List<String> orderByColumnNames) {
        sb.append("WITH ").append(asTable).append(" AS (\n");
        appendSelect(columns, sb);
        sb.append(", ROW_NUMBER() OVER (ORDER BY ");
        // ROW_NUMBER() needs an ORDER BY, so (SELECT 1) serves as a constant ordering when no
        // columns are given, which leaves the numbering order unspecified.
        if (orderByColumnNames.isEmpty()) {
            sb.append("(SELECT 1)");
        } else {
            appendCsv(orderByColumnNames, sb, this::quoteField);
        }
        sb.append(") AS mirror_RowNum");
        appendFromTable(fromTable, sb);
        // conditions must not be null here; the WHERE keyword is written before appendConditions
        // adds the predicates.
        if (!conditions.isEmpty()) {
            sb.append(" WHERE ");
            appendConditions(conditions, sb);
        }
        sb.append(")\n");
    }

    @Override
    public JDBCType getJdbcTypeByTypeCode(Integer typeCode) {
        // SQL Server's DATETIMEOFFSET type code is mapped to TIMESTAMP
        if (typeCode == -155) {
            return JDBCType.TIMESTAMP;
        }
        return JDBCType.valueOf(typeCode);
    }

    @Override
    public String formatRowExists(String tableName, Conditions conditions) {
        // TOP(1) caps the probe at one row, and the WHERE text comes from appendWhereCondition.
        StringBuilder sb = new StringBuilder("SELECT TOP(1) 1");
        appendFromTable(tableName, sb);
        appendWhereCondition(conditions, sb);

        return sb.toString().trim();
    }

    @Override
    public String formatDeleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName, String shardNumber, Optional<Integer> limit) {
        // With a limit, a CTE selects the first n sys-id values of the shard's rows and DELETE
        // FROM cte removes those underlying rows, so limit 1000 removes up to 1000 rows per call.
        // Without a limit, a plain DELETE with the shard equality removes them all.
        return limit.map(it -> {
            StringBuilder sb = new StringBuilder();
            sb.append("WITH ").append("cte").append(" AS (SELECT TOP(").append(limit.get()).append(") ");
            sb.append(quoteField(sysColumns.getSysIdColumnName()));
            appendFromTable(tableName, sb);
            appendWhereCondition(
                    Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)),
                    sb
            );
            sb.append(")");
            sb.append("\n");
            sb.append("DELETE FROM cte");
            return sb.toString();
        }).orElseGet(() -> {
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE");
            appendFromTable(tableName, sb);
            appendWhereCondition(
                    Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)),
                    sb
            );

            return sb.toString();
        });
    }

    @Override
    public String formatBulkUpdateData(String tableName, MirrorColumns columns, SysColumns sysColumns, Conditions conditions, Optional<Integer> limit) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");

        StringBuilder sb = new StringBuilder();

        // A capped update targets a TOP(n) CTE holding the columns to change, so at most n
        // matching rows are updated. Without a limit, the superclass builds the statement with an
        // empty limit.
        if (limit.isPresent()) {
            sb.append("WITH ").append("cte").append(" AS (SELECT TOP(").append(limit.get()).append(") ");
            appendProjection(sb, columns.getColumnNames());
            appendFromTable(tableName, sb);
            appendWhereCondition(conditions, sb);
            sb.append(") ");

            sb.append("UPDATE cte SET ");
            // Each column is set from a named parameter with the same name, e.g. [status] =
            // :status.
            appendCsv(columns, sb, (MirrorColumn col) -> sb.append(quoteField(col.getName())).append(" = :").append(col.getName()));

            return sb.toString();
        } else {
            return super.formatBulkUpdateData(tableName, columns, sysColumns, conditions, Optional.empty());
        }
    }

    @Override
    public String getTableSizes() {
        // total_pages counts 8 KB pages, so the sum times 8 * 1024 gives bytes; 10 pages give
        // 81920. Rows from every partition and allocation unit are summed for each table named in
        // the :tableNames list.
        return "SELECT t.NAME AS tableName, " +
                "SUM(a.total_pages) * 8 * 1024 AS tableSize " +
               "FROM sys.tables t " +
               "INNER JOIN sys.partitions p ON t.object_id = p.OBJECT_ID " +
               "INNER JOIN sys.allocation_units a ON p.partition_id = a.container_id " +
               "WHERE t.NAME IN (:tableNames) " +
               "GROUP BY t.NAME";
    }
}
