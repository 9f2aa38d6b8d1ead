/*
 * Context bound to CleanAction that carries who started the run, a temp-table flag and a scheduler
 * ID.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.service.synchronization.action.SynchronizationActionContext;

public class CleanActionContext extends SynchronizationActionContext<CleanActionResult> {

	private final String startedBy;
	private final boolean cleanAndSyncToTmpTable;
	private final Long schedulerId;

	/**
	 * Shortcut with no starter and no scheduler ID; CleanAction then uses the logged-in username
	 * and stores a null scheduler ID.
	 */
	public CleanActionContext(boolean cleanAndSyncToTmpTable) {
		this(null, cleanAndSyncToTmpTable, null);
	}

	public CleanActionContext(String startedBy, boolean cleanAndSyncToTmpTable, Long schedulerId) {
		super(CleanAction.class);
		this.startedBy = startedBy;
		this.cleanAndSyncToTmpTable = cleanAndSyncToTmpTable;
		this.schedulerId = schedulerId;
	}

	public String getStartedBy() {
		return startedBy;
	}

	public boolean isCleanAndSyncToTmpTable() {
		return cleanAndSyncToTmpTable;
	}

	public Long getSchedulerId() {
		return schedulerId;
	}
}
