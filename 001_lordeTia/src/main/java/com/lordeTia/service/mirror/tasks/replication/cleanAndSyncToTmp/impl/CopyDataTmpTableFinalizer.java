/*
 * Moves each mirror table's rows from its tmp table into the target table and then drops the tmp
 * table. Tables are handled one after another: the target rows are counted, then all target data
 * is deleted, each step as a single data-processing future that is awaited before the next. The
 * copy itself is then either one merge or batched copies split by sysId range, submitted as
 * repeating futures and joined together before the tmp table is removed. Progress is written to
 * the phase manager throughout, and the per-table counts are summed into the FinalizerResult.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl;

import com.google.common.collect.Range;
import com.lordeTia.dao.conditions.Conditions;
import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.Rotation;
import com.lordeTia.dto.snc.TableOfView;
import com.lordeTia.dto.snc.TableOfViewList;
import com.lordeTia.dto.snc.View;
import com.lordeTia.mirrordb.MirrorDatabaseService;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.mirrordb.ShardConfig;
import com.lordeTia.service.logging.TaskLogger;
import com.lordeTia.service.mirror.Counts;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.interruption.SyncRunInterruptionChecker;
import com.lordeTia.service.mirror.job.MasterTableOfIncrementalView;
import com.lordeTia.service.mirror.replication.async.futures.ExecutorType;
import com.lordeTia.service.mirror.replication.impl.diff.RangeUtils;
import com.lordeTia.service.mirror.replication.impl.split.SysIdRangeSplitter;
import com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.TmpTableFinalizer;
import com.lordeTia.util.ObjectHolder;
import com.lordeTia.util.lang.NumberUtils;
import com.lordeTia.util.thread.concurrency.FutureUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class CopyDataTmpTableFinalizer implements TmpTableFinalizer {

  private final TaskLogger taskLogger;
  private final MirrorDatabases mirrorDatabases;
  private final FutureUtils futureUtils;
  private final SysIdRangeSplitter sysIdRangeSplitter;
  private final Environment env;
  private final SyncRunInterruptionChecker syncRunInterruptionChecker;

  public CopyDataTmpTableFinalizer(final TaskLogger taskLogger,
      final MirrorDatabases mirrorDatabases,
      final FutureUtils futureUtils,
      final SysIdRangeSplitter sysIdRangeSplitter, final Environment env,
      final SyncRunInterruptionChecker syncRunInterruptionChecker) {
    this.taskLogger = taskLogger;
    this.mirrorDatabases = mirrorDatabases;
    this.futureUtils = futureUtils;
    this.sysIdRangeSplitter = sysIdRangeSplitter;
    this.env = env;
    this.syncRunInterruptionChecker = syncRunInterruptionChecker;
  }

  @Override
  public FinalizerResult finalize(final MirrorJobData jobData) {
    final MirrorDatabaseService mirrorDatabaseService = mirrorDatabases.findByMirrorDbId(
        jobData.getSync().getMirrorDbPriorityId()
    ).getMirrorDatabaseService();

    // Holds the row counts taken before the deletes, summed over all tables; it is written inside
    // a lambda, hence the AtomicLong, and is returned as the deleted count.
    final AtomicLong numberOfRowsToDelete = new AtomicLong(0L);
    final List<MirrorTableEntity> mirrorTables = jobData.getSync().getMirrorTables();

    final List<String> targetTables = new ArrayList<>(mirrorTables.size());
    final List<String> tmpTables = new ArrayList<>(mirrorTables.size());

    // A single job-wide count, used as the denominator in progress messages and as the merge's
    // source-row estimate; it is empty when no count was precomputed.
    final Optional<Long> totalToProcess = jobData.getNumberOfRecordsInMirrorTable().getPrecomputedCount();

    // Grows by each table's total only after that table's futures have all finished.
    long totalProcessedAllTables = 0L;
    for (final MirrorTableEntity mirrorTable : mirrorTables) {
      final String targetTableName = mirrorTable.getName();
      final String tmpTableName = mirrorTable.getTmpName();

      // A table with no tmp name is skipped entirely: its target data is not deleted and it is
      // left out of both result lists.
      if(tmpTableName == null || "".equals(tmpTableName)) {
        continue;
      }

      targetTables.add(targetTableName);
      tmpTables.add(tmpTableName);

      // Carries the count from the counting future into the deleting future's log message; the
      // second future starts only after the first has finished.
      final ObjectHolder<Long> numberOfRowsInTargetTable = new ObjectHolder<>(0L);
      runInDataProcessingThreadAndWaitForFinish(jobData, () -> {
        taskLogger.log("Counting records in target table %s", targetTableName, getClass());
        jobData.getPhaseManager()
            .setStepAndPhaseResultKey("running.copyCountTarget", targetTableName);
        jobData.getPhaseManager().storeState(jobData);

        numberOfRowsInTargetTable.setValue(
            mirrorDatabaseService.getNumberOfRows(targetTableName, Conditions.empty())
        );
        numberOfRowsToDelete.set(
            NumberUtils.nullSafeLongAdd(numberOfRowsToDelete.get(), numberOfRowsInTargetTable.getValue())
        );
      });

      // The count above is taken before this delete, so it records how many rows the delete
      // removes.
      runInDataProcessingThreadAndWaitForFinish(jobData, () -> {
        taskLogger.log("Deleting data from target table %s", targetTableName, getClass());
        jobData.getPhaseManager()
            .setStepAndPhaseResultKey("running.copyDeleteTarget", targetTableName);
        jobData.getPhaseManager().storeState(jobData);

        mirrorDatabaseService.deleteAllDataFromTable(targetTableName);

        taskLogger.log("Deleted data from %s. Affected rows: %d",
            targetTableName, numberOfRowsInTargetTable.getValue(), getClass()
        );
      });

      // A fresh counter for each table; the range futures of this table all add to it.
      final AtomicLong totalProcessed = new AtomicLong(0L);

      taskLogger.log("Copying data from %s to %s.", tmpTableName, targetTableName,
          getClass()
      );
      // Logs and stores a starting summary of 0 processed before any copy runs.
      logRecordsProcessedSummary(jobData, totalToProcess, targetTableName, tmpTableName, totalProcessed);

      // Views are split on the sysId column of their master table; every other object type uses
      // its main table's column.
      final String sysIdColumnName = getSysIdColumnName(jobData);
      final UseTmpTablesBatching useTmpTablesBatching = new UseTmpTablesBatchingProvider(env).get(
          jobData
      );
      // The number of sysId ranges follows the data-processing thread count. Each range submits
      // its own repeating future (a merge uses only the first range), and these run concurrently,
      // so totalProcessed is an AtomicLong.
      final List<Range<String>> ranges = sysIdRangeSplitter.split(
          useTmpTablesBatching.getDpThreadCount());
      taskLogger.log("Split the copy process into %d SysId ranges.", ranges.size(),
          getClass()
      );

      taskLogger.log("Copying data from %s to %s.", tmpTableName, targetTableName,
          getClass()
      );

      // Every range gets its own conditions, so batched copies of different ranges read disjoint
      // sets of rows.
      for (Range<String> range : ranges) {
        final Conditions conditions = Conditions.withRange(sysIdColumnName, range);
        final MirrorDatabaseService.CopyFromTableToTable copyFromTableToTable =
            mirrorDatabaseService.copyFromTableToTable(tmpTableName,
                targetTableName,
                jobData.getMirrorColumnsToSync(),
                conditions,
                Collections.singletonList(sysIdColumnName),
                jobData.getOptions().getDeleteConfig(),
                useTmpTablesBatching.isUseBatching(),
                jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE
            );

        final boolean usesMergeInsteadOfUpsert = DatabaseType.usesMergeInsteadOfUpsert(
            jobData.getMirrorDbType());
        // The property defaults to true when it is not set, so a merge is used whenever the
        // database type calls for it unless the property is set to false.
        final boolean dataLakesUseMerge = env.getProperty(
            "lordeTia.replication.tmpTableFinalizer.dataLakesUseMerge",
            Boolean.class, true);
        final boolean useMerge = usesMergeInsteadOfUpsert && dataLakesUseMerge;
        // A merge covers the whole tmp table, so it is submitted for the first range only
        if (useMerge && range != ranges.get(0)) {
          continue;
        }
        // A merge runs once; batched copying repeats until the copy reports it is finished
        final Supplier<Boolean> shouldStop = useMerge ? () -> true : copyFromTableToTable::isFinished;
        // The futures are only submitted here; the wait after the loop joins all ranges of this
        // table.
        jobData.getFutureManager().doUntilInDataProcessingThread(
            () -> taskLogger.runWithPrefix(RangeUtils.toShortString(range) + " ", () -> {
              if (useMerge) {
                taskLogger.log("Merging %s to %s", tmpTableName, targetTableName, getClass());

                final Counts counts = mirrorDatabaseService.mergeTables(tmpTableName, targetTableName,
                    jobData.getMirrorColumnsToSync(), jobData.getSysColumnsList(), jobData.getOptions().getDeleteConfig(),
                    ShardConfig.fromBoolean(jobData.getSync().getRotation() == Rotation.TO_SINGLE_TABLE),
                    jobData.getMergeConfig().withSourceRowsEstimate(totalToProcess.orElse(null)));

                // Every change counts as processed, e.g. 10 inserted, 5 updated and 2 deleted add
                // 17.
                totalProcessed.addAndGet(counts.getInsertedCount() + counts.getUpdatedCount() + counts.getDeletedCount());

                taskLogger.log("Records processed: %s.", totalProcessed, getClass());
                jobData.getPhaseManager().setStepAndPhaseResultKey("running.copyWithCount",
                    targetTableName, tmpTableName, totalProcessed);
                jobData.getPhaseManager().storeState(jobData);

                taskLogger.log("Merge finished.", getClass());
              } else {
                // Each pass copies one batch and adds the rows it reports.
                final long processedInBatch = copyFromTableToTable.executedNextBatch();
                totalProcessed.addAndGet(processedInBatch);
                logRecordsProcessedAfterBatchProcessed(jobData, totalToProcess, targetTableName, tmpTableName, totalProcessed);
              }

              // Checked after every merge or batch, so an interruption takes effect between
              // batches.
              syncRunInterruptionChecker.check();
            }), shouldStop);
      }

      // Blocks until every range of this table is done, so the tmp table is dropped only after the
      // wait returns.
      futureUtils.waitForAllAndCancelOnException(
          jobData.getFutureManager().getFutureStorage().getDataProcessingFutures(),
          jobData.getInterruption().getAsyncFutureInterruption(), taskLogger);

      taskLogger.log("Copied data from %s to %s. Affected rows: %d",
          tmpTableName, targetTableName, totalProcessed.get(),
          getClass()
      );

      taskLogger.log("Removing tmp table %s", tmpTableName, getClass());
      mirrorDatabaseService.deleteTableIfExists(tmpTableName);
      taskLogger.log("Table %s removed.", tmpTableName, getClass());

      // Read after the wait, so all batches of all ranges are included.
      totalProcessedAllTables += totalProcessed.get();
    }


    // The two name lists hold only the tables that had a tmp name, in the order they were
    // processed.
    return new FinalizerResult(numberOfRowsToDelete.get(), totalProcessedAllTables, targetTables,
        tmpTables
    );
  }

  /**
   * Used once per table before copying; the log line has no "Batch processed." prefix.
   */
  private void logRecordsProcessedSummary(final MirrorJobData jobData,
      final Optional<Long> totalToProcess, final String targetTableName,
      final String tmpTableName, final AtomicLong totalProcessed) {
    logRecordsProcessed(jobData, totalToProcess, targetTableName, tmpTableName, totalProcessed, true);
  }

  /**
   * Used after each batch; it can run at the same time in several range futures.
   */
  private void logRecordsProcessedAfterBatchProcessed(
      final MirrorJobData jobData, final Optional<Long> totalToProcess,
      final String targetTableName,
      final String tmpTableName, final AtomicLong totalProcessed) {
    logRecordsProcessed(jobData, totalToProcess, targetTableName, tmpTableName, totalProcessed, false);
  }

  /**
   * Reads the shared counter once, so the log and the stored state show the same value. Example:
   * 1234 processed out of a precomputed 5000 gives "1,234/5,000"; with no precomputed count it
   * gives "1,234".
   */
  private void logRecordsProcessed(final MirrorJobData jobData,
      final Optional<Long> totalToProcess, final String targetTableName,
      final String tmpTableName, final AtomicLong totalProcessed, boolean summaryLog) {
    final long totalProcessedCurrentValue = totalProcessed.get();

    final String processedStr;
    if (totalToProcess.isPresent()) {
      processedStr = taskLogger.formatMessage("%,d/%,d",
          totalProcessedCurrentValue, totalToProcess.get(),
          null,
          null,
          null,
          null
      );
    } else {
      processedStr = taskLogger.formatMessage("%,d",
          totalProcessedCurrentValue, null, null,
          null,
          null,
          null
      );
    }

    // The step key stores the same formatted string, so saved progress matches the log.
    taskLogger.log("%sTotal processed: %s.", summaryLog ? "" : "Batch processed. ", processedStr, getClass());
    jobData.getPhaseManager().setStepAndPhaseResultKey("running.copyWithCount",
        targetTableName,
        tmpTableName,
        processedStr
    );
    jobData.getPhaseManager().storeState(jobData);
  }

  private String getSysIdColumnName(final MirrorJobData jobData) {
    return switch (jobData.getSync().getSnowObject().getType()) {
      case VIEW -> getMasterTableSysIdColumnName(jobData);
      default -> jobData.getSncTable().getMainTable().getSysColumns().getSysIdColumnName();
    };
  }

  /**
   * Expects the job's sncObject to be a View whose included tables contain the master table by
   * name.
   */
  private String getMasterTableSysIdColumnName(final MirrorJobData jobData) {
    final MasterTableOfIncrementalView masterTable = jobData.getMasterTable();
    final String masterTableName = masterTable.getName();
    final View view = (View) jobData.getSncObject();
    final TableOfViewList tablesIncluded = view.getTablesIncluded();
    final TableOfView masterTableOfView = tablesIncluded.getTableByName(masterTableName);
    return masterTableOfView.getSysIdColumnName();
  }

  /**
   * Clears finished futures first, so the wait sees only this future and any data-processing
   * futures still running, then blocks until they end; the finally block clears them again even
   * after a failure.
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
