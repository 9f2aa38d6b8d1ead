/*
 * Runs a fixed number of asynchronous batch requests while capping how many are in flight at once,
 * and exposes one future that completes when every batch has completed. The builder creates the
 * limiter, registers each batch (started at once when parallelism is not positive, otherwise
 * queued as a creator runnable) and then calls start, which launches up to parallelism queued
 * batches. Each queued batch, on normal completion, triggers the next queued one, so the in-flight
 * count stays at parallelism until the queue drains. A FutureResolver counts down from the batch
 * count, and any failed batch fails the shared future.
 */
package com.lordeTia.util.thread.concurrency;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simple utility for limiting a number of asynchronous requests to a specific element collection.
 */
public class ParallelTaskLimiter {

    private final int taskCount;
    private final int parallelism;
    private final FutureResolver futureResolver;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Holds batches not yet started, in registration order; it stays empty when parallelism is not
     * positive.
     */
    private final Queue<Runnable> creators;

    // Counts triggers not yet handled; only the caller that raises it from zero runs the loop.
    private final AtomicInteger pendingTriggers = new AtomicInteger();

    private ParallelTaskLimiter(int taskCount, int parallelism) {
        this.taskCount = taskCount;
        this.parallelism = parallelism;
        futureResolver = FutureResolver.ofDependentTasks(taskCount);

        // ArrayBlockingQueue rejects a capacity of zero, so an empty batch set uses a LinkedList
        // instead; since at most taskCount batches are queued, offer never exceeds the bounded
        // queue.
        creators = taskCount > 0 ? new ArrayBlockingQueue<>(taskCount) : new LinkedList<>();
    }


    private void triggerNext() {
        // A concurrent caller that finds the counter non-zero only records its trigger and
        // returns; the thread already in the loop then polls one more creator for it, so creators
        // never run on two threads at once.
        if (pendingTriggers.getAndIncrement() != 0) {
            return;
        }
        do {
            Runnable runnable = creators.poll();
            // An empty queue just consumes the trigger, as when the last batches complete after
            // every creator has already been polled.
            if (runnable == null) {
                logger.debug("All tasks have been created.");
            } else {
                try {
                    runnable.run();
                } catch (RuntimeException e) {
                    // A batch that fails to start fails allFinishedFuture, so nothing waits for it.
                    futureResolver.resolveAfter(CompletableFuture.failedFuture(e));
                }
            }
        } while (pendingTriggers.decrementAndGet() != 0);
    }

    public static <E> ParallelTaskBuilder<E> batches(List<E> elements, Function<Partition<E>, CompletableFuture<?>> request) {
        return new ParallelTaskBuilder<>(elements, request);
    }

    public static ParallelTaskBuilder<Void> batches(int batchCount, Supplier<CompletableFuture<?>> request) {
        return new ParallelTaskBuilder<>(batchCount, it -> request.get());
    }

    private <E> void batch(E element, Function<Partition<E>, CompletableFuture<?>> request, int batchNumber) {
        Partition<E> partition = new Partition<>(element, batchNumber);

        // Start all tasks immediately
        if (parallelism <= 0) {
            // The request is applied on the builder's thread, so startWithParallelism returns only
            // after every request has been issued.
            futureResolver.resolveAfter(request.apply(partition));
            return;
        }

        // When batches need to be queued, store them and start them X tasks at a time, where X = parallelism
        this.creators.offer(() -> {
            CompletableFuture<?> response = request.apply(partition);
            // Only a normal completion starts the next queued batch. With 5 batches and
            // parallelism 2, batches 1 and 2 start, batch 3 starts when one of them completes, and
            // so on until the queue is empty.
            response.thenRun(this::triggerNext);
            futureResolver.resolveAfter(response);
        });
    }

    private void start() {
        if (parallelism > 0) {
            // Capped by taskCount so no surplus triggers are issued; with parallelism 0 or less
            // every batch was already started in batch.
            IntStream.range(0, Math.min(parallelism, taskCount)).forEach(i -> triggerNext());
        }
    }


    public CompletableFuture<Void> allFinishedFuture() {
        return futureResolver.future();
    }

    public int queueSize() {
        return creators.size();
    }


    public record Partition<E>(E elements, int batchNumber) {
    }


    public static class ParallelTaskBuilder<E> {

        private final List<E> elements;
        private final int batchCount;
        private final Function<Partition<E>, CompletableFuture<?>> request;

        private ParallelTaskBuilder(List<E> elements, Function<Partition<E>, CompletableFuture<?>> request) {
            this.elements = elements;
            this.batchCount = elements.size();
            this.request = request;
        }

        private ParallelTaskBuilder(int batchCount, Function<Partition<E>, CompletableFuture<?>> request) {
            this.elements = null;
            this.batchCount = batchCount;
            this.request = request;
        }

        public ParallelTaskLimiter startWithParallelism(int parallelism) {
            ParallelTaskLimiter parallelTaskLimiter = new ParallelTaskLimiter(batchCount, parallelism);

            if (elements != null) {
                for (int i = 0; i < elements.size(); i++) {
                    // Batch numbers are 1-based, matching the list index plus one.
                    parallelTaskLimiter.batch(elements.get(i), request, i + 1);
                }
            } else {
                // No elements given, so each batch gets a null element
                IntStream.range(0, batchCount).forEach(idx -> parallelTaskLimiter.batch(null, request, idx + 1));
            }

            parallelTaskLimiter.start();
            return parallelTaskLimiter;
        }

    }


}
