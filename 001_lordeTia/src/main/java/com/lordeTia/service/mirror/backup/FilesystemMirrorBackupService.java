/*
 * Removes a synchronization's whole backup directory, resolved from its mirror database's backup
 * directory and the local directory of its BackupSupport object.
 */
package com.lordeTia.service.mirror.backup;

import com.lordeTia.domain.snow.BackupSupport;
import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FilesystemMirrorBackupService implements MirrorBackupService {
  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private MirrorDatabases mirrorDatabases;

  public FilesystemMirrorBackupService() {
  }

  public FilesystemMirrorBackupService(MirrorDatabases mirrorDatabases) {
    this.mirrorDatabases = mirrorDatabases;
  }

  @Override
  public void deleteBackups(SynchronizationEntity sync) {
    // The cast throws ClassCastException when the sync's object does not implement BackupSupport.
    BackupSupport snowBackupEntity = (BackupSupport) sync.getSnowObject();
    BackupDirectory backupDir = mirrorDatabases.findByMirrorDbId(sync.getMirrorFsId())
            .getLocalDirectory()
            .getBackupDirectory();
    // Uses the same path resolution as FilesystemBackupCleaner, so both act on one directory per
    // sync.
    String dirPath = backupDir.getAbsolutePath(snowBackupEntity.getLocalDir());
    logger.info("Removing directory with backups: {}", dirPath);
    FileSystemUtils.deleteDirectory(new File(dirPath));
  }
}
