/*
 * Registers the temp-directory cleanup job on the node maintenance Quartz scheduler when the node
 * initializes. init reads a cron expression from a property, removes any job already stored under
 * the injected job's key, and schedules that job with a cron trigger. When the runAtStartup
 * property is true, it also fires the job once straight away. Exceptions from the scheduler calls
 * are logged as a warning and do not propagate.
 */
package com.lordeTia.service.mirror.attachment.clean;

import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.system.init.Initializer;
import com.lordeTia.system.properties.PropertiesAccessor;

import java.util.UUID;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component()
public class AttachmentsTmpDirCleanupInitializer implements Initializer {
	private final static Logger logger = LoggerFactory.getLogger(AttachmentsTmpDirCleanupInitializer.class);

	@Autowired
	@Qualifier("NodeMaintenanceScheduler")
	private EnhancedQuartzScheduler nodeMaintenanceScheduler;

	@Autowired
	@Qualifier("attachmentsTmpDirCleanupJob")
	private JobDetail attachmentsTmpDirCleanupJob;

	@Autowired
	private PropertiesAccessor propertiesAccessor;

	@Override
	public void init() {
		String jobName = AttachmentsTmpDirCleanupJob.class.getName();
		logger.info("Scheduling {}.", jobName);
		String cron = propertiesAccessor.getProperty("lordeTia.attachment.maintenance.tmpCleanup.cron", String.class);
		logger.info("{} cron: {}.", jobName, cron);

		TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
		triggerBuilder.withIdentity(jobName + "Trigger");
		triggerBuilder.withSchedule(CronScheduleBuilder.cronSchedule(cron));

		try {
			// Removing the job first lets a restart store it again with the current cron. Without
			// this, Quartz would reject the job as a duplicate key.
			nodeMaintenanceScheduler.deleteJobSafely(attachmentsTmpDirCleanupJob.getKey());
			nodeMaintenanceScheduler.scheduleJob(attachmentsTmpDirCleanupJob, triggerBuilder.build());

			// Defaults to false, so the job waits for its first cron time unless this property is
			// set.
			if (propertiesAccessor.getProperty("lordeTia.attachment.maintenance.tmpCleanup.runAtStartup", Boolean.class, false)) {
				// A random UUID in the trigger name gives each one-off trigger a unique name.
				nodeMaintenanceScheduler.triggerJob(
						attachmentsTmpDirCleanupJob.getKey(), new JobDataMap(), jobName + "NowTrigger_" + UUID.randomUUID(),
						SchedulerPriority.NORMAL.getQuartzPriority()
				);
			}
		} catch (Exception e) {
			logger.warn("Failed to schedule {}.", jobName, e);
		}
	}
}
