/*
 * Quartz job that runs one backup cleanup pass, fetching the BackupCleaner bean from the Spring
 * context on each run.
 */
package com.lordeTia.service.mirror.backup;

import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz will not start this job detail again while a run of it is still executing.
 */
@DisallowConcurrentExecution
public class BackupsCleanupJob implements Job {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Override
  public void execute(JobExecutionContext context) throws JobExecutionException {
    logger.info("Backups Cleanup Job executed.");
    BackupCleaner cleaner = QuartzUtils.getApplicationContext(context).getBean(BackupCleaner.class);
    cleaner.clean();
    logger.info("Backups Cleanup Job finished.");
  }
}
