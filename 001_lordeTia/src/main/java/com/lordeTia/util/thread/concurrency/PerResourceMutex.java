/*
 * Lends one of a fixed pool of interchangeable resources to a function at a time, blocking callers
 * until a resource is free. call takes a resource from the queue, applies the function and puts
 * the resource back in a finally block, so it is returned even when the function throws.
 */
package com.lordeTia.util.thread.concurrency;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Like ReentrantLock, but extends its approach with the fact that there are multiple equal resources that can be consumed by functions.
 */
public class PerResourceMutex<T> {

    private final LinkedBlockingQueue<T> queue;
    private final Runnable interruptionChecker;

    public PerResourceMutex(Collection<T> resources, Runnable interruptionChecker) {
        this.interruptionChecker = interruptionChecker;
        this.queue = new LinkedBlockingQueue<>(resources);
    }

    public <U> void run(Function<T, U> f) {
        call(f);
    }

    public <U> U call(Function<T, U> f) {
        T resource = null;
        try {
            resource = pollResource();
            return f.apply(resource);
        } finally {
            if (resource != null) {
                queue.offer(resource);
            }
        }
    }

    private T pollResource() {
        T resource = null;
        while (resource == null) {
            try {
                // Waits in 5-second slices; on thread interruption the checker runs and, if it
                // does not throw, polling resumes.
                resource = queue.poll(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                this.interruptionChecker.run();
            }
        }
        return resource;
    }

}
