package com.lordeTia.service.sncPlugin;

import java.util.Date;

import org.quartz.JobDetail;

/**
 * Used for increasing the retry interval between communications with LordeTia Monitor.
 *
 */
interface RetryInterval {
	void reset(JobDetail jobDetail);

	void increase(JobDetail jobDetail);

	/**
	 * True from the first increase until the next reset.
	 */
	boolean isRetrying();

	Date getRetryStartedAt();

	Date getRetryLastAttemptAt();

	Integer getRetryWaitingForMinutes();


}
