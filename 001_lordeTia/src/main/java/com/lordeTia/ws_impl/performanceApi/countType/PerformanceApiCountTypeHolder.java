/*
 * Keeps a count type and a table name per thread, so code further down a call chain can read them
 * without having them passed in. Both are set together only for the span of one supplier call.
 * They are removed in finally, even when the supplier throws, so a pooled thread does not carry
 * them into later work. A non-null table name is how callers detect an active binding.
 */
package com.lordeTia.ws_impl.performanceApi.countType;

import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;

import java.util.function.Supplier;

import org.springframework.stereotype.Component;

/**
 * Holds the performance api count type for the current thread.
 */
@Component
public class PerformanceApiCountTypeHolder {

	private final ThreadLocal<PerformanceApiCountType> countType;
	private final ThreadLocal<String > tableName;

	public PerformanceApiCountTypeHolder() {
		this.countType = new ThreadLocal<>();
		this.tableName = new ThreadLocal<>();
	}

	public <T> T callWithTableAndCountType(String tableName, PerformanceApiCountType performanceApiCountType, Supplier<T> supplier) {
		try {
			this.countType.set(performanceApiCountType);
			this.tableName.set(tableName);
			return supplier.get();
		} finally {
			this.countType.remove();
			this.tableName.remove();
		}
	}

	/**
	 * Adapts a Runnable to the supplier form by returning null.
	 */
	public void runWithTableAndCountType(String tableName, PerformanceApiCountType performanceApiCountType, Runnable runnable) {
		this.callWithTableAndCountType(tableName, performanceApiCountType, () -> {
			runnable.run();
			return null;
		});
	}

	public String getTableName() {
		return this.tableName.get();
	}

	public PerformanceApiCountType get() {
		return this.countType.get();
	}
}
