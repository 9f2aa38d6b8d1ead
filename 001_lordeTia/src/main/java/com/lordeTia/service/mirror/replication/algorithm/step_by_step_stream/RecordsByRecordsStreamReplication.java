/*
 * Replicates one key range by downloading records and handing each downloaded chunk straight to a
 * data-processing thread, so fetching and storing overlap instead of running as separate steps.
 * request builds a page and records request for the range, runs the download on a worker thread
 * through the context's future manager, and for every chunk schedules the callback's
 * afterDataLoadedAsync, the data-processing consumer and a batch count on the streaming callback.
 * When the download ends, the last sys ids are saved on the context so the next request for the
 * range resumes after them, and requestInternal first moves the floating range to those ids. The
 * returned future finishes only when both the worker and the streaming callback's all-threads
 * future are done.
 */
package com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream;

import com.google.common.collect.Range;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.replication.KeyBatchId;
import com.lordeTia.service.mirror.replication.RecordsPage;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.RecordsRequestImpl;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream.split.RecordsByRecordsStreamSplitContextFactory;
import com.lordeTia.service.mirror.replication.async.futures.Result;
import com.lordeTia.service.mirror.replication.impl.SplitContextsFactory;
import com.lordeTia.service.mirror.replication.impl.StepByStepReplication;
import com.lordeTia.service.mirror.replication.impl.cancel.AsyncJobCancelSupport;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.service.synchronization.task.ReferenceFieldType;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * KeyRecords retrieving and processing executed in one step.
 */
@Component
public class RecordsByRecordsStreamReplication<C extends RecordsByRecordsStreamReplicationContext> extends StepByStepReplication<Void, C> {
	private final RecordsProvider recordsProvider;
	private final MirrorDatabases mirrorDatabases;
	/**
	 * Chooses per request whether completion waits for every data-processing task; see its create
	 * method.
	 */
	private final StreamRequestCallbackProvider streamRequestCallbackProvider;

	@Autowired
	public RecordsByRecordsStreamReplication(
			SyncRunInterruptionChecker interruptionChecker,
			TaskLogger taskLogger,
			AsyncJobCancelSupport asyncJobCancelSupport,
			RecordsProvider recordsProvider,
			MirrorDatabases mirrorDatabases,
			StreamRequestCallbackProvider streamRequestCallbackProvider
	) {
		// Void.class matches the Void value type argument; requests produce no value of their own.
		super(interruptionChecker, taskLogger, asyncJobCancelSupport, Void.class);
		this.recordsProvider = recordsProvider;
		this.mirrorDatabases = mirrorDatabases;
		this.streamRequestCallbackProvider = streamRequestCallbackProvider;
	}

	@Override
	protected RequestFuture<Void> request(Range<String> range, C ctx, ReplicationCallback<C> callback, StepByStepReplication.DataProcessing<Void> dataProcessing) {
		// A fresh id per request ties together the page's KeyBatchId, the built future and the
		// data-processing consumer calls.
		int requestId = ctx.generateRequestId();
		MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(ctx.getJobData().getSync().getMirrorDbPriorityId());
		// The batch size comes from the mirror database chosen by the sync's priority id; the page
		// is built with both this size and the context's get-records batch size.
		BatchSizes batchSizes = mirrorDatabaseWrapper.getMirrorDbConfiguration().batchSizes();
		int batchSize = batchSizes.getBatchSize();
		RecordsPage recordsPage = new RecordsPage(new KeyBatchId(range, requestId), range, 0, ctx.getGetRecordsBatchSize(), batchSize, requestId);
		RecordsRequest req = createRecordsRequest(range, ctx, ctx.getJobData(), recordsPage);
		// Only WaitingStreamingRequestCallback runs this runnable, once all data-processing tasks
		// of this request are done; the noop callback ignores it.
		Runnable lastDataThreadCallback = () -> callback.afterAllDataBatchesFinished(range, req.getRecordsPage(), ctx);
		StreamingRequestCallback streamingRequestCallback = streamRequestCallbackProvider.create(ctx.getFutureManager(), lastDataThreadCallback);
		Result<Void, Void> futures = ctx.getFutureManager().buildFuture(requestId, Void.class, Void.class,
			builder -> builder.doInWorkerThread(() -> {
				// Runs on the worker thread; the lambda is called for each downloaded chunk and
				// only schedules work, so the download continues while earlier chunks are
				// processed.
				LastSysIds lastSysIds = recordsProvider.getAndStoreRecords(req, ctx, callback, records -> {
					streamingRequestCallback.afterDataPassedToDataProcessingThread(
						ctx.getFutureManager().doInDataProcessingThreadAndGetFuture(() -> {
							callback.afterDataLoadedAsync(range, req.getRecordsPage(), req.getSysIds(), records, ctx);
							dataProcessing.consume(requestId, null);
							// Counted after the chunk is consumed, so the last count means every
							// chunk of this request has been processed.
							streamingRequestCallback.processBatch();
					}));
				});
				// An empty result is turned into null so setLastSysId can substitute the floating
				// range's upper endpoint.
				if(lastSysIds.isEmpty()){
					lastSysIds = null;
				}
				setLastSysId(range, lastSysIds, ctx);
				// Must come after all chunks were scheduled, since it fixes the number of futures
				// the waiting callback expects.
				streamingRequestCallback.afterDataDownloaded();
				return null;
			})
				.close()
		);

		// With the noop callback the second future is already complete, so only the worker is
		// awaited.
		CompletableFuture<Void> workerAndLastDataFutures = CompletableFuture
			.allOf(futures.getFirst(), streamingRequestCallback.allDataThreadsFinishedFuture());
		return new RequestFuture<>(requestId, workerAndLastDataFutures);
	}

