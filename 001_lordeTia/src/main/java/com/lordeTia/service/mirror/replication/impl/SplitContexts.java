/*
 * A list of split contexts with helpers that look across all of them: whether every one is
 * finished, which futures are still pending, and the ranges in order. It also has a factory method
 * that builds the list from ranges.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

public class SplitContexts<D> extends ArrayList<SplitContext<D>> {

    public SplitContexts() {
    }

    public SplitContexts(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * An empty list counts as finished.
     */
    public boolean isFinished() {
        for (SplitContext splitCtx : this) {
            if (!splitCtx.isFinished()) return false;
        }
        return true;
    }

    public Collection<CompletableFuture<?>> getNotFinishedFutures() {
        final List<CompletableFuture<?>> result = new ArrayList<>(this.size() + 1);
        for (SplitContext<D> splitContext : this) {
            // Contexts whose future is still null are left out, so the result may hold fewer
            // futures than there are unfinished contexts.
            if (!splitContext.isFinished() && splitContext.getFuture() != null) {
                result.add(splitContext.getFuture().getCompletableFuture());
            }
        }
        return result;
    }

    public List<Range<String>> getRanges() {
        final List<Range<String>> ranges = new ArrayList<>(size());
        for (SplitContext<D> splitContext : this) {
            ranges.add(splitContext.getRange());
        }
        return ranges;
    }

    public static <T> SplitContexts<T> createFromRanges(List<Range<String>> ranges, Function<Range<String>, SplitContext<T>> creator) {
        // The creator is applied to each range in list order.
        return ranges.stream().map(creator).collect(Collectors.toCollection(SplitContexts::new));
    }
}
