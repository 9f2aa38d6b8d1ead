/*
 * Batching policy that also accepts an override through set and drops it through clear.
 */
package com.lordeTia.mirrordb;

public interface UseBatchingTester extends MirrorDatabaseService.UseBatching {
	void set(boolean val);
	void clear();
}
