/*
 * Wraps one SynchronizationTable; the name is read from that table on each call.
 */
package com.lordeTia.service.mirror.job;

public class SncTable {

	private final SynchronizationTable mainTable;

	public SncTable(SynchronizationTable mainTable) {
		super();
		this.mainTable = mainTable;
	}

	public SynchronizationTable getMainTable() {
		return mainTable;
	}

	public String getName() {
		return mainTable.getName();
	}

}
