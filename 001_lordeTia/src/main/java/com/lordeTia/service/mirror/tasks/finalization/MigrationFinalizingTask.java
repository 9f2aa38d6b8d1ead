/*
 * Closes a synchronization run. It turns the job's status flags into a final status and gives each
 * applicable task its cleanup. It then writes that status into the activity log and persists it
 * through the synchronization task service, sets the phase result keys, closes the task logger and
 * sends the finish notification. All steps share the mutable job data, mainly its activity log and
 * phase manager. Cleanup runs before the result is saved, so a failing cleanup can still turn the
 * saved status into FAILED.
 */
package com.lordeTia.service.mirror.tasks.finalization;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.ActivityJsonAccess;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.notification.SynchronizationNotificationService;
import com.lordeTia.service.synchronization.task.SynchronizationTaskService;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Final step of a synchronization: runs the cleanup of all applicable tasks, stores the result
 * of the synchronization and sends the finish notification.
 */
@Component
public class MigrationFinalizingTask extends BaseMirrorTask
{

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private SynchronizationTaskService synchronizationTaskService;

    @Autowired
    private SynchronizationNotificationService syncNotificationService;

    /**
     * Spring injects every bean of type MirrorTask here; the finalizing loop filters them with
     * each task's own shouldBeExecuted.
     */
    @Autowired
    private List<MirrorTask> tasks;

    @Autowired
    private ActivityJsonAccess activityJsonAccess;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void execute(MirrorJobData jobData)
    {
        // Failure takes precedence over warnings: a job with both the failed and the warning flag
        // set is recorded as FAILED, and only a job with neither flag is SUCCESSFUL.
        ActivityLogStatus status = jobData.status().isFailed() ? ActivityLogStatus.FAILED : jobData.status().isHasWarning() ? ActivityLogStatus.WARNING : ActivityLogStatus.SUCCESSFUL;
        finishMigration(jobData, status);
    }

    private void finishMigration(MirrorJobData jobData, ActivityLogStatus status)
    {
        try
        {
            for (MirrorTask task : tasks)
            {
                // The task is asked with the same job attributes (object type, diff-sync flag,
                // mirror DB type, sync start, mirror DB priority id), so only tasks that apply to
                // this kind of run get a cleanup call.
                if (task.shouldBeExecuted(jobData.getSncObjectType(), MirrorTask.IsDiffSync.fromBoolean(jobData.isDifferenceSync()), jobData.getMirrorDbType(), jobData.getSyncStart(), jobData.getSync().getMirrorDbPriorityId()))
                {
                    task.cleanup(jobData, status);
                }
            }
        }
        catch (Exception e)
        {
            // The first throwing cleanup ends the loop, so tasks after it get no cleanup, and the
            // run is saved as FAILED whatever status was computed before.
            log("Failed to cleanup tasks.");
            taskLogger.logStackTrace(e);

            status = ActivityLogStatus.FAILED;
        }

        saveMigrationResult(jobData, status);
        // Snapshot of the activity JSON taken right after the result is saved; it is stored again
        // at the end so that later changes to the phase manager are kept too.
        activityJsonAccess.storeState(jobData.getActivityLogId(), jobData.getActivityStateId(), jobData.getPhaseManager().getActivity().asJson());

        if (ActivityLogStatus.SUCCESSFUL == status)
        {
            log("Finished executing synchronization successfully.");
        }
        else if (ActivityLogStatus.WARNING == status)
        {
            log("Finished executing synchronization successfully with warnings.");
        }
        else
        {
            log("Finished executing synchronization. Synchronization failed.");
        }

        // The finalizing step is marked successful even for a failed run; the outcome is carried
        // by the phase result key chosen in setSuccessResultKey.
        setSuccessResultKey(jobData);

        // The task logger can only be finished with the activity log's entity id; without one it
        // stays open and only a warning is logged.
        if (jobData.getActivityLog() != null && jobData.getActivityLog().getEntityId() != null)
        {
            taskLogger.finish(jobData.getActivityLog().getEntityId(), jobData.getSyncId());
        }
        else
        {
            logger.warn("Failed to close task logger because activity log has not been found!");
        }

        try
        {
            // The notification comes after the result is saved, so a failed notification cannot
            // undo it; it only adds a warning.
            syncNotificationService.notifyAboutFinish(jobData.getSyncId());
        }
        catch (Exception e)
        {
            logger.error("Failed to send a notification.", e);

            try
            {
                jobData.status()
                        .setHasWarning(true);

                jobData.getPhaseManager()
                        .setStepResultKey("warning.notificationFailed", DynamicValue.urlOfSettingsNotificationSmtpSetting());
                jobData.getPhaseManager()
                        .setStepFinalStatus(Status.FINISHED_WARNING);
                // The activity log is saved a second time, now with WARNING and the
                // notificationFailed step key set just above.
                saveMigrationResult(jobData, ActivityLogStatus.WARNING);
            }
            catch (Exception ex)
            {
                logger.error("Failed to mark a synchronization as failed. SyncId={}", jobData.getSyncId(), ex);
            }
        }

        // Second store, so the warning step key and final status set in the notification handler
        // reach the persisted activity JSON.
        activityJsonAccess.storeState(jobData.getActivityLogId(), jobData.getActivityStateId(), jobData.getPhaseManager()
                .getActivity()
                .asJson());
    }

