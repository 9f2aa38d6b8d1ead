/*
 * Contract for removing what a synchronization left behind; DeleteDelegate chooses one of the two
 * implementations below.
 */
package com.lordeTia.service.synchronization.action.impl.delete;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.action.impl.DeleteSynchronizationActionContext;

public interface Delete {
   void delete(final SynchronizationEntity sync, final DeleteSynchronizationActionContext deleteSyncContext);
}
