package com.lordeTia.service.mirror.replication.async;

/**
 * Executor interceptor that is initialized and cleaned up per synchronization.
 */
public interface PerSyncExecutorInterceptor extends ExecutorInterceptor {

    /**
     * Called with the sync id of one synchronization; cleanup is the counterpart for the same id.
     */
    void init(Long syncId);

    void cleanup(Long syncId);

}
