/*
 * Prepares a cloud-file target for a tmp round and derives names for it, using the priority mirror
 * DB's cloud storage facade and its file naming rules. deleteTmpData removes every file under the
 * sync's tmp prefix in one guarded delete and clears the stored tmp names, except when the run
 * resumes the last sync. atLeastOnMirrorTableExists checks whether any file exists under the data
 * prefix. getTmpTableName builds a name from the sync id, mirror table name, object type, unique
 * id and table count.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.guard.SafeGuard;
import com.lordeTia.mirrordb.guard.SafeGuardToken;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacadeImpl;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.db.syncToTmp.TmpTableNameDbCloudFiles;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.SynchronizationService;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class TargetInitializerCloudFiles implements TargetInitializer {
    private final TaskLogger taskLogger;
    private final SynchronizationService syncService;
    private final MirrorDatabases mirrorDatabases;
    private final SafeGuard safeGuard;

    public TargetInitializerCloudFiles(final TaskLogger taskLogger,
                                       final SynchronizationService syncService,
                                       final MirrorDatabases mirrorDatabases,
                                       final SafeGuard safeGuard) {
        this.taskLogger = taskLogger;
        this.syncService = syncService;
        this.mirrorDatabases = mirrorDatabases;
        this.safeGuard = safeGuard;
    }

    @Override
    public int deleteTmpData(final MirrorJobData jobData) {
        final List<MirrorTableEntity> mirrorTables = jobData.getSync().getMirrorTables();

        // This only writes to the log. The message repeats for each mirror table, but the deletion
        // below runs once for the whole sync.
        if (jobData.useSyncToTmpTable()) {
            mirrorTables.forEach(it -> taskLogger.log("After the synchronization finishes the temporary table will be renamed to " + it.getName(), getClass()));
        }

        // Remove tmp data
        int deletedCount = 0;
        // A resumed sync leaves its tmp files in place; any other start mode deletes them.
        if (jobData.getSyncStart().getMode() != SyncStart.Mode.RESUME_THE_LAST_SYNC) {
            final CloudStorageFacadeImpl cloudStorageFacade = (CloudStorageFacadeImpl) mirrorDatabases
                .findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
                .getCloudStorageFacade();

            final String prefix = cloudStorageFacade
                .getCloudDataFileNaming()
                .getTmpFilePrefix(jobData.getSyncInfo());

            taskLogger.log("Deleting temporary data %s.", prefix, getClass());
            // The delete runs inside the safe guard with the synchronization-delete token. Row
            // counting is turned off and the delete result is discarded.
            safeGuard.with(jobData.getSync(), SafeGuardToken.SYNCHRONIZATION_DELETE)
                .run(() -> cloudStorageFacade.deleteByPrefix(prefix, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS));

            // Clears all tmp names of the sync in one call, whereas TargetInitializerTables clears
            // them one table at a time.
            syncService.clearTmpMirrorTableNames(jobData.getSyncId());
            taskLogger.log("Deleted temporary data.", getClass());

            // Counts one prefix delete, so the result is 0 or 1 and never the number of files
            // removed.
            deletedCount++;
        }
        return deletedCount;
    }

    @Override
    public boolean atLeastOnMirrorTableExists(final SynchronizationEntity sync) {
        // Builds the naming input from the sync entity's id, mirror table name and object type,
        // the same parts getTmpTableName passes to the naming.
        final CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(
            sync.getId(),
            sync.getMirrorTableName(),
            sync.getSnowObject().getType()
        );

        final CloudStorageFacadeImpl cloudStorageFacade = (CloudStorageFacadeImpl) mirrorDatabases
            .findByMirrorDbId(sync.getMirrorDbPriorityId())
            .getCloudStorageFacade();

        // Returns true when any file exists under the sync's data prefix; it does not check each
        // mirror table.
        return mirrorDatabases
            .findByMirrorDbId(sync.getMirrorDbPriorityId())
            .getCloudStorageFacade()
            .fileWithPrefixExists(
                cloudStorageFacade.getCloudDataFileNaming().getDataFilePrefix(syncInfo)
            );
    }

    @Override
    public String getTmpTableName(final SynchronizationEntity sync, final Long uniqueId, final Integer tableCount) {
        final CloudStorageFacadeImpl cloudStorageFacade = (CloudStorageFacadeImpl) mirrorDatabases
            .findByMirrorDbId(sync.getMirrorDbPriorityId())
            .getCloudStorageFacade();

        // The name comes from the facade's own file naming, so it follows the same scheme as the
        // prefixes used above.
        return new TmpTableNameDbCloudFiles(cloudStorageFacade.getCloudDataFileNaming()).getName(
            sync.getId(),
            sync.getMirrorTableName(),
            sync.getSnowObject().getType(),
            uniqueId,
            tableCount
        );
    }
}
