/*
 * Contract for an argument-free backup cleanup pass, called by BackupsCleanupJob.
 */
package com.lordeTia.service.mirror.backup;

public interface BackupCleaner {
  void clean();
}
