/*
 * Holds the IDs a bulk operation skipped, split by reason. Both lists start empty and callers add
 * to them in place through the getters.
 */
package com.lordeTia.service.synchronization.action.impl;

import java.util.ArrayList;
import java.util.List;

public class AbstractBulkResult {

	private List<Long> alreadyRunningSyncIds = new ArrayList<>();
	private List<Long> disabledSyncIds = new ArrayList<>();

	public List<Long> getAlreadyRunningSyncIds() {
		return alreadyRunningSyncIds;
	}

	public void setAlreadyRunningSyncIds(List<Long> alreadyRunningSyncIds) {
		this.alreadyRunningSyncIds = alreadyRunningSyncIds;
	}

	public List<Long> getDisabledSyncIds() {
		return disabledSyncIds;
	}

	public void setDisabledSyncIds(List<Long> disabledSyncIds) {
		this.disabledSyncIds = disabledSyncIds;
	}
}
