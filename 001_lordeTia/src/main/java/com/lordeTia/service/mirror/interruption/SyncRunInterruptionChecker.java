/*
 * A call to check that returns lets the run continue; a call that throws stops it.
 */
package com.lordeTia.service.mirror.interruption;

@FunctionalInterface
public interface SyncRunInterruptionChecker {

	void check();
	
}
