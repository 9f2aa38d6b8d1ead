/*
 * Hooks that receive the replication context, mostly as before/after pairs around range splitting,
 * key requests, record downloads, data pages, fast-delete counts and the run as a whole, plus
 * error and cleanup hooks. Each method receives the context, so an implementation can keep its
 * state there.
 */
package com.lordeTia.service.mirror.replication;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;

import java.util.List;
import java.util.Set;

public interface ReplicationCallback<C extends ReplicationContext> {
    void beforeReplication(C context);
    void afterSysIdNamespaceSplit(List<Range<String>> sysIdNamespaces, C context);
    void beforeKeysRequested(Range<String> range, C context);
    void afterKeysRequested(Range<String> range, C context);

    void beforeLoaded(Range<String> range, C context);
    /**
     * Receives the loaded keys together with their split into batches and the id of the current
     * batch.
     */
    void keysOfRecordsToDownloadLoaded(Range<String> range, Keys keys, List<Keys> keysBatches, KeyBatchId keyBatchId, C context);
    void beforeRecordsRequested(Range<String> range, KeyBatchId keyBatchId, int size, Keys keysBatch, C context);
    void afterRecordsRequested(Range<String> range, KeyBatchId keyBatchId, int size, Keys keysBatch, C context);
    void afterLoaded(Range<String> range, C context);

    void afterKeysLoaded(Range<String> range, Keys keys, int batchNumber, C context);
    void beforeDataRequested(Range<String> range, RecordsPage recordsPage, C context);
    /**
     * Receives the page, its sysIds and the loaded RecordList for one data request.
     */
    void afterDataLoadedAsync(Range<String> range, RecordsPage recordsPage, Set<String> sysIds, RecordList records, C context);
    void afterAllDataBatchesFinished(Range<String> range, RecordsPage recordsPage, C context);

    void processEvent(ReplicationEvent event, C context, boolean finalCleanup);

    void afterReplication(C context);
    void afterExceptionThrown(Throwable e, C context);
    void finallyCleanup(C context);

    /**
     * Counts used before a fast delete, reported per sysId range. canHaveDeletedRecords tells
     * whether the range can contain deleted records.
     */
    void beforeFastDeleteCountRequested(Range<String> sysIdRange, C context);
    void afterFastDeleteCountLoaded(Range<String> sysIdRange, C context, Long recordsCount, boolean canHaveDeletedRecords);
}
