/*
 * A Spring thread pool whose execute calls go first through a per-sync interceptor, which receives
 * a callback that submits straight to the underlying pool. Tasks are queued in an adapted
 * multi-queue with one subqueue per sync id, added and removed through this class. The
 * TaskExecutorInfo passed to the interceptor is built during initialization, so before it runs
 * both queue and taskExecutorInfo are still null. The pending count is the interceptor's view of
 * the queue's total size.
 */
package com.lordeTia.service.mirror.replication.async;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Consumer;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * The data processing executor that passes its tasks through a {@link PerSyncExecutorInterceptor}.
 */
public class DataProcessingThreadPoolTaskExecutor extends ThreadPoolTaskExecutor implements MonitoringThreadPoolTaskExecutor, LordeTiaThreadPoolTaskExecutor {

    private AdaptedLinkedBlockingMultiQueue<Runnable> queue;

    private final PerSyncExecutorInterceptor executorInterceptor;

    private String threadPrefixName;

    private TaskExecutorInfo taskExecutorInfo;

    public DataProcessingThreadPoolTaskExecutor(PerSyncExecutorInterceptor executorInterceptor) {
        this.executorInterceptor = executorInterceptor;
    }

    @Override
    protected BlockingQueue<Runnable> createQueue(int queueCapacity) {
        // The capacity argument is not passed on; the queue is built with its default subqueue
        // selection.
        queue = new AdaptedLinkedBlockingMultiQueue<>();
        return queue;
    }

    @Override
    public void addSubQueue(Long key, int priority) {
        queue.addSubQueue(key, priority);
    }

    @Override
    public void removeSubQueue(Long key) {
        queue.removeSubQueue(key);
    }

    @Override
    public int getPendingCount() {
        return executorInterceptor.getPendingCount(queue.totalSize());
    }

    @Override
    public void execute(Runnable task) {
        executorInterceptor.execute(task, taskExecutorBypassingInterceptor, taskExecutorInfo);
    }

    // submits directly to the pool, skipping the interceptor; tasks are dropped once the pool stops
    private final Consumer<Runnable> taskExecutorBypassingInterceptor = (it) -> {
        ThreadPoolExecutor threadPoolExecutor = this.getThreadPoolExecutor();
        // Same test as TaskExecutorInfo.isRunning; a pool that is still terminating counts as
        // stopped.
        boolean isRunning = !threadPoolExecutor.isTerminated() && !threadPoolExecutor.isShutdown() && !threadPoolExecutor.isTerminating();
        if (isRunning) {
            super.execute(it);
        }
    };

    @Override
    protected ExecutorService initializeExecutor(ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler) {
        ExecutorService executorService = super.initializeExecutor(threadFactory, rejectedExecutionHandler);
        // Built after super has created the pool, since getThreadPoolExecutor only works once
        // initialization has happened.
        taskExecutorInfo = new TaskExecutorInfo(getThreadPoolExecutor());
        return executorService;
    }

    public String getThreadPrefixName() {
        return threadPrefixName;
    }

    @Override
    public void setThreadNamePrefix(String threadNamePrefix) {
        // Kept locally too, so getThreadPrefixName can return it.
        this.threadPrefixName = threadNamePrefix;
        super.setThreadNamePrefix(threadNamePrefix);
    }
}
