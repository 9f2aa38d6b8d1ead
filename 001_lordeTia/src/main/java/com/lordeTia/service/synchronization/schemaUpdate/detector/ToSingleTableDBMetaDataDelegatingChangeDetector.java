/*
 * Detects column updates purely from stored table metadata by comparing, per table, the columns to
 * sync with the latest columns, after both are stripped of mapping and indexes. Each table goes to
 * a MultipleColumnsUpdateDetector with the reference field type, the mirror database id and the
 * object's table hierarchy. The result is wrapped as updates only, with empty new-column and
 * deleted-column lists.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleColumnsUpdateDetector;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleTablesChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.SingleTableChanges;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToSingleTableDBMetaDataDelegatingChangeDetector implements MultipleTablesChangeDetector {

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private MultipleColumnsUpdateDetector updateDetector;


    @Override
    public ColumnChangesPerTable getChanges(
            Long mirrorDbId,
            ReferenceFieldType referenceFieldType,
            TableMetaDataList columnsInDb,
            AbstractSncObject sncObject
    ) {
        taskLogger.logDebug("Finding out changes in metadata between the latest in DB and columnsToSync.", getClass());

        var columnChangesPerTable = new ColumnChangesPerTable();

        for (var tableMetaData : columnsInDb) {
            taskLogger.logDebug("Finding out changes in metadata for table %s.", tableMetaData.getName(), getClass());

            // Stripping mapping and indexes limits the comparison to column definitions, so index
            // or mapping differences cannot surface as column updates.
            var latestColumns = tableMetaData
                    .getLatestColumns()
                    .asSnowColumnEntityListWithoutMappingAndIndexes();
            var columnsToSync = tableMetaData
                    .getColumnsToSync()
                    .asSnowColumnEntityListWithoutMappingAndIndexes();

            // Find out differences in columns
            var updates = updateDetector
                    .getUpdates(mirrorDbId, referenceFieldType, columnsToSync, latestColumns, sncObject.tableNamesHierarchy());

            // Only updated columns are reported here
            columnChangesPerTable.put(
                    tableMetaData.getPrefixedName(),
                    new SingleTableChanges(
                            List.of(), // No new columns
                            updates,
                            List.of() // No deleted columns
                    )
            );
        }

        taskLogger.logDebug("Finished finding out changes in metadata.", getClass());
        return columnChangesPerTable;
    }

}
