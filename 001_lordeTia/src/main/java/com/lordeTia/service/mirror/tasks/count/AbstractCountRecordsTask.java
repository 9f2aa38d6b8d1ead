/*
 * Counts the records a mirror synchronization will process and settles the maximum replication
 * date that the next incremental run starts from. When a failed run's resume state was captured,
 * beforeExecute skips counting and reuses the counts already in the activity log. Otherwise
 * execute hands off to a subclass's executeCounts and marks the log as counted even if that
 * throws. Subclasses use the helper queries to get counts and max dates from the data provider.
 * They then call setAndVerifyMaxSysUpdatedOnFromAggregate to pick, wait out, cap and store the max
 * date on the job data, and setPhaseResult to choose the result key for the phase.
 */
package com.lordeTia.service.mirror.tasks.count;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.job.MasterTableOfIncrementalView;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.tasks.SourceAndTargetAwareBaseMirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.thread.ThreadSleeper;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.ws.SncAggregatePluginTester;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.Assert;

public abstract class AbstractCountRecordsTask extends SourceAndTargetAwareBaseMirrorTask implements DurationTrackingSupport {

	private static final String TASK_NAME = "Count";
	private static final String PREFIX = "Count: ";

	@Autowired
	protected SncAggregatePluginTester sncAggregatePluginTester;

	/**
	 * Allowed lead of the max date over local time, in minutes (60 by default); a max date further
	 * ahead than this is rejected.
	 */
	@Value("${lordeTia.replication.maxDateDifference:60}")
	private Integer maxDateDifference;

	/**
	 * Seconds to pause after the max date is chosen; there is no default, so the property must be
	 * configured.
	 */
	@Value("${lordeTia.replication.sleepTimeAfterMaxDatetimeReceived}")
	private Integer sleepTimeAfterMaxDatetimeReceivedInSeconds;


	@Override
	protected boolean beforeExecute(final MirrorJobData jobData, final SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
		ActivityLogEntity log = jobData.getActivityLog();
		if (jobData.getReplicationResumeState().isStateCaptured()) {
			// continue with the previous sync. - we have counted records in the last try.
			log("Not counting records - they were counted in the last failed synchronization.");
			log("Records to upsert: %s, records to delete: %s",
					taskLogger.formatCountFromActivityLog(log.getTotalToUpsert()),
					taskLogger.formatCountFromActivityLog(log.getTotalToDelete()));
			log("Already inserted: %,d, updated: %,d, deleted: %,d", log.getInsertedCount(),
					log.getUpdatedCount(), log.getDeletedCount());
			log.setRecordsCounted(true);
			return false;
		}
		return true;
	}


	@Override
	protected void execute(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget, final SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx) {
		// Fails with IllegalArgumentException before any remote query when the table name is null
		// or empty.
		Assert.hasLength(sourceAndTarget.getSynchronizationTable().getName(),
				"Name of the SNC table must not be null or empty");

		ActivityLogEntity log = jobData.getActivityLog();

		try {
			log("Getting count of records to insert, update and delete");
			executeCounts(jobData, sourceAndTarget, sourceAndMigrationTaskCtx);
		} finally {
			// Set in finally so the counted flag is recorded even when counting throws or is
			// interrupted.
			log.setRecordsCounted(true);
		}
	}

	abstract protected void executeCounts(MirrorJobData jobData, SourceAndTarget sourceAndTarget, SourceAndMigrationTaskCtx sourceAndMigrationTaskCtx);

