/*
 * Carries the settings for a display-value sync request, binding them to SyncDisplayValuesAction
 * through the class passed to the superclass.
 */
package com.lordeTia.service.synchronization.action.impl.displayvalues;

import com.lordeTia.service.synchronization.action.SynchronizationActionContext;
import com.lordeTia.service.synchronization.action.SynchronizationActionService;

public class SyncDisplayValuesActionContext extends SynchronizationActionContext<SyncDisplayValuesResult> {

   public SyncDisplayValuesActionContext(final SynchronizationActionService.Config config) {
      super(SyncDisplayValuesAction.class, config);
   }
}
