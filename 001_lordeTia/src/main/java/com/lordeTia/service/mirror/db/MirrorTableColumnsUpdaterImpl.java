/*
 * Works out which synchronized columns really need altering in a mirror database, then applies the
 * schema changes to each mirror table of a synchronization. willChangeInMirrorDb returns an empty
 * set unless the mirror is a database holding at least one of the sync's mirror tables. Otherwise
 * it collects every column reported as updated, but drops length changes whose converted mirror
 * type string stays the same. updateMirrorTableSchema handles each mirror table in turn: it checks
 * the columns to drop, adds and removes columns, recreates or updates the changed columns, and
 * then refreshes indexes. getUpdatedColumns supplies the changed columns, minus those passed in as
 * not reflected to the database.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowColumnEntity;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowObjectEntity;
import com.lordeTia.domain.snow.tableMetaData.PrefixedTableName;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.mirrordb.DatabaseServiceLogger;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.mirror.dialect.dataType.ColumnMappings;
import com.lordeTia.service.mirror.dialect.dataType.DataTypeConverterOptions;
import com.lordeTia.service.mirror.dialect.dataType.MirrorDataType;
import com.lordeTia.service.mirror.dialect.dataType.PerSyncDataTypeConverter;
import com.lordeTia.service.mirror.dialect.dataType.SnowDataType;
import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescriptions;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumn;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.service.synchronization.schemaUpdate.Updates;
import com.lordeTia.service.synchronization.schemaUpdate.changeDescription.LengthChangeDescription;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.util.MirrorColumnUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MirrorTableColumnsUpdaterImpl implements MirrorColumnsUpdater {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private MirrorColumnUtils mirrorColumnUtils;

    @Autowired
    private MirrorIndexUpdater mirrorIndexUpdater;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    @Autowired
    private PerSyncDataTypeConverter dataTypeConverter;

    @Autowired
    private MirrorTableAssertions mirrorTableAssertions;

    @Override
    public ChangedColumns willChangeInMirrorDb(SynchronizationEntity sync, SyncSnapshot oldSync, ColumnChangesPerTable changes) {

        // The lookup uses the sync's priority mirror database id, so the table-existence checks
        // below run against that database.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId());
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();

        ChangedColumns changedColumns = new ChangedColumns();
        if (!DatabaseType.isDatabase(mirrorDatabaseService.getDatabaseType())) { //Changed columns detection is applicable only for databases
            return changedColumns;
        }

        // Only whether the count is zero matters: one existing mirror table is enough to go on to
        // column detection.
        int existingTablesCount = 0;
        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) { // Check if there is a mirror table/s in a mirror db to alter
            if (mirrorDatabaseService.tableExists(mirrorTable.getName())) {
                existingTablesCount++;
            }
        }
        if (existingTablesCount == 0) { // no mirror table matched / no mirror table exists --> no columns changed in DB
            return changedColumns;
        }

        TableMetaDataList tablesMetaData = sync.getSnowObject().getTablesMetaData();
        for (TableMetaData tableMetaData : tablesMetaData) {
            for (SnowColumnEntity col : tableMetaData.getColumnsToSync()) {
                // Name plus sys id form the key used for both the contains check and
                // getChangeDescriptions, so a match depends on how ChangedColumn compares these
                // two values.
                ChangedColumn changedColumn = new ChangedColumn(col.getName(), col.getSysId());
                PrefixedTableName prefixedTableName = tableMetaData.getPrefixedName();
                // An entry is expected for every prefixed table in the metadata, because the
                // result of changes.get is dereferenced directly.
                if (changes.get(prefixedTableName).getColumnsUpdated().getColumns().contains(changedColumn)) {
                    ChangeDescriptions changeDescriptions = changes.get(prefixedTableName).getColumnsUpdated().getChangeDescriptions(changedColumn);
                    boolean columnChanged = true;
                    // A length change is judged by the converted mirror types, not by the raw snow
                    // lengths. If the old and new lengths convert to the same type string, the
                    // column is not reported. Any other change type keeps columnChanged true.
                    if (changeDescriptions.containsChangeOfType(LengthChangeDescription.class)) { // special handling for length
                        MirrorDataType newType = dataTypeConverter.convert(new SnowDataType(col.getType(), col.getLength(), col.isArrayType()), col.getName(), col.getTypeMappingAsString(), sync);
                        // The old column comes from the snapshot taken before the change, looked
                        // up by name within the same prefixed table.
                        SnowColumnEntity oldCol = oldSync.getColumnsToSyncPerTable().get(prefixedTableName).findByName(col.getName());
                        MirrorDataType oldType = null;
                        if (oldCol != null) {
                            oldType = dataTypeConverter.convert(new SnowDataType(oldCol.getType(), oldCol.getLength(), oldCol.isArrayType()), oldCol.getName(), oldCol.getTypeMappingAsString(), sync);
                        }
                        // If the column did not exist in the old snapshot, oldType stays null and
                        // the column counts as unchanged even though its length changed.
                        columnChanged = oldType != null && !newType.toString().equals(oldType.toString());
                    }
                    if (columnChanged) {
                        changedColumns.add(new ChangedColumn(col.getName(), col.getSysId()));
                    }
                }
            }
        }
        return changedColumns;
    }

    @Override
    public void updateMirrorTableSchema(SynchronizationEntity sync, AbstractSncObject sncObject, Changes changes, boolean hasNonUpdatableChange, ChangedColumns updatesNotReflectedToDb, IndexReplicationFeatureState indexReplicationFeatureState) {

        // This lookup uses getMirrorDbId, while willChangeInMirrorDb uses the priority mirror
        // database id.
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId()).getMirrorDatabaseService();

        for (MirrorTableEntity mirrorTable : sync.getMirrorTables()) {

            Long syncId = sync.getEntityId();

            ColumnMappings columnMappings = sync.getColumnMappings();
            // The updated columns depend only on changes, sync and updatesNotReflectedToDb, so
            // every iteration computes the same set.
            MirrorColumns updatedColumns = getUpdatedColumns(changes, sync, updatesNotReflectedToDb);
            // Missing and excess columns are computed per mirror table name, so different tables
            // can get different add/remove sets.
            MirrorColumnsDiff diff = mirrorColumnUtils.getColumnsDifferences(mirrorTable.getName(), sync);

            // The same converter options, built from the sync's Synapse index type settings, are
            // passed to the add/remove, recreate and update calls.
            DataTypeConverterOptions converterOptions = DataTypeConverterOptions.of(synapseIndexTypeSettings.get(sync));

            DatabaseServiceLogger.logAddOrRemoveColumns(logger, syncId, sync.getName(), mirrorTable.getName(), diff, updatedColumns);

            MirrorTableAssertions.SyncInfo syncInfo = MirrorTableAssertions.SyncInfo.from(sync);
            // The check runs before any column is dropped; the success callback does nothing.
            mirrorTableAssertions.verifyColumnsToDrop(diff.excessColumns(), () -> {/*success*/}, syncInfo);

            // Adding and removing columns comes first, so the recreate or update below works on
            // the table's final set of columns.
            mirrorDatabaseService.addOrRemoveColumns(mirrorTable.getName(), diff.missingColumns(), diff.excessColumns(), converterOptions);

            // A non-updatable change means the columns are recreated, which also needs the
            // reference field type and column mappings; otherwise they are altered in place.
            if (hasNonUpdatableChange) {
                // The log line is written even when no columns changed, while ifNotEmpty skips the
                // database call in that case.
                logger.info("[SyncId={}], [SyncName={}] Recreating columns in mirror table '{}': {}.", syncId, sync.getName(), mirrorTable, String.join(", ", updatedColumns.getColumnNames()));
                updatedColumns.ifNotEmpty(it -> mirrorDatabaseService.recreateColumns(mirrorTable.getName(), it, sync.getReferenceFieldType(), columnMappings, converterOptions));
            } else {
                logger.info("[SyncId={}], [SyncName={}] Updating columns in mirror table '{}': {}.", syncId, sync.getName(), mirrorTable, String.join(", ", updatedColumns.getColumnNames()));
                updatedColumns.ifNotEmpty(it -> mirrorDatabaseService.updateColumns(mirrorTable.getName(), it, converterOptions));
            }

            // Indexes are refreshed last, after every column change for this table is in place.
            mirrorIndexUpdater.updateTable(sync, mirrorTable.getName(), indexReplicationFeatureState);
        }
    }

    /**
     * For each table, updatesNotReflectedToDb is subtracted from the updated columns, and the
     * remaining sys ids select entities from that table's columns to sync; the results of all
     * tables are merged and then converted. Example: a table reporting updates to A and B, with B
     * in updatesNotReflectedToDb, contributes only A.
     */
    private MirrorColumns getUpdatedColumns(Changes changes, SynchronizationEntity sync, ChangedColumns updatesNotReflectedToDb) {
        SnowObjectEntity snowObject = sync.getSnowObject();
        TableMetaDataList tablesMetaData = snowObject.getTablesMetaData();
        SnowColumnEntityList columnsUpdatedInSN = new SnowColumnEntityList();
        for (TableMetaData tableMetaData : tablesMetaData) {

            SingleTableChanges singleTableChanges = changes.getColumnChangesPerTable().get(tableMetaData.getPrefixedName());
            Updates updatedColumns = singleTableChanges.getColumnsUpdated().subtract(updatesNotReflectedToDb);

            columnsUpdatedInSN.addAll(tableMetaData.getColumnsToSync().findBySysIds(updatedColumns.getSysIds()));
        }
        return mirrorColumnUtils.convertToMirrorColumns(sync, columnsUpdatedInSN);
    }


}
