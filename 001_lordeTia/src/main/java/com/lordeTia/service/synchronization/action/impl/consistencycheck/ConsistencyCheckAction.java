/*
 * Starts consistency-check loads through the scheduler, for one synchronization or for a batch of
 * them. Both execute overloads lead to run, which refuses a disabled sync and schedules a full
 * load tagged CONSISTENCY_CHECK under the logged-in user's name. The bulk overload hands iteration
 * and result collection to BulkScheduleActionExecutor. The logger, syncLogger,
 * synchronizationService and schedulerService come from AbstractAction.
 */
package com.lordeTia.service.synchronization.action.impl.consistencycheck;

import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.synchronization.SynchronizationServiceException;
import com.lordeTia.service.synchronization.action.impl.AbstractAction;
import com.lordeTia.service.synchronization.action.impl.ActionResultVoid;
import com.lordeTia.service.synchronization.action.impl.BulkScheduleActionExecutor;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class ConsistencyCheckAction extends AbstractAction<ConsistencyCheckResult, ConsistencyCheckActionContext, ActionResultVoid> {

   @Autowired
   private BulkScheduleActionExecutor bulkScheduleActionExecutor;

   @Autowired
   private UserService userService;

   @Override
   @Transactional
   @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL')")
   public ActionResultVoid execute(final Long syncId, final ConsistencyCheckActionContext context) {
      // A null id fails fast with Spring's IllegalArgumentException, before anything is logged or
      // looked up.
      Assert.notNull(syncId, "Synchronization ID must not be null");
      this.syncLogger.log(logger, "Running a consistency check synchronization.", syncId);

      // The looked-up entity goes straight to run, where a null lookup result is rejected by its
      // own assert.
      this.run(synchronizationService.findSynchronization(syncId), context);

      return new ActionResultVoid();
   }

   @Override
   @Transactional
   @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_INCREMENTAL')")
   public ConsistencyCheckResult execute(final Collection<Long> syncIds, final ConsistencyCheckActionContext context) {
      // A new ConsistencyCheckResult and a callback are passed, and the callback runs run with
      // this same context for each loaded sync.
      return this.bulkScheduleActionExecutor.execute(syncIds, new ConsistencyCheckResult(), sync -> this.run(sync, context));
   }

   private void run(final SynchronizationEntity sync, final ConsistencyCheckActionContext context) {
      Assert.notNull(sync, "Synchronization must not be null");

      // The sync is checked for being disabled before scheduling, so no load is queued for it; the
      // exception carries only a message key for later resolution.
      if (!sync.isEnabled()) {
         final String errorMessageKey = "application.synchronizationDetail.couldNotStartBecauseSyncIsDeactivated";
         throw new SynchronizationServiceException(ResolvableMessageContext.of(errorMessageKey));
      }
      // The config is identical to the display-values action except for the load type. This makes
      // the LoadExecutionType argument the only thing that marks this as a consistency check.
      this.schedulerService.runConsistencyCheck(sync, this.userService.getLoggedInUsername(),
         new SchedulerService.FullLoadSchedulerConfig(
            context.isRunNowInNewThread(),
            context.getSchedulerPriority(),
            context.getEncodedQuery(),
            null,
            null,
            context.getCleanAndSyncToTmpTable(),
            LoadExecutionType.CONSISTENCY_CHECK,
            null
         )
      );
      // Logged by entity id after runConsistencyCheck returns, so this only means the request was
      // handed to the scheduler.
      this.syncLogger.log(this.logger, "Consistency Check synchronization started", sync.getEntityId());
   }
}
