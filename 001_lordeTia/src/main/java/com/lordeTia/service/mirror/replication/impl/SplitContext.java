/*
 * Describes the per-range state of split work: the key range, its current future, end-of-data and
 * finish checks, and its processing futures.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;

public interface SplitContext<D> {

    Range<String> getRange();

    GenericFuture<D> getFuture();

    void setFuture(GenericFuture<D> future);

    boolean isLastResponse(final D response);

    boolean isFinished();

    boolean isRequestNextKeysFuture();

    CompletableFutures getDataProcessingFutures();
}
