/*
 * Schedules a one-off re-run of the current Quartz job when the job data asks for a retry. The new
 * trigger takes the firing trigger's name with the retry prefix, keeps its group, job detail and
 * merged job data, and starts a configured number of minutes from now. A scheduling failure is
 * logged as a warning, not thrown.
 */
package com.lordeTia.service.scheduler.retry;

import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.scheduler.MirrorJobContext;

import java.util.Date;

import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class CurrentJobRetry {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Defaults to 5, which becomes 5 * 60 * 1000 = 300000 ms added to the current time.
   */
  @Value("${lordeTia.assertions.retryAfterMinutes:5}")
  private long retryAfterInMinutes;

  /**
   * Handles re-try of a MirrorJob.
   */
  public void retryIfNeeded(MirrorJobContext mirrorJobContext, JobExecutionContext context, MirrorJobData jobData) {

    // no retry requested
    if (!jobData.shouldRetry()) {
      return;
    }

    // No schedule is set, so Quartz fires the trigger once. The prefix lets
    // RetryJobInfo.isRetryJob recognise the run, and a retry of a retry gets it twice, e.g.
    // Retry_Retry_name.
    Trigger retryTrigger = TriggerBuilder.newTrigger()
        .withIdentity(
            RetryJobInfo.RETRY_JOB_PREFIX + context.getTrigger().getKey().getName(),
            context.getTrigger().getKey().getGroup()
        )
        .startAt(new Date(System.currentTimeMillis() + (retryAfterInMinutes * 60 * 1000)))
        .forJob(context.getJobDetail())
        .usingJobData(context.getMergedJobDataMap())
        .build();

    try {

      String syncName = jobData.getSync() != null ? jobData.getSync().getName() : null;

      logger.info(
          "[SyncId={}], [SyncName={}], Scheduling a re-try job.",
          mirrorJobContext.getSyncId(),
          syncName
      );

      // Only the trigger is added for the already stored job, so a pending trigger with the same
      // key makes this throw, and that lands in the warning below.
      context.getScheduler().scheduleJob(retryTrigger);
    } catch (SchedulerException e) {
      logger.warn(
          "[SyncId={}] Failed to schedule re-try of a job.",
          mirrorJobContext.getSyncId(),
          e
      );
    }
  }
}
