/*
 * Never signals interruption; check returns without doing anything.
 */
package com.lordeTia.service.mirror.interruption;

public class NoopSyncRunInterruptionChecker implements SyncRunInterruptionChecker {

	@Override
	public void check() {

	}

}
