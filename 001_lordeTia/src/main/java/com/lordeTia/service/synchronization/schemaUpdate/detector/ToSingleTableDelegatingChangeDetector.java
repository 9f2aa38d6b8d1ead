/*
 * Computes column changes per table by comparing the latest columns stored in the database with
 * the columns the remote object currently reports. For each stored table, columns are fetched from
 * sncObject by name and prefix. The comparison goes to SnowColumnsChangeDetector together with the
 * mirror database id, reference field type and table hierarchy. Its single-table result is stored
 * under the prefixed table name. Tables known only to sncObject are never examined, because the
 * loop runs over columnsInDb.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.lordeTia.domain.snow.tableMetaData.TableMetaDataList;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleTablesChangeDetector;
import com.lordeTia.service.synchronization.schemaUpdate.SnowColumnsChangeDetector;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToSingleTableDelegatingChangeDetector implements MultipleTablesChangeDetector {

    @Autowired
    private SnowColumnsChangeDetector snowColumnsChangeDetector;

    @Autowired
    private TaskLogger taskLogger;


    @Override
    public ColumnChangesPerTable getChanges(
            Long mirrorDbId,
            ReferenceFieldType referenceFieldType,
            TableMetaDataList columnsInDb,
            AbstractSncObject sncObject
    ) {
        taskLogger.logDebug("Finding out changes in metadata.", getClass());

        var columnChangesPerTable = new ColumnChangesPerTable();
        for (var tableMetaData : columnsInDb) {
            taskLogger.logDebug("Finding out changes in metadata for table %s.", tableMetaData.getName(), getClass());
            // Latest stored columns are the old side and the remote columns are the new side, so
            // the result describes moving the database toward the remote schema.
            var latestColumns = tableMetaData.getLatestColumns();
            var columnsSN = sncObject.getColumns(tableMetaData.getName(), tableMetaData.getPrefix());
            var changes = snowColumnsChangeDetector
                    .getChanges(
                            mirrorDbId,
                            referenceFieldType,
                            latestColumns,
                            columnsSN,
                            sncObject.tableNamesHierarchy()
                    );
            // The prefixed name is the key, matching the keys the index detectors use, so column
            // and index changes for a table line up.
            columnChangesPerTable.put(tableMetaData.getPrefixedName(), changes);
        }

        taskLogger.logDebug("Finished finding out changes in metadata.", getClass());
        return columnChangesPerTable;
    }

}
