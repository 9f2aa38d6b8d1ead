/*
 * Names an activity log's states and tests whether a status, or each status in a collection, is
 * finished.
 */
package com.lordeTia.domain.activity;

import java.util.Collection;
import java.util.Set;

public enum ActivityLogStatus {
	RUNNING, 
	SUCCESSFUL, 
	FAILED,
	CANCELING,
	CLEANING,
	WARNING;
	
	private static final Set<ActivityLogStatus> FINISHED = Set.of(SUCCESSFUL, WARNING, FAILED);

	public static Set<ActivityLogStatus> getFinished() {
		return FINISHED;
	}

	public static boolean isFinished(Object status) {
		if (status instanceof ActivityLogStatus) {
			return getFinished().contains(status);
		}
		// An empty collection gives true; any null, non-status or unfinished element, as in
		// [SUCCESSFUL, RUNNING], gives false.
		if (status instanceof Collection<?>) {
			for (var elem : (Collection<?>)status) {
				if (elem instanceof ActivityLogStatus) {
					if (!getFinished().contains(elem)) {
						return false;
					}
				} else {
					return false;
				}
			}
			return true;
		}
		return false;
	}
}
