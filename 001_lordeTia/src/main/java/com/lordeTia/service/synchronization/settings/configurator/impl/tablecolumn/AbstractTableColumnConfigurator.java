/*
 * Reconciles the stored column lists of a sync with the sys_ids chosen for syncing and for
 * excluding, using latestColumnsDB as the current source of column definitions. configure makes
 * two passes, one per list. Each pass adds missing columns, refreshes changed ones when the
 * detector allows it, sets their column mappings, and then removes stored columns whose sys_id is
 * no longer requested. The sync pass numbers new columns through ColumnOrderForExistingSync, while
 * the exclude pass gets null orders from ColumnOrderNoop. Subclasses choose whether sys_id is
 * forced into the sync list, whether synced columns may be removed, and which entity types they
 * support.
 */
package com.lordeTia.service.synchronization.settings.configurator.impl.tablecolumn;

import com.lordeTia.domain.snow.DataFormat;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.settings.configurator.InvalidSyncConfigurationException;
import com.lordeTia.service.synchronization.settings.configurator.SyncInfo;
import com.lordeTia.service.synchronization.settings.configurator.TableColumnConfigurator;
import com.lordeTia.util.collections.LinkedListStringStringList;
import com.lordeTia.util.collections.StringList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractTableColumnConfigurator implements TableColumnConfigurator {

    private static final Logger logger = LoggerFactory.getLogger(AbstractTableColumnConfigurator.class);

    /**
     * When true, configure ends by making sure a sys_id column is in the sync list and not in the
     * exclude list.
     */
    private final boolean alwaysAddSysIdColumn;
    /**
     * When false, configure throws if any stored synced column would be removed; the exclude list
     * is not guarded by this flag.
     */
    private final boolean allowDelete;

    public AbstractTableColumnConfigurator(boolean alwaysAddSysIdColumn, boolean allowDelete) {
        this.alwaysAddSysIdColumn = alwaysAddSysIdColumn;
        this.allowDelete = allowDelete;
    }

    @Override
    public void configure(SnowColumnEntityListWrapper columnsToSyncDB, SnowColumnEntityListWrapper columnsToExcludeDB,
        SnowColumnEntityListWrapper latestColumnsDB, StringList columnsSysIdsToSync, StringList columnsSysIdsToExclude,
        ColumnMappings columnMappings, ChangesDetectorFeatures changesDetectorFeatures,
        DataFormat dataFormat, SyncInfo syncInfo) {

        // A sync with no stored columns counts as new, and addOrUpdate then only reads existing
        // mapping orders and never assigns fresh ones.
        var isNewSync = columnsToSyncDB.isEmpty();
        // Built before the first addOrUpdate, so its counter starts from the stored columns as
        // they were, not counting the ones about to be added.
        var columnOrder = new ColumnOrderForExistingSync(columnsToSyncDB, columnMappings);

        var notInsertedSysId = new LinkedListStringStringList();

        // Add or update all columns that should be part of the sync to DB:
        addOrUpdate(columnsSysIdsToSync, columnsToSyncDB, latestColumnsDB, notInsertedSysId,
            columnMappings, changesDetectorFeatures, columnOrder, isNewSync);

        // Remove columns from DB which should be no longer part of the sync:
        var sysIdsToRemove = columnsToSyncDB.getSysIds().subtract(columnsSysIdsToSync);
        // Checked after the additions above but before any removal, so when deletion is forbidden
        // no column is removed, while columns already added to columnsToSyncDB stay there when the
        // exception is thrown.
        InvalidSyncConfigurationException.throwIf(!allowDelete && !sysIdsToRemove.isEmpty(),
            "Deletion of columns is not allowed.");
        removeColumns(sysIdsToRemove, columnsToSyncDB, syncInfo);

        logNotInsertedColumns(notInsertedSysId);
        // A fresh list, so the final warning reports only sys_ids missing during the exclude pass.
        notInsertedSysId = new LinkedListStringStringList();

        // Add or update all columns that should be excluded to DB:
        addOrUpdate(columnsSysIdsToExclude, columnsToExcludeDB, latestColumnsDB, notInsertedSysId,
            columnMappings, changesDetectorFeatures, new ColumnOrderNoop(), isNewSync);

        // Remove columns from DB which should be no longer excluded:
        sysIdsToRemove = columnsToExcludeDB.getSysIds().subtract(columnsSysIdsToExclude);
        // Excluded columns may always be removed, since allowDelete is checked only for the sync
        // list.
        removeColumns(sysIdsToRemove, columnsToExcludeDB, syncInfo);

        // If needed add sys_ID column into columns that should be synced to DB:
        if (alwaysAddSysIdColumn) {
            // Runs after both passes, so a sys_id column dropped from the requested sync list is
            // put back even though removeColumns took it out above.
            var sysIdColumn = columnsToSyncDB.findByName("sys_id");
            if (sysIdColumn == null) {
                sysIdColumn = latestColumnsDB.findByName("sys_id");
                if (sysIdColumn != null) {
                    // The instance from latestColumnsDB is added as it is, and no column mapping
                    // is set on it here, unlike columns added through addOrUpdate.
                    columnsToSyncDB.add(sysIdColumn);
                    logger.warn("Added {} column to columns selected for synchronization. This column is mandatory.",
                        sysIdColumn.getName());
                } else {
                    logger.warn("No {} column found!", "sys_id");
                }
            }

            // Keeps the same column from being both synced and excluded.
            var sysIdColumnToExclude = columnsToExcludeDB.findByName("sys_id");
            if (sysIdColumnToExclude != null) {
                columnsToExcludeDB.remove(sysIdColumnToExclude);
            }
        }

        // Reports only the exclude pass; the sync pass was logged earlier.
        logNotInsertedColumns(notInsertedSysId);
    }

    /**
     * Removes each stored column whose sys_id is listed; sys_ids with no stored column are skipped
     * silently, and indexes are deleted before the entity leaves the list.
     */
    private void removeColumns(StringList sysIdsToRemove, SnowColumnEntityListWrapper columnsDB, SyncInfo syncInfo) {
        for (var sysId : sysIdsToRemove) {
            var snowColumnEntity = columnsDB.findBySysId(sysId);
            if (snowColumnEntity != null) {
                logger.info("{} Removing a column from columns: {}", syncInfo, snowColumnEntity);
                snowColumnEntity.deleteIndexes();
                columnsDB.remove(snowColumnEntity);
            }
        }
    }

    /**
     * Brings columnsDB in line with sysIdsToPersist one sys_id at a time: an unstored sys_id is
     * built from latestColumnsDB, or recorded in notInsertedSysId when latestColumnsDB lacks it.
     * Every column that ends up present then gets type, name and order mappings for itself and its
     * dv_ counterpart.
     */
    private void addOrUpdate(StringList sysIdsToPersist, SnowColumnEntityListWrapper columnsDB, SnowColumnEntityListWrapper latestColumnsDB,
        StringList notInsertedSysId, ColumnMappings columnMappings, ChangesDetectorFeatures changesDetectorFeatures, ColumnOrder columnOrder, boolean isNewSync) {

        for (var columnSysId : sysIdsToPersist) {
            var added = false;
            var column = columnsDB.findBySysId(columnSysId);
            if (column == null) {
                // Lets add new column
                var latestColumn = latestColumnsDB.findBySysId(columnSysId);
                if (latestColumn != null) {
                    logger.debug("Adding a column to a list of columns: {}", latestColumn);
                    column = latestColumn.newFromThisIndexesIgnoring();
                    columnsDB.add(column);
                    added = true;
                } else {
                    notInsertedSysId.add(columnSysId);
                }
            } else if (changesDetectorFeatures.checkUpdatedColumns()) {
                // Lets update some properties of stored column
                var latestColumn = latestColumnsDB.findBySysId(columnSysId);
                // Only these five properties are copied, and only when equalsIndexesIgnoring
                // reports a difference; a column missing from latestColumnsDB keeps its stored
                // values.
                if (latestColumn != null && !column.equalsIndexesIgnoring(latestColumn)) {
                    column.setArrayType(latestColumn.isArrayType());
                    column.setName(latestColumn.getName());
                    column.setIsReferenceColumn(latestColumn.isReferenceColumn());
                    column.setLength(latestColumn.getLength());
                    column.setType(latestColumn.getType());
                }
            }

            if (column != null) {
                // New numbers are assigned only for a column just added to an existing sync;
                // otherwise the current mapping order is read and may be null. Example: if
                // columnsDB.nextOrder() gave 5 and reference column u_ref has no mapping orders,
                // u_ref gets 5 and dv_u_ref gets 6.
                var order = !isNewSync && added ? columnOrder.getOrderOrAssignNew(column) : columnOrder.getOrder(column);
                var dvOrder = !isNewSync && added ? columnOrder.getDvOrderOrAssignNew(column) : columnOrder.getDvOrder(column);

                column.setColumnMappingFrom(
                    columnMappings.getType(column.getName()),
                    columnMappings.getName(column.getName()),
                    order);

                // Set for every column; for a non-reference column the sync pass passes a null
                // dvOrder.
                column.setColumnMappingDisplayValueFrom(
                    columnMappings.getType("dv_" + column.getName()),
                    columnMappings.getName("dv_" + column.getName()),
                    dvOrder);
            }
        }
    }

    /**
     * Logs the collected sys_ids as one CSV line, and nothing when the list is empty.
     */
    private void logNotInsertedColumns(StringList notInsertedSysIds) {
        if (!notInsertedSysIds.isEmpty()) {
            logger.warn("Some of the columns were ignored because they were not found in ServiceNow: {}", notInsertedSysIds.toCsv());
        }
    }
}
