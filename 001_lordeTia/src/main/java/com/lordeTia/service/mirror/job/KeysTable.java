package com.lordeTia.service.mirror.job;

import com.google.common.collect.ImmutableList;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.SysIdIndex;

/**
 * A {@link SynchronizationTable} used as a keys table, without special
 * excluded columns when built from its parts.
 */
public class KeysTable extends SynchronizationTable {

	/**
	 * Passes no special excluded columns, so the excluded list is stored exactly as given.
	 */
	public KeysTable(String name, SysColumnsList sysColumnsList, SysIdIndex sysIdIndex, ImmutableList<String> columns,
			ImmutableList<String> excludedCols, ViewInfo viewInfo) {
		super(name, sysColumnsList, sysIdIndex, columns, excludedCols, ImmutableList.of(), viewInfo);
	}

	/**
	 * Unlike the other constructor, this keeps the special excluded columns. They are already in
	 * the source's excluded list and are not appended again.
	 */
	public KeysTable(SynchronizationTable syncTable) {
		super(syncTable.getName(), syncTable.getSysColumnsList(), syncTable.getSysIdIndex(), syncTable.getColumns(),
				syncTable.getExcludedColumns(), syncTable.getSpecialExcludedColumns(), syncTable.viewInfo());
	}

}
