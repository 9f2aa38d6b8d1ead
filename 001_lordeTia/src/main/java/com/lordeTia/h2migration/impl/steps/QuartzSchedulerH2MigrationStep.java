/*
 * Puts the Quartz scheduler into standby, then hands the rescheduling of all synchronizations to
 * the scheduler service. It passes a callback that raises the H2 migration progress by one for
 * each rescheduled synchronization. This is the second progress unit per synchronization, after
 * the one counted while synchronizations are copied.
 */
package com.lordeTia.h2migration.impl.steps;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.h2migration.impl.logging.H2MigrationLogger;
import com.lordeTia.quartz.scheduler.EnhancedQuartzScheduler;
import com.lordeTia.service.async.AsyncNotificationService;
import com.lordeTia.service.async.AsyncProcessType;
import com.lordeTia.service.scheduler.SchedulerService;

import java.util.function.Consumer;

public class QuartzSchedulerH2MigrationStep implements H2MigrationStep {
    private final H2MigrationLogger logger;
    private final EnhancedQuartzScheduler scheduler;
    private final SchedulerService schedulerService;
    private final AsyncNotificationService asyncNotificationService;

    public QuartzSchedulerH2MigrationStep(H2MigrationLogger logger, EnhancedQuartzScheduler scheduler,
                                          SchedulerService schedulerService, AsyncNotificationService asyncNotificationService) {
        this.logger = logger;
        this.scheduler = scheduler;
        this.schedulerService = schedulerService;
        this.asyncNotificationService = asyncNotificationService;
    }

    @Override
    public void migrate() {

        logger.info("Stopping Quartz synchronization scheduler.");
        // Standby comes before rescheduling, so the scheduler is already paused while the
        // schedules are rebuilt.
        scheduler.standby();
        logger.info("Quartz scheduler has been stopped.");

        // Invoked once per rescheduled synchronization, adding one progress unit each time.
        Consumer<SynchronizationEntity> afterSyncRescheduled = sync -> {
            asyncNotificationService.updateEventAndIncrementBy(
                    AsyncProcessType.H2_MIGRATION, 1);
        };

        schedulerService.clearSchedulerAndRescheduleAllSynchronizations(afterSyncRescheduled);

        logger.info("Quartz scheduler has been initialized.");
    }
}
