/*
 * Decides whether a backup synchronization must be cleared. It runs the default comparison first
 * and then adds a check on the backup format. Truncation permission is narrowed for archive
 * workflows before the parent is called, so the parent and the rebuilt result see the same value.
 * The returned ShouldClearSync copies the parent's flags and replaces only the backup-format flag.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.snow.SnowBackupEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.service.synchronization.settings.update.query.QueryModificationConfig;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

import org.springframework.stereotype.Component;

@Component
public class ShouldClearSyncCallbackBackups extends ShouldClearSyncCallbackDefault
{
    public ShouldClearSyncCallbackBackups(QueryModificationConfig queryModificationConfig) {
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

        // The parent applies the same archive check, but this reassignment keeps the flag in the
        // rebuilt result consistent with it. For example, true with an archive workflow becomes
        // false in both places.
        isTruncationAllowed = isTruncationAllowed && !sync.isArchiveWorkflow();
        ShouldClearSync shouldClearSync = super.shouldBeSynchronizationCleared(sync, previousSync,
                columnChangesPerTable, updatesNotReflectedToDb, isTruncationAllowed, newColumnsTreatment);

        // The cast relies on the synchronization's object being a backup entity; any other type
        // throws ClassCastException here.
        SnowBackupEntity snowBackupEntity = (SnowBackupEntity) sync.getSnowObject();
        // This is a reference comparison, so any format that differs from the snapshot's counts as
        // changed, including null against non-null.
        boolean formatChanged = snowBackupEntity.getFormat() != previousSync.getBackupFormat();

        // Column changes, truncation and excluded columns come from the arguments and the entity
        // rather than from the parent result.
        return new ShouldClearSync(columnChangesPerTable, shouldClearSync.isUpdatedEncodedQuery(),
                shouldClearSync.isQueryUpdateShouldDeleteData(), shouldClearSync.isMasterTableChanged(),
                shouldClearSync.isChangedInFullViewTypeToIncremental(), shouldClearSync.isReferenceFieldTypeChanged(),
                formatChanged, shouldClearSync.getUpdatesNotReflectedToDb(), isTruncationAllowed, newColumnsTreatment,
                sync.getSnowObject().getTablesMetaData().getColumnsToExcludePerTable());
	}
}
