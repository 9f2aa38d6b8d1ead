/*
 * Deletes backup files past each backup synchronization's retention period, while keeping the full
 * backup that retained non-full files build on. clean runs cleanSync for every BACKUP and then
 * every BACKUP_ATTACHMENT synchronization and sums the counts. cleanSync finds the sync's
 * directory under its mirror database's backup directory and picks files older than a
 * midnight-based cutoff.
 */
package com.lordeTia.service.mirror.backup;

import com.lordeTia.domain.snow.BackupSupport;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logs.NewerOrSameFileFilter;
import com.lordeTia.service.logs.OlderFileFilter;
import com.lordeTia.service.synchronization.SynchronizationService;
import com.lordeTia.util.DateTimeProvider;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class FilesystemBackupCleaner implements BackupCleaner {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private SynchronizationService syncService;

  @Autowired
  private DateTimeProvider dateTimeProvider;

  @Autowired
  private MirrorDatabases mirrorDatabases;

  public FilesystemBackupCleaner() {
  }

  public FilesystemBackupCleaner(SynchronizationService syncService,
                                 DateTimeProvider dateTimeProvider,
                                 MirrorDatabases mirrorDatabases) {
    this.syncService = syncService;
    this.dateTimeProvider = dateTimeProvider;
    this.mirrorDatabases = mirrorDatabases;
  }

  @Override
  public void clean() {
    // Cutoffs are counted from today's midnight, so the time of day a run starts does not move
    // them.
    DateTime startOfToday = new DateTime(dateTimeProvider.getCurrentDate()).withTimeAtStartOfDay();

    logger.info("Start: Cleaning backups.");

    int count = 0;

    for (SynchronizationEntity sync :
            syncService.findByTypes(
                    Collections.singletonList(SnowEntityDefinitionType.BACKUP))) {
      count += cleanSync(startOfToday, sync);
    }
    for (SynchronizationEntity sync :
            syncService.findByTypes(
                    Collections.singletonList(SnowEntityDefinitionType.BACKUP_ATTACHMENT))) {
      count += cleanSync(startOfToday, sync);
    }

    logger.info("Finish: Cleaned up {} backup files.", count);
  }

  private int cleanSync(DateTime startOfToday, SynchronizationEntity sync) {
    int count = 0;
    // Retention is in days, e.g. a retention period of 7 puts the cutoff at midnight seven days
    // ago; getSnowObject must be a BackupSupport or the cast throws.
    DateTime cutOffDateTime =
            startOfToday.minusDays(
                    ((BackupSupport) sync.getSnowObject()).getRetentionPeriod());
    logger.info("Cleaning backups of synchronization id={} older than {}",
            sync.getEntityId(),
            cutOffDateTime);
    BackupDirectory backupDirectory = mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId())
            .getLocalDirectory()
            .getBackupDirectory();
    File dir =
            new File(backupDirectory.getAbsolutePath(
                            ((BackupSupport) sync.getSnowObject()).getLocalDir()));
    // A missing directory counts as zero deletions. Files are listed recursively, since
    // TrueFileFilter also accepts every subdirectory.
    if (dir.exists()) {
      List<File> newerOrSameFiles =
              new ArrayList<>(FileUtils.listFiles(dir,
                      new NewerOrSameFileFilter(cutOffDateTime.getMillis()),
                      TrueFileFilter.INSTANCE));
      //Oldest file first
      newerOrSameFiles.sort(new LastModifiedFileComparator());
      List<File> files =
              new ArrayList<>(FileUtils.listFiles(dir,
                      new OlderFileFilter(cutOffDateTime.getMillis()),
                      TrueFileFilter.INSTANCE));

      // When the oldest file inside the retention window is not a full backup, the newest full
      // backup before the cutoff is kept along with everything after it: old files [F1 full, I1,
      // F2 full, I2] delete only F1 and I1. If no old file is full, every old file is deleted.
      if (newerOrSameFiles.isEmpty() ||
              !new BackupFileName(newerOrSameFiles.getFirst()).isFullBackup()) {
        files.sort(new LastModifiedFileComparator());

        int lastFullBackupIdx = getLastFullBackupIdx(files);

        if (lastFullBackupIdx != -1) {
          files = files.subList(0, lastFullBackupIdx);
        }
      }

      // Counted before deleting, so the total is the number of files chosen, not files confirmed
      // removed.
      count = files.size();
      FileSystemUtils.deleteQuietly(files);
    }
    return count;
  }

  /**
   * Scans from the end of the oldest-first list and returns the index of the newest full backup,
   * or -1 when there is none; each name must parse in BackupFileName.
   */
  private int getLastFullBackupIdx(List<File> files) {
    int lastFullBackupIdx = -1;
    for (int i = files.size() - 1; i >= 0; i--) {
      if (new BackupFileName(files.get(i)).isFullBackup()) {
        lastFullBackupIdx = i;
        break;
      }
    }
    return lastFullBackupIdx;
  }
}
