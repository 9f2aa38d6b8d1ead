/*
 * A split context for one aggregate request. Every response counts as the last one, and the
 * context reports finished only after the base class is finished and the replication has marked
 * its response processed.
 */
package com.lordeTia.service.mirror.replication.impl.fast_delete;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.impl.DefaultSplitContext;

public class FastDeleteAggregateSplitContext extends DefaultSplitContext<FastDeleteReplication.Response> {

    private volatile boolean responseProcessed = false;

    public FastDeleteAggregateSplitContext(Range<String> range, SyncRunInterruptionChecker interruptionChecker) {
        super(range, interruptionChecker);
    }

    @Override
    public boolean isLastResponse(FastDeleteReplication.Response response) {
        return true;
    }

    @Override
    public boolean isFinished() {
        // Without the processed flag, the context could be removed before its subranges or diff
        // sync were queued.
        return super.isFinished() && responseProcessed;
    }

    @Override
    public boolean isRequestNextKeysFuture() {
        // Once the context is finished this returns false, so a processed context never asks for
        // another future.
        return !isFinished() && getFuture() == null;
    }

    public void markResponseProcessed() {
        responseProcessed = true;
    }
}