	/**
	 * Picks the max date in this order: a resumed sync that already knows a date keeps it; a null
	 * aggregate value falls back to the last successful-or-warning log's next incremental start
	 * date, or to null when there is no such log; otherwise the aggregate value is cast to Date.
	 * The chosen date is then held back by a sleep, capped against the clock, and merged into
	 * jobData.
	 */
	void setAndVerifyMaxSysUpdatedOnFromAggregate(final Object maxDateFromAggregate, final MirrorJobData jobData) {
		SysColumns sysColumns = jobData.getSncTable().getMainTable().getSysColumns();
		Date maxDate;

		if (jobData.getSyncStart().getMode() == SyncStart.Mode.RESUME_THE_LAST_SYNC
				&& jobData.getMaxSysUpdatedOnFromAggregate() != null) {
			// Resuming the last sync. - keep the max. date already known from the last activity log.
			maxDate = jobData.getMaxSysUpdatedOnFromAggregate();
			log("Setting max. value of %s to value from last activity log (%s) because the synchronization was resumed.", sysColumns.getReplicationDateColumnsAsCsv(), maxDate);
		} else if (maxDateFromAggregate == null) {
			// no sys_updated_on metadata found => it is not possible to use them for the next sync.
			ActivityLogEntity lastLog = getActivityLogService().getLastSuccessfulOrWarningLogForSynchronization(jobData.getSync().getEntityId());
			if (lastLog != null) {
				// use the next incremental start date of the last sync.
				maxDate = lastLog.getNextIncrementalStartDateRaw();
				log("Setting max. value of %s to value from last activity log (%s) because no records to update were found.", sysColumns.getReplicationDateColumnsAsCsv(), maxDate);
			} else {
				maxDate = null;
				log("Setting max. value of %s to null because no records to update and no previous successful activity log were found.", sysColumns.getReplicationDateColumnsAsCsv());
			}
		} else {
			maxDate = (Date) maxDateFromAggregate;
			log("Setting max. value of %s to %s", sysColumns.getReplicationDateColumnsAsCsv(), maxDate);
		}

		log("Waiting %ss to ensure that all records upserted in the last second will be synchronized.", sleepTimeAfterMaxDatetimeReceivedInSeconds);
		// Blocks the task thread; for example, 5 configured seconds become 5000 ms, and the long
		// multiplication keeps large values from overflowing int.
		new ThreadSleeper().sleepFor(sleepTimeAfterMaxDatetimeReceivedInSeconds * 1000L);
		log("Waiting finished.");

		Calendar greater = Calendar.getInstance();
		// With the default of 60 and a clock at 12:00, the limit is 13:00, so a max date of 13:30
		// fails verification while 12:45 passes.
		greater.add(Calendar.MINUTE, maxDateDifference);
		log("Verifying max. %s date %s", sysColumns.getReplicationDateColumnsAsCsv(), maxDate, greater.getTime());
		if (maxDate != null && maxDate.after(greater.getTime())) {
			log("LordeTia downloaded max. value in column %s. It is much greater than LordeTia time. " +
							"This indicates that 1) time on LordeTia is much different from ServiceNow " +
							"2) or the table (view) you are replicating contains invalid (too high) date and time. " +
							"Using jobStart instead.",
					sysColumns.getReplicationDateColumnsAsCsv());
			// Records that the warning must be logged, then replaces the date with the scheduled
			// start of this run so the next incremental run does not start in the future.
			jobData.setLogMaxSysUpdatedOnExceededWarning(true);
			maxDate = jobData.getSyncStart().getScheduledStart();
		} else {
			log("Date verified.");
		}
		// Merges with any value already stored, so repeated calls across several tables keep the
		// later of the dates that DateUtils.max compares.
		jobData.setMaxSysUpdatedOnFromAggregate(DateUtils.max(jobData.getMaxSysUpdatedOnFromAggregate(), maxDate));
	}


	/**
	 * Only for syncs that are not incremental views; the count and max date cover records updated
	 * since the given date that match the user query, using the table's count columns and
	 * archiving flag.
	 */
	AggregateResponse getUpdatedCountAndMaxDate(final MirrorJobData jobData, final SynchronizationTable sncTable, final Date since) {
		Assert.isTrue(!jobData.getSync().isIncrementalView(), "Incremental view not expected.");
		return getDataProvider(jobData).getUpdatedCountAndMaxUpdatedDate(jobData.getSync().getMirrorDbPriorityId(),
				sncTable.getName(), jobData.getEncodedQuery().getUserQuery(), since, sncTable.getSysColumnsForCount(),
				jobData.getDataArchivingSupport().isArchived(), sncTable.getTableInfo());
	}

