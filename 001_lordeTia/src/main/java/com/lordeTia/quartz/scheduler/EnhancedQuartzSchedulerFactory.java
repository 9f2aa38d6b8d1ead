package com.lordeTia.quartz.scheduler;

import org.quartz.Scheduler;
import org.quartz.core.QuartzScheduler;
import org.quartz.core.QuartzSchedulerResources;
import org.quartz.impl.StdSchedulerFactory;

/**
 * A Quartz scheduler factory whose schedulers are {@link EnhancedQuartzScheduler}s. Scheduler
 * beans use it through Spring's SchedulerFactoryBean:
 * {@code <property name="schedulerFactoryClass" value="com.lordeTia.quartz.scheduler.EnhancedQuartzSchedulerFactory"/>}.
 */
public class EnhancedQuartzSchedulerFactory extends StdSchedulerFactory {

    @Override
    protected Scheduler instantiate(QuartzSchedulerResources resources, QuartzScheduler scheduler) {
        return new EnhancedQuartzScheduler(scheduler, resources);
    }
}
