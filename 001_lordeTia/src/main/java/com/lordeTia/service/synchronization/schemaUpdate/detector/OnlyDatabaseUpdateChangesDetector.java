/*
 * Reports column updates that were recorded earlier but never applied, using only the table
 * metadata already stored on the synchronization rather than the current remote schema. Per-table
 * updates come from the qualified multiple-tables detector, which compares each table's columns to
 * sync with its latest columns. A merged copy serves only to log the updates. The caller gets the
 * unmerged per-table result together with an index-change set that is always empty.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetector;
import com.lordeTia.service.synchronization.schemaUpdate.ChangesDetectorFeatures;
import com.lordeTia.service.synchronization.schemaUpdate.IndexChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleTablesChangeDetector;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class OnlyDatabaseUpdateChangesDetector implements ChangesDetector {

    @Autowired
    private TaskLogger taskLogger;

    /**
     * The qualifier picks the detector that compares stored columns to sync with stored latest
     * columns. The other implementation in this package reads columns from the remote object
     * instead.
     */
    @Autowired
    @Qualifier("toSingleTableDBMetaDataDelegatingChangeDetector")
    private MultipleTablesChangeDetector multipleTablesChangeDetector;


    @Override
    public Changes getChanges(
            SynchronizationEntity sync,
            AbstractSncObject sncObject,
            ChangesDetectorFeatures changesDetectorFeatures
    ) {
        var tablesMetaData = sync.getSnowObject().getTablesMetaData();
        var columnChangesPerTable = multipleTablesChangeDetector.getChanges(
                sync.getMirrorDbPriorityId(),
                sync.getReferenceFieldType(),
                tablesMetaData,
                sncObject
        );
        // merge everything into one column change object, and log the changes
        var columnChanges = columnChangesPerTable.merge();
        var updates = columnChanges.getColumnsUpdated();
        // Checking the size first keeps the header line out of the log when nothing was found.
        if (updates.size() > 0) {
            taskLogger.logDebug("Changes found in the past that were not applied:", getClass());
            updates.getLogMessages().forEach(it ->
                    taskLogger.logDebug(it, getClass())
            );
        }
        // Index changes stay empty whatever the feature flags say, so index differences are never
        // reported from here.
        return new Changes(
                columnChangesPerTable,
                new IndexChangesPerTable() // no index changes
        );
    }

}
