/*
 * Each public method packs its inputs into a Quartz JobDataMap and passes it to runTask, which
 * adds the caller's authentication and the process type and then fires the job named
 * asyncProcessJob on the AsyncProcessLordeTiaScheduler. After firing, runTask polls for up to
 * about five seconds until that job reports running. Every method triggers the same job key, so
 * the process type in the map is what tells one run from another. Errors while triggering are
 * logged rather than thrown, so a caller gets no signal that its process did not start.
 */
package com.lordeTia.service.async;

import com.lordeTia.domain.synchronization.SchedulerPriority;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.export.ImportSettings;
import com.lordeTia.service.synchronization.validation.configuration.ConfigurationInfo;
import com.lordeTia.service.synchronization.validation.performance.PerformanceInfo;
import com.lordeTia.util.thread.ThreadSleeper;
import com.lordeTia.web.synchronization.form.BulkCreateForm;
import com.lordeTia.web.synchronization.form.BulkSynchronizationSettingsForm;
import com.lordeTia.web.synchronization.form.SchedulersForm;

import org.quartz.JobDataMap;
import org.quartz.JobKey;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class AsyncProcessServiceImpl implements AsyncProcessService {

	private static final Logger logger = LoggerFactory.getLogger(AsyncProcessServiceImpl.class);

	/**
	 * Shared by all process types; the AsyncProcessType entry put into the data map is what
	 * distinguishes one run from another.
	 */
	private static final String JOB_NAME = "asyncProcessJob";

	@Autowired
	@Qualifier("AsyncProcessLordeTiaScheduler")
	private EnhancedQuartzScheduler scheduler;

	@Override
	public void createSynchronizationSettings(BulkCreateForm bulkCreateForm, BulkSynchronizationSettingsForm bulkSettingsForm, SchedulersForm schedulersForm) {
		JobDataMap data = new JobDataMap();

		AsyncProcessHelper.putJobDataMap(data, bulkCreateForm);
		AsyncProcessHelper.putJobDataMap(data, bulkSettingsForm);
		AsyncProcessHelper.putJobDataMap(data, schedulersForm);

		runTask(data, AsyncProcessType.BULK_CREATE_SYNCHRONIZATION);
	}

	@Override
	public void importSynchronizations(String input, ImportSettings settings) {
		JobDataMap data = new JobDataMap();

		AsyncProcessHelper.putJobDataMap(data, input);
		AsyncProcessHelper.putJobDataMap(data, settings);

		runTask(data, AsyncProcessType.IMPORT_SYNCHRONIZATION);
	}

	@Override
	public void validateSynchronization(ConfigurationInfo info) {
		JobDataMap data = new JobDataMap();

		// Both validation methods store their info under the explicit key "info".
		AsyncProcessHelper.putJobDataMap(data, "info", info);

		runTask(data, AsyncProcessType.VALIDATE_SYNCHRONIZATION);
	}

	@Override
	public void validatePerformanceSettings(PerformanceInfo info) {
		JobDataMap data = new JobDataMap();

		AsyncProcessHelper.putJobDataMap(data, "info", info);

		runTask(data, AsyncProcessType.VALIDATE_PERFORMANCE_SETTINGS);
	}

	@Override
	public void migrateFromH2(AsyncProcessType.H2MigrationJobDataMap jobDataMap) {
		// The migration map arrives already holding its two file paths, so it is passed on as is;
		// runTask still adds the auth and type entries to this same caller-supplied map.
		runTask(jobDataMap, AsyncProcessType.H2_MIGRATION);
	}

	@Override
	public void loadAndStoreDataViewerMetadata() {
		JobDataMap data = new JobDataMap();
		// This process has no inputs, so the map carries only what runTask adds.
		runTask(data, AsyncProcessType.DATA_VIEWER_METADATA);
	}

	private void runTask(JobDataMap data, AsyncProcessType type) {
		try {
			// The authentication is read here on the calling thread because the job runs on a
			// scheduler thread, where the caller's thread-bound security context is not available.
			AsyncProcessHelper.putJobDataMap(data, "auth", SecurityContextHolder.getContext().getAuthentication());
			AsyncProcessHelper.putJobDataMap(data, type);

			JobKey jobKey = new JobKey(JOB_NAME);

			this.scheduler.triggerJob(jobKey, data, "async", SchedulerPriority.NORMAL.getQuartzPriority());

			waitTentativelyForJobToStart(jobKey);
		} catch (Exception ex) {
			logger.error("Process '{}' cannot run.", type, ex);
		}
	}

	/**
	 * Checks up to five times and sleeps between failed checks, so it returns as soon as the job
	 * is seen running or after about five seconds; it does not report which of the two happened.
	 */
	private void waitTentativelyForJobToStart(JobKey jobKey) {
		for (int i = 0; i < 5; i++) { // try for 5 seconds
			if (this.scheduler.isJobRunning(jobKey.getName())) {
				return;
			}

			new ThreadSleeper().sleepForSecond();
		}
	}
}
