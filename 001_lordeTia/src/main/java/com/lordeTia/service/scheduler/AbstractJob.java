package com.lordeTia.service.scheduler;

import org.quartz.InterruptableJob;
import org.springframework.scheduling.quartz.QuartzJobBean;

/**
 * Base class for quartz jobs.
 */
public abstract class AbstractJob extends QuartzJobBean implements InterruptableJob {
}
