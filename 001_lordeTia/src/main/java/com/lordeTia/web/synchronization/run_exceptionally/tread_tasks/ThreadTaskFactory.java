/*
 * Spring component that wraps a task for a given sync id in two layers: a
 * PreconditionsCheckingThreadTask, placed inside a SecurityContextProvidingThreadTask.
 */
package com.lordeTia.web.synchronization.run_exceptionally.tread_tasks;

import com.lordeTia.web.synchronization.run_exceptionally.PreconditionsChecker;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Component
public class ThreadTaskFactory {
    private final PreconditionsChecker preconditionsChecker;

    @Autowired
    public ThreadTaskFactory(PreconditionsChecker preconditionsChecker) {
        this.preconditionsChecker = preconditionsChecker;
    }

    public Runnable create(Long syncId, Runnable task) {
        Runnable wrapper = new PreconditionsCheckingThreadTask(preconditionsChecker, syncId, task);
        // The security context is read here, on the thread that calls create, not later on
        // whichever thread runs the returned Runnable.
        wrapper = new SecurityContextProvidingThreadTask(SecurityContextHolder.getContext(), wrapper);
        return wrapper;
    }
}
