/*
 * Runs callbacks while holding permits of one semaphore: a single permit for ordinary work, or
 * every permit for exclusive work. Many single-permit callers can run together, but an all-permit
 * caller waits until none of them hold a permit and then blocks them until it finishes. A
 * per-thread nesting counter makes this reentrant, so only the outermost call on a thread acquires
 * and releases, and nested calls on that thread run without waiting.
 */
package com.lordeTia.ws.httpclient.cookie_store;

import com.lordeTia.service.LordeTiaException;

import java.util.concurrent.Semaphore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CookieStoreSemaphoreCallback {

    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * Null means the current thread is inside no call; the entry is removed again when the
     * outermost call ends.
     */
    private final ThreadLocal<Integer> nestingCount = new ThreadLocal<>();
    private final Semaphore semaphore;
    private final int permitCount;

    public CookieStoreSemaphoreCallback(final int permitCount) {
        this.semaphore = new Semaphore(permitCount);
        this.permitCount = permitCount;
    }

    public <T> T execute(final Callable<T> callable) {
        return acquireAndExecute(1, callable);
    }

    public void execute(final Runnable runnable) {
        acquireAndExecute(1, () -> {
            runnable.run();
            return null;
        });
    }

    public <T> T acquireAllAndExecute(final Callable<T> callable) {
        return acquireAndExecute(permitCount, callable);
    }

    public void acquireAllAndExecute(final Runnable runnable) {
        acquireAndExecute(permitCount, () -> {
            runnable.run();
            return null;
        });
    }

    public <T> T acquireAndExecute(final int permitsToAcquire, final Callable<T> callable) {
        incrementNestingCount();
        boolean acquired = false;
        try {
            // acquire only on the outermost call of the current thread.
            if (nestingCount.get() == 1) {
                logger.debug("Acquiring permissions: #{}.", permitsToAcquire);
                semaphore.acquire(permitsToAcquire);
                acquired = true;
            }
            return callable.call();
        } catch (final InterruptedException e) {
            // Interruption while waiting surfaces as the unchecked LordeTiaException.
            throw new LordeTiaException("Thread interrupted.", e);
        } finally {
            // Runs even when acquire was interrupted or the callable threw, so the count stays
            // balanced for the thread's next call.
            nestingCount.set(nestingCount.get() - 1);
            if (nestingCount.get() == 0) {
                logger.debug("Releasing permissions: #{}.", permitsToAcquire);
                // Stays false if acquire was interrupted, so permits that were never taken are not
                // returned.
                if (acquired) {
                    semaphore.release(permitsToAcquire);
                }
                nestingCount.remove();
            }
        }
    }

    private void incrementNestingCount() {
        if (nestingCount.get() == null) {
            nestingCount.set(0);
        }
        nestingCount.set(nestingCount.get() + 1);
    }

    /**
     * call declares no checked exceptions, so the only checked exception acquireAndExecute has to
     * catch is the InterruptedException from acquire.
     */
    public interface Callable<T> {

        T call();
    }
}
