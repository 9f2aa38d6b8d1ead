/*
 * Chooses an interceptor by mirror database type and forwards every call to it. At construction it
 * reads the property mirror.<code>.waitingForLockQueueSize for each database type. A blank value
 * yields a pass-through interceptor, and a number yields a per-sync rate limiter with that limit.
 * The type is read from the configuration on each call rather than stored, so routing follows
 * whatever type the configuration reports at that moment. For the rate-limiting variant, a sync id
 * must go through init before its tasks are executed, and through cleanup afterwards.
 */
package com.lordeTia.service.mirror.replication.async.impl;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.async.PerSyncExecutorInterceptor;
import com.lordeTia.service.mirror.replication.async.TaskExecutorInfo;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.EnumMap;
import java.util.function.Consumer;

public class PerDbExecutorInterceptor implements PerSyncExecutorInterceptor
{
    private final ImmutableMap<DatabaseType, PerSyncExecutorInterceptor> interceptors;

    private final MirrorDbConfiguration mirrorDbConfiguration;

    public PerDbExecutorInterceptor(PropertiesAccessor propertiesAccessor, MirrorJobDataHolder mirrorJobDataHolder, MirrorDbConfiguration mirrorDbConfiguration)
    {
        this.mirrorDbConfiguration = mirrorDbConfiguration;

        EnumMap<DatabaseType, PerSyncExecutorInterceptor>  interceptorsEnumMap = new EnumMap<>(DatabaseType.class);

        for(DatabaseType dbType : DatabaseType.getAllTypes())
        {
            // The empty-string default marks an unset property, which selects pass-through below.
            String waitingForLockQueueSizeStr = propertiesAccessor.getProperty("mirror." + dbType.getCode() + ".waitingForLockQueueSize","");

            Integer waitingForLockQueueSize = null;
            if(!waitingForLockQueueSizeStr.isEmpty())
            {
                // A value such as "5" caps each sync at five running tasks; a non-numeric value
                // makes Integer.valueOf throw NumberFormatException, which fails construction.
                waitingForLockQueueSize = Integer.valueOf(waitingForLockQueueSizeStr);
            }

            interceptorsEnumMap.put(dbType, createInterceptor(waitingForLockQueueSize, mirrorJobDataHolder));
        }

        // The map is immutable after construction, so calls from any thread read it without
        // locking.
        interceptors = Maps.immutableEnumMap(interceptorsEnumMap);
    }

    private PerSyncExecutorInterceptor createInterceptor(Integer waitingForLockQueueSize, MirrorJobDataHolder mirrorJobDataHolder)
    {
        if(waitingForLockQueueSize == null)
        {
            return new PassThroughExecutorInterceptor();
        }

        return new PerSyncRateLimitingExecutorInterceptor(waitingForLockQueueSize, mirrorJobDataHolder);
    }

    private PerSyncExecutorInterceptor getInterceptor()
    {
        // Types absent from the map, meaning those not returned by getAllTypes, fall back to the
        // shared pass-through instance.
        return interceptors.getOrDefault(mirrorDbConfiguration.getMirrorDbType(), PassThroughExecutorInterceptor.INSTANCE);
    }

    @Override
    public void execute(Runnable runnable, Consumer<Runnable> executor, TaskExecutorInfo taskExecutorInfo)
    {
        getInterceptor().execute(runnable, executor, taskExecutorInfo);
    }

    @Override
    public void init(Long syncId)
    {
        getInterceptor().init(syncId);
    }

    @Override
    public void cleanup(Long syncId)
    {
        getInterceptor().cleanup(syncId);
    }

    @Override
    public int getPendingCount(int pendingInExecutor)
    {
        return getInterceptor().getPendingCount(pendingInExecutor);
    }
}
