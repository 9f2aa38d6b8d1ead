/*
 * Rejects the clear decision for backup attachment synchronizations. It inherits the default
 * implementation's constructor wiring, but its override throws LordeTiaException on every call.
 * The default comparison of query, reference field type and truncation is therefore never reached
 * for this kind of synchronization.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.service.synchronization.settings.update.query.QueryModificationConfig;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

import org.springframework.stereotype.Component;

@Component
public class ShouldClearSyncCallbackBackupAttachments extends ShouldClearSyncCallbackDefault
{
    /**
     * The config is passed to the parent only to satisfy its constructor; this override never
     * reads it.
     */
    public ShouldClearSyncCallbackBackupAttachments(QueryModificationConfig queryModificationConfig) {
        super(queryModificationConfig);
    }

    @Override
    public ShouldClearSync shouldBeSynchronizationCleared(SynchronizationEntity sync,
                                                          SyncSnapshot previousSync,
                                                          ColumnChangesPerTable columnChangesPerTable,
                                                          ChangedColumns updatesNotReflectedToDb,
                                                          boolean isTruncationAllowed,
                                                          NewColumnsTreatment newColumnsTreatment)
    {
        // Thrown before any argument is read, so even null arguments end in this exception rather
        // than in an assertion failure.
        throw new LordeTiaException("Not available for backup attachments.");
    }
}
