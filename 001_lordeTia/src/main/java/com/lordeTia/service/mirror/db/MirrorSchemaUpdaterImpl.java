/*
 * Brings a mirror table's schema in line with changed synchronization settings, but only when the
 * priority mirror target is a database type. For table, archive and view synchronizations, it
 * first rewrites reference columns if the reference field type changed. It then applies column
 * changes through MirrorColumnsUpdater and fills default values into new columns when asked. Other
 * synchronization types are left untouched.
 */
package com.lordeTia.service.mirror.db;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.schemaUpdate.default_value_filler.DefaultValueFiller;
import com.lordeTia.service.synchronization.settings.ReferenceColumnsService;
import com.lordeTia.service.synchronization.settings.SyncSnapshot;
import com.lordeTia.web.synchronization.form.SynchronizationSettingsForm;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MirrorSchemaUpdaterImpl implements MirrorSchemaUpdater {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private ReferenceColumnsService referenceColumnsService;

    @Autowired
    private MirrorColumnsUpdater mirrorColumnsUpdater;

    @Autowired
	private DefaultValueFiller defaultValueFiller;


    /**
     * Schema update. Integrates changes to mirror db table and handles reference field types.
     */
    @Override
    public void updateSchema(SynchronizationEntity sync,
                             SyncSnapshot previousSyncSnapshot,
                             SynchronizationSettingsForm settingsForm,
                             boolean fullSync,
                             AbstractSncObject sncObject,
                             Changes columnsToSyncChanges,
                             ChangedColumns updatesNotReflectedToDb,
                             boolean cleanAndSyncToTmpTable,
                             boolean fillInDefaultValueToNewColumns,
                             IndexReplicationFeatureState indexReplicationFeatureState
    ) {

        // A mirror target that is not a database returns early, so it gets no reference, column or
        // default value work at all.
        if (!DatabaseType.isDatabase(mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getMirrorDbConfiguration().getMirrorDbType())) {
            return;
        }

        // For "table-ish" synchronization types, skip the schema update when a full sync goes into a temp table
        if ((sync.isTableType() || sync.isArchive() || sync.isViewType()) && (!cleanAndSyncToTmpTable || (!fullSync && cleanAndSyncToTmpTable))) {

            // If there is difference in ref_ type, fix mirror db tables and columns.
        	// The previous reference field type may not be saved, hence the null check.
            if ((previousSyncSnapshot.getReferenceFieldType() != null) && (previousSyncSnapshot.getReferenceFieldType() != settingsForm.getReferenceFieldType())) {
                // This block is reached only when the tmp-table flag is off or the sync is not
                // full. For example, a full sync with the flag on skips all of it, while an
                // incremental sync with the flag on still updates the schema. The reference update
                // receives both the old and the new field type.
                referenceColumnsService.updateReferenceColumnsInMirrorTable(sync, previousSyncSnapshot.getReferenceFieldType(), settingsForm.getReferenceFieldType());
            }

            // Changes incremental
            mirrorColumnsUpdater.updateMirrorTableSchema(sync, sncObject, columnsToSyncChanges, fullSync, updatesNotReflectedToDb, indexReplicationFeatureState);


            // Filling runs after the column schema update in the same branch and is keyed by the
            // synchronization's entity id together with the column changes.
            if (fillInDefaultValueToNewColumns) {
            	
            	defaultValueFiller.fillInDefaultValues(sync.getEntityId(), columnsToSyncChanges, sncObject);
            	
            }

        }
    }

}
