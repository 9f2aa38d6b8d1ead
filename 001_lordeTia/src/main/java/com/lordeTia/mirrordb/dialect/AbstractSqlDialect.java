package com.lordeTia.mirrordb.dialect;

import com.aspectworks.awf.page.PageInfo;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.lordeTia.dao.TypeConversion;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.ConditionExpression;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.conditions.PlaceholderOperand;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaOrderedFilter;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.database.SqlDataTypeValidator;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.view.CreateViewTable;
import com.lordeTia.mirrordb.CopyIntoColumns;
import com.lordeTia.mirrordb.CreateTableConfig;
import com.lordeTia.mirrordb.DynamicDatabaseProperties;
import com.lordeTia.mirrordb.StorageAuthenticationDetails;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.dao.MirrorDao;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusable;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusableImpl;
import com.lordeTia.mirrordb.dto.ColumnFromDb;
import com.lordeTia.mirrordb.dto.ColumnsAndJdbcTypes;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.utils.filter.FilterConditionToWhereClause;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dialect.IndexCreatable;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.service.view.Token;
import com.lordeTia.service.view.TokenType;
import com.lordeTia.util.collections.CollectionUtils;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.JDBCType;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Note that this dialect produces named sql parameter prefixed with ':'. E.g. "SELECT col1, col2 FROM table WHERE col1 = :col1".
 */
@SuppressWarnings("StringConcatenationInLoop")
public abstract class AbstractSqlDialect implements Dialect {

    @Autowired
    @Qualifier("embeddedDataTypeConverter")
    private DataTypeConverter converter;

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    protected DynamicDatabaseProperties dynamicDatabaseProperties;

    @Autowired
    private SqlDataTypeValidator sqlDataTypeValidator;

    protected static final String TABLE_NAME_NULL_OR_EMPTY = "Table name cannot be null or empty string.";
    protected static final String COLUMNS_NULL_OR_EMPTY = "Columns cannot be null or empty list.";
    protected static final String COLUMN_NULL = "Column cannot be null.";
    protected static final String PAGE_NUMBER_INVALID = "Page number must be greater than 0.";
    protected static final String PAGE_SIZE_INVALID = "Page size must be greater than 0.";
    protected static final String ORDER_BY_IS_NULL_OR_EMPTY = "Order by cannot be null or empty string.";
    protected static final String COLUMN_TO_RENAME_NOT_NULL = "Column to rename cannot be null.";
    protected static final String RENAMED_COLUMN_NOT_NULL = "Renamed column cannot be null.";
    private static final Pattern REGEX_NULL_CHARACTER = Pattern.compile("\u0000", Pattern.LITERAL);

    @Nullable
    private ImmutableSet<String> indexExcludeTypes;

    private final Capabilities capabilities;

    private static final Map<String, String> CONVERSIONS_LOGOP = Map.of(//
            "&&", "and", //
            "||", "or"//
    );

    private static final Condition DEFAULT_SYS_ID_EQUALS_CONDITION = new Condition("sys_id", Operator.EQUALS_TO, new PlaceholderOperand("sys_id"));

    protected final Syntax syntax;
    protected final FilterConditionToWhereClause filterConditionToWhereClause;
    private Quotes quotes;

    private final ConditionExpressionAppender conditionExpressionAppender = new ConditionExpressionAppender();

    public AbstractSqlDialect(Syntax syntax, Capabilities capabilities) {
        this.syntax = syntax;
        this.capabilities = capabilities;
        filterConditionToWhereClause = new FilterConditionToWhereClause(syntax.getQuotes(), syntax.getLikeOperator(), syntax
                .supportsEmptyString(), capabilities.timestampTreatment());
        quotes = syntax.getQuotes();
    }

    protected final Quotes getQuotes() {
        return quotes;
    }

    protected final String quoteField(String field) {
        return quotes.quoteField(field);
    }

    protected final String quoteTableName(String tableName) {
        String quotedTableName = quoteField(tableName);
        if (StringUtils.hasText(getSchema())) {
            quotedTableName = quoteSchema(getSchema()) + "." + quotedTableName;
        }
        return quotedTableName;
    }

    protected String quoteSchema(String schema) {
        if (StringUtils.hasText(getSchema())) {
            return quoteField(getSchema());
        }
        return schema;
    }

    protected String getSchema() {
        return "";
    }

    protected abstract DatabaseType getDatabaseType();

