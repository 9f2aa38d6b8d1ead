package com.lordeTia.service.scheduler;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;

import java.util.Calendar;

import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

/**
 * Jobs go to the scheduler bean qualified as LordeTiaMonitorScheduler.
 */
@Service("sncPluginSchedulerService")
public class SncPluginSchedulerServiceImpl implements SncPluginSchedulerService {
    private static final Logger logger = LoggerFactory.getLogger(SncPluginSchedulerServiceImpl.class);

    @Autowired
    @Qualifier("LordeTiaMonitorScheduler")
    private EnhancedQuartzScheduler scheduler;

    /**
     * Schedules a job to be run periodically every x second.
     * @param detail Has to be a valid instance of {@link org.quartz.JobDetail}.
     * @param periodTimeInSeconds Time period in seconds.
     * @param startImmediately if is set true, then job will be run immediately, otherwise is started after one period.
     * @throws SchedulerServiceException
     */
    @Override
    @Transactional
    public void scheduleJob(JobDetail detail, Integer periodTimeInSeconds, boolean startImmediately) {
        // These asserts run before the try block, so a null argument raises
        // IllegalArgumentException and is not wrapped in SchedulerServiceException.
        Assert.notNull(detail, "JobDetail can not be null");
        Assert.notNull(periodTimeInSeconds, "PeriodTime can not be null");

        try {
            // if such synchronization is already scheduled, then delete it
            scheduler.deleteJobSafely(detail.getKey());

            // Integer division: a 90-second period is logged as 1 minute, and anything under 60
            // seconds is logged as 0.
            logger.info("Scheduling a job '{}' to run every {} minutes.", detail.getKey(), periodTimeInSeconds/60);

            // Quartz rejects a zero or negative interval; that failure is caught below and
            // rethrown as SchedulerServiceException.
            SimpleScheduleBuilder schedule = SimpleScheduleBuilder.repeatSecondlyForever(periodTimeInSeconds);

            // With a period of 300 and startImmediately false, the first run is five minutes from
            // now; otherwise it fires at once.
            Calendar startAt = Calendar.getInstance();
            // if run does not start immediately then schedule job to run after one period of time.
            if (!startImmediately)
                startAt.add(Calendar.SECOND, periodTimeInSeconds);


            TriggerBuilder<Trigger> triggerBuilder = TriggerBuilder.newTrigger();
            // The trigger takes the job's name, so each job has one trigger with a predictable
            // key.
            triggerBuilder.withIdentity(detail.getKey().getName());
            triggerBuilder.startAt(startAt.getTime());
            triggerBuilder.withSchedule(schedule);

            scheduler.scheduleJob(detail, triggerBuilder.build());
        } catch (Exception e) {
            // Every failure inside the try is rethrown wrapped, including one from deleting the
            // old job.
            throw new SchedulerServiceException("Could not schedule synchronization '" + detail.getKey().getName() + "'", e);
        }
    }

    /**
     * Deletes a job by given job name.
     */
    @Override
    @Transactional
    public void unschedulerJobByName(String name) {
        // JobKey(name) uses the Quartz default group, so only jobs stored in that group are
        // matched.
        scheduler.deleteJobSafely(new JobKey(name));
    }
}
