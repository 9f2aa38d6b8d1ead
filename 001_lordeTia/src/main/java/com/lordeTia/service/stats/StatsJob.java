/*
 * Quartz job that refreshes stats only when lordeTia.stats.logToActivityLog is true. While
 * lordeTia.stats.initialized is false, it rebuilds the mirror table counts and the longest-ever
 * durations, then sets the flag. Every enabled run then rebuilds the last-week durations.
 * @DisallowConcurrentExecution stops two runs of this job detail from overlapping.
 */
package com.lordeTia.service.stats;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DisallowConcurrentExecution
public class StatsJob implements Job
{
	private static final Logger logger = LoggerFactory.getLogger(StatsJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException
	{
		PropertiesAccessor propertiesAccessor = QuartzUtils.getBean(PropertiesAccessor.class, context);
		if (!(boolean) propertiesAccessor.getProperty("lordeTia.stats.logToActivityLog", Boolean.class))
		{
			logger.info("Not starting StatsJob because it is disabled.");
			return;
		}
		
		logger.info("StatsJob started.");

		StatsUpdater statsUpdater = QuartzUtils.getBean(StatsUpdater.class, context);

		if (!(boolean) propertiesAccessor.getProperty("lordeTia.stats.initialized", Boolean.class))
		{
			logger.info("Initializing stats.");

			logger.info("Getting number of records in all mirror tables.");
			statsUpdater.initMirrorTableRecordCount();

			logger.info("Initializing longest running ever stats.");
			statsUpdater.initLongestDurationsEver();

			// The flag is set only after both init steps return, so an exception in either leaves
			// it false and the initialization repeats on the next run.
			statsUpdater.markInitialized();

			logger.info("Stats initialized.");
		}

		logger.info("Initializing longest running last week stats.");
		// Runs on every enabled run, whether or not initialization happened, so last week's list
		// is recomputed each time.
		statsUpdater.initLongestDurationsLastWeek();

		logger.info("StatsJob finished.");
	}
}
