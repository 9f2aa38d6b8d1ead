/*
 * Builds one records-by-records split context per key range, all sharing the same replication
 * context that their completion checks read.
 */
package com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream.split;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream.RecordsByRecordsStreamReplicationContext;
import com.lordeTia.service.mirror.replication.impl.SplitContext;
import com.lordeTia.service.mirror.replication.impl.SplitContexts;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;

import java.util.List;

/**
 * {@link SplitContextsFactory} for records-by-records stream replication.
 */
public class RecordsByRecordsStreamSplitContextFactory<C extends RecordsByRecordsStreamReplicationContext> implements SplitContextsFactory<C, Void> {

	@Override
	public SplitContexts<Void> create(List<Range<String>> ranges, C ctx) {
		// Each range goes through the single-range overload, so both entry points yield the same
		// context type; SplitContexts.createFromRanges assembles the result.
		return SplitContexts.createFromRanges(ranges, range -> create(range, ctx));
	}

	@Override
	public SplitContext<Void> create(Range<String> range, C ctx) {
		return new RecordsByRecordsStreamSplitContext(range, ctx);
	}

}
