/*
 * A Spring thread pool queued through an adapted multi-queue whose subqueues are chosen by
 * priority under a configurable distribution. Subqueues are added and removed by key, and the
 * pending count is the total across them.
 */
package com.lordeTia.service.mirror.replication.async;

import java.util.concurrent.BlockingQueue;

import lbmq.Distribution;
import lbmq.PriorityDistributionSubQueueSelection;

import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/**
 * Thread pool task executor backed by a multi queue with priority based subqueue selection.
 */
public class LordeTiaThreadPoolTaskExecutorImpl extends ThreadPoolTaskExecutor implements LordeTiaThreadPoolTaskExecutor,
        MonitoringThreadPoolTaskExecutor {

    private Distribution distribution;

    private AdaptedLinkedBlockingMultiQueue<Runnable> multiQueue;

    @Override
    protected BlockingQueue<Runnable> createQueue(int queueCapacity) {
        PriorityDistributionSubQueueSelection<Long, Runnable> subQueueSelection =
                new PriorityDistributionSubQueueSelection<>();
        // setDistribution has to be called before the queue is created, since the distribution is
        // read only here; a later call does not reach this queue.
        subQueueSelection.setDistribution(distribution);
        multiQueue = new AdaptedLinkedBlockingMultiQueue<>(subQueueSelection);
        return multiQueue;
    }

    @Override
    public void addSubQueue(Long key, int priority) {
        multiQueue.addSubQueue(key, priority);
    }

    @Override
    public void removeSubQueue(Long key) {
        multiQueue.removeSubQueue(key);
    }

    @Override
    public int getPendingCount() {
        return multiQueue.totalSize();
    }

    public void setDistribution(Distribution distribution) {
        this.distribution = distribution;
    }
}
