/*
 * Decides, for one key range of a records-by-records replication, whether the current response is
 * the last one. The answer comes from the range's last sys ids and floating-range state in the
 * shared replication context, not from the records passed in.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.split;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.impl.DefaultSplitContext;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;
import com.lordeTia.service.mirror.tasks.LastSysIds;

import java.util.function.Predicate;

import org.springframework.util.StringUtils;

public class RecordsByRecordsSplitContext extends DefaultSplitContext<RecordList> {

    private final RecordsByRecordsReplicationContext ctx;

    public RecordsByRecordsSplitContext(
            Range<String> range,
            RecordsByRecordsReplicationContext ctx
    ) {
        super(range, ctx.getInterruptionChecker());
        this.ctx = ctx;
    }

    @Override
    public boolean isLastResponse(RecordList records) {
        boolean isLastResponse;
        // Both conditions must hold: a last sys id is known for the range, and floating ranges are
        // either disabled or finished for this range. Otherwise the answer is always false.
        if (ctx.hasLastSysId(getRange())
                && (!ctx.getFloatingRangeCtx().isEnabled() || ctx.getFloatingRangeCtx().isFinished(getRange()))
        ) {
            LastSysIds lastSysId = ctx.getLastSysIds(getRange());
            // A null value ends the range, and so does a set whose entries all lack text,
            // including an empty set (0 == 0). For example, two blank entries give count 2 == size
            // 2, so true; one non-blank entry makes it false.
            isLastResponse = lastSysId == null ||
                    lastSysId.stream().filter(Predicate.not(StringUtils::hasText)).count() == lastSysId.size();
        } else {
            isLastResponse = false;
        }
        return isLastResponse;
    }

}
