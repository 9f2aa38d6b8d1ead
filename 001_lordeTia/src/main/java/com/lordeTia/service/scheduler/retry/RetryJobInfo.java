package com.lordeTia.service.scheduler.retry;

import org.quartz.JobExecutionContext;

/**
 * Holds information about MirrorJob retry.
 */
public class RetryJobInfo {

  /**
   * Identifies Re-try job among the others.
   */
  public static final String RETRY_JOB_PREFIX = "Retry_";

  /**
   * Returns if the fired job was a retry job.
   *
   * @param context The job execution context
   * @return true if it was a retry job, otherwise false
   */
  public static boolean isRetryJob(JobExecutionContext context) {
    // A missing trigger, key or name counts as not a retry. The prefix may appear anywhere in the
    // name, not only at the start.
    if (context.getTrigger() != null
        && context.getTrigger().getKey() != null
        && context.getTrigger().getKey().getName() != null) {

      return context.getTrigger().getKey().getName().contains(RetryJobInfo.RETRY_JOB_PREFIX);

    } else {
      return false;
    }
  }
}
