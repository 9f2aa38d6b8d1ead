package com.lordeTia.service.mirror.replication.async;

import java.util.concurrent.Executor;

/**
 * Executor that delegates to the executor set through {@link #register(Executor)}.
 */
public interface DelegatingExecutor extends Executor {

    /**
     * Replaces the target for all later execute calls.
     */
    void register(Executor executor);

}
