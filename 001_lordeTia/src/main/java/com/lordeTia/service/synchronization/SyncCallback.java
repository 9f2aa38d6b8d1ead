package com.lordeTia.service.synchronization;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

import java.util.function.Consumer;

/**
 * SyncCallbackImpl opens a new transaction per batch, not one for all syncs.
 */
public interface SyncCallback {

    /**
     * Executes the consumer on each sync. When the consumer receives a sync,
     * a transaction has already been opened.
     * @param consumer action to run for each sync
     */
    void doWithAllSyncs(Consumer<SynchronizationEntity> consumer);

}
