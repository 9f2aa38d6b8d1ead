/*
 * Selects how a differential synchronization runs, with a message key for each mode built from its
 * name.
 */
package com.lordeTia.web.synchronization.run_exceptionally;

/**
 * Mode of differential synchronization.
 */
public enum DiffSyncMode {
	REGULAR,
	DRY_RUN,
	;

	private static final String KEY_PREFIX = "application.synchronization.runExceptionally.diffSyncMode.";

	public String getName() {
		return name();
	}

	public String getKey() {
		return KEY_PREFIX + name();
	}
}
