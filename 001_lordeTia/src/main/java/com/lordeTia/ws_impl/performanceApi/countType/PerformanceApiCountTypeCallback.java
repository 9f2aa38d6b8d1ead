package com.lordeTia.ws_impl.performanceApi.countType;

import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;

import java.util.function.Supplier;

/**
 * Executes supplier in connection with performance api count type.
 */
public interface PerformanceApiCountTypeCallback {

	/**
	 * Based on syncId, fetches sync and resolves a count type for it. Than it just calls {@link PerformanceApiCountTypeCallback#call}.
	 *
	 * @param syncId - id of the SynchronizationEntity
	 * @param tableName - table for which the count type applies
	 * @param supplier - callback
	 * @return result of the callback supplier's call
	 */
	<T> T callWithSynchronization(Long syncId, String tableName, Supplier<T> supplier);

	/**
	 * Just executes the callback within the context of the set count type.
	 *
	 * @param tableName - table for which the count type applies
	 * @param performanceApiCountType - count type to be used
	 * @param supplier - callback
	 * @return result of the callback supplier's call
	 */
	<T> T call(String tableName, PerformanceApiCountType performanceApiCountType, Supplier<T> supplier);
}
