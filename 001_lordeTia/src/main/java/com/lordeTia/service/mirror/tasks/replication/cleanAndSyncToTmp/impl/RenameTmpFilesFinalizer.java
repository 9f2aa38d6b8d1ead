/*
 * Swaps a sync's cloud-storage files for the files staged under its tmp prefix by renaming. Each
 * of the data, deleted and archived prefixes is first moved to its backup prefix, then the tmp
 * files are moved into the emptied original prefixes, and finally the backups are deleted while
 * their row counts are summed. All steps run one after another in the calling thread. The deleted
 * total is returned, with processed rows reported as zero.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacadeImpl;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.TmpTableFinalizer;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class RenameTmpFilesFinalizer implements TmpTableFinalizer {

  private final TaskLogger taskLogger;
  private final MirrorDatabases mirrorDatabases;

  public RenameTmpFilesFinalizer(final TaskLogger taskLogger, final MirrorDatabases mirrorDatabases) {
    this.taskLogger = taskLogger;
    this.mirrorDatabases = mirrorDatabases;
  }

  @Override
  public FinalizerResult finalize(final MirrorJobData jobData) {
    final SynchronizationEntity sync = jobData.getSync();

    final Long mirrorDbId = sync.getMirrorDbPriorityId();
    final CloudStorageFacadeImpl cloudStorage = (CloudStorageFacadeImpl) mirrorDatabases.findByMirrorDbId(mirrorDbId)
        .getCloudStorageFacade();

    final CloudDataFileNaming cloudDataFileNaming = cloudStorage.getCloudDataFileNaming();
    final CloudDataFileNaming.SyncInfo syncInfo = new CloudDataFileNaming.SyncInfo(sync.getId(),
        sync.getMirrorTableName(), sync.getSnowObject().getType());
    final List<String> originalNamePrefixes = List.of(
        cloudDataFileNaming.getDataFilePrefix(syncInfo),
        cloudDataFileNaming.getDeletedFilePrefix(syncInfo),
        cloudDataFileNaming.getArchivedFilePrefix(syncInfo)
    );
    // Index-aligned with originalNamePrefixes: the i-th original prefix is moved to the i-th
    // backup prefix.
    final List<String> backupFilesPrefixes = List.of(
        cloudDataFileNaming.getDataBackupFilePrefix(syncInfo),
        cloudDataFileNaming.getDeletedBackupFilePrefix(syncInfo),
        cloudDataFileNaming.getArchivedBackupFilePrefix(syncInfo)
    );
    final String tmpFilesPrefix = cloudDataFileNaming.getTmpFilePrefix(syncInfo);
    // Each original prefix must begin with this, because its length is cut from the front to find
    // the tmp counterpart.
    final String commonPrefix = cloudDataFileNaming.getCommonPrefix(syncInfo);

    // Moving the originals aside first leaves each original prefix free for the tmp files.
    for (int i = 0; i < originalNamePrefixes.size(); i++) {
      taskLogger.log("Renaming " + originalNamePrefixes.get(i) + " files to "
          + backupFilesPrefixes.get(i), getClass());
      cloudStorage.moveFiles(originalNamePrefixes.get(i),
          backupFilesPrefixes.get(i)
      );
      taskLogger.log("Files " + originalNamePrefixes.get(i) + " renamed to "
          + backupFilesPrefixes.get(i), getClass());
    }

    // This runs only after every original prefix has been moved away, so the moved tmp files never
    // mix with old files. Each original prefix takes its own part of the tmp prefix, e.g.
    // "tmp/deleted/" for "deleted/".
    for (final String originalNamePrefix : originalNamePrefixes) {
      final String typeTmpFilesPrefix = tmpFilesPrefix + originalNamePrefix.substring(commonPrefix.length());
      taskLogger.log("Renaming " + typeTmpFilesPrefix + " to " + originalNamePrefix, getClass());
      cloudStorage.moveFiles(typeTmpFilesPrefix, originalNamePrefix);
      taskLogger.log("Files " + typeTmpFilesPrefix + " renamed to " + originalNamePrefix, getClass());
    }

    // Sums the rows of the replaced files, which are only removed once the new files are in place.
    long deletedCount = 0;
    for (final String backupFilesPrefix : backupFilesPrefixes) {
      taskLogger.log("Removing backup table " + backupFilesPrefix, getClass());

      // The true flag is the delete-count setting; each delete adds its rowsDeleted count to the
      // total.
      final CloudStorage.DeleteCountConfig deleteCountConfig = CloudStorage.DeleteCountConfig
          .fromBoolean(true);
      deletedCount += cloudStorage.deleteByPrefix(backupFilesPrefix, deleteCountConfig).rowsDeleted()
          .getDeletedCount();
      taskLogger.log("Table " + backupFilesPrefix + " removed.", getClass());
    }

    // Only the data prefix is reported as the target; the renames report no row counts, so
    // processed is 0.
    return new FinalizerResult(deletedCount, 0L, List.of(originalNamePrefixes.getFirst()),
        List.of(tmpFilesPrefix)
    );
  }

}
