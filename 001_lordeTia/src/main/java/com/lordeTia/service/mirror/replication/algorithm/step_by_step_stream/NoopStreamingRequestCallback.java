/*
 * Streaming callback that does nothing per batch and reports all data threads as already finished,
 * so request completion waits only for the worker.
 */
package com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream;

import java.util.concurrent.CompletableFuture;

public class NoopStreamingRequestCallback implements StreamingRequestCallback {
	@Override
	public void afterDataPassedToDataProcessingThread(CompletableFuture<?> future) {
	}

	@Override
	public void afterDataDownloaded() {
	}

	@Override
	public void processBatch() {
	}

	@Override
	public CompletableFuture<Void> allDataThreadsFinishedFuture() {
		return CompletableFuture.completedFuture(null);
	}
}
