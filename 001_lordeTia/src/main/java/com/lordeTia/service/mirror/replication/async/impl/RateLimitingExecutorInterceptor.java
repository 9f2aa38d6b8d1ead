/*
 * Hands at most runningCountLimit of its tasks to the executor at once and keeps the rest in a
 * FIFO waiting queue. Each new task is queued, then one queued task is started if a slot is free.
 * When a started task finishes, its finally block frees the slot and starts the next queued task
 * on the same executor. Queue and slot changes happen under this object's lock. With a limit of 2,
 * tasks A, B and C arrive: A and B start and C waits, and C starts once A finishes.
 */
package com.lordeTia.service.mirror.replication.async.impl;

import com.lordeTia.service.mirror.replication.async.ExecutorInterceptor;
import com.lordeTia.service.mirror.replication.async.TaskExecutorInfo;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class RateLimitingExecutorInterceptor implements ExecutorInterceptor
{
    private final int runningCountLimit;

    /**
     * Used as a FIFO queue: tasks are added at the tail and polled from the head.
     */
    private final LinkedList<Runnable> waitingQueue = new LinkedList<>();
    /**
     * Tasks currently occupying a slot; its size is compared against the limit.
     */
    private final Set<Runnable> passedToDp = new HashSet<>();

    public RateLimitingExecutorInterceptor(int runningCountLimit)
    {
        this.runningCountLimit = runningCountLimit;
    }

    @Override
    public void execute(Runnable runnable, Consumer<Runnable> executor, TaskExecutorInfo taskExecutorInfo)
    {
        add(runnable, executor, taskExecutorInfo);
    }

    private synchronized void add(Runnable runnable, Consumer<Runnable> executor, TaskExecutorInfo taskExecutorInfo)
    {
        waitingQueue.add(runnable);

        submitToDp(executor, taskExecutorInfo);
    }

    private void submitToDp(Consumer<Runnable> executor, TaskExecutorInfo taskExecutorInfo)
    {
        // needs to be called in synchronized context

        if(waitingQueue.isEmpty() || passedToDp.size() >= runningCountLimit)
        {
            return;
        }

        Runnable first = waitingQueue.poll();
        // The task leaves the queue and takes its slot before the running check, so a task polled
        // after the executor has stopped is not run.
        passedToDp.add(first);

        if(!taskExecutorInfo.isRunning()) // executor is no longer running
        {
            return;
        }

        executor.accept(() ->
        {
            try
            {
                first.run();
            }
            finally
            {
                // Running this in finally frees the slot and moves the queue forward even when the
                // task throws.
                finished(first, executor, taskExecutorInfo);
            }
        });
    }

    private synchronized void finished(Runnable runnable, Consumer<Runnable> executor, TaskExecutorInfo taskExecutorInfo)
    {
        passedToDp.remove(runnable);

        submitToDp(executor, taskExecutorInfo);
    }

    @Override
    public synchronized int getPendingCount(int pendingInDp)
    {
        // Adds only this limiter's waiting tasks to the count the caller passes in.
        return waitingQueue.size() + pendingInDp;
    }

    public synchronized List<Runnable> getCopyOfWaitingQueue()
    {
        // The copy is made under the lock, so callers can iterate it without holding the lock.
        return new LinkedList<>(waitingQueue);
    }

    @Override
    public synchronized String toString()
    {
        String passedToDpAsString = passedToDp.stream().map(Object::toString).collect(Collectors.joining(", "));
        String waitingAsString = waitingQueue.stream().map(Object::toString).collect(Collectors.joining(", "));

        return "In DP: " + passedToDpAsString + "\n" + "Waiting: " + waitingAsString;
    }
}
