/*
 * Collects a chain of steps, each a function bound to the worker or DP executor, and on build runs
 * them one after another so each step receives the previous step's result. Steps are linked both
 * in the items list and through each item's next pointer, and scheduling is recursive: each
 * running step submits its successor before it returns. A worker step followed by a DP step blocks
 * until that DP step has started. Each step's own future completes with its result, and a failure
 * fails that step and every later one.
 */
package com.lordeTia.service.mirror.replication.async.futures;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.async.monitoring.TaskDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetails;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetailsHolder;
import com.lordeTia.util.lang.ExceptionUtils;
import com.lordeTia.util.thread.concurrency.FutureUtils;

import java.util.LinkedList;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FutureBuilder {
	/**
	 * Treated like an empty id: formatRequestId turns it into an empty prefix.
	 */
	public static final String NO_REQUEST_ID = "N/A";
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Already formatted, such as "[42] " or empty, and handed to the task logger around every
	 * step.
	 */
	private final String loggerMessagePrefix;
	private final Executor taskExecutor;
	private final Executor dpExecutor;
	private final TaskLogger taskLogger;
	private final ThreadDetailsHolder workerThreadDetailsHolder;
	private final TaskDetailsHolder workerTaskDetailsHolder;
	private final TaskDetailsHolder dpTaskDetailsHolder;
	private final FutureUtils futureUtils;
	/**
	 * Steps in the order added; the first one starts the chain, and each one's next points to the
	 * one added after it.
	 */
	private final LinkedList<Item<?, ?>> items = new LinkedList<>();

	FutureBuilder(final String requestId,
				  final Executor taskExecutor,
				  final Executor dpExecutor,
				  final TaskLogger taskLogger,
				  final ThreadDetailsHolder workerThreadDetailsHolder,
				  final FutureUtils futureUtils,
				  final TaskDetailsHolder workerTaskDetailsHolder,
				  final TaskDetailsHolder dpTaskDetailsHolder) {
		// The id is formatted before it is stored, so "42" becomes the prefix "[42] ".
		this(taskExecutor, dpExecutor, taskLogger, workerThreadDetailsHolder, futureUtils, formatRequestId(requestId),
				workerTaskDetailsHolder, dpTaskDetailsHolder
		);
	}

	FutureBuilder(final Executor taskExecutor,
				  final Executor dpExecutor,
				  final TaskLogger taskLogger,
				  final ThreadDetailsHolder workerThreadDetailsHolder,
				  final FutureUtils futureUtils,
				  final TaskDetailsHolder workerTaskDetailsHolder,
				  final TaskDetailsHolder dpTaskDetailsHolder) {
		this(NO_REQUEST_ID, taskExecutor, dpExecutor, taskLogger, workerThreadDetailsHolder, futureUtils,
				workerTaskDetailsHolder, dpTaskDetailsHolder
		);
	}

	private FutureBuilder(final Executor taskExecutor,
						  final Executor dpExecutor,
						  final TaskLogger taskLogger,
						  final ThreadDetailsHolder workerThreadDetailsHolder,
						  final FutureUtils futureUtils,
						  final String loggerMessagePrefix,
						  final TaskDetailsHolder workerTaskDetailsHolder,
						  final TaskDetailsHolder dpTaskDetailsHolder) {
		this.taskExecutor = taskExecutor;
		this.dpExecutor = dpExecutor;
		this.taskLogger = taskLogger;
		this.workerThreadDetailsHolder = workerThreadDetailsHolder;
		this.futureUtils = futureUtils;
		this.loggerMessagePrefix = loggerMessagePrefix;
		this.dpTaskDetailsHolder = dpTaskDetailsHolder;
		this.workerTaskDetailsHolder = workerTaskDetailsHolder;
	}

	public <T> ChainingBuilder<T> doInThread(final Supplier<T> supplier, ExecutorType type) {
		// Any type other than WORKER, null included, selects the DP executor.
		return (type == ExecutorType.WORKER) ? doInWorkerThread(supplier) : doInDataProcessingThread(supplier);
	}

	public <T> ChainingBuilder<T> doInThread(final Supplier<T> supplier, ExecutorType type, String details) {
		return (type == ExecutorType.WORKER) ? doInWorkerThread(supplier, details) : doInDataProcessingThread(supplier, details);
	}
	
	public <T> ChainingBuilder<T> doInWorkerThread(final Supplier<T> supplier) {
		// The supplier is wrapped as a function that ignores its input, which for a first step is
		// null.
		return doInThread(it -> supplier.get(), taskExecutor);
	}

	public <T> ChainingBuilder<T> doInWorkerThread(final Supplier<T> supplier, String details) {
		return doInThread(it -> supplier.get(), details, taskExecutor);
	}

	public <T> ChainingBuilder<T> doInDataProcessingThread(final Supplier<T> supplier, String details) {
		return doInThread(it -> supplier.get(), details, dpExecutor);
	}

	public <T> ChainingBuilder<T> doInDataProcessingThread(final Supplier<T> supplier) {
		return doInThread(it -> supplier.get(), dpExecutor);
	}

	@SuppressWarnings("unchecked")
	private <T, U> ChainingBuilder<U> doInThread(final Function<T, U> function, final Executor executor) {
		// Empty details make withThreadDetails skip the details holders.
		return doInThread(function, "", executor);
	}

	@SuppressWarnings("unchecked")
	private <T, U> ChainingBuilder<U> doInThread(final Function<T, U> function, final String details, final Executor executor) {
		final Item<T, U> item = new Item<>(createFunction(function), executor, details);
		addItem(item);
		// The returned builder holds no state of its own; further steps still go to this
		// FutureBuilder's items list, typed by the new step's output.
		return new ChainingBuilder<>();
	}

	private void addItem(final Item item) {
		if (!items.isEmpty()) {
			// Linking the current last item first keeps the next chain in the same order as the
			// list.
			items.getLast().next = item;
		}
		items.add(item);
	}

	@SuppressWarnings("unchecked")
	private <B, C> Function<B, C> createFunction(final Function<B, C> newFunction) {
		// Returns the function unchanged; the call only binds its type parameters.
		return newFunction;
	}

	public class ChainingBuilder<B> {
		public <U> ChainingBuilder<U> doInDataProcessingThread(final Function<B, U> function) {
			// Chained steps carry no details, so they bypass the details holders.
			Item<B, U> item = new Item<>(createFunction(function), dpExecutor, "");
			addItem(item);
			return new ChainingBuilder<>();
		}
		
		public <U> ChainingBuilder<U> consumeInDataProcessingThread(final Consumer<B> function) {
			// The consumer becomes a step returning null, so any following step receives null.
			return doInDataProcessingThread(it -> {
				function.accept(it);
				return null;
			});
		}
		
		public Finalizer close() {
			// Nothing starts here; scheduling happens in Finalizer.build.
			return new Finalizer();
		}

		// the class arguments only fix the type parameters of the result; tClass is not used otherwise
		<T, U> Result<T, U> build(final Class<T> tClass, final Class<U> uClass) {
			// Delegates to a fresh Finalizer, which works on the same outer items list.
			return new Finalizer().  <T, U>build(uClass);
		}
	}

	public class Finalizer {
		<T, U> Result<T, U> build(final Class<U> uClass) {
			// Starts the chain at the first item with null as its input; the started signal
			// created here has no reader. With no items, getFirst throws NoSuchElementException.
			buildFutures(loggerMessagePrefix, null, items.getFirst(), new CompletableFuture<>());
			// One future per step, in insertion order; a step counts as worker only when its
			// executor is the very same taskExecutor object. These are the items' own futures,
			// completed in whenComplete, not the supplyAsync futures.
			return new Result<>(items.stream().map(it -> new CustomCompletableFuture<>(it.completableFuture, it.executor == taskExecutor)).collect(Collectors.toList()));
		}
	}

	/**
	 * One step: its function, the executor it runs on, optional details and the future that
	 * receives its result.
	 */
	public static class Item<T, U> {
		private final Function<T, U> function;
		/**
		 * The following step, whose input is this step's output; null for the last step.
		 */
		private Item<U, ?> next;
		private final Executor executor;
		/**
		 * Completed with the step's result, or exceptionally when this step or an earlier one
		 * fails.
		 */
		private final CompletableFuture<U> completableFuture = new CompletableFuture<>();
		private final String details;

		/**
		 * Visits this item and every item after it; used to fail the rest of a chain.
		 */
		private void forEachNext(final Consumer<Item> consumer) {
			Item currentItem = this;
			while (currentItem != null) {
				consumer.accept(currentItem);
				currentItem = currentItem.next;
			}
		}

		private Item(final Function<T, U> runnable, final Executor executor, final String details) {
			this.function = runnable;
			this.executor = executor;
			this.details = details;
		}
	}

	/**
	 * Submits one step, and from inside that step submits the next; nextItemStartedFuture
	 * completes as soon as this step begins, and a preceding worker step waits on it. Example,
	 * worker A then DP B: A runs its function, submits B, marks its thread WAITING_FOR_DP until B
	 * starts, then returns, and only then does A's future complete.
	 */
	private <A, B> void buildFutures(final String prefix,
									 final A resultOfPreviousFuture,
									 final Item<A, B> item,
									 final CompletableFuture<Boolean> nextItemStartedFuture) {
		// An identity check against the worker executor; any other executor counts as DP here.
		final boolean executeInWorker = item.executor == taskExecutor;

		// run in the correct thread
		withThreadDetails(item,
				() -> CompletableFuture.
				supplyAsync(
						() -> callExceptionLogger(() ->
								taskLogger.callWithPrefix(prefix, () -> {
									// Tells the previous step that this one has begun.
									nextItemStartedFuture.complete(true);

									final B result = item.function.apply(resultOfPreviousFuture);

									// The successor is submitted only after this step's function
									// has returned normally, so a failure here never starts it.
									if (item.next != null) {
										final CompletableFuture<Boolean> nextNextItemStartedFuture = new CompletableFuture<>();
										buildFutures(prefix, result, item.next, nextNextItemStartedFuture);

										// a worker waits until the following DP item has started
										if (executeInWorker && ((Item) item.next).executor == dpExecutor) {
											// The status is set on the current worker thread's
											// details so monitoring shows why it is blocked;
											// RUNNING is set again once the wait returns.
											workerThreadDetailsHolder.get().setStatus(ThreadDetails.Status.WAITING_FOR_DP);
											futureUtils.getValue(nextNextItemStartedFuture);
											workerThreadDetailsHolder.get().setStatus(
													ThreadDetails.Status.RUNNING);
										}
									}											
									
									// Returned only after the successor has been submitted.
									return result;
								})),
						item.executor).
						whenComplete((r, e) -> runExceptionLogger(() -> {

							// A failure completes this step's started signal exceptionally and
							// fails the futures of this step and of every later step, none of
							// which were submitted.
							if (e != null) {
								nextItemStartedFuture.completeExceptionally(e);
								item.forEachNext(it -> it.completableFuture.completeExceptionally(e));
							} else {
								nextItemStartedFuture.complete(true);
								item.completableFuture.complete(r);
							}

						}))
				);
	}


	/**
	 * When details are given, they go to the worker or DP details holder chosen by the step's
	 * executor, with the submission itself as the runnable; without details the submission runs
	 * directly.
	 */
	private void withThreadDetails(final Item<?, ?> item, final Runnable runnable) {
		if (item.details != null && !item.details.isEmpty()) {
			final boolean executeInWorker = item.executor == taskExecutor;
			final TaskDetailsHolder taskDetailsHolder = executeInWorker
					? workerTaskDetailsHolder
					: dpTaskDetailsHolder;
			taskDetailsHolder.with(item.details, runnable);
		} else {
			runnable.run();
		}
	}

	/**
	 * Any Throwable, Errors included, is logged and rethrown as LordeTiaException carrying the
	 * current thread name.
	 */
	private <T> T callExceptionLogger(final Supplier<T> supplier) {
		try {
			return supplier.get();
		} catch (Throwable t) {
			final String message = ExceptionUtils.getMessage(t);
			final String threadName = Thread.currentThread().getName();
			// Logged at info level with the stack trace before the rethrow.
			logger.info("Future failed with an exception: {}", message, t);
			throw new LordeTiaException("Future failed: " + message + " (thread: " + threadName + ")", t);
		}
	}

	/**
	 * Used for the whenComplete handler, so an error raised there is logged as well.
	 */
	private void runExceptionLogger(final Runnable runnable) {
		callExceptionLogger(() -> {
			runnable.run();
			return null;
		});
	}

	/**
	 * Pairs a step's future with whether it ran on the worker executor; FutureManager uses the
	 * flag to choose the storage set.
	 */
	public static class CustomCompletableFuture<T> {
		private final CompletableFuture<T> completableFuture;
		private final boolean executedInWorker;

		public CustomCompletableFuture(CompletableFuture<T> completableFuture, boolean executedInWorker) {
			this.completableFuture = completableFuture;
			this.executedInWorker = executedInWorker;
		}

		public CompletableFuture<T> getCompletableFuture() {
			return completableFuture;
		}

		public boolean isExecutedInWorker() {
			return executedInWorker;
		}
	}

	/**
	 * Examples: "" or "N/A" give "", "[7] " stays as it is, and "7" gives "[7] ". An id that
	 * starts with "[" is kept unchanged, with no space added.
	 */
	private static String formatRequestId(String requestId) {
		if (Objects.equals("", requestId) || Objects.equals(requestId, NO_REQUEST_ID)) {
			return "";
		}
		
		if (requestId.startsWith("[")) {
			return requestId;
		} else {
			return "[" + requestId + "] ";
		}
	}
}
