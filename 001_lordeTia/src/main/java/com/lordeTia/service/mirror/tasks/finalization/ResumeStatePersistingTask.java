/*
 * Stores the synchronization's resume state with storeStateHard at two points. It runs as a
 * regular step when the run has not failed so far. It runs again during cleanup when the final
 * status is FAILED or WARNING. Because shouldBeExecuted accepts every job, any caller that filters
 * tasks with it picks this task for every run. Backup and attachment object types still have their
 * state stored, but their step is shown as ignored.
 */
package com.lordeTia.service.mirror.tasks.finalization;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.resume.ResumeState;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ResumeStatePersistingTask extends BaseMirrorTask
{

    private static final String LOG_PREFIX = "Persist first failed SysId: ";

    @Autowired
    private ResumeState resumeState;

    @Override
    public void execute(MirrorJobData jobData)
    {
        // A run that has already failed skips the step here; its state is stored during cleanup
        // instead, because its final status is FAILED.
        if (jobData.status().isFailed())
        {
            jobData.getPhaseManager().setStepFinalStatus(Status.NOT_EXECUTED_YET);
            jobData.getPhaseManager().setStepAndFinalPhaseResultKey("none.default");

            return;
        }

        log("Storing synchronization state into database.");
        resumeState.storeStateHard(jobData);

        if (SnowEntityDefinitionType.BACKUP_AND_BACKUP_ATTACHMENT_SET.contains(jobData.getSncObjectType())
                || SnowEntityDefinitionType.ANY_ATTACHMENT_TYPE.contains(jobData.getSncObjectType()))
        {
            // The state was already stored above; only the step's displayed status becomes IGNORED
            // for these types.
            jobData.getPhaseManager().setStepFinalStatus(Status.IGNORED);
        }
    }

    @Override
    public void cleanup(MirrorJobData jobData, ActivityLogStatus status)
    {
        // Only unsuccessful or warning runs get their state stored again; a successful run stores
        // nothing here and only logs a line.
        if (status == ActivityLogStatus.FAILED || status == ActivityLogStatus.WARNING)
        {
            resumeState.storeStateHard(jobData);
        }
        else
        {
            log("Synchronization finished successfully.");
            return;
        }
    }

    @Override
    public String getPrefix()
    {
        return LOG_PREFIX;
    }

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId)
    {
        return true; // Always active
    }
}
