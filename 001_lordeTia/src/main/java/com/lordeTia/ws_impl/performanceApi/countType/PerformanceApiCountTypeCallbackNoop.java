/*
 * Runs each supplier directly, without loading a sync or binding anything to the thread, so
 * callers get the supplier's result with no count type context added.
 */
package com.lordeTia.ws_impl.performanceApi.countType;

import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;

import java.util.function.Supplier;

public class PerformanceApiCountTypeCallbackNoop implements PerformanceApiCountTypeCallback {

	@Override
	public <T> T callWithSynchronization(Long syncId, String tableName, Supplier<T> supplier) {
		return supplier.get();
	}

	@Override
	public <T> T call(String tableName, PerformanceApiCountType performanceApiCountType, Supplier<T> supplier) {
		return supplier.get();
	}
}
