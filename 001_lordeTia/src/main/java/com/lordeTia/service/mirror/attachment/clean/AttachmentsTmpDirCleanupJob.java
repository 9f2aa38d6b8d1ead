/*
 * Quartz job that gets the AttachmentsTmpDirCleanup bean from the Spring context reachable through
 * the job context and runs it.
 */
package com.lordeTia.service.mirror.attachment.clean;

import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz will not start another run of this job while one is still executing.
 */
@DisallowConcurrentExecution
public class AttachmentsTmpDirCleanupJob implements Job {
	public void execute(JobExecutionContext context) throws JobExecutionException {
		QuartzUtils.getApplicationContext(context)
				.getBean(AttachmentsTmpDirCleanup.class)
				.run();
	}
}
