/*
 * Runs one synchronization as a Quartz job. It loads the sync, fills the instance's MirrorJobData
 * from the sync, the mirror DB configuration and settings beans, publishes that data through
 * MirrorJobDataHolder, and primes the mirror DB table cache. Inside the SafeGuard wrapper it runs
 * a cleaning phase, and then, unless cleaning failed, the main phase through MirrorStrategy. A
 * finally block clears the cache and the holder and lets CurrentJobRetry decide on a retry,
 * whatever the outcome. interrupt() may be called from another thread and works only through the
 * shared jobData: it sets its interruption flag and marks the activity log as canceling.
 */
package com.lordeTia.service.scheduler;

import com.google.common.collect.ImmutableMap;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.domain.synchronization.options.PerformanceApiCountType;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.MirrorDbConfiguration;
import com.lordeTia.mirrordb.dao.impl.batch.BatchSizes;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb_impl.MirrorDbTableCacheInitializer;
import com.lordeTia.mirrordb_impl.db.synapse.SynapseIndexTypeSettings;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.DeleteStrategyLogging;
import com.lordeTia.service.logging.LogLevelSettings;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.MirrorStrategy;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTableProvider;
import com.lordeTia.service.scheduler.init.MirrorJobPerformanceInitializer;
import com.lordeTia.service.scheduler.retry.CurrentJobRetry;
import com.lordeTia.service.scheduler.retry.RetryJobInfo;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.action.SynchronizationAction;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;
import com.lordeTia.service.synchronization.action.impl.CleanActionResult;
import com.lordeTia.util.collections.Runner;
import com.lordeTia.util.thread.ExecutionSleeper;
import com.lordeTia.ws.requests.SncEncodedQuery;
import com.lordeTia.ws_impl.ReadReplicaSettings;

import java.util.Date;
import java.util.Objects;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;

/**
 * Quartz will not start a second execution of the same job detail while one is still running.
 */
@DisallowConcurrentExecution
public class MirrorJob extends AbstractJob {

    private static final Logger logger = LoggerFactory.getLogger(MirrorJob.class);
    private static final String LOG_TEXT_PREFIX = "[SyncId={}], [JobName={}]";
    private static final String LOG_TEXT = "[SyncId={}], [JobName={}], {}";

    @Autowired
    private ActivityLogService activityLogService;

    @Autowired
    private SynchronizationService syncService;

    @Autowired
    private MirrorStrategy mirrorStrategy;

    @Autowired
    private CleanAndSyncToTmpTableProvider cleanAndSyncToTmpTableProvider;

    @Autowired
    @Qualifier("cleanAction")
    private SynchronizationAction<CleanActionResult, CleanActionContext, CleanActionResult> cleanAction;

    @Autowired
    private ExecutionSleeper threadSleeper;

    @Autowired
    private MirrorJobDataHolder mirrorJobDataHolder;

    @Value("${lordeTia.mirrorTable.skipFailingRecords}")
    private boolean skipFailingRecords;

    @Autowired
    private ReadReplicaSettings readReplicaSettings;
    @Autowired
    private MirrorDatabases mirrorDatabases;
    @Autowired
    private MirrorDbTableCacheInitializer mirrorDbTableCacheInitializer;
    @Autowired
    private LogLevelSettings logLevelSettings;

    @Autowired
    private DeleteStrategyLogging deleteStrategyLogging;

    @Autowired
    private SynapseIndexTypeSettings synapseIndexTypeSettings;

    @Autowired
    private SafeGuard safeGuard;

    /**
     * All per-run state is collected here. interrupt() reads this same object from another thread,
     * so the fields set during the run are what cancellation acts on.
     */
    private final MirrorJobData jobData = new MirrorJobData();

    @Autowired
    private SyncStartFactory syncStartFactory;

    @Autowired
    private MirrorJobPerformanceInitializer mirrorJobPerformanceInitializer;

    @Autowired
    private CurrentJobRetry currentJobRetry;


    /**
     * Method that is called by Quartz scheduler.
     * The JobExecutionContext param is used just to construct a MirrorJobContext instance.
     */
    @Override
    protected void executeInternal(JobExecutionContext context) {
        executeWithMirrorJobContext(MirrorJobContext.fromJobExecutionContext(context), context);
    }

    /**
     * Method contains all the logic for performing mirroring operations.
     */
    public void executeWithMirrorJobContext(MirrorJobContext context, JobExecutionContext jex) {
        try {
            // Published before initialization so that code reached from the strategy can find this
            // run's data through the holder. It is removed again in the finally block.
            mirrorJobDataHolder.set(jobData);
            initBeforeExecute(context, jex);
            mirrorDbTableCacheInitializer.init(context.getSyncId());
            // The cleaning phase runs first; the incremental phase runs only when cleaning returns
            // true.
            this.safeGuard.with(this.jobData.getSync(), context.safeGuardToken()).run(() -> {
                if (this.executeCleaningPhase(context)) {
                    this.executeIncrementalPhase(context);
                }
            });
        } finally {
            // ImmutableMap keeps insertion order, so the table cache cleanup is submitted before
            // the holder removal. Each cleanup is labelled with a description.
            Runner.runWithoutThrowing(ImmutableMap.of(
                    "Cleanup mirror DB table cache after a synchronization.", (Runnable) () -> mirrorDbTableCacheInitializer.cleanup(context.getSyncId()),
                    "Cleanup mirrorJobDataHolder after a synchronization", (Runnable) () -> mirrorJobDataHolder.remove()
            ));
            // Runs after the cleanups and also when the body threw, using jobData as far as it was
            // filled, which may be partial if initialization failed.
            this.currentJobRetry.retryIfNeeded(context, jex, this.jobData);
        }
    }

