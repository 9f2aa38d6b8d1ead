/*
 * Implements the mirror database's data access over JDBC. Each operation asks the injected Dialect
 * for SQL text, then runs it through Spring's plain or named-parameter JDBC templates. Schema work
 * covers tables, columns, indexes, constraints and table sizes. Data work covers inserts, updates,
 * deletes, paged reads, merges between two tables, table-to-table copies and COPY INTO loads from
 * storage files. Large IN lists and record lists go through the Batch helper, which calls back
 * into the inner Callback classes with from/to ranges; each callback collects rows into its own
 * result field across those calls. Where a database does not report affected rows, methods count
 * matching rows with a separate query first.
 */
package com.lordeTia.mirrordb.dao.impl;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageImpl;
import com.aspectworks.awf.page.PageInfo;
import com.aspectworks.awf.page.PaginationList;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.lordeTia.dao.DynamicTypesAwareColumnMapRowMapper;
import com.lordeTia.dao.SysIdAndDateColumnRowMapper;
import com.lordeTia.dao.TypeConversions;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.ConditionExpression;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.conditions.PlaceholderOperand;
import com.lordeTia.dao.conditions.SourceTableColumn;
import com.lordeTia.dao.conditions.TargetTableColumn;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.LordeTiaOrderedFilter;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.ColumnNameGenerator;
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
import com.lordeTia.mirrordb.TransactionalRunner;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.dao.DuplicateKeyMirrorJdbcDaoException;
import com.lordeTia.mirrordb.dao.MirrorDao;
import com.lordeTia.mirrordb.dao.MirrorJdbcDaoException;
import com.lordeTia.mirrordb.dao.MirrorMetadataReader;
import com.lordeTia.mirrordb.dao.impl.batch.Batch;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.mirrordb.dao.impl.batch.ColumnNamesBatchParamsCreator;
import com.lordeTia.mirrordb.dao.impl.batch.SelectBySysIdPagingBatchCallback;
import com.lordeTia.mirrordb.dialect.Dialect;
import com.lordeTia.mirrordb.dialect.IndexSupport;
import com.lordeTia.mirrordb.dto.ColumnsAndJdbcTypesImpl;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.dto.LazyColumnsAndJdbcTypes;
import com.lordeTia.mirrordb.dto.TableNameAndSize;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.dialect.IndexCreatable;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.util.RecordListColumnProvider;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.ListUtils;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.jdbc.core.JdbcOperations;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SingleColumnRowMapper;
import org.springframework.jdbc.core.SqlParameterValue;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcOperations;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Every public method runs in a transaction on the "mirrorTransactionManager" with REQUIRED
 * propagation unless it declares its own annotation. Many DDL methods switch to SUPPORTS, so they
 * join a caller's transaction if there is one and otherwise run without one.
 */
@Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
public class MirrorJdbcDao implements MirrorDao, InitializingBean {

  /**
   * Maps the multi-table size query, whose result columns are named "tableName" and "tableSize",
   * into TableNameAndSize rows for getTableSizesAtOnce.
   */
  private static final RowMapper<TableNameAndSize> TABLE_SIZES_ROW_MAPPER = new TableNameAndSizeRowMapper("tableName", "tableSize");
  /**
   * Maps the single-table size query, whose columns are named "name" and "data", for
   * getSingleTableSize.
   */
  private static final RowMapper<TableNameAndSize> SINGLE_TABLE_SIZE_ROW_MAPPER = new TableNameAndSizeRowMapper("name", "data");

