/*
 * A list of exported synchronizations that can look up a synchronization's included or excluded
 * columns by its name.
 */
package com.lordeTia.service.export.dto;

import java.util.ArrayList;

import org.springframework.util.ObjectUtils;

public class ExportedSynchronizations extends ArrayList<ExportedSynchronization> {

    /**
     * The scan is linear and the first name match wins. A null name matches an entry whose name is
     * null. If there is no match or the match has no columns, a new empty ExportedColumns is
     * returned, never null, and it is not attached to any entry.
     */
    public ExportedColumns getColumnsBySyncName(String syncName) {
        ExportedColumns exportedColumns = null;
        for (ExportedSynchronization sync : this) {
            if (ObjectUtils.nullSafeEquals(syncName, sync.getSynchronizationName())) {
                exportedColumns = sync.getColumnsToSynchronize();
                break;
            }
        }

        if (exportedColumns == null) {
            exportedColumns = new ExportedColumns();
        }

        return exportedColumns;
    }

    /**
     * This method follows the same lookup and empty-result rule, but for excluded columns.
     */
    public ExportedColumns getExcludedColumnsBySyncName(String syncName) {
        ExportedColumns exportedColumns = null;
        for (ExportedSynchronization sync : this) {
            if (ObjectUtils.nullSafeEquals(syncName, sync.getSynchronizationName())) {
                exportedColumns = sync.getColumnsToExclude();
                break;
            }
        }

        if (exportedColumns == null) {
            exportedColumns = new ExportedColumns();
        }

        return exportedColumns;
    }
}
