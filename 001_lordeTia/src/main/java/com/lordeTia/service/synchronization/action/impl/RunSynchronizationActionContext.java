/*
 * Context for RunAction that takes the sync-from type, date and check-updated flag from an
 * IncrementalSyncConfig at construction. The remaining settings go to the superclass.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.service.synchronization.action.SynchronizationActionContext;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;

import java.util.Date;

public class RunSynchronizationActionContext extends SynchronizationActionContext<RunSynchronizationsResult> {

   private final SynchronizationActionService.IncrementalSyncConfig.SyncFromType syncFromType;

   private final Date syncFromDateTime;

   private final Boolean checkUpdated;

   /**
    * Falls back to IncrementalSyncConfig.DEFAULT_CONFIG.
    */
   public RunSynchronizationActionContext() {
      this(SynchronizationActionService.IncrementalSyncConfig.DEFAULT_CONFIG);
   }

   public RunSynchronizationActionContext(SynchronizationActionService.IncrementalSyncConfig config) {
      super(RunAction.class, config);
      this.syncFromType = config.getSyncFromType();
      this.syncFromDateTime = config.getSyncFromDateTime();
      // Stored as a Boolean and passed to the scheduler config as it is.
      this.checkUpdated = config.isCheckUpdated();
   }

   public SynchronizationActionService.IncrementalSyncConfig.SyncFromType getSyncFromType() {
      return syncFromType;
   }

   public Date getSyncFromDateTime() {
      return syncFromDateTime;
   }

   public Boolean isCheckUpdated() {
      return checkUpdated;
   }
}
