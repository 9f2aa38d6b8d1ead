package com.lordeTia.service.mirror;

import com.lordeTia.domain.synchronization.LoadExecutionType;
import com.lordeTia.service.mirror.migration.MigrationType;

public enum MirrorJobTypeToShowInLog {
  CLEAN, // full migration
  INCREMENTAL, // when none of the other types applies
  INCREMENTAL_BACKUP, // incremental backup load
  DIFF, // when diff sync and not dry run
  DIFF_DRY_RUN, // when diff sync and dry run
  DIFF_BACKUP, // differential backup load
  CONSISTENCY_CHECK, // when consistency check
  DISPLAY_VALUE, // display value migration
  ;

  /**
   * Migration type is checked before load execution type, so a FULL migration shows as CLEAN even
   * for a backup load. The dry-run flag only matters for DIFFERENTIAL. Any other combination,
   * including null inputs, ends as INCREMENTAL.
   */
  public static MirrorJobTypeToShowInLog getSynchronizationType(MigrationType migrationType,
                                                                LoadExecutionType loadExecutionType, boolean isDiffSyncDryRun) {
    if (migrationType == MigrationType.DIFFERENTIAL) {
      if (isDiffSyncDryRun) {
        return MirrorJobTypeToShowInLog.DIFF_DRY_RUN;
      }
      return MirrorJobTypeToShowInLog.DIFF;
    } else if (migrationType == MigrationType.CONSISTENCY_CHECK) {
      return MirrorJobTypeToShowInLog.CONSISTENCY_CHECK;
    } else if (migrationType == MigrationType.DISPLAY_VALUE) {
      return MirrorJobTypeToShowInLog.DISPLAY_VALUE;
    }
    if (migrationType == MigrationType.FULL) {
      return MirrorJobTypeToShowInLog.CLEAN;
    }
    if (loadExecutionType == LoadExecutionType.INCREMENTAL_BACKUP) {
      return MirrorJobTypeToShowInLog.INCREMENTAL_BACKUP;
    }
    if (loadExecutionType == LoadExecutionType.DIFFERENTIAL_BACKUP) {
      return MirrorJobTypeToShowInLog.DIFF_BACKUP;
    }
    return MirrorJobTypeToShowInLog.INCREMENTAL;
  }
}
