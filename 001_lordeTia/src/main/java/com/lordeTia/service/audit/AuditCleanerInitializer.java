/*
 * At initialization this reads a cron expression from lordeTia.audit.cleanupCron and builds a
 * trigger named AuditCleanupTrigger from it. It then removes any existing job with the cleanup
 * job's key and schedules the job again on the maintenance scheduler. Errors while deleting or
 * scheduling are only logged as warnings.
 */
package com.lordeTia.service.audit;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.system.init.Initializer;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class AuditCleanerInitializer implements Initializer {

	private static final Logger logger = LoggerFactory.getLogger(AuditCleanerInitializer.class);

	@Autowired
	@Qualifier("MaintenanceScheduler")
	private EnhancedQuartzScheduler maintenanceScheduler;

	@Autowired
	private JobDetail auditCleanupJob;

	@Autowired
	private PropertiesAccessor propertiesAccessor;

	@Override
	public void init() {
		logger.info("Scheduling Audit Cleanup.");

		String cron = this.propertiesAccessor.getProperty("lordeTia.audit.cleanupCron", String.class);

		logger.info("Audit Cleanup cron: {}.", cron);

		TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
		triggerBuilder.withIdentity("AuditCleanupTrigger");

		// The expression is parsed here, outside the try, so an invalid cron propagates out of
		// init instead of being logged as a warning.
		triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

		try {
			// Deleting first lets a repeated init replace the earlier schedule; Quartz's
			// scheduleJob rejects a job whose key already exists.
			this.maintenanceScheduler.deleteJobSafely(this.auditCleanupJob.getKey());

			this.maintenanceScheduler.scheduleJob(this.auditCleanupJob, triggerBuilder.build());
		} catch (Exception e) {
			logger.warn("Failed to schedule Audit Cleanup Job.", e);
		}
	}

}
