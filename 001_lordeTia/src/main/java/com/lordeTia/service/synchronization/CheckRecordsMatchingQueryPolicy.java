/*
 * Static predicates: one tells whether a table's records can change after a run, and the other
 * combines that with the user's filter to decide disabling.
 */
package com.lordeTia.service.synchronization;

import com.lordeTia.ws.ServiceNowFilterAnalyzer;

import jakarta.annotation.Nullable;

import java.util.Set;

public final class CheckRecordsMatchingQueryPolicy {

    private static final Set<String> WRITE_ONCE_TABLES = Set.of("sys_audit", "sys_audit_delete");

    private CheckRecordsMatchingQueryPolicy() {
    }

    /**
     * True only when sys_updated_on exists, the table is not sys_audit or sys_audit_delete, and
     * the incremental column is not sys_created_on. A null table name passes the table test.
     */
    public static boolean recordsCanBeUpdatedSinceLastRun(@Nullable String tableName, boolean hasSysUpdatedOnColumn, @Nullable String incrementalColumn) {
        return hasSysUpdatedOnColumn
            && (tableName == null || !WRITE_ONCE_TABLES.contains(tableName))
            && !"sys_created_on".equals(incrementalColumn);
    }

    /**
     * A null or blank query never disables. Otherwise it disables only when records cannot be
     * updated and the analyzer says matching cannot stop without an update.
     */
    public static boolean shouldDisable(boolean recordsCanBeUpdated, @Nullable String userQuery) {
        boolean hasFilter = userQuery != null && !userQuery.isBlank();
        return hasFilter
            && !recordsCanBeUpdated
            && !ServiceNowFilterAnalyzer.canStopMatchingWithoutRecordUpdate(userQuery);
    }
}
