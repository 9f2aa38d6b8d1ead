/*
 * Decides where a non-resume mirror synchronization starts and returns a SyncStartDateLog that
 * records why. It reads the last successful or warning activity log and stores it on the job data.
 * It then either clears the synchronize-from date for a full or differential reload, or derives a
 * start date from an explicit start, the last log or the latest full backup, moving it back by an
 * offset. Each decision is written to the task logger, and the date is left on the MirrorJobData
 * for later steps.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.activity.ActivityType;
import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.migration.MigrationType;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.SyncOptionsService;
import com.lordeTia.util.DateUtils;
import com.lordeTia.util.TimezoneUtils;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultInitSynchronizeFromDateFrom implements SynchronizeFromDateInitializer {

    /**
     * Prefix put in front of every message this class sends to the task logger.
     */
    private static final String PFX = "Synchronize from: ";

    @Autowired
    private ActivityLogService activityLogService;
    @Autowired
    private TaskLogger taskLogger;
    @Autowired
    private SyncOptionsService syncOptionsService;

    @Override
    public SyncStartDateLog init(MirrorJobData jobData) {
        // Every branch below assigns a value before the method returns, so this null is never
        // returned.
        SyncStartDateLog syncStartDateLog = null;

        // last activity
        ActivityLogEntity lastLog = activityLogService.getLastSuccessfulOrWarningLogForSynchronization(jobData.getSync().getEntityId());
        // The log is stored on the job data even when it is null, so later steps see the same last
        // log that drove this decision.
        jobData.setLastLog(lastLog);
        final String timezone = TimezoneUtils.getServerTimezone().getID();

        // synchronize from - default from the last log
        taskLogger.log(PFX + "Choosing a date to synchronize from.", getClass());
        // Logs true or false depending on whether the start mode is CLEAN_AND_SYNC.
        taskLogger.log(PFX + "Skipped clean phase in its own activity log: %s",
                jobData.getSyncStart().getMode() == SyncStart.Mode.CLEAN_AND_SYNC, getClass());
        // Any of these conditions forces a reload without a lower date bound. A null log means
        // there is nothing to continue from, and CLEANUP, a non-updatable metadata change or a
        // failed run after such a change make earlier data unusable.
        if (lastLog == null ||
                lastLog.getType() == ActivityType.CLEANUP ||
                lastLog.getType() == ActivityType.META_DATA_NON_UPDATABLE_CHANGE ||
                jobData.getSyncStart().getMode() == SyncStart.Mode.CLEAN_AND_SYNC ||
                (lastLog.getStatus() == ActivityLogStatus.FAILED && lastLog.hadNonUpdatableMetaDataChange())) {

            // The three checks run in order and a later match overwrites an earlier one. A CLEANUP
            // log or CLEAN_AND_SYNC mode matches none of them and leaves the reason null, which
            // ends as plain CLEAN below.
            if (lastLog == null) {
                taskLogger.log(PFX + "Not found any previous successful of warning log => LordeTia has to download all data.", getClass());
                syncStartDateLog = SyncStartDateLog.CLEAN_BECAUSE_NO_PREVIOUS_SUCCESS_OR_WARNING_LOG;
            }

            if (lastLog != null && lastLog.getType() == ActivityType.META_DATA_NON_UPDATABLE_CHANGE) {
                taskLogger.log(PFX + "According to the last activity log metadata has changed and were also " +
                        "updated in LordeTia configuration database. Because of that LordeTia has to download " +
                        "all data.", getClass());
                syncStartDateLog = SyncStartDateLog.CLEAN_BECAUSE_META_DATA_CHANGE;
            }

            if (lastLog != null && lastLog.getStatus() == ActivityLogStatus.FAILED && lastLog.hadNonUpdatableMetaDataChange()) {
                taskLogger.log(PFX + "According to the last activity log metadata has changed and were also " +
                        "updated in LordeTia configuration database. The last synchronization started to download " +
                        "all data but failed. Therefore this synchronization has to download all data.", getClass());
                syncStartDateLog = SyncStartDateLog.CLEAN_BECAUSE_META_DATA_CHANGE_LAST_SYNC_FAILED;
            }

            // clean or differential
            jobData.setSynchronizeFromDate(null);
            // A differential migration replaces any reason chosen above with DIFF_SYNC.
            if (MigrationType.getFromJobData(jobData) == MigrationType.DIFFERENTIAL) {
                taskLogger.log(PFX + "Will synchronize differences using differential synchronization.", getClass());
                syncStartDateLog = SyncStartDateLog.DIFF_SYNC;
            } else if (jobData.isDisplayValueSync()) {
                syncStartDateLog = SyncStartDateLog.FAILURE_DISPLAY_VALUE_SYNC_NOT_AVAILABLE;
            } else if (jobData.isConsistencyCheckSync()) {
                syncStartDateLog = SyncStartDateLog.FAILURE_CONSISTENCY_CHECK_SYNC_NOT_AVAILABLE;
            } else {
                taskLogger.log(PFX + "Will synchronize all data.", getClass());
                // Keeps the more specific reason from the checks above and falls back to CLEAN
                // only when none matched.
                syncStartDateLog = syncStartDateLog != null ? syncStartDateLog : SyncStartDateLog.CLEAN;
            }
        } else if (jobData.isDisplayValueSync()) {
            taskLogger.log(PFX + "Will synchronize all display value columns because this is a display value " +
                    "synchronization.", getClass());
            jobData.setSynchronizeFromDate(null);
            syncStartDateLog = SyncStartDateLog.DISPLAY_VALUE_SYNC;
        } else if (jobData.isConsistencyCheckSync()) {
            taskLogger.log(PFX + "Will perform consistency check.", getClass());
            syncStartDateLog = SyncStartDateLog.CONSISTENCY_CHECK_SYNC;
        } else {
            // synchronize
            if (jobData.getSync().isBackupOrBackupAttachmentType() && jobData.getLoadExecutionType() == LoadExecutionType.DIFFERENTIAL_BACKUP) {
                taskLogger.log(PFX + "Looking for the latest Full backup activity log.", getClass());
                ActivityLogEntity fullBackupLog = activityLogService.findLastSuccessfulOrWarningFullBackupActivityLog(jobData.getSync().getEntityId());
                if (fullBackupLog == null) {
                    taskLogger.log(PFX + "No full backup found. Will synchronize all data.", getClass());
                    syncStartDateLog = SyncStartDateLog.CLEAN_BECAUSE_NO_FULL_BACKUP_FOUND;
                    jobData.setSynchronizeFromDate(null);
                    // Returns early, so no offset is applied and the final date check is skipped.
                    return syncStartDateLog;
                } else {
                    taskLogger.log(PFX + "ActivityLogId of the latest Full backup: %s", fullBackupLog.getEntityId(), getClass());
                    jobData.setSynchronizeFromDate(fullBackupLog.getNextIncrementalStart());
                }
            } else {
                // default from the last activity log
                if (jobData.getSyncStart().getSyncFrom() != null) {
                    // an explicit start date was given
                    jobData.setSynchronizeFromDate(jobData.getSyncStart().getSyncFrom());
                } else {
                    // lastLog cannot be null here, because a null log always takes the first
                    // branch.
                    jobData.setSynchronizeFromDate(lastLog.getNextIncrementalStart());
                }
            }

            // The offset is applied only to a derived date, whether it came from the last log or
            // from a full backup. An explicit start date is used exactly as given.
            if (jobData.getSynchronizeFromDate() != null && jobData.getSyncStart().getSyncFrom() == null) {
                // apply syncFromOffset
                Integer syncFromOffsetInMinutes = jobData.getOptions().getSyncFromOffsetInMinutes();
                if (syncFromOffsetInMinutes != null) {
                    // The option is in minutes and is converted to seconds. For example, 5 minutes
                    // becomes 300 seconds, moving 10:00:00 back to 09:55:00.
                    applyOffsetInSeconds(jobData, syncFromOffsetInMinutes * 60);
                } else {
                    // apply default
                    Integer startOffset = syncOptionsService.getStartOffset(jobData.getSync().getOptions().getStartOffsetInSeconds());
                    applyOffsetInSeconds(jobData, startOffset);
                }
            }

            if (jobData.getSynchronizeFromDate() != null) {
                taskLogger.log(PFX + "Will synchronize data from %s %s", jobData.getSynchronizeFromDate(), timezone, getClass());
                syncStartDateLog = SyncStartDateLog.SYNC_FROM;
            } else {
                // A null date here means the next incremental start stored on the chosen log was
                // null, so everything is loaded again.
                if (jobData.getSync().isFullLoadView()) {
                    taskLogger.log(PFX + "Will synchronize all data because this is a full load view " +
                            "synchronization.", getClass());
                } else {
                    taskLogger.log(PFX + "Will synchronize all data because the table was empty up during the " +
                            "previous synchronizations.", getClass());
                }
                syncStartDateLog = SyncStartDateLog.CLEAN;
            }
        }

        return syncStartDateLog;
    }

    /**
     * Moves the synchronize-from date earlier by the given number of seconds. A null, zero or
     * negative offset leaves it unchanged. For example, 120 seconds turns 12:00:00 into 11:58:00.
     */
    private void applyOffsetInSeconds(MirrorJobData jobData, Integer offsetInSeconds) {
        if (offsetInSeconds != null && offsetInSeconds > 0) {
            Date newLatestDateCovered = DateUtils.addSeconds(jobData.getSynchronizeFromDate(), -1 * (offsetInSeconds));
            taskLogger.log(PFX + "Applying offset %ss: %s -> %s",
                    offsetInSeconds,
                    jobData.getSynchronizeFromDate(),
                    newLatestDateCovered, getClass());
            jobData.setSynchronizeFromDate(newLatestDateCovered);
        }
    }

    @Override
    public boolean supports(Object type) {
        // Covers every start mode except RESUME_THE_LAST_SYNC, which is exactly the mode the
        // resume initializer accepts. Each MirrorJobData is therefore handled by exactly one of
        // the two.
        return type instanceof MirrorJobData &&
                ((MirrorJobData) type).getSyncStart().getMode() != SyncStart.Mode.RESUME_THE_LAST_SYNC;
    }
}
