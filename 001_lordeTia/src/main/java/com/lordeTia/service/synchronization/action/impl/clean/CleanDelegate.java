/*
 * Picks the cleaning strategy for a synchronization and forwards clean to it. Table, archive and
 * view syncs go to file or table cleaning, depending on whether the priority mirror database
 * stores data to files. Attachment syncs go to the cloud or local directory strategy, and local
 * backups keep their files. Everything else, including backups on a cloud file system, gets the
 * no-op.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanDelegate implements Clean {

    /**
     * Several Clean beans exist, so Spring matches each field to the bean whose name equals the
     * field name; renaming a field or class breaks the wiring.
     */
    @Autowired
    private Clean cleanDatabaseTable;

    @Autowired
    private Clean cleanLocalAttachmentsDir;
    @Autowired
    private Clean cleanCloudAttachmentsDir;

    @Autowired
    private Clean cleanLocalBackupsDir;

    @Autowired
    private Clean cleanCloudStorageFiles;

    @Autowired
    private Clean cleanNoop;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public CleanResult clean(SynchronizationEntity sync, ActivityLogEntity activityLog, CleanActionContext context) {
        return chooseImplementation(sync).clean(sync, activityLog, context);
    }

    private Clean chooseImplementation(SynchronizationEntity sync) {
        Clean clean;
        // Short-circuits when there is no file system id, so no lookup runs and the sync counts as
        // not cloud.
        boolean isCloudFs = sync.getMirrorFsId() != null && DatabaseType.isCloudFileSystem(this.getFsType(sync));
        if (sync.isTableType() || sync.isArchive() || sync.isViewType()) {
            boolean storesDataToFiles = mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getReplicationConfig().storesDataToFiles();
            clean = storesDataToFiles ? cleanCloudStorageFiles : cleanDatabaseTable;
        } else if (sync.isAttachmentOrArchiveAttachmentType() && isCloudFs) {
            clean = cleanCloudAttachmentsDir;
        } else if (sync.isAttachmentOrArchiveAttachmentType() && !isCloudFs) {
            clean = cleanLocalAttachmentsDir;
        } else if (sync.isBackupOrBackupAttachmentType() && !isCloudFs) {
            clean = cleanLocalBackupsDir;
        } else {
            clean = cleanNoop;
        }
        return clean;
    }

    private DatabaseType getFsType(SynchronizationEntity sync) {
        return mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId()).info().type();
    }
}
