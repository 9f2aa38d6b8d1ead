/*
 * Cleans a table-like synchronization whose replication stores data as files in cloud storage, by
 * deleting the sync's files through the cloud storage facade of its priority mirror database.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.service.logs.ResultKeyId;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.web.synchronization.activity.KeyAndArgs;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CleanCloudStorageFiles implements Clean {

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public CleanResult clean(SynchronizationEntity sync, ActivityLogEntity activityLog, CleanActionContext context) {
        CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(), sync.getMirrorTableName(), sync.getSnowObject().getType());

        // Rows are counted during deletion, and the deleted row count becomes both the deleted
        // count and the total to delete, so the two match; nothing here persists the activity log.
        activityLog.setDeletedCountAndTotalToDelete(mirrorDatabases
                .findByMirrorDbId(sync.getMirrorDbPriorityId())
                .getCloudStorageFacade()
                .deleteFilesBelongingToSync(syncInfo, CloudStorage.DeleteCountConfig.COUNT_ROWS)
                .rowsDeleted()
                .getDeletedCount());

        // Message arguments are the sync start time and the deleted count.
        return new CleanResultSimple(new KeyAndArgs(
                ResultKeyId.SUCCESS_CLOUD_STORAGE_CLEANED_UP.getKey(),
                DynamicValue.logSyncStartedAt(),
                DynamicValue.logDeletedCount()
        ));
    }
}
