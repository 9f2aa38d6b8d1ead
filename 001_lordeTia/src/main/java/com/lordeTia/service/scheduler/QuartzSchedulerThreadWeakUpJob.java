/*
 * A Quartz job whose execute only writes a debug line. Per its log message, a run exists just to
 * poke the Quartz scheduler thread; it carries no data and does no other work.
 */
package com.lordeTia.service.scheduler;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzSchedulerThreadWeakUpJob implements Job {
    private static final Logger logger = LoggerFactory.getLogger(QuartzSchedulerThreadWeakUpJob.class);

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        logger.debug("{} called to poke the Quartz scheduler thread.", this.getClass().getSimpleName());
    }
}
