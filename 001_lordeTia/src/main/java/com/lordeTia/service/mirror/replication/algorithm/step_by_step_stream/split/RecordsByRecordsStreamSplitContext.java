/*
 * Decides when streaming one key range is complete, using state held in the shared replication
 * context instead of the Void response.
 */
package com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream.split;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream.RecordsByRecordsStreamReplicationContext;
import com.lordeTia.service.mirror.replication.impl.DefaultSplitContext;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.function.Predicate;

import org.springframework.util.StringUtils;

/**
 * Context used to split one range into multiple batches into sequential operations mode.
 */
public class RecordsByRecordsStreamSplitContext extends DefaultSplitContext<Void> {

	private final RecordsByRecordsStreamReplicationContext ctx;

	public RecordsByRecordsStreamSplitContext(Range<String> range,
											  RecordsByRecordsStreamReplicationContext ctx) {
		super(range, ctx.getInterruptionChecker());
		this.ctx = ctx;
	}

	@Override
	public boolean isLastResponse(Void records) {
		final boolean isLastResponse;
		// Without a last sys id, or while a floating range is still moving, more batches are
		// expected.
		if (this.ctx.hasLastSysId(this.getRange()) && (!ctx.getFloatingRangeCtx().isEnabled() || ctx.getFloatingRangeCtx().isFinished(this.getRange()))) {
			final LastSysIds lastSysId = this.ctx.getLastSysIds(this.getRange());
			// True when the ids are null, empty or all blank: [" ", null] finishes the range,
			// while ["", "42"] does not.
			isLastResponse = lastSysId == null || lastSysId.stream().filter(Predicate.not(StringUtils::hasText)).count() == lastSysId.size();
		} else {
			isLastResponse = false;
		}
		return isLastResponse;
	}

}
