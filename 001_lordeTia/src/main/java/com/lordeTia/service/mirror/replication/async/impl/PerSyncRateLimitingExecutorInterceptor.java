/*
 * Gives each sync its own RateLimitingExecutorInterceptor with the same running-count limit, so
 * one sync's backlog does not take another sync's slots. init registers a limiter for a sync id
 * and cleanup removes it. execute finds the limiter through the sync in the current job data, so a
 * task for a sync that was never initialised, or was already cleaned up, fails with
 * LordeTiaException. The pending count sums the waiting queues of all registered limiters.
 */
package com.lordeTia.service.mirror.replication.async.impl;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.async.PerSyncExecutorInterceptor;
import com.lordeTia.service.mirror.replication.async.TaskExecutorInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class PerSyncRateLimitingExecutorInterceptor implements PerSyncExecutorInterceptor
{
    private final int perSyncRunningCountLimit;
    private final ConcurrentHashMap<Long, RateLimitingExecutorInterceptor> rateLimiters = new ConcurrentHashMap<>();

    private final MirrorJobDataHolder mirrorJobDataHolder;

    public PerSyncRateLimitingExecutorInterceptor(int perSyncRunningCountLimit, MirrorJobDataHolder mirrorJobDataHolder)
    {
        this.perSyncRunningCountLimit = perSyncRunningCountLimit;
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }

    @Override
    public void init(Long syncId)
    {
        // putIfAbsent keeps the existing limiter, and its queued tasks, on a repeated init; the
        // new limiter built for the call is then discarded.
        rateLimiters.putIfAbsent(syncId, new RateLimitingExecutorInterceptor(perSyncRunningCountLimit));
    }

    @Override
    public void cleanup(Long syncId)
    {
        rateLimiters.remove(syncId);
    }

    @Override
    public void execute(Runnable runnable, Consumer<Runnable> executor, TaskExecutorInfo taskExecutorInfo)
    {
        // The sync id comes from the job data holder at submission time, not from
        // taskExecutorInfo.
        Long syncId = mirrorJobDataHolder.get().getSync().getEntityId();

        getInterceptor(syncId).execute(runnable, executor, taskExecutorInfo);
    }

    private RateLimitingExecutorInterceptor getInterceptor(Long syncId)
    {
        RateLimitingExecutorInterceptor interceptor = rateLimiters.get(syncId);

        if(interceptor == null)
        {
            throw new LordeTiaException("Failed to find " + RateLimitingExecutorInterceptor.class.getSimpleName() + " for syncId=" + syncId);
        }

        return interceptor;
    }

    @Override
    public synchronized int getPendingCount(int pendingInExecutor)
    {
        // per-sync limiters count only their waiting tasks; executor pending count is added once
        int sum = 0;
        for(Map.Entry<Long, RateLimitingExecutorInterceptor> e : rateLimiters.entrySet())
        {
            // For example, two syncs with 3 and 2 waiting tasks and 4 tasks pending in the
            // executor give 3 + 2 + 4 = 9.
            sum = sum + e.getValue().getPendingCount(0);
        }

        return sum + pendingInExecutor;
    }
}
