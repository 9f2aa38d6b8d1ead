/*
 * Quartz job that gathers system information and writes it as one multi-line info entry, appending
 * statistics when the lordeTia.stats.logToActivityLog property is true. The provider and
 * properties beans are fetched from the job context on each run. Any exception inside execute is
 * caught and logged as a warning, so nothing is written for that run and the exception does not
 * propagate out of execute.
 */
package com.lordeTia.service.logging;

import com.lordeTia.service.logs.SystemInfo;
import com.lordeTia.service.logs.SystemInfoProvider;
import com.lordeTia.service.stats.StatsProvider;
import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz does not run two executions of this job's detail at the same time.
 */
@DisallowConcurrentExecution
public class SystemInfoLoggingJob implements Job {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            SystemInfoProvider systemInfoProvider = QuartzUtils.getBean(SystemInfoProvider.class, context);
            SystemInfo systemInfo = systemInfoProvider.gather(true, true);

            StringBuilder message = new StringBuilder();
            message.append("\nSystem info:\n");
            for (String info : systemInfo.getInfo()) {
                message.append(info).append("\n");
            }

            PropertiesAccessor propertiesAccessor = QuartzUtils.getBean(PropertiesAccessor.class, context);
            Boolean logToActivityLog = propertiesAccessor.getProperty("lordeTia.stats.logToActivityLog", Boolean.class);

            // If getProperty returns null here, unboxing throws, and the catch below logs a
            // warning instead of any system info.
            if (logToActivityLog) {
                StatsProvider statsProvider = QuartzUtils.getBean(StatsProvider.class, context);
                message.append("Stats: ").append(statsProvider.gather()).append("\n");
            }

            logger.info(message.toString());
        } catch (Exception e) {
            logger.warn("Failed to gather and log system information.", e);
        }
    }
}
