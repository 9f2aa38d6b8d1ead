/*
 * Finishes and tidies dry-run output for a mirror job. persistResults closes the dry-run writer
 * and copies its result to the final file. It does nothing when dry run is off, when there is no
 * writer, or when the copy was already made, so repeating the call is harmless. cleanup deletes
 * the temporary dry-run files for the sync id once replication is finished or when dry run is off.
 * Both methods log a failure rather than rethrow it.
 */
package com.lordeTia.service.mirror.tasks.snippets.dryRun;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.impl.diff.dry_run.DryRunResultTmpFiles;

import java.io.IOException;

import org.springframework.stereotype.Component;

@Component
public class DryRunPublisher {

    private final TaskLogger taskLogger;

    public DryRunPublisher(TaskLogger taskLogger) {
        this.taskLogger = taskLogger;
    }

    // method can be idempotent
    public void persistResults(MirrorJobData jobData) {
        boolean dryRunActive = jobData.getMirrorJobDryRun().isActive();
        if (dryRunActive && jobData.getMirrorJobDryRun().getWriter() != null) {
            // The writer's own copied flag is what makes a second call skip both the close and the
            // copy.
            if (!jobData.getMirrorJobDryRun().getWriter().copiedToFinalFile()) {
                try {
                    taskLogger.log("Storing result into %s", jobData.getMirrorJobDryRun().getResultFile().getFile().getAbsolutePath(), getClass());
                    // close actual dry run result file before copying it to the final file
                    jobData.getMirrorJobDryRun().getWriter().close();
                    jobData.getMirrorJobDryRun().getWriter().copyToFinalFile();
                    taskLogger.log("Result stored.", getClass());
                } catch (IOException e) {
                    taskLogger.log("Failed to close dry run writer.", e, getClass());
                }
            }
        }
    }

    public void cleanup(MirrorJobData jobData) {
        boolean dryRunActive = jobData.getMirrorJobDryRun().isActive();
        DryRunResultTmpFiles dryRunResultTmpFiles = jobData.getMirrorJobDryRun().getDryRunResultTmpFiles();
        // delete temporary dry run files only when replication is finished or dry run is not active
        if (dryRunResultTmpFiles != null && (jobData.getReplicationResumeState().isFinished() || !dryRunActive)) {
            taskLogger.log("Deleting temporary dry run files.", getClass());
            try {
                // Files are deleted by sync id, and any exception is caught below so cleanup never
                // stops the caller.
                int deletedCount = dryRunResultTmpFiles.delete(jobData.getSyncId());
                if (deletedCount == 0) {
                    taskLogger.log("No temporary dry run files found.", getClass());
                } else {
                    taskLogger.log("Deleted %,d temporary dry run files.", deletedCount, getClass());
                }
            } catch (Exception e) {
                taskLogger.log("Failed to delete temporary dry run files.", e, getClass());
            }
        }
    }
}
