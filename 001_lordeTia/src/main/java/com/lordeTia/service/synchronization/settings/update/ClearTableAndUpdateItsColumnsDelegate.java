/*
 * Routes each run call to one of two implementations based on the synchronization's priority
 * mirror database: mirrors that store files go to the cloud files variant, and all others go to
 * the table variant. The choice is made on every call from the mirror's replication config, not
 * fixed when the bean is built.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ClearTableAndUpdateItsColumnsDelegate implements ClearTableAndUpdateItsColumns {

    private final MirrorDatabases mirrorDatabases;
    /**
     * Despite the CloudImpl in its name, this field holds the bean qualified
     * clearTableAndUpdateItsColumnsImpl, which is the table-based implementation.
     */
    private final ClearTableAndUpdateItsColumns clearTableAndUpdateItsColumnsCloudImpl;
    private final ClearTableAndUpdateItsColumns clearTableAndUpdateItsColumnsCloudFiles;

    public ClearTableAndUpdateItsColumnsDelegate(
            MirrorDatabases mirrorDatabases,
            @Qualifier("clearTableAndUpdateItsColumnsImpl") ClearTableAndUpdateItsColumns clearTableAndUpdateItsColumnsCloudImpl,
            @Qualifier("clearTableAndUpdateItsColumnsCloudFiles") ClearTableAndUpdateItsColumns clearTableAndUpdateItsColumnsCloudFiles) {
        this.mirrorDatabases = mirrorDatabases;
        this.clearTableAndUpdateItsColumnsCloudImpl = clearTableAndUpdateItsColumnsCloudImpl;
        this.clearTableAndUpdateItsColumnsCloudFiles = clearTableAndUpdateItsColumnsCloudFiles;
    }

    @Override
    public void run(SynchronizationEntity synchronizationEntity,
                    AbstractSncObject sncObject,
                    ShouldClearSync shouldClearSync,
                    Changes changes,
                    ChangedColumns updatesNotReflectedToDb,
                    CleanAndSyncToTmpTable clean,
                    boolean includeDefaultValuesToNewColumn,
                    IndexReplicationFeatureState indexReplicationFeatureState) {
        // All arguments are passed through unchanged; only the target changes.
        getImpl(synchronizationEntity.getMirrorDbPriorityId())
                .run(synchronizationEntity,
                     sncObject,
                     shouldClearSync,
                     changes,
                     updatesNotReflectedToDb,
                     clean,
                     includeDefaultValuesToNewColumn,
                     indexReplicationFeatureState);
    }

    // Mirror databases storing data to files use the cloud files implementation.
    private ClearTableAndUpdateItsColumns getImpl(Long mirrorDbId) {
        // Any mirror whose replication config reports false, which means every store that does not
        // write files, gets the table implementation.
        if (mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().storesDataToFiles()) {
            return clearTableAndUpdateItsColumnsCloudFiles;
        } else {
            return clearTableAndUpdateItsColumnsCloudImpl;
        }
    }
}
