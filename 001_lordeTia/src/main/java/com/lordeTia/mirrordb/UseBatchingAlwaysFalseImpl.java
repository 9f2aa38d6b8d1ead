/*
 * Batching policy that always answers false.
 */
package com.lordeTia.mirrordb;

public class UseBatchingAlwaysFalseImpl implements MirrorDatabaseService.UseBatching {
	@Override
	public boolean useBatching() {
		return false;
	}
}
