/*
 * Clears an attachment synchronization whose files are in a local directory of the mirror file
 * system. When the directory exists, clean counts its files as the total, empties the sync's
 * single mirror table, then clears the directory and treats every counted file as deleted. When it
 * does not, the total is zero but the mirror table is still emptied. In both cases the activity
 * log is persisted once at the end, and the result message depends on whether the directory
 * existed.
 */
package com.lordeTia.service.synchronization.action.impl.clean;

import com.lordeTia.domain.activity.ActivityLogEntity;
import com.lordeTia.domain.snow.AttachmentsSupport;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.ActivityLogService;
import com.lordeTia.service.LordeTiaException;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.synchronization.action.impl.CleanActionContext;
import com.lordeTia.web.synchronization.activity.DynamicValue;
import com.lordeTia.web.synchronization.activity.KeyAndArgs;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

@Component
public class CleanLocalAttachmentsDir implements Clean {
    @Autowired
    private ActivityLogService activityLogService;

    @Autowired
    private MirrorDatabases mirrorDatabases;

    @Autowired
    private TaskLogger taskLogger;

    @Override
    public CleanResult clean(SynchronizationEntity sync, ActivityLogEntity activityLog, CleanActionContext context) {
        // The cast throws ClassCastException if the snow object does not implement
        // AttachmentsSupport.
        AttachmentsSupport snowObject = (AttachmentsSupport) sync.getSnowObject();
        AttachmentDirectory attachmentDirectory = mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId()).getLocalDirectory().getAttachmentDirectory(sync.getSnowObject().getType());

        boolean dirExists = attachmentDirectory.directoryExists(snowObject.getLocalDir());
        if (dirExists) {
            // The count is taken before anything is deleted, so it also feeds the failure log
            // below.
            activityLog.setTotalToDelete(attachmentDirectory.countFilesInDirectory(snowObject.getLocalDir()));

            taskLogger.log("Cleaning synchronization.", getClass());

            // The table is emptied before the directory, so a failed clear leaves the table empty
            // and the directory partly cleared.
            deleteAttachmentMirrorTable(sync);

            // Errors come back as a value instead of being thrown; below, one is turned into
            // LordeTiaException, which skips the final persist.
            Optional<Exception> exception = attachmentDirectory.clearDirectoryExceptionIgnoring(snowObject.getLocalDir());
            if (exception.isPresent()) {
                taskLogger.log("Synchronization has failed to cleanup the directory with attachments. It already deleted a table in mirror DB and deleted %d records.", activityLog.getTotalToDelete(), getClass());
                throw new LordeTiaException("Failed to clean a directory with attachments.", exception.get());
            }

            activityLog.setDeletedCount(activityLog.getTotalToDelete());
            taskLogger.log("Synchronization has been cleaned.", getClass());
        } else {
            taskLogger.log("Directory " + snowObject.getLocalDir() + " does not exists so there is nothing to clean.", getClass());
            activityLog.setTotalToDelete(0L);
            deleteAttachmentMirrorTable(sync);
        }

        activityLogService.updateChangeableFields(activityLog);

        return new CleanAttachmentsDirResult(dirExists);
    }

    /**
     * Exactly one mirror table is expected, found in the database by mirror DB id, or Assert
     * throws IllegalArgumentException before any deletion.
     */
    private void deleteAttachmentMirrorTable(SynchronizationEntity sync) {
        List<MirrorTableEntity> mirrorTables = sync.getMirrorTables();
        Assert.isTrue(mirrorTables.size() == 1, "Only one mirror table expected.");

        mirrorDatabases.findByMirrorDbId(sync.getMirrorDbId()).getMirrorDatabaseService().deleteAllDataFromTable(mirrorTables.getFirst().getName());
    }

    /**
     * Picks the message from whether the directory existed; the case where it existed passes the
     * deleted count twice.
     */
    private static class CleanAttachmentsDirResult implements CleanResult {
        private final boolean dirExisted;

        public CleanAttachmentsDirResult(boolean dirExisted) {
            this.dirExisted = dirExisted;
        }

        @Override
        public KeyAndArgs getResultKeyAndArgs() {
            if (dirExisted) {
                return new KeyAndArgs(
                        "success.attachments",
                        DynamicValue.logSyncStartedAt(),
                        DynamicValue.logDeletedCount(),
                        DynamicValue.logDeletedCount()
                );
            } else {
                return new KeyAndArgs(
                        "success.attachmentsDirectoryDoesNotExist",
                        DynamicValue.logSyncStartedAt(),
                        DynamicValue.logDeletedCount()
                );
            }
        }
    }
}
