package com.lordeTia.service.mirror.replication.impl.fast_delete;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Range;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Responsible for splitting the given range into maximum of {@code workerThreadCount} ranges.
 * <p>Number of created ranges depends on the number of records in ServiceNow in the given range.
 * Since the aim is to sync diff. all records in the range we can calculate the
 * maximum number of ranges based on: (one key = one record) and the {@link ReplicationContext#getGetKeysBatchSize}
 */
@Component
public class FastDeleteRangeSplitter {

    @Autowired
    private SysIdRangeSplitter sysIdRangeSplitter;

    @Value("${serviceNow.asyncWorker.threadPool.size}")
    private int workerThreadCount;

    @Autowired
    private TaskLogger taskLogger;

    public <C extends ReplicationContext> ImmutableList<Range<String>> split(Range<String> range, C ctx, Long countInSN) {
        // Example: 25,000 records with a keys batch size of 10,000 gives 2.5, rounded up to 3
        // ranges.
        double splitCount = (double)countInSN / ctx.getGetKeysBatchSize();
        // A count of 0 rounds to 0 and is lifted to 1. Math.clamp throws if workerThreadCount is
        // below 1.
        int rangeCount = Math.clamp(((int) Math.ceil(splitCount)), 1, workerThreadCount);
        if(rangeCount == 1){
            taskLogger.log("Remaining records in the range %s: %,d. Not splitting.", RangeUtils.formatForLog(range), countInSN, getClass());
            // An empty list means "do not split". The caller then diff-syncs the whole range
            // instead.
            return ImmutableList.of();
        }
        return sysIdRangeSplitter.split(range, rangeCount);
    }
}
