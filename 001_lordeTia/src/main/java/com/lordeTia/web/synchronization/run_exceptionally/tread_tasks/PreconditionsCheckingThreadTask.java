/*
 * Runnable that first calls PreconditionsChecker.check with the stored sync id and only then runs
 * the wrapped task. If check throws, the exception leaves run and the wrapped task never starts.
 */
package com.lordeTia.web.synchronization.run_exceptionally.tread_tasks;

import com.lordeTia.web.synchronization.run_exceptionally.PreconditionsChecker;

public class PreconditionsCheckingThreadTask implements Runnable {
    private final PreconditionsChecker preconditionsChecker;
    private final Long syncId;
    private final Runnable task;

    public PreconditionsCheckingThreadTask(PreconditionsChecker preconditionsChecker, Long syncId, Runnable task) {
        this.preconditionsChecker = preconditionsChecker;
        this.syncId = syncId;
        this.task = task;
    }

    @Override
    public void run() {
        preconditionsChecker.check(syncId);
        task.run();
    }
}
