/*
 * Copies a SynchronizationTable by passing its parts to the parent constructor, which recomputes
 * every derived column list for the copy.
 */
package com.lordeTia.service.mirror.job;

public class MasterTableOfIncrementalView extends SynchronizationTable {

    public MasterTableOfIncrementalView(SynchronizationTable table) {
        super(table.getName(), table.getSysColumnsList(), table.getSysIdIndex(), table.getColumns(),
                table.getExcludedColumns(), table.getSpecialExcludedColumns(), table.viewInfo());
    }

}
