/*
 * Starts display-value synchronizations through the scheduler, for a single sync id or for a
 * collection of ids. Both execute overloads end in syncDisplayValues, which rejects disabled
 * syncs. It then schedules a full load marked DISPLAY_VALUES under the current user's name. For
 * collections, BulkScheduleActionExecutor loads each sync, applies the callback and fills the
 * result. The logger, syncLogger, synchronizationService and schedulerService are inherited from
 * AbstractAction.
 */
package com.lordeTia.service.synchronization.action.impl.displayvalues;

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
public class SyncDisplayValuesAction extends AbstractAction<SyncDisplayValuesResult, SyncDisplayValuesActionContext, ActionResultVoid> {

   @Autowired
   private BulkScheduleActionExecutor bulkScheduleActionExecutor;

   @Autowired
   private UserService userService;

   @Override
   @Transactional
   @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
   public ActionResultVoid execute(final Long syncId, final SyncDisplayValuesActionContext context) {
      // A null id is rejected with IllegalArgumentException before logging or lookup.
      Assert.notNull(syncId, "Synchronization ID must not be null");
      this.syncLogger.log(logger, "Running a display value synchronization.", syncId);

      // The entity is fetched and passed on without a null check here, because syncDisplayValues
      // asserts it.
      this.syncDisplayValues(synchronizationService.findSynchronization(syncId), context);

      // The single-id path returns an empty void result, whether or not the scheduler started the
      // work at once.
      return new ActionResultVoid();
   }

   @Override
   @Transactional
   @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
   public SyncDisplayValuesResult execute(final Collection<Long> syncIds, final SyncDisplayValuesActionContext context) {
      // The callback captures this call's context, so every sync in the batch is scheduled with
      // the same settings.
      return this.bulkScheduleActionExecutor.execute(syncIds, new SyncDisplayValuesResult(), sync -> this.syncDisplayValues(sync, context));
   }

   private void syncDisplayValues(final SynchronizationEntity sync, final SyncDisplayValuesActionContext context) {
      Assert.notNull(sync, "Synchronization must not be null");

      // Disabled syncs are refused before the scheduler is touched, and the message key is
      // resolved by the caller.
      if (!sync.isEnabled()) {
         final String errorMessageKey = "application.synchronizationDetail.couldNotStartBecauseSyncIsDeactivated";
         throw new SynchronizationServiceException(ResolvableMessageContext.of(errorMessageKey));
      }
      // These are the same positional arguments as the consistency check uses; only the
      // LoadExecutionType and the scheduler method differ.
      this.schedulerService.runDisplayValueSync(sync, this.userService.getLoggedInUsername(),
         new SchedulerService.FullLoadSchedulerConfig(
            context.isRunNowInNewThread(),
            context.getSchedulerPriority(),
            context.getEncodedQuery(),
            null,
            null,
            context.getCleanAndSyncToTmpTable(),
            LoadExecutionType.DISPLAY_VALUES,
            null
         )
      );
      // This runs only if runDisplayValueSync returned without throwing, and it logs by entity id.
      this.syncLogger.log(this.logger, "Display Value synchronization started", sync.getEntityId());
   }
}
