package com.lordeTia.jmx.threadPool;

import com.lordeTia.service.mirror.replication.async.MonitoringThreadPoolTaskExecutor;

/**
 * <p>
 * Bean that exposes custom thread pool management information.
 * </p>
 */
public interface MonitoringThreadPoolMXBean extends MonitoringThreadPoolTaskExecutor {
}
