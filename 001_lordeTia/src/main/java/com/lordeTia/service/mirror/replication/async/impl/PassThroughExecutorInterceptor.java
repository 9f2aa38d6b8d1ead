/*
 * An interceptor that adds no limiting: each runnable goes straight to the given executor,
 * per-sync init and cleanup do nothing, and the pending count is just the executor's own. INSTANCE
 * serves as the fallback for database types without an interceptor.
 */
package com.lordeTia.service.mirror.replication.async.impl;

import com.lordeTia.service.mirror.replication.async.PerSyncExecutorInterceptor;
import com.lordeTia.service.mirror.replication.async.TaskExecutorInfo;

import java.util.function.Consumer;

public class PassThroughExecutorInterceptor implements PerSyncExecutorInterceptor
{
    public static final PassThroughExecutorInterceptor INSTANCE = new PassThroughExecutorInterceptor();

    @Override
    public void execute(Runnable runnable, Consumer<Runnable> executor, TaskExecutorInfo taskExecutorInfo)
    {
        executor.accept(runnable);
    }

    @Override
    public void init(Long syncId)
    {

    }

    @Override
    public void cleanup(Long syncId)
    {

    }

    @Override
    public int getPendingCount(int pendingInExecutor)
    {
        return pendingInExecutor;
    }
}
