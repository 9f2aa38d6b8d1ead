package com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream;

import java.util.concurrent.CompletableFuture;

public interface StreamingRequestCallback {
	/**
	 * Called right after data was passed to a data processing thread.
	 * @param streamingResponseWriterFuture future of the data processing task
	 */
	void afterDataPassedToDataProcessingThread(CompletableFuture<?> streamingResponseWriterFuture);
	/**
	 * Called once, from the worker thread, after every chunk has been handed off.
	 */
	void afterDataDownloaded();
	/**
	 * Called inside each data-processing task after its batch is consumed.
	 */
	void processBatch();
	/**
	 * @return future completed after all underlying futures finished
	 */
	CompletableFuture<Void> allDataThreadsFinishedFuture();
}
