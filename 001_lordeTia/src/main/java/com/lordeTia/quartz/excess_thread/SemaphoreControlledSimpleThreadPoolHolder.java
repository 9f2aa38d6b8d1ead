package com.lordeTia.quartz.excess_thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the pool of "excess" threads: threads outside the schedulers' thread pools, in which a user
 * can run a synchronization right away instead of waiting for a free scheduler thread. A semaphore
 * caps how many such threads run at once; a further job waits for a permit.
 */
public final class SemaphoreControlledSimpleThreadPoolHolder {

    /** How many jobs may run in excess threads at the same time. */
    public static final int MAX_EXCESS_THREADS = 10;

    private static final SemaphoreControlledSimpleThreadPool POOL = new SemaphoreControlledSimpleThreadPool(MAX_EXCESS_THREADS);

    private SemaphoreControlledSimpleThreadPoolHolder() {
    }

    public static SemaphoreControlledSimpleThreadPool getPool() {
        return POOL;
    }

    public static class SemaphoreControlledSimpleThreadPool {

        private static final Logger logger = LoggerFactory.getLogger(SemaphoreControlledSimpleThreadPool.class);

        private final Semaphore semaphore;
        private final ExecutorService executor;

        SemaphoreControlledSimpleThreadPool(int maxThreads) {
            this.semaphore = new Semaphore(maxThreads, true);
            AtomicInteger counter = new AtomicInteger();
            this.executor = Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "ExcessThread-" + counter.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            });
        }

        /**
         * Runs the job in a new excess thread once a permit is free. The future never fails: a job
         * failure comes back in the result.
         */
        public Future<ExcessThreadResult> runNextJobInExcessiveThread(Runnable job) {
            return executor.submit(() -> {
                semaphore.acquire();
                try {
                    job.run();
                    return ExcessThreadResult.success();
                } catch (Exception e) {
                    logger.warn("Job in excess thread failed.", e);
                    return ExcessThreadResult.failure(e);
                } finally {
                    semaphore.release();
                }
            });
        }
    }
}
