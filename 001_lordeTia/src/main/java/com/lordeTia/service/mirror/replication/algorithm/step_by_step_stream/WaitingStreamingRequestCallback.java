/*
 * Tracks the data-processing tasks one request starts and completes a future once all of them and
 * the download have finished. The worker registers each task's future, then afterDataDownloaded
 * fixes the expected count, while each task calls processBatch when done. Whichever side sees the
 * completed count equal the expected total runs the wrapped final callback, under a shared lock so
 * both sides agree on the numbers.
 */
package com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.replication.async.futures.FutureStorage;

import java.util.concurrent.CompletableFuture;

/**
 * Waits for all Database Threads.
 */
public class WaitingStreamingRequestCallback implements StreamingRequestCallback {
	protected final FutureStorage futureStorage = new FutureStorage();
	private final TaskLogger taskLogger;
	private final FutureManager futureManager;
	/**
	 * Null until the download ends, meaning the total is not yet known.
	 */
	private Integer totalFutures;
	private int futuresCompleted = 0;
	/**
	 * Keeps afterDataDownloaded from running the final callback a second time.
	 */
	private boolean allCompleted = false;
	private final Runnable lastDatabaseThreadCallback;
	private final CompletableFuture<Void> allDataThreadsFinishedFuture = new CompletableFuture<>();
	public WaitingStreamingRequestCallback(
		TaskLogger taskLogger,
		FutureManager futureManager,
		Runnable lastDatabaseThreadCallback
	) {
		this.taskLogger = taskLogger;
		this.futureManager = futureManager;
		// The wrapper completes the future whether the callback succeeds or throws; on failure it
		// completes exceptionally first, so the later complete(null) has no effect, and the
		// exception is rethrown.
		this.lastDatabaseThreadCallback = () -> {
			try{
				lastDatabaseThreadCallback.run();
			} catch(Exception e){
				allDataThreadsFinishedFuture.completeExceptionally(e);
				throw e;
			} finally {
				taskLogger.log("All related DP threads have finished.", getClass());
				allDataThreadsFinishedFuture.complete(null);
			}
		};
	}

	@Override
	public void afterDataPassedToDataProcessingThread(CompletableFuture<?> future) {
		futureStorage.getDataProcessingFutures().add(future);
	}

	@Override
	public void afterDataDownloaded() {
		taskLogger.log("Worker thread finished. Related DP threads may be still running.", getClass());
		synchronized (this){
			totalFutures = futureStorage.getDataProcessingFutures().size();
			// Covers batches that all finished before the download ended, including zero batches:
			// 0 registered and 0 completed runs the callback here.
			boolean lastBatchAlreadyFinished = totalFutures == futuresCompleted;
			if (lastBatchAlreadyFinished && !allCompleted) {
				allCompleted = true;
				lastDatabaseThreadCallback.run();
			}
		}
	}

	@Override
	public void processBatch() {
		synchronized (this) {
			futuresCompleted++;
			// Total still unknown; afterDataDownloaded will compare the counts later.
			if(totalFutures == null){
				return;
			}
			boolean isLastBatch = totalFutures == futuresCompleted;
			if (!isLastBatch) {
				return;
			}
			allCompleted = true;
		}
		// Run outside the lock so other threads are not blocked while the callback runs.
		lastDatabaseThreadCallback.run();
	}

	@Override
	public CompletableFuture<Void> allDataThreadsFinishedFuture() {
		return allDataThreadsFinishedFuture;
	}

	public FutureManager getFutureManager() {
		return futureManager;
	}
}
