/*
 * Fetches records from ServiceNow for one page of a replication in two modes. One mode returns the
 * whole RecordList; the other streams each response chunk to a consumer and returns the last sys
 * ids reached. Both check for interruption, adapt the request through RecordsRequestAdapter,
 * notify the callback and log, and both pass responses back through adaptResponse. In list mode, a
 * request without sys ids is served by last-sys-id paging. A failed by-keys request becomes an
 * empty list when its sync id is configured in SkipFailingGetRecords.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.lordeTia.dto.snc.Keys;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultWriter;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.util.collections.CollectionUtils;

import java.util.Collection;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Component
@Primary
public class RecordsProviderImpl implements RecordsProvider {

    @Autowired
    private TaskLogger taskLogger;

    @Autowired
    private SyncRunInterruptionChecker interruptionChecker;

    @Autowired
    private SkipFailingGetRecords skipFailingGetRecords;

    @Autowired
    private RecordsRequestAdapter recordsRequestAdapter;

    @Override
    public <C extends ReplicationContext> RecordList getAndStoreRecords(
            RecordsRequest req,
            C ctx,
            ReplicationCallback<C> callback) {
        // The interruption check runs before the request is adapted or the callback is notified.
        interruptionChecker.check();
        // The adapted request replaces the argument, so the callback, the logs and the data call
        // all see the adapted columns and reference type.
        req = recordsRequestAdapter.adapt(req, ctx.getJobData());

        // The callback is told about the page before any data is requested, and receives the
        // page's range, the page itself and the context.
        callback.beforeDataRequested(req.getRecordsPage().getRange(), req.getRecordsPage(), ctx);

        taskLogger.log("Getting data (%,d to %,d) from ServiceNow.",
                req.getRecordsPage().getFrom(), req.getRecordsPage().getTo(), getClass());
        // Which service call is made depends on whether the request carries sys ids; see loadData.
        RecordList records = this.loadData(req, ctx);
        taskLogger.log("Got data from ServiceNow. Count: %d", records.size(), getClass());
        taskLogger.logTraceSysIdOfRecords(records, req.getSyncTable().getSysColumnsList(), getClass());

        // The response goes back through the same adapter together with the adapted request.
        return recordsRequestAdapter.adaptResponse(req, records, ctx.getJobData());
    }

    @Override
    public <C extends ReplicationContext> LastSysIds getAndStoreRecords(RecordsRequest req, C ctx, ReplicationCallback<C> callback, Consumer<RecordList> responseConsumer) {
        interruptionChecker.check();
        req = recordsRequestAdapter.adapt(req, ctx.getJobData());
        // This final copy is needed because req is reassigned above, and a lambda may capture only
        // effectively final locals.
        final RecordsRequest adaptedReq = req;

        callback.beforeDataRequested(req.getRecordsPage().getRange(), req.getRecordsPage(), ctx);

        taskLogger.log("Getting data (%,d to %,d) from ServiceNow.",
            req.getRecordsPage().getFrom(), req.getRecordsPage().getTo(), getClass());

        // Each chunk the service hands to the consumer is trace-logged and adapted before it
        // reaches responseConsumer. The value returned is the service's last sys ids, not the
        // records.
        final LastSysIds lastSysIds = this.loadAndProcessData(req, (records) -> {
            taskLogger.logTraceSysIdOfRecords(records, adaptedReq.getSyncTable().getSysColumnsList(), getClass());
            responseConsumer.accept(recordsRequestAdapter.adaptResponse(adaptedReq, records, ctx.getJobData()));
        });

        taskLogger.log("Got data from ServiceNow. LastSysId:: %s", lastSysIds, getClass());

        return lastSysIds;
    }

    @Override
    public void write(DryRunResultWriter resultWriter, Collection<String> inserted, Collection<String> updated) {

    }

    private LastSysIds loadAndProcessData(RecordsRequest req, Consumer<RecordList> responseConsumer) {
        if (taskLogger.isDebugEnabled()) {
            taskLogger.logDebug("Floating range: %s", req.getFloatingRange(), getClass());
        }

        return req.getDataProviderService().getDataByLastSysIds(req, responseConsumer);
    }

    private <C extends ReplicationContext> RecordList loadData(RecordsRequest req, C ctx) {

        // A null sys-id collection takes this branch, which has no skip-on-failure handling. An
        // empty but non-null collection still goes down the by-keys path.
        if (req.getSysIds() == null) { // replicate using floating range
            if (taskLogger.isDebugEnabled()) {
                taskLogger.logDebug("Floating range: %s", req.getFloatingRange(), getClass());
            }
            return req.getDataProviderService().getDataByLastSysIds(req);
        }

        try {
            // The sys ids are sent as one comma-separated key string, and the page's download
            // batch size caps the request. A missing data format is passed as null.
            return req.getDataProviderService().getDataByKeys(
                req.getMirrorDbId(),
                req.getMirrorColumns(),
                req.getSyncTable().getName(),
                req.getSyncTable().getTablesPrefixes(),
                Keys.getCommaSeparatedKeysFromSysIdsCollection(req.getSysIds()),
                req.getRecordsPage().downloadBatchSize(),
                req.getEncodedQuery(),
                req.getSyncTable().getExcludedColumns(),
                req.getSyncTable().getSysColumns(),
                req.getReferenceFieldType(),
                req.getSncReferenceFieldType(),
                req.getSyncTable().getSpecialExcludedColumns(),
                req.getDataFormat().orElse(null)
            );
        } catch (Exception e) {
            try {
                // Skipping applies only when the job's sync id is listed in the debug property. In
                // that case the records of this request are replaced by an empty list, and this
                // call returns none of them.
                if (skipFailingGetRecords.enabled(ctx.getJobData().getSyncId())) {
                    String csv = StringUtilsExtension.join(CollectionUtils.nullSafeCollection(req.getSysIds()), ",");
                    taskLogger.log("Skipping failed GetRecords request. SysIds: %s", csv, getClass());
                    return new RecordList();
                }
            } catch (Exception ignored) {
                // if the skip check itself fails, rethrow the original exception
            }
            // Reached when skipping is off for this sync id or when its check threw; either way
            // the original exception propagates to the caller.
            throw e;
        }
    }
}
