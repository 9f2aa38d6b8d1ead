/*
 * Bundles the batch sizes a mirror job uses, and create picks each size from the sync's options
 * when present, else from the given system values. Key and record sizes fall back to the system
 * values on any exception while reading options, with a logged warning.
 */
package com.lordeTia.service.mirror;

import com.lordeTia.domain.synchronization.SyncOptionEntities;
import com.lordeTia.domain.synchronization.SynchronizationEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record MirrorJobPerformance(
    int recordBatchSize,
    int keyBatchSize,
    int recordWithAclBatchSizePerformanceApiSystem,
    int commitBatchSize,
    int recordBatchSizeForAttachments
) {

  private static final Logger logger = LoggerFactory.getLogger(MirrorJobPerformance.class);

  /**
   * Reuses recordBatchSize as the attachments batch size, so new MirrorJobPerformance(500, 100,
   * 50, 1000) has recordBatchSizeForAttachments 500.
   */
  public MirrorJobPerformance(int recordBatchSize, int keyBatchSize, int recordWithAclBatchSizePerformanceApiSystem, int commitBatchSize) {
    this(recordBatchSize, keyBatchSize, recordWithAclBatchSizePerformanceApiSystem, commitBatchSize, recordBatchSize);
  }

  public static MirrorJobPerformance create(SynchronizationEntity sync,
      Integer keyBatchSizeSystem,
      Integer recordBatchSizeSystem,
      int recordWithAclBatchSizePerformanceApiSystem,
      int commitBatchSize,
      int attachmentsRecordsBatchSizeSystem) {
    int keyBatchSize;
    int recordBatchSize;
    // Stays at the attachments system size when there is no sync, no options, or a failure. With options
    // present, the sync's record batch size wins over the attachments system default.
    int recordBatchSizeAttachments = attachmentsRecordsBatchSizeSystem;
    try {
      if (sync == null || sync.getOptions() == null) {
        keyBatchSize = keyBatchSizeSystem;
        recordBatchSize = recordBatchSizeSystem;
      } else {
        SyncOptionEntities options = sync.getOptions();
        // Each option falls back on its own: options with a record batch size of 500 and no key
        // batch size give recordBatchSize 500, attachments 500 and the system key batch size.
        keyBatchSize = options.getKeyBatchSize().orElse(keyBatchSizeSystem);
        recordBatchSize = options.getRecordBatchSize().orElse(recordBatchSizeSystem);
        recordBatchSizeAttachments = options.getRecordBatchSize().orElse(attachmentsRecordsBatchSizeSystem);
      }
    } catch (Exception e) {
      logger.warn("Failed to create MirrorJobPerformance. Using default instead.", e);
      keyBatchSize = keyBatchSizeSystem;
      recordBatchSize = recordBatchSizeSystem;
    }
    return new MirrorJobPerformance(recordBatchSize, keyBatchSize,
        recordWithAclBatchSizePerformanceApiSystem,
        commitBatchSize,
        recordBatchSizeAttachments);
  }
}
