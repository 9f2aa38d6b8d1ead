/*
 * Decides whether a synchronization's mirror target still exists and so may be cleared during a
 * settings update. Backup type syncs always qualify. Syncs that are backup-or-backup-attachment
 * but not backup type never qualify. For any other sync, the mirror from its priority id decides:
 * file storage checks that the sync's cloud folder exists, and a database checks that every mirror
 * table exists.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;

import org.springframework.stereotype.Component;

@Component
public class UpdateTarget {
    private final MirrorDatabases mirrorDatabases;

    public UpdateTarget(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }

    public boolean canBeCleared(SynchronizationEntity sync) {
        if (sync.isBackupType()) {
            return true;
        }

        // Reached only when isBackupType was false, so this rejects the remaining
        // backup-attachment kind.
        if (sync.isBackupOrBackupAttachmentType()) {
            return false;
        }

        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId());
        MirrorDatabaseService mirrorDatabaseService = mirrorDatabaseWrapper.getMirrorDatabaseService();
        // For non-database storage, existence is checked on the folder built from sync id, mirror
        // table name and snow object type.
        if (!DatabaseType.isDatabase(mirrorDatabaseService.getDatabaseType())) {
            CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(), sync.getMirrorTableName(), sync.getSnowObject().getType());
            return mirrorDatabaseWrapper.getCloudStorageFacade().folderOfSyncExists(syncInfo);
        }
        // All the sync's mirror table names must exist; one missing table makes the result false.
        return mirrorDatabaseService.allTablesExists(sync.getMirrorTableEntities().getNames());
    }
}
