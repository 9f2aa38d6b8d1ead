/*
 * Fetches keys for one range per request. Each call reserves a request id from the context and
 * builds a future through the context's future manager. That future calls the keys provider in a
 * worker thread with a KeysRequest assembled from job settings and per-range state, then hands the
 * keys to the base class's DataProcessing in a data processing thread. The injected records
 * provider is only exposed through getRecordsProvider. Two protected hooks let subclasses alter
 * the encoded query and column inclusion; by default the query passes through unchanged and extra
 * columns are disabled.
 */
package com.lordeTia.service.mirror.replication.impl;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.Keys;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.KeysProvider;
import com.lordeTia.service.mirror.replication.KeysRequest;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.async.futures.Result;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.ws.requests.SncEncodedQuery;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UpsertedGetKeysGetRecordsReplicationImpl<C extends GetKeysGetRecordsReplicationContext> extends GetKeysGetRecordsReplication<C> implements UpsertedKeyByKeyReplication<C> {

    /**
     * Returned by getIncludeAnotherColumns unless a subclass overrides it.
     */
    protected static final KeysRequest.IncludedAnotherColumns DEFAULT_INCLUDE_ANOTHER_COLUMNS = new KeysRequest.IncludeAnotherColumnsDisabled();

    protected final KeysProvider keysProvider;
    private final RecordsProvider recordsProvider;

    @Autowired
    public UpsertedGetKeysGetRecordsReplicationImpl(SyncRunInterruptionChecker interruptionChecker, TaskLogger taskLogger, AsyncJobCancelSupport asyncJobCancelSupport, KeysProvider keysProvider, RecordsProvider recordsProvider) {
        super(interruptionChecker, taskLogger, asyncJobCancelSupport);
        this.keysProvider = keysProvider;
        this.recordsProvider = recordsProvider;
    }

    @Override
    protected RequestFuture<Keys> request(Range<String> range, C ctx, ReplicationCallback<C> callback, DataProcessing<Keys> dataProcessing) {
        // The id is taken once so the future manager, the consumer lambda and the returned
        // RequestFuture all share the same value.
        int requestId = ctx.generateRequestId();

        // Last sys ids and floating range state are looked up by this same range, so it must match
        // the keys in those maps; the Void second type means only the first future carries data.
        final Result<Keys, Void> result = ctx.getFutureManager().buildFuture(requestId, Keys.class, Void.class,
                builder -> builder
                        .doInWorkerThread(() -> keysProvider.getKeys(new KeysRequest(
                                ctx.getJobData().getSync().getMirrorDbPriorityId(),
                                ctx.getKeysTable(),
                                tweakKeyDataQuery(ctx.getEncodedQuery(), ctx),
                                ctx.getSince(),
                                ctx.getLastSysIds().get(range),
                                ctx.getGetKeysBatchSize(),
                                ctx.getDataProviderService(),
                                range,
                                ctx.getFloatingRangeCtx().get(range),
                                getIncludeAnotherColumns(ctx)
                        )))
                        .consumeInDataProcessingThread(keys -> dataProcessing.consume(requestId, keys))
                        .close()
                );

        // The first future of the result completes with the loaded Keys that the base loop waits
        // on.
        return new RequestFuture<>(requestId, result.getFirst());

    }

    @Override
    public RecordsProvider getRecordsProvider(C ctx) {
        return recordsProvider;
    }

    /**
     * Hook run on every key request; the default returns the query as given.
     */
    protected SncEncodedQuery tweakKeyDataQuery(SncEncodedQuery encodedQuery, GetKeysGetRecordsReplicationContext ctx) {
        return encodedQuery;
    }

    protected KeysRequest.IncludedAnotherColumns getIncludeAnotherColumns(C ctx) {
        return DEFAULT_INCLUDE_ANOTHER_COLUMNS;
    }
}
