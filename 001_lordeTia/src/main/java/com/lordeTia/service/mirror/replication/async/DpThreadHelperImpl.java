package com.lordeTia.service.mirror.replication.async;

import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.replication.async.futures.Result;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Asynchronous thread helper implementation.
 */
public class DpThreadHelperImpl implements DpThreadHelper {

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    @Qualifier("dpExecutor")
    private MonitoringThreadPoolTaskExecutor dpMonitoringThreadPoolTaskExecutor;

    /**
     * Runs the callback in a data processing thread, directly when already in one, otherwise in a new one.
     */
    @Override
    public void joinOrRunInNew(FutureManager futureManager, Runnable forkRun, Messages messages) {
        // when we are already running in dp thread we don't need to spawn another, can directly run the job
        if(isRunningInDpThread()) {
            forkRun.run();
        } else {
            // The finally block purges finished futures even when waiting fails.
            try {
                // if we are not running in the dp thread we need to spawn another one
                Result<Void, Void> buildFutureResult = futureManager.buildFuture(Void.class, Void.class, it ->
                        it.doInDataProcessingThread(() -> {
                    forkRun.run();
                    return null;
                }).close());
                try {
                    // The after message is logged only on success. Interruption and task failure
                    // are both wrapped with the error message.
                    taskLogger.log(messages.getBefore(), getClass());
                    // wait in this thread until the job has finished in the dp thread
                    buildFutureResult.getLast().get();
                    taskLogger.log(messages.getAfter(), getClass());
                } catch (Exception e) {
                    throw new LordeTiaException(messages.getError(), e);
                }
            } finally {
                futureManager.getFutureStorage().removeFinished();
            }
        }
    }

    /**
     * Check whether we are running in the dp thread.
     */
    private boolean isRunningInDpThread() {
        // Without a prefix no thread can count as a dp thread, so the job is always spawned.
        if(dpMonitoringThreadPoolTaskExecutor.getThreadNamePrefix() == null) {
            return false;
        }
        // Detection relies only on the name prefix, so any thread whose name starts with it runs
        // the job inline.
        return Thread.currentThread().getName().startsWith(dpMonitoringThreadPoolTaskExecutor.getThreadNamePrefix());
    }

}
