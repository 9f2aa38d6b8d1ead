/*
 * Clears the data files of a synchronization whose mirror stores data as files in cloud storage.
 * Backup syncs are left alone. For the rest, the sync's folder is located through the priority
 * mirror's cloud storage facade, and its files are deleted when a clear was requested, after the
 * reason is logged. No column schema change or default-value filling happens on this path.
 */
package com.lordeTia.service.synchronization.settings.update;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.dto.snc.AbstractSncObject;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacade;
import com.lordeTia.service.index.IndexReplicationFeatureState;
import com.lordeTia.service.mirror.db.CleanAndSyncToTmpTable;
import com.lordeTia.service.mirror.logger.MirrorLogger;
import com.lordeTia.service.mirror.logger.MirrorLoggerService;
import com.lordeTia.service.synchronization.log.SynchronizationLogger;
import com.lordeTia.service.synchronization.schemaUpdate.ChangedColumns;
import com.lordeTia.service.synchronization.schemaUpdate.Changes;
import com.lordeTia.service.synchronization.settings.ShouldClearSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ClearTableAndUpdateItsColumnsCloudFiles implements ClearTableAndUpdateItsColumns {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private final MirrorDatabases mirrorDatabases;
    private final SynchronizationLogger syncLogger;
    private final MirrorLoggerService mirrorLoggerService;

    public ClearTableAndUpdateItsColumnsCloudFiles(MirrorDatabases mirrorDatabases,
                                                   SynchronizationLogger syncLogger,
                                                   MirrorLoggerService mirrorLoggerService) {
        this.mirrorDatabases = mirrorDatabases;
        this.syncLogger = syncLogger;
        this.mirrorLoggerService = mirrorLoggerService;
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
        // Backup and backup-attachment syncs return before any storage lookup, so none of their
        // files are deleted here.
        if (synchronizationEntity.isBackupOrBackupAttachmentType()) {
            return;
        }
        final CloudStorageFacade cloudStorageFacade = mirrorDatabases
                .findByMirrorDbId(synchronizationEntity.getMirrorDbPriorityId())
                .getCloudStorageFacade();
        // The sync's files are located by its id, mirror table name and object type together.
        final CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(synchronizationEntity.getId(),
                                               synchronizationEntity.getMirrorTableName(),
                                               synchronizationEntity.getSnowObject().getType());
        // Both conditions must hold: a missing folder means there is nothing to delete, and a
        // false clear decision leaves existing files in place.
        if (cloudStorageFacade.folderOfSyncExists(syncInfo) && shouldClearSync.isShouldClear()) {
            // The folder path is passed as the table name, so the logged reason names the folder.
            logReasonsForTableTruncation(cloudStorageFacade.folderOfSync(syncInfo), shouldClearSync);
            // DO_NOT_COUNT_ROWS deletes the files without counting the rows they held.
            cloudStorageFacade.deleteFilesBelongingToSync(syncInfo, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
        }
    }

    /**
     * The same message goes to the synchronization log and, as a NORMAL entry, to the mirror log.
     */
    private void logReasonsForTableTruncation(String tableName, ShouldClearSync shouldClearSync) {
        final String message = shouldClearSync.getReasonOfTruncation(tableName);
        syncLogger.log(logger, message);
        mirrorLoggerService.logMessage(message, MirrorLogger.MessageType.NORMAL);
    }
}