    private void formatOrderBy(StringBuilder sb, LordeTiaOrderedFilter filter) {
        String[] orderBy = filter.getOrderBy();
        sb.append("ORDER BY ");
        for (int i = 0; i < filter.getOrderBy().length; i++) {
            Assert.hasLength(orderBy[i], ORDER_BY_IS_NULL_OR_EMPTY);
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

    protected void appendProjection(StringBuilder sb, List<String> projectionColumns) {
        Assert.notNull(sb, "StringBuilder must not be null.");
        if (projectionColumns == null) {
            sb.append("*");
            return;
        }
        boolean firstColumn = true;
        for (String column : projectionColumns) {
            if (firstColumn) {
                firstColumn = false;
            } else {
                sb.append(", ");
            }
            sb.append(quoteField(column));
        }
    }

    protected void appendSelect(List<String> projectionColumns, StringBuilder sb) {
        sb.append("SELECT ");
        appendProjection(sb, projectionColumns);
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter) {
        return formatSelectData(tableName, filter, null, Conditions.empty());
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, Conditions conditions) {
        StringBuilder whereCondition = new StringBuilder();
        appendWhereCondition(conditions, whereCondition);
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append('\n');
        }
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    @Override
    public String formatSelectData(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, ConditionGroup conditions) {
        StringBuilder whereCondition = new StringBuilder();
        if (conditions != null && !conditions.isEmpty()) {
            whereCondition.append("WHERE ");
            whereCondition.append(filterConditionToWhereClause.parseConditionGroup(conditions));
            whereCondition.append('\n');
        }
        return formatSelectDataInternal(tableName, filter, projectionColumns, whereCondition.toString());
    }

    private String formatSelectDataInternal(String tableName, LordeTiaOrderedFilter filter, List<String> projectionColumns, String whereCondition) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        appendProjection(sb, projectionColumns);
        appendFromTable(tableName, sb);
        sb.append('\n');
        if (StringUtils.hasLength(whereCondition)) {
            sb.append(whereCondition);
        }
        String[] orderBy = filter.getOrderBy();
        if (orderBy != null && orderBy.length != 0) {
            formatOrderBy(sb, filter);
            sb.append('\n');
        }
        PageInfo pageInfo = filter.getPageInfo();
        if (pageInfo != null) {
            Assert.isTrue(filter.getPageInfo().getPageNumber() > 0, PAGE_NUMBER_INVALID);
            Assert.isTrue(filter.getPageInfo().getPageSize() > 0, PAGE_SIZE_INVALID);
            int offset = (pageInfo.getPageNumber() - 1) * pageInfo.getPageSize();
            int limit = pageInfo.getPageSize();
            sb.append("LIMIT ");
            sb.append(limit);
            sb.append(" OFFSET ");
            sb.append(offset);
        }
        return sb.toString();
    }

    protected void appendWhereCondition(ConditionExpression conditions, StringBuilder sb) {
        if (conditions != null && !conditions.isEmpty()) {
            sb.append(" WHERE ");
            appendConditions(conditions, sb);
        }
    }

    protected void appendConditions(ConditionExpression conditions, StringBuilder sb) {
        conditionExpressionAppender.appendConditions(conditions, sb, Optional.empty(), this::quoteField);
    }

    protected void appendConditionsAndAddTableNameToFields(ConditionExpression conditions, String columnNamePrefix, StringBuilder sb) {
        conditionExpressionAppender.appendConditions(conditions, sb, Optional.of(columnNamePrefix), this::quoteField);
    }

    @Override
    public String formatSelectDataIn(String tableName, String column, String projectionColumn) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        List<String> projectionArray = projectionColumn == null ? null : Collections.singletonList(projectionColumn);
        return formatSelectDataIn(tableName, column, projectionArray);
    }

