/*
 * Treats a target as existing when the synchronization's cloud storage folder already exists.
 * exists builds a SyncInfo from the sync id, the candidate table name and the sync's object type.
 * It then finds the mirror by getMirrorFsId and asks that mirror's cloud storage facade about the
 * folder.
 */
package com.lordeTia.web.validation.rules.target;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TargetCloudFolder implements Target {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public boolean exists(String tableName, SynchronizationEntity sync) {
        CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(), tableName, sync.getSnowObject().getType());
        return mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId())
                .getCloudStorageFacade()
                .folderOfSyncExists(syncInfo);

    }

    public void setMirrorDatabases(MirrorDatabases mirrorDatabases) {
        this.mirrorDatabases = mirrorDatabases;
    }
}
