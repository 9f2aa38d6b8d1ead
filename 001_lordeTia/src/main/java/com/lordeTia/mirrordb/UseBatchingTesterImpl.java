/*
 * Decorates another batching policy with a per-thread override: a value set on a thread wins for
 * that thread until clear is called, otherwise the wrapped policy answers.
 */
package com.lordeTia.mirrordb;

public class UseBatchingTesterImpl implements UseBatchingTester {
	private final ThreadLocal<Boolean> valueHolder = new ThreadLocal<>();
	private final MirrorDatabaseService.UseBatching useBatching;

	public UseBatchingTesterImpl(MirrorDatabaseService.UseBatching useBatching) {
		this.useBatching = useBatching;
	}

	@Override
	public void set(boolean value) {
		valueHolder.set(value);
	}

	@Override
	public void clear() {
		// remove rather than set(null), so no entry lingers on a reused pooled thread.
		valueHolder.remove();
	}

	@Override
	public boolean useBatching() {
		return valueHolder.get() != null ? valueHolder.get() : useBatching.useBatching();
	}
}
