/*
 * Captures the safeguard token of the submitting thread at decorate time and passes it with the
 * task to SafeGuardTokenHolder.with on the worker thread.
 */
package com.lordeTia.service.mirror.replication.async.task_decorator;

import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.mirrordb.guard.SafeGuardTokenHolder;

import org.springframework.core.task.TaskDecorator;

public class SafeGuardProvidingTaskDecorator implements TaskDecorator {

    @Override
    public Runnable decorate(Runnable runnable) {
        SafeGuardToken safeGuardToken = SafeGuardTokenHolder.get();
        return () -> SafeGuardTokenHolder.with(safeGuardToken, runnable);
    }

}
