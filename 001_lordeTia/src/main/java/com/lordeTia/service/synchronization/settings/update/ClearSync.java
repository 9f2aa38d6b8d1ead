/*
 * Declares a single operation that asks a caller-supplied callback whether a synchronization must
 * be cleared after its columns or settings change, and then acts on that answer.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

/**
 * The callback carries the decision, and isTruncationAllowed and newColumnsTreatment are inputs
 * handed to it; cleanAndSyncToTmpTable governs how the clearing is done.
 */
public interface ClearSync {

    /**
     * Returns true if {@link SynchronizationEntity} had to be cleared because of the changes that occurred.
     */
    boolean clearSyncIfNeeded(SynchronizationEntity existingSync,
                              SyncSnapshot currentlySavedSyncSnapshot,
                              ColumnChangesPerTable columnChanges,
                              ChangedColumns updatesNotReflectedToDb,
                              boolean isTruncationAllowed,
                              CleanAndSyncToTmpTable cleanAndSyncToTmpTable,
                              NewColumnsTreatment newColumnsTreatment,
                              ShouldClearSyncCallback shouldClearSyncCallback);
}
