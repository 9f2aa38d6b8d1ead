/*
 * Counting task for display-value synchronizations, which shouldBeExecuted selects by the sync
 * start. executeCounts runs the counting inside an attachment-counter capture and then copies the
 * captured keys and counting algorithm onto the job data. The count of records to upsert is
 * queried only when the aggregate plugin is available and the sync is not an incremental view.
 * After that, counts from the last synchronization are added, the log's changeable fields are
 * saved and the phase result is set.
 */
package com.lordeTia.service.mirror.tasks.count;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.dataProvider.attachments.AttachmentCounterCache;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.lang.NumberUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CountDisplayValuesRecordsTask extends AbstractCountRecordsTask {

	public static final String INCREMENTAL_LOAD_VIEW_CANNOT_FIND_OUT_COUNTS_WARNING_MESSAGE = "Cannot find out a number of records to insert, update and delete because synchronization synchronizes a view incrementally.";
	public static final String INCREMENTAL_LOAD_VIEW_WITHOUT_AGGREGATE_PLUGIN_WARNING_MESSAGE = "Cannot find out a number of records to insert, update and delete. Aggregate Plugin is not activated in ServiceNow.";

	@Autowired
	private AttachmentCounterCache attachmentCounterCache;

	@Override
	protected void executeCounts(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget, final SourceAndTargetAwareBaseMirrorTask.SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
		// The counting runs as a callback inside capture; the keys and algorithm it gathers become
		// available only after the callback returns.
		AttachmentCounterCache.Capture capture = attachmentCounterCache.capture(jobData,
				() -> executeCountsInternal(jobData, sourceAndTarget));
		jobData.setAllTableToMirrorKeysCache(capture.getKeys());
		jobData.setNonEmptyQueryCountingAlgorithm(capture.getAlgorithm());
	}

	protected void executeCountsInternal(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {
		ActivityLogEntity log = jobData.getActivityLog();
		Date since = jobData.getSynchronizeFromDate();

		if (jobData.isAggregatePluginAvailable() && !jobData.getSync().isIncrementalView()) {
			SynchronizationTable sncTable = sourceAndTarget.getSynchronizationTable();
			String sncTableName = sncTable.getName();

			// find out a count of records to upsert
			log("Getting %s table total %s count", sncTableName, SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));
			// Counts records updated since the synchronize-from date that match the user query;
			// this call returns no max date.
			long count = getDataProvider(jobData).getUpdatedCount(
					jobData.getSync().getMirrorDbPriorityId(),
					sncTableName,
					jobData.getEncodedQuery().getUserQuery(),
					since,
					sncTable.getSysColumns(),
					sncTable.getTableInfo());

			// Passing null means the max date comes from the resume state or the last successful
			// log, not from this query, and the sleep and the future-date check still run.
			setAndVerifyMaxSysUpdatedOnFromAggregate(null, jobData);

			// The count goes into the update total, while the message below reports the derived
			// upsert total.
			log.addToTotalToUpdate(count);

			log("%,d %s will be upserted", log.getTotalToUpsert(), SnowEntityDefinitionType.whatToDownloadHumanReadable(jobData.getSncObjectType()));

			// Lets a stop request end the task right after the remote count, before the log is
			// changed further.
			interruptionChecker.check();
		}
		// Runs on every path, including when the aggregate plugin is missing or the sync is an
		// incremental view.
		processInitialCounts(jobData);
		// Saves the updated totals before the phase result is set.
		getActivityLogService().updateChangeableFields(jobData.getActivityLog());
		setPhaseResult(jobData, log, jobData.getMaxSysUpdatedOnFromAggregate());
	}

	private void processInitialCounts(final MirrorJobData jobData) {
		// add counts to the current activity log from the last one
		ActivityLogEntity currentLog = jobData.getActivityLog();
		Counts initialCounts = jobData.getMirrorJobCounts().getInitialCounts();

		// Skipped when the last run counted nothing. For example, 10 inserted now plus 5 from the
		// last run gives 15, with null-safe addition.
		if (initialCounts.getTotalCount() > 0) {
			log("Adding count from the last synchronization.");
			currentLog.setInsertedCount(NumberUtils.nullSafeLongAdd(currentLog.getInsertedCount(), initialCounts.getInsertedCount()));
			currentLog.setUpdatedCount(NumberUtils.nullSafeLongAdd(currentLog.getUpdatedCount(), initialCounts.getUpdatedCount()));
			currentLog.setDeletedCount(NumberUtils.nullSafeLongAdd(currentLog.getDeletedCount(), initialCounts.getDeletedCount()));
		}
	}

	@Override
	public boolean shouldBeExecuted(final SnowEntityDefinitionType snowEntityDefinitionType, final MirrorTask.IsDiffSync isDiffSync, final DatabaseType mirrorDbType, final SyncStart syncStart, final Long mirrorDbId) {
		return syncStart.isDisplayValueSync();
	}
}
