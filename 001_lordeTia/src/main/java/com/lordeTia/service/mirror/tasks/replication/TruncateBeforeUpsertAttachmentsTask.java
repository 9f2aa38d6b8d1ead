/*
 * Empties the local attachment directory and the mirror table for attachment syncs before rows are
 * upserted. It does this through the deleteDataFromMirrorTable hook of
 * AbstractTruncateBeforeUpsertTask. The job's deleted count is set to the number of files removed
 * from disk, not to the number of table rows.
 */
package com.lordeTia.service.mirror.tasks.replication;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.snow.AttachmentsSupport;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.attachment.AttachmentDirectory;
import com.lordeTia.service.mirror.local.LocalDirectories;
import com.lordeTia.service.mirror.migration.Migration;
import com.lordeTia.service.mirror.tasks.AbstractTruncateBeforeUpsertTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.scheduler.SyncStart;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TruncateBeforeUpsertAttachmentsTask extends AbstractTruncateBeforeUpsertTask {

  @Autowired
  private MirrorDatabases mirrorDatabases;
  @Autowired
  private LocalDirectories localDirectories;


  @Override
  protected void deleteDataFromMirrorTable(MirrorJobData jobData,
      Migration migration, Optional<String> sncShardTableName, Optional<String> shardName) {
    // The file count is read here, before clearDirectory runs, because after the clear the
    // directory would count as zero.
    taskLogger.logDeletingType(jobData.getMirrorJobSync().getDeleteType(), getClass());
    var snowObject = (AttachmentsSupport)jobData.getSync().getSnowObject();
    log("Truncating directory %s", snowObject.getLocalDir());
    AttachmentDirectory attachmentDirectory =
        localDirectories.getAttachmentDirectory(jobData.getSync().getMirrorFsId(),
            jobData.getSncObjectType());

    long numberOfFiles = attachmentDirectory.countFilesInDirectory(snowObject.getLocalDir());
    attachmentDirectory.clearDirectory(snowObject.getLocalDir());
    // Unlike TruncateBeforeUpsertTask, this path has no resume or temporary-table guard: the table
    // is always emptied.
    mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId())
        .getMirrorDatabaseService()
        .deleteAllDataFromTable(migration.getTargetName());
    // The files on disk are what is reported, so a table with 100 rows backed by 80 files records
    // 80 deleted.
    jobData.getMirrorJobCounts().setDeletedCount(numberOfFiles);
    log("Truncating directory finished (%s files)", numberOfFiles);
    updateLog(jobData);
  }

  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync,
                                  DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
    // Only attachment and archive-attachment types qualify; the remaining arguments do not affect
    // the decision.
    return SnowEntityDefinitionType.ATTACHMENT_AND_ARCHIVE_ATTACHMENT_SET.contains(type);
  }
}
