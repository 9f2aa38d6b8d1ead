/*
 * A replication context for the fast delete flow. It passes the keys batch size to the base class
 * twice and fixes the data flag to YES and the reference field type to sys ids. It adds a
 * concurrent map from key range to the latest comparison result. The diff sync loop writes to this
 * map for each batch and removes the entry when that range's diff sync ends, so other code can
 * read the current result for a range while it runs.
 */
package com.lordeTia.service.mirror.replication.impl.fast_delete;

import com.google.common.collect.Range;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.dataProvider.KeyBasedDataProviderService;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SncTable;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationSourceAndTarget;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.streamingComparator.ComparisonResult;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FastDiffReplicationContext extends ReplicationContext {

    /**
     * ConcurrentHashMap rejects null keys and values, so putting a null range or result throws.
     */
    private final Map<Range<String>, ComparisonResult> comparisonResults = new ConcurrentHashMap<>();

    public FastDiffReplicationContext(MirrorJobData jobData, SncTable sncTable, int getRecordsBatchSize, int getKeysBatchSize, KeyBasedDataProviderService dataProviderService, SncEncodedQuery encodedQuery, boolean checkUpdated, ReplicationSourceAndTarget sourceAndTarget, Long replicationId, SingleReplicationResumeState singleReplicationResumeState, SyncRunInterruptionChecker interruptionChecker, FutureManager futureManager) {
        super(jobData, sncTable, getRecordsBatchSize, getKeysBatchSize, getKeysBatchSize, dataProviderService, encodedQuery, checkUpdated, sourceAndTarget, replicationId, singleReplicationResumeState, interruptionChecker, HasDataToReplicate.YES, ReferenceFieldType.SYS_IDS, jobData.getPerActivityLogMutex(), futureManager);
    }

    public void addComparisonResult(Range<String> range, ComparisonResult comparisonResult) {
        // A later result for the same range replaces the earlier one.
        comparisonResults.put(range, comparisonResult);
    }

    public void removeComparisonResult(Range<String> range) {
        comparisonResults.remove(range);
    }

    public ComparisonResult getComparisonResult(Range<String> range) {
        // Returns null when no result is currently stored for the range.
        return comparisonResults.get(range);
    }
}
