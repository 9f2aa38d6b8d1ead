package com.lordeTia.service.mirror.replication.async;

/**
 * Provides some info about pool state.
 */
public interface MonitoringThreadPoolTaskExecutor {

    int getActiveCount();

    int getPoolSize();

    int getCorePoolSize();

    int getMaxPoolSize();

    /**
     * Tasks still waiting, as opposed to those counted by getActiveCount.
     */
    int getPendingCount();

    String getThreadNamePrefix();

}
