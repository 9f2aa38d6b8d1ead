package com.lordeTia.service.mirror.job;

/**
 * Copy of a {@link SynchronizationTable} used as a diff table.
 */ 
public class DiffTable extends SynchronizationTable {

	/**
	 * Copies every part, so all derived column lists are recomputed the same way.
	 */
	public DiffTable(SynchronizationTable table) {
		super(table.getName(), table.getSysColumnsList(), table.getSysIdIndex(), table.getColumns(),
				table.getExcludedColumns(), table.getSpecialExcludedColumns(), table.viewInfo());
	}

}
