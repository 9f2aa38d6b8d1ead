/*
 * Runs at startup. It deletes the stats job from the synchronization scheduler, then schedules it
 * in the maintenance scheduler with a cron trigger taken from lordeTia.stats.cron. When
 * lordeTia.stats.runAtStartup is true, it also fires the job once immediately. The order in init
 * leaves the job registered only in the maintenance scheduler.
 */
package com.lordeTia.service.stats;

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
public class StatsJobSchedulerInitializer implements Initializer
{
	private static final Logger logger = LoggerFactory.getLogger(StatsJobSchedulerInitializer.class);

	@Qualifier("SynchronizationScheduler")
	@Autowired private EnhancedQuartzScheduler syncScheduler;
	@Qualifier("MaintenanceScheduler")
	@Autowired private EnhancedQuartzScheduler maintenanceScheduler;

	@Autowired private JobDetail statsJobDetail;

	@Autowired private PropertiesAccessor propertiesAccessor;

	@Override
	public void init()
	{
		unscheduleFromSynchronizationScheduler();
		scheduleInMaintenanceScheduler();	
	}

	private void scheduleInMaintenanceScheduler()
	{
		logger.info("Scheduling StatsJob.");

		String cron = propertiesAccessor.getProperty("lordeTia.stats.cron", String.class);

		logger.info("StatsJob cron: {}.", cron);

		TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
		triggerBuilder.withIdentity("StatsJobTrigger");

		// An unparsable cron expression makes cronSchedule throw a runtime exception here, outside
		// the try block, so it propagates out of init.
		triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

		try {
			// Deleting first lets scheduleJob succeed when the job is already stored, and replaces
			// any old trigger with the current cron.
			maintenanceScheduler.deleteJobSafely(statsJobDetail.getKey());
			maintenanceScheduler.scheduleJob(statsJobDetail, triggerBuilder.build());

			// Defaults to false when the property is unset; triggerJob adds one immediate run on
			// top of the cron schedule.
			if (propertiesAccessor.getProperty("lordeTia.stats.runAtStartup", Boolean.class, false)) {
				maintenanceScheduler.triggerJob(statsJobDetail.getKey());
			}

		} catch (Exception e) {
			// Scheduling failures are only logged, so startup continues without the stats job.
			logger.warn("Failed to schedule StatsJob.", e);
		}
	}

	private void unscheduleFromSynchronizationScheduler()
	{
		logger.info("Searching for a StatsJob in '{}' scheduler. It does not belong there. If we find it we will delete it and reschedule it in '{}' scheduler.",
			"SynchronizationScheduler", "MaintenanceScheduler");

		syncScheduler.deleteJobSafely(statsJobDetail.getKey());
	}
}
