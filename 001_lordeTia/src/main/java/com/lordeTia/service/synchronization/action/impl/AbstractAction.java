/*
 * Shared base for synchronization actions. It gives each subclass a logger named after its
 * concrete class, plus the injected sync logger, synchronization service and scheduler service.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.service.synchronization.action.SynchronizationAction;
import com.lordeTia.service.synchronization.action.SynchronizationActionContext;
import com.lordeTia.service.synchronization.log.SynchronizationLogger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractAction<T, C extends SynchronizationActionContext<T>, R> implements SynchronizationAction<T, C, R> {

	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	@Autowired
	protected SynchronizationLogger syncLogger;

	@Autowired
	protected SynchronizationService synchronizationService;
	
	@Autowired
	protected SchedulerService schedulerService;

	/**
	 * Returns the runtime class, so a subclass such as ActivateAction reports itself rather than
	 * this abstract base.
	 */
	@Override
	public Class<?> getActionClass() {
		return getClass();
	}
}
