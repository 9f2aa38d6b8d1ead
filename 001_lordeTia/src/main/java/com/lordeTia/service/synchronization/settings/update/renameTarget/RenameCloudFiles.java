/*
 * Renames a synchronization's stored files in cloud storage by moving everything from the folder
 * for the old name to the folder for the new name. Both folder paths are derived from sync id,
 * name and type through the facade of the sync's mirror.
 */
package com.lordeTia.service.synchronization.settings.update.renameTarget;

import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacade;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RenameCloudFiles implements Rename {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Override
    public void run(String currentName, String newName, Long syncId, SnowEntityDefinitionType type) {
        CloudStorageFacade cloudStorageFacade = mirrorDatabases.findBySyncId(syncId).getCloudStorageFacade();

        CloudDataFileNaming.SyncInfo currentSyncInfo = new CloudDataFileNaming.SyncInfo(syncId, currentName, type);
        String currentFolder = cloudStorageFacade.folderOfSync(currentSyncInfo);

        // If no file exists under the current folder prefix, nothing is moved and no log is
        // written.
        if (!cloudStorageFacade.fileWithPrefixExists(currentFolder)) {
            return;
        }

        CloudDataFileNaming.SyncInfo newSyncInfo = new CloudDataFileNaming.SyncInfo(syncId, newName, type);
        String newFolder = cloudStorageFacade.folderOfSync(newSyncInfo);

        logger.info("[syncId={}] Renaming files from {} to {}", syncId, currentName, newName);
        // The files are moved as a whole folder; the logs around the move bracket the operation
        // per sync id.
        cloudStorageFacade.moveFiles(currentFolder, newFolder);
        logger.info("[syncId={}] Files renamed.", syncId);
    }
}
