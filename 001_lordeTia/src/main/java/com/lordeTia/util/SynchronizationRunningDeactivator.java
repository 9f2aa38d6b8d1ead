package com.lordeTia.util;

/**
 * Marks synchronization logs with RUNNING status as FAILED. If we find running logs,
 * it means, that application was most likely stopped when running. So we mark it as FAILED now, because
 * we are about to start the application.
 */
public interface SynchronizationRunningDeactivator {

    /**
     * Runs while starting up: any log still RUNNING then is treated as interrupted.
     */
    void markLogsWithRunningStatusAsFailed();
}
