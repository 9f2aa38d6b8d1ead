/*
 * Keeps the split contexts of one source and target, keyed by their range and in insertion order.
 * getRanges and getSplitContexts therefore return the ranges in the order they were created or
 * restored. The per-range accessors and readers are synchronized on the map, while
 * createSplitContexts and setSplitContexts are not.
 */
package com.lordeTia.service.mirror.resume;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.impl.diff.UpsertBuffer;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ResumeSplitCtxs extends LinkedHashMap<Range<String>, ResumeSplitCtx> {

    /**
     * Replaces all contexts with fresh ones, one per range. A duplicate range keeps the position
     * of its first occurrence and ends up as a single entry.
     */
    public void createSplitContexts(List<Range<String>> ranges) {
        clear();
        for (Range<String> range : ranges) {
            put(range, new ResumeSplitCtx(range));
        }
    }

    public synchronized List<Range<String>> getRanges() {
        List<Range<String>> ranges = new ArrayList<>(size());
        for (ResumeSplitCtx resumeSplitCtx : values()) {
            ranges.add(resumeSplitCtx.getRange());
        }
        return ranges;
    }

    public synchronized void setLastSuccessfulSysIds(
        Range<String> range, LastSysIds lastSysIds
    ) {
        // A range that is not known yet gets a new context here, so ids reported for it are still
        // kept.
        if (!containsKey(range)) {
            put(range, new ResumeSplitCtx(range));
        }
        get(range).setLastSuccessfulSysIds(lastSysIds);
    }

    /**
     * The range must already have a context; unlike setLastSuccessfulSysIds, nothing is added
     * here.
     */
    public synchronized void setDiffSyncUpsertBuffer(
        Range<String> range, UpsertBuffer diffSyncUpsertBuffer
    ) {
        get(range).setDiffSyncUpsertBuffer(diffSyncUpsertBuffer);
    }

    public synchronized List<ResumeSplitCtx> getSplitContexts() {
        return new ArrayList<>(values());
    }

    /**
     * Captured means at least one range exists, whether or not any ids were recorded for it.
     */
    public synchronized boolean isStateCaptured() {
        return size() > 0;
    }

    /**
     * Rebuilds the map from deserialized contexts, keying each one by its own range.
     */
    public void setSplitContexts(List<ResumeSplitCtx> splitContexts) {
        clear();
        for (ResumeSplitCtx splitContext : splitContexts) {
            put(splitContext.getRange(), splitContext);
        }
    }
}
