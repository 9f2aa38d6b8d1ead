/*
 * At startup, unschedules two legacy job names through SncPluginSchedulerService, schedules the
 * task job and the uploader job with repeat intervals read from properties, and then starts the
 * monitor scheduler. These steps run in a fixed order within init.
 */
package com.lordeTia.util.context;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.scheduler.SncPluginSchedulerService;
import com.lordeTia.system.init.Initializer;
import com.lordeTia.system.properties.PropertiesAccessor;

import org.quartz.JobDetail;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Startup initializer for the LordeTia Monitor scheduler. Jobs are scheduled before the
 * scheduler is started.
 */
@Component
public class InitSncPluginQuartzJobs implements Initializer {

	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public static final String OLD_PLUGIN_SYNC_JOB_NAME = "sncDashboardSynchronizeJob";
	public static final String OLD_PLUGIN_CLEAN_AND_SYNC_JOB_NAME = "sncDashboardCleanAndSynchronizeJob";

	/**
	 * This scheduler is used only to start. Jobs are scheduled through sncPluginSchedulerService,
	 * not directly on this reference.
	 */
	@Autowired
	@Qualifier("LordeTiaMonitorScheduler")
	private EnhancedQuartzScheduler scheduler;

	@Autowired
	private SncPluginSchedulerService sncPluginSchedulerService;

	@Autowired
	private JobDetail sncTaskJobDetail;
	
	@Autowired
	private JobDetail sncPluginUploaderJobDetail;
	
	@Autowired
	private PropertiesAccessor propertiesAccessor;
	
	@Override
	public void init() {
		logger.info("Initializing LordeTia Monitor Quartz jobs.");
		
		logger.info("Unscheduling {} to preserve backward compatibility.", OLD_PLUGIN_SYNC_JOB_NAME);
		sncPluginSchedulerService.unschedulerJobByName(OLD_PLUGIN_SYNC_JOB_NAME);

		logger.info("Unscheduling {} to preserve backward compatibility.", OLD_PLUGIN_CLEAN_AND_SYNC_JOB_NAME);
		sncPluginSchedulerService.unschedulerJobByName(OLD_PLUGIN_CLEAN_AND_SYNC_JOB_NAME);

		logger.info("Scheduling task: {}.", sncTaskJobDetail.getKey());
		// Falls back to 60 when serviceNow.task.taskJob.repeatInterval is unset.
		Integer taskJobRepeatInterval = propertiesAccessor.getProperty("serviceNow.task.taskJob.repeatInterval", Integer.class, 60);
		sncPluginSchedulerService.scheduleJob(sncTaskJobDetail, taskJobRepeatInterval, true);
		
		logger.info("Scheduling task: {}.", sncPluginUploaderJobDetail.getKey());
		// Falls back to 1800 when serviceNow.sncPlugin.uploaderJob.repeatInterval is unset.
		Integer uploaderJobRepeatInterval = propertiesAccessor.getProperty("serviceNow.sncPlugin.uploaderJob.repeatInterval", Integer.class, 1800);
		sncPluginSchedulerService.scheduleJob(sncPluginUploaderJobDetail, uploaderJobRepeatInterval, true);
		
		logger.info("Starting {} scheduler.", "LordeTiaMonitorScheduler");
		
		// A start failure is only logged and startup continues. Only the monitor stops working,
		// and the "started" log line is written only when the scheduler did start.
		try {
			scheduler.start();
			logger.info("Scheduler {} started.", "LordeTiaMonitorScheduler");
		} catch (Exception e) {
			logger.error("Failed to start {} scheduler! LordeTia Monitor won't work.", "LordeTiaMonitorScheduler", e);
		}
		
		logger.info("Initialization finished.");
	}
}
