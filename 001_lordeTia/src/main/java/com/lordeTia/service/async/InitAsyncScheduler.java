/*
 * Starts the async process scheduler at application initialization. Quartz fires no triggers until
 * its scheduler is started, and a failure to start is rethrown as LordeTiaException so that
 * initialization fails.
 */
package com.lordeTia.service.async;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.init.Initializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class InitAsyncScheduler implements Initializer {

	@Autowired
	@Qualifier("AsyncProcessLordeTiaScheduler")
	private EnhancedQuartzScheduler scheduler;

	@Override
	public void init() {
		try {
			this.scheduler.start();
		} catch (Exception e) {
			throw new LordeTiaException("Failed to start a scheduler.", e);
		}
	}
}
