/*
 * Wraps a ThreadPoolExecutor to report whether it still accepts work: running means not
 * terminated, not shut down and not terminating.
 */
package com.lordeTia.service.mirror.replication.async;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * Information about task executor. Kind of abstract ThreadPoolExecutor.
 */
public class TaskExecutorInfo {

    private final ThreadPoolExecutor threadPoolExecutor;

    public TaskExecutorInfo(ThreadPoolExecutor threadPoolExecutor) {
        this.threadPoolExecutor = threadPoolExecutor;
    }

    public boolean isRunning() {
        return !threadPoolExecutor.isTerminated() && !threadPoolExecutor.isShutdown() && !threadPoolExecutor.isTerminating();
    }

}
