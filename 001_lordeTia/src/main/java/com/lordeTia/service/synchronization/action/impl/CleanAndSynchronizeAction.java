/*
 * Starts clean-and-synchronize runs through the scheduler, either for one synchronization or for a
 * batch. The single-ID method loads the synchronization and rejects a disabled one. It then passes
 * the logged-in user and a full-load scheduler config, copied from the context, to
 * SchedulerService. The batch method sorts each ID into already running, disabled or
 * workflow-not-allowed, calls the single-ID method for the others and returns those groups.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.synchronization.SynchronizationServiceException;
import com.lordeTia.service.synchronization.action.SynchronizationActionContext;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class CleanAndSynchronizeAction
        extends AbstractAction<CleanAndSynchronizeResult, SynchronizationActionContext<CleanAndSynchronizeResult>, ActionResultVoid> {

    @Autowired
    private UserService userService;
    @Autowired
    private SafeGuard safeGuard;

    /**
     * Builds an empty context bound to this action class.
     */
    public static SynchronizationActionContext<CleanAndSynchronizeResult> getContext() {
        return new SynchronizationActionContext<>(CleanAndSynchronizeAction.class);
    }

    @Override
    @Transactional
    public ActionResultVoid execute(Long syncId, SynchronizationActionContext context) {
        // A null ID fails at once with IllegalArgumentException from Spring's Assert.
        Assert.notNull(syncId, "Synchronization ID must not be null");

        syncLogger.log(logger, "Running clean and synchronize.", syncId);

        final SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);

        if (!sync.isEnabled()) {
            throw new SynchronizationServiceException("Could not clean and synchronize because the synchronization is deactivated.");
        }

        // Each context setting is copied into the config in the order the constructor takes it;
        // the run itself is scheduled, so this method only starts it.
        schedulerService.runCleanAndSynchronize(sync, userService.getLoggedInUsername(), new SchedulerService.FullLoadSchedulerConfig(context.isRunNowInNewThread(),
                context.getSchedulerPriority(), context.getEncodedQuery(), context.getAutoSchemaUpdate(), context.getDeleteType(), context.getCleanAndSyncToTmpTable(),
                context.getExecutionType(), context.getSyncFromOffset()));

        syncLogger.log(logger, "Clean and synchronize started.", syncId);

        return new ActionResultVoid();
    }

    @Override
    @Transactional
    public CleanAndSynchronizeResult execute(Collection<Long> syncIds, SynchronizationActionContext<CleanAndSynchronizeResult> context) {
        final CleanAndSynchronizeResult.Builder result = new CleanAndSynchronizeResult.Builder();

        // The checks run in a fixed order and the first match wins; for example a disabled
        // synchronization that is running is listed only as already running.
        for (Long id : syncIds) {
            final SynchronizationEntity synchronization = synchronizationService.findById(id);

            if (schedulerService.isRunning(synchronization)) {
                result.addAlreadyRunningSyncId(id);
            } else if (!synchronization.isEnabled()) {
                result.addDisabledSyncId(id);
            } else if (!context.getAllowedWorkflows().contains(synchronization.getWorkflow())) {
                result.addIgnoredWorkflow(synchronization.getWorkflow(), synchronization.getId());
            } else {
                // This call on the same object does not pass through the Spring proxy, so it runs
                // in this method's transaction; it repeats the enabled check.
                execute(id, context);
            }
        }

        return result.build();
    }

}
