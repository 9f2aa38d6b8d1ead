/*
 * Quartz job that loads table metadata from SncService once the wizard is finished, taking its
 * beans from the job context.
 */
package com.lordeTia.service.metaData;

import com.lordeTia.service.config.ConfigService;
import com.lordeTia.service.config.ConfigUtils;
import com.lordeTia.util.QuartzUtils;
import com.lordeTia.ws.SncService;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Quartz will not run two executions of this job detail at once, so a manual trigger cannot
 * overlap a running refresh.
 */
@DisallowConcurrentExecution
public class MetaDataRefresherJob implements Job {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            logger.info("Refreshing metadata.");

            SncService sncService = QuartzUtils.getBean("sncService", SncService.class, context);
            ConfigService configService = QuartzUtils.getBean(ConfigService.class, context);

            if (!ConfigUtils.wizardFinished(configService)) {
                logger.info("Not running metadata refresher job because Wizard has not been finished.");
                return;
            }

            // The returned tables are discarded, and the call is made only for its effect.
            sncService.getTablesWithoutColumns();
        } catch (Exception e) {
            // Every failure, including a failed bean lookup, is logged and swallowed, so Quartz
            // sees the run as completed normally.
            logger.warn("Failed to refresh metadata.", e);
        }
    }
}
