/*
 * Clears an attachment synchronization whose files live in cloud storage. clean first empties the
 * sync's single mirror table in the database found by its mirror DB id. It then deletes the sync's
 * files through the cloud storage facade of the database found by its mirror file system id, and
 * records the file count on the activity log. cleanOnlyFiles runs the same file deletion without
 * touching the table or the activity log, and only logs the count.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacade;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.web.synchronization.activity.KeyAndArgs;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class CleanCloudAttachmentsDir implements Clean {
    @Autowired
    private ActivityLogService activityLogService;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private TaskLogger taskLogger;

    @Override
    public CleanResult clean(SynchronizationEntity sync, ActivityLogEntity activityLog, CleanActionContext context) {
        // The storage is looked up by the file system id, not by the DB id that
        // deleteAttachmentMirrorTable uses for the table.
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId());
        CloudStorageFacade cloudStorageFacade = mirrorDatabaseWrapper.getCloudStorageFacade();

        taskLogger.log("Cleaning synchronization.", getClass());

        // The table is emptied before any file is removed, so a failure in the file step leaves an
        // empty table and partly deleted files, which is what the log message in the catch
        // reports.
        deleteAttachmentMirrorTable(sync);

        // Sync id, mirror table name and object type together pick out the files that belong to
        // this sync.
        CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(), sync.getMirrorTableName(), sync.getSnowObject().getType());
        // Row counting is skipped; only the number of deleted files is read below.
        CloudStorage.DeleteResult deleteResult = cloudStorageFacade.deleteFilesBelongingToSync(syncInfo, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
        try {
            // Reading the count is inside the try, so a failure surfacing here is wrapped in
            // LordeTiaException.
            long filesDeleted = deleteResult.filesDeleted();
            activityLog.setTotalToDelete(filesDeleted);
            activityLogService.updateChangeableFields(activityLog);
        } catch (Exception e) {
            taskLogger.log("Synchronization has failed to cleanup the directory with attachments. It already deleted a table in mirror DB and started deleting data from file system.", getClass());
            throw new LordeTiaException("Failed to clean a directory with attachments.", e);
        }

        // Every counted file is taken as deleted; this sets only the entity field, after the
        // persist call above.
        activityLog.setDeletedCount(activityLog.getTotalToDelete());
        taskLogger.log("Synchronization has been cleaned.", getClass());

        return new CleanCloudAttachmentsDirResult();
    }

    /**
     * Deletes only this sync's cloud files, leaving the mirror table and activity log alone;
     * returns true whenever it does not throw.
     */
    @Override
    public boolean cleanOnlyFiles(SynchronizationEntity sync) {
        MirrorDatabaseWrapper mirrorDatabaseWrapper = mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId());
        CloudStorageFacade cloudStorageFacade = mirrorDatabaseWrapper.getCloudStorageFacade();

        taskLogger.log("Deleting files of '%s' from '%s'.", sync.getName(), cloudStorageFacade.getName(), getClass());

        CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(), sync.getMirrorTableName(), sync.getSnowObject().getType());
        CloudStorage.DeleteResult deleteResult = cloudStorageFacade.deleteFilesBelongingToSync(syncInfo, CloudStorage.DeleteCountConfig.DO_NOT_COUNT_ROWS);
        long filesDeleted;
        try {
            // A failure while reading the count is wrapped in LordeTiaException, as in clean.
            filesDeleted = deleteResult.filesDeleted();
        } catch (Exception e) {
            taskLogger.log("Synchronization has failed to cleanup the directory with attachments.", getClass());
            throw new LordeTiaException("Failed to clean a directory with attachments.", e);
        }

        taskLogger.log("Deleted %,d files of '%s' from '%s'.", filesDeleted, sync.getName(), cloudStorageFacade.getName(), getClass());

        return true;
    }

    /**
     * Empties, by name, the one mirror table of an attachment sync; Spring's Assert.isTrue throws
     * IllegalArgumentException when the list has zero or several entries, before anything is
     * deleted.
     */
    private void deleteAttachmentMirrorTable(SynchronizationEntity sync) {
        List<MirrorTableEntity> mirrorTables = sync.getMirrorTables();
        Assert.isTrue(mirrorTables.size() == 1, "Only one mirror table expected.");

        mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId()).getMirrorDatabaseService().deleteAllDataFromTable(mirrorTables.getFirst().getName());
    }

    /**
     * Stateless result whose message passes the sync start time followed by the deleted count
     * twice.
     */
    private record CleanCloudAttachmentsDirResult() implements CleanResult {
        @Override
        public KeyAndArgs getResultKeyAndArgs() {
            return new KeyAndArgs(
                    "success.attachments",
                    DynamicValue.logSyncStartedAt(),
                    DynamicValue.logDeletedCount(),
                    DynamicValue.logDeletedCount()
            );
        }
    }
}
