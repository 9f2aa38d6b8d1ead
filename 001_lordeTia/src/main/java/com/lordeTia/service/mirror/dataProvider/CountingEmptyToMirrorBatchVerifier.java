package com.lordeTia.service.mirror.dataProvider;

import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.dataProvider.query.QueryProvider;
import com.lordeTia.service.mirror.job.KeysTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.split.SingleSysIdRange;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.SncDateHelper;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.stereotype.Component;

/**
 * Checks an empty keys batch by counting the records that remain in the part of the range not yet
 * read.
 */
@Component
public class CountingEmptyToMirrorBatchVerifier implements EmptyToMirrorBatchVerifier {

    private final TaskLogger taskLogger;
    private final SncDateHelper sncDateHelper;

    public CountingEmptyToMirrorBatchVerifier(TaskLogger taskLogger, SncDateHelper sncDateHelper) {
        this.taskLogger = taskLogger;
        this.sncDateHelper = sncDateHelper;
    }


    /**
     * Calls count API to count records between last sys id and range final value.
     *
     * @param lastSysIds last sys id
     * @param range current range
     * @param ctx replication context
     * @return true if 0 records are between sys_id and range end, false otherwise
     */
    @Override
    public boolean isEndOfDataConfirmed(LastSysIds lastSysIds, Range<String> range, ReplicationContext ctx) {
        Range<String> rangeToCount = getRangeAboveLastSysId(lastSysIds, range);
        if (rangeToCount == null) {
            taskLogger.log("The keys cursor reached the end of %s. The empty batch of keys was genuine.", range, getClass());
            return true;
        }

        KeysTable keysTable = ctx.getKeysTable();
        SncEncodedQuery query = buildQuery(rangeToCount, ctx, keysTable);
        SysColumns sysColumns = keysTable.getSysColumnsList().get(0);
        // since is null, so the count is limited only by the job's encoded query and the narrowed
        // range, not by date.
        long count = ctx.getDataProviderService().getUpdatedCount(
            ctx.getJobData().getSync().getMirrorDbPriorityId(),
            keysTable.getName(),
            query,
            null,
            sysColumns,
            keysTable.getTableInfo()
        );
        // A non-zero count means ServiceNow has records the keys request missed, so the empty
        // batch must not end the replication.
        if (count == 0) {
            taskLogger.log("ServiceNow confirmed by count that no record matches %s. The empty batch of keys was genuine.", query.getRawQuery(), getClass());
            return true;
        }

        taskLogger.log("ServiceNow returned no keys for %s and then counted %,d record(s) matching it. The empty batch of keys was wrong.", query.getRawQuery(), count, getClass());
        return false;
    }

    private SncEncodedQuery buildQuery(Range<String> rangeToCount, ReplicationContext ctx, KeysTable keysTable) {
        QueryProvider queryProvider = new QueryProvider(ctx.getEncodedQuery(), sncDateHelper);
        queryProvider.appendRange(rangeToCount, keysTable.getSysColumnsList().get(0).getSysIdColumnName());
        return queryProvider.get();
    }

    /**
     * Narrows the range to the part above the single valid last sys_id. Without an upper bound or a single valid
     * last sys_id, the same range is returned.
     * @return the part of the range above the last sys_id, or null if the last sys_id is at or past the upper end
     */
    private Range<String> getRangeAboveLastSysId(LastSysIds lastSysIds, Range<String> range) {
        // With no upper bound there is no end to compare with, so the whole range is counted.
        if (!range.hasUpperBound()) {
            return range;
        }

        // Without exactly one valid last sys_id the lower end cannot be narrowed.
        if (lastSysIds == null || lastSysIds.size() != 1 || !SingleSysIdRange.getInstance().isValid(lastSysIds.getFirst())) {
            return range;
        }

        String lastSysId = lastSysIds.getFirst();
        // The comparison ignores case, so a last sys_id equal to the upper end in another case
        // also leaves nothing to count.
        if (lastSysId.compareToIgnoreCase(range.upperEndpoint()) >= 0) {
            return null;
        }
        // For example, range [a0, ff] with last sys_id c3 gives (c3, ff]. The last sys_id itself
        // is excluded as already read.
        return range.intersection(Range.openClosed(lastSysId, range.upperEndpoint()));
    }
}
