/*
 * Compares, after a synchronization, the row count of the mirror target with the record count in
 * ServiceNow, then records both counts, a result key and possibly a warning. beforeExecute walks
 * an ordered chain of conditions to decide whether the task runs, and marks the step as not run
 * when it doesn't. execute handles each source, skips offline shards and calls logCounts.
 * logCounts picks a Counter for the target and, when the aggregate plugin is available, fetches
 * the ServiceNow total plus the upserted and deleted counts since the latest covered date.
 * logDifference turns those counts into inclusive Boundaries and classifies the result.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.snc.AggregateResponse;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.features.Feature;
import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.SysColumns;
import com.lordeTia.service.mirror.SysColumnsList;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.job.MasterTableOfIncrementalView;
import com.lordeTia.service.mirror.job.SynchronizationTable;
import com.lordeTia.service.mirror.replication.phase.Message;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.deletingStrategies.DeleteType;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.ws.SncService;
import com.lordeTia.ws.TableInfo;
import com.lordeTia.ws.requests.SncEncodedQuery;

import java.util.Date;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * This task counts number of records in sync table in mirror database and (if the aggregate plugin is available) in ServiceNow.
 * It also tries to count number of records in sharded environment.
 */
@Component
public class ConsistencyCheckTask extends SourceAndTargetAwareBaseMirrorTask implements DurationTrackingSupport {
	/**
	 * Returned by getTaskPrefix.
	 */
	private static final String LOG_PREFIX = "Check: ";

	@Autowired
	private SncService sncService;

	/**
	 * Global switch that defaults to false; consistency-check synchronizations ignore it, because
	 * each disable check below also requires the job not to be a consistency-check sync.
	 */
	@Value("${lordeTia.tasks.countRecordsAfterSynchronization.active:false}")
	private boolean isActive;

	/**
	 * Has no default, so the property must be defined; it only decides whether a count outside the
	 * boundaries sets the job warning flag in logDifference.
	 */
	@Value("${lordeTia.tasks.countRecordsAfterSynchronization.issueWarnings}")
	private boolean issueWarning;

	/**
	 * Looked up by the sync's mirror DB priority id to tell database targets from non-database
	 * ones.
	 */
	@Autowired
	private MirrorDatabases mirrorDatabases;

