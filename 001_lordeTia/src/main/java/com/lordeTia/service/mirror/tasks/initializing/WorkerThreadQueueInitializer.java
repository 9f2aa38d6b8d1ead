/*
 * Prepares the worker executor for one synchronization run. The sync's entity ID keys a sub-queue
 * in the shared LordeTiaThreadPoolTaskExecutor, and PriorityMapper converts the scheduler priority
 * the job was executed with into that sub-queue's priority.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.async.PriorityMapper;
import com.lordeTia.service.mirror.replication.async.LordeTiaThreadPoolTaskExecutor;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkerThreadQueueInitializer implements SynchronizationInitializer {

    private static final String WORKER_EXECUTOR_NAME = "Worker Task Executor";

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private LordeTiaThreadPoolTaskExecutor taskExecutor;

    @Autowired
    private PriorityMapper priorityMapper;

    @Override
    public void init(MirrorJobData jobData) {

        final var queueId = getQueueId(jobData);
        final var priority = priorityMapper.toMultiQueuePriority(jobData.getMirrorJobSync().getExecutedSchedulerPriority());

        // The remove call comes before the add. Any sub-queue an earlier run of the same sync
        // registered under this ID is dropped first, and then one carrying this run's priority is
        // added.
        taskExecutor.removeSubQueue(queueId);
        taskLogger.logDebug("Creating a sub-queue (key=%s) in %s.", queueId, WORKER_EXECUTOR_NAME, getClass());
        taskExecutor.addSubQueue(queueId, priority);

        taskLogger.logDebug("Sub-queues created.", getClass());
    }

    private Long getQueueId(MirrorJobData jobData) {
        return jobData.getSync().getEntityId();
    }
}
