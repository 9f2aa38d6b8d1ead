/*
 * Computes column and index changes between two per-table column snapshots. Each table present in
 * the new snapshot is passed with its old counterpart to the single-table column detector, and the
 * results are gathered per prefixed table name. Index changes are then detected over both whole
 * snapshots. When the features disable checking updated columns, updated-column entries are
 * dropped from the column result. This happens after detection, so additions and removals are kept
 * either way.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityList;
import com.lordeTia.domain.snow.SnowColumnEntityListPerTable;
import com.lordeTia.domain.snow.tableMetaData.PrefixedTableName;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleTablesColumnsToSyncChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.service.synchronization.schemaUpdate.SnowColumnsChangeDetector;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultMultipleTablesColumnsToSyncChangeDetector implements MultipleTablesColumnsToSyncChangeDetector {

    @Autowired
    private SnowColumnsChangeDetector snowColumnsChangeDetector;
    @Autowired
    private IndexChangeDetector indexChangeDetector;

    @Override
    public Changes getChanges(
            Long mirrorDbId,
            ReferenceFieldType referenceFieldType,
            SnowColumnEntityListPerTable oldColumns,
            SnowColumnEntityListPerTable newColumns,
            ChangesDetectorFeatures changesDetectorFeatures,
            ImmutableSet<String> tableNamesHierarchy
    ) {
        ColumnChangesPerTable columnChangesPerTable = new ColumnChangesPerTable();

        // 1. Solve column changes
        for (Map.Entry<PrefixedTableName, SnowColumnEntityList> entry : newColumns.getEntrySet()) {
            SingleTableChanges singleChanges = snowColumnsChangeDetector.getChanges(
                    mirrorDbId,
                    referenceFieldType,
                    oldColumns.get(entry.getKey()),
                    entry.getValue(),
                    tableNamesHierarchy
            );
            // Results are keyed by the same prefixed table name as the input, so the result holds
            // one entry per table in newColumns.
            columnChangesPerTable.put(entry.getKey(), singleChanges);
        }

        // 2. Solve index changes
        IndexChangesPerTable indexChangesPerTable = indexChangeDetector.getChanges(
                oldColumns,
                newColumns,
                changesDetectorFeatures
        );

        if (!changesDetectorFeatures.checkUpdatedColumns()) {
            // A copy is returned instead of modifying in place, so columnChangesPerTable is simply
            // replaced with the filtered copy.
            columnChangesPerTable = columnChangesPerTable.getCopyWithoutUpdatedColumns();
        }

        return new Changes(
                columnChangesPerTable,
                indexChangesPerTable
        );
    }
}
