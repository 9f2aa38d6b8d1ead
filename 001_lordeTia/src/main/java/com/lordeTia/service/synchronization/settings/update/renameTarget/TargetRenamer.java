/*
 * Renames a synchronization's mirror targets when their names differ from the previous snapshot.
 */
package com.lordeTia.service.synchronization.settings.update.renameTarget;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;

public interface TargetRenamer {
    void renameIfNecessary(SyncSnapshot previousSync, SynchronizationEntity sync);
}
