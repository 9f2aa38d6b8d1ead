/*
 * Copies the submitting thread's mirror job data onto the worker thread for the task's duration,
 * then clears it so a reused pool thread does not keep it.
 */
package com.lordeTia.service.mirror.replication.async.task_decorator;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;

import org.springframework.core.task.TaskDecorator;

/**
 * Task decorator used to propagate thread local data to threads spawned for asynchronous calls.
 */
public class MirrorJobDataHolderProvidingTaskDecorator implements TaskDecorator {

    /**
     * Must be set through the setter before decorate is called, because decorate reads it on the
     * submitting thread.
     */
    private MirrorJobDataHolder mirrorJobDataHolder;

    @Override
    public Runnable decorate(Runnable runnable) {
        MirrorJobData jobData = mirrorJobDataHolder.get();
        return () -> {
            try {
                mirrorJobDataHolder.set(jobData);
                runnable.run();
            } finally {
                mirrorJobDataHolder.remove();
            }
        };
    }

    public void setMirrorJobDataHolder(MirrorJobDataHolder mirrorJobDataHolder) {
        this.mirrorJobDataHolder = mirrorJobDataHolder;
    }
}
