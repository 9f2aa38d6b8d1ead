package com.lordeTia.service.mirror.taskWrapper;

import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;

import org.springframework.stereotype.Component;

/**
 * Delegate implementation of {@link MirrorTaskWrapper} that manages thread executor queues
 * for data processing tasks.
 * <p>
 * It uses a {@link MirrorDatabaseWrapper} to find the queue-managing wrapper for the mirror job's
 * database, and then delegates the actual queue management to it.
 */
@Component
public class DpThreadExecutorQueueManagingWrapperDelegate implements MirrorTaskWrapper {

    private final MirrorDatabases mirrorDatabases;

    /**
     * Constructs a new DpThreadExecutorQueueManagingWrapperDelegate with the specified MirrorDatabases.
     *
     * @param mirrorDatabases The MirrorDatabases containing database wrappers for different mirror jobs.
     */
    public DpThreadExecutorQueueManagingWrapperDelegate(MirrorDatabases mirrorDatabases) {
        // The database registry is the only state. Each run looks up the wrapper that does the
        // actual work.
        this.mirrorDatabases = mirrorDatabases;
    }

    /**
     * Executes the given runnable with queue management.
     * <p>
     * This method:
     * <ol>
     *   <li>Retrieves the appropriate {@link MirrorDatabaseWrapper} from the {@link MirrorDatabases}
     *       container</li>
     *   <li>Gets the data processing queue-managing wrapper from the wrapper's
     *       task execution component</li>
     *   <li>Delegates the execution of the task to this queue-managing wrapper</li>
     * </ol>
     *
     * @param mirrorJobData The mirror job data containing synchronization information
     * @param runnable The task to be executed with queue management
     */
    @Override
    public void run(MirrorJobData mirrorJobData, Runnable runnable) {
        // The lookup runs per call, so each job's sub-queue goes into the executor of its own
        // mirror database.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(mirrorJobData.getSync().getMirrorDbPriorityId());
        MirrorTaskWrapper dpThreadExecutorQueueManagingWrapper = mirrorDatabaseWrapper.taskExecution().dpThreadExecutorQueueManagingWrapper();
        // There is no try/finally here: setup and cleanup belong to the wrapper delegated to. A
        // failed lookup throws before any sub-queue is created.
        dpThreadExecutorQueueManagingWrapper.run(mirrorJobData, runnable);
    }
}
