/*
 * Generates SQL text for a warehouse mirror database by overriding the shared dialect base. It
 * covers paged selects, column DDL, table creation and renames, COPY INTO loads, MERGE-based
 * inserts, updates and deletes, duplicate cleanup, shard deletes and bulk updates. Most methods
 * fill a StringBuilder, quote identifiers through the inherited quoteField and quoteTableName, and
 * return the statement without running it. The three MERGE kinds share formatMergeTables, which
 * writes the MERGE header and ON join and can narrow both sides to a sys_id range; each caller
 * then appends its own WHEN clause. Settings come from injected property values and
 * dynamicDatabaseProperties.
 */
package com.lordeTia.mirrordb.dialect;

import com.aspectworks.awf.page.PageInfo;
import com.google.common.collect.ImmutableMap;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.ConditionExpression;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaOrderedFilter;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.mirrordb.CopyIntoColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.StorageAuthenticationDetails;
import com.lordeTia.mirrordb.SysIdRange;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusable;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusableImpl;
import com.lordeTia.mirrordb.dialect.like.SynapseLikeOperator;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dialect.IndexCreatable;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.util.SncDateHelper;

import java.sql.JDBCType;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Fabric Warehouse dialect.
 */
public class FabricWarehouseDialect extends AbstractSqlDialect {

    /**
     * Canonical id column definition; formatCreateTable uses its name to find the sys_id column
     * among the given columns when the create config names none.
     */
    private static final MirrorColumn SYS_ID_MIRROR_COLUMN = MirrorColumn.getIdColumnDefinition();

    /**
     * The empty default leaves this Integer unset when the property is blank, and
     * getMaxIdentifierNameLengthInCharacters returns it unchanged, so callers may receive null.
     */
    @Value("${lordeTia.mirrorTable.maxIdentifierNameLength.synapse:}")
    private Integer maxIdentifierNameLength;

    /**
     * Returned unchanged by getMaxIndexableLength; like the field above, it may be null when the
     * property is blank.
     */
    @Value("${lordeTia.mirrorTable.index.excludeTypesMaxLength.synapse:}")
    private Integer maxIndexableColumnLength;

    /**
     * When true, formatCreateTable appends a CLUSTER BY clause on the sys_id column for
     * non-transient tables; the initializer matches the property default.
     */
    @Value("${lordeTia.mirrorTable.clusterBySysId.fabric_warehouse:true}")
    private boolean clusterBySysId = true;

    /**
     * Injected helper passed to every CopyIntoBuilder to format Date defaults in COPY INTO
     * statements.
     */
    @Autowired
    private SncDateHelper sncDateHelper;

    /**
     * Configures identifier quoting with brackets, the LIKE operator, and COUNT_BIG for row
     * counts. The capability flags tell the shared code that several columns can be added or
     * dropped in one statement, that the merge source is deduplicated before merging, that merges
     * can be split by sys_id ranges, and that table sizes are not loaded.
     */
    public FabricWarehouseDialect() {
        super(new Syntax(Quotes.getBrackets(true), new SynapseLikeOperator(), new Syntax.CountClause("COUNT_BIG")),
                new Capabilities(
                        new IndexSupport(false,false),
                        Capabilities.AddColumnsAtOnce.SUPPORTED,
                        Capabilities.DropColumnsAtOnce.SUPPORTED,
                        Capabilities.SelectMaxLengthsOfColumns.SUPPORTED,
                        Capabilities.DistinctFromOperator.SUPPORTED,
                        Capabilities.MergeSourceDeduplication.BEFORE_MERGE,
                        Capabilities.MergeInSysIdRanges.SUPPORTED,
                        Capabilities.TableSizeLoading.NOT_SUPPORTED));
    }

    @Override
    protected String getSchema() {
        // Schema comes from the dynamic mirror properties and falls back to "dbo" when the key is
        // unset.
        return dynamicDatabaseProperties.getProperty("mirror.jdbc.schema", "dbo");
    }

    @Override
    public String formatCatalogNameForMeta() {
        // The catalog for metadata lookups is the configured warehouse name; there is no default,
        // so an unset key yields whatever the property lookup returns for a missing key.
        return dynamicDatabaseProperties.getProperty("mirror.fabric_warehouse.warehouse");
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return DatabaseType.FABRIC_WAREHOUSE;
    }

