package com.lordeTia.service.mirror.replication.async.futures;

/**
 * Picks the executor for a step: DP the data processing one, WORKER the task executor.
 */
public enum ExecutorType {
	/**
	 * Data processing thread.
	 */
	DP,

	/**
	 * A worker thread.
	 */
	WORKER
}
