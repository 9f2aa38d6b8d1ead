/*
 * Captures the mirror logger of the submitting thread at decorate time, installs it on the worker
 * thread before the task runs and removes it afterwards, even when the task throws.
 */
package com.lordeTia.service.mirror.replication.async.task_decorator;

import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerHolder;

import org.springframework.core.task.TaskDecorator;

public class MirrorLoggerProvidingTaskDecorator implements TaskDecorator {
    @Override
    public Runnable decorate(Runnable runnable) {
        MirrorLogger mirrorLogger = MirrorLoggerHolder.get();
        return () -> {
            try {
                MirrorLoggerHolder.set(mirrorLogger);
                runnable.run();
            } finally {
                MirrorLoggerHolder.remove();
            }
        };
    }
}