	/**
	 * Passes the sys ids last stored for the range and the range's current floating window, so the
	 * request continues where the previous one stopped.
	 */
	protected RecordsRequest createRecordsRequest(Range<String> range, RecordsByRecordsStreamReplicationContext ctx, MirrorJobData jobData, RecordsPage recordsPage){
		SncEncodedQuery sncEncodedQuery = tweakDataQuery(ctx.getEncodedQuery(), ctx);
		return new RecordsRequestImpl(
			jobData.getSync().getMirrorDbPriorityId(),
			jobData.getSync().getSnowObject().getDataFormat(),
			ctx.getSourceAndTarget().getSynchronizationTable(),
			null,
			recordsPage,
			sncEncodedQuery,
			ctx.getReferenceFieldType(),
			ReferenceFieldType.toSncReferenceFieldType(ctx.getReferenceFieldType()),
			ctx.getMirrorColumns(),
			ctx.getDataProviderService(),
			ctx.getLastSysIds(range),
			ctx.getSince(), range,
			ctx.getFloatingRangeCtx().get(range)
		);
	}

	@Override
	protected RequestFuture<Void> requestInternal(Range<String> range, Void previousValue, C ctx, ReplicationCallback<C> callback, DataProcessing<Void> dataProcessing) {
		// Moves the floating window of this range using the sys ids saved by the previous request,
		// before the parent continues with the request.
		ctx.getFloatingRangeCtx().move(range, ctx.getLastSysIds(range));
		return super.requestInternal(range, previousValue, ctx, callback, dataProcessing);
	}

	/**
	 * Hook that returns the query unchanged; subclasses may override it to alter the query for
	 * every records request.
	 */
	protected SncEncodedQuery tweakDataQuery(SncEncodedQuery sncEncodedQuery, RecordsByRecordsStreamReplicationContext ctx) {
		return sncEncodedQuery;
	}

	@Override
	protected SplitContextsFactory<C, Void> getSplitContextsFactory() {
		// A new factory is created on each call.
		return new RecordsByRecordsStreamSplitContextFactory<>();
	}

	@Override
	protected String getRequestedObjectName() {
		return "Records";
	}

	/**
	 * Example: if the download returned no sys ids and the floating window for the range still
	 * runs up to "m", the stored ids get "m" in slot 0, sized to the job's sys column count; with
	 * floating ranges disabled or finished for the range, null is stored.
	 */
	private void setLastSysId(Range<String> range, LastSysIds lastSysIds, C ctx) {
		if(lastSysIds == null && ctx.getFloatingRangeCtx().isEnabled() && !ctx.getFloatingRangeCtx().isFinished(range)){
			lastSysIds = LastSysIds.create(ctx.getJobData().getSysColumnsList().size());
			lastSysIds.set(0, ctx.getFloatingRangeCtx().get(range).upperEndpoint());
		}
		ctx.setLastSysId(range, lastSysIds);
   }

	/**
	 * Builds last sys ids from the final row, one value per sys column of the synchronization
	 * table in list order; returns null when the list has no rows.
	 */
	private LastSysIds getLastSysIdsFromRecords(C ctx, RecordList records) {
		Optional<RecordRow> lastRow = records.getMaybeLast();
		LastSysIds lastSysIds = null;
		if(lastRow.isPresent()){
			SynchronizationTable syncTable = ctx.getSourceAndTarget().getSynchronizationTable();
			lastSysIds = new LastSysIds(syncTable.getSysColumnsList().size());
			for (SysColumns sysColumns : syncTable.getSysColumnsList()) {
				lastSysIds.add( lastRow.get().getValueOfColumn(sysColumns.getSysIdColumnName()));
			}
		}
		return lastSysIds;
	}
}
