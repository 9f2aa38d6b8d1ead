/*
 * Collects the IDs a bulk cancel skipped, split into ones neither running nor waiting and ones
 * disabled.
 */
package com.lordeTia.service.synchronization.action.impl;

import java.util.ArrayList;
import java.util.List;

public class CancelSynchronizationsResult {

	private final List<Long> notRunningSyncIds = new ArrayList<>();
	private final List<Long> disabledSyncIds = new ArrayList<>();

	public List<Long> getNotRunningSyncIds() {
		return notRunningSyncIds;
	}

	public List<Long> getDisabledSyncIds() {
		return disabledSyncIds;
	}
}
