/*
 * Declares the two schema steps for mirror table columns: a check of which column changes will
 * reach the mirror database, and the update of the table schema itself.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.ColumnChangesPerTable;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;

public interface MirrorColumnsUpdater {

    /**
     * Verifies if the scheme can change before the actual changes are done.
     */
    ChangedColumns willChangeInMirrorDb(SynchronizationEntity sync, SyncSnapshot previousSyncSnapshot, ColumnChangesPerTable columnChanges);

    /**
     * MirrorSchemaUpdaterImpl calls this with its fullSync flag, its change sets and the index
     * feature state passed through unchanged.
     */
    void updateMirrorTableSchema(SynchronizationEntity sync, AbstractSncObject sncObject, Changes columnsToSyncChanges,
                                 boolean fullSync, ChangedColumns updatesNotReflectedToDb, IndexReplicationFeatureState indexReplicationFeatureState);
}
