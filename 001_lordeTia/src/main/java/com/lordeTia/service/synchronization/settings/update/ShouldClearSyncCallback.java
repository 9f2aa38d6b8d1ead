/*
 * Declares the decision step that compares a synchronization's new settings with a snapshot taken
 * before the update and returns a ShouldClearSync recording which kinds of change occurred. The
 * caller picks an implementation and passes it to UpdateSyncSettings.update, which hands it on to
 * ClearSync.clearSyncIfNeeded.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

public interface ShouldClearSyncCallback
{
    /**
     * The boolean only permits truncation; every implementation here that computes a result also
     * turns it off for archive workflows.
     */
    ShouldClearSync shouldBeSynchronizationCleared(SynchronizationEntity sync,
                                                   SyncSnapshot previousSync,
                                                   ColumnChangesPerTable columnChangesPerTable,
                                                   ChangedColumns updatesNotReflectedToDb,
                                                   boolean considerTruncate,
                                                   NewColumnsTreatment newColumnsTreatment);
}
