/*
 * Finishes a sync that wrote into temporary tables by moving that data into the target through one
 * of four TmpTableFinalizer strategies. The strategy depends on the chosen temporary-table option,
 * on whether the mirror database stores data as files, and on whether duplicate rows exist. After
 * the finalizer returns, the sync's temporary table names are cleared and the sync is reloaded
 * into the job data. The deleted count and finalization status are then recorded and the step
 * result is set. When temporary-table sync is off for the job, the step is marked IGNORED and
 * nothing is changed.
 */
package com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp;

import com.lordeTia.database.DatabaseType;
import com.lordeTia.domain.activity.MigrationStatus;
import com.lordeTia.domain.snow.SnowEntityDefinitionType;
import com.lordeTia.domain.synchronization.MirrorTableEntity;
import com.lordeTia.domain.synchronization.options.UseTmpTablesOption;
import com.lordeTia.mirrordb.MirrorDatabaseWrapper;
import com.lordeTia.mirrordb.MirrorDatabases;
import com.lordeTia.service.logging.TaskLoggerUtils;
import com.lordeTia.service.mirror.MirrorJobData;
import com.lordeTia.service.mirror.replication.phase.Status;
import com.lordeTia.service.mirror.tasks.BaseMirrorTask;
import com.lordeTia.service.mirror.tasks.MirrorTask;
import com.lordeTia.service.mirror.tasks.metrics.DurationTrackingSupport;
import com.lordeTia.service.mirror.tasks.replication.cleanAndSyncToTmp.impl.UseTmpTablesOptionSelector;
import com.lordeTia.service.scheduler.SyncStart;
import com.lordeTia.service.synchronization.SynchronizationService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SyncToTmpTableFinalizingTask extends BaseMirrorTask implements
    DurationTrackingSupport {

  private static final String LOG_PREFIX = "Temp. table: ";

  @Autowired
  private SynchronizationService syncService;
  /**
   * The four TmpTableFinalizer fields share a type, so Spring matches each one to a bean by its
   * field name. Renaming a field changes which strategy is injected.
   */
  @Autowired
  private TmpTableFinalizer renameTmpTableFinalizer;
  @Autowired
  private TmpTableFinalizer renameTmpFilesFinalizer;
  @Autowired
  private TmpTableFinalizer copyDataTmpTableFinalizer;
  @Autowired
  private TmpTableFinalizer copyDataTmpFilesFinalizer;
  @Autowired
  private UseTmpTablesOptionSelector useTmpTablesOptionSelector;
  @Autowired
  private MirrorDatabases mirrorDatabases;

  @Override
  public void execute(MirrorJobData jobData) {
    // The option and message suffix are computed before the disabled check so that the "notRun."
    // key carries the same suffix as the "success." key.
    var updateOption = useTmpTablesOptionSelector.getOptionToUse(jobData, taskLogger);
    String messageKeySuffix = useTmpTablesOptionSelector.getKeySuffix(updateOption);

    if (!jobData.useSyncToTmpTable()) {
      taskLogger.logDebug("Not executing because it is disabled.", getClass());
      jobData.getPhaseManager().setStepResultKey("notRun."+messageKeySuffix);
      jobData.getPhaseManager().setStepFinalStatus(Status.IGNORED);
      return;
    }

    final var finalizerResult = taskLogger.callWithPrefix(LOG_PREFIX, () -> {
      taskLogger.log("Strategy = %s",
          TaskLoggerUtils.humanReadableEnum(jobData.getOptions().getCleanAndSyncToTmpTable().getOption()),
          getClass()
      );

      // Only the copy-data option sets COPY_TMP_TO_TARGET and saves it before the finalizer runs.
      if (updateOption == UseTmpTablesOption.YES_COPY_DATA) {
        jobData.getActivityLog().setMigrationStatus(MigrationStatus.COPY_TMP_TO_TARGET);
        updateLog(jobData);
      }

      TmpTableFinalizer tmpTableFinalizer =
          getTmpTableFinalizer(updateOption, jobData.getSync().getMirrorDbPriorityId(),
              jobData);

      return tmpTableFinalizer.finalize(jobData);
    });

    // Reached only if the finalizer returned without throwing, so a failed finalization keeps the
    // temporary names on the sync.
    syncService.clearTmpMirrorTableNames(jobData.getSyncId());
    setSyncToJobData(jobData);

    // A finalizer that reports no deleted count stores 0 in both the activity log and the job
    // counts.
    jobData.getActivityLog().setTotalToDelete(finalizerResult.getDeletedCount().orElse(0L));
    jobData.getMirrorJobCounts().setDeletedCount(finalizerResult.getDeletedCount().orElse(0L).intValue());
    jobData.getActivityLog().setMigrationStatus(MigrationStatus.FINALIZATION);
    updateLog(jobData);

    // The result key receives the target table names and the temporary table names, each joined
    // with ", ", and the processed total, with 0 when absent.
    jobData.getPhaseManager().setStepResultKey("success." + messageKeySuffix,
        String.join(", ", finalizerResult.getTargetTables()),
        String.join(", ", finalizerResult.getTmpTables()),
        finalizerResult.getTotalProcessed().orElse(0L));
  }


  /**
   * File storage picks the files finalizers: copy-data for YES_COPY_DATA, rename for anything
   * else. For tables, the rename option is switched to copy-data when the database uses COPY INTO,
   * cannot delete duplicates, and any temporary table has duplicates over the sys columns.
   */
  private TmpTableFinalizer getTmpTableFinalizer(UseTmpTablesOption useTmpTablesOption,
      Long mirrorDbId, MirrorJobData jobData) {
    boolean storesDataToFiles =
        mirrorDatabases.findByMirrorDbId(mirrorDbId).getReplicationConfig().storesDataToFiles();
    if (storesDataToFiles) {
      return useTmpTablesOption == UseTmpTablesOption.YES_COPY_DATA
          ? copyDataTmpFilesFinalizer
          : renameTmpFilesFinalizer;
    } else if (useTmpTablesOption == UseTmpTablesOption.YES_RENAME_TABLE) {
      final boolean isDataLake = jobData.getMirrorDbType().usesCopyInto();

      if (isDataLake && !jobData.getMirrorDbType().canDeleteDuplicates()) {
        final MirrorDatabaseWrapper mirrorDatabaseWrapper =
            mirrorDatabases.findByMirrorDbId(jobData.getSync().getMirrorDbPriorityId());

        // The scan stops at the first temporary table with duplicates; if none has any, the rename
        // finalizer is kept.
        for (MirrorTableEntity mirrorTable : jobData.getSync().getMirrorTables()) {
          if (mirrorDatabaseWrapper.getMirrorDatabaseService()
              .hasDuplicates(mirrorTable.getTmpName(), jobData.getSysColumnsList())
          ) {
            taskLogger.log(
                "Using 'Copy data' option instead of 'Rename table' because table contains duplicate records.",
                getClass()
            );
            return copyDataTmpTableFinalizer;
          }
        }
      }
    }

    // Every option other than YES_COPY_DATA maps to the rename finalizer.
    return useTmpTablesOption == UseTmpTablesOption.YES_COPY_DATA
        ? copyDataTmpTableFinalizer
        : renameTmpTableFinalizer;
  }

  @Override
  public boolean shouldBeExecuted(SnowEntityDefinitionType type, MirrorTask.IsDiffSync isDiffSync,
                                  DatabaseType mirrorDbType, SyncStart syncStart, Long mirrorDbId) {
    return SnowEntityDefinitionType.TABLE_VIEW_AND_ARCHIVE_SET.contains(type);
  }
}