	/**
	 * Passes null as the since date, so the aggregate counts every row matching the user query
	 * rather than only recent changes; only the first SysColumns entry of the table is used.
	 */
	AggregateResponse getUpdatedCountAndMaxDateForDiffSync(final MirrorJobData jobData, final SourceAndTarget sourceAndTarget) {
		Assert.isTrue(!jobData.getSync().isFullLoadView(),
				"Diff sync. does not support full load views.");
		SynchronizationTable syncTable = sourceAndTarget.getSynchronizationTable();
		String sncTableName = syncTable.getName();
		SysColumns sysColumns = syncTable.getSysColumnsList().get(0);
		SncEncodedQuery query = jobData.getEncodedQuery().getUserQuery();
		return getDataProvider(jobData).getUpdatedCountAndMaxUpdatedDate(jobData.getSync().getMirrorDbPriorityId(),
				sncTableName, query, null, sysColumns, jobData.getDataArchivingSupport().isArchived(),
				syncTable.getTableInfo());
	}

	/**
	 * Incremental views can only be queried through their master table, so the asserts require the
	 * view's master table and exactly one SysColumns entry. The query is sent with an empty
	 * encoded query, and the untyped result is cast to Date.
	 */
	Date getMaxDateForIncrementalView(final MirrorJobData jobData, final Date since) {
		Assert.isTrue(jobData.getSync().isIncrementalView(), "Incremental view expected.");
		Assert.notNull(jobData.getMasterTable(), "Master table of an incremental view expected.");
		MasterTableOfIncrementalView syncTable = jobData.getMasterTable();
		String tableName = syncTable.getName();
		SysColumnsList sysColumnsList = syncTable.getSysColumnsList();
		SnowViewEntity snowView = (SnowViewEntity) jobData.getSync().getSnowObject();
		Assert.isTrue(Objects.equals(tableName, snowView.getMasterTable()),
				String.format("Master table '%s' expected. Got: '%s'. Only master table can be queried to get MAX updated date.", snowView.getMasterTable(), tableName));
		Assert.notNull(sysColumnsList, "Single SysColumns expected.");
		Assert.isTrue(sysColumnsList.size() == 1, String.format("Single SysColumns of the master table expected but got: %s.", sysColumnsList));
		return (Date) getDataProvider(jobData).getMaxUpdatedDate(
				tableName, new SncEncodedQuery(), since, sysColumnsList.get(0), syncTable.getTableInfo());
	}

	/**
	 * Chooses the result key in this order: diff sync, then aggregate plugin available, then
	 * counting disabled, then plugin missing. Only the counted branch uses maxDate.
	 */
	protected void setPhaseResult(final MirrorJobData jobData, final ActivityLogEntity log, final Date maxDate) {
		if (jobData.isDifferenceSync()) {
			if (log.getTotalKeysForDiff() != null) {
				jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.diffSync", log.getTotalKeysForDiff());
			} else {
				// Reached only when the diff total is null, so the argument passed here is always
				// null.
				jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.diffSyncUnknownNumberOfRecords", log.getTotalKeysForDiff());
			}
		} else if (jobData.isAggregatePluginAvailable()) {
			jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.counted", log.getTotalToInsert(),
					log.getTotalToUpdate(), log.getTotalToDelete(), DynamicValue.dateTime(maxDate));
		} else if (!jobData.getOptions().getCountRecords()) {
			jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.countDisabled");
		} else {
			// aggregate plugin is not available
			jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.noAggregatePlugin");
		}

	}

	/* SETTERS */
	public void setSncAggregatePluginTester(final SncAggregatePluginTester sncAggregatePluginTester) {
		this.sncAggregatePluginTester = sncAggregatePluginTester;
	}

	public void setMaxDateDifference(final Integer maxDateDifference) {
		this.maxDateDifference = maxDateDifference;
	}

	public void setSleepTimeAfterMaxDatetimeReceivedInSeconds(final Integer sleepTimeAfterMaxDatetimeReceivedInSeconds) {
		this.sleepTimeAfterMaxDatetimeReceivedInSeconds = sleepTimeAfterMaxDatetimeReceivedInSeconds;
	}

	@Override
	public String getName() {
		return TASK_NAME;
	}

	@Override
	public String getPrefix() {
		return PREFIX;
	}
}
