/*
 * Declares the single schema update step for a synchronization. Its inputs are the previous
 * settings snapshot, the submitted settings form, the column changes, and flags that decide
 * whether the tmp-table path, default value filling and index replication apply.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

public interface MirrorSchemaUpdater {

    void updateSchema(
            SynchronizationEntity sync,
            SyncSnapshot previousSyncSnapshot,
            SynchronizationSettingsForm settingsForm,
            boolean fullSync,
            AbstractSncObject sncObject,
            Changes columnsToSyncChanges,
            ChangedColumns updatesNotReflectedToDb,
            boolean cleanAndSyncToTmpTable,
            boolean fillInDefaultValueToNewColumns,
            IndexReplicationFeatureState indexReplicationFeatureState
    );

}
