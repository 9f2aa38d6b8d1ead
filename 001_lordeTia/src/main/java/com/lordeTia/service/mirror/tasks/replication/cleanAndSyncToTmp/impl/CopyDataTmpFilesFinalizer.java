/*
 * Replaces a sync's cloud-storage files with the files staged under its tmp prefix, in two phases.
 * First every file under the data, deleted and archived prefixes is deleted and the deleted row
 * counts are summed; then each prefix's tmp counterpart is moved into its place. Each phase runs
 * as one future on the data-processing executor, and the calling thread waits for it, so no move
 * starts before all three deletes have finished. The deleted total comes back in the
 * FinalizerResult; processed rows are reported as zero.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.lordeTia.domain.synchronization.SynchronizationEntity;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.cloudstorage.CloudStorage;
import com.lordeTia.mirrordb.intermediaryFile.naming.CloudDataFileNaming;
import com.lordeTia.mirrordb_impl.cloudstorage.CloudStorageFacadeImpl;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.async.futures.ExecutorType;
import com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.TmpTableFinalizer;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.util.thread.concurrency.FutureUtils;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class CopyDataTmpFilesFinalizer implements TmpTableFinalizer {

  private final TaskLogger taskLogger;
  private final FutureUtils futureUtils;
  private final MirrorDatabases mirrorDatabases;

  public CopyDataTmpFilesFinalizer(final TaskLogger taskLogger, final FutureUtils futureUtils, final MirrorDatabases mirrorDatabases) {
    this.taskLogger = taskLogger;
    this.futureUtils = futureUtils;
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
    // Each prefix must begin with commonPrefix, because the move phase cuts exactly
    // commonPrefix.length() leading characters from it to find the matching tmp prefix.
    final List<String> originalNamePrefixes = List.of(
        cloudDataFileNaming.getDataFilePrefix(syncInfo),
        cloudDataFileNaming.getDeletedFilePrefix(syncInfo),
        cloudDataFileNaming.getArchivedFilePrefix(syncInfo)
    );
    final String tmpFilesPrefix = cloudDataFileNaming.getTmpFilePrefix(syncInfo);
    final String commonPrefix = cloudDataFileNaming.getCommonPrefix(syncInfo);

    // A holder is used because the lambda cannot reassign a local variable; it starts at zero and
    // gathers the deletes of all three prefixes.
    final ObjectHolder<Counts> deletedCounts = new ObjectHolder<>(Counts.ZERO);
    runInDataProcessingThreadAndWaitForFinish(jobData, () -> {
      for (final String originalNamePrefix : originalNamePrefixes) {
        taskLogger.log("Deleting data from target table " + originalNamePrefix, getClass());
        // The phase state is stored before each delete, so saved progress names the prefix being
        // cleared.
        jobData.getPhaseManager()
            .setStepAndPhaseResultKey("running.copyDeleteTarget", originalNamePrefix);
        jobData.getPhaseManager().storeState(jobData);

        // The true flag is the delete-count setting; the rowsDeleted it yields is added to the
        // running total and logged.
        final CloudStorage.DeleteCountConfig deleteCountConfig = CloudStorage.DeleteCountConfig
            .fromBoolean(true);
        final Counts rowsDeleted = cloudStorage.deleteByPrefix(originalNamePrefix,
            deleteCountConfig).rowsDeleted();
        deletedCounts.setValue(deletedCounts.getValue().add(rowsDeleted));

        taskLogger.log("Deleted data from %s. Affected rows: %d",
            originalNamePrefix, rowsDeleted.getDeletedCount(), getClass()
        );
        taskLogger.log("Deleted data from %s.", originalNamePrefix, getClass());
      }
    });

    // The helper returns only after the delete future has finished, so this phase never moves tmp
    // files next to files that are still being deleted.
    runInDataProcessingThreadAndWaitForFinish(jobData, () -> {
      for (final String originalNamePrefix : originalNamePrefixes) {
        // Example: with commonPrefix "s/" and original "s/archived/", a tmp prefix "s/tmp/" gives
        // "s/tmp/archived/".
        final String typeTmpFilesPrefix = tmpFilesPrefix + originalNamePrefix.substring(commonPrefix.length());
        taskLogger.log("Copying data from %s to %s.", typeTmpFilesPrefix, originalNamePrefix,
            getClass()
        );
        cloudStorage.moveFiles(typeTmpFilesPrefix, originalNamePrefix);
        taskLogger.log("Copied data from %s to %s.", typeTmpFilesPrefix, originalNamePrefix,
            getClass()
        );
      }
    });

    // Only the first prefix, the data prefix, is reported as the target; the moves report no row
    // counts, so processed is 0.
    return new FinalizerResult(deletedCounts.getValue().getDeletedCount(), 0L,
        List.of(originalNamePrefixes.getFirst()), List.of(tmpFilesPrefix)
    );
  }

  /**
   * Clears finished futures first, so the wait sees only this future and any data-processing
   * futures still running, then submits one future on the DP executor and blocks until they are
   * all done. The finally block clears them again, even after a failure, so the next call starts
   * with an empty set.
   */
  private void runInDataProcessingThreadAndWaitForFinish(final MirrorJobData jobData,
      final Runnable runnable) {
    try {
      jobData.getFutureManager().getFutureStorage().removeFinished();
      jobData.getFutureManager().buildFuture(Void.class, Void.class,
          builder -> builder.doInThread(() -> {
            runnable.run();
            return null;
          }, ExecutorType.DP).close()
      );
      futureUtils.waitForAllAndCancelOnException(
          jobData.getFutureManager().getFutureStorage().getDataProcessingFutures(),
          jobData.getInterruption().getAsyncFutureInterruption(), taskLogger);
    } finally {
      jobData.getFutureManager().getFutureStorage().removeFinished();
    }
  }

}
