package com.lordeTia.service.mirror.backup;

import java.io.File;

/**
 * Backups root of a mirror file system; each synchronization's folder is resolved beneath it.
 */
public interface BackupDirectory {
  /**
   * @param syncBackupDir backup directory for a synchronization.
   * @return concatenated absolute backup directory path (backups directory + sync backup dir)
   */
  String getAbsolutePath(String syncBackupDir);

  File getFile(String syncBackupDir);

  String getRelative();
}
