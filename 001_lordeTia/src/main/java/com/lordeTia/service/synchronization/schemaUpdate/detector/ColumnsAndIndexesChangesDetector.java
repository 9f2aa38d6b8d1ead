/*
 * Combines column changes and index changes for one synchronization into a single Changes result.
 * Column changes come from the multi-table detector, using the sync's mirror DB priority id,
 * reference field type and table metadata compared against the incoming object. Index changes are
 * computed only when the snow object supports index replication and the features enable indexes.
 * Otherwise an empty IndexChangesPerTable is returned in their place.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetector;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleTablesChangeDetector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ColumnsAndIndexesChangesDetector implements ChangesDetector {

    /**
     * The qualifier picks the bean named "toSingleTableDelegatingChangeDetector" among
     * MultipleTablesChangeDetector implementations.
     */
    @Autowired
    @Qualifier("toSingleTableDelegatingChangeDetector")
    private MultipleTablesChangeDetector multipleTablesChangeDetector;
    @Autowired
    private IndexChangeDetector indexChangeDetector;

    @Override
    public Changes getChanges(
            SynchronizationEntity sync,
            AbstractSncObject sncObject,
            ChangesDetectorFeatures changesDetectorFeatures
    ) {
        // The same metadata list feeds both the column and the index detection, so both compare
        // against one snapshot of the stored schema.
        TableMetaDataList tablesMetaData = sync.getSnowObject().getTablesMetaData();

        ColumnChangesPerTable columnChangesPerTable = multipleTablesChangeDetector.getChanges(
                sync.getMirrorDbPriorityId(),
                sync.getReferenceFieldType(),
                tablesMetaData,
                sncObject
        );

        IndexChangesPerTable indexChangesPerTable;

        // index changes are only detected when the table supports index replication and indexes are enabled
        if (sync.getSnowObject().isSupportsIndexReplication() && changesDetectorFeatures.indexesEnabled()) {
            indexChangesPerTable = indexChangeDetector.getChanges(
                    tablesMetaData,
                    sncObject,
                    changesDetectorFeatures
            );
        } else {
            // An empty container rather than null lets Changes and its callers treat "no index
            // changes" the same way whether detection ran or not.
            indexChangesPerTable = new IndexChangesPerTable();
        }

        return new Changes(
                columnChangesPerTable,
                indexChangesPerTable
        );
    }
}
