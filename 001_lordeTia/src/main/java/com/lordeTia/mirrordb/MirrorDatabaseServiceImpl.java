/*
 * Implements the mirror database service by wrapping a MirrorDao with transaction handling, a
 * table and column cache, retries and audit-column bookkeeping. Schema changes run through
 * transactionalRunner.runDDL and are passed as callbacks to mirrorDbTableCache. Reads of table
 * existence and column lists go through that same cache, with read-only DAO queries supplied for
 * it to call. Record writes first append created-on, updated-on and, for soft deletes, deleted-on
 * and flag columns to the RecordList in place, then preprocess it and hand it to the DAO, falling
 * back to row-by-row work when a batch fails. Merges and update-all calls can be split into sys_id
 * ranges whose number comes from a row estimate and configurable properties.
 */
package com.lordeTia.mirrordb;

import com.aspectworks.awf.page.Page;
import com.aspectworks.awf.page.PageImpl;
import com.aspectworks.awf.page.PageInfo;
import com.aspectworks.awf.page.PaginationList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Range;
import com.google.common.collect.Sets;
import com.lordeTia.dao.TypeConversions;
import com.lordeTia.dao.conditions.Condition;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.dao.conditions.Operator;
import com.lordeTia.dao.dto.SysIdAndDateColumn;
import com.lordeTia.dao.filter.ConditionEntry;
import com.lordeTia.dao.filter.ConditionGroup;
import com.lordeTia.dao.filter.ConditionItem;
import com.lordeTia.dao.filter.ConditionOperator;
import com.lordeTia.dao.filter.ConditionType;
import com.lordeTia.dao.filter.LordeTiaFilter;
import com.lordeTia.dao.filter.LordeTiaOrderedFilter;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.dto.AttachmentDto;
import com.lordeTia.dto.MirrorColumn;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.MirrorColumnsToAddOrUpdate;
import com.lordeTia.dto.snc.ExistingAndNonExistingRecordLists;
import com.lordeTia.dto.snc.Index;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.config.AuditColumnsConfig;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintName;
import com.lordeTia.mirrordb.constraint.unique.UniqueConstraintNameFactory;
import com.lordeTia.mirrordb.dao.DuplicateKeyMirrorJdbcDaoException;
import com.lordeTia.mirrordb.dao.MirrorDao;
import com.lordeTia.mirrordb.dao.impl.CopyFromTableToTableReusable;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.mirrordb.dialect.IndexSupport;
import com.lordeTia.mirrordb.dto.ColumnsFromDb;
import com.lordeTia.mirrordb.dto.TableNameAndSize;
import com.lordeTia.mirrordb.impl.AuditColumnsEnhancer;
import com.lordeTia.mirrordb.impl.ChainedUpsertDataPreProcessor;
import com.lordeTia.mirrordb.impl.FailingRecordLogger;
import com.lordeTia.mirrordb.impl.MirrorAuditColumns;
import com.lordeTia.mirrordb.impl.UpsertDataPreProcessor;
import com.lordeTia.mirrordb.retry.CopyIntoContext;
import com.lordeTia.mirrordb.retry.NoopRetry;
import com.lordeTia.mirrordb.retry.Retry;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.db.DeleteConfig;
import com.lordeTia.service.mirror.db.DeleteType;
import com.lordeTia.service.mirror.db.records_splitter.NewAndExistingRecordsSplitter;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;
import com.lordeTia.util.lang.ExceptionUtils;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.dao.DuplicateKeyException;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * <p>
 * Default implementation of MirrorDatabaseService.
 * </p>
 */
@Transactional("mirrorTransactionManager")
public class MirrorDatabaseServiceImpl implements MirrorDatabaseService {

    @Autowired
    private AuditColumnsConfig auditColumnsConfig;

    @Autowired
    private MirrorAuditColumns mirrorAuditColumns;

    @Autowired
    private AuditColumnsEnhancer auditColumnsEnhancer;

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private MirrorDao mirrorDao;

    @Autowired
    private CurrentDateProvider currentDateProvider;

    /**
     * When true, a batch whose failure was handled row by row returns its counts without failing
     * the upsert context; when false, the outcome depends on continueIfOneByOneSucceeds.
     */
    @Value("${lordeTia.mirrorTable.skipFailingRecords}")
    private boolean skipFailingRecords;

    /**
     * Read only when skipFailingRecords is false: true logs a warning and lets synchronization go
     * on after a failed batch, false records the batch error on the upsert context through
     * failWithFirstException.
     */
    @Value("${lordeTia.mirrorTable.continueIfOneByOneSucceeds}")
    private boolean continueIfOneByOneSucceeds;

    @Autowired
    private UniqueConstraintNameFactory uniqueConstraintNameFactory;

    @Autowired
    private NewAndExistingRecordsSplitter newAndExistingRecordsSplitter;

    @Autowired
    private PropertiesAccessor propertiesAccessor;

    /**
     * Created here rather than injected, so one preprocessor instance serves every call; it edits
     * the RecordList handed to it before the DAO writes it, and can leave it with no columns at
     * all, which bulkUpdateRowsByCondition checks for.
     */
    private final UpsertDataPreProcessor upsertDataPreProcessor = new ChainedUpsertDataPreProcessor();

    /**
     * Runner used for every DDL statement, read-only query, copy and merge in this class; the
     * qualifier picks the bean named embeddedMirrorDbTransactionalRunner.
     */
    @Autowired
    @Qualifier("embeddedMirrorDbTransactionalRunner")
    private TransactionalRunner transactionalRunner;

    @Autowired
    private FailingRecordLogger failingRecordLogger;

    @Autowired
    private MirrorDbConfiguration mirrorDbConfiguration;

    @Autowired
    private MirrorDbCache mirrorDbCache;

    /**
     * Holds table existence and column lists; every schema change here is handed to it as a
     * callback, and tableExistsInternal and getExistingColumnsInternal read through it with
     * suppliers that query the DAO.
     */
    @Autowired
    private MirrorDbTableCache mirrorDbTableCache;

    @Autowired
    private Environment environment;

    @Autowired
    private DynamicDatabaseProperties dynamicDatabaseProperties;

    /**
     * Wraps DAO calls that may be repeated: query returns a value, run returns none, and the
     * copy-into methods pass CopyIntoContext.DEFAULT as their context.
     */
    @Autowired
    private Retry retry = new NoopRetry();

    /**
     * Decides whether bulk soft deletes and shard hard deletes are split into batches of
     * batchSizes.getDbDeleteBatchSize() rows or sent as one unlimited statement.
     */
    @Autowired
    private MirrorDatabaseService.UseBatching useBatching;

    @Autowired
    private BatchSizes batchSizes;

    private static final Logger logger = LoggerFactory.getLogger(MirrorDatabaseServiceImpl.class);

    // Number of source rows to merge per merge statement.
    private static final String MERGE_BATCH_SIZE = "lordeTia.replication.merge.batchSize";
    /**
     * Default rows per merge or update-all batch; with it, an estimate of 12,000,000 rows gives
     * (12,000,000 + 4,999,999) / 5,000,000 = 3 batches. A configured value of zero or less turns
     * splitting off.
     */
    private static final long DEFAULT_MERGE_BATCH_SIZE = 5_000_000;

    // When the number of source rows is unknown (estimate not provided) merge in this many chunks by default
    private static final String MERGE_BATCH_COUNT_WHEN_SIZE_UNKNOWN = "lordeTia.replication.merge.batchCountWhenSizeUnknown";
    /**
     * Used only when the row estimate is null; mergeBatchCount still clamps it to the range 1 to
     * MAX_MERGE_BATCHES.
     */
    private static final int DEFAULT_MERGE_BATCH_COUNT_WHEN_SIZE_UNKNOWN = 16;

    // Upper bound on the number of merge batches.
    static final int MAX_MERGE_BATCHES = 256;

    @Transactional(
        value = "mirrorTransactionManager",
        // It must be run outside all transactions without exceptions!
        propagation = Propagation.NEVER
    )
    @Override
    public void createTable(String tableName, MirrorColumns columns, CreateTableConfig createTableConfig) {
        // Spring's NEVER propagation makes the call fail if a transaction is already active, so
        // the DDL runs only through the runner; the DAO call is the callback given to
        // mirrorDbTableCache.createTable.
        mirrorDbTableCache.createTable(tableName, () -> transactionalRunner.runDDL(() -> {
            mirrorDao.createTable(tableName, columns, createTableConfig);
        }));
    }

    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    @Override
    public boolean deleteTableIfExists(String tableName) {
        if (!tableExistsInternal(tableName)) {
            return false;
        }
        mirrorDbTableCache.deleteTable(tableName, () -> transactionalRunner.runDDL(() -> {
            mirrorDao.deleteTable(tableName);
        }));
        return true;
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void deleteTable(String tableName) {
        mirrorDbTableCache.deleteTable(tableName, () -> transactionalRunner.runDDL(() -> {
            mirrorDao.deleteTable(tableName);
        }));
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void renameTable(String tableName, String newTableName) {
        mirrorDbTableCache.renameTable(tableName, newTableName, () -> {
            // The target name is checked in a read-only transaction before any DDL, so an existing
            // table of that name stops the rename with LordeTiaException thrown inside the cache
            // callback, before runDDL is reached.
            boolean tableExists = transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.tableExists(newTableName));
            if (tableExists) {
                throw new LordeTiaException("Cannot rename table " + tableName + " to " + newTableName + "  because it already exists.");
            }
            transactionalRunner.runDDL(() -> {
                mirrorDao.renameTable(tableName, newTableName);
            });
        });
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void renameColumnsIgnoreNonExisting(String tableName, MirrorColumns columnsToRename, MirrorColumns renamedColumns, DataTypeConverterOptions converterOptions) {
        mirrorDbTableCache.alterColumns(tableName, () -> transactionalRunner.runDDL(() -> {
            // The existing names are read straight from the DAO inside the DDL callback rather
            // than through the column cache, so the filter sees the schema as it is at that
            // moment.
            Set<String> existingColumns = mirrorDao.getExistingColumns(tableName).getNames();
            MirrorColumns columnsToRenameFiltered = new MirrorColumns(columnsToRename.size());
            MirrorColumns renamedColumnsFiltered = new MirrorColumns(renamedColumns.size());
            for (int i = 0; i < columnsToRename.size(); i++) {
                var columnName = columnsToRename.get(i).getName();
                // Matching ignores case; when a source column is absent, both it and its paired
                // new name are left out, keeping the two filtered lists aligned. Example: renaming
                // [a, b] to [x, y] where only b exists renames b to y alone.
                if (CollectionUtils.containsIgnoringCase(existingColumns, columnName)) {
                    columnsToRenameFiltered.add(columnsToRename.get(i));
                    renamedColumnsFiltered.add(renamedColumns.get(i));
                }
            }
            mirrorDao.renameColumns(tableName, columnsToRenameFiltered, renamedColumnsFiltered, converterOptions);
        }));
    }

    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    @Override
    public boolean tableExists(String tableName) {
        return tableExistsInternal(tableName);
    }

    @Override
    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    public boolean isIcebergTable(String tableName) {
        return transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.isIcebergTable(tableName));
    }

    @Override
    @Transactional(value="mirrorTransactionManager", readOnly = true)
    public boolean allTablesExists(Collection<String> tableNames) {
        // Stops at the first missing table; an empty collection returns true.
        for (String tableName : tableNames) {
            boolean tableExists = tableExistsInternal(tableName);
            if (!tableExists) {
                return false;
            }
        }
        return true;
    }

    @Override
    @Transactional(value="mirrorTransactionManager", readOnly = true)
    public List<String> getShardedTableNamesByPrefix(String tableNamePrefix) {
        // Goes straight to the DAO, without the cache or any existence check.
        return mirrorDao.getShardedTableNamesByPrefix(tableNamePrefix);
    }

    @Override
    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    public Long getNumberOfRows(String tableName, Conditions conditions) {
        return getNumberOfRowsInternal(tableName, conditions);
    }

    @Override
    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    public boolean rowExists(String tableName, Conditions conditions) {
        // A null name or an absent table returns false without querying; the existence check uses
        // the cache.
        if (tableName != null && tableExistsInternal(tableName)) {
            return transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.rowExists(tableName, conditions, cachedColumns(tableName)));
        }
        return false;
    }

