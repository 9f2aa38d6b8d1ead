/*
 * Context for SyncFromAction that carries the start date along with the general Config settings.
 * The date is stored exactly as given, with no null check.
 */
package com.lordeTia.service.synchronization.action.impl;

import com.lordeTia.service.synchronization.action.SynchronizationActionContext;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;

import java.util.Date;

public class SyncFromActionContext extends SynchronizationActionContext<SyncFromResult> {

   private final Date syncFrom;

   public SyncFromActionContext(Date syncFrom) {
      // Uses Config.DEFAULT_CONFIG for every setting other than the date.
      this(syncFrom, SynchronizationActionService.Config.DEFAULT_CONFIG);
   }

   public SyncFromActionContext(Date syncFrom, SynchronizationActionService.Config config) {
      super(SyncFromAction.class, config);
      this.syncFrom = syncFrom;
   }

   public Date getSyncFrom() {
      return syncFrom;
   }

}
