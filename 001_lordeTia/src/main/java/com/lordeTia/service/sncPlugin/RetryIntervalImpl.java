/*
 * Keeps a backoff state for a scheduled job. Each increase moves one step along a comma-separated
 * list of waiting minutes and reschedules the job, and reset returns the job to the default repeat
 * interval. retryIntervalIndex is the shared state: null means not retrying, and otherwise it
 * indexes retryWaitingInMinutes.
 */
package com.lordeTia.service.sncPlugin;

import com.lordeTia.service.scheduler.SncPluginSchedulerService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quartz.JobDetail;
import org.slf4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component("sncPluginRetryInterval")
class RetryIntervalImpl implements RetryInterval {
	private static final Logger logger = LordeTiaMonitor.getLogger();

	@Value("${serviceNow.sncPlugin.uploaderJob.repeatInterval}")
	private Integer defaultRepeatIntervalInSeconds;

	private List<Integer> retryWaitingInMinutes;

	@Autowired
	private SncPluginSchedulerService schedulerService;

	private Integer retryIntervalIndex = null;
	private Date retryStartedAt;
	private Date retryLastAttemptAt;
	private Integer retryWaitingForInMinutes;

	@Override
    public void reset(JobDetail jobDetail) {
		// Reset does nothing when not retrying, so the job is rescheduled only when it leaves
		// retry.
		if (retryIntervalIndex == null) {
			logger.debug("Not resetting retry interval because it already is set to default value.");
			return;
		}
		retryIntervalIndex = null;

		retryStartedAt = null;
		retryLastAttemptAt = null;

		logger.info("Resetting retry interval to default value {} seconds.", defaultRepeatIntervalInSeconds);
		schedulerService.scheduleJob(jobDetail, defaultRepeatIntervalInSeconds, false);
	}

	@Override
	public void increase(JobDetail jobDetail) {
		retryIntervalIndex = getNewRetryInterval();

		retryWaitingForInMinutes = retryWaitingInMinutes.get(retryIntervalIndex);

		logger.info("Next communication with LordeTia Monitor will be initiated after {} minutes.", retryWaitingForInMinutes);
		// Minutes are turned into seconds for scheduleJob; for example, a step value of 5
		// schedules 300 seconds.
		schedulerService.scheduleJob(jobDetail, retryWaitingForInMinutes * 60, false);
	}

	@Override
	public boolean isRetrying() {
		return retryIntervalIndex != null;
	}

	@Override
	public Date getRetryStartedAt() {
		return this.retryStartedAt;
	}


	@Override
	public Integer getRetryWaitingForMinutes() {
		return retryWaitingForInMinutes;
	}

	@Override
	public Date getRetryLastAttemptAt() {
		return retryLastAttemptAt;
	}

	private int getNewRetryInterval() {
		int newRetryIntervalIndex;
		// The start time is set only on the first increase after a reset, while the last-attempt
		// time is updated on every increase.
		if (retryIntervalIndex == null) {
			newRetryIntervalIndex = 0;
			retryStartedAt = new Date();
		} else {
			newRetryIntervalIndex = retryIntervalIndex + 1;
		}

		retryLastAttemptAt = new Date();

		// The index stops at the last entry, so with '1,5,30' successive increases wait 1, 5, 30,
		// 30 minutes and so on.
		if (newRetryIntervalIndex > getLastRetryIntervalIndex()) {
			newRetryIntervalIndex = getLastRetryIntervalIndex();
		}
		return newRetryIntervalIndex;
	}

	private int getLastRetryIntervalIndex() {
		return retryWaitingInMinutes.size() - 1;
	}

	@Value("${serviceNow.sncPlugin.uploaderJob.retryWaiting}")
	public void setRetryWaiting(String retryWaiting) {
		Assert.notNull(retryWaiting, "retryWaiting must not be null");

		retryWaitingInMinutes = new ArrayList<>();

		// Each chunk must be a plain integer; spaces or empty chunks make Integer.valueOf throw.
		for (String chunk : retryWaiting.split(",")) {
			retryWaitingInMinutes.add(Integer.valueOf(chunk));
		}

		retryIntervalIndex = null;
	}
}
