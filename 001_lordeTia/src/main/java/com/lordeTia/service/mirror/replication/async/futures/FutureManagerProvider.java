/*
 * Builds a FutureManager for one mirror database by combining shared, Spring-injected executors,
 * logger and detail holders with the executor and data-processing task details holder that belong
 * to that database's task execution. Each call creates its own FutureStorage, FutureEntrance and
 * FutureWaitingSupport, so managers created by separate calls never share stored futures.
 */
package com.lordeTia.service.mirror.replication.async.futures;

import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.async.monitoring.TaskDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetailsHolder;
import com.lordeTia.service.mirror.replication.async.waiting.FutureWaitingSupport;
import com.lordeTia.util.thread.concurrency.FutureUtils;

import java.util.concurrent.Executor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class FutureManagerProvider
{
    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private Executor taskExecutor;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private Executor serviceTaskExecutor;

    @Autowired
    private FutureUtils futureUtils;

    @Autowired
    private ThreadDetailsHolder workerThreadDetailsHolder;

    /**
     * The qualifier selects the bean named workerTaskDetailHolder for worker tasks; the
     * data-processing details holder given to each manager comes from the database instead.
     */
    @Autowired
    @Qualifier("workerTaskDetailHolder")
    private TaskDetailsHolder workerTaskDetailsHolder;

    @Autowired
    private SyncRunInterruptionChecker syncRunInterruptionChecker;

    public FutureManager create(Long mirrorDbId)
    {
        // Only the executor and data-processing details holder come from this per-database lookup;
        // every other collaborator is the same for all managers this bean creates.
        MirrorDatabaseWrapper.TaskExecution taskExecution = mirrorDatabases.findByMirrorDbId(mirrorDbId).taskExecution();

        // The waiting support gets the real interruption checker, unlike the no-op one
        // FutureStorage uses internally.
        return new FutureManager(
                taskLogger,
                taskExecutor,
                workerTaskDetailsHolder,
                taskExecution.executor(),
                taskExecution.dpTaskDetailsHolder(),
                serviceTaskExecutor,
                new FutureStorage(),
                new FutureEntrance(),
                futureUtils,
                workerThreadDetailsHolder,
                new FutureWaitingSupport(syncRunInterruptionChecker)
        );
    }
}
