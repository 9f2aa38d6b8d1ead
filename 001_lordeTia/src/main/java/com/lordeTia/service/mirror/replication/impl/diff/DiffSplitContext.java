/*
 * Tracks one sys_id range of a diff replication. The range counts as finished only when its
 * streaming comparator has no further batches and its upsert queue is null or empty. Keys still
 * queued after the comparison ends therefore keep the range running.
 */
package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.impl.KeysSplitContext;
import com.lordeTia.streamingComparator.StreamingComparator;

import java.util.Queue;

public class DiffSplitContext extends KeysSplitContext {
    private final DiffKeyByKeyReplicationContext ctx;
    private final StreamingComparator streamingComparator;

    public DiffSplitContext(Range<String> range,
                            DiffKeyByKeyReplicationContext ctx) {
        super(range, ctx);
        this.streamingComparator = ctx.getComparatorCtx(range).getStreamingComparator();
        this.ctx = ctx;
    }

    @Override
    public boolean isFinished() {
        Queue<String> queue = ctx.getUpsertBuffer(getRange()).getKeysToUpsert();

        return !streamingComparator.hasNext() && (queue == null || queue.isEmpty());
    }
}
