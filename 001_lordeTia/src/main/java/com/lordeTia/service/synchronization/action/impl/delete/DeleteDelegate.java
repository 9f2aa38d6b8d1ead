/*
 * Sends deletion either to the file-based or to the table-based implementation. The choice depends
 * on whether the sync's priority mirror database stores data to files.
 */
package com.lordeTia.service.synchronization.action.impl.delete;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.synchronization.action.impl.DeleteSynchronizationActionContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeleteDelegate implements Delete {

   // Implementations are injected by bean name.
   @Autowired
   private Delete deleteDatabaseTable;

   @Autowired
   private Delete deleteCloudStorageFiles;

   @Autowired
   private MirrorDatabases mirrorDatabases;

   @Override
   public void delete(final SynchronizationEntity sync, final DeleteSynchronizationActionContext deleteSyncContext) {
      // The implementation is chosen on every call, so each sync's own mirror DB configuration
      // decides where deletion happens.
      this.chooseImplementation(sync.getMirrorDbPriorityId()).delete(sync, deleteSyncContext);
   }

   private Delete chooseImplementation(final Long mirrorDbId) {
      // A mirror DB that stores data to files gets file removal; any other gets table drops.
      if (this.mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().storesDataToFiles()) {
         return this.deleteCloudStorageFiles;
      } else {
         return this.deleteDatabaseTable;
      }
   }
}
