/*
 * Derives the ar_-prefixed table definitions used to replicate a table's archived rows. One full
 * table definition replicates on sys_archived. Two key tables replicate on sys_archived and on
 * sys_archive_restored respectively. Each definition combines the main table's columns with the
 * two archive columns, passes SysIdIndex.FIRST_KEY, and lists every column except sys_id as a
 * non-key column.
 */
package com.lordeTia.service.mirror.archivePlugin;

import com.google.common.collect.ImmutableList;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.SysIdIndex;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.job.ViewInfo;
import com.lordeTia.util.collections.CollectionUtils;

import java.util.Objects;

public class DataArchivingUtils {

    /**
     * Archive-only columns appended to the main table's column list in every derived definition.
     */
    private static final ImmutableList<String> archiveColumns = ImmutableList.of("sys_archived", "sys_archive_restored");

    /**
     * Single-column lists naming the replication column for archived rows and for restored rows
     * respectively.
     */
    public static final SysColumnsList sysColumnWithSysArchiveReplicationColumn = SysColumnsList.from(SysColumns.get(null, null, null, "sys_archived"));
    public static final SysColumnsList sysColumnWithSysArchiveReplicationRestoredColumn = SysColumnsList.from(SysColumns.get(null, null, null, "sys_archive_restored"));

    public SynchronizationTable getArTable(SynchronizationTable tableToSynchronize) {
        ImmutableList<String> allColumnsInMainTable = tableToSynchronize.getColumns();
        // CollectionUtils.merge combines the main table's columns with the two archive columns to
        // give the full column list.
        ImmutableList<String> allColumns = CollectionUtils.merge(allColumnsInMainTable, archiveColumns);
        // The name uses the literal ar_ prefix, not the configured archiveTablePrefix, so a main
        // table named incident yields ar_incident.
        return new SynchronizationTable("ar_" + tableToSynchronize.getName(), sysColumnWithSysArchiveReplicationColumn,
                SysIdIndex.FIRST_KEY,
                allColumns,
                allColumns.stream().filter(it -> !Objects.equals(it, "sys_id")).collect(ImmutableList.toImmutableList()),
                ImmutableList.of(), ViewInfo.NOT_A_VIEW);
    }

    public KeysTable getArKeysTableForRestore(SynchronizationTable tableToSynchronize) {
        return getKeysTable(tableToSynchronize, sysColumnWithSysArchiveReplicationRestoredColumn);
    }

    public KeysTable getArKeysTableForArchived(SynchronizationTable tableToSynchronize) {
        return getKeysTable(tableToSynchronize, sysColumnWithSysArchiveReplicationColumn);
    }

    /**
     * The parameter shadows the static field of the same name; the caller's column list decides
     * whether the key table follows archiving or restoring.
     */
    private static KeysTable getKeysTable(SynchronizationTable tableToSynchronize, SysColumnsList sysColumnWithSysArchiveReplicationColumn) {
        ImmutableList<String> allColumnsInMainTable = tableToSynchronize.getColumns();
        ImmutableList<String> allColumns = CollectionUtils.merge(allColumnsInMainTable, archiveColumns);
        // Builds the same table shape as getArTable, differing only in the replication column, and
        // wraps it in a KeysTable.
        return new KeysTable(new SynchronizationTable("ar_" + tableToSynchronize.getName(), sysColumnWithSysArchiveReplicationColumn,
                SysIdIndex.FIRST_KEY,
                allColumns,
                allColumns.stream().filter(it -> !Objects.equals(it, "sys_id")).collect(ImmutableList.toImmutableList()),
                ImmutableList.of(), ViewInfo.NOT_A_VIEW));
    }

}
