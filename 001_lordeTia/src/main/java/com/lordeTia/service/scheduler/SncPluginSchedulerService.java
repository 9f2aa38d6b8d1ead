/*
 * Schedules a Quartz `JobDetail` to repeat every given number of seconds, and unschedules jobs by
 * name.
 */
package com.lordeTia.service.scheduler;

import org.quartz.JobDetail;

public interface SncPluginSchedulerService {
    public void scheduleJob(JobDetail detail, Integer periodTimeInSeconds, boolean runInitially);
    public void unschedulerJobByName(String name);
}
