/*
 * Builds the updates for one table by pairing each new column with its old counterpart and handing
 * each pair to a single-column UpdateDetector. Only columns present in both lists are compared.
 * Columns only in the new list, which are additions, and columns only in the old list, which are
 * never visited, are left to other code. Only pairs that yield at least one change description are
 * recorded, keyed by the column name and sys id.
 */
package com.lordeTia.service.synchronization.schemaUpdate.detector;

import com.google.common.collect.ImmutableSet;
import com.lordeTia.domain.snow.SnowColumnEntityListWrapper;
import com.lordeTia.service.synchronization.schemaUpdate.ChangeDescriptions;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumn;
import com.lordeTia.service.synchronization.schemaUpdate.MultipleColumnsUpdateDetector;
import com.lordeTia.service.synchronization.schemaUpdate.UpdateDetector;
import com.lordeTia.service.synchronization.schemaUpdate.Updates;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;

import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ToSingleColumnDelegatingUpdateDetector implements MultipleColumnsUpdateDetector {

    @Autowired
    private UpdateDetector updateDetector;

    @Override
    public Updates getUpdates(
            Long mirrorDbId,
            ReferenceFieldType referenceFieldType,
            SnowColumnEntityListWrapper oldColumns,
            SnowColumnEntityListWrapper newColumns,
            ImmutableSet<String> tableNamesHierarchy
    ) {
        var updatedColumns = new HashMap<ChangedColumn, ChangeDescriptions>();
        for (var snowCol : newColumns) {
            var oldSnowCol = oldColumns.findSnowColumnEntity(snowCol);
            // findSnowColumnEntity returning null marks a column that exists only in the new list.
            if (oldSnowCol != null) { // skip new columns
                var updateDescriptions = updateDetector.getUpdates(
                        mirrorDbId,
                        referenceFieldType,
                        oldSnowCol,
                        snowCol,
                        tableNamesHierarchy
                );
                // Dropping empty results means an unchanged table yields Updates over an empty
                // map.
                if (!updateDescriptions.isEmpty()) {
                    updatedColumns.put(
                            new ChangedColumn(snowCol.getName(), snowCol.getSysId()),
                            updateDescriptions
                    );
                }
            }
        }
        return new Updates(updatedColumns);
    }

}
