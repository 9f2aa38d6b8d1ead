/*
 * Resumes the last failed synchronization instead of choosing a new start date. It asks the
 * availability checker whether a resume is possible and throws if it is not. Otherwise it loads
 * the saved JSON state of the last activity log into the job data and logs the last successful sys
 * ids for each split range. It then copies the counts into the current activity log, persists that
 * log and stores the resumed state again.
 */
package com.lordeTia.service.mirror.tasks.initializing;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.SourceAndTarget;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;
import com.lordeTia.service.mirror.replication.impl.restore.ResumeService;
import com.lordeTia.service.mirror.resume.ReplicationResumeState;
import com.lordeTia.service.mirror.resume.ResumeSplitCtx;
import com.lordeTia.service.mirror.resume.ResumeState;
import com.lordeTia.service.mirror.resume.SingleReplicationResumeState;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.action.ActionAvailabilityChecker;
import com.lordeTia.service.synchronization.action.ResumeAvailability;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InitSynchronizeFromDateFromTheLastSync implements SynchronizeFromDateInitializer {

    private static final String PFX = "Synchronize from (resume): ";

    @Autowired
    private ActionAvailabilityChecker actionAvailabilityChecker;
    @Autowired
    private ActivityLogService activityLogService;
    @Autowired
    private ResumeState resumeState;
    @Autowired
    private ResumeService resumeService;
    @Autowired
    private TaskLogger taskLogger;

    @Override
    public SyncStartDateLog init(MirrorJobData jobData) {

        // initialize last activity and job data with data from the last activity
        ResumeAvailability resumeAvailability = actionAvailabilityChecker.canResume(jobData.getSync().getEntityId());

        // When resuming is not possible, a SyncResumeException is thrown with the checker's
        // exception as the cause.
        if (resumeAvailability.isCanResume()) {
            ActivityLogEntity lastLog = resumeAvailability.getLastLog();
            jobData.setLastLog(lastLog);

            // restore the state that was saved by previous job
            String resumeStateJson = resumeService.loadState(lastLog.getEntityId());
            taskLogger.log(PFX + "Resuming state from the last log.", getClass());
            taskLogger.logDebug("Synchronize from (resume): " + resumeStateJson, getClass());
            // Restoring must happen before the next line, because getReplicationResumeState reads
            // the state that restoreState puts into the job data.
            resumeState.restoreState(jobData, resumeStateJson);
            ReplicationResumeState replicationResumeState = jobData.getReplicationResumeState();
            // Logs only. Each source and target pair lists, for every split range of its upsert
            // state, the last sys ids that were written successfully.
            for (SourceAndTarget.Id sourceAndTargetId : replicationResumeState.getSourceAndTargetIds()) {
                SingleReplicationResumeState upsertReplicationResumeState = replicationResumeState.getUpsertReplicationResumeState(sourceAndTargetId);
                for (ResumeSplitCtx splitContext : upsertReplicationResumeState.getResumeSplitContexts().getSplitContexts()) {
                    taskLogger.log(PFX + "[%s] %s Last Successful SysId=%s", sourceAndTargetId, RangeUtils.toShortString(splitContext.getRange()),
                            splitContext.getLastSuccessfulSysIds(), getClass());
                }
            }

            taskLogger.log(PFX + "State resumed.", getClass());

            // The current log takes over the totals of the failed run, so progress and totals
            // continue from where that run stopped.
            ActivityLogEntity currentLog = jobData.getActivityLog();
            // copy counts
            currentLog.setInsertedCount(lastLog.getInsertedCount());
            currentLog.setUpdatedCount(lastLog.getUpdatedCount());
            currentLog.setDeletedCount(lastLog.getDeletedCount());
            currentLog.setTotalToInsert(lastLog.getTotalToInsert());
            currentLog.setTotalToUpdate(lastLog.getTotalToUpdate());
            currentLog.setTotalToDelete(lastLog.getTotalToDelete());
            currentLog.setKeysForDiffDownloaded(lastLog.getKeysForDiffDownloaded());
            currentLog.setTotalKeysForDiff(lastLog.getTotalKeysForDiff());

            // do not repeat the counts
            Counts initialCounts = new Counts(
                    lastLog.getInsertedCount(),
                    lastLog.getUpdatedCount(),
                    lastLog.getDeletedCount()
            );
            jobData.getMirrorJobCounts().setInitialCounts(initialCounts);

            // The job is marked as resumed and the copied counts are saved before the state is
            // stored again.
            jobData.setResumed(true);
            activityLogService.updateChangeableFields(currentLog);
            resumeState.storeStateHard(jobData);
        } else {
            // The only path that ends without returning RESUMED.
            throw new SyncResumeException("Cannot resume synchronization. SyncId=" + jobData.getSync().getEntityId(),
                    resumeAvailability.getException());
        }

        return SyncStartDateLog.RESUMED;
    }

    @Override
    public boolean supports(Object type) {
        // Accepts only jobs started in RESUME_THE_LAST_SYNC mode.
        return type instanceof MirrorJobData &&
                ((MirrorJobData) type).getSyncStart().getMode() == SyncStart.Mode.RESUME_THE_LAST_SYNC;
    }
}
