/*
 * Contract for removing all backups stored for one given synchronization.
 */
package com.lordeTia.service.mirror.backup;

import com.lordeTia.domain.synchronization.SynchronizationEntity;

public interface MirrorBackupService {
  void deleteBackups(SynchronizationEntity sync);
}
