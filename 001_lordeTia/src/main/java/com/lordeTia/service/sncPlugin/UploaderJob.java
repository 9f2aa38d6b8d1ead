/*
 * Quartz job that, when the active property is true, sends synchronization definitions and runs
 * through the Communicator and then resets the retry interval. On failure it increases the retry
 * interval. A SOAP fault cause is logged as a warning, and any other error is rethrown and wrapped
 * in SncPluginException by the outer handler.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.QuartzUtils;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.springframework.ws.soap.client.SoapFaultClientException;

/**
 * Quartz will not run two instances of this job detail at once, so poke triggers that fire
 * together execute one after another.
 */
@DisallowConcurrentExecution
public class UploaderJob implements Job {

    private static final Logger logger = LordeTiaMonitor.getLogger();
    private static final String jobName = UploaderJob.class.getSimpleName();

    @Override
    public void execute(JobExecutionContext context) throws JobExecutionException {
        try {
            PropertiesAccessor propertiesAccessor = QuartzUtils.getBean(PropertiesAccessor.class, context);
            // The property is read on every run with false as its default, so when the property is
            // missing nothing is uploaded.
            Boolean sncPluginActive = propertiesAccessor.getProperty("serviceNow.sncPlugin.active", Boolean.class, false);
            if (sncPluginActive) {
                executeUploaderJob(context);
            } else {
                logger.trace("{}: Not starting synchronization with LordeTia Monitor because it is disallowed by '{}' property",
                        jobName, "serviceNow.sncPlugin.active");
            }
        } catch (Exception e) {
            logger.error("{}: SncPlugin failure: {}", jobName, e.getMessage());
            throw new SncPluginException("SncPlugin failure.", e);
        }
    }

    private void executeUploaderJob(JobExecutionContext context) throws Exception {
        logger.info("{}: started.", jobName);

        try {
            Communicator communicator = QuartzUtils.getBean(Communicator.class, context);
            communicator.sendSynchronizationDefinitionsAndRuns();
            RetryInterval retryInterval = QuartzUtils.getBean(RetryInterval.class, context);
            // The reset happens only after a successful send, which ends the retry period that
            // stops SncPluginImpl from adding triggers.
            retryInterval.reset(context.getJobDetail());
        } catch (Exception e) {
            try {
                // A failure to increase the interval is logged and swallowed, so the original
                // error still decides what happens next.
                QuartzUtils.getBean(RetryInterval.class, context).increase(context.getJobDetail());
            } catch (Exception retryException) {
                logger.warn("{}: Failed to increase retry interval.", jobName, retryException);
            }

            // Only a SOAP fault found as the cause counts as handled; the job then logs finished
            // and returns normally.
            if (e.getCause() instanceof SoapFaultClientException) {
                logger.warn("{}: Unable to update LordeTia SncPlugin in ServiceNow.", jobName, e);
            } else {
                throw e;
            }
        }

        logger.info("{}: finished.", jobName);
    }
}
