/*
 * Resumes the last run of one or more synchronizations through the scheduler, under the name of
 * the logged-in user. The scheduler, lookup service and logger it uses come from AbstractAction.
 * The single-id path checks only that the sync is enabled, and that check happens inside
 * resumeSync. The bulk path first sorts every loaded sync into "already running", "disabled" or
 * "cannot resume". It resumes the rest only after that sorting is finished, and it reports the
 * skipped ids in a ResumeLastsSyncResult.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.dao.SynchronizationDao;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.ResolvableMessageContext;
import com.lordeTia.service.identity.UserService;
import com.lordeTia.service.synchronization.SynchronizationServiceException;
import com.lordeTia.service.synchronization.action.ActionAvailabilityChecker;
import com.lordeTia.service.synchronization.action.SynchronizationActionContext;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;

@Component
public class ResumeLastSyncAction
      extends
         AbstractAction<ResumeLastsSyncResult, SynchronizationActionContext<ResumeLastsSyncResult>, ActionResultVoid> {

   @Autowired
   private SynchronizationDao synchronizationDao;

   @Autowired
   private ActionAvailabilityChecker actionAvailabilityChecker;
   @Autowired
   private UserService userService;

   /**
    * Builds a fresh context bound to this action class; each call returns a new instance.
    */
   public static SynchronizationActionContext<ResumeLastsSyncResult> getContext() {
      return new SynchronizationActionContext<>(ResumeLastSyncAction.class);
   }

   @Override
   @Transactional
   public ActionResultVoid execute(Long syncId, SynchronizationActionContext<ResumeLastsSyncResult> context) {
      Assert.notNull(syncId, "Synchronization ID must not be null");

      syncLogger.log(logger, "Resuming the last synchronization.");

      // findSynchronization's result goes straight to resumeSync. A disabled sync makes this call
      // throw instead of returning a result.
      resumeSync(synchronizationService.findSynchronization(syncId));

      return new ActionResultVoid();
   }

   @Override
   @Transactional
   public ResumeLastsSyncResult execute(Collection<Long> syncIds,
         SynchronizationActionContext<ResumeLastsSyncResult> context) {

      ResumeLastsSyncResult result = new ResumeLastsSyncResult();
      List<SynchronizationEntity> syncsToRun = new LinkedList<>();

      // Ids for which findByIds returns no entity go into none of the result lists and are not
      // resumed.
      List<SynchronizationEntity> syncs = synchronizationDao.findByIds(syncIds);
      for (SynchronizationEntity sync : syncs) {

         // The checks run in order and the first match wins. A sync that is both running and
         // disabled is therefore reported only as already running.
         if (schedulerService.isRunning(sync)) {
            result.getAlreadyRunningSyncIds().add(sync.getEntityId());
            continue;
         }

         if (!sync.isEnabled()) {
            result.getDisabledSyncIds().add(sync.getEntityId());
            continue;
         }

         // This asks the availability checker for each sync id separately; only a sync it approves
         // reaches syncsToRun.
         if (!actionAvailabilityChecker.canResume(sync.getEntityId()).isCanResume()) {
            result.getNonResumeSyncIds().add(sync.getEntityId());
            continue;
         }

         syncsToRun.add(sync);
      }

      // Resuming starts only after every sync has been checked. An exception thrown here escapes
      // with the ids already sorted, and any remaining syncs are not resumed.
      for (SynchronizationEntity sync : syncsToRun) {
         resumeSync(sync);
      }

      return result;
   }

   /**
    * Throws SynchronizationServiceException carrying a message key when the sync is disabled.
    * Otherwise it hands the sync and the current username to the scheduler.
    */
   private void resumeSync(SynchronizationEntity sync) {
      Assert.notNull(sync, "Synchronization must not be null");

      syncLogger.log(logger, "Resuming the last synchronization.", sync.getEntityId());

      if (!sync.isEnabled()) {
         String errorMessageKey = "application.synchronizationDetail.couldNotStartBecauseSyncIsDeactivated";
         throw new SynchronizationServiceException(ResolvableMessageContext.of(errorMessageKey));
      }

      schedulerService.resumeTheLastSync(sync, userService.getLoggedInUsername());

      syncLogger.log(logger, "SyncFrom synchronization started", sync.getEntityId());
   }

}
