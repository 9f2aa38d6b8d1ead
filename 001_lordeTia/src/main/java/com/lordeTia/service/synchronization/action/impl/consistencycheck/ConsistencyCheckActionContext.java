/*
 * Holds the settings for a consistency-check request and ties them to ConsistencyCheckAction by
 * giving its class to the generic superclass.
 */
package com.lordeTia.service.synchronization.action.impl.consistencycheck;

import com.lordeTia.service.synchronization.action.SynchronizationActionContext;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;

public class ConsistencyCheckActionContext extends SynchronizationActionContext<ConsistencyCheckResult> {

   public ConsistencyCheckActionContext(final SynchronizationActionService.Config config) {
      super(ConsistencyCheckAction.class, config);
   }
}
