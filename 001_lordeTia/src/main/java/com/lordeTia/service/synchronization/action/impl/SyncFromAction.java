/*
 * Starts incremental synchronizations from a given date, and both entry points require the
 * EXECUTE_SYNC_FROM role. The single-id path loads the sync and calls syncFrom directly. The bulk
 * path hands the ids, a new SyncFromResult and a per-sync callback to BulkScheduleActionExecutor,
 * which decides what happens to each sync and what goes into the result. syncFrom always asks the
 * scheduler for SELECTED_DATE_TIME mode with the date from the context, so any other sync-from
 * mode is never used here.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.synchronization.SynchronizationServiceException;

import java.util.Collection;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class SyncFromAction extends AbstractAction<SyncFromResult, SyncFromActionContext, ActionResultVoid> {

   @Autowired
   private BulkScheduleActionExecutor bulkScheduleActionExecutor;

   @Autowired
   private UserService userService;

   @Override
   @Transactional
   @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
   public ActionResultVoid execute(Long syncId, SyncFromActionContext context) {
      Assert.notNull(syncId, "Synchronization ID must not be null");

      syncLogger.log(logger, String.format("Running synchronization from %s.", context.getSyncFrom()), syncId);

      // The date is read from the context and passed separately, while the context itself still
      // supplies the other scheduler settings.
      syncFrom(synchronizationService.findSynchronization(syncId), context.getSyncFrom(),
            context);
      return new ActionResultVoid();
   }

   @Override
   @Transactional
   @PreAuthorize("hasRole('ROLE_PERMISSION_SYNCHRONIZATION_EXECUTE_SYNC_FROM')")
   public SyncFromResult execute(Collection<Long> syncIds, SyncFromActionContext context) {
      return bulkScheduleActionExecutor.execute(syncIds, new SyncFromResult(),
            // lambda function which will be executed for each synchronization
            (sync) -> syncFrom(sync, context.getSyncFrom(), context));
   }

   /**
    * Throws SynchronizationServiceException with a message key if the sync is disabled. Otherwise
    * it schedules an incremental run starting at syncFrom.
    */
   private void syncFrom(SynchronizationEntity sync, Date syncFrom, SyncFromActionContext context) {
      Assert.notNull(sync, "Synchronization must not be null");

      syncLogger.log(logger, "Running synchronization from " + syncFrom, sync.getEntityId());

      if (!sync.isEnabled()) {
         String errorMessageKey = "application.synchronizationDetail.couldNotStartBecauseSyncIsDeactivated";
         throw new SynchronizationServiceException(ResolvableMessageContext.of(errorMessageKey));
      }

      // The check-updated argument is always null on this path, unlike RunAction, which takes it
      // from its context.
      schedulerService
            .runIncrementalSynchronization(sync, userService.getLoggedInUsername(),
                  new SchedulerService.IncrementalSchedulerConfig(context.isRunNowInNewThread(),
                        context.getSchedulerPriority(), context.getEncodedQuery(),
                        SchedulerService.IncrementalSchedulerConfig.SyncFromType.SELECTED_DATE_TIME, syncFrom,
                        context.getAutoSchemaUpdate(), context.getDeleteType(), null, context.getCleanAndSyncToTmpTable()));

      syncLogger.log(logger, "SyncFrom synchronization started", sync.getEntityId());
   }

}
