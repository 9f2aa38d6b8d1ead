/*
 * Counting task for difference synchronizations, selected when isDiffSync is YES. beforeExecute
 * stores a fresh DiffCounts accumulator in the task context and zeroes the downloaded-key count.
 * executeCounts may run once per source and target, each time adding the row count and max date
 * reported by ServiceNow into that accumulator inside an attachment capture. afterExecute then
 * verifies the max date, sets the insert, update and delete totals for the case at hand, adds the
 * last run's counts, saves the log and sets the phase result.
 */
package com.lordeTia.service.mirror.tasks.count;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.dataProvider.attachments.AttachmentCounterCache;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.lang.NumberUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CountRecordsDifferenceTask extends AbstractCountRecordsTask {

	/**
	 * Qualified with the class name so this entry cannot clash with other entries in the shared
	 * task context.
	 */
	private static final String DIFF_COUNTS_CTX_KEY = CountRecordsDifferenceTask.class.getName() + ".diffCounts";

	@Autowired
	private AttachmentCounterCache attachmentCounterCache;


	@Override
	protected boolean beforeExecute(final MirrorJobData jobData, final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
		// When the superclass skips a resumed run, neither the accumulator nor the key counter is
		// reset.
		if (!super.beforeExecute(jobData, sourceAndMigrationTaskCtx)) {
			return false;
		}
		sourceAndMigrationTaskCtx.put(DIFF_COUNTS_CTX_KEY, new DiffCounts());
		jobData.getActivityLog().setKeysForDiffDownloaded(0L);
		return true;
	}

	@Override
	protected void executeCounts(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget, final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
		DiffCounts diffCounts = getDiffCounts(sourceAndMigrationTaskCtx);
		AttachmentCounterCache.Capture capture = attachmentCounterCache.capture(jobData,
				() -> executeCountsInternal(jobData, sourceAndTarget, diffCounts));
		jobData.setAllTableToMirrorKeysCache(capture.getKeys());
		jobData.setNonEmptyQueryCountingAlgorithm(capture.getAlgorithm());
	}

	protected void executeCountsInternal(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget, final DiffCounts diffCounts) {

		if (jobData.isAggregatePluginAvailable()) {
			// use the count from the aggregate service
			taskLogger.log("Getting counts of records in ServiceNow and max. sys_updated_on.", getClass());

			AggregateResponse updatedCountAndMaxDate = getUpdatedCountAndMaxDateForDiffSync(jobData, sourceAndTarget);
			// aggregate plugin is available - use the count of records in SN
			diffCounts.numberOfRowsInSN = NumberUtils.nullSafeLongAdd(diffCounts.numberOfRowsInSN, updatedCountAndMaxDate.getCount());
			// Keeps the later of the max dates seen across calls.
			diffCounts.maxDate = DateUtils.max(diffCounts.maxDate, updatedCountAndMaxDate.getMaxAsDate());
		}
	}

	@Override
	protected void afterExecute(final MirrorJobData jobData, final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
		DiffCounts diffCounts = getDiffCounts(sourceAndMigrationTaskCtx);
		Long numberOfRowsInSN = null;

		if (jobData.isAggregatePluginAvailable()) {
			// The accumulated max date goes through the same selection, sleep and cap as a
			// single-table count.
			setAndVerifyMaxSysUpdatedOnFromAggregate(diffCounts.maxDate, jobData);
			numberOfRowsInSN = diffCounts.numberOfRowsInSN;
			jobData.getActivityLog().setTotalKeysForDiff(numberOfRowsInSN);
		}

		// Resumed run with inserts already expected: adds the last run's inserted count to the
		// rows in ServiceNow. For example, 200 and 1000 add 1200. Updates are set to zero and
		// deletes are taken from the last run.
		if (jobData.getActivityLog().getTotalToInsert() > 0L
				&& jobData.getSyncStart().getMode() == SyncStart.Mode.RESUME_THE_LAST_SYNC) {
			// resumed sync. - add the counts from the last synchronization
			jobData.getActivityLog().addToTotalToInsert(NumberUtils.nullSafeLongAdd(
					jobData.getMirrorJobCounts().getInitialCounts().getInsertedCount(), numberOfRowsInSN));
			jobData.getActivityLog().setTotalToUpdate(0L);
			jobData.getActivityLog().setTotalToDelete(jobData.getMirrorJobCounts().getInitialCounts().getDeletedCount());

		} else if (jobData.isAggregatePluginAvailable() && !jobData.getSync().isIncrementalView() && jobData.getMigrations().allTargetsEmpty()) {
			jobData.getActivityLog().addToTotalToInsert(numberOfRowsInSN);
			jobData.getActivityLog().setTotalToUpdate(0L);
			jobData.getActivityLog().setTotalToDelete(0L);
		} else {
			// counts cannot be found out in advance
			jobData.getActivityLog().setTotalsToUnknownCount();
		}

		// Unlike the display-value task, this adds the last run's counts even when they are zero.
		processInitialCounts(jobData);
		updateLog(jobData);
		// The null date is ignored because setPhaseResult uses maxDate only outside diff syncs.
		setPhaseResult(jobData, jobData.getActivityLog(), null);
	}

	private void processInitialCounts(final MirrorJobData jobData) {
		// add counts from the last synchronization to the current activity log
		log("Adding count from the last synchronization.");
		ActivityLogEntity currentLog = jobData.getActivityLog();
		Counts initialCounts = jobData.getMirrorJobCounts().getInitialCounts();
		currentLog.setInsertedCount(NumberUtils.nullSafeLongAdd(currentLog.getInsertedCount(), initialCounts.getInsertedCount()));
		currentLog.setUpdatedCount(NumberUtils.nullSafeLongAdd(currentLog.getUpdatedCount(), initialCounts.getUpdatedCount()));
		currentLog.setDeletedCount(NumberUtils.nullSafeLongAdd(currentLog.getDeletedCount(), initialCounts.getDeletedCount()));
	}

	private static DiffCounts getDiffCounts(final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
		return (DiffCounts) sourceAndMigrationTaskCtx.get(DIFF_COUNTS_CTX_KEY);
	}

	@Override
	public boolean shouldBeExecuted(final SnowEntityDefinitionType snowEntityDefinitionType, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, final Long mirrorDbId) {
		return isDiffSync == MirrorTask.IsDiffSync.YES;
	}

	/**
	 * Per-run accumulator kept in the task context; both fields start null and are filled in by
	 * executeCountsInternal.
	 */
	protected final static class DiffCounts {
		private Long numberOfRowsInSN;
		private Date maxDate;
	}
}
