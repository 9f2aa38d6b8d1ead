/*
 * Logs a warning at the end of a successful sync when the job data carries the
 * max-sys-updated-on-exceeded flag. A failed job instead marks the step NOT_EXECUTED_YET with the
 * "none.default" result key and logs nothing. The task runs for every sync.
 */
package com.lordeTia.service.mirror.tasks.finalization;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import org.springframework.stereotype.Component;

@Component
public class MaxSysUpdatedOnExceededTask extends BaseMirrorTask {

    /**
     * One %s placeholder, filled in execute with the CSV list of the main table's replication date
     * columns.
     */
    public static final String MESSAGE = "LordeTia downloaded max. value in column %s. It is much greater than LordeTia"
            + " time. This indicates that 1) time on LordeTia is much different from ServiceNow 2) or the table (view)"
            + " you are replicating contains invalid (too high) date and time. Using jobStart instead.";

    @Override
    public void execute(MirrorJobData jobData) {
        // The failure check comes first, so a failed job never logs this warning even when the
        // flag is set.
        if (jobData.status().isFailed()) {
            jobData.getPhaseManager().setStepFinalStatus(Status.NOT_EXECUTED_YET);
            jobData.getPhaseManager().setStepAndFinalPhaseResultKey("none.default");
            return;
        }
        // The flag is only read here; this task never sets or clears it.
        if (jobData.isLogMaxSysUpdatedOnExceededWarning()) {
            String message = String.format(
                    MESSAGE,
                    jobData.getSncTable().getMainTable().getSysColumns().getReplicationDateColumnsAsCsv()
            );
            taskLogger.logWarning(message, getClass());
        }
    }

    @Override
    public boolean shouldBeExecuted(
            SnowEntityDefinitionType type,
            MirrorTask.IsDiffSync isDiffSync,
            DatabaseType mirrorDbType,
            SyncStart syncStart,
            Long mirrorDbId
    ) {
        // Always true; the flag and status checks in execute decide whether anything happens.
        return true;
    }
}
