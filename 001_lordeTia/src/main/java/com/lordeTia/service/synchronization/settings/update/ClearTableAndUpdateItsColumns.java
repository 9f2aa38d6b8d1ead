/*
 * Declares the step that empties a synchronization's mirror storage when ShouldClearSync asks for
 * it and, depending on the implementation, applies the detected column changes.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;

public interface ClearTableAndUpdateItsColumns {

    /**
     * Of the two shown implementations, only the table one reads changes and the default-value and
     * index arguments.
     */
    void run(SynchronizationEntity synchronizationEntity,
             AbstractSncObject sncObject,
             ShouldClearSync shouldClearSync,
             Changes changes,
             ChangedColumns updatesNotReflectedToDb,
             CleanAndSyncToTmpTable clean,
             boolean includeDefaultValuesToNewColumn,
             IndexReplicationFeatureState indexReplicationFeatureState);
}
