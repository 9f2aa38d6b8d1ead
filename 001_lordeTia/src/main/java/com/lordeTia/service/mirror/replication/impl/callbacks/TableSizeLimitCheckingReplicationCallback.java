package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.MirrorJobCounts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationContext;

import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * Enforces the table size limit of the synchronized table based on the number of inserted and updated records.
 *
 * @param <C> ReplicationContext or an extending class
 */
@Component
public class TableSizeLimitCheckingReplicationCallback<C extends ReplicationContext> extends NoopReplicationCallback<C> {

    @Override
    public void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIdsToLoad, RecordList records, C ctx) {
        final MirrorJobData jobData = ctx.getJobData();
        final MirrorJobCounts mirrorJobCounts = jobData.getMirrorJobCounts();
        // Both counts are job-wide totals, so the limit is checked against everything upserted so
        // far, not just this page; 700 updated plus 400 inserted gives 1100.
        final long upsertedCount = mirrorJobCounts.getUpdatedCount() + mirrorJobCounts.getInsertedCount();
        jobData.getTableSizeLimitForCleanAndSync().enforce(jobData.getSncTable().getName(), upsertedCount);
    }

}
