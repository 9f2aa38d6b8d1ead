package com.lordeTia.web.synchronization.run_exceptionally.tread_tasks;

import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Runs the task under the given security context (the caller's), so the secured services the task
 * calls on a pool thread see the user who started it. The thread's own context is put back
 * afterwards, also when the task throws.
 */
public class SecurityContextProvidingThreadTask implements Runnable {
    private final SecurityContext securityContext;
    private final Runnable task;

    public SecurityContextProvidingThreadTask(SecurityContext securityContext, Runnable task) {
        this.securityContext = securityContext;
        this.task = task;
    }

    @Override
    public void run() {
        SecurityContext previous = SecurityContextHolder.getContext();
        SecurityContextHolder.setContext(securityContext);
        try {
            task.run();
        } finally {
            SecurityContextHolder.setContext(previous);
        }
    }
}
