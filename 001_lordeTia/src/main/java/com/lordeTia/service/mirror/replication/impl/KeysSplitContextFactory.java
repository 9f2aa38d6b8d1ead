/*
 * Builds one KeysSplitContext per key range, all sharing the same replication context, and
 * collects them in the order the ranges were given.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;

public class KeysSplitContextFactory<C extends ReplicationContext> implements SplitContextsFactory<C, Keys> {

    @Override
    public SplitContexts<Keys> create(List<Range<String>> ranges, C ctx) {
        // Sized to the number of ranges, so an empty range list yields an empty SplitContexts.
        final SplitContexts<Keys> splitContexts = new SplitContexts<>(ranges.size());
        for (Range<String> range : ranges) {
            splitContexts.add(create(range, ctx));
        }
        return splitContexts;
    }

    @Override
    public SplitContext<Keys> create(Range<String> range, C ctx) {
        return new KeysSplitContext(range, ctx);
    }
}