    @Override
    @Transactional(value="mirrorTransactionManager", readOnly = true)
    public Long getNumberOfRowsAndDoNotCheckIfTableExists(String tableName, Conditions conditions) {
        // No existence check is made, so the count query goes to the DAO even when the table is
        // absent.
        return mirrorDao.getNumberOfRows(tableName, conditions, cachedColumns(tableName));
    }

    @Override
    @Transactional(value="mirrorTransactionManager", readOnly = true)
    public Long getNumberOfRowsAndDoNotCheckIfTableExists(String tableName, Conditions conditions, String shardColumnName, String shardName) {
        // A null conditions argument becomes empty conditions so the shard condition below can be
        // and-ed onto it.
        if (conditions == null) {
            conditions = Conditions.empty();
        }
        // The shard filter is added only when both column and shard name are set and the name is
        // not empty; otherwise rows of all shards are counted.
        if (shardColumnName != null && shardName != null && !"".equals(shardName)) {
            conditions = Conditions.and(conditions, new Condition(shardColumnName, Operator.EQUALS_TO, shardName));
        }
        return mirrorDao.getNumberOfRows(tableName, conditions, cachedColumns(tableName));
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void addOrRemoveColumns(String tableName, MirrorColumns toAdd, MirrorColumns toRemove, DataTypeConverterOptions converterOptions) {
        // Both lists may be null or empty; with nothing to do the method returns before touching
        // the cache or issuing DDL.
        boolean add = toAdd != null && !toAdd.isEmpty();
        boolean remove = toRemove != null && !toRemove.isEmpty();
        if (!add && !remove) {
            return;
        }

        mirrorDbTableCache.alterColumns(tableName, () -> transactionalRunner.runDDL(() -> {
            // Additions run before removals, both within the same DDL callback.
            if (add) {
                mirrorDao.addColumns(tableName, toAdd, converterOptions);
            }
            if (remove) {
                deleteColumnsInternal(tableName, toRemove);
            }
        }));
    }

    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    @Override
    public ColumnsFromDb getExistingColumns(String tableName) {
        return getExistingColumnsInternal(tableName);
    }

    @Transactional(
        value = "mirrorTransactionManager",
        // It must be run outside all transactions without exceptions!
        propagation = Propagation.NEVER
    )
    @Override
    public void updateColumns(String tableName, MirrorColumns columns, DataTypeConverterOptions converterOptions) {
        if (columns == null || columns.isEmpty()) {
            return;
        }
        transactionalRunner.runDDL(() -> {
            // Indexes on the changed columns are dropped and rebuilt around the update; here the
            // cache callback sits inside runAndRecreateIndexes, whereas addOrUpdateColumns places
            // runAndRecreateIndexes inside the cache callback.
            runAndRecreateIndexes(tableName, columns, () -> mirrorDbTableCache.alterColumns(tableName, () -> mirrorDao.updateColumns(tableName, columns, converterOptions)));
        });
    }

    /**
     * Drops every index that touches one of the given columns, runs the change, then creates those
     * same index definitions again. Nothing here restores the indexes if the runnable throws. When
     * the database has no index support, getIndexesInternal returns an empty Indexes and only the
     * runnable does work.
     */
    private void runAndRecreateIndexes(String tableName, MirrorColumns columns, Runnable runnable) {
        Indexes allIndexes = getIndexesInternal(tableName);
        Indexes indexesToRecreate = allIndexes.filterIndexesOn(columns.getColumnNames());
        dropIndexes(tableName, indexesToRecreate);
        runnable.run();
        // createIndexes is skipped for an empty set; dropIndexes above simply iterates over
        // nothing.
        if (!indexesToRecreate.isEmpty()) {
            createIndexes(tableName, indexesToRecreate);
        }
    }

    @Transactional(value = "mirrorTransactionManager", propagation = Propagation.NEVER)
    @Override
    public MirrorColumnsToAddOrUpdate getColumnsToAddOrUpdate(String tableName, MirrorColumns columns) {
        // Null or empty input yields two empty lists without reading the table's columns.
        if (columns == null || columns.isEmpty()) {
            return new MirrorColumnsToAddOrUpdate(new MirrorColumns(), new MirrorColumns());
        }
        Set<String> existingColumns = getExistingColumnsInternal(tableName).getNames();
        MirrorColumns mirrorColumnsToUpdate = new MirrorColumns();
        MirrorColumns mirrorColumnsToAdd = new MirrorColumns();
        for (MirrorColumn mirrorColumn : columns) {
            // Names are compared case-insensitively, so a column stored as NAME goes to the update
            // list when requested as name.
            if (CollectionUtils.containsIgnoringCase(existingColumns, mirrorColumn.getName())) {
                mirrorColumnsToUpdate.add(mirrorColumn);
            } else {
                mirrorColumnsToAdd.add(mirrorColumn);
            }
        }
        return new MirrorColumnsToAddOrUpdate(mirrorColumnsToAdd, mirrorColumnsToUpdate);
    }

    @Transactional(value = "mirrorTransactionManager", propagation = Propagation.NEVER)
    @Override
    public void addColumns(String tableName, MirrorColumns columnsToAdd, DataTypeConverterOptions converterOptions) {
        if (columnsToAdd == null || columnsToAdd.isEmpty()) {
            return;
        }

        transactionalRunner.runDDL(() -> {
            // No existing-column check is made here; the columns are passed to the DAO as given.
            mirrorDbTableCache.alterColumns(tableName, () -> mirrorDao.addColumns(tableName, columnsToAdd, converterOptions));
        });
    }

    @Transactional(value = "mirrorTransactionManager", propagation = Propagation.NEVER)
    @Override
    public void addOrUpdateColumns(String tableName, MirrorColumnsToAddOrUpdate columns, DataTypeConverterOptions converterOptions) {
        transactionalRunner.runDDL(() -> {
            mirrorDbTableCache.alterColumns(tableName, () -> {
                // Updates run first, with indexes on the updated columns dropped and rebuilt
                // around them; additions follow and are skipped when the add list is empty.
                runAndRecreateIndexes(tableName, columns.toUpdate(), () -> mirrorDao.updateColumns(tableName, columns.toUpdate(), converterOptions));
                if (!columns.toAdd().isEmpty()) {
                    mirrorDao.addColumns(tableName, columns.toAdd(), converterOptions);
                }
            });
        });
    }

    @Transactional(value = "mirrorTransactionManager", propagation = Propagation.NEVER)
    @Override
    public void recreateColumns(String tableName, MirrorColumns mirrorColumns, ReferenceFieldType referenceFieldType, ColumnMappings columnMappings, DataTypeConverterOptions converterOptions) {
        transactionalRunner.runDDL(() -> {
            mirrorDbTableCache.alterColumns(tableName, () -> {
                // Each listed column is dropped and added again, so values stored in those columns
                // do not survive; indexes on them are dropped beforehand and created on the new
                // columns afterwards.
                runAndRecreateIndexes(tableName, mirrorColumns, () -> {
                    mirrorDao.deleteColumns(tableName, mirrorColumns);
                    mirrorDao.addColumns(tableName, mirrorColumns, converterOptions);
                });
            });
        });
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void deleteColumns(String tableName, MirrorColumns columnsToDelete) {
        // A null or empty list returns before any DDL.
        if (columnsToDelete == null || columnsToDelete.isEmpty()) {
            return;
        }

        transactionalRunner.runDDL(() -> {
            mirrorDbTableCache.alterColumns(tableName, () -> deleteColumnsInternal(tableName, columnsToDelete));
        });
    }

    /**
     * Reached from deleteColumns and addOrRemoveColumns, both times from inside a runDDL callback.
     * Indexes covering the dropped columns are removed first only when the dialect supports
     * indexes and reports that it must drop them before a column; otherwise the DAO drops the
     * columns directly.
     */
    private void deleteColumnsInternal(String tableName, MirrorColumns columnsToDelete) {
        logger.info("Dropping columns from {}: {}", tableName, StringUtilsExtension.join(columnsToDelete.getColumnNames(), ", "));

        IndexSupport indexSupport = mirrorDao.getIndexSupport();
        if (indexSupport.isSupported() && indexSupport.haveToDropIndexBeforeDroppingColumn()) {
            // A null prefix reads all indexes of the table, which are then narrowed to those on
            // the columns being dropped.
            Indexes indexes = mirrorDao.getIndexes(tableName, null);
            indexes = indexes.filterIndexesOn(columnsToDelete.getColumnNames());

            logger.info("Dropping indexes: {}.", indexes.size());
            for (Index index : indexes) {
                logger.info("Dropping index {}.{}", tableName, index.getName());
                mirrorDao.dropIndex(tableName, index.getName());
            }
            logger.info("Indexes dropped.");
        }

        mirrorDao.deleteColumns(tableName, columnsToDelete);
        logger.info("Columns dropped.");
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void deleteAllDataFromTable(String tableName, boolean cleanAndSyncToTmpTable) {
        // Null or empty names and the temporary-table mode return at once; an absent table also
        // returns without DDL.
        if (tableName == null || "".equals(tableName)) {
            return;
        }
        if (cleanAndSyncToTmpTable) {
            logger.info("Not deleting data from {} because data will be synced to temporary table.", tableName);
            return;
        }
        if (!tableExistsInternal(tableName)) {
            return;
        }
        // The property is read on every call; Boolean.parseBoolean gives false for null, so
        // TRUNCATE as DDL is the default and DELETE inside an ordinary transaction is used only
        // when the value is true, ignoring case.
        boolean cleanDataWithDeleteCommand = Boolean.parseBoolean(dynamicDatabaseProperties.getProperty("mirror.database.cleanDataWithDeleteCommand"));
        if (cleanDataWithDeleteCommand) {
            logger.debug("Using DELETE command to delete data.");
            transactionalRunner.runInTransaction(() -> mirrorDao.deleteAllDataFromTable(tableName));
        } else {
            transactionalRunner.runDDL(() -> mirrorDao.truncateTable(tableName));
        }
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void deleteAllDataFromTable(String tableName) {
        // The hard-delete path ignores sysColumns, so null is passed for it.
        deleteAllDataFromTable(tableName, null, DeleteConfig.getHardDelete());
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void deleteAllDataFromTable(String tableName, SysColumns sysColumns, DeleteConfig deleteConfig) {
        // HARD truncates or deletes everything; any other type marks the rows not yet deleted
        // through one bulk update carrying the deletion markers.
        if (deleteConfig.getDeleteType() == DeleteType.HARD) {
            deleteAllDataFromTable(tableName, false);
        } else {
            RecordList data = prepareSoftDeleteRecordListForBulkDelete(deleteConfig);

            // Match rows that aren't yet soft-deleted, so they get updated.
            // Rows that are already soft-deleted are excluded from matching, so they don't get updated.
            Conditions conditions = Conditions.of(new Condition(mirrorAuditColumns.getDeletedOnAuditColumn().getName(), Operator.IS_NULL));

            // With batching on, the bulk update is split by batchSizes.getDbDeleteBatchSize();
            // otherwise it runs as one unlimited statement.
            MirrorDao.BatchSize batchSize = useBatching.useBatching()
                    ? new MirrorDao.BatchSize(batchSizes.getDbDeleteBatchSize())
                    : MirrorDao.BatchSize.UNLIMITED;

            // Update rows that aren't soft-deleted.
            this.bulkUpdateRowsByCondition(tableName, data, conditions, sysColumns, UpsertConfig.TRUNCATION_DISABLED_AND_CHECK_UPDATED_DISABLED_INSERTS_NOT_ALLOWED, batchSize);
        }
    }

    /**
     * Builds the single-row RecordList that bulkUpdateRowsByCondition passes to the DAO as its
     * only row: deleted-on set to the current date and, when a flag column is used, the flag set
     * to its true value. The date is obtained with the created-on column as reference, and the
     * flag column name comes from an optional property that defaults to empty.
     */
    private RecordList prepareSoftDeleteRecordListForBulkDelete(DeleteConfig deleteConfig) {
        Object now = currentDateProvider.getCurrentDate(MirrorColumns.of(mirrorAuditColumns.getCreatedOnAuditColumn()));
        var data = new RecordList();
        data.setColumns(MirrorColumns.of(new MirrorColumn(mirrorAuditColumns.getDeletedOnAuditColumn().getName())));
        data.add(new RecordRow().addColumn(mirrorAuditColumns.getDeletedOnAuditColumn().getName(), now));
        if (deleteConfig.isUseFlagColumn()) {
            String customName = propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.name", "");
            MirrorColumn deletedAuditColumn = MirrorColumn.getDeletedFlagAuditColumn(auditColumnsConfig, customName);
            data.getColumns().add(deletedAuditColumn);
            data.addColumn(deletedAuditColumn.getName(), getDeleteFlagValue().getValueTrue());
        }
        return data;
    }

    @Override
    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.NOT_SUPPORTED
    )
    public Counts insertRecords(final String tableName,
                                final RecordList data,
                                final SysColumns sysColumns,
                                final UpsertContext upsertContext,
                                DeleteConfig deleteConfig,
                                UpsertConfig upsertConfig) {
        // NOT_SUPPORTED suspends any transaction of the caller while the inserts run; empty data
        // or a config that forbids inserts returns zero counts before a date is taken.
        if (data.isEmpty() || !upsertConfig.isInsertsAllowed()) {
            return Counts.ZERO;
        }
        // One date is taken for the whole batch, so every row gets the same created-on and
        // updated-on value.
        Object currentDate = currentDateProvider.getCurrentDate(data.getColumns());
        return insertRecordsInternal(tableName, data, sysColumns, upsertContext, currentDate, deleteConfig, upsertConfig);
    }

    /**
     * Also called from upsertRecords with the date taken there; the guard is repeated because the
     * non-existing half of the upsert split may be empty. The RecordList is changed in place, so
     * the row-by-row fallback below reuses the columns already extended with audit columns.
     */
    private Counts insertRecordsInternal(
            final String tableName,
            final RecordList data,
            final SysColumns sysColumns,
            final UpsertContext upsertContext,
            Object currentDate,
            DeleteConfig deleteConfig,
            UpsertConfig upsertConfig) {
        if (data.isEmpty() || !upsertConfig.isInsertsAllowed()) {
            return Counts.ZERO;
        }
        try {
            try {
                // Audit columns are added before preprocessing so the preprocessor sees them, and
                // all of this precedes the retried insert, so every retry sends the same extended
                // rows.
                addMirrorCreatedAndUpdatedOnColumns(data, currentDate);
                addEmptyMirrorDeletedOnColumn(deleteConfig, data);
                upsertDataPreProcessor.preProcess(upsertConfig, data);
                return retry.query(() -> mirrorDao.insertRecords(tableName, data));
            } catch (DuplicateKeyMirrorJdbcDaoException e) {
                return retry.query(() -> insertOrUpdateRecordsIfExist(tableName, data, sysColumns, upsertContext, upsertConfig));
            }
        } catch (Exception e) {
            taskLogger.log("Failed to insert data. Reason: %s.", ExceptionUtils.getMessageChain(e), getClass());
            // Each record is then tried alone: a successful insert counts one inserted, and a
            // DuplicateKeyException turns it into a regular update matched by the sys columns,
            // counting one updated. failingRecordLogger returns the combined counts together with
            // a wrapped batch exception.
            var result = failingRecordLogger.logFailingRecord(data, upsertContext, sysColumns, (record) -> {
                try {
                    retry.run(() -> mirrorDao.insertRecord(tableName, record, data.getColumns()));
                    return Counts.newWithInsertedCount(1);
                } catch (DuplicateKeyException dke) {
                    taskLogger.logTraceSysId(record, sysColumns, this.getClass());
                    retry.run(() -> mirrorDao.updateRecord(tableName, record, data.getColumns(), sysColumns, Conditions.empty(), MirrorDao.UpdateType.REGULAR));
                    return Counts.newWithUpdatedCount(1);
                }
            }, e);

            Throwable wrappedException = result.wrappedBatchException();

            // With skipFailingRecords false and continueIfOneByOneSucceeds true, the failure is
            // only logged and every record is logged; with both false, the error, carrying
            // data.getMaxDataSizesOfStringColumns(), is stored on upsertContext. With
            // skipFailingRecords true neither branch runs and the row-by-row counts are returned
            // as they are.
            if (!skipFailingRecords && continueIfOneByOneSucceeds) {
                String message = "A batch of inserts failed but inserting records one by one succeeded. Synchronization will continue.";
                taskLogger.logWarning(message, this.getClass());
                taskLogger.log(ExceptionUtils.getConcatenatedMessages(wrappedException), this.getClass());
                logger.info(message, wrappedException);

                failingRecordLogger.logAllRecordsIfOneByOneSucceeds(data);
            } else if (!skipFailingRecords) {
                upsertContext.failWithFirstException(new MirrorDatabaseException("Failed to insert records", wrappedException, data.getMaxDataSizesOfStringColumns()));
            }

            return result.counts();
        }
    }

    /**
     * Inserts each record alone; a DuplicateKeyException moves the record to existingRecords,
     * which are then updated in a single DAO call. Counts come back as inserted, updated and zero
     * deleted. Example: 10 records with 3 already present give 7 inserts and, without the update
     * check, one update call over the other 3.
     */
    private Counts insertOrUpdateRecordsIfExist(String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, UpsertConfig upsertConfig) {
        taskLogger.logWarning("Migrating records one by one overriding duplicate records", this.getClass());
        int numberOfDuplicates = 0;
        RecordList existingRecords = new RecordList();
        existingRecords.setColumns(records.getColumns());
        LinkedList<String> duplicateSysIds = new LinkedList<>();
        int insertedCount = 0;

        for (RecordRow record : records) {
            try {
                mirrorDao.insertRecord(tableName, record, records.getColumns());
                insertedCount++;
            } catch (DuplicateKeyException e) {
                String sysIdColumnName = sysColumns.getSysIdColumnName();
                // Only duplicates that carry the sys_id column are counted and, under trace
                // logging, remembered; the others are still queued for the update.
                if (record.containsColumn(sysIdColumnName)) {
                    numberOfDuplicates++;
                    if (taskLogger.isTraceEnabled()) {
                        duplicateSysIds.add(record.getValueAsNonNullString(sysIdColumnName));
                    }
                }
                existingRecords.add(record);
            }
        }

        // The split runs after the inserts above, only over the records rejected as duplicates,
        // so rows just inserted are not updated again.
        if (upsertConfig.isCheckUpdates()) {
            // With update checks on, the splitter keeps only the records it classifies as
            // existing, so the update may cover fewer rows than were rejected.
            ExistingAndNonExistingRecordLists split = newAndExistingRecordsSplitter.split(mirrorDao, tableName, existingRecords, sysColumns, upsertConfig.isCheckUpdates(), cachedColumns(tableName));
            existingRecords = split.getExisting();
        }

        long updatedCount;
        // An empty list skips the update call entirely.
        if (existingRecords.isEmpty()) {
            updatedCount = 0;
        } else {
            updatedCount = mirrorDao.updateRecords(tableName, existingRecords, sysColumns, cachedColumns(tableName));
        }

        taskLogger.logWarning("%,d records were not inserted because they had been already there", numberOfDuplicates, getClass());

        if (taskLogger.isTraceEnabled()) {
            taskLogger.logTrace("Duplicate keys (%s column): %s", sysColumns.getSysIdColumnName(), StringUtilsExtension.join(duplicateSysIds, ","), getClass());
        }

        return new Counts(insertedCount, updatedCount, 0);
    }

    @Override
    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.NOT_SUPPORTED
    )
    public Counts updateRecords(final String tableName,
                                final RecordList records,
                                final SysColumns sysColumns,
                                final UpsertContext upsertContext,
                                DeleteConfig deleteConfig,
                                UpsertConfig upsertConfig) {
        // Null or empty records return zero counts.
        if (records == null || records.isEmpty()) {
            return Counts.ZERO;
        }

        RecordList recordsToUpdate;
        // With update checks, the splitter, under retry, narrows the list to existing records; the
        // non-existing part is dropped, not inserted. Without checks every record is sent as an
        // update.
        if (upsertConfig.isCheckUpdates()) {
            ExistingAndNonExistingRecordLists split = retry.query(() -> newAndExistingRecordsSplitter.split(mirrorDao, tableName, records, sysColumns, upsertConfig.isCheckUpdates(), cachedColumns(tableName)));
            recordsToUpdate = split.getExisting();
        } else {
            recordsToUpdate = records;
        }

        return updateRecordsInternal(tableName, recordsToUpdate, sysColumns, upsertContext, deleteConfig, upsertConfig);
    }

    @Override
    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.NOT_SUPPORTED
    )
    public Counts updateAllRows(final String tableName,
                                final RecordList records,
                                SysColumns sysColumns,
                                final UpsertContext upsertContext,
                                UpsertConfig upsertConfig) {
        // Applies the single record in records to the whole table one sys_id range at a time; each
        // range is its own bulk update without a row limit, and the per-range counts are summed.
        // When splitting does not apply, the only range is SysIdRange.ALL.
        List<SysIdRange> sysIdRanges = splitUpdateOfAllRowsToSysIdRanges(tableName, records);
        Counts counts = Counts.ZERO;

        for (int i = 0; i < sysIdRanges.size(); i++) {
            SysIdRange sysIdRange = sysIdRanges.get(i);

            if (sysIdRanges.size() > 1) {
                taskLogger.log("Updating batch %d of %d (sys_id range %s).", i +1, sysIdRanges.size(), sysIdRange, getClass());
            }

            counts = counts.add(bulkUpdateRowsByCondition(tableName, records, sysIdRangeConditions(sysColumns, sysIdRange), sysColumns, upsertConfig, MirrorDao.BatchSize.UNLIMITED));
        }

        return counts;
    }

    /**
     * Splitting is skipped for empty input, a DAO without ranged merge support, or a batch size of
     * zero or less. Otherwise the current row count, read in a read-only transaction, drives the
     * batch count: 12,000,000 rows at the default size give 3 ranges, and a null count falls back
     * to the unknown-size count.
     */
    private List<SysIdRange> splitUpdateOfAllRowsToSysIdRanges(String tableName, RecordList records) {
        if (records.isEmpty() || !mirrorDao.supportsMergeInSysIdRanges() || getMergeBatchSize() <= 0) {
            return List.of(SysIdRange.ALL);
        }

        Long rowsCount = transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.getNumberOfRows(tableName, Conditions.empty(), cachedColumns(tableName)));
        List<SysIdRange> sysIdRanges = splitToSysIdRanges(rowsCount);

        if (sysIdRanges.size() > 1) {
            taskLogger.log("Found %,d records in %s. Updating in %d batches.", rowsCount, tableName, sysIdRanges.size(), getClass());
        }

        return sysIdRanges;
    }

    /**
     * Builds an inclusive lower and exclusive upper bound on the sys_id column: a range from a to
     * b gives sys_id >= a AND sys_id < b. A null bound adds no condition, so a range with both
     * bounds null yields empty conditions.
     */
    private Conditions sysIdRangeConditions(SysColumns sysColumns, SysIdRange sysIdRange) {
        Conditions conditions = Conditions.empty();

        if (sysIdRange.from() != null) {
            conditions = Conditions.and(conditions, new Condition(sysColumns.getSysIdColumnName(), Operator.GREATER_THAN_OR_EQUAL_TO, sysIdRange.from()));
        }

        if (sysIdRange.to() != null) {
            conditions = Conditions.and(conditions, new Condition(sysColumns.getSysIdColumnName(), Operator.LESS_THAN, sysIdRange.to()));
        }

        return conditions;
    }

    private Counts bulkUpdateRowsByCondition(
            final String tableName,
            final RecordList records,
            Conditions conditions,
            SysColumns sysColumns,
            final UpsertConfig upsertConfig,
            MirrorDao.BatchSize batchSize) {
        // records holds at most one row, which is passed to the DAO as the values for every row
        // matching the conditions; more rows make Spring's Assert throw IllegalArgumentException.
        Assert.isTrue(records.isEmpty() || (records.size() == 1), "Only one record is expected.");

        if (records.isEmpty()) {
            return Counts.ZERO;
        }

        // Preprocessing can remove columns; if none remain the update is skipped and zero counts
        // are returned.
        upsertDataPreProcessor.preProcess(upsertConfig, records);

        if (records.getColumns() == null || records.getColumns().isEmpty()) {
            taskLogger.log("Not updating rows: no columns to update after preprocessing. Table: %s", tableName, getClass());
            return Counts.ZERO;
        }

        // The result counts only updated rows, as reported by the DAO.
        int updateCount = mirrorDao.bulkUpdateRows(tableName, records.getFirst(), records.getColumns(), conditions, batchSize, sysColumns, cachedColumns(tableName));
        return Counts.newWithUpdatedCount(updateCount);
    }

    /**
     * Follows the same steps as insertRecordsInternal for updates: stamp updated-on, add empty
     * deletion markers for soft delete, preprocess, then update under retry with the chosen update
     * type.
     */
    private Counts updateRecordsInternal(final String tableName,
                                         final RecordList records,
                                         final SysColumns sysColumns,
                                         final UpsertContext upsertContext,
                                         DeleteConfig deleteConfig,
                                         UpsertConfig upsertConfig) {
        if (records.isEmpty()) {
            return Counts.ZERO;
        }
        // ONLY_WHEN_VALUE_CHANGED is picked when the config checks update values; otherwise
        // REGULAR.
        MirrorDao.UpdateType updateType = upsertConfig.isCheckUpdateValues()
                ? MirrorDao.UpdateType.ONLY_WHEN_VALUE_CHANGED
                : MirrorDao.UpdateType.REGULAR;
        try {
            // The date is taken here on each call, so within one upsert the updates do not use the
            // date that upsertRecords passes to its inserts.
            Object currentDate = currentDateProvider.getCurrentDate(records.getColumns());
            addMirrorUpdatedOnColumn(records, currentDate);
            addEmptyMirrorDeletedOnColumn(deleteConfig, records);
            upsertDataPreProcessor.preProcess(upsertConfig, records);
            long updateCount = retry.query(() -> mirrorDao.updateRecords(tableName, records, sysColumns, Conditions.empty(), cachedColumns(tableName), updateType));
            return Counts.newWithUpdatedCount(updateCount);
        } catch (Exception e) {
            taskLogger.log("Failed to update data. Reason: %s.", ExceptionUtils.getMessageChain(e), getClass());
            // The fallback updates each record alone with the same update type and counts one per
            // record; there is no duplicate-key branch because nothing is inserted here.
            var result = failingRecordLogger.logFailingRecord(records, upsertContext, sysColumns, (record) -> {
                retry.run(() -> mirrorDao.updateRecord(tableName, record, records.getColumns(), sysColumns, Conditions.empty(), updateType));
                return Counts.newWithUpdatedCount(1);
            }, e);

            Throwable wrappedException = result.wrappedBatchException();

            // The same outcome rules as for inserts apply: skipping returns the counts, otherwise
            // either continue with a warning or fail the upsert context.
            if (!skipFailingRecords && continueIfOneByOneSucceeds) {
                String message = "A batch of updates failed but updating records one by one succeeded. Synchronization will continue.";
                taskLogger.logWarning(message, this.getClass());
                taskLogger.log(ExceptionUtils.getConcatenatedMessages(wrappedException), this.getClass());
                logger.info(message, wrappedException);

                failingRecordLogger.logAllRecordsIfOneByOneSucceeds(records);
            } else if (!skipFailingRecords) {
                upsertContext.failWithFirstException(new MirrorDatabaseException("Failed to update records", wrappedException, records.getMaxDataSizesOfStringColumns()));
            }

            return result.counts();
        }
    }

    @Override
    @Transactional(
            value = "mirrorTransactionManager",
            propagation = Propagation.NOT_SUPPORTED
    )
    public Counts upsertRecords(String tableName, RecordList records, SysColumns sysColumns, UpsertContext upsertContext, DeleteConfig deleteConfig, UpsertConfig upsertConfig) {
        // Empty input returns before the splitter queries the table.
        if (records.isEmpty()) {
            return Counts.ZERO;
        }
        // One splitter call, under retry, divides the batch into rows absent from and present in
        // the table, with the update-check flag passed through.
        ExistingAndNonExistingRecordLists split = retry.query(() -> newAndExistingRecordsSplitter.split(mirrorDao, tableName, records, sysColumns, upsertConfig.isCheckUpdates(), cachedColumns(tableName)));
        RecordList recordsToInsert = split.getNonExisting();
        RecordList recordsToUpdate = split.getExisting();

        Object currentDate = currentDateProvider.getCurrentDate(records.getColumns());

        Counts insertedCounts = Counts.ZERO;
        // Inserts run only when allowed, while updates always run; with inserts forbidden, the
        // non-existing records are dropped.
        if (upsertConfig.isInsertsAllowed()) {
            insertedCounts = insertRecordsInternal(tableName, recordsToInsert, sysColumns, upsertContext, currentDate, deleteConfig, upsertConfig);
        }
        Counts updatedCounts = updateRecordsInternal(tableName, recordsToUpdate, sysColumns, upsertContext, deleteConfig, upsertConfig);

        return insertedCounts.add(updatedCounts);
    }

    /**
     * Adds updated-on only if the column list does not already name it, so a value supplied by the
     * caller is kept.
     */
    private void addMirrorUpdatedOnColumn(RecordList recordsToUpdate, Object currentDate) {
        MirrorColumn updatedOnAuditColumn = mirrorAuditColumns.getUpdatedOnAuditColumn();
        if (!recordsToUpdate.getColumns().getColumnNames().contains(updatedOnAuditColumn.getName())) {
            recordsToUpdate.addColumn(updatedOnAuditColumn.getName(), currentDate);
            recordsToUpdate.getColumns().add(updatedOnAuditColumn);
        }
    }

    /**
     * The created-on column is appended without checking for it, so the list is expected to arrive
     * without it; updated-on is added only when missing.
     */
    private void addMirrorCreatedAndUpdatedOnColumns(RecordList records, Object currentDate) {
        records.getColumns().add(mirrorAuditColumns.getCreatedOnAuditColumn());

        records.addColumn(mirrorAuditColumns.getCreatedOnAuditColumn().getName(), currentDate);
        addMirrorUpdatedOnColumn(records, currentDate);
    }

    /**
     * Acts only for SOFT delete configs; a null config adds nothing. Written rows get a NULL
     * deleted-on and, with a flag column, the false flag value, so a written row carries no
     * deletion marker.
     */
    private void addEmptyMirrorDeletedOnColumn(DeleteConfig deleteConfig, RecordList records) {
        if (deleteConfig != null && deleteConfig.getDeleteType() == DeleteType.SOFT) {
            records.getColumns().add(mirrorAuditColumns.getDeletedOnAuditColumn());
            records.addColumn(mirrorAuditColumns.getDeletedOnAuditColumn().getName(), null);
            if (deleteConfig.isUseFlagColumn()) {
                String customName = propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.name", "");
                records.getColumns().add(MirrorColumn.getDeletedFlagAuditColumn(auditColumnsConfig, customName));
                records.addColumn(MirrorColumn.getDeletedFlagAuditColumn(auditColumnsConfig, customName).getName(), getDeleteFlagValue().getValueFalse());
            }
        }
    }

    @Override
    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    public long deleteRecords(String tableName, String tmpTableName, RecordList data, SysColumns sysColumns, DeleteConfig deleteConfig) {
        // Null or empty data deletes nothing and returns 0.
        if (data == null || data.isEmpty()) {
            return 0;
        }
        return deleteRecordsInternal(tableName, tmpTableName, data, sysColumns, deleteConfig);
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public long deleteRecords(String tableName, String shardName, SysColumns sysColumns, DeleteConfig deleteConfig) {
        // HARD removes all rows of the shard through the DAO, batched when useBatching says so.
        if (deleteConfig.getDeleteType() == DeleteType.HARD) {
            return mirrorDao.deleteAllDataOfShard(tableName, sysColumns, mirrorAuditColumns.getShardNameAuditColumn().getName(), shardName, useBatching.useBatching(), cachedColumns(tableName));
        }

        RecordList data = prepareSoftDeleteRecordListForBulkDelete(deleteConfig);

        // Match rows that aren't yet soft-deleted and in the shard, so they get updated.
        // Rows that are already soft-deleted or not in the shard are excluded from
        // matching, so they don't get updated.
        Conditions conditions = Conditions.of(
            new Condition(mirrorAuditColumns.getDeletedOnAuditColumn().getName(), Operator.IS_NULL),
            new Condition(mirrorAuditColumns.getShardNameAuditColumn().getName(), Operator.EQUALS_TO, shardName)
        );

        MirrorDao.BatchSize batchSize = useBatching.useBatching()
                ? new MirrorDao.BatchSize(batchSizes.getDbDeleteBatchSize())
                : MirrorDao.BatchSize.UNLIMITED;

        // Update rows that aren't soft-deleted and in the shard.
        Counts counts = this.bulkUpdateRowsByCondition(tableName, data, conditions, sysColumns, UpsertConfig.TRUNCATION_DISABLED_AND_CHECK_UPDATED_DISABLED_INSERTS_NOT_ALLOWED, batchSize);

        // Returns the total of the bulk update's counts, which here holds only updated rows.
        return counts.getTotalCount();
    }

    /**
     * Chooses one of four paths. A temporary table is used only when its name is non-empty and
     * differs from tableName; then the rows, stamped with deleted-on, are inserted there and the
     * inserted count is returned. Without it, HARD deletes matching rows in a transaction, and
     * SOFT updates only rows whose deleted-on is still NULL, so the first deletion time is kept.
     */
    private long deleteRecordsInternal(String tableName, String tmpTableName, RecordList data, SysColumns sysColumns, DeleteConfig deleteConfig) {
        boolean useTmpTable = (tmpTableName != null) && !("".equals(tmpTableName)) && !Objects.equals(tableName, tmpTableName);
        if (deleteConfig.getDeleteType() == DeleteType.HARD) {
            if (useTmpTable) {
                addAuditDeletedOnColumnWithCurrentTime(data);
                return mirrorDao.insertRecords(tmpTableName, data).getInsertedCount();
            } else {
                return transactionalRunner.queryInTransaction(() -> mirrorDao.deleteRecords(tableName, data, sysColumns, cachedColumns(tableName)));
            }
        } else {
            addAuditDeletedOnColumnWithCurrentTime(data);
            // The flag is added before the temporary-table branch, so both soft-delete paths carry
            // it.
            if (deleteConfig.isUseFlagColumn()) {
                String customName = propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.name", "");
                MirrorColumn deletedAuditColumn = MirrorColumn.getDeletedFlagAuditColumn(auditColumnsConfig, customName);
                data.getColumns().add(deletedAuditColumn);
                data.addColumn(deletedAuditColumn.getName(), getDeleteFlagValue().getValueTrue());
            }
            if (useTmpTable) {
                addAuditDeletedOnColumnWithCurrentTime(data);
                return mirrorDao.insertRecords(tmpTableName, data).getInsertedCount();
            } else {
                Conditions conditions = Conditions.of(new Condition(mirrorAuditColumns.getDeletedOnAuditColumn().getName(), Operator.IS_NULL));
                return mirrorDao.updateRecords(tableName, data, sysColumns, conditions, cachedColumns(tableName), MirrorDao.UpdateType.ONLY_IF_NULL);
            }
        }
    }

    /**
     * The column is appended only when no column with the same original name exists, but addColumn
     * runs in either case with the current date.
     */
    private void addAuditDeletedOnColumnWithCurrentTime(RecordList data) {
        MirrorColumn deletedOnAuditColumn = mirrorAuditColumns.getDeletedOnAuditColumn();
        if (!data.getColumns().containsByOriginalName(deletedOnAuditColumn.getOriginalName())) {
            data.getColumns().add(deletedOnAuditColumn);
        }
        data.addColumn(deletedOnAuditColumn.getName(), currentDateProvider.getCurrentDate(data.getColumns()));
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public List<String> getTableSysIds(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, Range<String> range, Conditions conditions) {
        return getTableSysIds(tableName, batchSize, sysColumns, lastSysId, range, conditions, null, null);
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public List<String> getTableSysIds(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, Range<String> range, Conditions conditions, String shardColumnName, String shardName) {
        // Asks for page 1 of batchSize rows ordered ascending by sys_id; lastSysId, the range and
        // the combined conditions go to the DAO together.
        LordeTiaFilter filter = LordeTiaFilter.createAscendingOrderedBy(new PageInfo(1, batchSize), sysColumns.getSysIdColumnName());
        // Null conditions become empty, then the sys_id range and the optional shard equality are
        // and-ed on.
        conditions = Conditions.nonNull(conditions);
        conditions = Conditions.withRange(conditions, sysColumns.getSysIdColumnName(), range);
        conditions = Conditions.and(conditions, createShardColumnCondition(shardColumnName, shardName));
        // The reassigned parameter is not effectively final, so this copy is what the lambda
        // captures.
        Conditions conditionsToUse = conditions;
        return transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.getTableSysIds(tableName, filter, sysColumns, lastSysId, conditionsToUse, cachedColumns(tableName)));
    }

    @Override
    @Transactional(
            value = "mirrorTransactionManager",
            propagation = Propagation.REQUIRED,
            readOnly = true
    )
    public List<SysIdAndDateColumn> getTableSysIdsAndDateColumn(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, Range<String> range, Conditions conditions, String shardColumnName, String shardName) {
        // Unlike getTableSysIds, conditions are not null-checked here and the range is passed to
        // the DAO separately rather than folded into the conditions.
        LordeTiaFilter filter = LordeTiaFilter.createAscendingOrderedBy(new PageInfo(1, batchSize), sysColumns.getSysIdColumnName());
        conditions = Conditions.and(conditions, createShardColumnCondition(shardColumnName, shardName));
        return mirrorDao.getTableSysIdsAndDateColumn(tableName, filter, sysColumns, lastSysId, range, conditions, cachedColumns(tableName));
    }

    /**
     * Empty when the column or shard name is null or the name is empty; only then is no shard
     * filter added.
     */
    private Optional<Condition> createShardColumnCondition(String shardColumnName, String shardName) {
        Condition condition = null;
        if (shardColumnName != null && shardName != null && !"".equals(shardName)) {
            condition = new Condition(shardColumnName, Operator.EQUALS_TO, shardName);
        }
        return Optional.ofNullable(condition);
    }

    @Transactional(value = "mirrorTransactionManager", propagation = Propagation.NEVER)
    @Override
    public void createPrimaryKey(String table, String column) {
        transactionalRunner.runDDL(() -> {
            mirrorDao.createPrimaryKey(table, column);
        });
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void createUniqueConstraint(String table, String column, UniqueConstraintName uniqueConstraintName) {
        transactionalRunner.runDDL(() -> mirrorDao.createUniqueConstraint(table, column, uniqueConstraintName));
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void recreateUniqueConstraint(String table, String column, Long uniqueId) {
        // Blank table or column names fail Spring's Assert before anything runs; an absent table
        // makes the call do nothing.
        Assert.hasText(table, "Table name must be specified");
        Assert.hasText(column, "Column name must be specified");

        if (tableExistsInternal(table)) {
            logger.info("Recreating unique constraint on {}. New unique column is {}.", table, column);
            // Dropping and creating share one DDL callback, so the old constraints are removed
            // before the new one, named from uniqueId, is created.
            transactionalRunner.runDDL(() -> {
                dropUniqueConstraintInternal(table);
                mirrorDao.createUniqueConstraint(table, column, uniqueConstraintNameFactory.get(uniqueId));
            });
        }
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER
    )
    @Override
    public void dropUniqueConstraint(String table) {
        transactionalRunner.runDDL(() -> {
            dropUniqueConstraintInternal(table);
        });
    }

    /**
     * Lists indexes whose names carry the factory's prefix and drops only those the factory can
     * parse back into a UniqueConstraintName; other indexes with the prefix are left in place.
     */
    private void dropUniqueConstraintInternal(String table) {
        mirrorDao.getIndexes(table, uniqueConstraintNameFactory.getPrefix()).forEach(index -> {
            Optional<UniqueConstraintName> uniqueConstraintName = uniqueConstraintNameFactory.parse(index.getName());
            uniqueConstraintName.ifPresent(it -> mirrorDao.dropUniqueConstraint(table, it));
        });
    }

    @Override
    @Transactional(value="mirrorTransactionManager", readOnly = true)
    public Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> projectionColumns, Conditions conditions) {
        // An absent table yields an empty page instead of a query; the page keeps the filter's
        // page info, or page 1 of size 1 when none is set.
        if (tableExistsInternal(tableName)) {
            return mirrorDao.getTableData(tableName, filter, projectionColumns, conditions, cachedColumns(tableName));
        } else {
            PageInfo pageInfo = filter.getPageInfo();
            if (pageInfo == null) {
                pageInfo = new PageInfo(1, 1);
            }
            return new PageImpl<>(new PaginationList<>(Collections.emptyList(), 0), pageInfo);
        }
    }

    @Override
    @Transactional(value="mirrorTransactionManager", readOnly = true)
    public Page<Map<String, Object>> getTableData(String tableName, LordeTiaFilter filter, List<String> projectionColumns, ConditionGroup conditions) {
        return getTableDataInternal(tableName, filter, projectionColumns, conditions);
    }

    @Override
    @Transactional(value="mirrorTransactionManager", readOnly = true)
    public List<Map<String, Object>> getTableData(String tableName, List<String> projectionColumns, ConditionGroup conditions) {
        if (tableExistsInternal(tableName)) {
            // Ordering comes from a fresh LordeTiaOrderedFilter; an absent table yields an empty
            // list.
            return mirrorDao.getTableData(tableName, new LordeTiaOrderedFilter(), projectionColumns, conditions, cachedColumns(tableName));
        }
        return Collections.emptyList();
    }

    @Override
    @Transactional(value="mirrorTransactionManager", readOnly = true)
    public List<Map<String, Object>> getTableData(String tableName, int batchSize, SysColumns sysColumns, String lastSysId, List<String> projectionColumns, ConditionGroup conditions) {
        // Same paging as getTableSysIds but expressed as a ConditionGroup: a sys_id
        // greater-than-lastSysId item is and-ed onto any caller conditions. No table existence
        // check is made.
        LordeTiaFilter filter = LordeTiaFilter.createAscendingOrderedBy(new PageInfo(1, batchSize), sysColumns.getSysIdColumnName());

        // A null or empty lastSysId adds no lower bound, so the first batch is read.
        if (lastSysId != null && !lastSysId.isEmpty()) {
            ConditionGroup lastSysIdGroup =
                    new ConditionGroup(Collections.singletonList(new ConditionItem(
                            new ConditionEntry(sysColumns.getSysIdColumnName(), null, ConditionType.STRING),
                            ConditionOperator.GT,
                            lastSysId,
                            lastSysId
                    )), ConditionGroup.ConditionGroupOperator.OR);

            if (conditions == null) {
                conditions = lastSysIdGroup;
            } else {
                conditions = conditions.mergeWith(lastSysIdGroup, ConditionGroup.ConditionGroupOperator.AND);
            }
        }

        return mirrorDao.getTableData(tableName, filter, projectionColumns, conditions, cachedColumns(tableName));
    }

    @Transactional(value="mirrorTransactionManager", readOnly = true)
    @Override
    public Set<String> getExistingSysIds(String tableName, RecordList data, SysColumns sysColumns) {
        return mirrorDao.getExistingSysIds(tableName, data, sysColumns);
    }

    @Transactional(value="mirrorTransactionManager", readOnly = true)
    @Override
    public List<String> getAttachmentTableSysIds(String tableName, Set<String> tableSysIds) {
        // An absent table returns an empty list; otherwise the lookup uses the given sys_id set.
        if (!tableExistsInternal(tableName)) {
            return List.of();
        }

        return mirrorDao.getAttachmentTableSysIds(tableName, tableSysIds);
    }

    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    @Override
    public String getServerInfo() {
        // Server info is cached per database id, read from the required mirrorDbContext.dbId
        // property, and the supplier queries the DAO in a read-only transaction.
        return mirrorDbCache.serverInfo(
            environment.getRequiredProperty("mirrorDbContext.dbId", Long.class),
            () -> transactionalRunner.queryInReadOnlyTransaction(() -> {
                return mirrorDao.getServerInfo();
            })
        );
    }

    @Override
    @Transactional(value = "mirrorTransactionManager", readOnly = true)
    public List<AttachmentDto> getAttachments(String tableName, String columnName, String columnValue) {
        // A single value is wrapped in a one-element list and looked up like the list variant.
        return getAttachments(tableName, columnName, List.of(columnValue));
    }

    @Override
    @Transactional(value = "mirrorTransactionManager", readOnly = true)
    public List<AttachmentDto> getAttachments(String tableName, String columnName, List<String> columnValues) {
        if (!tableExistsInternal(tableName)) {
            return List.of();
        }

       return mirrorDao.getAttachments(tableName, columnName, columnValues);
    }

    @Override
    @Transactional(value = "mirrorTransactionManager", readOnly = true)
    public BatchResponse<AttachmentDto> getBatchOfDanglingAttachments(String tableName) {
        // An absent table returns an empty BatchResponse.
        if (!tableExistsInternal(tableName)) {
            return new BatchResponse<>();
        }

        return mirrorDao.getBatchOfDanglingAttachments(tableName, cachedColumns(tableName));
    }

    @Override
    @Transactional("mirrorTransactionManager")
    public void updateColumnValue(String tableName, String columnName, String columnValue, String whereColumn, String whereValue) {
        // Does nothing when the table does not exist.
        if (tableExistsInternal(tableName)) {
            mirrorDao.updateColumnValue(tableName, columnName, columnValue, whereColumn, whereValue);
        }
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER)
    @Override
    public Indexes getIndexes(String tableName) {
        return getIndexesInternal(tableName);
    }

    /**
     * Databases without index support report an empty Indexes instead of querying.
     */
    private Indexes getIndexesInternal(String tableName) {
        if (!mirrorDao.getIndexSupport().isSupported()) {
            return new Indexes(); //indexes not supported by DB
        }
        return mirrorDao.getIndexes(tableName, null);
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER)
    @Override
    public void createIndexes(String tableName, Indexes indexes) {
        // a "test" table without indexes triggers a dump instead of index creation
        if (tableName.equalsIgnoreCase("test") && indexes == null) {
            transactionalRunner.runDDL(() -> {
                mirrorDao.dump();
            });
        } else {
            // Each index gets its own runDDL call, so a failure stops the loop with the earlier
            // indexes already created.
            indexes.forEach(index -> {
                transactionalRunner.runDDL(() -> {
                    mirrorDao.createIndex(tableName, index.getName(), index.getColumns());
                });
            });
        }
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER)
    @Override
    public void dropIndexes(String tableName, Indexes indexes) {
        // Each drop is its own runDDL call, so a failure leaves the earlier indexes already
        // dropped.
        indexes.forEach(index -> {
            transactionalRunner.runDDL(() -> {
                mirrorDao.dropIndex(tableName, index.getName());
            });
        });
    }

    @Transactional(
            value = "mirrorTransactionManager",
            // It must be run outside all transactions without exceptions!
            propagation = Propagation.NEVER)
    @Override
    public boolean isColumnWithoutIndex(String tableName, String columnName) {
        // True only when the column exists and no index of the table covers it; an absent column
        // gives false.
        ColumnsFromDb columns = getExistingColumnsInternal(tableName);
        Indexes indexes = getIndexes(tableName).filterIndexesOn(Collections.singletonList(columnName));
        return columns.findByName(columnName) != null && indexes.isEmpty();
    }

    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    @Override
    public TypeConversions convertTypes(MirrorColumns mirrorColumns, DataTypeConverterOptions converterOptions) {
        return mirrorDao.convertTypes(mirrorColumns, converterOptions);
    }

    @Override
    @Transactional(
        value="mirrorTransactionManager",
        propagation = Propagation.NEVER
    )
    public Counts mergeTables(String sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumnsList sysColumnsList, DeleteConfig deleteConfig, ShardConfig shardConfig, MergeConfig mergeConfig) {
        // The merge runs inside logColumnAndDataSizeInCaseOfFailure, so any failure is rethrown as
        // MirrorDatabaseException, with column and data sizes when the dialect can supply them.
        return logColumnAndDataSizeInCaseOfFailure(sourceTable, targetTable, mirrorColumns, () -> mergeTablesInternal(sourceTable, targetTable, mirrorColumns, sysColumnsList, deleteConfig, shardConfig, mergeConfig));
    }

    /**
     * Extends a copy of the requested columns with audit columns, optionally deduplicates the
     * source, then merges one sys_id range at a time and sums the counts. The caller's
     * MirrorColumns is left untouched because only the copy gets the extra columns.
     */
    private Counts mergeTablesInternal(String sourceTable, String targetTable, MirrorColumns mirrorColumns, SysColumnsList sysColumnsList, DeleteConfig deleteConfig, ShardConfig shardConfig, MergeConfig mergeConfig) {
        MirrorColumn createdOnAuditColumn = mirrorAuditColumns.getCreatedOnAuditColumn();
        MirrorColumn deletedOnAuditColumn = mirrorAuditColumns.getDeletedOnAuditColumn();
        MirrorColumn updatedOnAuditColumn = mirrorAuditColumns.getUpdatedOnAuditColumn();

        //table may not have deleted_on column at merge time
        ColumnsFromDb sourceColumns = getExistingColumns(sourceTable);
        // Decides for every range whether deleted rows are merged and whether the deleted-on match
        // condition is used.
        boolean hasDeletedOnColumn = sourceColumns.containsByName(deletedOnAuditColumn.getName());

        MirrorColumns mirrorColumnsCopy = mirrorColumns.getCopy();
        mirrorColumnsCopy.add(createdOnAuditColumn);
        mirrorColumnsCopy.add(updatedOnAuditColumn);
        // Sharded merges also carry the shard name column; soft delete adds deleted-on and, when
        // configured, the flag column named by the optional property.
        if (shardConfig.isSharded()) {
            mirrorColumnsCopy.add(mirrorAuditColumns.getShardNameAuditColumn());
        }
        if (deleteConfig.getDeleteType() == DeleteType.SOFT) {
            mirrorColumnsCopy.add(deletedOnAuditColumn);
            if (deleteConfig.isUseFlagColumn()) {
                String customName = propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.name", "");
                MirrorColumn deletedFlagAuditColumn = MirrorColumn.getDeletedFlagAuditColumn(auditColumnsConfig, customName);
                mirrorColumnsCopy.add(deletedFlagAuditColumn);
            }
        }

        // Deduplication runs once for the whole source table when the DAO asks for it, before any
        // range is merged.
        if (mirrorDao.isDeduplicateMergeSourceBeforeMerge()) {
            taskLogger.log("Deduplicating source table %s.", sourceTable, getClass());
            transactionalRunner.queryCopyOrMerge(() -> mirrorDao.deleteDuplicates(sourceTable, sysColumnsList));
        }

        // Ranges come from the caller's row estimate rather than a count query, unlike
        // updateAllRows.
        List<SysIdRange> sysIdRanges = splitMergeToSysIdRanges(sourceTable, mergeConfig);
        Counts counts = Counts.ZERO;

        for (int i = 0; i < sysIdRanges.size(); i++) {
            SysIdRange sysIdRange = sysIdRanges.get(i);

            if (sysIdRanges.size() > 1) {
                taskLogger.log("Merging batch %d of %d (sys_id range %s).", i + 1, sysIdRanges.size(), sysIdRange, getClass());
            }

            counts = counts.add(mergeTablesInSysIdRange(sourceTable, targetTable, mirrorColumnsCopy, sysColumnsList, deleteConfig, mergeConfig, hasDeletedOnColumn, sysIdRange));
        }

        return counts;
    }

    /**
     * Without ranged merge support the whole table is one range; otherwise an absent estimate uses
     * the unknown-size count, 16 by default. Progress is logged only for more than one batch.
     */
    private List<SysIdRange> splitMergeToSysIdRanges(String sourceTable, MergeConfig mergeConfig) {
        if (!mirrorDao.supportsMergeInSysIdRanges()) {
            return List.of(SysIdRange.ALL);
        }

        Long estimate = mergeConfig.getSourceRowsEstimate().orElse(null);
        List<SysIdRange> sysIdRanges = splitToSysIdRanges(estimate);
        int batchCount = sysIdRanges.size();

        if (batchCount > 1) {
            if (estimate != null) {
                taskLogger.log("Expected approx. %,d records in %s. Merging in %d batches.", estimate, sourceTable, batchCount, getClass());
            } else {
                taskLogger.log("Number of records in %s is unknown. Merging in %d batches.", sourceTable, batchCount, getClass());
            }
        }

        return sysIdRanges;
    }

    /**
     * The unknown-size count is read from its property on each call, defaulting to 16, and passed
     * with the batch size to mergeBatchCount.
     */
    private List<SysIdRange> splitToSysIdRanges(Long rowsEstimate) {
        int countWhenSizeUnknown = propertiesAccessor.getProperty(MERGE_BATCH_COUNT_WHEN_SIZE_UNKNOWN, Integer.class, DEFAULT_MERGE_BATCH_COUNT_WHEN_SIZE_UNKNOWN);
        return SysIdRange.split(mergeBatchCount(rowsEstimate, getMergeBatchSize(), countWhenSizeUnknown));
    }

    private long getMergeBatchSize() {
        return propertiesAccessor.getProperty(MERGE_BATCH_SIZE, Long.class, DEFAULT_MERGE_BATCH_SIZE);
    }

    /**
     * Ceiling division of the estimate by the batch size, clamped to 1..MAX_MERGE_BATCHES.
     * Examples: 12,000,000 rows at 5,000,000 give 3; 0 rows give 0, raised to 1; 2,000,000,000
     * rows at 1,000 give 2,000,000, cut to 256; a null estimate gives countWhenSizeUnknown, also
     * clamped; a batch size of zero or less always gives 1.
     */
    static int mergeBatchCount(Long sourceRowsEstimate, long batchSize, int countWhenSizeUnknown) {
        if (batchSize <= 0) {
            return 1;
        }

        long count = sourceRowsEstimate != null
            ? (sourceRowsEstimate + batchSize - 1) / batchSize
            : countWhenSizeUnknown;

        return (int) Math.max(1, Math.min(MAX_MERGE_BATCHES, count));
    }

    /**
     * Up to three merges per range, each in its own queryCopyOrMerge call: deleted rows for hard
     * delete, then regular rows, then soft-delete markers. Counts accumulate across them and are
     * finally adjusted for soft deletes.
     */
    private Counts mergeTablesInSysIdRange(String sourceTable, String targetTable, MirrorColumns mirrorColumnsCopy, SysColumnsList sysColumnsList, DeleteConfig deleteConfig, MergeConfig mergeConfig, boolean hasDeletedOnColumn, SysIdRange sysIdRange) {
        MirrorColumn createdOnAuditColumn = mirrorAuditColumns.getCreatedOnAuditColumn();
        MirrorColumn deletedOnAuditColumn = mirrorAuditColumns.getDeletedOnAuditColumn();

        Counts counts = Counts.ZERO;

        // Hard-delete propagation needs deletes permitted, the HARD type and a source with
        // deleted-on; rows with deleted-on set drive mergeDeleted.
        if (deleteConfig.isDeletePermitted() && deleteConfig.getDeleteType() == DeleteType.HARD && hasDeletedOnColumn) {
            taskLogger.log("Merging deleted records.", getClass());
            Conditions conditions = Conditions.of(new Condition(deletedOnAuditColumn.getName(), Operator.IS_NOT_NULL));

            counts = counts.add(transactionalRunner.queryCopyOrMerge(() -> mirrorDao.mergeDeleted(sourceTable, targetTable, sysColumnsList, conditions, sysIdRange)));
        }

        // created-on is left out of the updated columns, so matched rows keep their first insert
        // time; when the source has deleted-on, only rows where it is NULL match.
        Set<MirrorColumn> mirrorColumnsNotToUpdate = Sets.newHashSet(createdOnAuditColumn);
        Conditions matchedConditions = hasDeletedOnColumn
                ? Conditions.of(new Condition(deletedOnAuditColumn.getName(), Operator.IS_NULL))
                : Conditions.of();
        // The merge type combines whether values are compared and whether inserts are allowed.
        MirrorDao.MergeType mergeType = MirrorDao.MergeType.from(mergeConfig.isCheckUpdatedValues(), mergeConfig.isInsertAllowed());

        taskLogger.log("Merging records.", getClass());

        counts = counts.add(transactionalRunner.queryCopyOrMerge(() -> mirrorDao.mergeTables(
                sourceTable,
                targetTable,
                mirrorColumnsCopy,
                mirrorColumnsNotToUpdate,
                sysColumnsList,
                matchedConditions,
                mergeType,
                cachedColumns(targetTable),
                sysIdRange
        )));

        if (deleteConfig.isDeletePermitted() && deleteConfig.getDeleteType() == DeleteType.SOFT) {
            taskLogger.log("Soft deleting records in %s.", targetTable, getClass());
            // Every column except deleted-on, and the flag column when used, is excluded from the
            // update, so this UPDATE-only merge changes only the deletion markers of rows matching
            // deleted-on IS NOT NULL.
            Set<MirrorColumn> mirrorColumnsNotToUpdateSoftDelete = Sets.newHashSet(mirrorColumnsCopy);
            mirrorColumnsNotToUpdateSoftDelete.remove(deletedOnAuditColumn);
            if (deleteConfig.isUseFlagColumn()) {
                mirrorColumnsNotToUpdateSoftDelete.removeIf(mirrorColumn -> mirrorColumn.getAuditColumn() == MirrorColumn.AuditColumn.DELETED_FLAG);
            }
            Conditions matchedConditionsSoftDelete = Conditions.of(new Condition(deletedOnAuditColumn.getName(), Operator.IS_NOT_NULL));

            Counts countsSoftDelete = transactionalRunner.queryCopyOrMerge(() -> mirrorDao.mergeTables(
                    sourceTable,
                    targetTable,
                    mirrorColumnsCopy,
                    mirrorColumnsNotToUpdateSoftDelete,
                    sysColumnsList,
                    matchedConditionsSoftDelete,
                    MirrorDao.MergeType.UPDATE,
                    cachedColumns(targetTable),
                    sysIdRange
            ));

            long softDeletedCount = countsSoftDelete.getUpdatedCount();
            taskLogger.log("Soft deleted records count: %,d.", softDeletedCount, getClass());

            // Rows soft-deleted here move from updated to deleted, and updated never goes below
            // zero. Example: 100 updated and 30 soft-deleted become 70 updated and 30 more
            // deleted.
            counts = new Counts(
                counts.getInsertedCount(),
                //soft deleting records one over another counts records as updated
                Math.max(0, counts.getUpdatedCount() - softDeletedCount),
                counts.getDeletedCount() + softDeletedCount);
        }

        return counts;
    }

    @Override
    public void deleteDuplicates(String table, SysColumnsList sysColumnsList) {
        transactionalRunner.queryInTransaction(() -> mirrorDao.deleteDuplicates(table, sysColumnsList));
    }

    @Override
    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    public boolean hasDuplicates(String table, SysColumnsList sysColumnsList) {
        return transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.hasDuplicates(table, sysColumnsList));
    }

    @Override
    public CopyFromTableToTable copyFromTableToTable(
            String sourceTable,
            String targetTable,
            MirrorColumns mirrorColumns,
            Conditions conditions,
            List<String> orderByColumnNames,
            DeleteConfig deleteConfig,
            boolean useBatching,
            boolean useSharding
    ) {
        // Audit columns are added according to the delete config, plus the shard name column when
        // sharding; this list serves both the prepared copy and the failure diagnostics.
        MirrorColumns mirrorColumnsEnhanced = auditColumnsEnhancer.enhance(mirrorColumns, deleteConfig);

        if (useSharding) {
            mirrorColumnsEnhanced.add(mirrorAuditColumns.getShardNameAuditColumn());
        }

        // Returns a stateful copier: nothing is copied until executedNextBatch, which prepares the
        // reusable copy on the first call and then copies one batch per call, offset by the rows
        // done so far.
        return new CopyFromTableToTable() {
            private final AtomicLong processedTotal = new AtomicLong(0L);
            private final AtomicBoolean finished = new AtomicBoolean(false);
            private CopyFromTableToTableReusable reusable;

            @Override
            public boolean isFinished() {
                return finished.get();
            }

            @Override
            public long executedNextBatch() {
                // processedTotal is 0 only before any row has been copied, so preparation happens
                // then; getBatchSize reads reusable and so needs at least one executedNextBatch
                // call first.
                if (processedTotal.get() == 0) {
                    taskLogger.logDebug("Copying data from %s to %s.", sourceTable, targetTable, getClass());
                    reusable = mirrorDao.prepareReusableCopyFromTableToTable(
                            sourceTable,
                            targetTable,
                            mirrorColumnsEnhanced,
                            conditions,
                            orderByColumnNames,
                            useBatching,
                            cachedColumns(targetTable)
                    );
                }

                // Each batch runs in its own transaction inside the size-diagnostics wrapper, and
                // processedTotal serves as the offset passed to the DAO.
                long processedBatch = logColumnAndDataSizeInCaseOfFailure(sourceTable, targetTable, mirrorColumnsEnhanced, () -> transactionalRunner.queryInTransaction(() -> mirrorDao.copyFromTableToTable(reusable, processedTotal.get())));
                processedTotal.addAndGet(processedBatch);
                // Copying stops on an empty batch, or after any single call when batching is off.
                // Example: batches of 1,000, 1,000, 250 and 0 finish on the fourth call with 2,250
                // processed.
                finished.set(processedBatch == 0 || !useBatching);

                if (logger.isDebugEnabled()) {
                    taskLogger.logDebug("Records processed: %d.", processedTotal.get(), getClass());
                }
                if (finished.get()) {
                    taskLogger.logDebug("Finished. Records processed: %d.", processedTotal.get(), getClass());
                }

                return processedBatch;
            }

            @Override
            public void executeAllBatches() {
                // Loops until finished; with batching on, the last call is the one returning 0.
                while (!finished.get()) {
                    executedNextBatch();
                }
            }

            @Override
            public Long getProcessedCount() {
                return processedTotal.get();
            }

            @Override
            public Optional<Integer> getBatchSize() {
                return reusable.getBatchSize();
            }
        };
    }

    /**
     * Runs the callback and turns any exception into a MirrorDatabaseException. When the DAO
     * supports max column lengths, the source's longest values per column and the target's column
     * definitions go to failingRecordLogger, which builds the exception to throw. When it does
     * not, throw e lands in the inner catch, which logs the sizes failure with that stack trace,
     * and the original is wrapped with its message.
     */
    private <T> T logColumnAndDataSizeInCaseOfFailure(String sourceTable, String targetTable, MirrorColumns mirrorColumns, Supplier<T> callback) {
        try {
            return callback.get();
        } catch (Exception e) {
            MirrorDatabaseException toRethrow = null;
            try {
                if (!mirrorDao.supportsMaxColumnLengthsOperation()) {
                    throw e;
                }

                // These lookups can fail themselves; any such failure is logged and the original
                // exception is still wrapped and thrown.
                Map<String, Integer> maxColumnLengths = transactionalRunner.queryInTransaction(() -> mirrorDao.maxColumnLengths(sourceTable, mirrorColumns));
                ColumnsFromDb targetTableColumns = getExistingColumnsInternal(targetTable);

                toRethrow = failingRecordLogger.logColumnAndDataSizeInCaseOfFailure(e, targetTableColumns, maxColumnLengths);
            } catch (Exception e2) {
                taskLogger.log("Failed to log data/column sizes.", this.getClass());
                taskLogger.logStackTrace(e2);
            }

            if (toRethrow != null) {
                throw toRethrow;
            } else {
                throw new MirrorDatabaseException(e.getMessage(), e);
            }
        }
    }

    /**
     * Reads how the flag column's true and false values are represented, defaulting to BOOLEAN, on
     * every call.
     */
    private DeleteConfig.DeleteFlagColumnValue getDeleteFlagValue() {
        return propertiesAccessor.getProperty("lordeTia.replication.delete.flagColumn.value", DeleteConfig.DeleteFlagColumnValue.class, DeleteConfig.DeleteFlagColumnValue.BOOLEAN);
    }

    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    @Override
    public DatabaseType getDatabaseType() {
        // The type comes from the required mirrorDbContext.dbCode property, so a missing property
        // fails here with Spring's IllegalStateException.
        return DatabaseType.getByCode(environment.getRequiredProperty("mirrorDbContext.dbCode"));
    }

    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    @Override
    public void copyIntoFromSingleFile(String sourceFile, String targetTable, CopyIntoColumns copyIntoColumns) {
        // Retry wraps the whole copy, so prepareAdditionalColumns runs again on each attempt and
        // every attempt stamps a fresh created-on and updated-on.
        retry.run(() -> {
            transactionalRunner.runCopyOrMerge(() -> {
                mirrorDao.copyIntoFromSingleFile(sourceFile, targetTable, copyIntoColumns, prepareAdditionalColumns(), mirrorDbConfiguration.getStorageAuthenticationDetails());
            });
        }, CopyIntoContext.DEFAULT);
    }

    @Transactional(
        value = "mirrorTransactionManager",
        propagation = Propagation.SUPPORTS
    )
    @Override
    public void copyIntoFromMultipleFiles(String sourceFilePrefix, String targetTable, CopyIntoColumns copyIntoColumns) {
        // Same as the single-file copy but given a file prefix; audit dates are again taken per
        // attempt.
        retry.run(() -> {
            transactionalRunner.runCopyOrMerge(() -> {
                mirrorDao.copyIntoFromMultipleFiles(sourceFilePrefix, targetTable, copyIntoColumns, prepareAdditionalColumns(), mirrorDbConfiguration.getStorageAuthenticationDetails());
            });
        }, CopyIntoContext.DEFAULT);
    }

    @Transactional(value = "mirrorTransactionManager", readOnly = true)
    @Override
    public List<TableNameAndSize> getTableSizes(List<String> tableNames) {
        return mirrorDao.getTableSizes(tableNames);
    }

    @Transactional(
        value = "mirrorTransactionManager",
        readOnly = true
    )
    @Override
    public Optional<Timestamp> getNewestUpdatedOn(String tableName, ConditionGroup filterConditions) {
        // The column name comes from the audit config through
        // MirrorColumn.getUpdatedOnAuditColumn.
        String updatedOnColumn = MirrorColumn.getUpdatedOnAuditColumn(auditColumnsConfig).getName();

        // Fetches one row ordered by updated-on descending, projecting only that column; an absent
        // table gives an empty page.
        Page<Map<String, Object>> result = getTableDataInternal(tableName, LordeTiaFilter.createDescendingOrderedBy(new PageInfo(1, 1), updatedOnColumn), Collections.singletonList(updatedOnColumn), filterConditions);

        // A value that is not a Timestamp, null included, yields an empty Optional.
        return result.getItems().stream().map(row -> row.get(updatedOnColumn))
            .filter(Timestamp.class::isInstance)
            .map(Timestamp.class::cast)
            .findFirst();
    }

    /**
     * created-on and updated-on get the same date object, keyed by the configured column names;
     * Guava's ImmutableMap.of rejects a null date and throws if both names are configured the
     * same.
     */
    private ImmutableMap<String, Object> prepareAdditionalColumns() {
        Object date = currentDateProvider.getCurrentDateAsDate();
        Object createdOn = date;
        Object updatedOn = date;
        return ImmutableMap.of(
            auditColumnsConfig.getCreatedOnColumnName(), createdOn,
            auditColumnsConfig.getUpdatedOnColumnName(), updatedOn
        );
    }

    /**
     * Column lists come from the table cache; the supplier, run in a read-only transaction, reads
     * them from the DAO when the cache calls it.
     */
    private ColumnsFromDb getExistingColumnsInternal(String tableName) {
        return mirrorDbTableCache.getColumns(tableName, () -> {
            return transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.getExistingColumns(tableName));
        });
    }

    /**
     * Returns a lazy supplier, so columns are read through the cache only when the DAO calls get.
     */
    private Supplier<ColumnsFromDb> cachedColumns(String tableName) {
        return () -> getExistingColumnsInternal(tableName);
    }

    /**
     * A null name or an absent table counts as 0 rows without querying.
     */
    private Long getNumberOfRowsInternal(String tableName, Conditions conditions) {
        if (tableName != null && tableExistsInternal(tableName)) {
            return transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.getNumberOfRows(tableName, conditions, cachedColumns(tableName)));
        }
        return 0L;
    }

    @Transactional(
        value = "mirrorTransactionManager",
        // It must be run outside all transactions without exceptions!
        propagation = Propagation.NEVER
    )
    @Override
    public void dump() {
        transactionalRunner.runDDL(() -> {
            mirrorDao.dump();
        });
    }

    /**
     * Existence is answered by the table cache, with a read-only DAO query supplied for it to
     * call.
     */
    private boolean tableExistsInternal(String tableName) {
        return mirrorDbTableCache.exists(tableName, () -> transactionalRunner.queryInReadOnlyTransaction(() -> mirrorDao.tableExists(tableName)));
    }

    /**
     * Page variant shared by getTableData and getNewestUpdatedOn; an absent table gives an empty
     * page with the filter's page info, or page 1 of size 1 when none is set.
     */
    private Page<Map<String, Object>> getTableDataInternal(String tableName, LordeTiaFilter filter, List<String> projectionColumns, ConditionGroup conditions) {
        if (tableExistsInternal(tableName)) {
            return mirrorDao.getTableDataPage(tableName, filter, projectionColumns, conditions, cachedColumns(tableName));
        }

        PageInfo pageInfo = filter.getPageInfo();
        if (pageInfo == null) {
            pageInfo = new PageInfo(1, 1);
        }
        return new PageImpl<>(new PaginationList<>(Collections.emptyList(), 0), pageInfo);
    }
}
