/*
 * Builds records-by-records split contexts, one per key range, all bound to the same replication
 * context. The list form sizes the container to the number of ranges and fills it in the ranges'
 * order by calling the single-range create.
 */
package com.lordeTia.service.mirror.replication.impl.records_by_records.split;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.impl.SplitContext;
import com.lordeTia.service.mirror.replication.impl.SplitContexts;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;
import com.lordeTia.service.mirror.replication.impl.records_by_records.RecordsByRecordsReplicationContext;

import java.util.List;

public class RecordsByRecordsSplitContextFactory<C extends RecordsByRecordsReplicationContext> implements SplitContextsFactory<C, RecordList> {

    @Override
    public SplitContexts<RecordList> create(List<Range<String>> ranges, C ctx) {
        // Capacity equals ranges.size(); an empty list yields an empty container.
        SplitContexts<RecordList> splitContexts = new SplitContexts<>(ranges.size());
        for (Range<String> range : ranges) {
            splitContexts.add(create(range, ctx));
        }
        return splitContexts;
    }

    @Override
    public SplitContext<RecordList> create(Range<String> range, C ctx) {
        return new RecordsByRecordsSplitContext(range, ctx);
    }

}
