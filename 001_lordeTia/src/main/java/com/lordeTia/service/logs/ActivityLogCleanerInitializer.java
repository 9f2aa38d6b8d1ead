/*
 * Registers the activity-log cleanup job on the maintenance scheduler at startup. init first
 * removes any copy of the job from the synchronization scheduler, then builds a cron trigger from
 * a property. It replaces any stored copy of the job on the maintenance scheduler with a fresh
 * schedule and can fire the job once right away. Scheduling failures are logged as warnings, so
 * startup carries on.
 */
package com.lordeTia.service.logs;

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
public class ActivityLogCleanerInitializer implements Initializer {

	private static final Logger logger = LoggerFactory.getLogger(ActivityLogCleanerInitializer.class);

	@Autowired
	@Qualifier("SynchronizationScheduler")
	private EnhancedQuartzScheduler syncScheduler;

	@Autowired
	@Qualifier("MaintenanceScheduler")
	private EnhancedQuartzScheduler maintenanceScheduler;

	@Autowired
	private JobDetail activityLogsCleanupJob;

	@Autowired
	private PropertiesAccessor propertiesAccessor;

	@Override
	public void init() {
		// Done first so that the job never stays registered in both schedulers.
		unscheduleFromSynchronizationScheduler();

		logger.info("Scheduling ActivityLogCleaner.");

		String cron = propertiesAccessor.getProperty("lordeTia.logs.retention.cron", String.class);

		logger.info("ActivityLogCleaner cron: {}.", cron);

		TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
		triggerBuilder.withIdentity("ActivityLogCleanerTrigger");
		// An unparsable cron expression throws here, outside the try block, so it leaves init
		// instead of being logged as a warning.
		triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

		try {
			// Deleting first lets scheduleJob succeed on every start, because Quartz refuses to
			// store a job whose key already exists.
			maintenanceScheduler.deleteJobSafely(activityLogsCleanupJob.getKey());
			maintenanceScheduler.scheduleJob(activityLogsCleanupJob, triggerBuilder.build());

			// Defaults to false when the property is absent.
			boolean runAtStartup = propertiesAccessor.getProperty("lordeTia.logs.retention.runAtStartup", Boolean.class, false);

			if (runAtStartup) {
				maintenanceScheduler.triggerJob(activityLogsCleanupJob.getKey());
			}
		} catch (Exception e) {
			logger.warn("Failed to schedule ActivityLogsCleanupJob.", e);
		}
	}


	private void unscheduleFromSynchronizationScheduler() {
		logger.info("Searching for a '{}' in '{}' scheduler. It does not belong there. If we find it we will delete it and reschedule it in '{}' scheduler.",
				activityLogsCleanupJob.getKey(), "SynchronizationScheduler", "MaintenanceScheduler");

		syncScheduler.deleteJobSafely(activityLogsCleanupJob.getKey());
	}

}
