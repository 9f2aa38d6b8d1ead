/*
 * Builds a new streaming callback for each request, chosen by the thread-waiting setting.
 */
package com.lordeTia.service.mirror.replication.algorithm.step_by_step_stream;

import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.replication.async.futures.FutureManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class StreamRequestCallbackProvider {
	/**
	 * ALL and ALMOST_ALL both select the waiting callback; the default NO and any other value give
	 * the noop one.
	 */
	@Value("${lordeTia.replication.performanceApi.threadWaitingAlgorithm:NO}")
	private String threadWaitingAlgorithm;

	@Autowired
	private TaskLogger taskLogger;

	/**
	 * A fresh instance per call matters because the waiting callback keeps per-request counters.
	 */
	public StreamingRequestCallback create(FutureManager futureManager, Runnable lastDatabaseThreadCallback) {
		if("ALL".equals(threadWaitingAlgorithm) || "ALMOST_ALL".equals(threadWaitingAlgorithm)){
			return new WaitingStreamingRequestCallback(taskLogger, futureManager, lastDatabaseThreadCallback);
		}
		return new NoopStreamingRequestCallback();
	}
}
