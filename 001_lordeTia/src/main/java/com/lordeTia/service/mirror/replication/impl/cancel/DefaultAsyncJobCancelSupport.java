package com.lordeTia.service.mirror.replication.impl.cancel;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.async.futures.FutureEntrance;
import com.lordeTia.service.mirror.replication.async.futures.FutureStorage;
import com.lordeTia.service.mirror.replication.async.waiting.WaitingSupport;
import com.lordeTia.service.mirror.replication.impl.CompletableFutures;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Handles cancellation of asynchronous replication tasks.
 * <p>
 * Cancellation behavior:
 * 1. Close the future entrance so that no new threads can be started and wait until it is closed.
 * 2. Mark the job as asynchronously interrupted.
 * 3. Log the number of worker and data processing threads.
 * 4. Wait until no futures are running, cancel all stored futures with interruption
 * and wait until they are cancelled, bounded by the configured timeout.
 */
@Component
public class DefaultAsyncJobCancelSupport implements AsyncJobCancelSupport {

    @Autowired
    private TaskLogger taskLogger;

    /**
     * No default is given, so a missing property stops the Spring context from starting.
     */
    @Value("${lordeTia.replication.waitUntilCanceledOnErrorTimeoutMillis}")
    private int waitUntilCanceledOnErrorTimeoutMillis;

    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    @Override
    public void cancel(CancellationReason cancellationReason, FutureEntrance futureBuilderEntrance, FutureStorage futureStorage, ReplicationContext ctx) {
        taskLogger.log("Cancel - %s: cancelling threads.", cancellationReason.toString(), this.getClass());

        // The entrance is closed first so no future can join the storage after the counts and the
        // cancel sweep below, where it would escape cancellation.
        doNotAllowAnyMoreThreadsToStart(futureBuilderEntrance);

        // The job-level flag is raised before the wait below, so running work that checks it can
        // end and let the running counter fall to zero.
        interruptRunningThreads(ctx);

        logNumberOfThreads(futureStorage);

        waitForAllThreadsToFinish(futureStorage);

        taskLogger.log("Cancel - tasks have been cancelled.", this.getClass());
    }

    private void waitForAllThreadsToFinish(FutureStorage futureStorage) {
        taskLogger.log("Cancel - waiting for threads to finish.", this.getClass());

        // Stored futures are cancelled only after the running counter has reached zero.
        new WaitingSupport(250).waitForCondition(() -> futureStorage.getRunningFuturesCounter().get() == 0);

        // Cancel every stored future, interrupting it if it is still running.
        futureStorage.getFutures().forEach(future -> future.cancel(true));

        new CompletableFutures(interruptionChecker, futureStorage.getFutures())
                .waitUntilCancelled(waitUntilCanceledOnErrorTimeoutMillis);
    }

    private void interruptRunningThreads(ReplicationContext ctx) {
        ctx.getJobData().getInterruption().setAsyncInterrupted(true);
    }

    private void doNotAllowAnyMoreThreadsToStart(FutureEntrance futureBuilderEntrance) {
        taskLogger.log("Cancel - Closing barriers so that new threads cannot be created.", this.getClass());

        futureBuilderEntrance.close();

        futureBuilderEntrance
                .waitUntilClosed(() -> taskLogger.log("Cancel - Waiting for barriers to close.", this.getClass()));

        taskLogger.log("Cancel - Barriers have been closed.", this.getClass());
    }

    private void logNumberOfThreads(FutureStorage futureStorage) {
        int workerThreadsCount = futureStorage.getWorkerFutures().size();
        int dataProcessingThreadsCount = futureStorage.getDataProcessingFutures().size();
        // %,d groups digits, e.g. 1234 prints as "1,234" in an English locale.
        taskLogger.log("Cancel - Number of running threads: workers=%,d, dataProcessing=%,d", workerThreadsCount, dataProcessingThreadsCount, this.getClass());
    }

}
