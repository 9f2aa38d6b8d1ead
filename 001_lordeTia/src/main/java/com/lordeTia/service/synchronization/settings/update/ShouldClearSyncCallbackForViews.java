/*
 * Decides whether a view synchronization must be cleared. It reuses the default comparison and
 * then adds two view checks: a switch from full to incremental sync, and a changed master table on
 * an incremental view. Truncation is narrowed for archive workflows before the parent is called.
 * The returned ShouldClearSync keeps the parent's query, reference-type and backup-format flags
 * and replaces the master-table and view-type ones.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.snow.SnowViewEntity;
import com.lordeTia.domain.snow.ViewSynchronizationType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.service.synchronization.settings.update.query.QueryModificationConfig;
import com.lordeTia.web.synchronization.form.NewColumnsTreatment;

import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;

@Component
public class ShouldClearSyncCallbackForViews extends ShouldClearSyncCallbackDefault
{
    public ShouldClearSyncCallbackForViews(QueryModificationConfig queryModificationConfig) {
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
        isTruncationAllowed = isTruncationAllowed && !sync.isArchiveWorkflow();
        ShouldClearSync shouldClearSync = super.shouldBeSynchronizationCleared(sync, previousSync,
                columnChangesPerTable, updatesNotReflectedToDb, isTruncationAllowed, newColumnsTreatment);

        // The cast relies on the synchronization's object being a view entity; any other type
        // throws ClassCastException here.
        SnowViewEntity snowView = (SnowViewEntity) sync.getSnowObject();
        // Only the FULL-to-incremental direction is flagged. A previous FULL view that is now
        // incremental gives true; a previously incremental view that is now full gives false.
        boolean fullSyncTypeChangedToIncremental = ViewSynchronizationType.FULL == previousSync.getViewType()
                && snowView.isIncrementalView();

        boolean masterTableChanged = false;
        // The master table is compared only when the snapshot recorded one and the view is now
        // incremental. A view that had no master table before, or that is now full, keeps false.
        if (previousSync.getMasterTable() != null && snowView.isIncrementalView()) {
            masterTableChanged = !ObjectUtils.nullSafeEquals(snowView.getMasterTable(), previousSync.getMasterTable());
        }

        // Column changes, truncation and excluded columns come from the arguments and the entity
        // rather than from the parent result.
        return new ShouldClearSync(columnChangesPerTable,
                shouldClearSync.isUpdatedEncodedQuery(),
                shouldClearSync.isQueryUpdateShouldDeleteData(),
                masterTableChanged,
                fullSyncTypeChangedToIncremental,
                shouldClearSync.isReferenceFieldTypeChanged(),
                shouldClearSync.isBackupFormatChanged(),
                shouldClearSync.getUpdatesNotReflectedToDb(),
                isTruncationAllowed, newColumnsTreatment,
                sync.getSnowObject().getTablesMetaData().getColumnsToExcludePerTable());
	}
}
