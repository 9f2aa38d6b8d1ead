package com.lordeTia.service.mirror.replication.impl.callbacks.diff;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.impl.callbacks.NoopReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.fast_delete.FastDiffReplicationContext;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Reports the progress of the fast delete counting: the processed records and the total number of records to process.
 */
public class FastDiffKeysDownloadedReplicationCallback extends NoopReplicationCallback<FastDiffReplicationContext> {

    /**
     * Running totals across all ranges of one fast delete counting run.
     */
    private final AtomicLong totalToProcess = new AtomicLong();
    private final AtomicLong totalProcessed = new AtomicLong();
    private final RunningPhaseMessageDeleteStrategy runningPhaseMessageDeleteStrategy;

    public FastDiffKeysDownloadedReplicationCallback(RunningPhaseMessageDeleteStrategy runningPhaseMessageDeleteStrategy) {
        this.runningPhaseMessageDeleteStrategy = runningPhaseMessageDeleteStrategy;
    }

    @Override
    public void beforeReplication(FastDiffReplicationContext ctx) {
        // nothing processed yet and the total is not known
        runningPhaseMessageDeleteStrategy.logActivity(ctx, 0, Optional.empty());
    }

    @Override
    public void beforeFastDeleteCountRequested(Range<String> range, FastDiffReplicationContext ctx) {
        // the total is unknown until the first count is loaded
        runningPhaseMessageDeleteStrategy.logActivity(ctx, totalProcessed.get(), isTheFirstCountRequest(range) ? Optional.empty() : Optional.of(totalToProcess.get()));
    }

    @Override
    public void afterFastDeleteCountLoaded(Range<String> range, FastDiffReplicationContext ctx, Long countInSN, boolean canHaveDeletedRecords) {
        // Only the first count adds to the total, so later per-range counts do not count records
        // twice.
        if(isTheFirstCountRequest(range)){ // only the first count adds to the total
            totalToProcess.addAndGet(countInSN);
        }

        if(!canHaveDeletedRecords){ // ranges without deleted records count as processed
            // For example, a count of 500 in a range that cannot have deleted records adds 500
            // processed records at once.
            totalProcessed.addAndGet(countInSN);
        }

        runningPhaseMessageDeleteStrategy.logActivity(ctx, totalProcessed.get(), Optional.of(totalToProcess.get()));
    }

    private boolean isTheFirstCountRequest(Range<String> range){
        // A first count of 0 leaves the total at 0, so the next SINGLE_RANGE request is treated as
        // the first again.
        return totalToProcess.get() == 0 && range.equals(SysIdRangeSplitter.SINGLE_RANGE);
    }
}
