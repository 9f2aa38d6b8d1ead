/*
 * Quartz job that, on each trigger, looks up PropertiesAccessor and SncTaskExecutor from the job
 * context and runs executeTasks when the activation flag is set. @DisallowConcurrentExecution
 * stops a new trigger from starting while a previous run of this job is still going, so the same
 * pool records are not processed twice in parallel.
 */
package com.lordeTia.service.sncTask;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A job that is responsible for executing a batch of SNC tasks via {@link com.lordeTia.service.sncTask.tasks.TaskStrategy}.
 * It runs only when the serviceNow.task.taskJob.active property is true.
 */
@DisallowConcurrentExecution
public class SncTaskJob implements Job {

    private static final Logger logger = LoggerFactory.getLogger(SncTaskJob.class);

    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            final PropertiesAccessor propertiesAccessor = QuartzUtils.getBean(PropertiesAccessor.class, context);
            // A missing property counts as false, so the job stays idle until it is explicitly
            // enabled.
            final Boolean taskJobIsActive = propertiesAccessor.getProperty("serviceNow.task.taskJob.active", Boolean.class, false);
            if (taskJobIsActive) {
                logger.debug("Starting job responsible for executing tasks that are get from ServiceNow integration pool.");
                // The executor is looked up only after the flag check, so an inactive job needs no
                // executor bean.
                final SncTaskExecutor sncTaskExecutor = QuartzUtils.getBean(SncTaskExecutor.class, context);
                sncTaskExecutor.executeTasks();
                logger.debug("Job responsible for executing tasks that are get from ServiceNow integration pool finished.");
            } else {
                logger.trace("Not executing the job because it is disallowed by '{}' property", "serviceNow.task.taskJob.active");
            }
        } catch (final Exception e) {
            logger.error("Job responsible for executing tasks that are get from ServiceNow integration pool failed due to an error: {}", e.getMessage());
            throw new SncTaskException(e);
        }
    }
}
