/*
 * Starts incremental synchronizations with the settings carried in a
 * RunSynchronizationActionContext. Both entry points go through runSynchronization, which reloads
 * the sync, rejects a disabled one and builds a scheduler config from the context. The bulk path
 * works through the ids in order and starts each eligible sync straight away. Running or disabled
 * ids are skipped and recorded in the result, so a disabled sync never reaches the exception in
 * runSynchronization through this path.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.scheduler.SchedulerService;
import com.lordeTia.service.synchronization.CouldNotRunDeactivatedException;

import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class RunAction
      extends
         AbstractAction<RunSynchronizationsResult, RunSynchronizationActionContext, ActionResultVoid> {

   @Autowired
   private UserService userService;

   @Override
   @Transactional
   public ActionResultVoid execute(Long syncId, RunSynchronizationActionContext context) {
      runSynchronization(syncId, context);

      return new ActionResultVoid();
   }

   @Transactional
   @Override
   public RunSynchronizationsResult execute(Collection<Long> syncIds, RunSynchronizationActionContext context) {
      RunSynchronizationsResult result = new RunSynchronizationsResult();
      // Each id is looked up here with findById and then again inside runSynchronization with
      // findSynchronization.
      for (Long id : syncIds) {

         SynchronizationEntity sync = synchronizationService.findById(id);

         if (schedulerService.isRunning(sync)) {
            result.getAlreadyRunningSyncIds().add(id);
            continue;
         }

         if (!sync.isEnabled()) {
            result.getDisabledSyncIds().add(id);
            continue;
         }

         // An exception here ends the loop, and later ids are neither run nor recorded.
         runSynchronization(id, context);
      }

      return result;
   }

   private void runSynchronization(Long syncId, RunSynchronizationActionContext context) {
      Assert.notNull(syncId, "Synchronization ID must not be null");

      syncLogger.log(logger, "Running synchronization", syncId);

      SynchronizationEntity sync = synchronizationService.findSynchronization(syncId);
      // The single-id path reaches this check without the running test the bulk path applies
      // first.
      if (!sync.isEnabled()) {
         throw new CouldNotRunDeactivatedException();
      }

      String startedBy = userService.getLoggedInUsername();
      // The SyncFromType is converted by enum name. A name missing from the scheduler's enum makes
      // valueOf throw IllegalArgumentException.
      schedulerService
            .runIncrementalSynchronization(sync, startedBy,
                  new SchedulerService.IncrementalSchedulerConfig(context.isRunNowInNewThread(),
                        context.getSchedulerPriority(), context.getEncodedQuery(),
                        SchedulerService.IncrementalSchedulerConfig.SyncFromType.valueOf(context.getSyncFromType().name()),
                        context.getSyncFromDateTime(), context.getAutoSchemaUpdate(), context.getDeleteType(),
                        context.isCheckUpdated(), context.getCleanAndSyncToTmpTable()));

      syncLogger.log(logger, "Synchronization started", syncId);
   }
}
