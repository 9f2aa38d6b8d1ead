/*
 * Gates each submitted task through the running sync's future entrance and counts tasks in flight
 * in the sync's future storage. The entrance and storage are taken on the submitting thread, and
 * the count rises inside the entrance and falls after the task.
 */
package com.lordeTia.service.mirror.replication.async.task_decorator;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.async.futures.FutureEntrance;
import com.lordeTia.service.mirror.replication.async.futures.FutureStorage;

import org.springframework.core.task.TaskDecorator;
import org.springframework.util.Assert;

public class EntranceBarrierTaskDecorator implements TaskDecorator {

    @Override
    public Runnable decorate(Runnable runnable) {
        MirrorJobDataHolder mirrorJobDataHolder = new MirrorJobDataHolder();
        MirrorJobData jobData = mirrorJobDataHolder.get();

        Assert.notNull(jobData, "It is expected that you run the code from inside a running synchronization.");

        FutureEntrance futureEntrance = jobData.getFutureManager().getFutureBuilderEntrance();
        FutureStorage futureStorage = jobData.getFutureManager().getFutureStorage();

        return () -> {
            boolean entered = futureEntrance.runInside(() -> futureStorage.getRunningFuturesCounter().incrementAndGet());

            // When the entrance refuses, the task is dropped without running and the counter is
            // left alone.
            if (!entered) {
                return;
            }

            // The finally block lowers the counter even if the task throws.
            try {
                runnable.run();
            } finally {
                futureStorage.getRunningFuturesCounter().decrementAndGet();
            }

        };
    }
}
