package com.lordeTia.service.mirror.replication.impl.callbacks.diff;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.impl.callbacks.NoopReplicationCallback;
import com.lordeTia.service.mirror.replication.impl.diff.ComparatorCtx;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;
import com.lordeTia.streamingComparator.ComparisonResult;

import java.util.Set;

/**
 * Reports the number of records processed during a key-by-key diff, after keys are loaded and after data are loaded.
 *
 * @param <C> ReplicationContext or an extending class
 */
public abstract class AbstractDiffKeysDownloadedReplicationCallback<C extends DiffKeyByKeyReplicationContext> extends NoopReplicationCallback<C> {

    @Override
    public void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C ctx) {
        // Records the keys-diff result of this range, excluding the created and updated records
        // that still need their data loaded.
        addKeysForDiffDownloaded(ctx, computeProcessedRecords(range, ctx));
    }

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        // Created and updated records are counted here, once their data are loaded, so each record
        // is counted only once.
        addKeysForDiffDownloaded(ctx, sysIdsToLoad.size());
    }

    /**
     * Returns the number of records processed by the keys diff, reduced by the created and updated records
     * which are processed later when their data are loaded.
     * In a dry run, the updated sys_ids are added to the dry run update buffer.
     */
    protected long computeProcessedRecords(Range<String> range, C ctx){
        final ComparatorCtx comparatorCtx = ctx.getComparatorCtx(range);
        final ComparisonResult comparisonResult = comparatorCtx.getComparisonResult();
        // In a dry run, the updated sys_ids go to the dry run buffer.
        if(ctx.getJobData().getMirrorJobDryRun().isActive()){
            ctx.addToToDryRunUpdateBuffer(range, comparisonResult.updatedSysIds());
        }

        final long recordsToProcessInFuture = comparisonResult.created().size() + comparisonResult.updated().size();
        // If the diff processed 100 records, 10 created and 5 updated, this returns 85; the other
        // 15 are counted after their data load.
        return comparisonResult.toMirrorProcessedCount() - recordsToProcessInFuture;
    }

    protected abstract void addKeysForDiffDownloaded(C ctx, long processedRecords);
}
