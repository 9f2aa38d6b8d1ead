/*
 * Tracks the current request future for one key range and the data processing futures of that
 * range, leaving the subclass to decide which response is the last one for the range.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;

public abstract class DefaultSplitContext<D> implements SplitContext<D> {
    private GenericFuture<D> future;
    private final Range<String> range;
    private final CompletableFutures dataProcessingFutures;

    public DefaultSplitContext(Range<String> range, SyncRunInterruptionChecker interruptionChecker) {
        this.range = range;
        dataProcessingFutures = new CompletableFutures(interruptionChecker);
    }

    @Override
    public Range<String> getRange() {
        return range;
    }

    @Override
    public GenericFuture<D> getFuture() {
        return future;
    }

    @Override
    public void setFuture(GenericFuture<D> future) {
        this.future = future;
    }

    @Override
    public abstract boolean isLastResponse(D response);

    @Override
    public boolean isFinished() {
        // get on a done future returns without waiting, or throws GenericFutureException if the
        // future failed.
        return future != null && future.isDone() && isLastResponse(future.get());
    }

    @Override
    public boolean isRequestNextKeysFuture() {
        // True when the range is not finished and no request is in flight. Example: with no future
        // yet, isFinished is false and this returns true.
        return !isFinished() && (future == null || future.isDone());
    }

    @Override
    public CompletableFutures getDataProcessingFutures() {
        return dataProcessingFutures;
    }
}
