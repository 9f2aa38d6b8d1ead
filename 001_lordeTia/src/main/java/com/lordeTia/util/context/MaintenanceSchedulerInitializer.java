/*
 * Starts the Quartz scheduler bean qualified "MaintenanceScheduler" when the Initializer init hook
 * runs.
 */
package com.lordeTia.util.context;

import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.system.init.Initializer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Starts the maintenance scheduler at startup. Any failure is rethrown as LordeTiaException and
 * aborts initialization.
 */
@Component
public class MaintenanceSchedulerInitializer implements Initializer {

	@Autowired
	@Qualifier("MaintenanceScheduler")
	private EnhancedQuartzScheduler scheduler;
	
	@Override
	public void init() {
		try {
			// Any exception from start is wrapped with the original kept as its cause. This
			// differs from the monitor initializer, which only logs a start failure.
			scheduler.start();
		} catch (Exception e) {
			throw new LordeTiaException("Failed to start maintenance scheduler.", e);
		}
	}
}
