/*
 * Finds added and removed indexes per table by subtracting two index lists from each other in both
 * directions. One overload compares the indexes loaded from ServiceNow for a table and its parent
 * tables against the indexes stored with the table's latest columns in the configuration database.
 * The other compares two column snapshots that are keyed by table. Both overloads return an empty
 * result without doing any work when the indexes feature is disabled. Results are keyed by
 * prefixed table name or by the snapshot's own key, and each entry pairs the added indexes with
 * the removed ones.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.domain.snow.tableMetaData.TableMetaData;
import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.dto.snc.Indexes;
import com.lordeTia.service.index.RemoteIndexLoader;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChanges;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangesPerTable;
import com.lordeTia.service.synchronization.task.SncObjectParent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SubtractingIndexChangeDetector implements IndexChangeDetector {

    @Autowired
    private RemoteIndexLoader remoteIndexLoader;

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private SncObjectParent sncObjectParent;


    /**
     * Compares remote indexes with stored ones for every table in the list. An entry is put for
     * each table even when both differences are empty.
     */
    @Override
    public IndexChangesPerTable getChanges(
            TableMetaDataList tableMetaDataList,
            AbstractSncObject sncObject,
            ChangesDetectorFeatures changesDetectorFeatures
    ) {
        IndexChangesPerTable indexChangesPerTable = new IndexChangesPerTable();

        if (!changesDetectorFeatures.indexesEnabled()) {
            taskLogger.logDebug("Not finding out changes in indexes because this feature is disabled.", getClass());
            return indexChangesPerTable;
        }

        // The remote side goes through getIndexesFromSN, so indexes on columns the table lacks are
        // dropped before comparing. Without that filter, those indexes would show up as additions
        // on every run.
        for (var tableMetaData : tableMetaDataList) {
            taskLogger.log("Loading indexes from ServiceNow for %s.", tableMetaData.getName(), getClass());
            // Fetch indexes from ServiceNow for the table and its parents
            Indexes indexesSN = getIndexesFromSN(sncObject, tableMetaData);
            taskLogger.logDebug("Indexes:", getClass());
            logDebugIndexes("Index: %s", indexesSN);
            taskLogger.log("Got indexes from ServiceNow. Count = %d.", indexesSN.size(), getClass());

            // Fetch indexes from the configuration database for the table
            taskLogger.log("Loading indexes from configuration database.", getClass());
            Indexes indexesDB = tableMetaData
                    .getLatestColumns()
                    .getIndexes()
                    .toDtoList();
            taskLogger.logDebug("Indexes:", getClass());
            logDebugIndexes("Index: %s", indexesDB);
            taskLogger.log("Got indexes from configuration database. Count = %d.", indexesDB.size(), getClass());

            // Find out differences
            taskLogger.logDebug("Finding out differences.", getClass());
            taskLogger.logDebug("Indexes configuration database (%,d): %s", indexesDB.size(), indexesDB, getClass());
            taskLogger.logDebug("Indexes ServiceNow (%,d): %s", indexesSN.size(), indexesSN, getClass());
            // ServiceNow is the target state: indexes it has beyond the database count as added,
            // and database indexes it lacks count as removed.
            var addedIndexes = indexesSN.subtract(indexesDB);
            var removedIndexes = indexesDB.subtract(indexesSN);

            // Update indexes per table
            indexChangesPerTable.put(
                    tableMetaData.getPrefixedName(),
                    new IndexChanges(addedIndexes, removedIndexes)
            );
        }

        return indexChangesPerTable;
    }

    /**
     * Gathers indexes for the table and all names returned as its parents, using the table prefix.
     * It then keeps only the indexes whose columns appear among the columns sncObject reports for
     * this table.
     */
    private Indexes getIndexesFromSN(AbstractSncObject sncObject, TableMetaData tableMetaData) {
        var namesIncludingParents = sncObjectParent.getTableNamesIncludingParents(
                sncObject,
                tableMetaData.getName()
        );
        var indexesSN = remoteIndexLoader.getIndexes(namesIncludingParents, tableMetaData.getPrefix());

        // Keep only the indexes whose columns exist in the table
        var indexesSNFiltered = indexesSN.filterByColumns(
                sncObject.getColumns(
                        tableMetaData.getName(),
                        tableMetaData.getPrefix()
                ).getColumnNames()
        );
        // if the number of indexes is different, log the indexes that were filtered out
        if (indexesSN.size() != indexesSNFiltered.size()) {
            for (var index : indexesSN.subtract(indexesSNFiltered)) {
                taskLogger.log("Ignoring %s - column(s) do not exist.", index, getClass());
            }
        }

        return indexesSNFiltered;
    }


    /**
     * Compares index sets between two column snapshots keyed by table. Only keys present in
     * newColumns are visited, so a table found only in oldColumns gets no entry.
     */
    @Override
    public IndexChangesPerTable getChanges(
            SnowColumnEntityListPerTable oldColumns,
            SnowColumnEntityListPerTable newColumns,
            ChangesDetectorFeatures changesDetectorFeatures
    ) {
        IndexChangesPerTable indexChangesPerTable = new IndexChangesPerTable();

        if (!changesDetectorFeatures.indexesEnabled()) {
            taskLogger.logDebug("Not finding out changes in indexes because this feature is disabled.", getClass());
            return indexChangesPerTable;
        }

        for (var entry : newColumns.getEntrySet()) {
            SnowColumnEntityListWrapper newColumnsToSync = entry.getValue();
            SnowColumnEntityList oldColumnsToSync = oldColumns.get(entry.getKey());

            // Subtract the indexes of old and new columns from each other
            Indexes newIndexes = newColumnsToSync.getIndexes().toDtoList();
            Indexes oldIndexes = oldColumnsToSync.getIndexes().toDtoList();
            // The new snapshot is the target: entries only in newIndexes are added, and entries
            // only in oldIndexes are removed.
            Indexes addedIndexes = newIndexes.subtract(oldIndexes);
            Indexes removedIndexes = oldIndexes.subtract(newIndexes);

            // Update indexes per table
            indexChangesPerTable.put(
                    entry.getKey(),
                    new IndexChanges(addedIndexes, removedIndexes)
            );
        }

        return indexChangesPerTable;
    }

    /**
     * Writes one debug line per index, formatting each index into the pattern s.
     */
    private void logDebugIndexes(String s, Indexes indexesSN) {
        for (var index : indexesSN) {
            taskLogger.logDebug(s, index, getClass());
        }
    }

}
