package com.lordeTia.web.synchronization.run_exceptionally;

import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.scheduler.SchedulerService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PreconditionsChecker {
	private final SchedulerService schedulerService;

	@Autowired
	public PreconditionsChecker(SchedulerService schedulerService) {
		this.schedulerService = schedulerService;
	}

	/**
	 * Throws a LordeTiaException with a resolvable message when the scheduler reports the
	 * synchronization as running, and returns normally otherwise.
	 */
	public void check(Long syncId) {
		if(schedulerService.isRunning(syncId)) {
			throw new LordeTiaException("Synchronization is already running.",
					ResolvableMessageContext.of("runExceptionallyForm.cannotExecuteAlreadyRunningSync"));
		}
	}
}
