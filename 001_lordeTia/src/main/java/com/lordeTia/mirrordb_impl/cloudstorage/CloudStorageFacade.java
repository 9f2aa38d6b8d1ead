/*
 * Adds operations scoped to one sync on top of the cloud storage contract. Each locates that
 * sync's files by a single naming prefix, and can delete them, check whether any exist, or return
 * the prefix itself.
 */
package com.lordeTia.mirrordb_impl.cloudstorage;

import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;

public interface CloudStorageFacade extends CloudStorage  {


    DeleteResult deleteFilesBelongingToSync(CloudDataFileNaming.SyncInfo syncInfo, CloudStorage.DeleteCountConfig deleteCountConfig);

    boolean folderOfSyncExists(CloudDataFileNaming.SyncInfo syncInfo);
    
    String folderOfSync(CloudDataFileNaming.SyncInfo syncInfo);

}