	@Override
	protected boolean beforeExecute(MirrorJobData jobData, SourceAndMigrationTaskCtx unused) {
		// Only the first matching condition applies, so the order decides which result key the
		// user sees; for example, a dry run is reported before disabled counting.
		boolean run = false;
		String resultKey = null;
		Object[] resultArgs = null;
		if (!features.isSupported(Feature.CONSISTENCY_CHECK)) {
			resultKey = "none.notRunningBecauseItIsNotAvailableInLite";
			log("Not running Consistency Check because it is not available in Lite edition.");
		} else if (jobData.getSync().isFullLoadView()) {
			resultKey = "none.notRunningBecauseFullLoadViewAreNotSupported";
			log("Not running Consistency Check because synchronization is Full Load View.");
		} else if (jobData.getSync().isBackupOrBackupAttachmentType()) {
			resultKey = "none.notRunningBecauseBackupsAreNotSupported";
			log("Not running Consistency Check - is is not available for backups.");
		} else if (jobData.isDisplayValueSync()) {
			resultKey = ResultKeyId.NONE_NOT_RUNNING_BECAUSE_DV_SYNCS_NOT_SUPPORTED.getKey();
			log("Not running Consistency Check - is is not available for Display Values synchronizations.");
		} else if (isNotDatabaseAndCannotRunConsistencyCheck(jobData)) {
			resultKey = ResultKeyId.NONE_NOT_RUNNING_BECAUSE_TARGET_DOES_NOT_SUPPORT_COUNTING.getKey();
			log("Not running Consistency Check - is is not available for your target destination ({}).");
		} else if (!jobData.isConsistencyCheckSync() && !isActive) {
			resultKey = "none.notRunningBecauseItIsDisabled";
			resultArgs = new Object[] { DynamicValue.urlOfGeneralSettings(), DynamicValue.urlOfAdvancedSettings() };
			log("Not running Consistency Check because it is disabled.");
		} else if (!jobData.isConsistencyCheckSync() && !jobData.getOptions().getConsistencyCheckEnabled()) {
			resultKey = "none.notRunningBecauseItIsDisabledOnThisSync";
			resultArgs = new Object[] { DynamicValue.urlOfAdvancedSettings() };
			log("Not running Consistency Check because it is disabled on this synchronization.");
		} else if (jobData.getMirrorJobDryRun().isActive()) {
			resultKey = "none.notRunningBecauseDryRunDiffSync";
			log("Not running Consistency Check because it Dry Run Differential Synchronization does not support it.");
		} else if (!jobData.isConsistencyCheckSync() && !jobData.getOptions().getCountRecords()) {
			resultKey = "none.notRunningBecauseCountDisabled";
			log("Not running Consistency Check because counting is disabled on this synchronization.");
		} else if (jobData.getSync().isArchiveWorkflow()) {
			resultKey = ResultKeyId.NONE_NOT_RUNNING_BECAUSE_ARCHIVE_WORKFLOW_NOT_SUPPORTED.getKey();
			log("Not running Consistency Check because it is not supported in archive workflow.");
		} else {
			// Unlike a regular sync, which just logs that ServiceNow can't be counted, a
			// consistency-check sync without the aggregate plugin fails the task.
			if (jobData.isConsistencyCheckSync() && !jobData.isAggregatePluginAvailable()) {
				throw new LordeTiaException("Not running Consistency Check because aggregate plugin is not enabled.");
			}
			log("Executing Consistency Check.");
			run = true;
		}
		// resultKey is null only on the run path, so a running task leaves the result key for
		// logDifference to set.
		if (resultKey != null) {
			jobData.getPhaseManager().setStepAndFinalPhaseResultKey(resultKey, resultArgs);
		}
		if (!run) {
			jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_NOT_RUN);
		}
		return run;
	}

	@Override
	protected void execute(MirrorJobData jobData, SourceAndTarget sourceAndTarget, SourceAndMigrationTaskCtx unused) {
		// Returns without touching the phase result, so counts from other, online sources still
		// decide the outcome.
		if (!sourceAndTarget.isSourceOnline()) {
			log("Not executing Consistency Check for '%s' because the shard is offline.", sourceAndTarget.getSynchronizationTable().getName());
			return;
		}
		logCounts(jobData, sourceAndTarget);
	}

	@Override
	protected ExecuteMode getExecuteMode() {
		return ExecuteMode.ALL_SOURCES;
	}

	@Override
	protected void afterExecute(MirrorJobData jobData, SourceAndMigrationTaskCtx unused) {
		log("Check finished.");
	}

	@Override
	public String getTaskPrefix() {
		return LOG_PREFIX;
	}

	@Override
	public String getName() {
		return "Consistency Check";
	}

	@Override
	public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType,
	                                SyncStart syncStart, Long mirrorDbId) {
		return true;
	}

	/**
	 * The latest covered date is resolved first, so a consistency-check sync with no usable
	 * previous log throws before any count is queried.
	 */
	private void logCounts(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
		SynchronizationTable sncTable = sourceAndTarget.getSynchronizationTable();
		Date latestDateCoveredInThisSync = getLatestDateCoveredInThisSync(jobData);
		Assert.hasLength(sncTable.getName(), "Name of the SNC table must not be null or empty");
		Counter counter = createCounter(jobData, sourceAndTarget);
		Long countInDb = counter.countInDb();
		log("Total number of rows in '%s' mirror table: %,d", sncTable.getName(), countInDb);
		if (jobData.isAggregatePluginAvailable()) {
			// get number of records in ServiceNow.
			Long countInSN = logTotalNumberOfRecordsInServiceNow(jobData, sncTable);
			// Checking for interruption between the remote counting calls lets a cancelled job
			// stop without waiting for every query.
			interruptionChecker.check();

			// get number of updated and deleted rows (since the date/time of previous synchronization).
			Long upsertedCount = logNumberOfRecordsUpsertedSince(jobData, latestDateCoveredInThisSync, sourceAndTarget);
			interruptionChecker.check();

			Long deletedCount = logNumberOfDeletedRecords(jobData, sourceAndTarget.getSynchronizationTable().getName(), latestDateCoveredInThisSync, sourceAndTarget);
			interruptionChecker.check();

			// compare row counts against the expected boundaries and set the result.
			logDifference(jobData, countInDb, countInSN, upsertedCount, deletedCount);
			interruptionChecker.check();
		} else {
			log("Cannot find out a number of records in ServiceNow. Aggregate Plugin is not activated in ServiceNow.");
		}
	}

	/**
	 * Worked example: DB 1000, upserted 50, deleted 20 give boundaries <980 ; 1050>; ServiceNow
	 * 1060 is outside and greater than the DB count, so one of the two ServiceNow-has-more
	 * warnings is chosen, depending on the since date.
	 */
	private void logDifference(MirrorJobData jobData, Long countInDb, Long countInSN, Long upsertedCount, Long deletedCount) {
		// Without either total there is nothing to compare, and the activity log counts are not
		// set.
		if (countInDb == null || countInSN == null) {
			jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.countsNotAvailable");
			return;
		}

		Boundaries boundaries = null;
		if (upsertedCount != null) {
			// A null deleted count is treated as zero, which keeps the lower bound at the DB
			// count.
			boundaries = Boundaries.create(countInDb, upsertedCount, deletedCount != null ? deletedCount : 0L);
			log("Expected number of records: %s.", boundaries);
		}

		// Both counts are stored before classification, so they appear in the activity log even
		// when boundaries are unavailable.
		jobData.getActivityLog().setServiceNowCount(countInSN);
		jobData.getActivityLog().setMirrorDbCount(countInDb);

		if (countInDb > countInSN) {
			log("Mirror database contains more records than ServiceNow.");
			log("To investigate the issue, please go to synchronization settings page and use Validate button.");
		} else if (countInSN > countInDb) {
			log("ServiceNow contains more records than mirror database.");
			log("To investigate the issue, please go to synchronization settings page and use Validate button.");
		} else {
			log("Mirror database contains the exact same number of records as ServiceNow.");
		}

		if (boundaries != null) {
			log("ServiceNow: %,d, Mirror DB: %,d. Upserted: %,d, Deleted: %,d, Allowed: %s",
					countInSN, countInDb, upsertedCount, deletedCount, boundaries);
		}

		// With no boundaries this is false, so a missing upserted count never produces a warning.
		boolean numbersDoNotMatch = boundaries != null && !boundaries.inInclusive(countInSN);
		if (issueWarning && numbersDoNotMatch) {
			logWarning("Synchronization will finish with warning because total count of records in ServiceNow does not match the expected number of records.");
			jobData.status().setHasWarning(true);
		}
		if (boundaries == null) {
			jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.boundariesNotAvailable");
		} else if (numbersDoNotMatch) {
			Object[] args = new Object[] { countInSN, countInDb,
					DynamicValue.consistencyCheckBoundaries(boundaries.lower, boundaries.upper),
					DynamicValue.urlOfEditSettings(), DynamicValue.urlOfGeneralSettings() };
			// The step gets the warning status whatever issueWarning says; only the job-level flag
			// above depends on it.
			jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_WARNING);
			if (countInSN > countInDb) {
				// A null since date marks a sync without a starting date, which gets its own
				// clean-sync warning key and error code.
				if (jobData.getSinceDate() == null) {
					jobData.getPhaseManager().setStepAndFinalPhaseResultKey("warning.serviceNowHasMoreRecordsThanLordeTiaCleanSync",
							countInSN, countInDb, DynamicValue.consistencyCheckBoundaries(boundaries.lower, boundaries.upper));
					addWarningIntoActivity(jobData, ErrorCode.CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM_AFTER_CLEAN_SYNC,
							"warnings.consistencyCheck.CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM_AFTER_CLEAN_SYNC", args);
				} else {
					jobData.getPhaseManager().setStepAndFinalPhaseResultKey("warning.serviceNowHasMoreRecordsThanLordeTia",
							countInSN, countInDb, DynamicValue.consistencyCheckBoundaries(boundaries.lower, boundaries.upper));
					addWarningIntoActivity(jobData, ErrorCode.CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM,
							"warnings.consistencyCheck.CONSISTENCY_CHECK_SN_CONTAINS_MORE_RECORDS_THAN_SM", args);
				}
			} else {
				jobData.getPhaseManager().setStepAndFinalPhaseResultKey("warning.lordeTiaHasMoreRecordsThanServiceNow",
						countInSN, countInDb, DynamicValue.consistencyCheckBoundaries(boundaries.lower, boundaries.upper));
				addWarningIntoActivity(jobData, ErrorCode.CONSISTENCY_CHECK_SM_CONTAINS_MORE_RECORDS_THAN_SN,
						"warnings.consistencyCheck.CONSISTENCY_CHECK_SM_CONTAINS_MORE_RECORDS_THAN_SN", args);
			}
		} else {
			jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.numbersMatch",
					countInSN, countInDb, DynamicValue.consistencyCheckBoundaries(boundaries.lower, boundaries.upper));
		}
	}

	/**
	 * Does nothing when no step execution is current. Otherwise it sets the job warning flag, even
	 * when issueWarning is false, and attaches the error code and a localized message with its
	 * arguments to that step.
	 */
	public void addWarningIntoActivity(MirrorJobData jobData, ErrorCode errorCode, String key, Object[] args) {
		if (jobData.getPhaseManager().getCurrentStepExecution() != null) {
			jobData.status().setHasWarning(true);
			jobData.getPhaseManager().withCurrentStepExecution(currentStepExecution -> {
				currentStepExecution.setFinalStatus(Status.FINISHED_WARNING);
				currentStepExecution.setWarningCode(errorCode);
				currentStepExecution.addMessage(new Message(errorCode, key, args));
			});
		}
	}

	/**
	 * Deletions are counted only for the AUDIT delete type with a known since date; in every other
	 * case 0 is returned, never null. The table's delete dependencies from sncService and the
	 * archiving flag are passed to the provider.
	 */
	private Long logNumberOfDeletedRecords(MirrorJobData jobData, String sncTableName, Date since, SourceAndTarget sourceAndTarget) {
		long deletedCount = 0;
		if (jobData.getMirrorJobSync().getDeleteType() == DeleteType.AUDIT && since != null) {
			log("Getting number of records deleted from %s since %s", sncTableName, since);
			deletedCount = getDataProvider(jobData).getDeletedCount(jobData.getSync().getMirrorDbPriorityId(),
					sourceAndTarget.getSynchronizationTable().getName(),
					sncService.getDeleteDependencies(sourceAndTarget.getSynchronizationTable().getName()), since,
					jobData.getDataArchivingSupport().isArchived(), sourceAndTarget.getSynchronizationTable().getTableInfo()).getTotal();
			log("Number of deleted records: %,d", deletedCount);
		}
		return deletedCount;
	}

	/**
	 * Returns 0 when there is no since date or the delete type is TRUNCATE. An incremental view is
	 * counted on its master table, and a normal table is counted through the aggregate that also
	 * yields the max replication date.
	 */
	private Long logNumberOfRecordsUpsertedSince(MirrorJobData jobData, Date since, SourceAndTarget sourceAndTarget) {
		Long upsertedCount = 0L;
		if (since != null && jobData.getMirrorJobSync().getDeleteType() != DeleteType.TRUNCATE) {
			log("Getting number of upserted records from %s since %s", sourceAndTarget.getSynchronizationTable().getName(), since);
			AggregateResponse resp = null;
			if (!jobData.getSync().isIncrementalView()) { // normal table
				resp = getUpdatedCountAndMaxDate(jobData, sourceAndTarget.getSynchronizationTable(), since);
				upsertedCount = resp.getCount();
			} else {
				upsertedCount = getUpdatedCountForMasterTable(jobData, since, sourceAndTarget);
			}
			log("Number of upserted records: %,d", upsertedCount);
			// resp stays null for incremental views, so the max date is logged only for normal
			// tables that had updates.
			if (resp != null && resp.getCount() > 0) {
				log("Max. value in %s column: %s", sourceAndTarget.getSynchronizationTable().getSysColumns().getReplicationDateColumnsAsCsv(), resp.getMax());
			}
		}
		return upsertedCount;
	}

	/**
	 * Passing null as the since date counts every record that matches the sync's raw encoded
	 * query, giving the ServiceNow total.
	 */
	private Long logTotalNumberOfRecordsInServiceNow(MirrorJobData jobData, SynchronizationTable syncTable) {
		log("Getting total number of records in %s from ServiceNow", syncTable.getName());
		long count = getDataProvider(jobData).getUpdatedCount(jobData.getSync().getMirrorDbPriorityId(),
				syncTable.getName(), new SncEncodedQuery(jobData.getSnowObject().getRawEncodedQuery()), null,
				syncTable.getSysColumns(), syncTable.getTableInfo());
		log("Total number of records in ServiceNow: %,d", count);
		return count;
	}

	/**
	 * The assertions require an incremental view whose single master table matches the view
	 * definition and has exactly one SysColumns entry. Every record of the master table is queried
	 * without a sys-scope column.
	 */
	private long getUpdatedCountForMasterTable(MirrorJobData jobData, Date since, SourceAndTarget sourceAndTarget) {
		Assert.isTrue(jobData.getSync().isIncrementalView(), "Incremental view expected.");
		Assert.notNull(jobData.getMasterTable(), "Master table of an incremental view expected.");

		SnowViewEntity snowView = (SnowViewEntity) jobData.getSync().getSnowObject();
		MasterTableOfIncrementalView syncTable = jobData.getMasterTable();
		String tableName = syncTable.getName();
		SysColumnsList sysColumnsList = syncTable.getSysColumnsList();
		Assert.isTrue(Objects.equals(tableName, snowView.getMasterTable()), String.format("Master table '%s' expected. Got: '%s'. Only master table can be queried to get MAX updated date.", snowView.getMasterTable(), tableName));
		Assert.notNull(sysColumnsList, "Expected single SysColumns of the master table.");
		Assert.isTrue(sysColumnsList.size() == 1, "Expected single SysColumns of the master table. Got: " + sysColumnsList);
		return getDataProvider(jobData).getUpdatedCount(jobData.getSync().getMirrorDbPriorityId(), tableName,
				new SncEncodedQuery() /* all records */, since, sysColumnsList.get(0), TableInfo.NO_SYS_SCOPE_COLUMN);
	}

	/**
	 * Uses the user part of the encoded query, not the raw query used for the ServiceNow total,
	 * and passes the archiving flag. The aggregate returns both the count and the max updated
	 * date.
	 */
	private AggregateResponse getUpdatedCountAndMaxDate(MirrorJobData jobData, SynchronizationTable syncTable, Date since) {
		Assert.isTrue(!jobData.getSync().isViewType(), "View not expected.");
		SncEncodedQuery encodedQuery = jobData.getEncodedQuery().getUserQuery();
		SysColumns sysColumns = syncTable.getSysColumns();
		return getDataProvider(jobData).getUpdatedCountAndMaxUpdatedDate(jobData.getSync().getMirrorDbPriorityId(),
				syncTable.getName(), encodedQuery, since, sysColumns, jobData.getDataArchivingSupport().isArchived(),
				syncTable.getTableInfo());
	}

	/**
	 * Database targets always pass. A non-database target is rejected when the run is resumed, is
	 * a difference sync, has a since date or uses rotation, because its count comes only from this
	 * run's inserts.
	 */
	private boolean isNotDatabaseAndCannotRunConsistencyCheck(MirrorJobData jobData) {
		MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getMirrorDbConfiguration();
		if (mirrorDbConfiguration.usesDatabase()) { // it is a database - it is ok.
			return false;
		}
		// it is not a database - than the following must be met as we are able to find/check number of records from
		// table counters only i.e. something is inserted and nothing deleted, updated, resumed.
		return jobData.isResumed() || jobData.isDifferenceSync() || jobData.getSinceDate() != null ||
				Rotation.isEnabledNullSafe(jobData.getSync().getRotation());
	}


	/**
	 * Reads the per-table mirror counts and uses 0 when this source and target has no entry.
	 */
	private static class DatabaseCounter implements Counter {
		private final MirrorJobData jobData;
		private final SourceAndTarget sourceAndTarget;

		public DatabaseCounter(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
			this.jobData = jobData;
			this.sourceAndTarget = sourceAndTarget;
		}

		@Override
		public Long countInDb() {
			return jobData.getNumberOfRecordsInMirrorTable().countPerTable(jobData).getOrDefault(sourceAndTarget, 0L);
		}
	}

	/**
	 * Gives the number of rows held in the target for the current source.
	 */
	private interface Counter {
		Long countInDb();
	}

	/**
	 * Takes the number of rows inserted by this job as the target total.
	 */
	private static class CloudStorageCounter implements Counter {
		private final MirrorJobData jobData;

		public CloudStorageCounter(MirrorJobData jobData) {
			this.jobData = jobData;
		}

		@Override
		public Long countInDb() {
			return jobData.getMirrorJobCounts().getInsertedCount();
		}
	}

	/**
	 * Inclusive range of ServiceNow totals that still count as consistent with the mirror.
	 */
	private record Boundaries(long lower, long upper) {

		/**
		 * The lower bound is clamped at zero: a DB count of 10 with 15 deletions gives <0 ; 10 +
		 * upserted>.
		 */
		private static Boundaries create(Long inDbCount, long upsertedCount, long deletedCount) {
			long lower = Math.max(inDbCount - deletedCount, 0);
			long upper = inDbCount + upsertedCount;

			return new Boundaries(lower, upper);
		}

		/**
		 * Both ends are inclusive, so a total equal to either bound matches.
		 */
		boolean inInclusive(long number) {
			return number >= lower && number <= upper;
		}

		@Override
		public String toString() {
			// Renders, for example, as "<980 ; 1050>" in logs.
			return "<" + lower + " ; " + upper + ">";
		}
	}

	private Counter createCounter(MirrorJobData jobData, SourceAndTarget sourceAndTarget) {
		MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId()).getMirrorDbConfiguration();
		// These conditions repeat the rejection rule in isNotDatabaseAndCannotRunConsistencyCheck.
		// Because beforeExecute has already stopped those non-database cases, in practice
		// DatabaseCounter is chosen exactly for database targets.
		if (mirrorDbConfiguration.usesDatabase() || jobData.isResumed() || jobData.isDifferenceSync()
				|| jobData.getSinceDate() != null || Rotation.isEnabledNullSafe(jobData.getSync().getRotation())) {
			return new DatabaseCounter(jobData, sourceAndTarget);
		}
		return new CloudStorageCounter(jobData);
	}

	/**
	 * A consistency-check sync takes the next incremental start date from the previous successful
	 * or warning log, and a missing log, a CLEANUP log or a null date aborts the task. Other syncs
	 * use the current activity log's date. If that is null, the upserted and deleted counts are 0,
	 * giving boundaries <db ; db>, so only an exact match passes.
	 */
	private Date getLatestDateCoveredInThisSync(MirrorJobData jobData) {
		if (jobData.isConsistencyCheckSync()) {
			ActivityLogEntity lastLog = getActivityLogService().getLastSuccessfulOrWarningLogForSynchronization(jobData.getSyncId());
			if (lastLog == null || lastLog.getType() == ActivityType.CLEANUP || lastLog.getNextIncrementalStartDateRaw() == null) {
				throw new LordeTiaException("Cannot run consistency check - the latest date/time not available.");
			}
			taskLogger.log("Consistency Check sync performed => using latestDateCovered (%s) from the last successful/warning log.", lastLog.getNextIncrementalStartDateRaw(), getClass());
			return lastLog.getNextIncrementalStartDateRaw();
		} else {
			return jobData.getActivityLog().getNextIncrementalStartDateRaw();
		}
	}

}
