/*
 * Resolves per-synchronization backup paths under one root backup directory that is fixed at
 * construction.
 */
package com.lordeTia.service.mirror.backup;

import com.lordeTia.service.mirror.logger.file.DirectoryPathNormalizer;
import com.lordeTia.util.FileSystemUtils;

import java.io.File;

public class BackupDirectoryImpl implements BackupDirectory {
  private final String dirPath;
  private final String relative;

  public BackupDirectoryImpl(String rootDir,
                             String relativeDir,
                             DirectoryPathNormalizer directoryPathNormalizer) {
    // Joined without adding a separator, so rootDir must already end with one when relativeDir is
    // set; a null or blank relativeDir leaves just rootDir.
    String absolutePath = rootDir +
            (relativeDir != null && !relativeDir.isBlank() ? relativeDir : "");

    this.dirPath = directoryPathNormalizer.normalize(absolutePath);
    this.relative = directoryPathNormalizer.normalizeRelative(relativeDir);
  }

  @Override
  public String getAbsolutePath(String syncBackupDir) {
    // Made absolute on every call, then syncBackupDir is resolved beneath it.
    return FileSystemUtils.resolvePath(FileSystemUtils.toAbsolutePath(dirPath), syncBackupDir);
  }

  @Override
  public File getFile(String syncBackupDir) {
    return new File(getAbsolutePath(syncBackupDir));
  }

  @Override
  public String getRelative() {
    return relative;
  }
}
