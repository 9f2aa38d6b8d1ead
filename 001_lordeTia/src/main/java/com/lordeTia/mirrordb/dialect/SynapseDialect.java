/*
 * Generates the SQL text for a Synapse-type mirror database. The class plugs this dialect's
 * quoting, COUNT_BIG counting and capability flags into AbstractSqlDialect, then overrides
 * statement builders for table creation, paged selects, column changes, indexes and constraints,
 * MERGE-based inserts, updates and deletes, shard deletes and bulk loads. Paged selects and
 * table-to-table copies number rows with ROW_NUMBER() in a CTE and filter on that number. The
 * MERGE statements share one builder that keeps the newest source row per sys id and joins on
 * every sys id column. COPY INTO text comes from a nested static builder that gets quoting
 * functions and the date helper from this dialect.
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
import com.lordeTia.mirrordb.StorageAuthenticationDetailsAccountKey;
import com.lordeTia.mirrordb.StorageAuthenticationDetailsManagedIdentity;
import com.lordeTia.mirrordb.StorageAuthenticationDetailsSasToken;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusable;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusableImpl;
import com.lordeTia.mirrordb.dialect.like.SynapseLikeOperator;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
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
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class SynapseDialect extends AbstractSqlDialect {

    /**
     * Default id column definition; its name is used to find the distribution column among the
     * table's columns when the create-table config names none.
     */
    private static final MirrorColumn SYS_ID_MIRROR_COLUMN = MirrorColumn.getIdColumnDefinition();

    /**
     * Injected from configuration with an empty default and returned as-is by
     * getMaxIdentifierNameLengthInCharacters.
     */
    @Value("${lordeTia.mirrorTable.maxIdentifierNameLength.synapse:}")
    private Integer maxIdentifierNameLength;

    /**
     * Injected with an empty default; returned by getMaxIndexableLength so the superclass can
     * apply its index length limit.
     */
    @Value("${lordeTia.mirrorTable.index.excludeTypesMaxLength.synapse:}")
    private Integer maxIndexableColumnLength;

    /**
     * Handed to every CopyIntoBuilder so Date defaults are formatted in UTC.
     */
    @Autowired
    private SncDateHelper sncDateHelper;

    /**
     * Bracket quoting, the dialect's LIKE operator and COUNT_BIG counting go into the syntax; the
     * capabilities say columns are added and dropped in one statement each, max column lengths can
     * be selected, and table sizes are loaded one table at a time.
     */
    public SynapseDialect() {
        super(new Syntax(Quotes.getBrackets(true), new SynapseLikeOperator(), new Syntax.CountClause("COUNT_BIG")),
                new Capabilities(new IndexSupport(true, true),
                        Capabilities.AddColumnsAtOnce.SUPPORTED,
                        Capabilities.DropColumnsAtOnce.SUPPORTED,
                        Capabilities.SelectMaxLengthsOfColumns.SUPPORTED,
                        Capabilities.TableSizeLoading.ONE_BY_ONE));
    }

    @Override
    protected String getSchema() {
        // Schema comes from the dynamic database properties and falls back to "dbo" when the
        // property is absent.
        return dynamicDatabaseProperties.getProperty("mirror.jdbc.schema", "dbo");
    }

    @Override
    protected DatabaseType getDatabaseType() {
        return DatabaseType.SYNAPSE;
    }

    @Override
    public String formatCreateTable(final String tableName,
                                    final MirrorColumns columns,
                                    final CreateTableConfig createTableConfig) {
        // The superclass writes the column list; this method only adds the WITH(...) suffix
        // holding distribution and index options.
        final StringBuilder sql = new StringBuilder(super.formatCreateTable(tableName, columns, createTableConfig));

        // A sys id column set on the config wins; otherwise the column whose original name matches
        // the default id column is used, and it may be null.
        MirrorColumn sysIdColumn = createTableConfig.getSysIdColumnName();
        if (sysIdColumn == null) {
            sysIdColumn = columns.getColumnByOriginalName(SYS_ID_MIRROR_COLUMN.getName());
        }
        // Copied to an effectively final variable so both appender lambdas can read it.
        final MirrorColumn finalSysIdColumn = sysIdColumn;
        final Consumer<StringBuilder> distributionAppender = (sb) -> {
            if (finalSysIdColumn != null) {
                sb.append("DISTRIBUTION = HASH (").append(finalSysIdColumn.getName()).append(")");
            }
        };
        // Transient tables are always HEAP; otherwise the converter options decide, and an absent
        // setting leaves the type null.
        final SynapseIndexType indexType = createTableConfig.isTransient() ?
                SynapseIndexType.HEAP :
                createTableConfig.converterOptions().synapseIndexType().orElse(null);
        final Consumer<StringBuilder> indexTypeAppender = (sb) -> {
            // A null type counts as the default, so a table with no configured type still gets
            // CLUSTERED COLUMNSTORE INDEX.
            if (indexType == SynapseIndexType.CLUSTERED_COLUMNSTORE_INDEX || indexType == null) {
                sb.append("CLUSTERED COLUMNSTORE INDEX");
            } else if (indexType == SynapseIndexType.HEAP) {
                sb.append("HEAP");
            } else if (indexType == SynapseIndexType.CLUSTERED_INDEX && finalSysIdColumn != null) {
                sb.append("CLUSTERED INDEX(").append(finalSysIdColumn.getName()).append(")");
            }
        };

        // The distribution and index fragments are passed to csvAppenders together with the "
        // WITH(" prefix and ")" suffix, which gives text such as WITH(DISTRIBUTION = HASH (id),
        // HEAP).
        DialectUtils.csvAppenders(sql, " WITH(", List.of(distributionAppender, indexTypeAppender), ")");

        return sql.toString();
    }

    /**
     * Writes the ORDER BY column list for the ROW_NUMBER window. Every entry must be non-empty or
     * Assert throws. Entries are joined by a comma and newline, and each gets ASC or DESC from
     * getAscendingAt at the same index.
     */
    private void formatOrderBy(final StringBuilder sb, final LordeTiaOrderedFilter filter) {
        final String[] orderBy = filter.getOrderBy();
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

    /**
     * With no projection and empty conditions, the full rows are returned in page order.
     */
    @Override
    public String formatSelectData(final String tableName,
                                   final LordeTiaOrderedFilter filter) {
        return formatSelectData(tableName, filter, null, Conditions.empty());
    }

    /**
     * Conditions variant: appendWhereCondition writes the WHERE keyword itself, so only a leading
     * newline is added, and only when there are conditions.
     */
    @Override
    public String formatSelectData(final String tableName,
                                   final LordeTiaOrderedFilter filter,
                                   final List<String> projectionColumns,
                                   final Conditions conditions) {
        final StringBuilder whereCondition = new StringBuilder();
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append("\n");
        }
        appendWhereCondition(conditions, whereCondition);
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    /**
     * ConditionGroup variant: the group is parsed to a clause and the WHERE keyword is added here;
     * a null or empty group leaves the string empty and no filter is applied.
     */
    @Override
    public String formatSelectData(final String tableName,
                                   final LordeTiaOrderedFilter filter,
                                   final List<String> projectionColumns,
                                   final ConditionGroup conditions) {
        final StringBuilder whereCondition = new StringBuilder();
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append(" WHERE ");
            whereCondition.append(filterConditionToWhereClause.parseConditionGroup(conditions));
            whereCondition.append('\n');
        }
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    /**
     * Builds a CTE named results that numbers every matching row as rowNo, then selects the
     * requested page from it. The table name must be non-empty.
     */
    private String formatSelectDataInternal(final String tableName,
                                            final LordeTiaOrderedFilter filter,
                                            final List<String> projectionColumns,
                                            final String whereCondition) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        final StringBuilder sb = new StringBuilder();
        sb.append("WITH results AS (");
        sb.append("SELECT rowNo = ROW_NUMBER() OVER (ORDER BY ");
        final String[] orderBy = filter.getOrderBy();
        // ROW_NUMBER needs an ORDER BY, so without filter ordering the created-on audit column
        // ascending is used.
        if (orderBy == null || orderBy.length == 0) {
            sb.append(quoteField(getAuditColumns().getCreatedOnColumnName())).append(" ASC");
        } else {
            formatOrderBy(sb, filter);
        }
        sb.append("), ");
        appendProjection(sb, projectionColumns);
        sb.append(" FROM ").append(quoteTableName(tableName));
        // Empty where text is skipped, so the CTE reads the whole table.
        if (StringUtils.hasLength(whereCondition)) {
            sb.append(whereCondition);
        }
        sb.append(")\n");

        // The outer select repeats the same projection so callers get the same columns the CTE
        // exposes.
        sb.append("SELECT ");
        appendProjection(sb, projectionColumns);
        sb.append(" FROM results");

        // Without page info no BETWEEN filter is added and all numbered rows are returned.
        final PageInfo pageInfo = filter.getPageInfo();
        if (pageInfo != null) {
            Assert.isTrue(filter.getPageInfo().getPageNumber() > 0, "Page number must be greater than 0.");
            Assert.isTrue(filter.getPageInfo().getPageSize() > 0, "Page size must be greater than 0.");
            // Pages start at 1. For page 3 with size 20, offset is 40 and the filter becomes rowNo
            // BETWEEN 41 AND 60.
            final int offset = (pageInfo.getPageNumber() - 1) * pageInfo.getPageSize();
            final int limit = pageInfo.getPageSize();
            // ROW_NUMBER() starts at 1
            sb.append(" WHERE rowNo BETWEEN ");
            sb.append(offset + 1);
            sb.append(" AND ");
            sb.append(limit + offset);
        }
        // The final ORDER BY on rowNo keeps rows in the window's order, since reading from the CTE
        // alone does not fix an order.
        appendOrderBy(List.of("rowNo"), OrderBy.ASC, sb);
        return sb.toString();
    }

    /**
     * Emits one ALTER TABLE ... ADD with every column and its converted type, comma separated. The
     * table name must be non-empty, and the list must be non-empty with no null entries.
     */
    @Override
    public String formatAddColumns(final String tableName,
                                   final List<MirrorColumn> columns,
                                   final DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        final StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(quoteTableName(tableName));
        sb.append("\n");
        sb.append("ADD ");
        // The iterator is advanced once per index, so i only decides where the separator goes.
        final Iterator<MirrorColumn> iterator = columns.iterator();
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sb.append(",\n");
            }
            final MirrorColumn col = iterator.next();
            Assert.notNull(col, "Column cannot be null.");
            sb.append(quoteField(col.getName()));
            sb.append(" ");
            sb.append(convert(col, converterOptions));
        }
        return sb.toString();
    }

    /**
     * Changes one column's type with ALTER COLUMN, with the type text coming from convert and the
     * converter options.
     */
    @Override
    public String formatUpdateColumn(final String tableName,
                                     final MirrorColumn column,
                                     final DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.notNull(column, "Columns cannot be null or empty list.");
        return "ALTER TABLE " + quoteTableName(tableName) + " ALTER COLUMN "
                + quoteField(column.getName()) + " " + convert(column, converterOptions);
    }

    /**
     * Drops every listed column in a single ALTER TABLE ... DROP COLUMN statement; the list must
     * not be null or empty.
     */
    @Override
    public String formatDeleteColumns(final String tableName, final List<MirrorColumn> columns) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        final StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(quoteTableName(tableName));
        sb.append("\n");
        sb.append("DROP COLUMN ");
        final Iterator<MirrorColumn> iterator = columns.iterator();
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sb.append(",\n");
            }
            final MirrorColumn col = iterator.next();
            sb.append(quoteField(col.getName()));
        }
        return sb.toString();
    }

    /**
     * Renames through the sp_rename procedure, passing 'table.column' as the old name, the bare
     * new column name, and the object kind 'COLUMN'.
     */
    @Override
    public String formatRenameColumn(final String tableName,
                                     final MirrorColumn columnToRename,
                                     final MirrorColumn renamedColumn,
                                     final DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.notNull(columnToRename, "Column to rename cannot be null.");
        Assert.notNull(renamedColumn, "Renamed column cannot be null.");

        return "EXEC sp_rename '" + quoteTableName(tableName) + "." + columnToRename.getName() + "', '" + renamedColumn.getName() +
                "', 'COLUMN'";
    }

    /**
     * Uses RENAME OBJECT; the new name is quoted as a single identifier, with no schema prefix.
     */
    @Override
    public String formatRenameTable(final String tableName, final String newTableName) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.hasLength(newTableName, "New table name cannot be null or empty string");
        return "RENAME OBJECT " + quoteTableName(tableName) + " TO " + quoteField(newTableName);
    }

    /**
     * One query that concatenates a product-year label taken from the version prefix, the raw
     * product version, an engine-edition label, the edition, the update reference and the build
     * into a single descriptive string.
     */
    @Override
    public String formatSelectServerInfo() {
        return "SELECT CONCAT(\n" +
                "'SQL Server ',\n" +
                "(\n" +
                "CASE\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '8%'    THEN '2000'\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '9%'    THEN '2005'\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '10.0%' THEN '2008'\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '10.5%' THEN '2008 R2'\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '11%'   THEN '2012'\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '12%'   THEN '2014'\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '13%'   THEN '2016'\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '14%'   THEN '2017'\n" +
                "WHEN CONVERT(VARCHAR(128), SERVERPROPERTY ('productversion')) like '15%'   THEN '2019'\n" +
                " ELSE ''\n" +
                " END\n" +
                " ),\n" +
                " ', ProductVersion=',\n" +
                "CONVERT(VARCHAR(max), SERVERPROPERTY('ProductVersion')),\n" +
                "', EngineEdition=',\n" +
                "(\n" +
                "CASE CONVERT(VARCHAR(max), SERVERPROPERTY('EngineEdition'))\n" +
                "WHEN  1 THEN 'Personal or Desktop Engine'\n" +
                "WHEN  2 THEN 'Standard'\n" +
                "WHEN  3 THEN 'Enterprise'\n" +
                "WHEN  4 THEN 'Express'\n" +
                "WHEN  5 THEN 'SQL Database'\n" +
                "WHEN  6 THEN 'Microsoft Azure Synapse Analytics'\n" +
                "WHEN  8 THEN 'Azure SQL Managed Instance'\n" +
                "WHEN  9 THEN 'Azure SQL Edge'\n" +
                "WHEN 11 THEN 'Azure Synapse serverless SQL pool'\n" +
                "ELSE CONVERT(VARCHAR(max), SERVERPROPERTY('EngineEdition'))\n" +
                "END\n" +
                "),\n" +
                "', Edition=',\n" +
                "CONVERT(VARCHAR(max), SERVERPROPERTY('Edition')),\n" +
                "', ProductUpdateReference=',\n" +
                "CONVERT(VARCHAR(max), SERVERPROPERTY('ProductUpdateReference')),\n" +
                "', ProductBuild=',\n" +
                "CONVERT(VARCHAR(max), SERVERPROPERTY('ProductBuild'))\n" +
                ");";
    }

    /**
     * Returns the configured value unchanged; the value set in configuration decides what callers
     * receive.
     */
    @Override
    public Integer getMaxIdentifierNameLengthInCharacters() {
        return maxIdentifierNameLength;
    }

    @Override
    @Value("${lordeTia.mirrorTable.index.excludeTypes.synapse:}")
    public void setIndexExcludeTypes(final String indexExcludeTypesCsv) {
        super.setIndexExcludeTypes(indexExcludeTypesCsv);
    }

    @Override
    protected Integer getMaxIndexableLength() {
        return maxIndexableColumnLength;
    }

    /**
     * Returning true tells callers that statements from this dialect report affected-row counts.
     */
    @Override
    public boolean returnsAffectedRecordsCount() {
        return true;
    }

    /**
     * Builds WITH tmp AS (select columns plus a row number) INSERT INTO target SELECT columns FROM
     * tmp. When batchSize is present, two %s placeholders are left for the row-number bounds, and
     * the template and batch size are wrapped in the returned object.
     */
    @Override
    public CopyFromTableToTableReusable copyFromTableToTable(final String sourceTable,
                                                             final String targetTable,
                                                             final MirrorColumns mirrorColumns,
                                                             final Conditions conditions,
                                                             final List<String> orderByColumnNames,
                                                             final Optional<Integer> batchSize) {
        final StringBuilder sb = new StringBuilder();
        // The row-number column is named mirror_RowNum, and the optional batch filter below refers
        // to that name.
        appendWithRowNumber(sb, "tmp", sourceTable, mirrorColumns.getColumnNames(), conditions, orderByColumnNames);
        appendInsertIntoTable(targetTable, mirrorColumns, sb);
        appendSelect(mirrorColumns.getColumnNames(), sb);
        sb.append(" FROM tmp");
        batchSize.ifPresent(it -> sb.append(" WHERE mirror_RowNum > %s AND mirror_RowNum <= %s"));
        return CopyFromTableToTableReusableImpl.fromTo(sb.toString(), batchSize);
    }

    /**
     * Writes the CTE header with the columns, a ROW_NUMBER() column named mirror_RowNum, the
     * source table and an optional WHERE. orderByColumnNames and conditions must not be null.
     */
    private void appendWithRowNumber(final StringBuilder sb,
                                     final String asTable,
                                     final String fromTable,
                                     final List<String> columns,
                                     final Conditions conditions,
                                     final List<String> orderByColumnNames) {
        sb.append("WITH ").append(asTable).append(" AS (\n");
        appendSelect(columns, sb);
        sb.append(", ROW_NUMBER() OVER (ORDER BY ");
        // ROW_NUMBER requires an ORDER BY, and (SELECT 1) satisfies it without picking a real
        // column, so numbering follows no defined order.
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

    /**
     * Declares the key NONCLUSTERED and NOT ENFORCED, so the database does not check uniqueness
     * and duplicates must be handled separately, for example by formatDeleteDuplicates.
     */
    @Override
    public String formatCreatePrimaryKey(final String table, final String column) {
        return "ALTER TABLE " + quoteTableName(table) + " ADD PRIMARY KEY NONCLUSTERED (" + quoteField(column) +
                ") NOT ENFORCED";
    }

    /**
     * Plain CREATE INDEX on the quoted columns in the given order; columnsFromDb is not used.
     */
    @Override
    public String formatAddIndex(final String table,
                                 final String indexName,
                                 final List<String> columns,
                                 final ColumnsFromDb columnsFromDb) {
        final StringBuilder sql = new StringBuilder();
        sql.append("CREATE INDEX ");
        sql.append(quoteField(indexName));
        sql.append(" ON ");
        sql.append(quoteTableName(table));
        sql.append("(");
        appendColumns(sql, columns);
        sql.append(")");
        return sql.toString();
    }

    @Override
    public String formatDropIndex(final String table, final String indexName) {
        return "DROP INDEX " + quoteField(indexName) + " ON " + quoteTableName(table);
    }

    /**
     * Adds NOT ENFORCED to the superclass statement, so the constraint is declared but not
     * checked.
     */
    @Override
    public String formatAddUniqueConstraint(String table, String column, UniqueConstraintName uniqueConstraintName) {
        return super.formatAddUniqueConstraint(table, column, uniqueConstraintName) + " NOT ENFORCED";
    }

    /**
     * Builds the statement through a fresh CopyIntoBuilder that gets this dialect's quoting
     * methods and date helper.
     */
    @Override
    public String copyIntoFromSingleFile(final String sourceFile,
                                         final String targetTable,
                                         final CopyIntoColumns copyIntoColumns,
                                         final ImmutableMap<String, Object> additionalColumns,
                                         final StorageAuthenticationDetails storageAuthenticationDetails) {
        return new CopyIntoBuilder(this::quoteField, this::quoteTableName, sncDateHelper)
                .build(sourceFile, targetTable, copyIntoColumns, additionalColumns, storageAuthenticationDetails);
    }

    /**
     * Static so it can build COPY INTO text from the quoting functions alone, without a dialect
     * instance.
     */
    public static class CopyIntoBuilder {

        private final SncDateHelper sncDateHelper;
        private final Function<String, String> quoteTableName;
        private final Function<String, String> quoteField;

        public CopyIntoBuilder(Function<String, String> quoteField, Function<String, String> quoteTableName, SncDateHelper sncDateHelper) {
            this.quoteField = quoteField;
            this.sncDateHelper = sncDateHelper;
            this.quoteTableName = quoteTableName;
        }

        /**
         * Doubles single quotes so the value fits in a SQL string literal; for example O'Neil
         * becomes O''Neil. Null gives null.
         */
        private String escapeValue(final String value) {
            if (value == null) {
                return null;
            }
            return value.replace("'", "''");
        }

        /**
         * Writes COPY INTO table (columns) FROM 'file' WITH (options). The file's columns come
         * first, each with its field index; extra columns with literal defaults follow.
         */
        public String build(final String sourceFile,
                            final String targetTable,
                            final CopyIntoColumns copyIntoColumns,
                            final ImmutableMap<String, Object> additionalColumns,
                            final StorageAuthenticationDetails storageAuthenticationDetails) {
            final StringBuilder sql = new StringBuilder();
            sql.append("COPY INTO ").append(quoteTableName.apply(targetTable));

            sql.append(" (");
            // Each target column is followed by its field index in the file; a column with no
            // index aborts the build with LordeTiaException.
            DialectUtils.appendCsv(sql, copyIntoColumns.getColumnNames(), columnName -> {
                sql.append(quoteField.apply(columnName));
                Integer idxInFile = copyIntoColumns.getIdxInFile(columnName);
                if (idxInFile == null) {
                    throw new LordeTiaException("Column not found in a file: " + columnName);
                } else {
                    sql.append(" ").append(idxInFile);
                }
            });
            // The comma between file columns and extra columns is written only when extra columns
            // exist.
            if (!additionalColumns.isEmpty()) {
                sql.append(", ");
            }
            // Extra columns get positions counting down from 10000; with two entries the first
            // gets 10000 and the second 9999, in the map's iteration order.
            final ObjectHolder<Integer> additionalColumnPositionInCsv = new ObjectHolder<>(10000);
            DialectUtils.appendCsv(sql, additionalColumns.entrySet(), e -> {
                sql.append(quoteField.apply(e.getKey())).append(" default ");
                // Dates become quoted UTC strings and Strings are escaped and quoted; any other
                // value type throws IllegalArgumentException.
                if (e.getValue() instanceof Date date) {
                    // Dates are written in UTC
                    sql.append("'").append(sncDateHelper.formatDate(date, TimeZone.getTimeZone("UTC"))).append("'");
                } else if (e.getValue() instanceof String) {
                    sql.append("'").append(escapeValue((String) e.getValue())).append("'");
                } else {
                    throw new IllegalArgumentException("Only java.util.Date objects are supported in 'additionalColumns' parameter.");
                }
                sql.append(" ").append(additionalColumnPositionInCsv.getValue());
                additionalColumnPositionInCsv.setValue(additionalColumnPositionInCsv.getValue() - 1);
            });
            sql.append(")");

            // The source path goes into a quoted literal; for multiple files it ends in the *
            // wildcard.
            sql.append(" FROM '").append(sourceFile).append("'");
            sql.append(" WITH (");
            // Fixed load options: the first line is skipped as a header, and the input is
            // gzip-compressed CSV with double-quote field quoting and comma separators.
            sql.append("FIRSTROW = 2, FILE_TYPE = 'CSV', COMPRESSION = 'GZIP', FIELDQUOTE = '\"', FIELDTERMINATOR=','");
            // The credential clause depends on the runtime type: account key and SAS token add
            // their escaped secret, and managed identity adds none. Any other type, or null,
            // writes no CREDENTIAL clause.
            if (storageAuthenticationDetails instanceof StorageAuthenticationDetailsAccountKey) {

                sql.append(", CREDENTIAL = (IDENTITY = 'Storage Account Key', SECRET = '")
                        .append(escapeValue(((StorageAuthenticationDetailsAccountKey) storageAuthenticationDetails).getSecretKey()))
                        .append("')");
            } else if (storageAuthenticationDetails instanceof StorageAuthenticationDetailsManagedIdentity) {
                sql.append(", CREDENTIAL = (Identity = 'Managed Identity')");
            } else if (storageAuthenticationDetails instanceof StorageAuthenticationDetailsSasToken) {
                sql.append(", CREDENTIAL=(IDENTITY= 'Shared Access Signature', SECRET = '")
                        .append(escapeValue(((StorageAuthenticationDetailsSasToken) storageAuthenticationDetails).getToken()))
                        .append("')");
            }
            sql.append(")");
            return sql.toString();
        }
    }

    /**
     * Loads every file that starts with the prefix by adding a trailing *; for example
     * "exports/part_" becomes "exports/part_*".
     */
    @Override
    public String copyIntoFromMultipleFiles(final String sourceFilePrefix,
                                            final String targetTable,
                                            final CopyIntoColumns copyIntoColumns,
                                            final ImmutableMap<String, Object> additionalColumns,
                                            final StorageAuthenticationDetails storageAuthenticationDetails) {
        return copyIntoFromSingleFile(sourceFilePrefix + "*", targetTable, copyIntoColumns, additionalColumns, storageAuthenticationDetails);
    }

    /**
     * Quotes each name and joins the names with commas.
     */
    private void appendColumns(final StringBuilder sql, final List<String> columns) {
        DialectUtils.appendCsv(sql, columns, column -> sql.append(quoteField(column)));
    }

    /**
     * MERGE that inserts source rows with no target row on the sys id columns. The optional
     * conditions further restrict which unmatched source rows are inserted.
     */
    @Override
    public String formatInsertRecordsFrom(final String sourceTable,
                                          final String targetTable,
                                          final MirrorColumns mirrorColumns,
                                          final SysColumnsList sysColumnsList,
                                          final ConditionExpression notMatchedConditions) {
        final List<String> columnNames = mirrorColumns.getColumnNames();

        // The shared MERGE header dedupes the source and writes the ON clause; this method adds
        // only the WHEN branch.
        final StringBuilder sql = formatMergeTables(sourceTable, targetTable, sysColumnsList);

        sql.append("WHEN not matched");
        // The "source" name is passed so the conditions' fields are prefixed with the source
        // alias.
        if (notMatchedConditions != null && !notMatchedConditions.isEmpty()) {
            sql.append(" AND ");
            appendConditionsAndAddTableNameToFields(notMatchedConditions, "source", sql);
        }
        sql.append(" THEN\n");

        sql.append("  INSERT (");
        appendColumns(sql, columnNames);
        sql.append(") values (");
        // Values are read from the source alias in the same column order as the INSERT list.
        DialectUtils.appendCsv(sql, columnNames, columnName -> sql.append("source.").append(quoteField(columnName)));
        sql.append(");");

        return sql.toString();
    }

    /**
     * MERGE that overwrites matched target rows with source values, optionally only where the
     * given conditions hold.
     */
    @Override
    public String formatUpdateRecordsFrom(final String sourceTable,
                                          final String targetTable,
                                          final MirrorColumns mirrorColumns,
                                          final Set<MirrorColumn> mirrorColumnsNotToUpdate,
                                          final SysColumnsList sysColumnsList,
                                          final ConditionExpression matchedConditions) {
        final List<String> columnNames = mirrorColumns.getColumnNames();
        // The ignore set holds the columns marked not-to-update plus every sys id column, because
        // the sys ids are the join keys and stay unchanged.
        final Set<String> columnNamesToIgnore = mirrorColumnsNotToUpdate.stream().map(MirrorColumn::getName).collect(Collectors.toSet());
        columnNamesToIgnore.addAll(sysColumnsList.getSysIdColumnNames());
        // Removes the ignored names from the list returned by getColumnNames, leaving only the
        // columns that appear in UPDATE SET.
        columnNames.removeAll(columnNamesToIgnore);

        final StringBuilder sql = formatMergeTables(sourceTable, targetTable, sysColumnsList);

        sql.append("WHEN matched");
        if (matchedConditions != null && !matchedConditions.isEmpty()) {
            sql.append(" AND ");
            appendConditionsAndAddTableNameToFields(matchedConditions, "source", sql);
        }
        sql.append(" THEN\n");

        sql.append("  UPDATE SET ");
        DialectUtils.appendCsv(sql, columnNames, columnName -> {
            sql.append(quoteField(columnName));
            sql.append(" = ");
            sql.append("source.").append(quoteField(columnName));
        });
        sql.append(";");

        return sql.toString();
    }

    /**
     * Tells callers that the count reported for the update MERGE is double the number of rows
     * changed.
     */
    @Override
    public boolean isUpdateRecordsFromReturnsTwiceAsMuchAffectedRows() {
        return true;
    }

    /**
     * MERGE that deletes target rows matching a deduplicated source row, optionally limited by the
     * conditions.
     */
    @Override
    public String formatMergeDeletesFrom(final String sourceTable,
                                         final String targetTable,
                                         final SysColumnsList sysColumnsList,
                                         final Conditions matchedConditions) {

        final StringBuilder sql = formatMergeTables(sourceTable, targetTable, sysColumnsList);

        sql.append("WHEN matched");
        if (matchedConditions != null && !matchedConditions.isEmpty()) {
            sql.append(" AND ");
            appendConditionsAndAddTableNameToFields(matchedConditions, "source", sql);
        }
        sql.append(" THEN\n  DELETE;");
        return sql.toString();
    }

    /**
     * Keeps one row per sys id combination, the one with the latest updated-on value. For three
     * rows with the same id, the newest is numbered 1 and the other two are deleted.
     */
    @Override
    public String formatDeleteDuplicates(final String table, final SysColumnsList sysColumnsList) {
        final StringBuilder sql = new StringBuilder();
        sql.append("DELETE ").append("t").append(" FROM (");
        sql.append("SELECT *, ");
        // Numbering is restarted for each sys id group, newest first.
        appendRowNowOverPartitionBy(sql, table, sysColumnsList, getAuditColumns().getUpdatedOnColumnName());
        sql.append(" FROM ").append(quoteTableName(table));
        sql.append(") t WHERE t.mirror_row_num > 1");
        return sql.toString();
    }

    /**
     * Writes ROW_NUMBER() partitioned by every sys id column, ordered descending by the given
     * column and aliased mirror_row_num. The table parameter is not used.
     */
    private void appendRowNowOverPartitionBy(final StringBuilder sql,
                                             final String table,
                                             final SysColumnsList sysColumnsList,
                                             final String orderByColumn) {
        sql.append("ROW_NUMBER() OVER (PARTITION BY ");
        appendCsv(sysColumnsList, sql, sysColumns -> {
            sql.append(quoteField(sysColumns.getSysIdColumnName()));
        });
        sql.append(" ORDER BY ").append(quoteField(orderByColumn)).append(" DESC");
        sql.append(") AS mirror_row_num");
    }

    /**
     * Builds MERGE target USING (deduped source) ON ..., shared by the insert, update and delete
     * MERGE builders. Dedup keeps a single source row per sys id so that each target row matches
     * at most one source row.
     */
    private StringBuilder formatMergeTables(final String sourceTable, final String targetTable, final SysColumnsList sysColumnsList) {
        final StringBuilder sql = new StringBuilder();

        sql.append("MERGE ").append(quoteTableName(targetTable)).append(" AS target\n");
        sql.append("USING (");
        // The partition list joins every sys id column with commas, using the iterator so no
        // trailing comma is left.
        sql.append("SELECT * FROM (SELECT *, ROW_NUMBER() OVER (PARTITION BY ");
        Iterator<SysColumns> iterator = sysColumnsList.iterator();
        while (iterator.hasNext()) {
            SysColumns sysColumns = iterator.next();
            sql.append(quoteField(sysColumns.getSysIdColumnName()));
            if (iterator.hasNext()) {
                sql.append(", ");
            }
        }

        // Ties within a sys id are broken by the newest mirror_created_on, then the newest
        // mirror_updated_on; only row 1 survives.
        sql.append(" ORDER BY mirror_created_on DESC, mirror_updated_on DESC) AS mirror_row_num FROM ")
                .append(quoteTableName(sourceTable))
                .append(") t WHERE t.mirror_row_num = 1");
        sql.append(") AS source\n");
        sql.append("ON ");
        // A second pass over the same list writes one target = source equality per sys id column,
        // joined by AND.
        iterator = sysColumnsList.iterator();
        while (iterator.hasNext()) {
            SysColumns sysColumns = iterator.next();
            sql.append("target").append(".").append(quoteField(sysColumns.getSysIdColumnName()));
            sql.append(" = ");
            sql.append("source.").append(quoteField(sysColumns.getSysIdColumnName()));

            if (iterator.hasNext()) {
                sql.append(" AND ");
            }
        }
        sql.append("\n");
        return sql;
    }

    /**
     * Code -155 is returned as TIMESTAMP before JDBCType.valueOf is called, since valueOf throws
     * IllegalArgumentException for codes it has no constant for.
     */
    @Override
    public JDBCType getJdbcTypeByTypeCode(final Integer typeCode) {
        if (typeCode == -155) {
            return JDBCType.TIMESTAMP;
        }
        return JDBCType.valueOf(typeCode);
    }

    /**
     * One aggregate query giving MAX(LEN(column)) for every mirror column, in iteration order, so
     * the result's column positions follow that order.
     */
    @Override
    public String maxColumnLengths(final String table, final MirrorColumns mirrorColumns) {
        final StringBuilder sql = new StringBuilder();

        // The query is all aggregates, so it returns a single row, and TOP 1 does not change the
        // result.
        sql.append("SELECT TOP 1 ");
        DialectUtils.appendCsv(sql, mirrorColumns, mirrorColumn ->
                sql.append("MAX(LEN(")
                        .append(quoteField(mirrorColumn.getName()))
                        .append("))"));
        sql.append(" FROM ").append(quoteTableName(table));

        return sql.toString();
    }

    /**
     * SELECT TOP(1) 1 returns a row only when at least one row matches; trim removes surrounding
     * whitespace such as a trailing newline.
     */
    @Override
    public String formatRowExists(final String tableName, final Conditions conditions) {
        StringBuilder sb = new StringBuilder("SELECT TOP(1) 1");
        appendFromTable(tableName, sb);
        appendWhereCondition(conditions, sb);
        return sb.toString().trim();
    }

    /**
     * Deletes rows whose shard column equals shardNumber. With a limit, a CTE picks TOP(limit) sys
     * id values and DELETE FROM cte removes just those rows; without one, every matching row is
     * deleted in one statement.
     */
    @Override
    public String formatDeleteAllDataOfShard(final String tableName,
                                             final SysColumns sysColumns,
                                             final String shardColumnName,
                                             final String shardNumber,
                                             final Optional<Integer> limit) {
        return limit.map(it -> {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("WITH ").append("cte").append(" AS (SELECT TOP(").append(it).append(") ");
                    sb.append(quoteField(sysColumns.getSysIdColumnName()));
                    appendFromTable(tableName, sb);
                    // The shard column is quoted before it goes into the Condition, and the shard
                    // number is compared with EQUALS_TO.
                    appendWhereCondition(Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)), sb);
                    sb.append(")");
                    sb.append("\n");
                    sb.append("DELETE FROM cte");
                    return sb.toString();
                })
                .orElseGet(() -> {
                    final StringBuilder sb = new StringBuilder();
                    sb.append("DELETE");
                    appendFromTable(tableName, sb);
                    appendWhereCondition(Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)), sb);
                    return sb.toString();
                });
    }

    /**
     * Updates each given column from the named parameter of the same name, as col = :col. The
     * table name must be non-empty and the columns must be non-empty.
     */
    @Override
    public String formatBulkUpdateData(final String tableName,
                                       final MirrorColumns columns,
                                       final SysColumns sysColumns,
                                       final Conditions conditions,
                                       final Optional<Integer> limit) {
        Assert.hasLength(tableName, "Table name cannot be null or empty string.");
        Assert.isTrue(columns != null && !columns.isEmpty(), "Columns cannot be null or empty list.");
        final StringBuilder sb = new StringBuilder();
        // With a limit, a CTE takes TOP(limit) rows matching the conditions, and UPDATE cte
        // changes only those rows.
        if (limit.isPresent()) {
            sb.append("WITH ").append("cte").append(" AS (SELECT TOP(").append(limit.get()).append(") ");
            appendProjection(sb, columns.getColumnNames());
            appendFromTable(tableName, sb);
            appendWhereCondition(conditions, sb);
            sb.append(") ");

            sb.append("UPDATE cte SET ");
            appendCsv(columns, sb, col -> {
                sb.append(quoteField(col.getName())).append(" = :").append(col.getName());
            });
            return sb.toString();
        } else {
            // Without a limit the superclass statement is used unchanged, which covers every
            // matching row.
            return super.formatBulkUpdateData(tableName, columns, sysColumns, conditions, Optional.empty());
        }
    }

    /**
     * Runs sp_spaceused with a :tableName named parameter that callers bind for each table, which
     * fits one-by-one size loading.
     */
    @Override
    public String getTableSize() {
        return "sp_spaceused :tableName";
    }
}
