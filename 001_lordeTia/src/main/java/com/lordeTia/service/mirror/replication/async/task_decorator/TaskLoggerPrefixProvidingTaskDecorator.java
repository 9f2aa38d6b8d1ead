/*
 * Reads the prefix on the submitting thread, then sets it on the worker thread and removes it once
 * the task ends.
 */
package com.lordeTia.service.mirror.replication.async.task_decorator;

import com.lordeTia.service.logging.TaskLoggerPrefixHolder;

import org.springframework.core.task.TaskDecorator;

/**
 * Task decorator used to propagate task logger prefix to threads spawned for asynchronous calls.
 */
public class TaskLoggerPrefixProvidingTaskDecorator implements TaskDecorator {

    @Override
    public Runnable decorate(Runnable runnable) {
        String prefix = new TaskLoggerPrefixHolder().getPrefix();
        return () -> {
            // The removal in finally runs even if the task throws, so the worker's prefix does not
            // outlive the task.
            TaskLoggerPrefixHolder taskLoggerPrefixHolder = new TaskLoggerPrefixHolder();
            try {
                taskLoggerPrefixHolder.set(prefix);
                runnable.run();
            } finally {
                taskLoggerPrefixHolder.remove();
            }
        };
    }
}
