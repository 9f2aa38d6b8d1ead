/*
 * Tracks each asynchronous task of a running sync in the threads monitor. decorate runs on the
 * submitting thread and captures the sync id, sync name, log id, queue time and task details. The
 * returned task, on the worker thread, builds a ThreadDetails stamped with its start time,
 * registers it under the thread name and in the thread-local holder, runs, then marks it finished
 * and unregisters it. All three collaborators must be set through the setters before decorate is
 * called.
 */
package com.lordeTia.service.mirror.replication.async.task_decorator;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.TaskDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetails;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetailsHolder;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadsMonitor;

import java.time.LocalDateTime;

import org.springframework.core.task.TaskDecorator;
import org.springframework.util.Assert;

public class ThreadsMonitoringTaskDecorator implements TaskDecorator {

    private ThreadsMonitor threadsMonitor;

    private ThreadDetailsHolder threadDetailsHolder;

    private TaskDetailsHolder taskDetailsHolder;

    @Override
    public Runnable decorate(Runnable runnable) {
        MirrorJobDataHolder mirrorJobDataHolder = new MirrorJobDataHolder();
        MirrorJobData jobData = mirrorJobDataHolder.get();

        // Submitting outside a sync fails here, at submission, with an IllegalArgumentException.
        Assert.notNull(jobData, "It is expected that you run the code from inside a running synchronization.");

        Long syncId = jobData.getSync().getEntityId();
        String syncName = jobData.getSync().getName();
        Long logId = jobData.getActivityLog().getEntityId();
        LocalDateTime queuedOn = LocalDateTime.now();
        String taskDetails = taskDetailsHolder.get();

        return () -> {
            String threadName = Thread.currentThread().getName();
            try {
                ThreadDetails workerDetails = new ThreadDetails(syncId, syncName, taskDetails, logId, queuedOn, LocalDateTime.now());

                threadsMonitor.addThreadDetails(threadName, workerDetails);
                threadDetailsHolder.set(workerDetails);

                runnable.run();
            } finally {
                // The status is set before the holder is cleared, because after remove, get
                // returns the shared placeholder instead.
                threadDetailsHolder.get().setStatus(ThreadDetails.Status.FINISHED);

                threadsMonitor.removeThreadDetails(threadName);
                // Clearing keeps a reused pool thread from carrying this record into its next
                // task.
                threadDetailsHolder.remove();
            }
        };
    }

    public void setThreadsMonitor(ThreadsMonitor threadsMonitor) {
        this.threadsMonitor = threadsMonitor;
    }

    public void setThreadDetailsHolder(ThreadDetailsHolder threadDetailsHolder) {
        this.threadDetailsHolder = threadDetailsHolder;
    }

    public void setTaskDetailsHolder(TaskDetailsHolder taskDetailsHolder) {
        this.taskDetailsHolder = taskDetailsHolder;
    }
}
