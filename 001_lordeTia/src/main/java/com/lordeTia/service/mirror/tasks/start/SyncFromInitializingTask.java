/*
 * Sets the date the job synchronizes from and records how the run starts. It looks up the
 * SynchronizeFromDateInitializer for this job through strategy and lets it set the date. The
 * returned SyncStartDateLog is then mapped to a step result key and a phase final result key. If
 * display value or consistency check sync cannot run, it throws SkipRemainingStepsException
 * instead, which skips the remaining steps with an error code.
 */
package com.lordeTia.service.mirror.tasks.start;

import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SkipRemainingStepsException;
import com.lordeTia.service.mirror.errors.ErrorCode;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.initializing.SyncStartDateLog;
import com.lordeTia.service.mirror.tasks.initializing.SynchronizeFromDateInitializer;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.util.TimezoneUtils;
import com.lordeTia.web.synchronization.activity.DynamicValue;

import org.springframework.stereotype.Component;

@Component
public class SyncFromInitializingTask extends BaseMirrorTask implements DurationTrackingSupport {


    @Override
    public void execute(MirrorJobData jobData) {
        SynchronizeFromDateInitializer synchronizeFromDateInitializer = strategy.find(jobData, SynchronizeFromDateInitializer.class);
        SyncStartDateLog syncStartDateLog = synchronizeFromDateInitializer.init(jobData);
        // updateLog is called before the outcome is checked, so it also runs when a failure
        // outcome then throws.
        updateLog(jobData);
        if (syncStartDateLog == SyncStartDateLog.FAILURE_DISPLAY_VALUE_SYNC_NOT_AVAILABLE) {
            throw new SkipRemainingStepsException(ErrorCode.SYNC_DISPLAY_VALUE_CANNOT_RUN, "Cannot execute display value synchronization.");
        } else if (syncStartDateLog == SyncStartDateLog.FAILURE_CONSISTENCY_CHECK_SYNC_NOT_AVAILABLE) {
            throw new SkipRemainingStepsException(ErrorCode.SYNC_CONSISTENCY_CHECK_CANNOT_RUN, "Cannot execute consistency check synchronization.");
        } else if (syncStartDateLog == SyncStartDateLog.SYNC_FROM) {
            // For SYNC_FROM, both keys get the since date and the server timezone id, and the step
            // key becomes "success.SYNC_FROM".
            String downloadSince = DynamicValue.dateTime(jobData.getSynchronizeFromDate());
            String timezone = TimezoneUtils.getServerTimezone().getID();
            jobData.getPhaseManager().setStepResultKey("success." + syncStartDateLog.name(), downloadSince, timezone);
            jobData.getPhaseManager().setPhaseFinalResultKey("success.startedSyncFrom", downloadSince, timezone);
        } else if (syncStartDateLog == SyncStartDateLog.DISPLAY_VALUE_SYNC) {
            jobData.getPhaseManager().setStepResultKey(ResultKeyId.SUCCESS_START_FROM_DISPLAY_VALUES.getKey());
            jobData.getPhaseManager().setPhaseFinalResultKey(ResultKeyId.SUCCESS_STARTED_FROM_DISPLAY_VALUES.getKey());
        } else if (syncStartDateLog == SyncStartDateLog.CONSISTENCY_CHECK_SYNC) {
            jobData.getPhaseManager().setStepResultKey(ResultKeyId.SUCCESS_START_CONSISTENCY_CHECK.getKey());
            jobData.getPhaseManager().setPhaseFinalResultKey(ResultKeyId.SUCCESS_STARTED_CONSISTENCY_CHECK.getKey());
        } else {
            // Other outcomes use "success." plus the enum name. RESUMED, for example, gives step
            // key "success.RESUMED" and phase key "success.startedResume", while every remaining
            // outcome gets "success.startedCleanSync" as its phase key.
            jobData.getPhaseManager().setStepResultKey("success." + syncStartDateLog.name());
            if (syncStartDateLog == SyncStartDateLog.RESUMED) {
                jobData.getPhaseManager().setPhaseFinalResultKey("success.startedResume");
            } else {
                jobData.getPhaseManager().setPhaseFinalResultKey("success.startedCleanSync");
            }
        }
    }

    @Override
    public String getName() {
        return "Metadata";
    }
}
