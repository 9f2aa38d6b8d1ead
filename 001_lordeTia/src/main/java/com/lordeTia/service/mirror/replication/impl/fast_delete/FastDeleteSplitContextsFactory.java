/*
 * Creates one aggregate split context per key range, each sharing the replication context's
 * interruption checker. The list form keeps the input order and sizes the container to the number
 * of ranges. Creation is logged only when delete-strategy debugging is enabled. The replication
 * also uses the single-range form to add subranges found while processing responses.
 */
package com.lordeTia.service.mirror.replication.impl.fast_delete;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.impl.SplitContext;
import com.lordeTia.service.mirror.replication.impl.SplitContexts;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;

import java.util.List;

public class FastDeleteSplitContextsFactory implements SplitContextsFactory<FastDiffReplicationContext, FastDeleteReplication.Response> {

    private final TaskLogger taskLogger;

    public FastDeleteSplitContextsFactory(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    @Override
    public SplitContexts<FastDeleteReplication.Response> create(List<Range<String>> ranges, FastDiffReplicationContext ctx) {

        SplitContexts<FastDeleteReplication.Response> splitContexts = new SplitContexts<>(ranges.size());

        for (var range : ranges) {
            splitContexts.add(create(range, ctx));
        }

        return splitContexts;
    }

    @Override
    public SplitContext<FastDeleteReplication.Response> create(Range<String> range, FastDiffReplicationContext ctx) {
        if (taskLogger.isDebugDeleteStrategyEnabled()) {
            taskLogger.log("Creating FastDeleteAggregateSplitContext for %s.", range, getClass());
        }
        // Every context made here is a FastDeleteAggregateSplitContext, which the replication
        // relies on when it marks responses as processed.
        return new FastDeleteAggregateSplitContext(range, ctx.getInterruptionChecker());
    }
}