    /**
     * Picks the phase result key in a fixed order: failed run, then all tasks skipped, then a
     * known next incremental start (formatted as a date-time argument), otherwise the default key.
     */
    private void setSuccessResultKey(MirrorJobData jobData)
    {
        jobData.getPhaseManager().markCurrentStepExecutionAsSuccess();
        jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_SUCCESSFULLY);

        if (jobData.status().isFailed())
        {
            jobData.getPhaseManager().setPhaseResultKey("success.syncFailed");
        }
        else if (jobData.status().skipAllTasks())
        {
            jobData.getPhaseManager().setPhaseResultKey(ResultKeyId.SUCCESS_SYNC_SKIPPED_STEPS.getKey());
        }
        else if (jobData.getActivityLog() != null && jobData.getActivityLog().getNextIncrementalStart() != null)
        {
            String nextSyncStart = DynamicValue.dateTime(jobData.getActivityLog().getNextIncrementalStart());
            jobData.getPhaseManager().setPhaseResultKey("success.okWithDateTimeOfNextSync", nextSyncStart);
        }
        else
        {
            jobData.getPhaseManager().setPhaseResultKey("success.default");
        }
    }

    private void saveMigrationResult(MirrorJobData jobData, ActivityLogStatus status)
    {
        // Without an activity log nothing is saved; the status is then only logged.
        ActivityLogEntity log = jobData.getActivityLog();

        if (log != null)
        {
            log.setStatus(status);
            // The cancel request is cleared so that the finished log no longer shows a pending
            // cancellation.
            log.setCancelRequested(false);

            copyLastRecordProcessedIfNecessary(jobData, log, status);

            synchronizationTaskService.finishSynchronization(jobData.getSync().getEntityId(), log);
        }
    }

    /**
     * Decides what next-incremental-start value this run's log carries. A failed run with a
     * non-updatable metadata change clears it and flags it as coming from the aggregate. Special
     * runs (difference, display value, consistency check, overriding query), runs with 0 inserted
     * and 0 updated records, and failed runs with metadata changes reuse the values of the last
     * successful or warning log. Example: a difference sync that inserted 10 rows still takes the
     * previous log's next incremental start instead of keeping its own.
     */
    private void copyLastRecordProcessedIfNecessary(MirrorJobData jobData, ActivityLogEntity log, ActivityLogStatus status)
    {
        boolean syncFailed = (status == ActivityLogStatus.FAILED);

        if (syncFailed && log.hadNonUpdatableMetaDataChange())
        {
            log.setNextIncrementalStartDate(null);
            log.setLatestDateCoveredFromAggregate(true);
        }
        else if (jobData.isDifferenceSync() ||
                jobData.isDisplayValueSync() ||
                jobData.isConsistencyCheckSync() ||
                (log.getInsertedCount() == 0 && log.getUpdatedCount() == 0) ||
                (syncFailed && log.isMetaDataChanged()) ||
                jobData.getEncodedQuery().isOverridesDefault())
        {
            ActivityLogEntity lastLog = getActivityLogService().getLastSuccessfulOrWarningLogForSynchronization(jobData.getSyncId());

            // If there is no earlier successful or warning log, or it is a CLEANUP log, nothing is
            // copied and this log keeps its own values.
            if (lastLog != null && lastLog.getType() != ActivityType.CLEANUP)
            {

                // Only four of the copy reasons get a log line; the zero-count and
                // failed-with-metadata-change cases copy silently.
                if (jobData.isDifferenceSync())
                {
                    taskLogger.log("Diff. sync performed => copying latestDateCovered (%s) from the last successful/warning log.", lastLog.getNextIncrementalStartDateRaw(), getClass());
                }
                else if (jobData.isDisplayValueSync())
                {
                    taskLogger.log("Display values synchronization performed => copying latestDateCovered (%s) from the last successful/warning log.", lastLog.getNextIncrementalStartDateRaw(), getClass());
                }
                else if (jobData.isConsistencyCheckSync())
                {
                    taskLogger.log("Consistency Check synchronization performed => copying latestDateCovered (%s) from the last successful/warning log.", lastLog.getNextIncrementalStartDateRaw(), getClass());
                }
                else if (jobData.getEncodedQuery().isOverridesDefault())
                {
                    taskLogger.log("Sync performed with an upsert query defined => copying latestDateCovered (%s) from the last successful/warning log.", lastLog.getNextIncrementalStartDateRaw(), getClass());
                }

                log.setNextIncrementalStartDate(lastLog.getNextIncrementalStartDateRaw());
                log.setLatestDateCoveredFromAggregate(lastLog.getLatestDateCoveredFromAggregate());
            }
        }
    }

    /**
     * Replaces the field-injected service.
     */
    public void setSynchronizationTaskService(SynchronizationTaskService synchronizationTaskService)
    {
        this.synchronizationTaskService = synchronizationTaskService;
    }

    public void setSyncNotificationService(SynchronizationNotificationService syncNotificationService)
    {
        this.syncNotificationService = syncNotificationService;
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId)
    {
        // Accepts every job, so this task is selected for every kind of run.
        return true;
    }
}
