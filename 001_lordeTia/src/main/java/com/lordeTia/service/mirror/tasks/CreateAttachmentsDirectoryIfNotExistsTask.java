/*
 * Makes sure the local folder for an attachment sync exists before attachments are written to a
 * local, non-cloud file-system mirror. It finds the attachment directory from the sync's mirror
 * file-system id and object type, then resolves the object's own local dir against it into an
 * absolute path. If that path is already a directory it is left alone; otherwise it is created.
 * Both branches mark the phase step as finished successfully and differ only in the result key.
 */
package com.lordeTia.service.mirror.tasks;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.AttachmentsSupport;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.mirror.local.LocalDirectories;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.util.FileSystemUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CreateAttachmentsDirectoryIfNotExistsTask extends BaseMirrorTask {

    @Autowired private LocalDirectories localDirectories;

    @Override
    public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync, DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
        // Runs only for the ATTACHMENT type on a file-system mirror that is not a cloud file
        // system; for example, an ATTACHMENT sync to a cloud file system returns false.
        return type == SnowEntityDefinitionType.ATTACHMENT && DatabaseType.isFileSystem(mirrorDbType) && !DatabaseType.isCloudFileSystem(mirrorDbType);
    }

    @Override
    public void execute(MirrorJobData jobData) {
        // The cast relies on shouldBeExecuted allowing only ATTACHMENT; a snow object that does
        // not implement AttachmentsSupport would throw ClassCastException here.
        AttachmentsSupport snowObject = (AttachmentsSupport) jobData.getSync().getSnowObject();
        AttachmentDirectory attachmentDirectory = localDirectories.getAttachmentDirectory(jobData.getSync().getMirrorFsId(), jobData.getSncObjectType());
        Path localDirPath = Path.of(attachmentDirectory.getAbsolutePath(snowObject.getLocalDir()));

        taskLogger.log("Checking directory %s", localDirPath, getClass());
        // Files.isDirectory is false both for a missing path and for a path that exists as a
        // regular file, so both cases reach the create branch.
        if (Files.isDirectory(localDirPath)) {
            taskLogger.log("Directory already exists: %s", localDirPath, getClass());
            jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_SUCCESSFULLY);
            // The resolved path goes along with the result key so the result can name the
            // directory that was checked.
            jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.alreadyExists", localDirPath);
        } else {
            FileSystemUtils.createDirectories(localDirPath);
            taskLogger.log("Directory created: %s", localDirPath, getClass());
            jobData.getPhaseManager().setStepFinalStatus(Status.FINISHED_SUCCESSFULLY);
            jobData.getPhaseManager().setStepAndFinalPhaseResultKey("success.created", localDirPath);
        }
    }
}