    @Override
    public String formatSelectDataIn(String tableName, String column, List<String> projectionColumns) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        List<String> projectionArray = projectionColumns == null || projectionColumns.isEmpty() ? null : projectionColumns;
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ");
        appendProjection(sb, projectionArray);
        appendFromTable(tableName, sb);
        sb.append(" WHERE ");
        sb.append(quoteField(column));
        sb.append(" IN (");
        sb.append(":");
        sb.append(column);
        sb.append(")");
        return sb.toString();
    }

    /**
     * All of them (SELECT * FROM table WHERE column IN (:column)).
     */
    @Override
    public String formatSelectDataIn(String tableName, String column) {
        return formatSelectDataIn(tableName, column, (String) null);
    }

    @Override
    public String formatGetRowCount(String tableName, Conditions conditions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(syntax.getCountClause().name()).append("(*)");
        appendFromTable(tableName, sb);
        appendWhereCondition(conditions, sb);
        return sb.toString().trim();
    }

    @Override
    public String formatGetRowCount(String tableName, ConditionGroup conditions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(syntax.getCountClause().name()).append("(*)");
        appendFromTable(tableName, sb);
        if (conditions != null && !conditions.isEmpty()) {
            sb.append(" WHERE ");
            sb.append(filterConditionToWhereClause.parseConditionGroup(conditions));
        }
        return sb.toString().trim();
    }

    @Override
    public String formatRowExists(String tableName, Conditions conditions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder("SELECT 1");
        appendFromTable(tableName, sb);

        appendWhereCondition(conditions, sb);
        sb.append(" LIMIT 1");
        return sb.toString().trim();
    }

    @Override
    public String formatCreateTable(String tableName, MirrorColumns columns, CreateTableConfig createTableConfig) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder();
        sb.append(formatCreateTablePrefix(createTableConfig));
        sb.append(quoteTableName(tableName));
        sb.append(" (\n");
        for (int i = 0; i < columns.size(); i++) {
            MirrorColumn col = columns.get(i);
            Assert.notNull(col, COLUMN_NULL);
            if (i != 0) {
                sb.append(",\n");
            }

            sb.append(quoteField(col.getName()));
            sb.append(" ");
            sb.append(convertForCreateTable(col, createTableConfig));
            CreateTableConfig.DefaultValue defaultValue = createTableConfig.columnsWithDefaultValue().get(col);
            if (defaultValue != null) {
                sb.append(" ").append(getDefaultValueDefinition(col, defaultValue));
            }
        }
        sb.append(")");
        return sb.toString();
    }

    protected String formatCreateTablePrefix(CreateTableConfig createTableConfig) {
        StringBuilder sb = new StringBuilder("CREATE");
        if (createTableConfig.isTransient() && syntax.getTransientTableKeyword() != null) {
            sb.append(" ").append(syntax.getTransientTableKeyword());
        }
        return sb.append(" TABLE ").toString();
    }

    protected String convertForCreateTable(MirrorColumn column, CreateTableConfig createTableConfig) {
        return convert(column, createTableConfig.converterOptions());
    }

    protected String getDefaultValueDefinition(MirrorColumn mirrorColumn, CreateTableConfig.DefaultValue defaultValue) {
        return "";
    }

    @Override
    public String formatCreateTable(String tableName, MirrorColumns columns) {
        return formatCreateTable(tableName, columns, CreateTableConfig.defaultConfig(null));
    }

    @Override
    public String formatInsertData(String tableName, MirrorColumns columns) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder();
        appendInsertIntoTable(tableName, columns, sb);
        sb.append(" values (");
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sb.append(", ");
            }
            sb.append(":").append(columns.get(i).getName());
        }
        sb.append(")");
        return sb.toString();
    }

    @Override
    public String formatAddColumns(String tableName, List<MirrorColumn> columns, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        Assert.isTrue(capabilities.canAddColumnsAtOnce() || columns.size() == 1, "DB does not support adding multiple columns at once.");
        StringBuilder sb = new StringBuilder();
        sb.append("ALTER TABLE ");
        sb.append(quoteTableName(tableName));
        sb.append("\n");
        Iterator<MirrorColumn> iterator = columns.iterator();
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sb.append(",\n");
            }
            MirrorColumn col = iterator.next();
            Assert.notNull(col, COLUMN_NULL);
            sb.append("ADD COLUMN ");
            sb.append(quoteField(col.getName()));
            sb.append(" ");
            sb.append(convert(col, converterOptions));
        }
        return sb.toString();
    }

    @Override
    public String formatUpdateColumn(String tableName, MirrorColumn column, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.notNull(column, COLUMNS_NULL_OR_EMPTY);
        // mysql sql syntax (also for mariadb) -> override for other dialects
        return "ALTER TABLE " + quoteTableName(tableName) + " MODIFY COLUMN " + quoteField(column.getName()) + " " + convert(column, converterOptions);
    }

    @Override
    public boolean canUpdateUsingSingleAlterCommand(String tableName, ColumnFromDb columnFromDb, MirrorColumn column) {
        return true;
    }

    @Override
    public boolean allColumnUpdatesAllowed() {
        return true;
    }

    @Override
    public String formatCopyData(String tableName, String columnFrom, String columnTo) {
        return "UPDATE " + quoteTableName(tableName) + " SET " + quoteField(columnTo) + " = " + quoteField(columnFrom);
    }

    @Override
    public String formatDeleteColumns(String tableName, List<MirrorColumn> columns) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        Assert.isTrue(capabilities.canDropColumnsAtOnce() || columns.size() == 1, "DB does not support dropping multiple columns at once.");
        int expectedLength = 20 + columns.size() * 20;
        StringBuilder sb = new StringBuilder(expectedLength);
        sb.append("ALTER TABLE ");
        sb.append(quoteTableName(tableName));
        sb.append("\n");
        Iterator<MirrorColumn> iterator = columns.iterator();
        for (int i = 0; i < columns.size(); i++) {
            if (i != 0) {
                sb.append(",\n");
            }
            MirrorColumn col = iterator.next();
            sb.append("DROP COLUMN ");
            sb.append(quoteField(col.getName()));
        }
        return sb.toString();
    }

    @Override
    public String formatRenameColumn(String tableName, MirrorColumn columnToRename, MirrorColumn renamedColumn, DataTypeConverterOptions converterOptions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.notNull(columnToRename, COLUMN_TO_RENAME_NOT_NULL);
        Assert.notNull(renamedColumn, RENAMED_COLUMN_NOT_NULL);
        return "ALTER TABLE " + quoteTableName(tableName) + " RENAME COLUMN " + quoteField(columnToRename.getName()) + " TO " + quoteField(renamedColumn.getName());
    }

    @Override
    public String formatUpdateDataBySysId(String tableName, MirrorColumns columns, SysColumns sysColumns, ConditionExpression conditions) {
        return formatUpdateDataBySysId(tableName, columns, sysColumns, conditions, MirrorDao.UpdateType.REGULAR);
    }

    @Override
    public String formatUpdateDataBySysId(String tableName, MirrorColumns columns, SysColumns sysColumns, ConditionExpression conditions, MirrorDao.UpdateType updateType) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        ConditionExpression newConditions = Conditions.and(getSysIdInCondition(sysColumns), conditions);
        Predicate<MirrorColumn> columnFilter = col -> !Objects.equals(col.getOriginalName(), sysColumns.getSysIdColumnName());
        boolean updateOnlyNullValues = updateType == MirrorDao.UpdateType.ONLY_IF_NULL;
        return updateSetWhere(tableName, columns, columnFilter, newConditions, updateOnlyNullValues).toString();
    }

    @Override
    public String formatBulkUpdateData(String tableName, MirrorColumns columns, SysColumns sysColumns, Conditions conditions, Optional<Integer> limit) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.isTrue(columns != null && !columns.isEmpty(), COLUMNS_NULL_OR_EMPTY);
        StringBuilder sb = updateSetWhere(tableName, columns, conditions);
        limit.ifPresent(it -> sb.append(" LIMIT ").append(it));
        return sb.toString();
    }

    @Override
    public String formatUpdateDataByColumnName(String tableName, String whereColumn, String columnToUpdate) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        return "UPDATE " + quoteTableName(tableName) + "\nSET " + quoteField(columnToUpdate) + " = :" + columnToUpdate + "\nWHERE " + quoteField(whereColumn) + " = :" + whereColumn;
    }

    @Override
    public String formatDeleteDataBySysId(String tableName, SysColumns sysColumns) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE");
        appendFromTable(tableName, sb);
        sb.append("\nWHERE ");
        sb.append(quoteField(sysColumns.getSysIdColumnName()));
        sb.append(" = :");
        sb.append(sysColumns.getSysIdColumnName());
        return sb.toString();
    }

    @Override
    public String formatDeleteAllData(String tableName) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE");
        appendFromTable(tableName, sb);
        return sb.toString();
    }

    @Override
    public String formatDeleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName, String shardNumber, Optional<Integer> limit) {
        StringBuilder sb = new StringBuilder();
        sb.append("DELETE");
        appendFromTable(tableName, sb);
        appendWhereCondition(Conditions.of(new Condition(quoteField(shardColumnName), Operator.EQUALS_TO, shardNumber)), sb);
        limit.ifPresent(it -> sb.append(" LIMIT ").append(it));
        return sb.toString();
    }

    @Override
    public String formatTruncateTable(String tableName) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        return "TRUNCATE TABLE " + quoteTableName(tableName);
    }

    @Override
    public String formatDropTable(String tableName) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        return "DROP TABLE " + quoteTableName(tableName);
    }

    @Override
    public String formatRenameTable(String tableName, String newTableName) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        Assert.hasLength(newTableName, "New table name cannot be null or empty string");
        return "ALTER TABLE " + quoteTableName(tableName) + " RENAME TO " + quoteField(newTableName);
    }

    @Override
    public String formatTableNameForMeta(String tableName) {
        return tableName;
    }

    @Override
    public String formatSchemaNameForMeta() {
        if (!StringUtils.hasText(getSchema())) {
            return null;
        }
        return getSchema();
    }

    @Override
    public String formatCatalogNameForMeta() {
        return dynamicDatabaseProperties.getProperty("mirror.jdbc.database");
    }

    @Override
    public String formatCanonicalColumnName(String rawColumnName) {
        return rawColumnName.toLowerCase();
    }

    @Override
    public String formatExistingSysIds(String tableName, SysColumns sysColumns) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        return "SELECT " + quoteField(sysColumns.getSysIdColumnName()) + " FROM " + quoteTableName(tableName) + " WHERE " + quoteField(sysColumns.getSysIdColumnName()) +
                " IN (:sysIds)";
    }

    @Override
    public String formatCountExistingSysIds(String tableName, SysColumns sysColumns, ConditionExpression conditions) {
        Assert.hasLength(tableName, TABLE_NAME_NULL_OR_EMPTY);
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT ").append(syntax.getCountClause().name()).append("(");
        sb.append(quoteField(sysColumns.getSysIdColumnName()));
        sb.append(") FROM ");
        sb.append(quoteTableName(tableName));
        Condition sysIdInCondition = new Condition(sysColumns.getSysIdColumnName(), Operator.IN, new PlaceholderOperand("sysIds"));
        appendWhereCondition(Conditions.and(conditions, sysIdInCondition), sb);
        return sb.toString();
    }

    @Override
    public String formatCreateView(String viewName, List<CreateViewTable> tables) {
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE VIEW ").append(quoteTableName(viewName)).append(" ");
        sb.append("AS").append("\n");
        sb.append("SELECT").append("\n");
        appendColumns(tables, sb);
        sb.append("\nFROM");
        appendFrom(tables, sb);
        sb.append(";");

        return sb.toString();
    }

    private void appendFrom(List<CreateViewTable> tables, StringBuilder sb) {
        // from, join and join tokens
        for (int tableIdx = 0; tableIdx < tables.size(); tableIdx++) {
            CreateViewTable table = tables.get(tableIdx);
            sb.append("\n ");
            if (tableIdx != 0) {
                if (table.isLeftOuterJoin()) {
                    sb.append("LEFT JOIN ");
                } else {
                    sb.append("INNER JOIN ");
                }
            }
            sb.append(quoteTableName(table.getName())).append(" ").append(table.getPrefix());
            boolean firstTableAppendsStg = false;
            if (tableIdx == 1) {
                CreateViewTable firstTable = tables.getFirst();
                firstTableAppendsStg = firstTable.hasJoinTokens();
            }
            if (tableIdx != 0) {
                if (table.hasJoinTokens() || firstTableAppendsStg) {
                    sb.append(" ON ");
                }
                if (tableIdx == 1 && firstTableAppendsStg) {
                    appendJoinTokens(sb, tables.getFirst(), tables);
                }
                if (table.hasJoinTokens() && firstTableAppendsStg) {
                    sb.append(" and ");
                }
                appendJoinTokens(sb, table, tables);
            }
        }
    }

    private void appendColumns(List<CreateViewTable> tables, StringBuilder sb) {
        boolean isFirst = true;
        for (CreateViewTable table : tables) {
            for (String column : table.getColumns()) {
                if (!isFirst) {
                    sb.append(",");
                    sb.append("\n");
                }
                sb.append(" ");
                isFirst = false;
                sb.append(table.getPrefix()).append(".").append(quoteField(column));
                sb.append(" as ");
                sb.append(applyMaxLengthRestrictionOnIdentifier(table.getPrefix() + "_" + column));
            }
        }
    }

    private void appendJoinTokens(StringBuilder sb, CreateViewTable table, List<CreateViewTable> tables) {
        if (!table.hasJoinTokens()) {
            return;
        }
        Map<String, String> noPrefixColumnMap = new HashMap<>(tables.size());
        for (CreateViewTable t : tables) {
            for (String c : t.getColumns()) {
                noPrefixColumnMap.put(t.getPrefix() + "_" + c, c);
            }
        }
        for (int tokenIdx = 0; tokenIdx < table.getJoinTokens().size(); tokenIdx++) {
            Token token = table.getJoinTokens().get(tokenIdx);
            if (TokenType.LOGOP == token.getType()) {
                String logop = CONVERSIONS_LOGOP.get(token.getValue());
                if (logop == null) {
                    logop = token.getValue();
                }
                sb.append(logop);
            } else if (TokenType.COLUMN == token.getType()) {
                String columnNameWithoutPrefix = noPrefixColumnMap.get(token.getValue());
                if (columnNameWithoutPrefix != null) {
                    String prefix = token.getValue().substring(0, token.getValue().length() - columnNameWithoutPrefix.length() - 1);
                    sb.append(prefix);
                    sb.append(".");
                    sb.append(quoteField(columnNameWithoutPrefix));
                } else {
                    sb.append(quoteField(token.getValue()));
                }
            } else if (TokenType.STRING == token.getType()) {
                sb.append("'").append(token.getValue()).append("'");
            } else {
                sb.append(token.getValue());
            }

            if (tokenIdx + 1 < table.getJoinTokens().size()) {
                sb.append(" ");
            }
        }
    }

    protected String applyMaxLengthRestrictionOnIdentifier(String identifierName) {
        if (getMaxIdentifierLengthInBytes() == null) {
            return identifierName;
        }
        CharBuffer inBuf = CharBuffer.wrap(identifierName.toCharArray());
        ByteBuffer outBuf = ByteBuffer.wrap(new byte[getMaxIdentifierLengthInBytes()]);

        Charset utf8 = StandardCharsets.UTF_8;
        utf8.newEncoder().encode(inBuf, outBuf, true);
        String newIdentifierName = new String(outBuf.array(), utf8);
        return REGEX_NULL_CHARACTER.matcher(newIdentifierName).replaceAll("");
    }

    @Override
    public String formatAddUniqueConstraint(String table, String column, UniqueConstraintName uniqueConstraintName) {
        return "ALTER TABLE " + quoteTableName(table) + " ADD CONSTRAINT " + uniqueConstraintName + " UNIQUE (" + quoteField(column) + ")";
    }

    @Override
    public String formatCreatePrimaryKey(String table, String column) {
        return "ALTER TABLE " + quoteTableName(table) + " ADD PRIMARY KEY(" + quoteField(column) + ")";
    }

    @Override
    public String formatDropUniqueConstraint(String table, UniqueConstraintName uniqueConstraintName) {
        return "ALTER TABLE " + quoteTableName(table) + " DROP CONSTRAINT " + uniqueConstraintName;
    }

    @Override
    public String formatAddIndex(String table, String indexName, List<String> columns, ColumnsFromDb columnsFromDb) {
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE INDEX ");
        sql.append(quoteField(indexName));
        sql.append(" ON ");
        sql.append(quoteTableName(table));
        sql.append("(");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(", ");
            }
            sql.append(quoteField(columns.get(i)));
        }
        sql.append(")");
        return sql.toString();
    }

    @Override
    public String formatDropIndex(String table, String indexName) {
        return "DROP INDEX " + quoteTableName(table) + "." + quoteField(indexName);
    }

    @Override
    public IndexCreatable canCreateIndex(List<String> indexColumns, ColumnsFromDb columnsFromDb) {
        IndexCreatable indexCreatable = new IndexCreatable();
        for (String indexColumn : indexColumns) {
            ColumnFromDb columnFromDb = columnsFromDb.findByName(indexColumn);
            if (columnFromDb == null) {
                indexCreatable.addNotExistingColumn(indexColumn);
                break;
            }
            boolean notIndexable = CollectionUtils.containsIgnoringCase(indexExcludeTypes, columnFromDb.getType());
            boolean exceedsLength = getMaxIndexableLength() != null ? columnFromDb.getMaxLength() > getMaxIndexableLength() : false;
            if ((notIndexable && getMaxIndexableLength() == null) || (notIndexable && exceedsLength)) {
                indexCreatable.addNotCreatableColumn(columnFromDb);
                break;
            }
        }
        return indexCreatable;
    }

    protected Integer getMaxIdentifierLengthInBytes() {
        return null;
    }

    protected abstract Integer getMaxIndexableLength();

    public void setConverter(DataTypeConverter converter) {
        this.converter = converter;
    }
    public void setSqlDataTypeValidator(SqlDataTypeValidator sqlDataTypeValidator) {
        this.sqlDataTypeValidator = sqlDataTypeValidator;
    }

    public void setIndexExcludeTypes(String indexExcludeTypesCsv) {
        String indexExcludeTypes = Objects.requireNonNullElse(indexExcludeTypesCsv, "");
        this.indexExcludeTypes = Arrays.stream(indexExcludeTypes.split(",")).filter(Predicate.not(Objects::isNull)).map(String::trim).collect(ImmutableSet.toImmutableSet());
    }

    protected String convert(MirrorColumn column, DataTypeConverterOptions options) {
        return convertToMirrorType(column, false, options).toString();
    }

    protected MirrorDataType convertAndIgnoreMapping(MirrorColumn mirrorColumn, DataTypeConverterOptions options) {
        return convertToMirrorType(mirrorColumn, true, options);
    }

    private MirrorDataType convertToMirrorType(MirrorColumn column, boolean ignoreMapping, DataTypeConverterOptions options) {
        String deleteAuditColumnDataType = dynamicDatabaseProperties.getProperty("lordeTia.replication.delete.flagColumn.dataType");
        if (column.getAuditColumn() == MirrorColumn.AuditColumn.DELETED_FLAG && StringUtils.hasText(deleteAuditColumnDataType)) {
            return new MirrorDataType(deleteAuditColumnDataType);
        }
        SnowDataType snowDataType = new SnowDataType(column.getSnowType(), column.getLength(), column.isArray());
        String mapping = column.getMapping();
        if (ignoreMapping) {
            mapping = null;
        }
        if (mapping != null && !sqlDataTypeValidator.isValidDataType(mapping, getDatabaseType())) {
            throw new IllegalStateException("Invalid data type " + mapping + " for " + column.getName());
        }
        return converter.convert(snowDataType, column.getName(), mapping, options);
    }

    @Override
    public TypeConversion prepareTypeConversion(MirrorColumn mirrorColumn, DataTypeConverterOptions options) {
        String targetType = convertToMirrorType(mirrorColumn, false, options).toStringWithoutDefinition();

        String defaultType = convertAndIgnoreMapping(mirrorColumn, options).toStringWithoutDefinition();
        return new TypeConversion(mirrorColumn.getSnowTypeAsString(), targetType, defaultType);
    }

    @Override
    public Set<String> getUpperCaseReservedWords() {
        return Collections.emptySet();
    }

    public void setDynamicDatabaseProperties(DynamicDatabaseProperties dynamicDatabaseProperties) {
        this.dynamicDatabaseProperties = dynamicDatabaseProperties;
    }

    @Override
    public String formatInsertRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumnsList sysColumnsList, ConditionExpression conditions) {
        throw new IllegalStateException("Merge operation is not supported.");
    }

    @Override
    public String formatUpdateRecordsFrom(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Set<MirrorColumn> mirrorColumnsNotToUpdate, SysColumnsList sysColumnsList, ConditionExpression conditions) {
        throw new IllegalStateException("Merge operation is not supported.");
    }

    @Override
    public boolean isUpdateRecordsFromReturnsTwiceAsMuchAffectedRows() {
        return false;
    }

    @Override
    public String formatMergeDeletesFrom(String sourceTable, String targetTable, SysColumnsList sysColumnsList, Conditions matchedConditions) {
        throw new IllegalStateException("Merge operation is not supported.");
    }

    @Override
    public String formatDeleteDuplicates(String table, SysColumnsList sysColumnsList) {
        throw new IllegalStateException("Merge operation is not supported.");
    }

    @Override
    public String formatHasDuplicates(String table, SysColumnsList sysColumnsList) {
        throw new IllegalStateException("Has duplicate check not supported.");
    }

    @Override
    public String copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns, ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
        throw new IllegalStateException("COPY INTO operation is not supported.");
    }

    @Override
    public String copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns, ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
        throw new IllegalStateException("COPY INTO operation is not supported.");
    }

    @Override
    public JDBCType getJdbcTypeByTypeCode(Integer typeCode) {
        return JDBCType.valueOf(typeCode);
    }

    @Override
    public CopyFromTableToTableReusable copyFromTableToTable(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Conditions conditions, List<String> orderByColumnNames, Optional<Integer> batchSize) {
        StringBuilder sb = new StringBuilder();
        appendInsertIntoTable(targetTable, mirrorColumns, sb);
        sb.append(" ");
        appendSelect(mirrorColumns.getColumnNames(), sb);
        appendFromTable(sourceTable, sb);
        appendWhereCondition(conditions, sb);
        appendOrderBy(orderByColumnNames, sb);
        batchSize.ifPresent(it -> sb.append(" LIMIT %s OFFSET %s"));
        return CopyFromTableToTableReusableImpl.limitOffset(sb.toString(), batchSize);
    }

    @Override
    public Capabilities getCapabilities() {
        return capabilities;
    }

    protected void appendFromTable(String tableName, StringBuilder sb) {
        sb.append(" FROM ").append(quoteTableName(tableName));
    }

    protected void appendIntoTable(String tableName, StringBuilder sb) {
        sb.append(" INTO ").append(quoteTableName(tableName));
    }

    protected void appendInsertIntoTable(String tableName, MirrorColumns mirrorColumns, StringBuilder sb) {
        sb.append("INSERT INTO ");
        sb.append(quoteTableName(tableName));
        sb.append(" (\n");
        Iterator<MirrorColumn> iterator = mirrorColumns.iterator();
        for (int i = 0; i < mirrorColumns.size(); i++) {
            if (i != 0) {
                sb.append(",\n");
            }
            MirrorColumn col = iterator.next();
            Assert.notNull(col, COLUMN_NULL);
            sb.append(quoteField(col.getName()));
        }
        sb.append("\n)");
    }

    protected void appendOrderBy(List<String> columnNames, StringBuilder sb) {
        appendOrderBy(columnNames, null, sb);
    }

    protected void appendOrderBy(List<String> columnNames, OrderBy orderBy, StringBuilder sb) {
        if (columnNames == null || columnNames.isEmpty()) {
            return;
        }
        sb.append(" ORDER BY ");
        appendCsv(columnNames, sb, this::quoteField);
        if (orderBy != null) {
            sb.append(" ").append(orderBy);
        }
    }

    public AuditColumnsConfig getAuditColumns() {
        return auditColumnsConfig;
    }

    public void setAuditColumns(AuditColumnsConfig auditColumnsConfig) {
        this.auditColumnsConfig = auditColumnsConfig;
    }

    protected <T> void appendCsv(Iterable<T> collection, StringBuilder sb, Function<T, String> valueDecorator) {
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            sb.append(valueDecorator.apply(iterator.next()));
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
    }

    protected <T> void appendCsv(Iterable<T> collection, StringBuilder sb, Consumer<T> valueDecorator) {
        Iterator<T> iterator = collection.iterator();
        while (iterator.hasNext()) {
            valueDecorator.accept(iterator.next());
            if (iterator.hasNext()) {
                sb.append(", ");
            }
        }
    }

    protected <T> void appendCsv(Iterable<T> collection, Predicate<T> filter, StringBuilder sb, Consumer<T> valueDecorator) {
        Iterator<T> iterator = collection.iterator();
        boolean anyProcessed = false;
        while (iterator.hasNext()) {
            T next = iterator.next();
            if (!filter.test(next)) {
                continue;
            }
            if (anyProcessed) {
                sb.append(", ");
            }
            anyProcessed = true;
            valueDecorator.accept(next);
        }
    }

    protected final Condition getSysIdInCondition(SysColumns sysColumns) {
        Assert.notNull(sysColumns, "sysColumns must not be null");
        Condition condition;
        if ("sys_id".equals(sysColumns.getSysIdColumnName())) {
            condition = DEFAULT_SYS_ID_EQUALS_CONDITION;
        } else {
            condition = new Condition(sysColumns.getSysIdColumnName(), Operator.EQUALS_TO, new PlaceholderOperand(sysColumns.getSysIdColumnName()));
        }
        return condition;
    }

    public void setQuotes(Quotes quotes) {
        this.quotes = quotes;
    }

    @Override
    public String maxColumnLengths(String table, MirrorColumns mirrorColumns) {
        throw new IllegalStateException("Max column lengths operation is not supported.");
    }

    @Override
    public String getTableSize() {
        throw new IllegalStateException("Table size not supported.");
    }

    @Override
    public String getTableSizes() {
        throw new IllegalStateException("Table sizes not supported.");
    }

    protected StringBuilder updateSetWhere(String tableName, MirrorColumns columns, Conditions conditions) {
        return updateSetWhere(tableName, columns, it -> true, conditions, false);
    }

    protected StringBuilder updateSetWhere(String tableName, MirrorColumns columns, Predicate<MirrorColumn> filter, ConditionExpression conditions, boolean updateOnlyNullValues) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(quoteTableName(tableName)).append(" SET ");
        appendCsv(columns, filter, sb, col -> {
            sb.append(quoteField(col.getName())).append(" = ");
            if (updateOnlyNullValues && col.getAuditColumn() != MirrorColumn.AuditColumn.DELETED_FLAG) {
                sb.append("COALESCE(").append(quoteField(col.getName())).append(", :").append(col.getName()).append(")");
            } else {
                sb.append(":").append(col.getName());
            }
        });
        appendWhereCondition(conditions, sb);
        return sb;
    }

    protected enum OrderBy {
        ASC,
        DESC;

        @Nullable
        public static OrderBy fromIsAscending(Boolean isAscending) {
            if (isAscending == null) {
                return null;
            }
            return isAscending ? ASC : DESC;
        }
    }

    @Override
    public Optional<String> databasePath() {
        return Optional.empty();
    }

    @Override
    public Optional<String> dump(String path) {
        return Optional.empty();
    }

    @Override
    public List<SqlParameterValue> getParams(ConditionGroup conditionGroup, ColumnsAndJdbcTypes columnsAndJdbcTypes) {
        return filterConditionToWhereClause.getParams(conditionGroup, columnsAndJdbcTypes);
    }
}
