/*
 * Keeps a registry of worker threads, keyed by thread name, that describes the task each one is
 * running, and reads pool sizes and counts from the given executor. Workers add their entry when
 * they start and remove it when they finish, while other threads read a snapshot through getMap or
 * a text dump through toString.
 */
package com.lordeTia.service.mirror.replication.async.monitoring;

import com.lordeTia.service.mirror.replication.async.MonitoringThreadPoolTaskExecutor;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * ThreadDetails monitor which uses the Map to track the threads.
 */
public class MapThreadsMonitor implements ThreadsMonitor {

    /**
     * A concurrent map because workers add and remove entries while readers iterate. A null name
     * or null details makes put throw, and a repeated name replaces the earlier entry.
     */
    private final Map<String, ThreadDetails> map = new ConcurrentHashMap<>();

    private final MonitoringThreadPoolTaskExecutor taskExecutor;

    /**
     * Creates a new instance of map threads monitor.
     * @param taskExecutor task executor which should be monitored (taken data from.)
     */
    public MapThreadsMonitor(MonitoringThreadPoolTaskExecutor taskExecutor) {
        this.taskExecutor = taskExecutor;
    }

    @Override
    public void addThreadDetails(String threadName, ThreadDetails threadDetails) {
        map.put(threadName, threadDetails);
    }

    @Override
    public void removeThreadDetails(String threadName) {
        map.remove(threadName);
    }

    @Override
    public Map<String, ThreadDetails> getMap() {
        // Returns a copy, so callers get a snapshot they can iterate or change without touching
        // the live registry.
        return new HashMap<>(map);
    }

    @Override
    public int getActiveCount() {
        // With no executor, every count reads as zero.
        if (taskExecutor == null) {
            return 0;
        }
        return taskExecutor.getActiveCount();
    }

    @Override
    public int getPoolSize() {
        if (taskExecutor == null) {
            return 0;
        }
        return taskExecutor.getPoolSize();
    }

    @Override
    public int getCorePoolSize() {
        if (taskExecutor == null) {
            return 0;
        }
        return taskExecutor.getCorePoolSize();
    }

    @Override
    public int getMaxPoolSize() {
        if (taskExecutor == null) {
            return 0;
        }
        return taskExecutor.getMaxPoolSize();
    }

    @Override
    public int getPendingTasksCount() {
        if (taskExecutor == null) {
            return 0;
        }
        return taskExecutor.getPendingCount();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Threads In Use:\n");
        for (Map.Entry<String, ThreadDetails> entry : map.entrySet()) {
            sb.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
        }
        return sb.toString();
    }
}
