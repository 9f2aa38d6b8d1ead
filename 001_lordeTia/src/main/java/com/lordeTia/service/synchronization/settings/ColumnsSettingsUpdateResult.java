/*
 * Holds the result of a column-settings update, fixed at construction and only read back. It
 * records whether the mirror table was cleared and which column changes were not applied to the
 * mirror database.
 */
package com.lordeTia.service.synchronization.settings;

import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;

public class ColumnsSettingsUpdateResult {

    private final boolean mirrorTableCleared;
    private final ChangedColumns columnUpdatesNotReflectedToMirrorDb;

    public ColumnsSettingsUpdateResult(boolean mirrorTableCleared, ChangedColumns columnUpdatesNotReflectedToMirrorDb) {
        this.mirrorTableCleared = mirrorTableCleared;
        this.columnUpdatesNotReflectedToMirrorDb = columnUpdatesNotReflectedToMirrorDb;
    }

    public boolean isMirrorTableCleared() {
        return mirrorTableCleared;
    }

    public ChangedColumns getColumnUpdatesNotReflectedToMirrorDb() {
        return columnUpdatesNotReflectedToMirrorDb;
    }
}
