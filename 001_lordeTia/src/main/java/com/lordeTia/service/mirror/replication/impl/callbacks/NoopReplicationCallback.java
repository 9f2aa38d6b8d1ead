/*
 * Implements every ReplicationCallback hook with an empty body, so
 * NonMatchingRecordsDeletingReplicationCallback, ResponseSizeRememberingReplicationCallback and
 * RunningAuditDeletePhaseMessageDeleteStrategyCallback each override only the hooks they act on
 * and inherit no-ops for the rest. Being a Spring component, it also lets a callback that does
 * nothing be injected where one is required.
 */
package com.lordeTia.service.mirror.replication.impl.callbacks;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.ReplicationEvent;

import java.util.List;
import java.util.Set;

import org.springframework.stereotype.Component;

/**
 * A callback without any implementation. It may be used as the ancestor of other
 * callbacks that override only some of the methods.
 */
@Component
public class NoopReplicationCallback<C extends ReplicationContext> implements ReplicationCallback<C> {

    /**
     * Overridden by the non-matching delete callback to gather candidate ids and by the audit
     * phase-message callback to set the first message.
     */
    @Override
    public void beforeReplication(final C ctx) {
    }

    @Override
    public void beforeKeysRequested(final Range<String> range, final C ctx) {
    }

    /**
     * Overridden by the audit phase-message callback so the message is refreshed after every key
     * batch.
     */
    @Override
    public void afterKeysLoaded(final Range<String> range, final Keys keys,
                                final int batchNumber,
                                final C ctx) {
    }

    @Override
    public void afterKeysRequested(final Range<String> range, final C ctx) {
    }

    @Override
    public void beforeLoaded(final Range<String> range, final C ctx) {
    }

    @Override
    public void keysOfRecordsToDownloadLoaded(Range<String> range, Keys keys, List<Keys> keysToDownload,
                                              KeyBatchId keyBatchId, C ctx) {

    }

    @Override
    public void beforeRecordsRequested(final Range<String> range, KeyBatchId keyBatchId,
                                       final int recordBatchCount, final Keys keys,
                                       final C ctx) {
    }

    @Override
    public void afterRecordsRequested(final Range<String> range, KeyBatchId keyBatchId,
                                      final int recordBatchCount, Keys keys, C ctx) {
    }

    @Override
    public void afterLoaded(final Range<String> range, final C ctx) {
    }

    @Override
    public void beforeDataRequested(final Range<String> range, final RecordsPage recordsPage, C ctx) {
    }

    /**
     * Overridden by the non-matching delete callback to strike off returned ids and by the
     * response-size callback to record the page's size.
     */
    @Override
    public void afterDataLoadedAsync(final Range<String> range, final RecordsPage recordsPage,
                                     Set<String> sysIdsToLoad, final RecordList records,
                                     C ctx) {
    }

    @Override
    public void afterAllDataBatchesFinished(Range<String> range, RecordsPage recordsPage, C ctx) {

    }

    /**
     * Overridden by the non-matching delete callback, which reacts only to resume-point events.
     */
    @Override
    public void processEvent(ReplicationEvent event, C ctx, boolean finalCleanup) {

    }

    /**
     * Overridden by the non-matching delete callback to delete the ids still left and clean up its
     * delete state.
     */
    @Override
    public void afterReplication(final C ctx) {
    }

    @Override
    public void afterExceptionThrown(Throwable e, C ctx) {

    }

    /**
     * Overridden by the non-matching delete callback to drop the ids it gathered.
     */
    @Override
    public void finallyCleanup(C ctx) {

    }

    /**
     * Overridden by the non-matching delete callback to check that its gathered ranges equal the
     * ones passed here.
     */
    @Override
    public void afterSysIdNamespaceSplit(final List<Range<String>> ranges, C ctx) {
    }

    @Override
    public void beforeFastDeleteCountRequested(final Range<String> range, C ctx) {
    }

    @Override
    public void afterFastDeleteCountLoaded(final Range<String> range, C ctx,
                                           final Long countInSN,
                                           final boolean canHaveDeletedRecords) {
    }

}