    private void initBeforeExecute(MirrorJobContext context, JobExecutionContext jex) {
        logger.trace("Started a job for syncId={}", context.getSyncId());
        SynchronizationEntity sync = syncService.findSynchronizationWithDetails(context.getSyncId());
        jobData.setSync(sync);
        jobData.setSchedulerId(context.getSchedulerId());
        // The mirror database is chosen by the sync's priority id. Its configured batch sizes feed
        // the performance settings.
        final MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId());
        MirrorDbConfiguration mirrorDbConfiguration = mirrorDatabaseWrapper.getMirrorDbConfiguration();
        BatchSizes batchSizes = mirrorDbConfiguration.batchSizes();
        jobData.setMirrorDbType(mirrorDatabaseWrapper.getMirrorDatabaseService().getDatabaseType());
        jobData.setPerformance(mirrorJobPerformanceInitializer.init(sync, batchSizes));
        jobData.setRetryJob(RetryJobInfo.isRetryJob(jex));
        // Applies only when the job carries its own encoded query. The context query becomes the
        // user query, and overridesDefault is true when it differs from the sync's raw query
        // (Objects.equals handles nulls). The sync's own query is kept as the delete query. E.g.
        // sync "active=true" with job "active=true^priority=1" gives overridesDefault true.
        if (context.getEncodedQuery() != null) {
            final String syncEncQuery = jobData.getSync().getSnowObject().getRawEncodedQuery();
            final boolean encQueryDiffers = !Objects.equals(syncEncQuery, context.getEncodedQuery());
            jobData.getEncodedQuery().setUserQuery(new SncEncodedQuery(context.getEncodedQuery()));
            jobData.getEncodedQuery().setOverridesDefault(encQueryDiffers);
            jobData.getEncodedQuery().setDeleteQuery(new SncEncodedQuery(syncEncQuery));
        }
        // The remaining options are resolved from the sync's stored options and the injected
        // settings beans. Clean-to-tmp-table combines the sync with the job's override.
        jobData.getOptions().setCleanAndSyncToTmpTable(cleanAndSyncToTmpTableProvider.get(jobData.getSync(), context.getCleanAndSyncToTmpTable()));
        jobData.getOptions().setSkipFailingRecords(skipFailingRecords);
        jobData.getOptions().setReadReplica(this.readReplicaSettings.getSettingOfSync(jobData.getSync()));
        jobData.getOptions().setLogLevel(this.logLevelSettings.getLogLevel(jobData.getSync().getOptions().getLogLevel()));
        jobData.getOptions().setDeleteStrategyLogging(this.deleteStrategyLogging.isEnabled(jobData.getSync()));
        jobData.getOptions().setSynapseIndexType(this.synapseIndexTypeSettings.getTypeOption(
                jobData.getSync().getOptions().getSynapseIndexType(), jobData.getSync().getMirrorDbPriorityId()));
        jobData.getOptions().setPerformanceApiCountType(PerformanceApiCountType.getValue(jobData.getSync().getOptions().getPerformanceApiCountType()));
    }

    /**
     * Method executes the synchronization. It expects method {@link MirrorJob#executeCleaningPhase(MirrorJobContext)} was executed before, which
     * can optionally do some maintenance cleaning.
     */
    private void executeIncrementalPhase(MirrorJobContext ctx) {
        try {
            // A run whose scheduled time is earlier than the end of the last successful or warning
            // run is dropped. E.g. scheduled at 10:00 when the previous run ended at 10:05 means
            // the run is skipped.
            Date lastEndDate = this.getLastSynchronizationEndDate(ctx.getSyncId());
            if (lastEndDate != null && ctx.getScheduledStartDateTime().before(lastEndDate)) {
                logger.warn("The job execution is skipping. Synchronization {} has started with scheduled time ({}) which is before last execution finished ({}). That means the job took too long, this one is skipped and next run will be executed according to the plan.",
                        jobData.getSync().getName(), ctx.getScheduledStartDateTime(), lastEndDate);
                return;
            }
            log("Executing migration job '{}'", jobData.getSync().getName(), ctx.getSyncId(), ctx.getJobName());

            // SyncStart, built from the context and the sync, decides the execution type. Both its
            // load type and its full-load type are copied into jobData before the strategy runs.
            SyncStart syncStart = this.syncStartFactory.getSyncStart(ctx, jobData.getSync());
            jobData.setSyncStart(syncStart);
            jobData.setLoadExecutionType(syncStart.getExecutionType().getLoadExecutionType());
            jobData.setFullLoadSchedulerExecutionType(syncStart.getExecutionType().getFullLoadExecutionType());
            jobData.getMirrorJobDryRun().setActive(ctx.isDryRunEnabled());
            jobData.getMirrorJobSync().setExecutedSchedulerPriority(ctx.getSchedulerPriority());
            jobData.getMirrorJobSync().setAutoSchemaUpdate(ctx.getAutoSchemaUpdate());
            jobData.getMirrorJobSync().setDeleteType(ctx.getDeleteStrategyType());
            jobData.getOptions().setCheckUpdated(ctx.isCheckUpdated());
            jobData.getOptions().setSyncFromOffsetInMinutes(ctx.getSyncFromOffsetInMinutes());
            this.mirrorStrategy.execute(jobData);
            log("Finished migration job", ctx.getSyncId(), ctx.getJobName());
        } catch (Exception e) {
            throw new LordeTiaException("Could not synchronize data.", e);
        }
    }

    /**
     * Execute cleaning phase of synchronization. It runs the clean action if the synchronization is a clean load.
     * Returns false only when the clean action failed.
     */
    private boolean executeCleaningPhase(MirrorJobContext ctx) {
        try {
            // Jobs without the CLEAN_AND_SYNC marker skip cleaning but return true, so the
            // incremental phase still runs.
            if (!ctx.getBooleanModeParam(SyncStart.Mode.CLEAN_AND_SYNC)) {
                logger.debug("Not executing cleaning phase for syncId='{}' because the job='{}' is incremental.", ctx.getSyncId(), ctx.getJobName());
                return true;
            }
            final boolean isDifferentialSync = ctx.getExecutionType() == LoadExecutionType.DIFFERENTIAL_SYNCHRONIZATION;
            final boolean isSyncFromOffsetSync = ctx.getExecutionType() == LoadExecutionType.SYNC_FROM;
            final boolean isDisplayValueSync = ctx.getExecutionType() == LoadExecutionType.DISPLAY_VALUES;
            final boolean isConsistencyCheckSync = ctx.getExecutionType() == LoadExecutionType.CONSISTENCY_CHECK;
            logger.debug("Is differential synchronization: {}", isDifferentialSync);
            // Cleaning is also skipped, still returning true, when the tmp-table option says no
            // cleaning job should start, or when the execution type is differential, sync-from,
            // display values or consistency check.
            if (!jobData.getOptions().getCleanAndSyncToTmpTable().shouldStartCleaningJob() || isDifferentialSync || isSyncFromOffsetSync || isDisplayValueSync || isConsistencyCheckSync) {
                return true;
            }
            CleanActionContext cleanActionContext = new CleanActionContext(ctx.getStartedBy(), jobData.getOptions().getCleanAndSyncToTmpTable().isEnabled(), ctx.getSchedulerId());
            CleanActionResult cleanActionResult = cleanAction.execute(ctx.getSyncId(), cleanActionContext);
            // A failed clean is reported through the result's exception rather than thrown.
            // Returning false stops the incremental phase for this run.
            if (cleanActionResult.e() != null) {
                logger.info("[SyncId={}] Cleaning phase failed.", ctx.getSyncId());
                return false;
            }
            return true;
        } finally {
            // Pauses one second after every cleaning-phase call, including the early returns.
            threadSleeper.sleepForSecond();
        }
    }

    @Override
    public void interrupt() {
        // The flag is set first so that the running strategy can see it. The activity log mutex
        // may still be null if the interrupt arrives early; then only the flag is set.
        jobData.getInterruption().setInterrupted(true);
        if (jobData.getPerActivityLogMutex() != null) {
            jobData.getPerActivityLogMutex().updateLog(activityLog -> {
                activityLog.setStatus(ActivityLogStatus.CANCELING);
                activityLog.setCancelRequested(true);
            });
        }
    }


    private Date getLastSynchronizationEndDate(Long syncId) throws SchedulerException {
        final ActivityLogEntity lastLog = activityLogService.getLastSuccessfulOrWarningLogForSynchronization(syncId);
        // A CLEANUP-type log counts as no previous end date, so it never causes a scheduled run to
        // be skipped.
        if (lastLog == null || lastLog.getType() == ActivityType.CLEANUP) {
            return null;
        }
        return lastLog.getEndDate();
    }

    private static void log(String message, long syncId, String jobKeyName) {
        log(message, null, syncId, jobKeyName);
    }

    /**
     * Output happens only at debug level. The prefix adds two placeholders for syncId and job name
     * ahead of the message. E.g. "Executing migration job '{}'" takes syncId, the job name, then
     * the sync name. With the two-argument overload, the trailing null has no placeholder and is
     * ignored.
     */
    private static void log(String message, Object param, long syncId, String jobKeyName) {
        if (logger.isDebugEnabled()) {
            String debugMessage = LOG_TEXT_PREFIX + ", " + message;
            logger.debug(debugMessage, syncId, jobKeyName, param);
        }
    }

}
