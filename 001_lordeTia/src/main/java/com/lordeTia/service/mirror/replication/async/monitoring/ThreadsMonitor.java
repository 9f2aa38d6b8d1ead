/*
 * Contract for a registry of per-thread task details plus read-only pool metrics: active, pool,
 * core, maximum and pending counts.
 */
package com.lordeTia.service.mirror.replication.async.monitoring;

import java.util.Map;

public interface ThreadsMonitor {
    void addThreadDetails(String threadName, ThreadDetails threadDetails);

    void removeThreadDetails(String threadName);

    Map<String, ThreadDetails> getMap();

    int getActiveCount();

    int getPoolSize();

    int getCorePoolSize();

    int getMaxPoolSize();

    int getPendingTasksCount();
}
