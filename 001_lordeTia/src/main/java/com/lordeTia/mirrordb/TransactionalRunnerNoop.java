/*
 * Runs every callback directly on the calling thread with no transaction, returning supplier
 * values unchanged; exceptions from a callback reach the caller as thrown.
 */
package com.lordeTia.mirrordb;

import java.util.function.Supplier;

public class TransactionalRunnerNoop implements TransactionalRunner {
	@Override
	public void runDDL(Runnable runnable) {
		runnable.run();
	}

	@Override
	public void runInTransaction(Runnable runnable) {
		runnable.run();
	}

	@Override
	public void runCopyOrMerge(Runnable runnable) {
		runnable.run();
	}

	@Override
	public <T> T queryInTransaction(Supplier<T> transactionCallback) {
		return transactionCallback.get();
	}

	@Override
	public <T> T queryInReadOnlyTransaction(Supplier<T> transactionCallback) {
		return transactionCallback.get();
	}

	@Override
	public <T> T queryCopyOrMerge(Supplier<T> callback) {
		return callback.get();
	}
}
