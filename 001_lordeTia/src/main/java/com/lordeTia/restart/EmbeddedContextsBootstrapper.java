/*
 * Starts the embedded contexts when the system initializer hook fires. It creates each holder's
 * context in the order fixed by the setter's sort, logs the refreshable beans registry, optionally
 * clears the scheduler and reschedules all synchronizations when the flag property is true, and
 * then runs four after-start backwards compatibility steps, named by simple class name.
 */
package com.lordeTia.restart;

import com.lordeTia.security.runas.RunAsBackgroundUserCallback;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.system.backwardsCompatibility.ActivityLogSchedulerIdBackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.AddIndexToMirrorDeletedOnColumnsBackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutionPoint;
import com.lordeTia.system.backwardsCompatibility.BackwardsCompatibilityExecutor;
import com.lordeTia.system.backwardsCompatibility.DisableCheckRecordsMatchingQueryWithoutSysUpdatedOnBackwardsCompatibility;
import com.lordeTia.system.backwardsCompatibility.OnlyOneJobClassBackwardsCompatibility;
import com.lordeTia.system.init.Initializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class EmbeddedContextsBootstrapper implements Initializer {

	private static final Logger logger = LoggerFactory.getLogger(EmbeddedContextsBootstrapper.class);

	private List<EmbeddedContextHolder> embeddedContexts;

	@Autowired
	private RefreshableBeansRegistry refreshableBeansRegistry;

	@Value("${lordeTia.scheduler.clearSchedulerAndRescheduleAllSyncs:false}")
	private Boolean rescheduleAllSyncs;

	@Autowired
	private SchedulerService schedulerService;

	@Autowired
	private BackwardsCompatibilityExecutor backwardsCompatibilityExecutor;

	@Override
	public void init() {
		// The whole of process, scheduler and compatibility steps included, goes through
		// RunAsBackgroundUserCallback.run.
		new RunAsBackgroundUserCallback().run(this::process);
	}

	private void process() {
		logger.info("Received ContextRefreshedEvent.");
		// Null when no holder beans exist, since setter injection is optional; rescheduling and
		// compatibility steps are then skipped as well.
		if (embeddedContexts == null) {
			logger.info("No embedded contexts found.");
			return;
		}
		logger.info("Found {} contexts to initialize", embeddedContexts.size());
		for (EmbeddedContextHolder embeddedContext : embeddedContexts) {
			// A holder failing with failing enabled throws out of this loop, so later holders and
			// the remaining steps do not run.
			embeddedContext.createEmbeddedContext();
		}
		logger.info("Embedded contexts successfully initialized.");
		refreshableBeansRegistry.logRegistry();
		// Unboxed Boolean; the @Value default makes it false when the property is absent.
		if (rescheduleAllSyncs) {
			logger.info("Rescheduling all synchronizations because '{}' parameter is enabled.", "lordeTia.scheduler.clearSchedulerAndRescheduleAllSyncs");
			schedulerService.clearSchedulerAndRescheduleAllSynchronizations();
			logger.info("Rescheduled all synchronizations.");
		}

		// backwards compatibility
		backwardsCompatibilityExecutor.run(OnlyOneJobClassBackwardsCompatibility.class.getSimpleName(), BackwardsCompatibilityExecutionPoint.AFTER_START);
		backwardsCompatibilityExecutor.run(ActivityLogSchedulerIdBackwardsCompatibility.class.getSimpleName(), BackwardsCompatibilityExecutionPoint.AFTER_START);
		backwardsCompatibilityExecutor.run(AddIndexToMirrorDeletedOnColumnsBackwardsCompatibility.class.getSimpleName(), BackwardsCompatibilityExecutionPoint.AFTER_START);
		backwardsCompatibilityExecutor.run(DisableCheckRecordsMatchingQueryWithoutSysUpdatedOnBackwardsCompatibility.class.getSimpleName(), BackwardsCompatibilityExecutionPoint.AFTER_START);
	}

	@Autowired(required = false)
	public void setEmbeddedContexts(List<EmbeddedContextHolder> embeddedContexts) {
		// A copy is sorted, leaving the injected list untouched.
		this.embeddedContexts = new ArrayList<>(embeddedContexts);
		// The comparator returns 0 for equal names, -1 when the first holder is named
		// embeddedCacheContextHolder and 1 otherwise, ranking that holder before any other.
		this.embeddedContexts.sort((c1, c2) -> {
			if (Objects.equals(c1.getBeanName(), c2.getBeanName())) {
				return 0;
			}
			return "embeddedCacheContextHolder".equals(c1.getBeanName()) ? -1 : 1;
		});
	}
}
