/*
 * Deletes a synchronization's files from the cloud storage of its priority mirror database. The
 * mirror DB is found by the sync's priority id, and its facade is cast to the concrete class to
 * reach the file naming scheme. A SyncInfo built from sync id, mirror table name and object type
 * identifies the files. The context flag chooses between wiping every file of the sync and keeping
 * its data files.
 */
package com.lordeTia.service.synchronization.action.impl.delete;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacadeImpl;
import com.lordeTia.service.synchronization.action.impl.DeleteSynchronizationActionContext;

import org.springframework.stereotype.Component;

@Component
public class DeleteCloudStorageFiles implements Delete {

   private final MirrorDatabases mirrorDatabases;

   public DeleteCloudStorageFiles(final MirrorDatabases mirrorDatabases) {
      this.mirrorDatabases = mirrorDatabases;
   }

   @Override
   public void delete(final SynchronizationEntity sync, final DeleteSynchronizationActionContext deleteSyncContext) {
      // The cast throws ClassCastException if this mirror DB's facade is some other CloudStorage
      // implementation.
      final CloudStorageFacadeImpl cloudStorageFacade = (CloudStorageFacadeImpl) this.mirrorDatabases.findByMirrorDbId(sync.getMirrorDbPriorityId()).getCloudStorageFacade();
      final CloudDataFileNaming cloudDataFileNaming = cloudStorageFacade.getCloudDataFileNaming();
      final CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(), sync.getMirrorTableName(), sync.getSnowObject().getType());

      if (deleteSyncContext.isDeleteAllRelatedData()) {
         // Removes every file for the sync; rows inside the files are not counted.
         cloudStorageFacade.deleteFilesBelongingToSync(syncInfo, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
      } else {
         // With both prefixes, a name starting with the common prefix but not with the data prefix
         // is deleted, and a name starting with both is kept.
         final String commonPrefix = cloudDataFileNaming.getCommonPrefix(syncInfo);
         final String dataFilePrefix = cloudDataFileNaming.getDataFilePrefix(syncInfo);

         // Remove the sync's files but keep its data files.
         cloudStorageFacade.deleteIf(
            fileName -> fileName.startsWith(commonPrefix) && !fileName.startsWith(dataFilePrefix),
            CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS
         );
      }
   }
}
