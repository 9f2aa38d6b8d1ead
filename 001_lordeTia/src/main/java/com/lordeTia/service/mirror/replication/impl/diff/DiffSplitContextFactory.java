/*
 * Creates one DiffSplitContext per range, in the order the ranges are given, and logs each
 * creation at trace level. The list variant sizes SplitContexts to the range count and delegates
 * to the single-range variant, so both paths build contexts the same way.
 */
package com.lordeTia.service.mirror.replication.impl.diff;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.impl.SplitContext;
import com.lordeTia.service.mirror.replication.impl.SplitContexts;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;

import java.util.List;

public class DiffSplitContextFactory<C extends DiffKeyByKeyReplicationContext> implements SplitContextsFactory<C, Keys> {

    private final TaskLogger taskLogger;

    public DiffSplitContextFactory(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    @Override
    public SplitContexts<Keys> create(List<Range<String>> ranges, C ctx) {
        SplitContexts<Keys> splitContexts = new SplitContexts<>(ranges.size());

        for (Range<String> range : ranges) {
            splitContexts.add(create(range, ctx));
        }

        return splitContexts;
    }

    @Override
    public SplitContext<Keys> create(Range<String> range, C ctx) {
        taskLogger.logTrace("Creating DiffSplitContext for %s.", range, this.getClass());

        // The range's comparator context must already be registered, because the DiffSplitContext
        // constructor reads its streaming comparator.
        return new DiffSplitContext(range, ctx);
    }
}
