/*
 * Decides, as a Spring component, whether the current sync run must stop, reading the job data
 * from MirrorJobDataHolder on each call. A user interruption is checked first and raises
 * InterruptedJobException. An async interruption raises AsyncTaskAbortedException, but only on a
 * thread with worker details recorded, or with data-processing details recorded for the job's
 * mirror database. Other threads ignore the async flag and return normally.
 */
package com.lordeTia.service.mirror.interruption;

import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.InterruptedJobException;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.MirrorJobDataHolder;
import com.lordeTia.service.mirror.replication.async.AsyncTaskAbortedException;
import com.lordeTia.service.mirror.replication.async.monitoring.ThreadDetailsHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MirrorJobDataSyncRunInterruptionChecker implements SyncRunInterruptionChecker {

	@Autowired
	private MirrorJobDataHolder mirrorJobDataHolder;
	
	@Autowired
	private ThreadDetailsHolder workerThreadDetailsHolder;

	@Autowired
	private MirrorDatabases mirrorDatabases;

	@Override
	public void check() {
		MirrorJobData jobData = mirrorJobDataHolder.get();
		if (jobData.getInterruption().isInterrupted()) {
			throw new InterruptedJobException();
		}

		// Non-empty details from the worker holder mark this as a worker thread.
		boolean isWorkerThread = !ThreadDetailsHolder.isEmpty(workerThreadDetailsHolder.get());
		if (isWorkerThread && jobData.getInterruption().isAsyncInterrupted()) {
			throw new AsyncTaskAbortedException("Async task was aborted because some other task has failed.");
		}
		
		if (isDataProcessingThread(jobData) && jobData.getInterruption().isAsyncInterrupted()) {
			throw new AsyncTaskAbortedException("Async task was aborted because some other task has failed.");
		}
	}
	
	private boolean isDataProcessingThread(MirrorJobData jobData) {
		// Without a sync on the job there is no mirror database to look up, so the thread is not
		// treated as data processing.
		if (jobData.getSync() == null) {
			return false;
		}
		
		// The holder is taken from this mirror database's task execution, so only threads
		// registered there count.
		MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId());
		ThreadDetailsHolder dataProcessingThreadDetailsHolder = mirrorDatabaseWrapper.taskExecution().threadDetailsHolder();
		
		return !ThreadDetailsHolder.isEmpty(dataProcessingThreadDetailsHolder.get());
	}
}
