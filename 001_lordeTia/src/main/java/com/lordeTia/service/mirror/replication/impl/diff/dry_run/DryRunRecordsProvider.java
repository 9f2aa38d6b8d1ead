/*
 * Stands in for a real record fetch during a dry run. For one page it decides which keys would be
 * inserted or updated, and builds rows that hold only the key column. getAndStoreRecords calls the
 * callback before and after, reads a key-by-key diff context's update buffer to separate updates
 * from inserts, writes both sets to the job's result writer and adds them to the job counts. For
 * incremental views, the requested keys are first queried again through the data provider, and
 * only the keys it returns are used. Only INSERT and UPDATE results are written here.
 */
package com.lordeTia.service.mirror.replication.impl.diff.dry_run;

import com.google.common.collect.ImmutableList;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.RecordList;
import com.lordeTia.dto.snc.RecordRow;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.SysId;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.replication.RecordsProvider;
import com.lordeTia.service.mirror.replication.RecordsRequest;
import com.lordeTia.service.mirror.replication.ReplicationCallback;
import com.lordeTia.service.mirror.replication.ReplicationContext;
import com.lordeTia.service.mirror.replication.impl.diff.DiffKeyByKeyReplicationContext;
import com.lordeTia.service.mirror.tasks.LastSysIds;
import com.lordeTia.util.StringUtilsExtension;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class DryRunRecordsProvider implements RecordsProvider
{
	private final TaskLogger taskLogger;
	private final SyncRunInterruptionChecker interruptionChecker;


	public DryRunRecordsProvider(TaskLogger taskLogger, SyncRunInterruptionChecker interruptionChecker)
	{
		this.taskLogger = taskLogger;
		this.interruptionChecker = interruptionChecker;
	}


	@Override
	public <C extends ReplicationContext> RecordList getAndStoreRecords(RecordsRequest req, C ctx, ReplicationCallback<C> callback)
	{
		// Spring's Assert rejects full-load views with an IllegalArgumentException before any
		// other step.
		Assert.isTrue(!ctx.getJobData().getSync().isFullLoadView(), "Dry run is not supported for full load views.");

		// The interruption check runs before the page is announced to the callback.
		interruptionChecker.check();

		callback.beforeDataRequested(req.getRecordsPage().getRange(), req.getRecordsPage(), ctx);

		taskLogger.log("Dry run - Processing data (%,d to %,d).",
			req.getRecordsPage().getFrom(), req.getRecordsPage().getTo(), this.getClass());

		Set<String> toUpsert = getSysIdsToUpsert(ctx.getJobData().getSync(), req);
		// There are some records to update, these are passed in to diff replication context - so we can log updates/inserts separately.

		Set<String> toUpdate = getSysIdsToUpdate(toUpsert, req, ctx);
		// toInsert is toUpsert minus toUpdate, in the same order. With toUpsert {a, b, c} and
		// buffer {b, x}, toUpdate is {b} and toInsert is {a, c}; x is dropped because it is not in
		// this page.
		Set<String> toInsert = new LinkedHashSet<>(toUpsert);
		toInsert.removeAll(toUpdate);

		RecordList records = new RecordList();

		// Each row holds only the key column, under the sync table's key column name.
		for (String sysId : toUpsert)
		{
			RecordRow row = new RecordRow();
			records.add(row);

			row.addColumn(req.getSyncTable().getSysColumns().getSysIdColumnName(), sysId);
		}

		// The logged count comes from the request's key list.
		taskLogger.log("Dry run - Processed data. Count: %d", req.getSysIds().size(), this.getClass());

		taskLogger.logTraceSysIdOfRecords(records, req.getSyncTable().getSysColumnsList(), this.getClass());

		// The callback receives the key set and the rows built above.
		callback.afterDataLoadedAsync(req.getRecordsPage().getRange(), req.getRecordsPage(), toUpsert, records, ctx);

		// The buffer is read again after the callback, and the result writer and the counts below
		// use this later split.
		if (ctx instanceof DiffKeyByKeyReplicationContext diffCtx)
		{
			// keep only buffered updates that are in toUpsert
			toUpdate = diffCtx.getToDryRunUpdateBuffer(req.getRange())
				.stream().filter(toUpsert::contains)
				.collect(Collectors.toSet());

			// Uses the refreshed update set. If the buffer now also holds a, then a moves from
			// inserts to updates.
			toInsert.removeAll(toUpdate);
			// Removes this page's keys from the buffer so a later read for the same range does not
			// see them again.
			diffCtx.removeFromToDryRunUpdateBuffer(req.getRange(), toUpsert);
		}

		// Writes to the job's dry-run writer after the final split.
		write(ctx.getJobData().getMirrorJobDryRun().getWriter(), toInsert, toUpdate);

		// Counts are inserts, updates and 0 for the third value.
		ctx.getJobData().getMirrorJobCounts().addCounts(new Counts(toInsert.size(), toUpdate.size(), 0L));

		return records;
	}


	@Override
	public <C extends ReplicationContext> LastSysIds getAndStoreRecords(RecordsRequest request, C ctx, ReplicationCallback<C> callback, Consumer<RecordList> responseConsumer)
	{
		// The streaming overload always throws.
		throw new LordeTiaException("Not supported.");
	}


	private <C extends ReplicationContext> Set<String> getSysIdsToUpdate(Set<String> toUpsert, RecordsRequest req, C ctx)
	{
		// For any context other than a key-by-key diff context, this stays an empty immutable set,
		// so every key counts as an insert.
		Set<String> toUpdate = Set.of();

		if (ctx instanceof DiffKeyByKeyReplicationContext diffCtx)
		{
			ImmutableList<String> toDryRunUpdateBuffer = diffCtx.getToDryRunUpdateBuffer(req.getRange());
			// Keeps buffer order and only the keys present in this page.
			toUpdate = toDryRunUpdateBuffer.stream()
				.filter(toUpsert::contains)
				.collect(Collectors.toCollection(LinkedHashSet::new));

		}
		return toUpdate;
	}


	@Override
	public void write(DryRunResultWriter writer, Collection<String> toInsert, Collection<String> toUpdate)
	{
		// INSERT goes before UPDATE, and each is written even when empty. The CSV temporary writer
		// skips empty batches, while the log writer still logs a line.
		writer.write(DryRunResultType.INSERT, toInsert);
		writer.write(DryRunResultType.UPDATE, toUpdate);
	}


	private Set<String> getSysIdsToUpsert(SynchronizationEntity sync, RecordsRequest req)
	{
		// The query runs only for incremental views with requested keys; otherwise the requested
		// keys are copied as given.
		if (sync.isIncrementalView() && !req.getSysIds().isEmpty())
		{
			// Builds the encoded query from the key column name, the literal IN and the
			// comma-joined keys.
			String rawQuery = req.getSyncTable().getSysColumns().getSysIdColumnName() +
				"IN" +
				StringUtilsExtension.join(req.getSysIds(), ",");

			// The number of requested keys is passed as the last argument to getKeys.
			List<String> sysIds = req.getDataProviderService()
				.getKeys(sync.getMirrorDbPriorityId(), req.getSyncTable().getName(), new SncEncodedQuery(rawQuery), req.getSyncTable().getSysColumnsList(), req.getSysIds().size())
				.toList();

			// Position of the key among the parts that SysId extracts from each returned value.
			final int idx = req.getSyncTable().getSysIdIndex().getIdx();

			// Each returned value is split by SysId and the part at idx is kept. Duplicates
			// collapse in the ordered set.
			return sysIds.stream()
				.map(it -> new SysId(it).extractSysIds()[idx])
				.collect(Collectors.toCollection(LinkedHashSet::new));
		}

		return new LinkedHashSet<>(req.getSysIds());
	}
}