    /**
     * Writes one "column direction" pair per filter entry, separated by comma and newline, in
     * filter order. For example, orderBy ["a","b"] with ascending true then false gives quoted a
     * ASC,\n quoted b DESC. A null or empty entry fails the assertion.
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
        // Delegates with no projection list and empty Conditions, so this form produces an
        // unfiltered paged select.
        return formatSelectData(tableName, filter, null, Conditions.empty());
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, Conditions conditions) {
        StringBuilder whereCondition = new StringBuilder();
        // The leading newline separates the table name from the condition text written by the
        // inherited appendWhereCondition; it is only added when conditions are present.
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append("\n");
        }
        appendWhereCondition(conditions, whereCondition);
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns,
            ConditionGroup conditions) {
        StringBuilder whereCondition = new StringBuilder();
        // This variant writes its own WHERE keyword and the text parsed from the group, followed
        // by a newline; a null or empty group leaves the string empty, so no filter is applied.
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append(" WHERE ");
            whereCondition.append(filterConditionToWhereClause.parseConditionGroup(conditions));
            whereCondition.append('\n');
        }
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    /**
     * Pages with ROW_NUMBER inside a CTE named results. The inner select numbers the rows in
     * filter order; the outer select picks a rowNo window and orders the output by rowNo.
     */
    private String formatSelectDataInternal(
            String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, String whereCondition) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        StringBuilder sb = new StringBuilder();
        sb.append("WITH results AS (");
        sb.append("SELECT rowNo = ROW_NUMBER() OVER (ORDER BY ");
        String[] orderBy = filter.getOrderBy();
        // With no filter order, rows are numbered by the created-on audit column ascending, so the
        // ROW_NUMBER window still has an ORDER BY.
        if (orderBy == null || orderBy.length == 0) {
            sb.append(quoteField(getAuditColumns().getCreatedOnColumnName())).append(" ASC");
        } else {
            formatOrderBy(sb, filter);
        }
        sb.append("), ");
        // The projection is written both inside the CTE and in the outer select, so the outer
        // columns are exactly the ones the CTE exposes, besides rowNo.
        appendProjection(sb, projectionColumns);
        sb.append(" FROM ").append(quoteTableName(tableName));
        // hasLength skips an empty condition string, so an absent filter adds nothing between the
        // table name and the closing parenthesis.
        if (StringUtils.hasLength(whereCondition)) {
            sb.append(whereCondition);
        }
        sb.append(")\n");

