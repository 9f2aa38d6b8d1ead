/*
 * Wraps each task in a TopMostRunnable that carries the id of the sync running on the submitting
 * thread, so the id can be read from the task object. Running the wrapper simply delegates to the
 * task.
 */
package com.lordeTia.service.mirror.replication.async.task_decorator;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import org.springframework.core.task.TaskDecorator;
import org.springframework.util.Assert;

public class TopMostTaskDecorator implements TaskDecorator {

    private MirrorJobDataHolder mirrorJobDataHolder;

    /**
     * With this constructor, the holder must be set through the setter before decorate is called.
     */
    public TopMostTaskDecorator() {
        //empty constructor
    }

    public TopMostTaskDecorator(MirrorJobDataHolder mirrorJobDataHolder) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }

    @Override
    public Runnable decorate(Runnable runnable) {
        MirrorJobData jobData = mirrorJobDataHolder.get();

        Assert.notNull(jobData, "It is expected that you run the code from inside a running synchronization.");

        // The id is captured now, at submission, not when the task runs.
        Long syncId = jobData.getSync().getEntityId();
        return new TopMostRunnable() {

            @Override
            public Long getSyncId() {
                return syncId;
            }

            @Override
            public void run() {
                runnable.run();
            }
        };
    }

    public void setMirrorJobDataHolder(MirrorJobDataHolder mirrorJobDataHolder) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }
}
