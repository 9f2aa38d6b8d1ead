/*
 * Defines the contract for a strategy that moves temporary-table data into the target tables. Each
 * strategy reports the deleted and processed counts and the table names involved, which
 * SyncToTmpTableFinalizingTask writes to the activity log and step result.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp;

import com.lordeTia.service.mirror.MirrorJobData;

import java.util.List;
import java.util.Optional;

public interface TmpTableFinalizer {

  FinalizerResult finalize(MirrorJobData jobData);

  class FinalizerResult{

    /**
     * Empty Optionals mean a count is unknown; the finalizing task stores 0 in their place.
     */
    private final Optional<Long> deletedCount;
    private final Optional<Long> totalProcessed;
    private final List<String> targetTables;
    private final List<String> tmpTables;

    /**
     * Used when both counts are known; it wraps them so they are always present.
     */
    public FinalizerResult(long deletedCount, long totalProcessed, List<String> targetTables,
        List<String> tmpTables) {
      this(Optional.of(deletedCount), Optional.of(totalProcessed), targetTables, tmpTables);
    }

    /**
     * Lets a strategy report either count as unknown by passing an empty Optional.
     */
    public FinalizerResult(Optional<Long> deletedCount, Optional<Long> totalProcessed,
        List<String> targetTables, List<String> tmpTables) {
      this.deletedCount = deletedCount;
      this.targetTables = targetTables;
      this.tmpTables = tmpTables;
      this.totalProcessed = totalProcessed;
    }

    public Optional<Long> getDeletedCount() {
      return deletedCount;
    }

    public Optional<Long> getTotalProcessed() {
      return totalProcessed;
    }

    public List<String> getTargetTables() {
      return targetTables;
    }

    public List<String> getTmpTables() {
      return tmpTables;
    }
  }
}
