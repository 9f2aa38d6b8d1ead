/*
 * Runs the callback at once in the calling thread, ignoring the future manager and the log
 * messages.
 */
package com.lordeTia.service.mirror.replication.async;

import com.lordeTia.service.mirror.replication.async.futures.FutureManager;

/**
 * Synchronous implementation.
 */
public class DpThreadHelperNoop implements DpThreadHelper {

    @Override
    public void joinOrRunInNew(FutureManager futureManager, Runnable forkRun, Messages messages) {
        forkRun.run();
    }

}
