/*
 * Opens a synchronization run. It builds an activity log from the job's start data and hands it to
 * SynchronizationTaskService.initStart. It then binds the task logger and job data to that log and
 * attaches a per-log mutex and an attachment duplicate-name lock to the job. It also writes the
 * start lines of the run log (version, sync identity and type) and records the start time as the
 * step result. shouldBeExecuted accepts every sync type, database and start mode.
 */
package com.lordeTia.service.mirror.tasks.start;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.activity.DataStorageEntity;
import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.attachment.AttachmentDuplicateNameLockImpl;
import com.lordeTia.service.mirror.replication.async.PerActivityLogMutex;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.task.SynchronizationTaskService;
import com.lordeTia.util.thread.ThreadSleeper;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class ActivityLogInitializingTask extends BaseMirrorTask implements DurationTrackingSupport {

    @Value("${applicationVersion}")
    private String lordeTiaVersion;

    @Autowired
    private SynchronizationTaskService synchronizationTaskService;

    @Autowired
    private ThreadSleeper threadSleeper;

    @Override
    public void execute(MirrorJobData jobData) {
        // create activity log
        ActivityLogEntity log = new ActivityLogEntity();
        log.setScheduledStart(jobData.getSyncStart().getScheduledStart());
        log.setSchedulerId(jobData.getSchedulerId());
        log.setStartDate(jobData.getSyncStart().getStartedAt());
        log.setStartedBy(jobData.getSyncStart().getStartedBy());
        log.setType(ActivityType.SYNCHRONIZATION);
        // keys for diff are counted only for difference sync
        log.setKeysForDiffDownloaded(jobData.isDifferenceSync() ? 0L : null);
        // Both storage entities are keyed by the sync id and linked back to the log below, so the
        // association is set from both sides.
        log.setActivityState(new DataStorageEntity(jobData.getSyncId()));
        log.setResumeState(new DataStorageEntity(jobData.getSyncId()));
        log.getActivityState().setActivityLog(log);
        log.getResumeState().setActivityLog(log);

        // The interruption check comes before initStart, so a job interrupted by now stops before
        // its log is handed over.
        interruptionChecker.check();
        SynchronizationEntity sync = synchronizationTaskService.initStart(jobData.getSync().getEntityId(), log);
        // Assert.notNull throws IllegalArgumentException with this message when initStart finds no
        // synchronization, which ends the step.
        Assert.notNull(sync, "Could not execute synchronization. Synchronization with id=" + jobData.getSyncId() + " doesn't exist");

        // The task logger is tied to the activity log and synchronization ids only after initStart
        // has received the log.
        taskLogger.init(log.getEntityId(), sync.getEntityId());
        setSyncToJobData(jobData);
        jobData.setActivityLog(log);
        log("Synchronization has been started.");
        log("LordeTia version: %s", lordeTiaVersion);
        // The type column is the object type code plus getTypeDetails; for example, a backup whose
        // format constant were CSV would show the code followed by " (csv)".
        log("Synchronization %s - %s. Type: %s. Name in ServiceNow: %s. Target database: %s", sync.getEntityId(), sync.getName(),
                sync.getSnowObject().getType().getCode() + getTypeDetails(sync), sync.getSnowObject().getName(), sync.getMirrorDbPriority());

        if (jobData.isRetryJob()) {
            log("This is an automatic re-try after a failed synchronization.");
        }
        // The mutex is built on the activity log service and this log, so it is per run and not
        // shared across jobs.
        jobData.setPerActivityLogMutex(new PerActivityLogMutex(getActivityLogService(), log));
        jobData.setAttachmentDuplicateNameLock(new AttachmentDuplicateNameLockImpl(taskLogger, threadSleeper, interruptionChecker));
        jobData.getPhaseManager().setStepResultKey("success.default", DynamicValue.logSyncStartedAt());
    }

    /**
     * Returns an empty string unless the sync is a backup with a format set. The cast relies on
     * isBackupType meaning the ServiceNow object is a SnowBackupEntity.
     */
    private static String getTypeDetails(SynchronizationEntity sync) {
        String typeDetails = "";
        if (sync.isBackupType()) {
            SnowBackupEntity snowBackup = (SnowBackupEntity) sync.getSnowObject();
            if (snowBackup.getFormat() != null) {
                typeDetails = " (" + snowBackup.getFormat().name().toLowerCase() + ")";
            }
        }
        return typeDetails;
    }

    @Override
    public String getName() {
        return "Metadata";
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        return true;
    }
}
