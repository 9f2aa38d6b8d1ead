/*
 * Wraps a Quartz job's work so that it can be skipped until the wizard is finished. The start and
 * end are logged under the job class's own logger.
 */
package com.lordeTia.service.maintenance;

import com.lordeTia.system.properties.PropertiesAccessor;
import com.lordeTia.util.QuartzUtils;

import org.quartz.JobExecutionContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuartzJobCallback {
    private final Logger logger;
    private final Class<?> clazz;
    private final boolean runOnlyWhenWizardIsCompleted;

    public QuartzJobCallback(Class<?> clazz, boolean runOnlyWhenWizardIsCompleted) {
        this.clazz = clazz;
        this.runOnlyWhenWizardIsCompleted = runOnlyWhenWizardIsCompleted;
        this.logger = LoggerFactory.getLogger(clazz);
    }

    public void run(JobExecutionContext context, Runnable runnable) {
        if (runOnlyWhenWizardIsCompleted && !isWizardFinished(context)) {
            logger.info("Not running {} because Wizard has not been finished.", clazz.getSimpleName());
            return;
        }

        logger.info("{} executed.", clazz.getSimpleName());

        // An exception from the runnable propagates, and the finished line is not logged.
        runnable.run();

        logger.info("{} finished.", clazz.getSimpleName());
    }

    private boolean isWizardFinished(JobExecutionContext context) {
        PropertiesAccessor propertiesAccessor = QuartzUtils.getBean(PropertiesAccessor.class, context);
        // A missing value, or anything other than true (case-insensitive), counts as not finished.
        return Boolean.parseBoolean(propertiesAccessor.getProperty("wizard.finished"));
    }
}
