/*
 * Creates split contexts for a replication context, either one per range collected in a list or a
 * single one.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.List;

public interface SplitContextsFactory<C extends ReplicationContext, D> {

    SplitContexts<D> create(List<Range<String>> range, C ctx);

    SplitContext<D> create(Range<String> range, C ctx);
}