        sb.append("SELECT ");
        appendProjection(sb, projectionColumns);
        sb.append(" FROM results");
        PageInfo pageInfo = filter.getPageInfo();
        // Without page info, the outer select returns every numbered row.
        if (pageInfo != null) {
            // Pages are 1-based. For page 3 with size 20, the offset is 40 and the clause becomes
            // rowNo BETWEEN 41 AND 60; BETWEEN includes both ends.
            Assert.isTrue(filter.getPageInfo().getPageNumber() > 0, "Page number must be greater than 0.");
            Assert.isTrue(filter.getPageInfo().getPageSize() > 0, "Page size must be greater than 0.");
            int offset = (pageInfo.getPageNumber() - 1) * pageInfo.getPageSize();
            int limit = pageInfo.getPageSize();
            sb.append(" WHERE rowNo BETWEEN ");
            sb.append(offset + 1);
            sb.append(" AND ");
            sb.append(limit + offset);
        }
        // The final ORDER BY rowNo keeps the returned page in the numbered order, because
        // selecting from the CTE alone does not fix the output order.
        appendOrderBy(List.of("rowNo"), OrderBy.ASC, sb);
        return sb.toString();
    }

    @Override
    public String formatAddColumns(String tableName, List<MirrorColumn> columns,
            DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        // Both a null list and an empty list are rejected, since an ADD with no column would not
        // be valid SQL.
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(quoteTableName(tableName));
        sb.append("\n");
        sb.append("ADD ");
        // The loop index only decides where separators go, while the iterator supplies the
        // columns. The result is a single ADD followed by "name type" entries, for example ADD a
        // INT,\n b VARCHAR(10), with types taken from convert and the converter options.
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
    public String formatUpdateColumn(String tableName, MirrorColumn column,
            DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.notNull(column, "Columns cannot be null or empty list.");
        // Emits one ALTER COLUMN with the full type definition from convert, so the column's type
        // is restated in full rather than patched.
        return "ALTER TABLE "
                +quoteTableName(tableName)
                + " ALTER COLUMN "
                + quoteField(column.getName())
                + " "
                + convert(column, converterOptions);
    }

    @Override
    public String formatDeleteColumns(String tableName, List<MirrorColumn> columns) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(quoteTableName(tableName));
        sb.append("\n");
        sb.append("DROP COLUMN ");
        // Like formatAddColumns, this writes one DROP COLUMN keyword followed by a
        // comma-and-newline separated list of quoted names.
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
    public String formatCreateTable(String tableName, MirrorColumns columns, CreateTableConfig createTableConfig) {
        // The sys_id column is taken from the config first. createTableConfig is dereferenced
        // here, so it must not be null.
        MirrorColumn sysIdColumn = createTableConfig.getSysIdColumnName();
        if (sysIdColumn == null && columns != null) {
            // Fall back to looking up the sys_id column among the given columns.
            sysIdColumn = columns.getColumnByOriginalName(SYS_ID_MIRROR_COLUMN.getName());
        }
        // Both the column and the column list are needed before reordering; with either missing,
        // the base statement is built from the columns as given.
        if ((sysIdColumn != null) && (columns != null)) {
            // The sys_id column goes first.
            columns = columns.moveColumnsToTheBeginning(MirrorColumns.of(sysIdColumn));
        }
        // The base class writes the CREATE TABLE text; this method only reorders the columns
        // beforehand and may append a suffix afterwards.
        String sql = super.formatCreateTable(tableName, columns, createTableConfig);
        // The cluster clause needs all three conditions: the flag is on, the table is not
        // transient, and a sys_id column was found. Otherwise the plain base statement is
        // returned.
        if (clusterBySysId && !createTableConfig.isTransient() && sysIdColumn != null) {
            return sql + " WITH (CLUSTER BY (" + quoteField(sysIdColumn.getName()) + "))";
        }
        return sql;
    }

    @Override
    public String formatRenameColumn(String tableName,
                                     MirrorColumn columnToRename,
                                     MirrorColumn renamedColumn, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.notNull(columnToRename, "Column to rename cannot be null.");
        Assert.notNull(renamedColumn, "Renamed column cannot be null.");
        // sp_rename takes the old name as quoted table.column inside a string literal, and the new
        // name bare, because it uses the new name text as given; 'COLUMN' tells it to rename a
        // column.
        return "EXEC sp_rename '"
                + quoteTableName(tableName) + "." + quoteField(columnToRename.getName())
                + "', '" + renamedColumn.getName()
                + "', 'COLUMN'";
    }

    @Override
    public String formatRenameTable(String tableName, String newTableName) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.hasLength(newTableName, "New table name cannot be null or empty string");
        // Same sp_rename form for tables: the quoted current name and the bare new name, with no
        // object type argument.
        return "EXEC sp_rename '" + quoteTableName(tableName) + "', '" + newTableName+"'";
    }

    @Override
    public String formatSelectServerInfo() {
        // Returns one concatenated text value describing the server. The productversion prefix is
        // matched to a release-year label, with '10.0%' and '10.5%' kept apart so both releases of
        // that major version are told apart. The EngineEdition code is mapped to a label, falling
        // back to the raw code. Edition, update reference and build are appended as name=value
        // pairs.
        return "SELECT CONCAT(\n"
                + "'SQL Server ',\n"
                + "(\n"
                + "CASE\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '8%'    THEN '2000'\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '9%'    THEN '2005'\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '10.0%' THEN '2008'\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '10.5%' THEN '2008 R2'\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '11%'   THEN '2012'\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '12%'   THEN '2014'\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '13%'   THEN '2016'\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '14%'   THEN '2017'\n"
                + "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '15%'   THEN '2019'\n"
                + " ELSE ''\n"
                + " END\n"
                + " ),\n"
                + " ', ProductVersion=',\n"
                + "CONVERT(VARCHAR(max), SERVERPROPERTY('ProductVersion')),\n"
                + "', EngineEdition=',\n"
                + "(\n"
                + "CASE CONVERT(VARCHAR(max), SERVERPROPERTY('EngineEdition'))\n"
                + "WHEN  1 THEN 'Personal or Desktop Engine'\n"
                + "WHEN  2 THEN 'Standard'\n"
                + "WHEN  3 THEN 'Enterprise'\n"
                + "WHEN  4 THEN 'Express'\n"
                + "WHEN  5 THEN 'SQL Database'\n"
                + "WHEN  6 THEN 'Microsoft Azure Synapse Analytics'\n"
                + "WHEN  8 THEN 'Azure SQL Managed Instance'\n"
                + "WHEN  9 THEN 'Azure SQL Edge'\n"
                + "WHEN 11 THEN 'Azure Synapse serverless SQL pool'\n"
                + "ELSE CONVERT(VARCHAR(max), SERVERPROPERTY('EngineEdition'))\n"
                + "END\n"
                + "),\n"
                + "', Edition=',\n"
                + "CONVERT(VARCHAR(max), SERVERPROPERTY('Edition')),\n"
                + "', ProductUpdateReference=',\n"
                + "CONVERT(VARCHAR(max), SERVERPROPERTY('ProductUpdateReference')),\n"
                + "', ProductBuild=',\n"
                + "CONVERT(VARCHAR(max), SERVERPROPERTY('ProductBuild'))\n"
                + ");";
    }

    @Override
    public Integer getMaxIdentifierNameLengthInCharacters() {
        // Returns the injected setting unchanged, including null when the property is blank.
        return maxIdentifierNameLength;
    }

    /**
     * Binds the mssql-named property to the inherited setter, so this dialect reads its index
     * exclusion types from that key.
     */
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
        // Reports that executed statements return an affected-row count that callers can read.
        return true;
    }

    @Override
    public CopyFromTableToTableReusable copyFromTableToTable(String sourceTable, String targetTable,
            MirrorColumns mirrorColumns, Conditions conditions, List<String> orderByColumnNames,
            Optional<Integer> batchSize) {
        // Builds WITH tmp (numbered source rows), then INSERT INTO target with the mirror columns,
        // then SELECT those columns FROM tmp.
        StringBuilder sb = new StringBuilder();
        appendWithRowNumber(sb, "tmp", sourceTable, mirrorColumns.getColumnNames(), conditions, orderByColumnNames);
        appendInsertIntoTable(targetTable, mirrorColumns, sb);
        appendSelect(mirrorColumns.getColumnNames(), sb);
        sb.append(" FROM tmp");
        // With a batch size, the text keeps two %s placeholders for mirror_RowNum bounds and
        // passes them with batchSize to fromTo. Because the lower bound is exclusive and the upper
        // bound inclusive, consecutive pairs such as 0–1000 and 1000–2000 cover each row number
        // once.
        batchSize.ifPresent(it -> sb.append(" WHERE mirror_RowNum > %s AND mirror_RowNum <= %s"));
        return CopyFromTableToTableReusableImpl.fromTo(sb.toString(), batchSize);
    }

    /**
     * Writes "WITH alias AS (SELECT cols, ROW_NUMBER() ... AS mirror_RowNum FROM table [WHERE
     * ...])". Both orderByColumnNames and conditions must be non-null because isEmpty is called on
     * each.
     */
    private void appendWithRowNumber(StringBuilder sb, String asTable, String fromTable, List<String> columns,
            Conditions conditions, List<String> orderByColumnNames) {
        sb.append("WITH ").append(asTable).append(" AS (\n");
        appendSelect(columns, sb);
        sb.append(", ROW_NUMBER() OVER (ORDER BY ");
        // ROW_NUMBER needs an ORDER BY, so (SELECT 1) supplies a constant when there are no order
        // columns; the numbering is then in no defined order.
        if (orderByColumnNames.isEmpty()) {
            sb.append("(SELECT 1)");
        } else {
            appendCsv(orderByColumnNames, sb, this::quoteField);
        }
        sb.append(") AS mirror_RowNum");
        appendFromTable(fromTable, sb);
        if (!conditions.isEmpty()) {
            sb.append(" WHERE ");
            appendConditions(conditions, sb);
        }
        sb.append(")\n");
    }

    @Override
    public String formatCreatePrimaryKey(String table, String column) {
        // NONCLUSTERED and NOT ENFORCED mean the key is recorded as metadata but not checked, so
        // duplicate values are not rejected by the database.
        return "ALTER TABLE " + quoteTableName(table) + " ADD PRIMARY KEY NONCLUSTERED (" + quoteField(column) + ") NOT ENFORCED";
    }

    @Override
    public IndexCreatable canCreateIndex(List<String> indexColumns, ColumnsFromDb columnsFromDb) {
        // Reports that the database has no index support; the two index formatters below throw
        // rather than return SQL.
        return new IndexCreatable(IndexCreatable.DbSupportsIndexes.NO);
    }

    @Override
    public String formatAddIndex(String table, String indexName, List<String> columns, ColumnsFromDb columnsFromDb) {
        throw new DatabaseDoesNotSupportIndexes();
    }

    @Override
    public String formatDropIndex(String table, String indexName) {
        throw new DatabaseDoesNotSupportIndexes();
    }

    @Override
    public String formatAddUniqueConstraint(String table, String column, UniqueConstraintName uniqueConstraintName) {
        // The constraint name is inserted through its toString without quoting. Like the primary
        // key, the unique constraint is NONCLUSTERED and NOT ENFORCED, so it is declared but not
        // checked.
        return "ALTER TABLE " + quoteTableName(table) + " ADD CONSTRAINT"
                + " " + uniqueConstraintName + " UNIQUE NONCLUSTERED (" + quoteField(column) + ") NOT ENFORCED";
    }

    @Override
    public String copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns,
            ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
        // A new builder is made per call, with this dialect's quoting methods and the injected
        // date helper, so it quotes exactly as the rest of this dialect does.
        return new CopyIntoBuilder(this::quoteField, this::quoteTableName, sncDateHelper)
                .build(sourceFile, targetTable, copyIntoColumns, additionalColumns, storageAuthenticationDetails);
    }

    /**
     * Builds a COPY INTO statement that loads CSV data into a table.
     */
    public static class CopyIntoBuilder {

        /**
         * Formats Date values for additional-column defaults in UTC.
         */
        private final SncDateHelper sncDateHelper;
        private final Function<String, String> quoteTableName;
        private final Function<String, String> quoteField;

        /**
         * Note the parameter order: the field quoter comes first and the table quoter second.
         */
        public CopyIntoBuilder(Function<String, String> quoteField, Function<String, String> quoteTableName,
                SncDateHelper sncDateHelper) {
            this.quoteField = quoteField;
            this.sncDateHelper = sncDateHelper;
            this.quoteTableName = quoteTableName;
        }

        /**
         * Produces COPY INTO table (entries) FROM 'source' WITH (...). For example, file columns a
         * at position 1 and b at position 3, plus an additional column c, give (a 1, b 3, c
         * default 'value' 10000).
         */
        public String build(
                String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns,
                ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
            StringBuilder sql = new StringBuilder();
            sql.append("COPY INTO ").append(quoteTableName.apply(targetTable));
            sql.append(" (");
            DialectUtils.appendCsv(sql, copyIntoColumns.getColumnNames(), columnName -> {
                sql.append(quoteField.apply(columnName));
                // Each target column must map to a position in the file; a missing mapping throws
                // LordeTiaException naming the column, and the partial SQL is discarded.
                Integer idxInFile = copyIntoColumns.getIdxInFile(columnName);
                if (idxInFile == null) {
                    throw new LordeTiaException("Column not found in a file: " + columnName);
                }
                sql.append(" ").append(idxInFile);
            });
            // The file-column list is written without a trailing separator, so a comma is added
            // only when additional columns follow.
            if (!additionalColumns.isEmpty()) {
                sql.append(", ");
            }
            // The holder lets the lambda update the counter. Each additional column takes the
            // current value and then lowers it by one: 10000, 9999, 9998, in the ImmutableMap's
            // insertion order.
            ObjectHolder<Integer> additionalColumnPositionInCsv = new ObjectHolder<>(10000); // Additional columns get positions counting down from 10000.
            DialectUtils.appendCsv(sql, additionalColumns.entrySet(), e -> {
                sql.append(quoteField.apply(e.getKey())).append(" default ");
                // A Date is formatted in UTC and a String is copied verbatim, each inside single
                // quotes; any other value type throws IllegalArgumentException.
                if (e.getValue() instanceof Date date) {
                    sql.append("'").append(sncDateHelper.formatDate(date, TimeZone.getTimeZone("UTC"))).append("'");
                } else if (e.getValue() instanceof String) {
                    sql.append("'").append(e.getValue()).append("'");
                } else {
                    throw new IllegalArgumentException("Only java.util.Date objects are supported in 'additionalColumns' parameter.");
                }
                sql.append(" ").append(additionalColumnPositionInCsv.getValue());
                additionalColumnPositionInCsv.setValue(additionalColumnPositionInCsv.getValue() - 1);
            });
            sql.append(")");
            sql.append(" FROM '").append(sourceFile).append("'");
            // FIRSTROW = 2 skips the header line. Fields are comma separated, and double quotes
            // enclose quoted values.
            sql.append(" WITH (FIRSTROW = 2, FILE_TYPE = 'CSV', FIELDQUOTE = '\"', FIELDTERMINATOR=',')");
            return sql.toString();
        }
    }

    @Override
    public String copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns,
            ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
        String prefix = sourceFilePrefix;
        // A trailing * turns the prefix into a wildcard, so one COPY INTO loads every matching
        // file; for example, "exports/part_" becomes "exports/part_*". A prefix that already ends
        // in * is kept as is.
        if (!sourceFilePrefix.endsWith("*")) {
            prefix = prefix + "*";
        }
        return copyIntoFromSingleFile(prefix, targetTable, copyIntoColumns, additionalColumns, storageAuthenticationDetails);
    }

    /**
     * Writes the quoted column names as a comma-separated list.
     */
    private void appendColumns(StringBuilder sql, List<String> columns) {
        DialectUtils.appendCsv(sql, columns, column -> sql.append(quoteField(column)));
    }

    @Override
    public String formatInsertRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns,
            SysColumnsList sysColumnsList, ConditionExpression notMatchedConditions) {
        // Delegates with SysIdRange.ALL, so the whole source and target tables take part in the
        // merge.
        return formatInsertRecordsFrom(sourceTable, targetTable, mirrorColumns, sysColumnsList, notMatchedConditions, SysIdRange.ALL);
    }

    @Override
    public String formatInsertRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns,
            SysColumnsList sysColumnsList, ConditionExpression notMatchedConditions, SysIdRange sysIdRange) {
        // Appends WHEN NOT MATCHED [AND conditions] THEN INSERT (cols) values (source.cols) to the
        // shared MERGE header. The conditions' fields are prefixed with the source alias.
        List<String> columnNames = mirrorColumns.getColumnNames();
        StringBuilder sql = formatMergeTables(sourceTable, targetTable, sysColumnsList, sysIdRange);
        sql.append("WHEN not matched");
        if (notMatchedConditions != null && !notMatchedConditions.isEmpty()) {
            sql.append(" AND ");
            appendConditionsAndAddTableNameToFields(notMatchedConditions, "source", sql);
        }
        sql.append(" THEN\n");
        sql.append("  INSERT (");
        appendColumns(sql, columnNames);
        sql.append(") values (");
        DialectUtils.appendCsv(sql, columnNames, columnName -> sql.append("source.").append(quoteField(columnName)));
        sql.append(");");
        return sql.toString();
    }

    @Override
    public String formatUpdateRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns,
            Set<MirrorColumn> mirrorColumnsNotToUpdate, SysColumnsList sysColumnsList,
            ConditionExpression matchedConditions) {
        // Delegates with SysIdRange.ALL, covering all rows.
        return formatUpdateRecordsFrom(sourceTable, targetTable, mirrorColumns, mirrorColumnsNotToUpdate, sysColumnsList, matchedConditions, SysIdRange.ALL);
    }

    @Override
    public String formatUpdateRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Set<MirrorColumn> mirrorColumnsNotToUpdate,
            SysColumnsList sysColumnsList, ConditionExpression matchedConditions, SysIdRange sysIdRange) {
        List<String> columnNames = mirrorColumns.getColumnNames();
        // Every sys_id column is added to the names to skip besides mirrorColumnsNotToUpdate,
        // because those columns form the ON join and are never assigned in UPDATE SET.
        Set<String> columnNamesToIgnore = mirrorColumnsNotToUpdate.stream().map(MirrorColumn::getName).collect(Collectors.toSet());
        columnNamesToIgnore.addAll(sysColumnsList.getSysIdColumnNames());
        columnNames.removeAll(columnNamesToIgnore);
        StringBuilder sql = formatMergeTables(sourceTable, targetTable, sysColumnsList, sysIdRange);
        // Target rows whose sys_id values match a source row, and that pass the optional
        // source-side conditions, get each remaining column set to the source value: col =
        // source.col.
        sql.append("WHEN matched");
        if (matchedConditions != null && !matchedConditions.isEmpty()) {
            sql.append(" AND ");
            appendConditionsAndAddTableNameToFields(matchedConditions, "source", sql);
        }
        sql.append(" THEN\n");
        sql.append("  UPDATE SET ");
        DialectUtils.appendCsv(sql, columnNames, columnName -> {
            sql.append(quoteField(columnName)).append(" = ");
            sql.append("source.").append(quoteField(columnName));
        });
        sql.append(";");
        return sql.toString();
    }

    @Override
    public boolean isUpdateRecordsFromReturnsTwiceAsMuchAffectedRows() {
        // Tells callers that the affected-row count from formatUpdateRecordsFrom is not doubled.
        return false;
    }

    @Override
    public String formatMergeDeletesFrom(String sourceTable, String targetTable,
            SysColumnsList sysColumnsList, Conditions matchedConditions) {
        // Delegates with SysIdRange.ALL, covering all rows.
        return formatMergeDeletesFrom(sourceTable, targetTable, sysColumnsList, matchedConditions, SysIdRange.ALL);
    }

    @Override
    public String formatMergeDeletesFrom(String sourceTable, String targetTable,
            SysColumnsList sysColumnsList, Conditions matchedConditions, SysIdRange sysIdRange) {
        // Deletes the target rows whose sys_id values appear in the source and that pass the
        // optional source-side conditions. This variant takes Conditions rather than a
        // ConditionExpression.
        StringBuilder sql = formatMergeTables(sourceTable, targetTable, sysColumnsList, sysIdRange);
        sql.append("WHEN matched");
        if (matchedConditions != null && !matchedConditions.isEmpty()) {
            sql.append(" AND ");
            appendConditionsAndAddTableNameToFields(matchedConditions, "source", sql);
        }
        sql.append(" THEN\n  DELETE;");
        return sql.toString();
    }
    @Override
    public String formatDeleteDuplicates(String table, SysColumnsList sysColumnsList) {
        // Keeps only the newest row per sys_id and deletes the others.
        StringBuilder sql = new StringBuilder();
        // Rows are deleted through the alias of a derived table that numbers them. For example,
        // three rows sharing one sys_id created at 10:00, 11:00 and 12:00 are numbered 1 for
        // 12:00, 2 for 11:00 and 3 for 10:00, so the 10:00 and 11:00 rows are deleted.
        sql.append("DELETE ").append("t").append(" FROM (");
        sql.append("SELECT *, ");
        appendRowNowOverPartitionBy(sql, sysColumnsList);
        sql.append(" FROM ").append(quoteTableName(table));
        sql.append(") t WHERE t.mirror_row_num > 1");
        return sql.toString();
    }

    /**
     * Partitions by every sys_id column in the list, orders by created-on descending, and breaks
     * ties with updated-on descending, so row number 1 is the newest row per key.
     */
    private void appendRowNowOverPartitionBy(StringBuilder sql, SysColumnsList sysColumnsList) {
        sql.append("ROW_NUMBER() OVER (PARTITION BY ");
        appendCsv(sysColumnsList, sql, sysColumns -> {
            sql.append(quoteField(sysColumns.getSysIdColumnName()));
        });
        sql.append(" ORDER BY ").append(quoteField(getAuditColumns().getCreatedOnColumnName())).append(" DESC, ");
        sql.append(quoteField(getAuditColumns().getUpdatedOnColumnName())).append(" DESC");
        sql.append(") AS mirror_row_num");
    }

    private StringBuilder formatMergeTables(String sourceTable, String targetTable, SysColumnsList sysColumnsList, SysIdRange sysIdRange) {
        // Only the first entry's sys_id column bounds the range. An empty list makes next() throw
        // NoSuchElementException.
        String rangeColumn = quoteField(sysColumnsList.iterator().next().getSysIdColumnName());
        StringBuilder sql = new StringBuilder();
        sql.append("MERGE ").append(quoteTableName(targetTable)).append(" AS target\n");
        // For a partial range, the source is wrapped in a filtered subquery, and the same bounds
        // are added to the ON clause on the target side, so only that slice of both tables takes
        // part in the merge.
        if (sysIdRange.isAll()) {
            sql.append("USING ").append(quoteTableName(sourceTable)).append(" AS source\n");
        } else {
            sql.append("USING (SELECT * FROM ").append(quoteTableName(sourceTable)).append(" WHERE ");
            appendSysIdRange(sql, rangeColumn, sysIdRange);
            sql.append(") AS source\n");
        }
        sql.append("ON ");
        // Joins on every sys_id column, with the equalities combined by AND.
        Iterator<SysColumns> iterator = sysColumnsList.iterator();
        while (iterator.hasNext()) {
            SysColumns sysColumns = iterator.next();
            sql.append("target").append(".").append(quoteField(sysColumns.getSysIdColumnName()));
            sql.append(" = ");
            sql.append("source.").append(quoteField(sysColumns.getSysIdColumnName()));
            if (iterator.hasNext()) {
                sql.append(" AND ");
            }
        }
        if (!sysIdRange.isAll()) {
            sql.append(" AND ");
            appendSysIdRange(sql, "target." + rangeColumn, sysIdRange);
        }
        sql.append("\n");
        return sql;
    }

    /**
     * Writes a half-open range with values quoted as string literals. For example, from 'a' and to
     * 'm' gives col >= 'a' AND col < 'm'. A null bound is omitted, together with its AND.
     */
    private static void appendSysIdRange(StringBuilder sql, String column, SysIdRange sysIdRange) {
        if (sysIdRange.from() != null) {
            sql.append(column).append(" >= '").append(sysIdRange.from()).append("'");
        }
        if (sysIdRange.from() != null && sysIdRange.to() != null) {
            sql.append(" AND ");
        }
        if (sysIdRange.to() != null) {
            sql.append(column).append(" < '").append(sysIdRange.to()).append("'");
        }
    }

    @Override
    public JDBCType getJdbcTypeByTypeCode(Integer typeCode) {
        // typeCode is unboxed for this comparison, so a null value throws NullPointerException.
        if (typeCode == -155) { // Driver-specific type code, read as a timestamp.
            return JDBCType.TIMESTAMP;
        }
        // JDBCType.valueOf(int) throws IllegalArgumentException for codes it does not know.
        return JDBCType.valueOf(typeCode);
    }

    @Override
    public String maxColumnLengths(String table, MirrorColumns mirrorColumns) {
        StringBuilder sql = new StringBuilder();
        // One aggregate row with a MAX(LEN(col)) value per column, in the order of mirrorColumns;
        // the result positions line up with that order.
        sql.append("SELECT TOP 1 ");
        DialectUtils.appendCsv(sql, mirrorColumns, mirrorColumn -> {
            sql.append("MAX(LEN(").append(quoteField(mirrorColumn.getName())).append("))");
        });
        sql.append(" FROM ").append(quoteTableName(table));
        return sql.toString();
    }

    @Override
    public String formatRowExists(String tableName, Conditions conditions) {
        // Yields SELECT TOP(1) 1 FROM table WHERE ...; the caller learns whether a row exists from
        // whether any row comes back. trim strips surrounding whitespace left by the appended
        // parts.
        StringBuilder sb = new StringBuilder("SELECT TOP(1) 1");
        appendFromTable(tableName, sb);
        appendWhereCondition(conditions, sb);
        return sb.toString().trim();
    }

    @Override
    public String formatDeleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName,
            String shardNumber, Optional<Integer> limit) {
        // With a limit, a CTE selects the first n sys_id values of the shard, and DELETE FROM cte
        // removes those underlying rows, so at most n rows go per statement. Without a limit, one
        // DELETE removes all of the shard's rows.
        return limit.map(it -> {
            final String alias = "cte";
            StringBuilder sb = new StringBuilder();
            sb.append("WITH ").append(alias).append(" AS (SELECT TOP(").append(it).append(") ");
            sb.append(quoteField(sysColumns.getSysIdColumnName()));
            appendFromTable(tableName, sb);
            // The shard column is quoted before it is put in the Condition, and shardNumber is
            // passed as the compared value.
            appendWhereCondition(Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)), sb);
            sb.append(")");
            sb.append("\n");
            sb.append("DELETE FROM cte");
            return sb.toString();
        }).orElseGet(() -> {
            StringBuilder sb = new StringBuilder();
            sb.append("DELETE");
            appendFromTable(tableName, sb);
            appendWhereCondition(Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)), sb);
            return sb.toString();
        });
    }

    @Override
    public String formatBulkUpdateData(String tableName, MirrorColumns columns,
            SysColumns sysColumns,
            Conditions conditions, Optional<Integer> limit) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        final StringBuilder sb = new StringBuilder();
        // With a limit, a CTE holds the first n matching rows with the target columns, and UPDATE
        // cte sets each column from a named parameter, for example [a] = :a. Parameter names use
        // the raw column name, so callers bind values under those names.
        if (limit.isPresent()) {
            final String cteName = "cte";
            sb.append("WITH ").append(cteName).append(" AS (SELECT TOP(").append(limit.get()).append(") ");
            appendProjection(sb, columns.getColumnNames());
            appendFromTable(tableName, sb);
            appendWhereCondition(conditions, sb);
            sb.append(") ");
            sb.append("UPDATE ").append(cteName).append(" SET ");
            appendCsv(columns, sb, col -> {
                sb.append(quoteField(col.getName())).append(" = :").append(col.getName());
            });
            return sb.toString();
        }
        // Without a limit, the base implementation builds the statement, receiving
        // Optional.empty().
        return super.formatBulkUpdateData(tableName, columns, sysColumns, conditions, Optional.empty());
    }
}
