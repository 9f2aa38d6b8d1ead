/*
 * Writes four INFO lines describing a mirror table change: the table name, then the columns to
 * add, delete and update, each tagged with the sync id and sync name.
 */
package com.lordeTia.mirrordb;

import com.lordeTia.dto.MirrorColumns;
import com.lordeTia.service.mirror.db.MirrorColumnsDiff;

import org.slf4j.Logger;

public class DatabaseServiceLogger {

    public static void logAddOrRemoveColumns(Logger log, Long syncId, String syncName, String mirrorTable, MirrorColumnsDiff diff,
                                             MirrorColumns updatedColumns) {
        log.info("[SyncId={}], [SyncName={}] Updating mirror table '{}'.", syncId, syncName, mirrorTable);
        log.info("[SyncId={}], [SyncName={}] Columns to add: {}", syncId, syncName, formatColumns(diff.missingColumns()));
        log.info("[SyncId={}], [SyncName={}] Columns to delete: {}", syncId, syncName, formatColumns(diff.excessColumns()));
        log.info("[SyncId={}], [SyncName={}] Columns to update: {}", syncId, syncName, formatColumns(updatedColumns));

    }

    private static String formatColumns(MirrorColumns columns) {
        // A null or empty column set prints as "-", so every line still shows a value.
        if(columns == null || columns.isEmpty()) return "-";
        // Names are joined with a comma and a space, for example columns a and b print as "a, b".
        return String.join(", ", columns.getColumnNames());
    }
}
