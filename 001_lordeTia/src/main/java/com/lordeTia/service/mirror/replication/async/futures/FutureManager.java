/*
 * Creates futures on the worker and DP executors and records each one in FutureStorage until it
 * completes. Every creation runs through the shared FutureEntrance, so once that entrance is
 * closed new work fails with EntranceClosedException, while creations already inside still finish.
 * Chains are built with FutureBuilder; single stages, repeat-until loops and blocking helpers are
 * built on FutureBuilder or on thenComposeAsync and thenApplyAsync. When a stored future
 * completes, a callback on the service executor hands it to FutureWaitingSupport and drops it from
 * its set; an error in that hand-off completes errorFuture, which checkErrors turns into an
 * exception.
 */
package com.lordeTia.service.mirror.replication.async.futures;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.async.monitoring.TaskDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetailsHolder;
import com.lordeTia.service.mirror.replication.async.waiting.FutureWaitingSupport;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.util.thread.concurrency.FutureUtils;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Function;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FutureManager {
	private final TaskLogger taskLogger;
	private final Executor taskExecutor;
	private final Executor dpExecutor;
	private final Executor serviceTaskExecutor;
	private final FutureStorage futureStorage;
	private final FutureEntrance futureBuilderEntrance;
	private final FutureUtils futureUtils;
	private final ThreadDetailsHolder workerThreadDetailsHolder;
	private final TaskDetailsHolder dpTaskDetailsHolder;
	private final TaskDetailsHolder workerTaskDetailsHolder;
	private final FutureWaitingSupport futureWaitingSupport;
	/**
	 * Completed when processing a finished future fails; once done it stays done, so every later
	 * checkErrors call throws.
	 */
	private final CompletableFuture<Throwable> errorFuture = new CompletableFuture<>();
	private static final Logger logger = LoggerFactory.getLogger(FutureManager.class);

	public FutureManager(final TaskLogger taskLogger,
						 final Executor taskExecutor,
						 final TaskDetailsHolder workerTaskDetailsHolder,
						 final Executor dpExecutor,
						 final TaskDetailsHolder dpTaskDetailsHolder,
						 final Executor serviceTaskExecutor,
						 final FutureStorage futureStorage,
						 final FutureEntrance futureBuilderEntrance,
						 final FutureUtils futureUtils,
						 final ThreadDetailsHolder workerThreadDetailsHolder,
						 final FutureWaitingSupport futureWaitingSupport) {
		this.taskLogger = taskLogger;
		this.taskExecutor = taskExecutor;
		this.dpExecutor = dpExecutor;
		this.serviceTaskExecutor = serviceTaskExecutor;
		this.futureStorage = futureStorage;
		this.futureBuilderEntrance = futureBuilderEntrance;
		this.futureUtils = futureUtils;
		this.workerThreadDetailsHolder = workerThreadDetailsHolder;
		this.dpTaskDetailsHolder = dpTaskDetailsHolder;
		this.workerTaskDetailsHolder = workerTaskDetailsHolder;
		this.futureWaitingSupport = futureWaitingSupport;
	}

	public FutureStorage getFutureStorage() {
		return futureStorage;
	}

	public FutureEntrance getFutureBuilderEntrance() {
		return futureBuilderEntrance;
	}

	/**
	 * The number becomes a prefix such as "[7] " through FutureBuilder's id formatting.
	 */
	public <T, U> Result<T, U> buildFuture(final int requestId,
										   final Class<T> clazz, final Class<U> clazzU,
										   final BuilderCallback builderCallback) {
		return buildFuture(String.valueOf(requestId), clazz, clazzU, builderCallback);
	}

	public <T, U> Result<T, U> buildFuture(final String requestId,
										   final Class<T> clazz, final Class<U> clazzU,
										   final BuilderCallback builderCallback) {
		// The callback adds steps and returns the Finalizer. build runs inside the entrance, and
		// each step's future is stored in the worker or DP set according to where it runs.
		return futureCreationEntrance(() -> resultFutureStoringCallback(() -> builderCallback.doWithBuilder(new FutureBuilder(requestId, taskExecutor, dpExecutor, taskLogger,
				workerThreadDetailsHolder, futureUtils, workerTaskDetailsHolder, dpTaskDetailsHolder)).build(clazzU)));
	}

	@SuppressWarnings("unchecked")
	public <T, U> Result<T, U> buildFuture(final Class<T> clazz, final Class<U> clazzU,
										   final BuilderCallback builderCallback) {
		// Equal to FutureBuilder.NO_REQUEST_ID, so log lines get no prefix.
		return buildFuture("N/A", clazz, clazzU, builderCallback);
	}

	public <T> CompletableFuture<T> doUntilInWorkerThread(final String requestId,
														  final Runnable runnable,
														  final Supplier<Boolean> shouldStop,
														  final Class<T> tClass,
														  final String details) {
		// With this supplier the loop completes with null once shouldStop returns true.
		return doUntilInWorkerThread(requestId, runnable, shouldStop, () -> null, tClass, details);
	}

	public <T> CompletableFuture<T> doUntilInWorkerThread(final String requestId,
														  final Runnable runnable,
														  final Supplier<Boolean> shouldStop,
														  final Supplier<T> returnValueSupplier,
														  final Class<T> tClass,
														  final String details) {
		return doUntil(requestId, runnable, shouldStop, returnValueSupplier, tClass, ExecutorType.WORKER, details);
	}

	public <T> CompletableFuture<T> doUntilInDataProcessingThread(final Runnable runnable,
														  final Supplier<Boolean> shouldStop,
														  final Supplier<T> returnValueSupplier,
														  final Class<T> tClass) {
		return doUntil(FutureBuilder.NO_REQUEST_ID, runnable, shouldStop, returnValueSupplier, tClass, ExecutorType.DP, "");
	}

	public CompletableFuture<Void> doUntilInDataProcessingThread(final Runnable runnable,
																 final Supplier<Boolean> shouldStop) {
		return doUntilInDataProcessingThread(runnable, shouldStop, () -> null, Void.class);
	}

	/**
	 * Returns the caller's future at once; the rounds complete it later with the stop value or
	 * with the first failure.
	 */
	private <T> CompletableFuture<T> doUntil(final String requestId,
											 final Runnable runnable,
											 final Supplier<Boolean> shouldStop,
											 final Supplier<T> returnValueSupplier,
											 final Class<T> tClass,
											 final ExecutorType executorType,
											 final String details) {
		final CompletableFuture<T> completableFuture = new CompletableFuture<>();
		doUntilHelper(requestId, completableFuture, runnable, shouldStop, returnValueSupplier, tClass, executorType, details, 0);
		return completableFuture;
	}

	/**
	 * Runs one round and chains the next round after it, on the executor of the given type. The
	 * runnable runs before shouldStop is first asked, so it runs at least once. Rounds are
	 * labelled with details plus the round number: "sync" gives "sync/1", then "sync/2", and even
	 * empty details give "/1", so a details holder is always used. Each round enters the entrance
	 * again, so closing it ends the loop with EntranceClosedException, which reaches
	 * completableFuture through the whenComplete below.
	 */
	private <T> CompletableFuture<T> doUntilHelper(final String requestId,
												   final CompletableFuture<T> completableFuture,
												   final Runnable runnable,
												   final Supplier<Boolean> shouldStop,
												   final Supplier<T> returnValueSupplier,
												   final Class<T> tClass,
												   final ExecutorType executorType,
												   final String details,
												   final int depth) {
		return futureCreationEntrance(() -> futureStoringCallback(executorType, () -> {
			final FutureBuilder builder = new FutureBuilder(requestId, taskExecutor, dpExecutor, taskLogger,
					workerThreadDetailsHolder, futureUtils, workerTaskDetailsHolder, dpTaskDetailsHolder);
			final Result<T, ?> result = builder
					.doInThread(() -> {
						runnable.run();
						return null;
					}, executorType, details + "/" + (depth + 1))
					.build(tClass, Void.class);

			return result
					.getFirst()
					.thenComposeAsync(value -> {
						// Asked on the loop's own executor, after that round's step has completed.
						if (shouldStop.get()) {
							completableFuture.complete(returnValueSupplier.get());
							// Returning the already completed outer future ends the chain of
							// compositions.
							return completableFuture;
						}
						// Each round nests the next round's future, so every composed future
						// completes only after the last round.
						return doUntilHelper(requestId, completableFuture, runnable, shouldStop, returnValueSupplier, tClass, executorType, details, depth + 1);
					}, getExecutor(executorType))
					.whenComplete((r, ex) -> {
						// Only failures are forwarded here; success is delivered by the shouldStop
						// branch.
						if (ex != null) {
							completableFuture.completeExceptionally(ex);
						}
					});
		}));
	}

	public <T, U> CompletableFuture<U> thenComposeInWorkerThread(final int requestId,
																 final Class<T> clazz, final Class<U> clazzU,
																 final CompletableFuture<T> future,
																 final Function<T, CompletableFuture<U>> function) {
		// Unlike FutureBuilder's formatting, the id is always bracketed here, so 7 gives "[7] ".
		final String prefix = "[" + requestId + "] ";
		return futureCreationEntrance(() -> workerFutureStoringCallback(() ->
				taskLogger.callWithPrefix(prefix, () -> future.thenComposeAsync(function, taskExecutor))));
	}

	public <U> CompletableFuture<U> composeInDataProcessingThread(final Supplier<CompletableFuture<U>> supplier) {
		// Starting from an already completed future makes the supplier run on the DP executor
		// instead of the caller's thread.
		return thenComposeInDataProcessingThread(CompletableFuture.completedFuture(null), it -> supplier.get());
	}

	public <T, U> CompletableFuture<U> thenComposeInDataProcessingThread(final CompletableFuture<T> future,
																final Function<T, CompletableFuture<U>> function) {
		return futureCreationEntrance(() -> dataProcessingFutureStoringCallback(() -> future.thenComposeAsync(function, dpExecutor)));
	}

	public <T, U> CompletableFuture<U> thenApplyInDataProcessingThread(final CompletableFuture<T> future,
																final Function<T, U> function) {
		return futureCreationEntrance(() -> dataProcessingFutureStoringCallback(() -> future.thenApplyAsync(function, dpExecutor)));
	}

	/**
	 * Blocks the caller until the step ends. A failure or interruption is rethrown as
	 * LordeTiaException.
	 */
	public void doInDataProcessingThreadAndWaitForResult(final Runnable runnable) {
		// The single step is also the last one, so getLast holds its result or its failure.
		final Result<Void, Void> result = buildFuture(Void.class, Void.class, builder ->
				builder.doInDataProcessingThread(() -> {
					runnable.run();
					return null;
				}).close());
		try {
			result.getLast().get();
		} catch (Exception e) {
			throw new LordeTiaException("Operation in DP thread failed.", e);
		}
	}

	public void doInDataProcessingThreadAndDoNotWaitForResult(final Runnable runnable) {
		// The step is built and stored, but its futures are discarded; a failure is only logged by
		// FutureBuilder and seen by the storage callback.
		buildFuture(Void.class, Void.class, builder ->
				builder.doInDataProcessingThread(() -> {
					runnable.run();
					return null;
				}).close());
	}

	public CompletableFuture<Void> doInDataProcessingThreadAndGetFuture(final Runnable runnable) {
		final Result<Void, Void> result = buildFuture(Void.class, Void.class, builder ->
				builder.doInDataProcessingThread(() -> {
					runnable.run();
					return null;
				}).close());
		return result.getLast();
	}

	@SuppressWarnings("unchecked")
	public <T> T doInDataProcessingThreadAndWaitForResult(final Supplier<T> supplier) {
		final Result<Void, Object> result = buildFuture(Void.class, Object.class, builder ->
				builder.doInDataProcessingThread(supplier).close());
		try {
			// The unchecked cast is not checked at run time here, so a wrong T shows up only where
			// the caller uses the value.
			return (T) result.getLast().get();
		} catch (Exception e) {
			throw new LordeTiaException("Operation in DP thread failed.", e);
		}
	}

	public CompletableFuture<Throwable> getErrorFuture() {
		return errorFuture;
	}

	public void checkErrors() {
		// A completed value of null still throws, only without a cause.
		if (errorFuture.isDone()) {
			final Throwable throwable = futureUtils.getValue(errorFuture);
			if (throwable != null) {
				throw new LordeTiaException("Encountered a failure inside a DP or Worker thread.", throwable);
			}
			throw new LordeTiaException("Encountered a failure inside a DP or Worker thread.");
		}
	}

	public interface BuilderCallback {
		FutureBuilder.Finalizer doWithBuilder(FutureBuilder futureBuilder);
	}

	/**
	 * The supplier runs while it is counted as a visitor, so waitUntilClosed cannot see zero
	 * visitors in the middle of a creation; the holder carries the value out of the Runnable.
	 */
	private <A> A futureCreationEntrance(final Supplier<A> supplier) {
		final ObjectHolder<A> valueHolder = new ObjectHolder<>();
		final boolean entered = futureBuilderEntrance.runInside(() -> valueHolder.setValue(supplier.get()));
		if (!entered) {
			// runInside returned false, so the supplier never ran.
			throw new EntranceClosedException();
		}
		return valueHolder.getValue();
	}

	/**
	 * Adds the future first, then removes it on completion through the service executor, even when
	 * it has already completed. processFutureToRemove runs before the removal, and removal still
	 * happens if it throws; that exception goes to errorFuture, which keeps only the first value
	 * it receives.
	 */
	private void registerInFutureStorage(final CompletableFuture<?> cf, final Set<CompletableFuture<?>> futures, final String futuresDescription) {
		futures.add(cf);
		cf.whenCompleteAsync((r, ex) -> {
			try {
				futureWaitingSupport.processFutureToRemove(cf);
			} catch (Exception e) {
				errorFuture.complete(e);
			} finally {
				final boolean remove = futures.remove(cf);
				logger.trace("Removed a future from {} futures. Removed: {}. Future: {}", futuresDescription, remove, cf);
			}
		}, serviceTaskExecutor);
	}

	private <T, U> Result<T, U> resultFutureStoringCallback(final Supplier<Result<T, U>> supplier) {
		final Result<T, U> result = supplier.get();
		// Each step's future goes to the worker or DP set according to its executedInWorker flag.
		for (FutureBuilder.CustomCompletableFuture<?> customCompletableFuture : result.getAll()) {
			final Set<CompletableFuture<?>> futures = customCompletableFuture.isExecutedInWorker()
					? futureStorage.getWorkerFutures()
					: futureStorage.getDataProcessingFutures();
			final String description = customCompletableFuture.isExecutedInWorker()
					? "worker"
					: "DP";
			registerInFutureStorage(customCompletableFuture.getCompletableFuture(), futures, description);
		}

		return result;
	}

	/**
	 * Any type other than WORKER is stored in the DP set.
	 */
	private <A> CompletableFuture<A> futureStoringCallback(final ExecutorType executorType, final Supplier<CompletableFuture<A>> supplier) {
		if (executorType == ExecutorType.WORKER) {
			return workerFutureStoringCallback(supplier);
		} else {
			return dataProcessingFutureStoringCallback(supplier);
		}
	}

	private <A> CompletableFuture<A> dataProcessingFutureStoringCallback(final Supplier<CompletableFuture<A>> supplier) {
		final CompletableFuture<A> future = supplier.get();
		registerInFutureStorage(future, futureStorage.getDataProcessingFutures(), "DP");
		return future;
	}

	private <A> CompletableFuture<A> workerFutureStoringCallback(final Supplier<CompletableFuture<A>> supplier) {
		final CompletableFuture<A> future = supplier.get();
		registerInFutureStorage(future, futureStorage.getWorkerFutures(), "worker");
		return future;
	}

	private Executor getExecutor(final ExecutorType executorType) {
		return (executorType == ExecutorType.WORKER) ? taskExecutor : dpExecutor;
	}
}
