/*
 * Runs as a Quartz job that never overlaps with itself. It fetches the mirror databases from the
 * application context and asks each one's local cleaner, then its cloud cleaner, to clean. All of
 * this runs inside the QuartzJobCallback wrapper. Each clean call is isolated, so a failing
 * cleaner is logged as a warning and the remaining cleaners and databases still run.
 */
package com.lordeTia.service.mirror.migration.cleanup;

import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.maintenance.QuartzJobCallback;
import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans local and cloud intermediary files of every mirror database.
 */
@DisallowConcurrentExecution
public class IntermediaryFilesCleanupJob implements Job {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final QuartzJobCallback quartzJobCallback = new QuartzJobCallback(getClass(), true);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        quartzJobCallback.run(context, () -> {
            MirrorDatabases mirrorDatabases = QuartzUtils.getApplicationContext(context).getBean(MirrorDatabases.class);
            mirrorDatabases.forEach(mirrorDatabaseWrapper -> {
                MirrorDatabaseWrapper.IntermediaryFilesCleaners cleaners = mirrorDatabaseWrapper.cleaners();
                run(() -> cleaners.local().clean(), "local intermediary files");
                run(() -> cleaners.cloud().clean(), "cloud intermediary files");
            });
        });
    }

    /**
     * Catches Exception but not Error, so an Error still escapes and ends the loop over databases.
     */
    private void run(Runnable runnable, String whatToClean) {
        try {
            runnable.run();
        } catch (Exception e) {
            logger.warn("Failed to cleanup {}.", whatToClean, e);
        }
    }
}
