/*
 * This Quartz job fetches the AuditService bean from the Spring context and runs its cleanup.
 * Because LordeTiaAuditService is @Primary, that lookup resolves to the dispatcher, which cleans
 * every active sink. @DisallowConcurrentExecution keeps two runs of the same job detail from
 * overlapping.
 */
package com.lordeTia.service.audit;

import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

@DisallowConcurrentExecution
public class AuditCleanupJob implements Job {

	private static final Logger logger = LoggerFactory.getLogger(AuditCleanupJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		logger.info("Audit Cleanup Job executed.");

		ApplicationContext applicationContext = QuartzUtils.getApplicationContext(context);
		// Quartz creates job instances itself, so the service is looked up from the context on
		// each run instead of being injected.
		AuditService auditService = applicationContext.getBean(AuditService.class);

		auditService.cleanup();

		logger.info("Audit Cleanup Job finished.");
	}

}
