package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.lordeTia.service.mirror.replication.impl.callbacks.diff.AbstractDiffKeysDownloadedReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.callbacks.diff.RunningPhaseMessageDeleteStrategy;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Callback updating the deleting phase message by calling the proper logging strategy
 * with the total count of downloaded diff keys.
 *
 * @param <C> Expected replication context instance {@link DiffKeyByKeyReplicationContext}.
 */
public class DeletingStrategyPhaseLoggingReplicationCallback<C extends DiffKeyByKeyReplicationContext> extends AbstractDiffKeysDownloadedReplicationCallback<C> {

    /**
     * This is a running total for the lifetime of this instance and is never reset. It is atomic
     * so the sum stays exact if calls overlap.
     */
    private final AtomicLong diffKeysDownloaded = new AtomicLong();
    private final RunningPhaseMessageDeleteStrategy runningPhaseMessageDeleteStrategy;

    public DeletingStrategyPhaseLoggingReplicationCallback(RunningPhaseMessageDeleteStrategy runningPhaseMessageDeleteStrategy) {
        this.runningPhaseMessageDeleteStrategy = runningPhaseMessageDeleteStrategy;
    }

    @Override
    protected void addKeysForDiffDownloaded(C ctx, long keysForDiffDownloadedToAdd) {
        // The total is cumulative. For example, adds of 100 and then 250 log totals of 100 and
        // then 350.
        long totalDownloaded = diffKeysDownloaded.addAndGet(keysForDiffDownloadedToAdd);

        runningPhaseMessageDeleteStrategy.logActivity(ctx, totalDownloaded, Optional.empty());
    }
}