  private final Logger logger = LoggerFactory.getLogger(getClass());
  @Autowired
  private Dialect dialect;
  @Autowired
  private ColumnNameGenerator columnNameGenerator;
  @Autowired
  private TaskLogger taskLogger;
  @Autowired
  private RecordListColumnProvider recordListColumnProvider;
  @Autowired
  private MirrorMetadataReader metadataReader;
  @Autowired
  private JdbcOperations jdbcTemplate;
  @Autowired
  private NamedParameterJdbcOperations namedParamJdbcTemplate;
  @Autowired
  private Batch batch;
  @Autowired
  private BatchSizes batchSizes;
  /**
   * Read from the property shown and false when it is absent. It is handed to every
   * RecordSqlParameterSource and ColumnNamesBatchParamsCreator built here, so it shapes how record
   * values are bound.
   */
  @Value("${mirror.oracle.jdbc.useSqlLobValueObject:false}")
  private Boolean useSqlLobValueObject;
  @Autowired
  private SysIdAndDateColumnRowMapper sysIdAndDateColumnRowMapper;
  @Autowired
  private DynamicTypesAwareColumnMapRowMapper dynamicTypesAwareColumnMapRowMapper;
  /**
   * Shared, stateless mapper that reads the single count column as a Long for the ConditionGroup
   * row count query.
   */
  private final SingleColumnRowMapper<Long> singleLongColumnRowMapper = new SingleColumnRowMapper<>(Long.class);
  @Autowired
  private Environment environment;
  /**
   * A separate runner, chosen by qualifier, lets bulkUpdateRows do its pre-count in its own
   * read-only transaction.
   */
  @Autowired
  @Qualifier("embeddedMirrorDbTransactionalRunner")
  private TransactionalRunner transactionalRunner;

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void afterPropertiesSet() throws Exception {
    // Stops the bean from starting if the metadata reader was not injected, because table
    // existence, column lookups and the iceberg checks all rely on it.
    Assert.notNull(metadataReader, "Metadata reader must not be null");
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void createTable(String tableName, MirrorColumns columns) {
    // Delegates with the default create config built from the default converter options.
    this.createTable(tableName, columns, CreateTableConfig.defaultConfig(DataTypeConverterOptions.DEFAULT));
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void createTable(String tableName, MirrorColumns columns, final CreateTableConfig createTableConfig) {
    String sql = dialect.formatCreateTable(tableName, columns, createTableConfig);
    jdbcTemplate.execute(sql);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void addColumns(String tableName, MirrorColumns columnsToAdd, final DataTypeConverterOptions converterOptions) {
    // A null table or column set fails fast with IllegalArgumentException before any SQL is built.
    // An empty set returns without logging or touching the database.
    Assert.notNull(tableName, "Table name must not be null.");
    Assert.notNull(columnsToAdd, "Columns to add must not be null.");

    if (columnsToAdd.isEmpty()) {
      return;
    }

    logger.info("Adding columns to {}: {}", tableName, StringUtilsExtension.join(columnsToAdd.getColumnNames(), ", "));

    // The iceberg flag is read once and reused for every statement, including the
    // one-column-per-statement loop below.
    boolean iceberg = metadataReader.isIcebergTable(tableName);

    // Dialects that accept several columns in one ALTER get a single statement. Others get one
    // statement per column, so a failure part-way leaves the earlier columns already added.
    if (dialect.getCapabilities().canAddColumnsAtOnce()) {

      jdbcTemplate.execute(dialect.formatAddColumns(tableName, columnsToAdd.asList(), converterOptions, iceberg));

    } else {

      for (final MirrorColumn mirrorColumn : columnsToAdd) {
        jdbcTemplate.execute(dialect.formatAddColumns(tableName, List.of(mirrorColumn), converterOptions, iceberg));
      }

    }
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void updateColumns(String tableName, MirrorColumns columns, DataTypeConverterOptions converterOptions) {

    // Existing columns are only loaded when the dialect restricts column alterations. They feed
    // both the single-statement check and the unique temp name below.
    ColumnsFromDb existingColumns = null;
    if (!dialect.allColumnUpdatesAllowed()) {
      existingColumns = getExistingColumns(tableName);
      logger.info("Columns from DB: {}", existingColumns);
    }

    logger.info("Updating columns in {}: {}", tableName, StringUtilsExtension.join(columns.getColumnNames(), ", "));

    for (MirrorColumn column : columns) {
      // The left side short-circuits, so existingColumns is only dereferenced when
      // allColumnUpdatesAllowed is false, which is exactly when it was loaded above.
      if (dialect.allColumnUpdatesAllowed() || dialect.canUpdateUsingSingleAlterCommand(tableName,
          existingColumns.findByName(column.getName()), column)) {
        // we can perform alter command to update type
        String sql = dialect.formatUpdateColumn(tableName, column, converterOptions, metadataReader.isIcebergTable(tableName));
        jdbcTemplate.execute(sql);
      } else {
        // we cannot alter type in one statement and we need to perform:
        // 1. create a temporary column with the new type
        // 2. copy data from original column to the temporary one
        // 3. drop original column
        // 4. rename the temporary column to the original name

        // generate a unique name for the temporary column
        String tempName = columnNameGenerator.generateUniqueName(existingColumns);
        // The temp column keeps the new definition under a name that does not collide with any
        // column read from the database.
        MirrorColumn temp = column.copyAndRename(tempName);

        // 1. + 2. clone column from existing column but with other name and copy the data
        MirrorColumns tempColumns = MirrorColumns.of(temp);
        // Wraps the original definition so deleteColumns and renameColumns can target the original
        // name.
        MirrorColumns originalColumns = MirrorColumns.of(column);

        // The temp column is added through addColumns, so it picks up the same one-at-once or
        // per-column ALTER handling and iceberg flag.
        addColumns(tableName, tempColumns, converterOptions);
        // Data must be copied before the original column is dropped; reversing these steps would
        // lose the column's values.
        jdbcTemplate.execute(dialect.formatCopyData(tableName, column.getName(), temp.getName()));

        // 3. drop original column
        deleteColumns(tableName, originalColumns);

        // 4. rename new column to original name
        renameColumns(tableName, tempColumns, originalColumns, converterOptions);
      }
    }
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void renameColumns(String tableName, MirrorColumns columnsToRename, MirrorColumns renamedColumns, final DataTypeConverterOptions converterOptions) {

    // Columns are renamed pairwise by position: the i-th entry of columnsToRename becomes the i-th
    // entry of renamedColumns. That is why both lists must be the same size.
    Assert.notNull(columnsToRename, "Columns to rename must not be null.");
    Assert.notNull(renamedColumns, "Renamed columns must not be null.");
    Assert.isTrue(columnsToRename.size() == renamedColumns.size(), "Columns to rename and renamed columns must be of the same size.");

    // With nothing to rename, the metadata lookup is skipped and the loop below runs zero times.
    boolean iceberg = !columnsToRename.isEmpty() && metadataReader.isIcebergTable(tableName);
    for (int i = 0; i < columnsToRename.size(); i++) {
      String sql = dialect.formatRenameColumn(tableName, columnsToRename.get(i), renamedColumns.get(i), converterOptions, iceberg);
      jdbcTemplate.execute(sql);
    }
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void deleteColumns(String tableName, MirrorColumns columnsToDelete) {

    Assert.notNull(tableName, "Table name must not be null.");
    Assert.notNull(columnsToDelete, "Columns to delete must not be null.");

    // The requested columns are matched case-insensitively against the names currently in the
    // table. Asking to drop a column that is already gone is therefore a logged no-op rather than
    // a SQL error.
    Set<String> existingColumns = getExistingColumns(tableName).getNames();
    List<MirrorColumn> columnsToDeleteFiltered = columnsToDelete.getColumnsByNameCaseIgnoringAsList(existingColumns);

    if (columnsToDeleteFiltered.isEmpty()) {
      logger.debug("No columns to drop found in {}.", tableName);
      return;
    }

    // This mirrors addColumns: one DROP statement when the dialect can drop several columns at
    // once, otherwise one per remaining column.
    if (dialect.getCapabilities().canDropColumnsAtOnce()) {

      String sql = dialect.formatDeleteColumns(tableName, columnsToDeleteFiltered, metadataReader.isIcebergTable(tableName));
      jdbcTemplate.execute(sql);

    } else {

      // The iceberg lookup is done once before the loop rather than for each statement.
      boolean iceberg = metadataReader.isIcebergTable(tableName);
      for (final MirrorColumn mirrorColumn : columnsToDeleteFiltered) {
        jdbcTemplate.execute(dialect.formatDeleteColumns(tableName, List.of(mirrorColumn), iceberg));
      }
    }

  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void truncateTable(String tableName) {
    // The TRUNCATE statement comes from the dialect; no existence check is made first.
    String sql = dialect.formatTruncateTable(tableName);
    jdbcTemplate.execute(sql);
  }

  @Override
  public void deleteAllDataFromTable(String tableName) {
    // Unlike truncateTable, this has no own annotation and runs under the class-level REQUIRED
    // transaction.
    String sql = dialect.formatDeleteAllData(tableName);
    jdbcTemplate.execute(sql);
  }

  @Override
  public int deleteAllDataOfShard(String tableName, SysColumns sysColumns, String shardColumnName, String shardNumber, boolean useBatching, Supplier<ColumnsFromDb> columnsFromDb) {
    // A batch size is only passed to the dialect when batching is requested. Otherwise the delete
    // SQL is formatted without a limit.
    Optional<Integer> batchSize = useBatching ? Optional.of(batchSizes.getDbDeleteBatchSize()) : Optional.empty();

    // The shard column's JDBC type comes from the live column metadata, so the shard number string
    // is bound with the column's own type; for example a numeric shard column gets a numeric
    // parameter rather than a VARCHAR.
    JDBCType jdbcType = ColumnsAndJdbcTypesImpl.create(columnsFromDb.get())
        .get(shardColumnName);
    Map<String, SqlParameterValue> params = Dialect.Params.get(new SqlParameterValue(jdbcType.getVendorTypeNumber(), shardNumber));

    long affectedRows = batch.delete(dialect.formatDeleteAllDataOfShard(tableName, sysColumns, shardColumnName, shardNumber, batchSize), params, useBatching);
    // The long count from Batch is narrowed to int for the interface.
    return (int) affectedRows;
  }


  @Override
  @Transactional(value = "mirrorTransactionManager", readOnly = true)
  public List<AttachmentDto> getAttachments(String tableName, String columnName, List<String> columnValues) {
    // An empty value list returns at once, so no IN query with an empty list is ever issued.
    if (columnValues.isEmpty()) {
      return List.of();
    }

    String sql = dialect.formatSelectDataIn(tableName, columnName);

    // The callback slices columnValues per frame and binds each slice under a parameter named
    // after the column, which the dialect's IN SQL is expected to use.
    GetAttachmentsDbPagingCallback callback = new GetAttachmentsDbPagingCallback(columnValues, columnName);
    batch.executeSelect(sql, columnValues.size(), callback);

    return callback.result;
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", readOnly = true)
  public List<String> getAttachmentTableSysIds(String tableName, Set<String> tableSysIds) {
    // Both the projected column and the IN parameter are table_sys_id, matching the parameter name
    // the callback binds below.
    String sql = dialect.formatSelectDataIn(tableName, "table_sys_id", "table_sys_id");

    // The set is copied into a list so the callback can take subList slices by index.
    GetAttachmentTableSysIdsDbPagingCallback dbPagingCallback = new GetAttachmentTableSysIdsDbPagingCallback(new ArrayList<>(tableSysIds));
    batch.executeSelect(sql, tableSysIds.size(), dbPagingCallback);

    return dbPagingCallback.result;
  }

  /**
   * NEVER propagation makes Spring throw if a transaction is already active, so batch inserts
   * always run outside a caller's transaction.
   */
  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.NEVER)
  public Counts insertRecords(String tableName, RecordList records) {
    // An empty list yields Counts.ZERO without formatting any SQL.
    if (records.isEmpty()) {
      return Counts.ZERO;
    }

    try {
      String sql = dialect.formatInsertData(tableName, records.getColumns());
      batch.insert(sql, records);
      // The inserted count is the list size, not a count reported by the database.
      return Counts.newWithInsertedCount(records.size());
    } catch (DuplicateKeyException e) {
      // A duplicate key is logged as a task warning and rethrown as the DAO's own exception type,
      // wrapping the Spring exception as its cause.
      taskLogger.logWarning("Duplicate records in the table %s", tableName, this.getClass());
      throw new DuplicateKeyMirrorJdbcDaoException("Could not insert already existing record", e);
    }
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public void updateColumnValue(String tableName, String columnName, String columnValue,
                                    String whereColumn, String whereValue) {
    String sql = dialect.formatUpdateDataByColumnName(tableName, whereColumn, columnName);
    // Both values bind as named parameters keyed by column name. Map.of throws if columnName
    // equals whereColumn, since the keys would repeat, and it also throws on any null value.
    Map<String, String> args = Map.of(columnName, columnValue, whereColumn, whereValue);
    namedParamJdbcTemplate.update(sql, args);
  }

  @Override
  public BatchResponse<AttachmentDto> getBatchOfDanglingAttachments(String tableName, Supplier<ColumnsFromDb> columnsFromDb) {
    // Reads at most one read-batch of attachment rows whose in_progress column is set: page 1,
    // ordered by sys_id ascending, projected to the attachment definition columns.
    int maxBatchSize = batchSizes.getDbReadBatchSize();
    Conditions conditions = Conditions.of(new Condition("in_progress", Operator.IS_NOT_NULL));
    List<String> projection = MirrorColumns.getAttachmentDefinitionColumns().getColumnNames();
    LordeTiaFilter filter = LordeTiaFilter.createAscendingOrderedBy(new PageInfo(1, maxBatchSize), "sys_id");
    ConditionParams params = new ConditionParams(conditions, columnsFromDb);

    String sql = dialect.formatSelectData(tableName, filter, projection, conditions);
    List<AttachmentDto> result = namedParamJdbcTemplate.query(sql, params.get(), (rs, rowNum) -> {
      String sysId = rs.getString("sys_id");
      String tableSysId = rs.getString("table_sys_id");
      String objectName = rs.getString("object_name");
      String fileName = rs.getString("file_name");
      Timestamp sysCreatedOn = rs.getTimestamp("sys_created_on");
      Timestamp sysUpdatedOne = rs.getTimestamp("sys_updated_on");

      return new AttachmentDto(sysId, tableSysId, objectName, fileName, sysCreatedOn, sysUpdatedOne);
    });

    // The batch size travels with the rows so the caller can compare the two, for example 1000
    // rows against a size of 1000.
    return new BatchResponse<>(result, maxBatchSize);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public long updateRecords(String tableName, RecordList records, SysColumns sysColumns, Supplier<ColumnsFromDb> columnsFromDb) {
    // Delegates with no extra conditions and a REGULAR update type.
    return updateRecords(tableName, records, sysColumns, Conditions.empty(), columnsFromDb, UpdateType.REGULAR);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public long updateRecords(String tableName, RecordList records, SysColumns sysColumns,
                            ConditionExpression conditions, Supplier<ColumnsFromDb> columnsFromDb, UpdateType updateType) {
    Assert.notNull(columnsFromDb, "Columns from DB must not be null");

    // An empty list, or one with no columns, updates nothing and returns 0 before any counting or
    // SQL.
    if (records.isEmpty() || records.getColumns() == null || records.getColumns().isEmpty()) {
      return 0;
    }

    Long recordsToUpdate = null;
    // When the dialect does not return affected row counts, existing sys ids are counted up front.
    // This count uses the conditions as passed, before the change-only conditions are added below.
    // It is skipped when sysColumns is null.
    if (!dialect.returnsAffectedRecordsCount() && sysColumns != null) {
      recordsToUpdate = countExistingSysIds(tableName, records, sysColumns, conditions, columnsFromDb);
    }

    if (updateType == UpdateType.ONLY_WHEN_VALUE_CHANGED) {
      // ONLY_WHEN_VALUE_CHANGED ANDs the caller's conditions with an OR over all data columns, so
      // a row is only touched if at least one column would change.
      conditions = Conditions.and(conditions, conditionsToUpdateOnlyRowsWhereColumnValuesChange(records.getColumns()));
    }

    String sql = dialect.formatUpdateDataBySysId(tableName, records.getColumns(), sysColumns, conditions, updateType);
    ConditionParams params = new ConditionParams(conditions, columnsFromDb);
    // Condition parameter values are passed along with the record column names, so each batch row
    // is bound with both its own values and the shared condition values.
    long updatedCount = batch.update(sql, records, new ColumnNamesBatchParamsCreator(useSqlLobValueObject, params.get().values(), records.getColumns()));

    // Precedence of the result: the pre-count wins if it was taken; otherwise the batch total is
    // used. A negative batch total is replaced by the record count, for example 50 records with a
    // negative total returns 50.
    if (recordsToUpdate != null) {
      updatedCount = recordsToUpdate;
    } else if (updatedCount < 0) {
      updatedCount = records.size(); // in case the database didn't report updated rows count we assume all records were updated
    }
    return updatedCount;
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public int bulkUpdateRows(String tableName, RecordRow row, MirrorColumns columns, Conditions conditions, BatchSize batchSize, SysColumns sysColumns, Supplier<ColumnsFromDb> columnsFromDb) {
    Long recordsToUpdate = null;
    if (!dialect.returnsAffectedRecordsCount()) {
      // The pre-count runs in its own read-only transaction through the runner rather than in the
      // current one.
      recordsToUpdate = transactionalRunner.queryInReadOnlyTransaction(() -> getNumberOfRows(tableName, conditions, columnsFromDb));
    }

    // An unlimited batch size disables batching; otherwise the size's optional value is passed to
    // the dialect to limit each statement.
    boolean useBatching = !batchSize.isUnlimited();
    String sql = dialect.formatBulkUpdateData(tableName, columns, sysColumns, conditions, batchSize.asOptional());
    ConditionParams params = new ConditionParams(conditions, columnsFromDb);
    long updatedCount = batch.bulkUpdate(sql, params.get(), row, columns, useBatching);

    // The pre-count wins when present. A negative total from Batch becomes 0 here, unlike
    // updateRecords, which substitutes the record count. The result is narrowed to int.
    if (recordsToUpdate != null) {
      updatedCount = recordsToUpdate;
    } else if (updatedCount < 0) {
      updatedCount = 0;
    }
    return (int) updatedCount;
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public void updateRecord(String tableName, RecordRow record, MirrorColumns columns, SysColumns sysColumns,
                           ConditionExpression conditions, UpdateType updateType) {

    if (updateType == UpdateType.ONLY_WHEN_VALUE_CHANGED) {
      // The same change-only OR group as in updateRecords, built from the columns given here.
      conditions = Conditions.and(conditions, conditionsToUpdateOnlyRowsWhereColumnValuesChange(columns));
    }

    String sql = dialect.formatUpdateDataBySysId(tableName, columns, sysColumns, conditions);
    // Binds the single record's values by column name with no extra condition values.
    SqlParameterSource paramMap = new RecordSqlParameterSource(useSqlLobValueObject, List.of()).init(columns, record);
    namedParamJdbcTemplate.update(sql, paramMap);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public long deleteRecords(String tableName, RecordList records, SysColumns sysColumns, Supplier<ColumnsFromDb> columnsFromDb) {
    Assert.notNull(columnsFromDb, "Columns from DB must not be null");

    // A null or empty list deletes nothing and returns 0.
    if (records != null && !records.isEmpty()) {

      long toDelete = 0;
      if (!dialect.returnsAffectedRecordsCount()) {
        // count the records to be deleted beforehand since the database does not report affected rows
        toDelete = countExistingSysIds(tableName, records, sysColumns, columnsFromDb);
      }

      long affectedRows = batch.delete(dialect.formatDeleteDataBySysId(tableName, sysColumns), records);

      // The capability is checked again, so the pre-count replaces Batch's total only for dialects
      // that do not report affected rows.
      if (!dialect.returnsAffectedRecordsCount()) {
        affectedRows = toDelete;
      }

      return affectedRows;

    }
    return 0;
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public ColumnsFromDb getExistingColumns(final String tableName) {
    // Column metadata comes from the metadata reader; no SQL is built here.
    return metadataReader.getExistingColumns(tableName);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public boolean tableExists(final String tableName) {
    // Both this and the public method delegate to the private helper. Calls through the helper
    // from inside this class do not pass through the transactional proxy.
    return tableExistsInternal(tableName);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public boolean isIcebergTable(final String tableName) {
    return metadataReader.isIcebergTable(tableName);
  }


  private boolean tableExistsInternal(final String tableName) {
    return metadataReader.tableExists(tableName);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public List<String> getShardedTableNamesByPrefix(String tableNamePrefix) {
    return metadataReader.getShardedTableNamesByPrefix(tableNamePrefix);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public void insertRecord(final String tableName, RecordRow record, final MirrorColumns columns) {
    String sql = dialect.formatInsertData(tableName, columns);
    SqlParameterSource paramMap = new RecordSqlParameterSource(useSqlLobValueObject, List.of()).init(columns, record);
    namedParamJdbcTemplate.update(sql, paramMap);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter,
                                                    List<String> projectionColumns,
                                                    Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {

    // Runs the paged select and then, unless the page is unlimited, a separate COUNT with the same
    // conditions to fill in the page's total.
    String query = dialect.formatSelectData(tableName, filter, projectionColumns, conditions);
    ConditionParams params = new ConditionParams(conditions, columnsFromDb);

    try {
      List<Map<String, Object>> result = namedParamJdbcTemplate.query(query, params.get(), dynamicTypesAwareColumnMapRowMapper);

      Long count;
      // an unlimited page already holds all rows, so there is no need to count them separately
      if (filter.getPageInfo().getPageSize() == Integer.MAX_VALUE) {
        // Example: a page size of Integer.MAX_VALUE returning 37 rows reports a total of 37
        // without a second query.
        count = (long) result.size();
      } else {
        count = getNumberOfRows(tableName, conditions, columnsFromDb);
      }

      // The Long count is narrowed to int for the pagination list.
      return new PageImpl<>(new PaginationList<>(result, count.intValue()),
          filter.getPageInfo());
    } catch (BadSqlGrammarException e) {
      throw new MirrorJdbcDaoException("Cannot retrieve data from table \"" + tableName + "\"", e);
    }

  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public Page<Map<String, Object>> getTableDataPage(String tableName, LordeTiaFilter filter,
                                                        List<String> projectionColumns,
                                                        ConditionGroup conditions, Supplier<ColumnsFromDb> columnsFromDb) {

    // The ConditionGroup variant builds positional parameters through dialect.getParams and so
    // uses the plain JdbcTemplate with an Object array. The named-parameter template is not used
    // here.
    String query = dialect.formatSelectData(tableName, filter, projectionColumns, conditions);

    try {
      List<SqlParameterValue> params = dialect.getParams(conditions, columnsAndJdbcTypes(columnsFromDb));
      List<Map<String, Object>> result = jdbcTemplate.query(query, dynamicTypesAwareColumnMapRowMapper, params.toArray());
      // The total is always counted with a second query here, even for unlimited pages.
      Long count = getNumberOfRows(tableName, conditions, columnsFromDb);
      return new PageImpl<>(new PaginationList<>(result, count.intValue()), filter.getPageInfo());
    } catch (BadSqlGrammarException e) {
      throw new MirrorJdbcDaoException("Cannot retrieve data from table \"" + tableName + "\"", e);
    }

  }


  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public List<Map<String, Object>> getTableData(String tableName, LordeTiaOrderedFilter filter,
                                                    List<String> projectionColumns, ConditionGroup conditions,
                                                    Supplier<ColumnsFromDb> columnsFromDb) {
    // Returns all matching rows with no total count. Any paging comes only from the ordered filter
    // the dialect formats.
    String query = dialect.formatSelectData(tableName, filter, projectionColumns, conditions);

    try {
      List<SqlParameterValue> params = dialect.getParams(conditions, columnsAndJdbcTypes(columnsFromDb));
      return jdbcTemplate.query(query, dynamicTypesAwareColumnMapRowMapper, params.toArray());
    } catch (BadSqlGrammarException e) {
      throw new MirrorJdbcDaoException("Cannot retrieve data from table \"" + tableName + "\"", e);
    }

  }

  // CAUTION: lastSysId needs to be consistent with the orderBy column - the filter is assumed to be ordered by the sysId column
  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public List<String> getTableSysIds(String tableName, LordeTiaOrderedFilter filter, SysColumns sysColumns, String lastSysId,
                                     Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {
    // Only the sys id column is projected, so each row maps to a single string.
    List<String> projectionColumns = List.of(sysColumns.getSysIdColumnName());

    if (lastSysId != null && !lastSysId.isEmpty()) {
      // Keyset paging: the next page starts after the last sys id seen. For example, lastSysId
      // "m5" adds sys_id > 'm5', so rows up to and including m5 are skipped. A null or empty
      // lastSysId starts from the beginning.
      conditions = Conditions.and(conditions, new Condition(sysColumns.getSysIdColumnName(), Operator.GREATER_THAN, lastSysId));
    }

    try {
      ConditionParams params = new ConditionParams(conditions, columnsFromDb);
      final String query = dialect.formatSelectData(tableName, filter, projectionColumns, conditions);
      final List<String> res = namedParamJdbcTemplate.query(query, params.get(), new SingleColumnRowMapper<>());

      // With delete-strategy debugging on, the query, its row count and the last sys id (or "-"
      // when empty) are written to the task log.
      if (taskLogger.isDebugDeleteStrategyEnabled()) {
        taskLogger.log(query + ", size: " + res.size() + ", last: " + (!res.isEmpty() ? res.getLast() : "-"), this.getClass());
      }

      return res;
    } catch (BadSqlGrammarException e) {
      throw new MirrorJdbcDaoException("Cannot retrieve data from table \"" + tableName + "\"", e);
    }

  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public List<SysIdAndDateColumn> getTableSysIdsAndDateColumn(String tableName, LordeTiaOrderedFilter filter, SysColumns sysColumns, String lastSysId,
                                                                  Range<String> range, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {
    // Projects the sys id column followed by every replication date column, which the row mapper
    // turns into SysIdAndDateColumn values.
    List<String> projectionColumns = ListUtils.join(sysColumns.getSysIdColumnName(), sysColumns.getReplicationDateColumns());

    // Null conditions are normalised first so the AND and range helpers below always get an
    // expression.
    conditions = Conditions.nonNull(conditions);

    if (lastSysId != null && !lastSysId.isEmpty()) {
      conditions = Conditions.and(conditions, new Condition(sysColumns.getSysIdColumnName(), Operator.GREATER_THAN, lastSysId));
    }
    // The sys id range, if any, is added on top of the keyset condition, so both bounds apply
    // together.
    conditions = Conditions.withRange(conditions, sysColumns.getSysIdColumnName(), range);

    try {
      ConditionParams params = new ConditionParams(conditions, columnsFromDb);
      final String query = dialect.formatSelectData(tableName, filter, projectionColumns, conditions);
      return namedParamJdbcTemplate.query(query, params.get(), sysIdAndDateColumnRowMapper);
    } catch (BadSqlGrammarException e) {
      throw new MirrorJdbcDaoException("Cannot retrieve data from table \"" + tableName + "\"", e);
    }

  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void deleteTableIfExists(String tableName) {
    // A null or empty name does nothing. Otherwise the table is only dropped after the metadata
    // reader confirms it exists.
    if (tableName != null && !tableName.isEmpty() && tableExistsInternal(tableName)) {
      dropTable(tableName);
    }
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void deleteTable(String tableName) {
    // No existence check is made, so dropping a missing table surfaces the database error.
    if (tableName != null && !tableName.isEmpty()) {
      dropTable(tableName);
    }
  }


  private void dropTable(String tableName) {
    // The drop statement depends on whether the table is an iceberg table, looked up just before
    // dropping.
    jdbcTemplate.update(dialect.formatDropTable(tableName, metadataReader.isIcebergTable(tableName)));
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void renameTable(String tableName, String newTableName) {
    // Blank names fail fast with IllegalArgumentException before any SQL is formatted.
    Assert.hasText(tableName, "tableName cannot be null or empty string");
    Assert.hasText(newTableName, "newTableName cannot be null or empty string");

    jdbcTemplate.update(dialect.formatRenameTable(tableName, newTableName, metadataReader.isIcebergTable(tableName)));
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public Set<String> getExistingSysIds(String tableName, RecordList data, SysColumns sysColumns) {
    // A null or empty list returns an empty set without querying.
    if (data == null || data.isEmpty()) {
      return Collections.emptySet();
    }

    String sql = dialect.formatExistingSysIds(tableName, sysColumns);

    ExistingSysIdDbPagingCallback callback = new ExistingSysIdDbPagingCallback(data, sysColumns);
    batch.executeSelect(sql, data.size(), callback);

    // Returns an unmodifiable view over the callback's set.
    return Collections.unmodifiableSet(callback.sysIds);
  }

  /**
   * Batch callback that runs an IN query per frame and groups the file_name values of each
   * returned row under its object_name.
   */
  public class SelectDataInDbPagingCallback implements Batch.Callback {

    private final Map<String, Set<String>> result;
    private final List<String> inValues;
    private final String paramName;


    public SelectDataInDbPagingCallback(List<String> inValues, String paramName) {
      this.inValues = inValues;
      this.paramName = paramName;
      // Sized for the number of IN values, since each may produce one object_name key.
      this.result = Maps.newHashMapWithExpectedSize(inValues.size());
    }


    @Override
    public void execute(String sql, int batchNumber, int from, int to) {
      // Only the values in [from, to) are bound for this frame, so each IN list stays within the
      // frame size Batch chose.
      final List<String> inValuesBatch = inValues.subList(from, to);
      final Map<String, Object> params = Map.of(paramName, inValuesBatch);

      namedParamJdbcTemplate.query(sql, params, (resultSet, i) -> {
        final String objectName = resultSet.getString("object_name");

        // First sight of an object name creates its set. Later rows add to it, and repeated file
        // names collapse in the set.
        if (!result.containsKey(objectName)) {
          result.put(objectName, new HashSet<>());
        }

        result.get(objectName).add(resultSet.getString("file_name"));

        // The mapper returns null because rows are gathered into result as a side effect; the list
        // the template returns is ignored.
        return null;
      });

    }
  }

  /**
   * Batch callback that collects, across all frames, the sys ids from the given records that the
   * SQL finds in the table.
   */
  public class ExistingSysIdDbPagingCallback implements Batch.Callback {
    private final RecordList records;
    private final SysColumns sysColumns;
    /**
     * Accumulates across frames. Inside execute a local variable of the same name shadows it, so
     * the field is only reached through this.sysIds.
     */
    private final Set<String> sysIds = Sets.newHashSetWithExpectedSize(0);


    public ExistingSysIdDbPagingCallback(
        RecordList records, SysColumns sysColumns) {

      this.records = records;
      this.sysColumns = sysColumns;
    }


    @Override
    public void execute(String sql, int batchNumber, int from, int to) {
      final List<RecordRow> recordsBatch = records.subList(from, to);
      // The sys id values of this frame's records, as a set, so repeated sys ids within a frame
      // are bound once.
      final Set<String> sysIds = recordListColumnProvider
          .getColumnValuesAsSet(recordsBatch, sysColumns.getSysIdColumnName());


      final MapSqlParameterSource paramSource = new MapSqlParameterSource();
      final JDBCType jdbcType = records.getColumns().getJdbcTypes().get(sysColumns.getSysIdColumnName());
      final String paramName = "sysIds";
      // Without a JDBC type for the sys id column, the set is bound untyped; otherwise with the
      // column's vendor type number.
      if (jdbcType == null) {
        paramSource.addValue(paramName, sysIds);
      } else {
        paramSource.addValue(paramName, sysIds, jdbcType.getVendorTypeNumber());
      }

      this.sysIds.addAll(namedParamJdbcTemplate.queryForList(sql, paramSource, String.class));
    }
  }


  /**
   * Batch callback that runs an attachment IN query per frame and appends one AttachmentDto per
   * returned row.
   */
  public class GetAttachmentsDbPagingCallback implements Batch.Callback {

    private final List<AttachmentDto> result;
    private final List<String> columnValues;
    private final String columnName;


    public GetAttachmentsDbPagingCallback(List<String> columnValues, String columnName) {
      this.columnValues = columnValues;
      this.columnName = columnName;
      this.result = new ArrayList<>(columnValues.size());
    }


    @Override
    public void execute(String sql, int batchNumber, int from, int to) {
      final List<String> columnValuesBatch = columnValues.subList(from, to);
      // The parameter name is the column name, matching the placeholder that formatSelectDataIn
      // produced for that column.
      final Map<String, List<String>> args = Map.of(columnName, columnValuesBatch);

      result.addAll(namedParamJdbcTemplate.query(sql, args, (rs, rowNum) -> {
        String sysId = rs.getString("sys_id");
        String tableSysId = rs.getString("table_sys_id");
        String objectName = rs.getString("object_name");
        String fileName = rs.getString("file_name");
        Timestamp sysCreatedOn = rs.getTimestamp("sys_created_on");
        Timestamp sysUpdatedOne = rs.getTimestamp("sys_updated_on");

        return new AttachmentDto(sysId, tableSysId, objectName, fileName, sysCreatedOn, sysUpdatedOne);
      }));
    }
  }


  /**
   * Batch callback that collects table_sys_id values frame by frame into one list, keeping any
   * repeats the query returns.
   */
  public class GetAttachmentTableSysIdsDbPagingCallback implements Batch.Callback {

    private final List<String> result;
    private final List<String> tableSysIds;


    public GetAttachmentTableSysIdsDbPagingCallback(List<String> tableSysIds) {
      this.tableSysIds = tableSysIds;
      this.result = new ArrayList<>(tableSysIds.size());
    }


    @Override
    public void execute(String sql, int batchNumber, int from, int to) {
      final List<String> tableSysIdsBatch = tableSysIds.subList(from, to);
      final Map<String, List<String>> args = Map.of("table_sys_id", tableSysIdsBatch);

      result.addAll(namedParamJdbcTemplate.query(sql, args, new SingleColumnRowMapper<>()));
    }
  }


  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public ImmutableSet<SysIdAndDateColumn> getSysIdAndDateColumnBySysId(String tableName, ImmutableList<String> sysIds,
                                                                           String sysIdColumnName, String dateColumnName, Supplier<ColumnsFromDb> columnsFromDb) {
    // A null or empty id list returns an empty set without building SQL.
    if (sysIds == null || sysIds.isEmpty()) {
      return ImmutableSet.of();
    }

    LordeTiaOrderedFilter filter = new LordeTiaOrderedFilter();
    List<String> projectionColumns = Arrays.asList(sysIdColumnName, dateColumnName);
    // The IN placeholder is named after the sys id column; the paging callback binds each frame's
    // slice of sysIds under that name.
    Conditions conditions = Conditions.of(new Condition(sysIdColumnName, Operator.IN, new PlaceholderOperand(sysIdColumnName)));
    String sql = dialect.formatSelectData(tableName, filter, projectionColumns, conditions);

    //execute select via generic batch callback to handle multiple page frames if IN exceeds db limit of single select
    SelectBySysIdPagingBatchCallback<SysIdAndDateColumn> batchCallback =
        new SelectBySysIdPagingBatchCallback<>(namedParamJdbcTemplate, sysIdAndDateColumnRowMapper, sysIds, sysIdColumnName, new ConditionParams(conditions, columnsFromDb));
    batch.executeSelect(sql, sysIds.size(), batchCallback);


    // Copying into an ImmutableSet drops any repeated rows gathered across frames.
    return ImmutableSet.copyOf(batchCallback.getResult());
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public Long countExistingSysIds(String tableName, RecordList data, SysColumns sysColumns, Supplier<ColumnsFromDb> columnsFromDb) {
    // Delegates with no extra conditions.
    return countExistingSysIds(tableName, data, sysColumns, Conditions.empty(), columnsFromDb);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED)
  public Long countExistingSysIds(String tableName, RecordList data, SysColumns sysColumns, ConditionExpression conditions, Supplier<ColumnsFromDb> columnsFromDb) {
    Assert.notNull(columnsFromDb, "Columns from DB must not be null");

    // A null or empty list counts as 0 without a query.
    if (data == null || data.isEmpty()) {
      return 0L;
    }


    String sql = dialect.formatCountExistingSysIds(tableName, sysColumns, conditions);

    ConditionParams params = new ConditionParams(conditions, columnsFromDb);

    // Batch runs the count query once per slice of records and combines the per-slice counts into
    // the Long it returns.
    return batch.selectCount(sql, data, new Batch.BatchParamsCreator() {
      @Override
      public Map<String, SqlParameterValue> create(List<RecordRow> batchRecords) {
        // For each slice, the sys id values are bound under "sysIds" with the sys id column's JDBC
        // type, and params.get supplies the column types used to look it up.
        return params.get((columnsAndJdbcTypes) -> {
          JDBCType jdbcType = columnsAndJdbcTypes.get(sysColumns.getSysIdColumnName());

          return Map.of("sysIds", new SqlParameterValue(jdbcType.getVendorTypeNumber(),
              recordListColumnProvider.getColumnValuesAsSet(batchRecords, sysColumns.getSysIdColumnName())));
        });
      }
    });
  }

  /**
   * Replaces the injected task logger after construction.
   */
  public void setTaskLogger(TaskLogger taskLogger) {
    this.taskLogger = taskLogger;
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public Long getNumberOfRows(String tableName, Conditions conditions,
                                      Supplier<ColumnsFromDb> columnsFromDb) {

    Assert.hasText(tableName, "Table name must be specified");

    // Counts rows matching the conditions with named parameters. queryForObject expects exactly
    // one row from the COUNT.
    String sql = dialect.formatGetRowCount(tableName, conditions);
    ConditionParams params = new ConditionParams(conditions, columnsFromDb);

    return namedParamJdbcTemplate.queryForObject(sql, params.get(), Long.class);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public Long getNumberOfRows(String tableName, ConditionGroup conditions,
                                      Supplier<ColumnsFromDb> columnsFromDb) {

    Assert.hasText(tableName, "Table name must be specified");

    String sql = dialect.formatGetRowCount(tableName, conditions);
    // Positional parameters from dialect.getParams are passed as an array in the order the dialect
    // placed them in the SQL.
    List<SqlParameterValue> params = dialect.getParams(conditions, columnsAndJdbcTypes(columnsFromDb));

    return jdbcTemplate.queryForObject(sql, singleLongColumnRowMapper, params.toArray());
  }


  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public boolean rowExists(String tableName, Conditions conditions, Supplier<ColumnsFromDb> columnsFromDb) {

    Assert.hasText(tableName, "Table name must be specified");

    String sql = dialect.formatRowExists(tableName, conditions);
    ConditionParams params = new ConditionParams(conditions, columnsFromDb);

    // Any returned row means the condition matches; the selected integer values themselves are
    // ignored.
    return !namedParamJdbcTemplate.queryForList(sql, params.get(), Integer.class).isEmpty();
  }


  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void createPrimaryKey(String table, String column) {
    Assert.hasText(table, "Table name must be specified");
    Assert.hasText(column, "Column name must be specified");

    // The primary key DDL is formatted with the table's iceberg flag.
    jdbcTemplate.update(dialect.formatCreatePrimaryKey(table, column, metadataReader.isIcebergTable(table)));
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void createUniqueConstraint(String table, String column, UniqueConstraintName uniqueConstraintName) {
    Assert.hasText(table, "Table name must be specified");
    Assert.hasText(column, "Column name must be specified");

    // Adds a named unique constraint on a single column.
    jdbcTemplate.update(dialect.formatAddUniqueConstraint(table, column, uniqueConstraintName, metadataReader.isIcebergTable(table)));
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void dropUniqueConstraint(String table, UniqueConstraintName uniqueConstraintName) {
    Assert.hasText(table, "Table name must be specified");

    jdbcTemplate.update(dialect.formatDropUniqueConstraint(table, uniqueConstraintName, metadataReader.isIcebergTable(table)));
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public String getServerInfo() {
    // Each row contributes only its last column, read by the metadata column count. The values are
    // joined with "; ", so two rows "A" and "B" give "A; B".
    List<String> rows = jdbcTemplate.query(dialect.formatSelectServerInfo(), (rs, rowNum) -> {
      ResultSetMetaData metaData = rs.getMetaData();
      return rs.getString(metaData.getColumnCount());
    });

    return StringUtilsExtension.join(rows, "; ");
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public Indexes getIndexes(final String tableName, final String indexPrefix) {
    return metadataReader.getIndexes(tableName, indexPrefix);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public IndexSupport getIndexSupport() {
    return dialect.getCapabilities().indexSupport();
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void createIndex(String tableName, String indexName, List<String> indexColumns) {
    // Dialects without index support skip creation silently.
    if (!dialect.getCapabilities().indexSupport().isSupported()) {
      // no need to log
      return;
    }

    ColumnsFromDb columnsFromDb = getExistingColumns(tableName);
    // The dialect decides from the live column metadata whether the index can be built. When it
    // cannot, the reason is written to the task log instead of failing.
    IndexCreatable indexCreatable = dialect.canCreateIndex(indexColumns, columnsFromDb);
    if (indexCreatable.isCreatable()) {
      jdbcTemplate.update(dialect.formatAddIndex(tableName, indexName, indexColumns, columnsFromDb));
    } else {
      taskLogger.log("Ignoring index on '%s': %s", StringUtilsExtension.join(indexColumns, ", "), indexCreatable.getReason(), this.getClass());
    }
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void dropIndex(String tableName, String indexName) {
    // Dropping is also a no-op where indexes are unsupported.
    if (dialect.getCapabilities().indexSupport().isSupported()) {
      jdbcTemplate.update(dialect.formatDropIndex(tableName, indexName));
    }
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public Integer getMaxIdentifierNameLengthInCharacters() {
    return dialect.getMaxIdentifierNameLengthInCharacters();
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public TypeConversions convertTypes(MirrorColumns mirrorColumns, DataTypeConverterOptions options) {
    // Maps each column to the dialect's prepared conversion for it, in iteration order.
    TypeConversions typeConversions = new TypeConversions();
    for (MirrorColumn mirrorColumn : mirrorColumns) {
      typeConversions.put(mirrorColumn, dialect.prepareTypeConversion(mirrorColumn, options));
    }
    return typeConversions;
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public Counts mergeTables(String sourceTable, String targetTable, MirrorColumns mirrorColumns,
                                Set<MirrorColumn> mirrorColumnsNotToUpdate,
                                SysColumnsList sysColumnsList, ConditionExpression matchedConditions, MergeType mergeType,
                                Supplier<ColumnsFromDb> columnsFromDb, SysIdRange sysIdRange) {
    // UPDATE_NON_MATCHING restricts the update to rows where at least one data column differs
    // between target and source.
    if (mergeType == MergeType.UPDATE_NON_MATCHING) {
      matchedConditions = Conditions.and(matchedConditions, conditionsToMergeOnlyRowsWhereColumnValuesChange(mirrorColumns));
    }

    // The condition parameters are resolved once and reused for both the update and the insert
    // statement below.
    Map<String, SqlParameterValue> params = new ConditionParams(matchedConditions, columnsFromDb).get();

    String sql = dialect.formatUpdateRecordsFrom(sourceTable, targetTable, mirrorColumns, mirrorColumnsNotToUpdate, sysColumnsList, matchedConditions, sysIdRange);
    int updatedCount = namedParamJdbcTemplate.update(sql, params);
    // Some dialects report each updated row twice for this statement, so the count is halved; a
    // reported 20 becomes 10.
    if (dialect.isUpdateRecordsFromReturnsTwiceAsMuchAffectedRows()) {
      updatedCount = updatedCount / 2;
    }

    int insertedCount = 0;
    // Only INSERT_AND_UPDATE also inserts source rows. Any other merge type reports 0 inserted.
    if (mergeType == MergeType.INSERT_AND_UPDATE) {
      sql = dialect.formatInsertRecordsFrom(sourceTable, targetTable, mirrorColumns, sysColumnsList, matchedConditions, sysIdRange);
      insertedCount = namedParamJdbcTemplate.update(sql, params);
    }

    // Merges never report deletions; those come from mergeDeleted.
    return new Counts(insertedCount, updatedCount, 0);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public Counts mergeDeleted(String sourceTable, String targetTable, SysColumnsList sysColumnsList, Conditions conditions, SysIdRange sysIdRange) {
    String sql = dialect.formatMergeDeletesFrom(sourceTable, targetTable, sysColumnsList, conditions, sysIdRange);
    // The update count of the delete-from statement becomes the deleted count.
    return Counts.newWithDeletedCount(jdbcTemplate.update(sql));
  }

  @Override
  public boolean supportsMergeInSysIdRanges() {
    return dialect.getCapabilities().canMergeInSysIdRanges();
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public Counts deleteDuplicates(String table, SysColumnsList sysColumnsList) {
    String sql = dialect.formatDeleteDuplicates(table, sysColumnsList);
    return Counts.newWithDeletedCount(jdbcTemplate.update(sql));
  }

  @Override
  public boolean isDeduplicateMergeSourceBeforeMerge() {
    return dialect.getCapabilities().deduplicateMergeSourceBeforeMerge();
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public boolean hasDuplicates(String table, SysColumnsList sysColumnsList) {
    String sql = dialect.formatHasDuplicates(table, sysColumnsList);
    // Any returned row means at least one duplicate exists.
    List<Map<String, Object>> result = jdbcTemplate.queryForList(sql);
    return !result.isEmpty();
  }

  @Override
  @Transactional(value = "mirrorTransactionManager")
  public CopyFromTableToTableReusable prepareReusableCopyFromTableToTable(String sourceTable, String targetTable,
                                                                    MirrorColumns mirrorColumns, Conditions conditions,
                                                                    List<String> orderByColumnNames, boolean useBatching,
                                                                    Supplier<ColumnsFromDb> columnsFromDb) {
    // Without batching, both the batch size and the ordering are dropped, so the copy is formatted
    // as one unordered statement.
    Optional<Integer> batchSize = useBatching ? Optional.of(batchSizes.getDbCopyFromTableToTableBatchSize()) : Optional.empty();
    orderByColumnNames = useBatching ? orderByColumnNames : List.of();

    CopyFromTableToTableReusable reusable = dialect.copyFromTableToTable(sourceTable, targetTable, mirrorColumns,
        conditions, orderByColumnNames, batchSize);

    // Condition parameters are resolved once and stored on the reusable object, so each
    // copyFromTableToTable call can reuse them.
    reusable.setParams(new ConditionParams(conditions, columnsFromDb).get());
    return reusable;
  }

  @Override
  @Transactional(value = "mirrorTransactionManager")
  public Map<String, Integer> maxColumnLengths(String table, MirrorColumns mirrorColumns) {
    String sql = dialect.maxColumnLengths(table, mirrorColumns);
    // Each row is read as a list of integers in projection order.
    List<List<Integer>> result = jdbcTemplate.query(sql, new RowAsIntegerListRowMapper());
    List<String> columnNames = mirrorColumns.getColumnNames();
    ImmutableMap.Builder<String, Integer> map = ImmutableMap.builderWithExpectedSize(columnNames.size());
    // Only a single-row result is used: each column name gets the length at its position, or -1
    // when the row is shorter. Any other row count returns an empty map.
    if (result.size() == 1) {
      List<Integer> maxLengths = result.getFirst();
      IntStream.range(0, columnNames.size()).forEach(i -> map.put(columnNames.get(i), i < maxLengths.size() ? maxLengths.get(i) : -1));
    }
    return map.build();
  }

  @Override
  public boolean supportsMaxColumnLengthsOperation() {
    return dialect.getCapabilities().canSelectMaxLengthsOfColumns();
  }

  @Override
  @Transactional(value = "mirrorTransactionManager")
  public Long copyFromTableToTable(CopyFromTableToTableReusable reusable, Long alreadyProcessed) {
    // The reusable builds the statement text from the count already processed, so successive calls
    // can move through the source; the returned value is this call's update count.
    String sql = reusable.getSql(alreadyProcessed);
    Map<String, SqlParameterValue> params = reusable.getParams();

    return (long) namedParamJdbcTemplate.update(sql, params);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns,
                                         ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
    // The dialect formats a single COPY INTO statement, including the extra constant columns and
    // storage credentials, and it is run once.
    String sql = dialect.copyIntoFromSingleFile(sourceFile, targetTable, copyIntoColumns,
        additionalColumns, storageAuthenticationDetails);
    jdbcTemplate.update(sql);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.SUPPORTS)
  public void copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns,
                                            ImmutableMap<String, Object> additionalColumns, StorageAuthenticationDetails storageAuthenticationDetails) {
    String sql = dialect.copyIntoFromMultipleFiles(sourceFilePrefix, targetTable, copyIntoColumns,
        additionalColumns, storageAuthenticationDetails);
    jdbcTemplate.update(sql);
  }

  @Override
  @Transactional(value = "mirrorTransactionManager", propagation = Propagation.REQUIRED, readOnly = true)
  public List<TableNameAndSize> getTableSizes(List<String> tableNames) {
    // A null or empty list returns at once with no query.
    if (tableNames == null || tableNames.isEmpty()) {
      return List.of();
    }
    // How sizes load depends on the dialect: one query for all tables, one query per table with
    // failures and missing tables skipped, or an empty list when unsupported.
    return switch (dialect.getCapabilities().tableSizeLoading()) {
      case AT_ONCE -> getTableSizesAtOnce(tableNames);
      case ONE_BY_ONE -> tableNames.stream()
          .map(this::getSingleTableSize)
          .filter(Objects::nonNull)
          .toList();
      case NOT_SUPPORTED -> List.of();
    };
  }

  private List<TableNameAndSize> getTableSizesAtOnce(final List<String> tableNames) {
    try {
      // Requested names are grouped under the form the dialect uses in metadata, so if two
      // requested names format to the same key, each gets its own entry from the one result row.
      Map<String, List<String>> requestedNamesByDbName = tableNames.stream().distinct()
          .collect(Collectors.groupingBy(dialect::formatTableNameForMeta));
      SqlParameterSource params = new MapSqlParameterSource()
          .addValue("tableNames", requestedNamesByDbName.keySet())
          .addValue("schemaName", dialect.formatSchemaNameForMeta(), Types.VARCHAR);
      return namedParamJdbcTemplate.query(dialect.getTableSizes(), params, TABLE_SIZES_ROW_MAPPER).stream()
          .flatMap(tableSize -> requestedNamesByDbName.getOrDefault(tableSize.name(), List.of()).stream()
              .map(requestedName -> new TableNameAndSize(requestedName, tableSize.size())))
          .toList();
    } catch (final Exception e) {
      logger.warn("Cannot retrieve table sizes for tables: '{}'. {}", tableNames, e.getMessage(), e);
      return List.of();
    }
  }

  private TableNameAndSize getSingleTableSize(final String tableName) {
    try {
      // Missing tables, and any error during lookup, give null, which the ONE_BY_ONE branch
      // filters out.
      if (!tableExistsInternal(tableName)) {
        return null;
      }
      return namedParamJdbcTemplate.query(dialect.getTableSize(), Map.of("tableName", tableName), SINGLE_TABLE_SIZE_ROW_MAPPER)
          .stream()
          .findFirst()
          .orElse(null);
    } catch (final Exception e) {
      logger.warn("Cannot retrieve table size for table: '{}'. {}", tableName, e.getMessage(), e);
      return null;
    }
  }

  @Override
  public void dump() {
    // Dialects without a database path query cannot dump, so this returns early.
    if (dialect.databasePath().isEmpty()) {
      return;
    }
    String dbPath = jdbcTemplate.queryForObject(dialect.databasePath().get(), String.class);
    // The dump target is the queried path with ".sql" appended, for example "mirror" becomes
    // "mirror.sql"; the statement runs only when the path is non-empty and the dialect supplies
    // dump SQL.
    Optional<String> sql = dialect.dump(dbPath + ".sql");
    if (dbPath != null && !dbPath.isEmpty() && sql.isPresent()) {
      jdbcTemplate.execute(sql.get());
    }
  }

  private LazyColumnsAndJdbcTypes columnsAndJdbcTypes(Supplier<ColumnsFromDb> columnsFromDb) {
    // Wraps the supplier in LazyColumnsAndJdbcTypes instead of calling it here, for the
    // ConditionGroup parameter builders.
    return new LazyColumnsAndJdbcTypes(columnsFromDb);
  }

  /**
   * Builds an OR with one group per plain data column, true when that column's bound value differs
   * from the stored value. Audit columns and the sys id column are skipped. For columns a and b
   * the result reads (a changed) OR (b changed).
   */
  private ConditionExpression conditionsToUpdateOnlyRowsWhereColumnValuesChange(MirrorColumns mirrorColumns) {
    List<Conditions> orGroups = new ArrayList<>(mirrorColumns.size());
    for (MirrorColumn mirrorColumn : mirrorColumns) {
      if (mirrorColumn.getAuditColumn() == null || mirrorColumn.getAuditColumn() == MirrorColumn.AuditColumn.NONE) {
        if (!Objects.equals(MirrorColumn.getSysIdColumn(), mirrorColumn.getOriginalName())) {
          String columnName = mirrorColumn.getName();
          // The most compact null-safe form is preferred: IS DISTINCT FROM if supported, then a
          // null-safe not-equals, and only otherwise the three-way expansion below.
          if (dialect.getCapabilities().supportsDistinctFromOperator()) {
            orGroups.add(Conditions.of(new Condition(columnName, Operator.IS_DISTINCT_FROM, new PlaceholderOperand(columnName))));
          } else if (dialect.getCapabilities().supportsNullSafeEqualsToOperator()) {
            orGroups.add(Conditions.of(new Condition(columnName, Operator.NULL_SAFE_NOT_EQUALS, new PlaceholderOperand(columnName))));
          } else {

            // common case: column null but param not null
            Condition ifRecordColumnForColumnIsNull = Condition.isNull(columnName);
            Condition ifParamForColumnIsNotNull = Condition.valueOfColumnIsNotNull(columnName);
            Conditions columnNullAndParamNotNull = Conditions.of(ifRecordColumnForColumnIsNull, ifParamForColumnIsNotNull);

            // common case: column not null but param null
            Condition ifRecordColumnForColumnIsNotNull = Condition.isNotNull(columnName);
            Condition ifParamColumnIsNull = Condition.valueOfColumnIsNull(columnName);
            Conditions columnNotNullAndParamNull = Conditions.of(ifRecordColumnForColumnIsNotNull, ifParamColumnIsNull);

            // simple case: both values not null, compare them
            Operator notEqualsToOperator = Operator.NOT_EQUALS_TO;
            // The database type is read from the required property on each pass through this
            // branch; a missing property makes Spring's getRequiredProperty throw
            // IllegalStateException.
            DatabaseType databaseType = DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));
            // On Oracle, CLOB columns use a dedicated not-equals operator instead of the plain
            // one.
            if (databaseType == DatabaseType.ORACLE && mirrorColumns.getClobColumns().contains(columnName)) {
              notEqualsToOperator = Operator.ORACLE_NOT_EQUALS_CLOB;
            }
            Conditions columnNotNull = Conditions.of(
                new Condition(columnName, notEqualsToOperator, new PlaceholderOperand(columnName))
            );
            // The three OR branches together treat null versus non-null as changed in either
            // direction, and otherwise compare the values.
            orGroups.add(Conditions.or(columnNullAndParamNotNull, columnNotNullAndParamNull, columnNotNull));
          }
        }
      }
    }
    return Conditions.or(orGroups);
  }

  /**
   * Same change test as the update version, but it compares target table columns with source table
   * columns instead of bound parameters. It has no null-safe-equals branch, so it falls straight
   * to the three-way expansion when IS DISTINCT FROM is missing.
   */
  private ConditionExpression conditionsToMergeOnlyRowsWhereColumnValuesChange(MirrorColumns mirrorColumns) {
    List<ConditionExpression> orGroups = new ArrayList<>(mirrorColumns.size());
    for (MirrorColumn mirrorColumn : mirrorColumns) {
      if (mirrorColumn.getAuditColumn() == null || mirrorColumn.getAuditColumn() == MirrorColumn.AuditColumn.NONE) {
        if (!Objects.equals(MirrorColumn.getSysIdColumn(), mirrorColumn.getOriginalName())) {
          String columnName = mirrorColumn.getName();
          if (dialect.getCapabilities().supportsDistinctFromOperator()) {
            orGroups.add(new Condition(
                new TargetTableColumn(columnName), Operator.IS_DISTINCT_FROM, new SourceTableColumn(columnName)));
          } else {
            // common case: column is not null in source but null in target
            Condition ifRecordColumnForColumnIsNull = Condition.columnInTargetTableIsNull(columnName);
            Condition ifParamForColumnIsNotNull = Condition.columnInSourceTableIsNotNull(columnName);
            Conditions columnNullInTargetAndParamNotNullInSource = Conditions.of(ifRecordColumnForColumnIsNull, ifParamForColumnIsNotNull);

            // common case: column is not null in target but null in source
            Condition ifRecordColumnForColumnIsNotNull = Condition.columnInTargetTableIsNotNull(columnName);
            Condition ifParamColumnIsNull = Condition.columnInSourceTableIsNull(columnName);
            Conditions columnNotNullInTargetAndNullInSource = Conditions.of(ifRecordColumnForColumnIsNotNull, ifParamColumnIsNull);

            // simple case: both values not null, compare them
            Conditions columnNotNull = Conditions.of(
                new Condition(new TargetTableColumn(columnName), Operator.NOT_EQUALS_TO, new SourceTableColumn(columnName)));
            orGroups.add(Conditions.or(columnNullInTargetAndParamNotNullInSource, columnNotNullInTargetAndNullInSource, columnNotNull));
          }
        }
      }
    }
    // With no eligible columns the list is empty and is still passed to Conditions.or.
    return Conditions.or(orGroups);
  }
}
