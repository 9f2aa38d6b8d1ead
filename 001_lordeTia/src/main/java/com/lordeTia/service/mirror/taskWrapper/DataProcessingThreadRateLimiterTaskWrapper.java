package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.async.PerSyncExecutorInterceptor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Task wrapper that implements rate limiting for data processing operations.
 * <p>
 * This wrapper uses the {@link PerSyncExecutorInterceptor} provided by the
 * {@link MirrorDatabaseWrapper} associated with the mirror job. It initializes
 * the interceptor before task execution and cleans it up after task completion.
 */
@Component
public class DataProcessingThreadRateLimiterTaskWrapper implements MirrorTaskWrapper {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    /**
     * Executes the given runnable with rate limiting applied.
     * <p>
     * This method:
     * <ol>
     *   <li>Retrieves the appropriate {@link PerSyncExecutorInterceptor} from the
     *       {@link MirrorDatabaseWrapper} associated with the job</li>
     *   <li>Initializes the interceptor with the sync ID</li>
     *   <li>Executes the task</li>
     *   <li>Cleans up resources in a finally block</li>
     * </ol>
     *
     * @param mirrorJobData The mirror job data containing synchronization information
     * @param runnable The task to be executed with rate limiting
     */
    @Override
    public void run(MirrorJobData mirrorJobData, Runnable runnable) {
        // The sync ID and interceptor are resolved once, so init and cleanup always get the same
        // key and instance.
        Long syncId = mirrorJobData.getSync().getEntityId();
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbPriorityId());
        // These lookups are outside the try: if one fails, neither init nor cleanup runs and the
        // task is skipped.
        PerSyncExecutorInterceptor perSyncRateLimitingExecutorInterceptor = mirrorDatabaseWrapper.taskExecution().perDbExecutorInterceptor();
        try {
            // init is inside the try, so cleanup(syncId) also runs when init throws.
            perSyncRateLimitingExecutorInterceptor.init(syncId);
            runnable.run();
        } finally {
            perSyncRateLimitingExecutorInterceptor.cleanup(syncId);
        }
    }
}
